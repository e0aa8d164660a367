package com.quadetix.life;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;


import com.quadetix.life.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start: runs the app under Robolectric as Android starts it. Not a test (surefire
 * runs it only when named): it opens the launcher activity from the launcher intent and writes its
 * screen to target/start/launcher.png, then attaches the wallpaper engine as the system does, once
 * in preview and once not, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifeApplication.class)
public class AppStart {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcher() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quadetix.life");
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        Activity activity = controller.get();
        Frames.runFor(3000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start/launcher.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen " + activity.getLocalClassName() + " written to " + file);
        controller.pause();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void wallpaper() throws Exception {
        for (boolean preview : new boolean[]{true, false}) {
            WallpaperService.Engine engine = WallpaperHost.attach(preview, 480, 800);
            Frames.runFor(3000);
            List<String> hint = ReflectionHelpers.getField(engine, "hintLines");
            System.out.println("Wallpaper " + (preview ? "preview" : "set") + ": generation "
                    + ReflectionHelpers.getField(engine, "counter") + ", hint " + hint);
            WallpaperHost.detach(engine);
        }
    }
}
