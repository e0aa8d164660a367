/*
 * Runs version-upgrade steps at process start: the version code kept in Settings is compared with
 * the fixed current code, and on a mismatch onUpgrade runs before the new code is stored.
 */
package com.quadetix.life;

import android.app.Application;

public class LifeApplication extends Application {


    private Settings settings;


    @Override
    public void onCreate() {
        super.onCreate();

        settings = Settings.getInstance(this);
        // Reads 1 when nothing is stored yet, so a first install also counts as a change.
        int lastVersionCode = settings.getVersionCode();
        int currentVersionCode = 15;

        if (lastVersionCode != currentVersionCode) {
            onUpgrade(lastVersionCode, currentVersionCode);
            settings.setVersionCode(currentVersionCode);
        }
    }


    private void onUpgrade(int oldVersionCode, int versionCode) {

        switch (versionCode) {
            case 4:
                settings.setDoubleTapHintShown(false);
                settings.setTripleTapHintShown(false);
                break;
        }
    }
}
