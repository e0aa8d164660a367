/*
 * Drives the live wallpaper engine through WallpaperHost, which attaches, shows and detaches it,
 * and reads the engine's private state by reflection. Taps are built as down and up MotionEvents
 * on a clock the test keeps, so the gaps between them decide whether they form a single, double or
 * triple tap. The tests cover the saved drawing settings and the battery colour, tap gestures that
 * load patterns or cycle fills, hint wrapping and order, rotation and changed settings, and full
 * repaints after surface changes. The engine is detached after each test so that nothing carries
 * over into the next.
 */
package com.quadetix.life.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.quadetix.life.Frames;
import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.game.EndlessMatrix;
import com.quadetix.life.game.GameEngine;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.model.CacheArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LifeWallpaperServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = Settings.getInstance(app);
    private WallpaperService.Engine engine;
    /**
     * The event clock starts ahead of uptime, and every helper only moves it forward, so event
     * times always increase.
     */
    private long time = SystemClock.uptimeMillis() + 10_000;

    @After
    public void detach() {
        WallpaperHost.detach(engine);
    }

    @Test
    public void engineDrawsTheSavedLookAndADoubleTapLoadsARecentPattern() throws Exception {
        // The second value is a frame rate: 1000 / 30 = 33 ms per frame in integer division. The
        // fifth colour is the normal cell colour, the sixth the one used at low battery, and the
        // seventh the background.
        settings.setValues(8, 30, true, true, 0xFF00E676, 0xFFFF3D00, 0xFF212121);
        engine = WallpaperHost.attach(false, 480, 800);
        // Half a second of frames lets the counter pass 3.
        Frames.runFor(500);

        assertTrue(LifeWallpaperService.isRealWallpaperStarted());
        assertTrue((int) field("counter") > 3);
        assertEquals(8, (int) field("cellSize"));
        assertEquals(33L, (long) ReflectionHelpers.getField(field("gameEngine"), "frameDelay"));
        assertEquals(0xFF00E676, (int) field("cellColor"));
        assertEquals(0xFF212121, (int) field("backgroundColor"));

        // A sticky battery broadcast at level 15, delivered by idling, switches cells to the
        // low-battery colour.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFF3D00, (int) field("cellColor"));

        // A double tap loads one pattern from the assets, which is then recorded as recent.
        doubleTap();
        List<String> recent = settings.getRecentPatterns();
        assertEquals(1, recent.size());
        assertTrue(new PatternFromAssets(app).getPatternsList().contains(recent.get(0)));
    }

    @Test
    public void tapsAreToldApartByTimeAndDistance() throws Exception {
        engine = WallpaperHost.attach(false, 480, 800);
        // These two taps are 100 ms apart but 200 px apart, and the third comes 1100 ms later. No
        // pair forms a double tap, so after two idle seconds no pattern has loaded.
        tap(100, 100);
        tap(300, 300);
        time += 1000;
        tap(100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(settings.getRecentPatterns().isEmpty());

        doubleTap();
        assertEquals(1, settings.getRecentPatterns().size());

        // A third tap in time makes a triple tap, and the pending double tap is dropped.
        tap(100, 100);
        tap(100, 100);
        tap(100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, settings.getRecentPatterns().size());
        assertEquals(0, (int) field("nextFullscreenPattern"));
    }

    @Test
    public void tripleTapsCycleFullScreenFillRandomAndSymmetricFields() throws Exception {
        // Cells of 5 px on a 240 by 240 surface; the grid size is read from the game engine rather
        // than worked out here.
        settings.setValues(5, 2, true, true, 0xFF00E676, 0xFFFF3D00, 0xFF212121);
        engine = WallpaperHost.attach(false, 240, 240);
        GameEngine game = field("gameEngine");
        int width = game.getWidth();
        int height = game.getHeight();

        tripleTap();
        // The first triple tap gives a grid in which every cell with x or y divisible by 3 is
        // dead, except one at (width / 6 * 3 - 1, height / 6 * 3). The alive count must match one
        // of two totals.
        awaitField(cells -> {
            if (cells.size() != width * height / 9 * 4 + 1 && cells.size() != filled(width, height)) {
                return false;
            }
            for (Integer cell : cells) {
                int x = cell / height;
                int y = cell % height;
                if ((x % 3 == 0 || y % 3 == 0) && !(x == width / 6 * 3 - 1 && y == height / 6 * 3)) {
                    return false;
                }
            }
            return true;
        });

        tripleTap();
        // The second triple tap gives a sparse random field, under a fifth alive and not mirrored.
        awaitField(cells -> cells.size() < width * height / 5 && !symmetric(cells, width, height));

        tripleTap();
        // The third gives a non-empty field mirrored across x.
        awaitField(cells -> !cells.isEmpty() && symmetric(cells, width, height));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hintLinesAreWrappedAtSpacesToTheWidth() throws Exception {
        // Real text metrics need the native graphics mode, where the host gives no surface size.
        engine = WallpaperHost.attach(true, 480, 800);
        int width = 200;
        // A 200 px wide surface forces wrapping. Each line must fit in the width minus padding on
        // both sides, and joining the lines with spaces must give back the hint with its line
        // breaks turned into spaces.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, 800);
        Paint paint = field("hintPaint");
        float padding = field("hintPadding");
        List<String> lines = field("hintLines");
        assertTrue(lines.size() > 2);
        for (String line : lines) {
            assertTrue(paint.measureText(line) <= width - 2 * padding);
        }
        assertEquals(app.getString(R.string.hint_double_tap).replace('\n', ' '), String.join(" ", lines));
    }

    @Test
    public void hintsComeInOrderAndOnlyTheRealWallpaperMarksThemShown() throws Exception {
        engine = WallpaperHost.attach(true, 480, 800);
        // Hints advance from double tap to triple tap to instruction as each gesture is made. In
        // this mode the shown flags are not saved.
        assertEquals(app.getString(R.string.hint_double_tap), field("hint"));
        doubleTap();
        assertEquals(app.getString(R.string.hint_triple_tap_full_screen), field("hint"));
        tripleTap();
        assertEquals(app.getString(R.string.hint_instruction), field("hint"));
        assertFalse(settings.isDoubleTapHintShown());
        assertFalse(settings.isTripleTapHintShown());
        WallpaperHost.detach(engine);

        engine = WallpaperHost.attach(false, 480, 800);
        doubleTap();
        tripleTap();
        // In this mode both gestures mark their hints shown, and no hint remains.
        assertNull(field("hint"));
        assertTrue(settings.isDoubleTapHintShown());
        assertTrue(settings.isTripleTapHintShown());
        WallpaperHost.detach(engine);

        engine = WallpaperHost.attach(true, 480, 800);
        // Both flags are saved now, so a new attach in the first mode starts straight at the
        // instruction.
        assertEquals(app.getString(R.string.hint_instruction), field("hint"));
    }

    @Test
    public void settingsApplyWhenShownAgainAndRotationKeepsTheGame() throws Exception {
        engine = WallpaperHost.attach(false, 480, 800);
        GameEngine game = field("gameEngine");
        int width = field("width");
        int height = field("height");
        // Swapping width and height marks the surface rotated but keeps the same game engine;
        // swapping back clears the mark.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, height, width);
        assertTrue(field("rotated"));
        assertSame(game, field("gameEngine"));
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
        assertFalse(field("rotated"));

        // With the counter at 6001, hiding and showing again loads one new pattern into the recent
        // list.
        ReflectionHelpers.setField(engine, "counter", 6001);
        WallpaperHost.show(engine, false);
        WallpaperHost.show(engine, true);
        assertEquals(1, settings.getRecentPatterns().size());

        // New settings take effect on the next show: cells of 12 px, a new game engine, 1000 / 10
        // = 100 ms per frame and the new background.
        settings.setValues(12, 10, false, true, 0xFF00E676, 0xFFFF3D00, 0xFF000000);
        WallpaperHost.show(engine, false);
        WallpaperHost.show(engine, true);
        assertEquals(12, (int) field("cellSize"));
        assertNotSame(game, field("gameEngine"));
        assertEquals(100L, (long) ReflectionHelpers.getField(field("gameEngine"), "frameDelay"));
        assertEquals(0xFF000000, (int) field("backgroundColor"));
    }

    @Test
    public void aChangedSurfaceIsRepaintedWholeAndAHiddenOneWaitsToBeShown() throws Exception {
        // Blocks of 3 px cells on a large surface: so many steady cells that frames only patch
        // the changed ones.
        settings.setValues(3, 60, true, true, 0xFF00E676, 0xFFFF3D00, 0xFF212121);
        engine = WallpaperHost.attach(false, 480, 800);
        // The triple tap's grid on a 960 by 1600 surface settles into updates that only list
        // changes. Changing the surface size must then bring a full update.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 960, 1600);
        tripleTap();
        awaitUpdate(false);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1600, 960);
        awaitUpdate(true);

        WallpaperHost.show(engine, false);
        // A surface change while hidden leaves the game stopped, and showing it again starts it
        // running.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 600, 900);
        GameEngine game = field("gameEngine");
        assertEquals("STOPPED", ReflectionHelpers.getField(game, "state").toString());
        WallpaperHost.show(engine, true);
        assertEquals("RUNNING", ReflectionHelpers.getField(game, "state").toString());
    }

    /** Waits for an update that is a full one, or one that only lists the changes. */
    private void awaitUpdate(boolean full) throws Exception {
        // Polls the engine's latest update every 5 ms for up to three seconds.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            EndlessMatrix.Update update = field("update");
            if (update != null && update.isFullUpdate() == full) {
                return;
            }
        }
        throw new AssertionError("no such update");
    }

    private interface FieldCheck {
        boolean matches(Set<Integer> cells);
    }

    /** Waits for a frame whose alive cells, as x * height + y, pass the check. */
    private void awaitField(FieldCheck check) throws Exception {
        int height = ((GameEngine) field("gameEngine")).getHeight();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            Set<Integer> cells = new HashSet<>();
            // The cells are copied and checked while the engine object's monitor is held, so the
            // whole check sees a single update.
            synchronized (engine) {
                EndlessMatrix.Update update = field("update");
                if (update != null && update.isFullUpdate()) {
                    CacheArray alive = update.getAliveCell();
                    for (int i = 0; i < alive.size(); i++) {
                        cells.add(alive.getX(i) * height + alive.getY(i));
                    }
                    if (check.matches(cells)) {
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no such frame");
    }

    private static int filled(int width, int height) {
        // Counts cells with neither coordinate divisible by 3, plus one: a 6 by 6 grid gives 16 +
        // 1 = 17.
        int count = 1;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (x % 3 > 0 && y % 3 > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean symmetric(Set<Integer> cells, int width, int height) {
        for (Integer cell : cells) {
            int x = cell / height;
            int y = cell % height;
            // Mirrors x to (width - x) % width, so column 0 maps to itself and column 1 to width -
            // 1.
            if (!cells.contains((width - x) % width * height + y)) {
                return false;
            }
        }
        return true;
    }

    private void doubleTap() {
        // A one-second gap keeps earlier taps out of the gesture. Two taps 5 px and 100 ms apart
        // follow, then idling for twice the double-tap timeout lets the pending double tap fire.
        time += 1000;
        tap(100, 100);
        tap(105, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() * 2));
    }

    private void tripleTap() {
        // Unlike doubleTap, this does not idle afterwards; callers wait on the frames themselves.
        time += 1000;
        tap(100, 100);
        tap(100, 100);
        tap(100, 100);
    }

    private void tap(float x, float y) {
        // Each tap comes 100 ms after the last, with its up event 10 ms after its down.
        time += 100;
        engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private <T> T field(String name) {
        // Reads a private field of the engine, cast without a check to whatever type the caller
        // expects.
        return ReflectionHelpers.getField(engine, name);
    }
}
