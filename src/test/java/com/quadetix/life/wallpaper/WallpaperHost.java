package com.quadetix.life.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system wallpaper manager's part: binds LifeWallpaperService, attaches an engine to it
 * and shows it. Robolectric has no shadow for WallpaperService, and its display state keeps the
 * attached engine invisible, so the engine is made visible directly.
 */
public final class WallpaperHost {

    private WallpaperHost() {
    }

    public static WallpaperService.Engine attach(boolean preview, int width, int height) throws Exception {
        WallpaperService service = Robolectric.buildService(LifeWallpaperService.class).create().get();
        final IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperConnection.Stub connection = new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached[0] = engine;
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
            }
        };
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                        width, height, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        shadowOf(Looper.getMainLooper()).idle();
        WallpaperService.Engine engine = ReflectionHelpers.getField(attached[0], "mEngine");
        show(engine, true);
        return engine;
    }

    /** Shows or hides the engine as the system does, so that its isVisible() tells the same. */
    public static void show(WallpaperService.Engine engine, boolean visible) {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** Hides the engine and takes its surface away, so that no frame of it reaches a later test. */
    public static void detach(WallpaperService.Engine engine) {
        show(engine, false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }
}
