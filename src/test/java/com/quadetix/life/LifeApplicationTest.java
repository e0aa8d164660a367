package com.quadetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifeApplicationTest {

    @Test
    public void startKeepsTheCurrentVersionCode() {
        Application app = RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance(app);
        assertEquals(15, settings.getVersionCode());

        // A start after an update from an older version stores the new code; the step for
        // version 4 leaves the hints of a later version alone.
        settings.setVersionCode(14);
        settings.setDoubleTapHintShown(true);
        app.onCreate();
        assertEquals(15, settings.getVersionCode());
        assertTrue(settings.isDoubleTapHintShown());
    }
}
