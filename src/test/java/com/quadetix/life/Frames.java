package com.quadetix.life;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Lets the game threads run while the main looper handles what they post, as Android's main
 * thread would.
 */
public final class Frames {

    private Frames() {
    }

    public static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
