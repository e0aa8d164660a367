/*
 * Keeps the app's preferences in the default SharedPreferences behind one lazily created shared
 * instance. Getters fall back to fixed defaults when a key was never written, and each setter
 * writes through its own editor and commit. Colors are stored as ARGB ints, recent patterns as a
 * JSON array string and favorites as a string set. transitColor is a static helper that blends two
 * colors.
 */
package com.quadetix.life;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class Settings {

    // Created on the first getInstance call and kept for the life of the process.
    private static Settings instance;

    public static final int[] DEFAULT_COLORS = {
            0xFF000000, 0xFFFF1744, 0xFFD500F9, 0xFF651FFF, 0xFF3D5AFE, 0xFF2979FF, 0xFF00B0FF,
            0xFF00E5FF, 0xFF1DE9B6, 0xFF00E676, 0xFF76FF03, 0xFFC6FF00, 0xFFFFEA00, 0xFFFFC400,
            0xFFFF9100, 0xFFFF3D00, 0xFF5D4037, 0xFF616161, 0xFF455A64, 0xFF9E9E9E, 0xFFBDBDBD,
            0xFF424242, 0xFF212121, 0xFFFFFFFF};

    // Caps work threads at 4: 8 cores give 4, and 2 cores give 2.
    public static final int DESIRED_THREADS_COUNT = Math.min(4, Runtime.getRuntime().availableProcessors());
    private Context context;
    private SharedPreferences pref;

    // Any context may be passed, but only the first call's context is used, through its
    // application context.
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }


    private Settings(Context context) {
        // The application context is kept rather than the caller's, since this object lives as
        // long as the process.
        this.context = context.getApplicationContext();
        pref = PreferenceManager.getDefaultSharedPreferences(this.context);
    }


    public int getVersionCode() {
        // Defaults to 1 when never stored, so a fresh install never matches the current code and
        // the upgrade steps run.
        return pref.getInt("versionCode", 1);
    }


    // commit writes synchronously on the calling thread, so the value is on disk when this
    // returns.
    public void setVersionCode(int versionCode) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("versionCode", versionCode);
        edit.commit();
    }


    public int getCellSize() {
        float defCellSize = context.getResources().getDimension(R.dimen.cell_size);
        return pref.getInt("cell_size", (int) defCellSize);
    }


    public int getGridLineWidth() {
        // Defaults to a third of the cell size, matching what setValues stores: 12 px cells give 4
        // px lines.
        float defGridLineWidth = context.getResources().getDimension(R.dimen.cell_size) / 3;
        return pref.getInt("grid_line_width", (int) defGridLineWidth);
    }


    public int getFPS() {
        return pref.getInt("frame_rate", 24);
    }


    public int getDefaultCellColor() {
        return 0xFF76FF03;
    }


    public int getCellColor() {
        return pref.getInt("cell_color", 0xFF76FF03);
    }


    public int getDefaultCellColorOnLowBattery() {
        return 0xFFFF1744;
    }


    public int getCellColorOnLowBattery() {
        return pref.getInt("cell_color_on_low_battery", 0xFFFF1744);
    }


    // Switches to the low-battery color at 15 or below, so 15 gives the low-battery color and 16
    // the normal one. The level is unboxed, so it must not be null.
    public int getCurrentCellColor(Integer batteryLevel) {
        int cellColorInt = getCellColor();
        int cellColorOnLowBatteryInt = getCellColorOnLowBattery();
        return batteryLevel <= 15 ? cellColorOnLowBatteryInt : cellColorInt;
    }


    public int getDefaultBackgroundColor() {
        return 0xFF212121;
    }


    public int getBackgroundColor() {
        return pref.getInt("background_color", 0xFF212121);
    }


    public boolean isChangePatternEnabled() {
        return pref.getBoolean("change_pattern_enabled", true);
    }


    public boolean isOtherRulesEnabled() {
        return pref.getBoolean("allow_not_only_conwey_rules", true);
    }


    public boolean isDoubleTapHintShown() {
        return pref.getBoolean("double_tap_hint_shown", false);
    }


    public void setDoubleTapHintShown(boolean shown) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("double_tap_hint_shown", shown);
        edit.commit();
    }


    public boolean isTripleTapHintShown() {
        return pref.getBoolean("triple_tap_hint_shown", false);
    }


    public void setTripleTapHintShown(boolean shown) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("triple_tap_hint_shown", shown);
        edit.commit();
    }


    public boolean showPatternsInstructionAllowed() {
        return pref.getBoolean("show_patterns_instruction_again", true);
    }


    public void doNotShowPatternsInstructionAgain() {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("show_patterns_instruction_again", false);
        edit.commit();
    }


    // Blends two ARGB colors channel by channel: each channel is start + (end - start) * f,
    // truncated toward zero. With f = 0.5, blending 0xFF000000 into 0xFFFFFFFF gives 127 per color
    // channel and 255 alpha, so 0xFF7F7F7F. An f of 0 returns the start color and an f of 1 the
    // end color. The & 0xFF after each shift keeps alpha's sign bits out of the channel.
    public static int transitColor(float f, int startColor, int endColor) {
        int aS = startColor >> 24 & 0xFF;
        int rS = startColor >> 16 & 0xFF;
        int gS = startColor >> 8 & 0xFF;
        int bS = startColor & 0xFF;

        int aE = endColor >> 24 & 0xFF;
        int rE = endColor >> 16 & 0xFF;
        int gE = endColor >> 8 & 0xFF;
        int bE = endColor & 0xFF;

        int a = ((int) ((aE - aS) * f)) + aS;
        int r = ((int) ((rE - rS) * f)) + rS;
        int g = ((int) ((gE - gS) * f)) + gS;
        int b = ((int) ((bE - bS) * f)) + bS;

        return a << 24 | r << 16 | g << 8 | b;
    }


    // Writes all display settings in one commit, deriving the grid line width as a third of the
    // cell size.
    public void setValues(int cellSize, int fps, boolean changePattern, boolean allowNotOnlyConwayRules, int cellColor, int cellColorOnLowBattery, int backgroundColor) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("cell_size", cellSize);
        edit.putInt("grid_line_width", cellSize / 3);
        edit.putInt("frame_rate", fps);
        edit.putBoolean("change_pattern_enabled", changePattern);
        edit.putBoolean("allow_not_only_conwey_rules", allowNotOnlyConwayRules);
        edit.putInt("cell_color", cellColor);
        edit.putInt("cell_color_on_low_battery", cellColorOnLowBattery);
        edit.putInt("background_color", backgroundColor);
        edit.commit();
    }


    public Set<String> getFavoritePatterns() {
        Set<String> favPatterns = pref.getStringSet("favorite_patterns", new HashSet<>());
        // A copy is returned because callers must not change the set that SharedPreferences hands
        // back.
        return new HashSet<>(favPatterns);
    }


    public void setFavoritePatterns(Set<String> favoritePatterns) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putStringSet("favorite_patterns", favoritePatterns);
        edit.commit();
    }


    public List<String> getRecentPatterns() {
        String serializedList = pref.getString("recent_patterns", "[]");
        Gson gson = new Gson();
        // The stored JSON array becomes a fixed-size list backed by the array, and the default
        // "[]" yields an empty list.
        String[] patternsArray = gson.fromJson(serializedList, String[].class);
        return Arrays.asList(patternsArray);
    }


    // Moves the path to the front, dropping any earlier copy, and keeps at most 15 entries. Adding
    // a new path to a full list of 15 drops the oldest entry, the last one.
    public void addPatternToRecent(String patternAbsolutePath) {

        // Copied into an ArrayList because the list from getRecentPatterns cannot grow or shrink.
        List<String> list = new ArrayList<>(getRecentPatterns());
        list.remove(patternAbsolutePath);
        list.add(0, patternAbsolutePath);

        while (list.size() > 15) {
            list.remove(list.size() - 1);
        }

        SharedPreferences.Editor edit = pref.edit();
        Gson gson = new Gson();
        String recentPatternsJson = gson.toJson(list);
        edit.putString("recent_patterns", recentPatternsJson);
        edit.commit();
    }


    public int getPatternListPositionToScrollTo() {
        return pref.getInt("pattern_list_position_to_scroll_to", 0);
    }


    public void setPatternListPositionToScrollTo(int lastViewedPatternPosition) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("pattern_list_position_to_scroll_to", lastViewedPatternPosition);
        edit.commit();
    }


    public int getStarPatternsLimit() {
        return pref.getInt("star_patterns_limit", 2);
    }


    public void setStarPatternsLimit(int limit) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("star_patterns_limit", limit);
        edit.commit();
    }
}
