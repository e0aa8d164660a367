package android.app.wallpaper;

/**
 * Empty stand-in for an SDK 36 class that Robolectric 4.18.1's ShadowWallpaperManager names: on
 * SDK 35 WallpaperManager can't be initialised without it.
 */
public final class WallpaperDescription {
}
