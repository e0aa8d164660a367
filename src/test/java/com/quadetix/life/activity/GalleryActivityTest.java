/*
 * Drives GalleryActivity under Robolectric: the instruction dialog is dismissed for good, the list
 * shows headers and patterns, a chosen pattern runs in the preview and can be starred, all of
 * which survive recreation, and patterns the saved settings can't show are marked. The helpers
 * idle the main looper before they read fragments or rows, because fragment transactions and
 * RecyclerView binding only happen once queued main-thread work has run. Live cells are read by
 * reflection from the LifeView's latest update.
 */
package com.quadetix.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quadetix.life.Frames;
import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.activity.gallery.GalleryPresenter;
import com.quadetix.life.dialog.PatternsInstructionDialog;
import com.quadetix.life.game.EndlessMatrix;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.view.LifeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Asset pattern names in list order; a pattern's adapter position is its index here plus 3.
     */
    private final List<String> patterns = new PatternFromAssets(RuntimeEnvironment.getApplication()).getPatternsList();

    @Test
    public void galleryInstructsListsShowsAndStarsPatternsAndRemembersTheChoice() throws Exception {
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        PatternsInstructionDialog instruction = instruction(activity);
        ((AlertDialog) instruction.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's work run before the stored flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.showPatternsInstructionAllowed());

        RecyclerView list = activity.findViewById(R.id.patterns_list);
        // Three extra rows: the recent header, the placeholder shown while the recent list is
        // empty, and the patterns header, so position 1 is the placeholder.
        assertEquals(patterns.size() + 3, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.gallery_activity_recent_patterns_will_be_here), name(list, 1));
        int glider = 3 + patterns.indexOf("glider.rle");
        assertEquals("glider", name(list, glider));

        row(list, glider).performClick();
        // Gives the game threads time to post a generation to the main looper; a glider always has
        // five live cells.
        Frames.runFor(500);
        assertEquals(View.GONE, activity.findViewById(R.id.favorite_hint_text_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.error_text_view).getVisibility());
        assertEquals(5, alive(activity));
        assertTrue(row(list, glider).isSelected());

        ((CheckBox) row(list, glider).findViewById(R.id.pattern_favorite_checkbox)).performClick();
        assertEquals(Collections.singleton("glider.rle"), settings.getFavoritePatterns());

        // Recreation must not bring the instruction back, and must restore the selected row, the
        // running pattern and the star.
        controller.recreate();
        activity = controller.get();
        list = activity.findViewById(R.id.patterns_list);
        Frames.runFor(500);
        assertNull(instruction(activity));
        assertTrue(row(list, glider).isSelected());
        assertEquals(5, alive(activity));
        assertTrue(((CheckBox) row(list, glider).findViewById(R.id.pattern_favorite_checkbox)).isChecked());
        // Destroying the activity fully before the next one starts lets the new gallery read the
        // scroll position it saved.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) controller.get().findViewById(R.id.patterns_list)).getLayoutManager();
        int position = settings.getPatternListPositionToScrollTo();
        // The remembered position only has to lie on screen, not at the top.
        assertTrue(layout.findFirstVisibleItemPosition() <= position && position <= layout.findLastVisibleItemPosition());
        assertNull(instruction(controller.get()));
        controller.pause();
    }

    @Test
    public void patternsThatTheWallpaperCantShowAreMarked() {
        // Settings here are new for this test, so the instruction opens again; under these values
        // the gun is reported too big and the replicator as forbidden rules.
        settings.setValues(20, 24, true, false, 0xFF76FF03, 0xFFFF1744, 0xFF212121);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity activity = controller.get();
        assertNotNull(instruction(activity));
        RecyclerView list = activity.findViewById(R.id.patterns_list);
        TextView error = activity.findViewById(R.id.error_text_view);

        row(list, 3 + patterns.indexOf("gosperglidergun.rle")).performClick();
        assertEquals(activity.getString(R.string.pattern_too_big), error.getText().toString());
        row(list, 3 + patterns.indexOf("replicator.rle")).performClick();
        assertEquals(activity.getString(R.string.not_conway_rules_forbidden), error.getText().toString());
        row(list, 3 + patterns.indexOf("glider.rle")).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());

        // A file that can't be read is told, and the view stops.
        GalleryPresenter presenter = ReflectionHelpers.getField(activity, "presenter");
        // A name missing from the assets is handed straight to the presenter, bypassing the list,
        // to reach the failure path.
        presenter.patternSelected("missing.rle", 5, 4, 300, 300);
        assertEquals(activity.getString(R.string.other_pattern_app_started), error.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.life_view).getVisibility());
        controller.pause();
    }

    /**
     * Returns null when no instruction fragment is attached, which the recreation checks rely on.
     */
    private static PatternsInstructionDialog instruction(GalleryActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PatternsInstructionDialog) {
                return (PatternsInstructionDialog) fragment;
            }
        }
        return null;
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a row that is not
     * laid out, and .itemView would then throw.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.pattern_name)).getText().toString();
    }

    /**
     * Counts the live cells in the update the LifeView last drew.
     */
    private static int alive(GalleryActivity activity) {
        LifeView lifeView = activity.findViewById(R.id.life_view);
        EndlessMatrix.Update update = ReflectionHelpers.getField(lifeView, "update");
        return update.getAliveCell().size();
    }
}
