/*
 * Drives MainActivity under Robolectric: the launcher intent opens a demo game with its own speed
 * and colours, a store link and a bottom panel lifted over the display's extra height, and the
 * wallpaper, gallery and settings buttons start their screens. The wallpaper button is tried with
 * a growing set of fake activities registered in the package manager, so each fallback step is
 * reached in turn. The wallpaper engine is attached through WallpaperHost to show that resuming
 * with it running sends the user home.
 */
package com.quadetix.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.wallpaper.WallpaperService;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadetix.life.Frames;
import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.game.EndlessMatrix;
import com.quadetix.life.game.GameEngine;
import com.quadetix.life.view.LifeView;
import com.quadetix.life.wallpaper.LifeWallpaperService;
import com.quadetix.life.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherIntentOpensTheDemoWithLinkAndLiftedPanel() throws Exception {
        // The demo keeps its own speed and colours, whatever the user saved.
        Settings.getInstance(app).setValues(10, 60, true, true, 0xFF3D5AFE, 0xFFFF1744, 0xFF000000);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The real height exceeds the usable height by 48 px, the gap that the bottom panel's
        // margin is checked against below.
        display.setRealHeight(ShadowDisplay.getDefaultDisplay().getHeight() + 48);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Lets the game threads run for a second so several generations are posted.
        Frames.runFor(1000);

        LifeView lifeView = activity.findViewById(R.id.life_view);
        GameEngine engine = ReflectionHelpers.getField(lifeView, "gameEngine");
        // Delay and colours differ from the 60 and 0xFF3D5AFE just saved, showing the demo ignores
        // saved settings.
        assertEquals(41L, (long) ReflectionHelpers.getField(engine, "frameDelay"));
        assertEquals(0xFF76FF03, (int) ReflectionHelpers.getField(lifeView, "cellColor"));
        assertEquals(0xFF212121, (int) ReflectionHelpers.getField(lifeView, "backgroundColor"));
        EndlessMatrix.Update update = ReflectionHelpers.getField(lifeView, "update");
        // The glider gun never has fewer than 36 cells; the field without it stays empty.
        assertTrue(update.counter > 5);
        assertTrue(update.getAliveCell().size() >= 36);
        // Laid out at another size, the view runs a new game in place of the old one.
        lifeView.layout(0, 0, lifeView.getWidth() / 2, lifeView.getHeight() / 2);
        assertNotSame(engine, ReflectionHelpers.getField(lifeView, "gameEngine"));
        // The replaced engine must have left the running state, so two games don't run at once.
        assertNotEquals("RUNNING", ReflectionHelpers.getField(engine, "state").toString());

        TextView link = activity.findViewById(R.id.site_url);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("https://play.google.com/store/apps/details?id=com.quadetix.life", spans[0].getURL());
        // LinkMovementMethod is what makes a tap on the span follow the link.
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);

        View panel = activity.findViewById(R.id.bottom_panel);
        // Same 48 px as the gap set on the display above.
        assertEquals(48, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
        controller.pause();
    }

    @Test
    public void setWallpaperFallsBackFromPickerToChooserToAlertThenGoesHome() throws Exception {
        // With checking on, starting an activity that nothing resolves throws, which is how the
        // button's fallbacks get exercised.
        shadowOf(app).checkActivities(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View button = activity.findViewById(R.id.set_wallpaper_button);

        button.performClick();
        // Nothing handles either wallpaper action yet, so the button ends at the alert.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.wallpaper_not_set_title), shadowOf(alert).getTitle());

        addActivity("chooser", WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, Intent.CATEGORY_DEFAULT);
        button.performClick();
        // Only the chooser resolves, so it is started.
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        addActivity("picker", WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, Intent.CATEGORY_DEFAULT);
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // Once both resolve, the picker wins and names this app's wallpaper service.
        assertEquals(new ComponentName(activity, LifeWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        addActivity("home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        controller.pause().resume();
        // A home activity alone does not finish the screen; the wallpaper must be running too.
        assertFalse(activity.isFinishing());

        WallpaperService.Engine wallpaper = WallpaperHost.attach(false, 480, 800);
        controller.pause().resume();
        WallpaperHost.detach(wallpaper);
        // Resuming while this app's wallpaper is attached finishes the activity and starts the
        // home activity registered above.
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.example.home", home.getPackage());
        controller.pause();
    }

    @Test
    public void galleryAndSettingsButtonsOpenTheirScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.gallery_button).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
    }

    /**
     * Registers a fake component with a filter for the action and categories so the package
     * manager resolves matching intents to it.
     */
    private void addActivity(String name, String action, String... categories) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
