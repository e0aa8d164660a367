package com.quadetix.life;

import com.android.billingclient.api.BillingClient;
import com.quadetix.life.wallpaper.LifeWallpaperService;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application for tests. Robolectric keeps static fields from one test to the next, so
 * it first drops the Settings singleton (which holds the previous test's context), the billing
 * stand-in's purchases and the wallpaper's started flag, then starts the app as usual.
 */
public class TestApplication extends LifeApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        BillingClient.setTestPurchases();
        LifeWallpaperService.resetRealWallpaperStartedFlag();
        super.onCreate();
    }
}
