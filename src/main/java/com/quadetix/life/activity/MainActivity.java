/*
 * Runs the start screen: a demo game plays the Gosper glider gun with default colors and sizes,
 * and buttons open the live wallpaper picker, the gallery or the settings. A flag records that a
 * wallpaper picker was opened and is kept across recreation. When the activity resumes and
 * LifeWallpaperService reports a real wallpaper start, the activity finishes and sends the user to
 * the home screen. The static screen-size helpers measure the navigation bar so the bottom panel
 * can sit above it when the window draws under the system bars.
 */
package com.quadetix.life.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.parser.RLEParser;
import com.quadetix.life.view.LifeView;
import com.quadetix.life.view.PatternBiggerThanViewException;
import com.quadetix.life.wallpaper.LifeWallpaperService;

import java.util.List;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    /**
     * True from launching a wallpaper picker until that launch fails; onResume uses it to
     * recognize a return from the picker.
     */
    private boolean openSetWallpaperActivityCalled;
    private LifeView lifeView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 19) {
            // From API 19 the window extends under the system bars, which is why the bottom panel
            // is moved above the navigation bar further down.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            openSetWallpaperActivityCalled = savedInstanceState.getBoolean("openSetWallpaperActivityCalled");
        }

        lifeView = findViewById(R.id.life_view);
        final TextView siteUrlTextView = findViewById(R.id.site_url);
        siteUrlTextView.setText(Html.fromHtml(getString(R.string.site_url)));
        siteUrlTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The pattern needs the view's measured width and height, which are known only at the
        // first pre-draw. The listener removes itself after one run.
        lifeView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Settings settings = Settings.getInstance(MainActivity.this);
                // Fixed resource sizes and the default colors are used here, not the user's
                // settings.
                int cellSize = (int) getResources().getDimension(R.dimen.cell_size);
                int gridLineWidth = cellSize / 3;
                lifeView.overrideCellSizeOrGridWidth(cellSize, gridLineWidth);
                lifeView.overrideColors(settings.getDefaultCellColor(), settings.getDefaultBackgroundColor());
                try {
                    lifeView.pattern(new PatternFromAssets(getApplicationContext()).pattern("gosperglidergun.rle", lifeView.getWidth(), lifeView.getHeight()));
                } catch (PatternBiggerThanViewException | RLEParser.RLEParseException e) {
                    Timber.w(e, "Could not open 'gosperglidergun'");
                }
                // After pattern(), which restarts the game at the saved speed.
                lifeView.overrideFrameDelay(41);
                lifeView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });


        // A bottom bar yields (usable width, bar height), so y < x. For example, a usable
        // 1080x1794 on a 1080x1920 screen gives (1080, 126) and a 126 px margin. A side bar yields
        // (bar width, usable height), usually with y > x, and leaves the panel unchanged.
        Point navBarSize = getNavigationBarSize(this);
        if (navBarSize.y < navBarSize.x) {
            View bottomPanel = findViewById(R.id.bottom_panel);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
            layoutParams.bottomMargin = navBarSize.y;
            bottomPanel.setLayoutParams(layoutParams);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        lifeView.startGame();

        // Requires both that this activity opened a picker and that the service reports a real
        // wallpaper start since the reset in openSetWallpaperActivity.
        if (openSetWallpaperActivityCalled && LifeWallpaperService.isRealWallpaperStarted()) {
            finish();
            try {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);


                PackageManager packageManager = getPackageManager();
                // Takes the first activity that answers the home intent and pins the intent to its
                // package. An empty list throws, and the catch logs it.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(startMain, PackageManager.MATCH_DEFAULT_ONLY);
                ResolveInfo resolveInfo = activities.get(0);
                startMain.setPackage(resolveInfo.activityInfo.packageName);
                startActivity(startMain);
            } catch (Throwable t) {
                Timber.w(t, "Can not redirect to launcher");
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        lifeView.stopGame();
    }


    /**
     * Dispatches by the clicked view's id; any other id is ignored.
     */
    @SuppressWarnings("unused")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_wallpaper_button:
                openSetWallpaperActivity();
                break;
            case R.id.gallery_button:
                openGallery();
                break;
            case R.id.settings_button:
                openSettings();
                break;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("openSetWallpaperActivityCalled", openSetWallpaperActivityCalled);
    }


    private void openGallery() {
        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
        startActivity(intent);
    }


    private void openSettings() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }


    @SuppressLint("InlinedApi")
    private void openSetWallpaperActivity() {
        // Cleared first so only a wallpaper start after this click can satisfy the check in
        // onResume.
        LifeWallpaperService.resetRealWallpaperStartedFlag();
        // From API 16 the preview for this app's wallpaper service is opened directly; older
        // versions go straight to the general chooser.
        if (Build.VERSION.SDK_INT >= 16) {
            try {
                // Set before startActivity and reset if no activity handles the intent, before
                // falling back to the chooser.
                openSetWallpaperActivityCalled = true;
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, LifeWallpaperService.class));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openSetWallpaperActivityCalled = false;
                alternativeWallpaperActivity();
            }
        } else {
            alternativeWallpaperActivity();
        }
    }


    private void alternativeWallpaperActivity() {
        try {
            openSetWallpaperActivityCalled = true;
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With both pickers unavailable, the flag is cleared and the user is told to open the
            // wallpaper settings by hand.
            openSetWallpaperActivityCalled = false;
            new AlertDialog.Builder(this)
                    .setPositiveButton(android.R.string.ok, null)
                    .setTitle(R.string.wallpaper_not_set_title)
                    .setMessage(R.string.open_system_wallpaper_settings_manually)
                    .show();
        }
    }


    /**
     * Compares the usable size with the real size. A narrower usable width means a side bar,
     * returned as (bar width, usable height); otherwise a shorter usable height means a bottom
     * bar, returned as (usable width, bar height). No difference, or no window manager, gives (0,
     * 0).
     */
    public static Point getNavigationBarSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            return new Point();
        }

        Point appUsableSize = getAppUsableScreenSize(wm);
        Point realScreenSize = getRealScreenSize(wm);

        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        return new Point();
    }


    public static Point getAppUsableScreenSize(WindowManager windowManager) {
        // getSize leaves out system decorations such as the navigation bar.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    public static Point getRealScreenSize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize came with API 17. Before it the app never draws under the navigation bar,
        // so the usable size stands in and the bar's size comes out as (0, 0).
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }
}
