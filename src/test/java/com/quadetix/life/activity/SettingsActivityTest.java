/*
 * Drives SettingsActivity under Robolectric: seek bars, switch and colour dialogs change values
 * that are written to Settings only when the screen pauses, a colour dialog outlives a recreation,
 * and the square preview cycles from the cell colour to the low-battery colour. The remaining
 * buttons hide or restore hints, restore defaults, and start share, rate and gallery intents.
 * Dialogs are found by fragment tag after idling the main looper, and a swatch is found by
 * searching the dialog's views for a grid whose child has the wanted colour.
 */
package com.quadetix.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.view.LifeView;
import com.quadetix.life.wallpaper.ColorChanger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    private SettingsActivity activity = controller.get();

    @Test
    public void changesAreSavedOnPauseWithColoursFromSwatchesAndTheCustomPicker() {
        SeekBar fps = activity.findViewById(R.id.bar_fps);
        SeekBar size = activity.findViewById(R.id.bar_size);
        // Default progress 23; the labels show progress plus one for frames per second (29 gives
        // 30) and progress plus three for cell size (9 gives 12).
        assertEquals(23, fps.getProgress());
        fps.setProgress(29);
        size.setProgress(9);
        assertEquals(activity.getString(R.string.format_fps, 30), text(R.id.text_fps));
        assertEquals(activity.getString(R.string.format_cell_size, 12), text(R.id.text_cell_size));
        ((SwitchCompat) activity.findViewById(R.id.switch_change_pattern)).setChecked(false);

        // The swatch dialog comes back after a recreation, still reporting to the screen.
        open(R.id.button_cell_color, "cell_color");
        controller.recreate();
        activity = controller.get();
        // The recreated activity gets its own dialog fragment back under the same tag; clicking a
        // swatch applies the colour and removes the fragment.
        DialogFragment swatches = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cell_color");
        swatch(swatches, 0xFF3D5AFE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("cell_color"));

        swatches = open(R.id.button_background_color, "background_color");
        ((AlertDialog) swatches.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment holo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("holo_background_color");
        ((ColorPicker) holo.getDialog().findViewById(R.id.picker)).setColor(0xFF102030);
        holo.getDialog().findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Values are read only after pause because that is when the screen stores them.
        controller.pause();
        assertEquals(30, settings.getFPS());
        assertEquals(12, settings.getCellSize());
        assertFalse(settings.isChangePatternEnabled());
        // Values not touched here keep their defaults.
        assertTrue(settings.isOtherRulesEnabled());
        assertEquals(0xFF3D5AFE, settings.getCellColor());
        assertEquals(0xFFFF1744, settings.getCellColorOnLowBattery());
        assertEquals(0xFF102030, settings.getBackgroundColor());
    }

    @Test
    public void previewBlendsTheCellColoursAndButtonsRestoreHideShareAndOpen() {
        LifeView preview = activity.findViewById(R.id.lifeview);
        assertEquals(preview.getWidth(), preview.getHeight());
        // The colour cycle starts on the cell colour and runs through blends to the low-battery one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(settings.getCellColor(), (int) ReflectionHelpers.getField(preview, "cellColor"));
        ColorChanger changer = ReflectionHelpers.getField(activity, "colorChanger");
        // Each fraction gives the same blend as transitColor from the cell colour to the
        // low-battery colour, reaching the latter at 1.
        assertEquals(Settings.transitColor(0.5f, settings.getCellColor(), settings.getCellColorOnLowBattery()), changer.onCalculateColor(0.5f));
        assertEquals(settings.getCellColorOnLowBattery(), changer.onCalculateColor(1));

        View hide = activity.findViewById(R.id.button_hide_hints);
        hide.performClick();
        assertTrue(settings.isDoubleTapHintShown() && settings.isTripleTapHintShown());
        // Once every hint is marked shown, the button is disabled until defaults are restored.
        assertFalse(hide.isEnabled());
        ((SeekBar) activity.findViewById(R.id.bar_size)).setProgress(0);
        activity.findViewById(R.id.button_restore_defaults).performClick();
        assertTrue(hide.isEnabled());
        assertFalse(settings.isDoubleTapHintShown());
        controller.pause();
        // Restore defaults overrides the size set to 0 just before, and pause saves the default
        // dimension.
        assertEquals((int) activity.getResources().getDimension(R.dimen.def_cellSize), settings.getCellSize());

        activity.findViewById(R.id.button_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quadetix.life", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.button_rate).performClick();
        assertEquals("market://details?id=com.quadetix.life", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.button_patdaily).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DialogFragment open(int buttonId, String tag) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Casts each child's background to ColorDrawable, so a child with another drawable would
     * throw; fails the test if no colour matches.
     */
    private static View swatch(DialogFragment dialog, int color) {
        GridLayout grid = find((ViewGroup) dialog.getDialog().getWindow().getDecorView());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View swatch = grid.getChildAt(i);
            if (((ColorDrawable) swatch.getBackground()).getColor() == color) {
                return swatch;
            }
        }
        throw new AssertionError("no swatch");
    }

    /**
     * Depth-first search for the first GridLayout; a matching branch is searched twice, once to
     * test and once to return.
     */
    private static GridLayout find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GridLayout) {
                return (GridLayout) child;
            } else if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }
}
