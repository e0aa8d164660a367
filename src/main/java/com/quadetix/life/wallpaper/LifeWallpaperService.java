/*
 * Runs a cell simulation as an Android live wallpaper: each wallpaper engine owns a GameEngine,
 * receives each new generation through a listener, and paints it onto the wallpaper surface. A new
 * generation is stored under the engine's lock and drawn on the handler. It goes either straight
 * to the surface or into a cached bitmap, which incremental frames patch with born and died cells
 * and then copy to the screen. Touch input is read as single-finger tap sequences or multi-finger
 * taps: a double tap loads a random pattern and a triple tap cycles full-screen fills. Settings
 * supply cell size, colors, frame rate and which tutorial hint to show, and the battery level
 * feeds the cell color.
 */
package com.quadetix.life.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.game.EndlessMatrix;
import com.quadetix.life.game.GameEngine;
import com.quadetix.life.game.OnGameListener;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.model.CacheArray;
import com.quadetix.life.model.Metrics;
import com.quadetix.life.model.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class LifeWallpaperService extends WallpaperService {

    /**
     * Built on the thread that creates the service, which for a service is the main thread; every
     * draw and delayed double tap runs through it.
     */
    private Handler handler = new Handler();

    private PatternFromAssets patternFromAssets;
    /**
     * Static, so it can be read without an engine instance; only non-preview engines set it in
     * onCreate and clear it in onDestroy, so a preview engine never changes it.
     */
    private static boolean realWallpaperStarted;

    public static boolean isRealWallpaperStarted() {
        return realWallpaperStarted;
    }

    public static void resetRealWallpaperStartedFlag() {
        realWallpaperStarted = false;
    }

    @Override
    public Engine onCreateEngine() {
        // Each call, including the one for a settings preview, gets its own LifeEngine with its
        // own game, paints and hint state.
        return new LifeEngine();
    }

    private class LifeEngine extends Engine {

        private GameEngine gameEngine;
        /**
         * Written by the surface callbacks and read by drawFrame, which skips drawing while it is
         * false.
         */
        private volatile boolean canvasReady;
        /**
         * Latest generation handed over by onGameListener; it is replaced under the LifeEngine
         * lock and read under the same lock in draw.
         */
        private volatile EndlessMatrix.Update update;

        private Paint backPaint;
        private Paint dotPaint;
        private Paint gridPaint;
        private Paint hintPaint;
        private Paint debugPaint;

        private float hintPadding;

        /**
         * Generation number of the last drawn update; draw compares the next update against it to
         * detect skipped generations.
         */
        private int counter;

        /**
         * Value of counter at the last pattern change; the automatic change waits until counter
         * has moved more than 6000 past it.
         */
        private int counterValueWhenPatternWasChanged;

        private boolean drawGrid = false;

        private int width;
        private int height;

        private Canvas cacheCanvas;
        private Bitmap cachedBitmap;

        private String doubleTapHint;

        private String tripleTapHint;

        private String setWallpaperHint;

        private int cellSize;
        private int cellColor;

        private int backgroundColor;

        private int gridLineWidth;

        private int doubleTapSlop;
        /**
         * doubleTapSlop limits the distance between taps in a sequence; touchSlop limits how far a
         * finger may move between down and up and still count as a tap.
         */
        private int touchSlop;

        private Settings settings;

        private LifeEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            Timber.d("onCreate isPreview " + isPreview());

            if (!isPreview()) {
                realWallpaperStarted = true;
            }

            settings = Settings.getInstance(getApplicationContext());

            patternFromAssets = new PatternFromAssets(getApplicationContext());

            // Integer division, so 30 FPS gives 33 ms.
            long frameDelay = 1000 / settings.getFPS();

            // width and height are still zero here; the first onSurfaceChanged sees a new size and
            // replaces this engine with one sized from Metrics.
            gameEngine = new GameEngine(Settings.DESIRED_THREADS_COUNT, frameDelay, width, height);
            gameEngine.reset(false);

            gridLineWidth = settings.getGridLineWidth();
            cellSize = settings.getCellSize();
            // batteryLevel stays 100 until the battery receiver reports a level.
            cellColor = settings.getCurrentCellColor(batteryLevel);
            backgroundColor = settings.getBackgroundColor();

            initPaints();

            ViewConfiguration vc = ViewConfiguration.get(LifeWallpaperService.this);
            // Half the platform double-tap slop, so taps in a sequence must land closer together
            // than the platform default.
            doubleTapSlop = vc.getScaledDoubleTapSlop() / 2;

            touchSlop = vc.getScaledTouchSlop();

            setTouchEventsEnabled(true);

            // trackEvent copies values into these three records rather than replacing them, so
            // they must exist before the first touch.
            for (int i = 0; i < lastTaps.length; i++) {
                lastTaps[i] = new TapInfo();
            }

            doubleTapHint = getString(R.string.hint_double_tap);

            tripleTapHint = getString(R.string.hint_triple_tap_full_screen);

            setWallpaperHint = getString(R.string.hint_instruction);

            // The hint comes from persisted settings; prepareHintLines clears the lines here while
            // width is zero and wraps them again once the surface has a size.
            findProperHint();

            prepareHintLines();
        }

        private void initPaints() {
            backPaint = new Paint();
            backPaint.setColor(getResources().getColor(R.color.hint_background));

            dotPaint = new Paint();
            dotPaint.setColor(cellColor);

            gridPaint = new Paint();
            gridPaint.setColor(Color.DKGRAY);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(gridLineWidth);
            gridPaint.setTextSize(gridLineWidth);

            Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

            hintPaint = new Paint();
            hintPaint.setColor(Color.WHITE);
            hintPaint.setAntiAlias(true);
            hintPaint.setTypeface(typeface);
            hintPaint.setShadowLayer(getResources().getDimension(R.dimen.hint_shadow_radius), 0, 0, settings.getDefaultCellColor());
            hintPaint.setTextSize(getResources().getDimension(R.dimen.hint_text_size));
            hintPaint.setTextAlign(Paint.Align.CENTER);

            debugPaint = new Paint();
            debugPaint.setColor(Color.RED);
            debugPaint.setAntiAlias(true);
            debugPaint.setFakeBoldText(true);
            debugPaint.setTextSize(30);

            hintPadding = getResources().getDimension(R.dimen.hint_padding);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // 16-bit format, the same as the RGB_565 cache bitmap built in onSurfaceChanged.
            holder.setFormat(PixelFormat.RGB_565);
            canvasReady = true;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            canvasReady = false;
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            postDraw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Timber.d("onVisibilityChanged visible " + visible);
            super.onVisibilityChanged(visible);

            if (visible) {
                // Settings changed while the wallpaper was hidden take effect here, before the
                // game restarts.
                updateGameIfNecessary();
                try {
                    gameEngine.startGame(onGameListener);
                } catch (IllegalStateException e) {
                    Timber.w("gameEngine isn't ready", e);
                    return;
                }

                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level reaches the
                // receiver soon after registration and sets the cell color.
                registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                findProperHint();
                prepareHintLines();
            } else {
                gameEngine.stopGame();
                try {
                    // Unregistering a receiver that was never registered, as after a failed
                    // startGame, throws; the exception is swallowed here.
                    unregisterReceiver(batteryInfoReceiver);
                } catch (Exception ignore) {

                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (!isPreview()) {
                realWallpaperStarted = false;
            }

            Timber.d("onDestroy isPreview " + isPreview());
        }

        private void updateGameIfNecessary() {
            int cellSize = settings.getCellSize();
            boolean changePattern = settings.isChangePatternEnabled();

            patternFromAssets.updatePatternsList(this.cellSize <= cellSize);
            // A new cell size changes the column and row counts, so the game is rebuilt from
            // Metrics instead of being resized, and both counters restart at zero.
            if (this.cellSize != cellSize) {
                gameEngine.stopGame();
                this.cellSize = cellSize;
                gridLineWidth = settings.getGridLineWidth();
                gameEngine = createGameEngine();
                gameEngine.startGame(onGameListener);
                gameEngine.reset(false);
                counter = 0;
                counterValueWhenPatternWasChanged = 0;
            } else if (changePattern && counter - counterValueWhenPatternWasChanged > 60 * 100) {
                Pattern pattern = patternFromAssets.randomPattern(gameEngine.getWidth(), gameEngine.getHeight());
                gameEngine.pattern(pattern);
                settings.addPatternToRecent(pattern.name());
                counterValueWhenPatternWasChanged = counter;
            }

            // Frame rate and colors are read again on each call, so changed settings apply without
            // rebuilding the game.
            long frameDelay = 1000 / settings.getFPS();
            gameEngine.setFrameDelay(frameDelay);
            cellColor = settings.getCurrentCellColor(batteryLevel);
            backgroundColor = settings.getBackgroundColor();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            holder.setFormat(PixelFormat.RGB_565);

            // Zero or negative sizes are ignored, keeping the previous game and cache.
            if (height <= 0 || width <= 0) {
                return;
            }

            // A size equal to the stored one with width and height swapped counts as a rotation:
            // the game and grid stay and draw turns the canvas a quarter turn. Stored 1080 x 1920
            // and new 1920 x 1080 set rotated; only a size matching neither orientation rebuilds
            // the game.
            if (this.width == height && this.height == width) {
                rotated = true;
            } else if (this.width == width && this.height == height) {
                rotated = false;
            } else {
                rotated = false;

                this.width = width;
                this.height = height;

                gameEngine.stopGame();

                gameEngine = createGameEngine();
                // A hidden wallpaper starts the new game when it is shown again.
                if (isVisible()) {
                    gameEngine.startGame(onGameListener);
                }
                gameEngine.reset(false);
            }

            // The cache is rebuilt at the new size on every change, rotation included, and the old
            // bitmap is recycled first. The blank cache needs a full update, as incremental frames
            // only patch the cells that changed.
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
            cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            cacheCanvas = new Canvas(cachedBitmap);
            gameEngine.requestFullUpdate();

            prepareHintLines();
        }

        private int batteryLevel = 100;

        private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The raw EXTRA_LEVEL value, 0 if the extra is missing.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                onBatteryLevelChanged(level);
            }
        };

        private void onBatteryLevelChanged(int level) {
            batteryLevel = level;
            cellColor = settings.getCurrentCellColor(batteryLevel);
            if (gameEngine != null) {
                // Incremental frames repaint only changed cells, so a full update is needed to
                // recolor every living cell.
                gameEngine.requestFullUpdate();
            }
        }

        private final OnGameListener onGameListener = new OnGameListener() {
            @Override
            public void onNextGeneration(GameEngine ge) {
                synchronized (LifeEngine.this) {
                    // Hands the previous update back to the game and stores the result under the
                    // same lock draw holds, so a frame never sees the update swapped halfway.
                    update = ge.getEndlessMatrixUpdate(update);
                }

                // Several generations arriving before the handler runs collapse into one draw,
                // which draw then detects as a skipped generation.
                postDraw();
            }
        };

        private GameEngine createGameEngine() {
            Timber.d("createGameEngine");

            metrics = Metrics.of(cellSize, gridLineWidth, width, height);
            long frameDelay = 1000 / settings.getFPS();
            // The game is sized in columns and rows from Metrics, not in pixels.
            return new GameEngine(Settings.DESIRED_THREADS_COUNT, frameDelay, metrics.columns, metrics.rows);
        }

        private float initX;
        private float initY;

        @Override
        public void onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels a pending double tap, so a third tap can still turn it
                    // into a triple tap.
                    handler.removeCallbacks(pendingDoubleTap);
                    initX = event.getX();
                    initY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Multi-finger taps act at once, without waiting for further taps.
                    if (multiTouchCount == 2) {
                        handler.removeCallbacks(pendingDoubleTap);
                        handleDoubleTap();
                    } else if (multiTouchCount == 3) {
                        handler.removeCallbacks(pendingDoubleTap);
                        handleTripleTap();
                    } else {
                        // A single-finger tap counts only if the finger moved less than touchSlop.
                        // Triple is checked first, and its history is zeroed so those taps can't
                        // start another sequence.
                        if (trackEvent(event)) {
                            if (checkTripleTap()) {
                                handleTripleTap();
                                lastTaps[0].time = lastTaps[1].time = lastTaps[2].time = 0;
                            } else if (checkDoubleTap()) {
                                // Delays the double tap until tapTimeout after the first of the
                                // two taps, leaving room for a third. With a 300 ms platform
                                // timeout, tapTimeout is 600; taps 200 ms apart give a 400 ms
                                // delay, and an ACTION_DOWN in that window cancels it.
                                handler.postDelayed(pendingDoubleTap, tapTimeout - (lastTaps[0].time - lastTaps[1].time));
                            }
                        }
                    }
                    // Cleared after the last finger lifts, so the next gesture counts from zero.
                    multiTouchCount = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Index of the pointer going down plus one, so a second finger at index 1
                    // gives 2; max keeps the highest count reached in the gesture even if fingers
                    // lift in between.
                    multiTouchCount = Math.max(multiTouchCount, event.getActionIndex() + 1);
                    break;
                default:
                    break;
            }
        }

        private boolean rotated;

        /**
         * One recorded tap: its event time and position.
         */
        private class TapInfo {
            private long time;
            private float x;
            private float y;

            void set(TapInfo t) {
                this.time = t.time;
                this.x = t.x;
                this.y = t.y;

            }
        }

        /**
         * Twice the platform double-tap timeout; it limits the time span of both two-tap and
         * three-tap sequences.
         */
        private int tapTimeout = ViewConfiguration.getDoubleTapTimeout() * 2;
        private TapInfo[] lastTaps = new TapInfo[3];

        private boolean trackEvent(MotionEvent event) {
            boolean eventRegistered = false;
            float x = initX - event.getX();
            float y = initY - event.getY();
            if (checkDistance(x, y, touchSlop)) {
                // Shifts older taps one slot toward the end, dropping the oldest, by copying
                // values so the same three objects are reused; slot 0 ends up holding the newest.
                for (int i = lastTaps.length - 1; i > 0; i--) {
                    lastTaps[i].set(lastTaps[i - 1]);
                }

                lastTaps[0].time = event.getEventTime();
                lastTaps[0].x = event.getX();
                lastTaps[0].y = event.getY();

                eventRegistered = true;
            }
            return eventRegistered;
        }

        private int multiTouchCount = 0;

        private boolean checkTripleTap() {
            boolean tap = false;
            // All three taps must fit within tapTimeout from oldest to newest, and each
            // neighbouring pair must lie within doubleTapSlop. Records start with time zero, so
            // fewer than three real taps fail the time check.
            if (lastTaps[0].time - lastTaps[2].time <= tapTimeout) {
                tap = true;
                for (int i = 0; i < lastTaps.length - 1; i++) {
                    if (!checkDistance(lastTaps[i + 1].x - lastTaps[i].x, lastTaps[i + 1].y - lastTaps[i].y, doubleTapSlop)) {
                        tap = false;
                        break;
                    }
                }
            }
            return tap;
        }

        private boolean checkDoubleTap() {
            boolean tap = false;
            // Strictly less than tapTimeout, while the triple check allows equality.
            if (lastTaps[0].time - lastTaps[1].time < tapTimeout) {
                if (checkDistance(lastTaps[1].x - lastTaps[0].x, lastTaps[1].y - lastTaps[0].y, doubleTapSlop)) {
                    tap = true;
                }
            }

            return tap;
        }

        private boolean checkDistance(float dx, float dy, int minDist) {
            // Compares squared distance with the squared threshold to avoid a square root; a
            // distance exactly at the threshold fails.
            return dx * dx + dy * dy < minDist * minDist;
        }

        private class DoubleTap implements Runnable {
            @Override
            public void run() {
                // Clears the history before acting, so these two taps cannot join a later tap into
                // a triple tap.
                lastTaps[0].time = lastTaps[1].time = lastTaps[2].time = 0;
                handleDoubleTap();
            }
        }

        private DoubleTap pendingDoubleTap = new DoubleTap();

        private void handleDoubleTap() {
            // The pattern is sized to the game's column and row counts.
            Pattern pattern = patternFromAssets.randomPattern(gameEngine.getWidth(), gameEngine.getHeight());
            gameEngine.pattern(pattern);
            settings.addPatternToRecent(pattern.name());
            // Restarts the 6000-generation wait for the automatic change.
            counterValueWhenPatternWasChanged = counter;
            // The first double tap moves the hint on to the triple-tap hint; the shown flag is
            // persisted only outside the preview.
            if (doubleTapHint.equals(hint)) {
                if (!isPreview()) {
                    settings.setDoubleTapHintShown(true);
                }
                hint = tripleTapHint;
                prepareHintLines();
            }
        }

        private String hint;
        private List<String> hintLines = new ArrayList<>();
        private float hintHeight;

        private void findProperHint() {
            // Hints go in order: double tap, triple tap, then the set-wallpaper instruction in the
            // preview only; the real wallpaper shows none once both are done.
            if (!settings.isDoubleTapHintShown()) {
                hint = doubleTapHint;
            } else if (!settings.isTripleTapHintShown()) {
                hint = tripleTapHint;
            } else if (isPreview()) {
                hint = setWallpaperHint;
            } else {
                hint = null;
            }
        }

        private void prepareHintLines() {
            // A width of zero means the surface has no size yet, so there is nothing to wrap
            // against.
            if (hint == null || width == 0) {
                hintLines.clear();
                return;
            }

            // hintHeight is the fraction of canvas height for the first baseline; 0.3 on a 2000 px
            // tall canvas puts it at 600 px.
            if (hint.equals(doubleTapHint)) {
                hintHeight = 0.3f;
            } else if (hint.equals(tripleTapHint)) {
                hintHeight = 0.65f;
            } else {
                hintHeight = (Build.VERSION.SDK_INT >= 24) ? 0.2f : 0.8f;
            }
            // A local list is built and swapped into the field at the end, so draw never sees a
            // partly wrapped list.
            List<String> hintLines = new ArrayList<>(Arrays.asList(hint.split("\n")));
            String line;
            for (int i = 0; i < hintLines.size(); i++) {
                line = hintLines.get(i);
                // breakText returns how many characters fit in the width minus padding on both
                // sides; 1080 px width with 40 px padding leaves 1000 px.
                int measured = hintPaint.breakText(line, true, width - hintPadding * 2, null);
                if (measured < line.length()) {
                    // wrap at the last space before the measured limit, if there is one
                    int lastSpace = measured;
                    while (line.charAt(lastSpace) != ' ' && lastSpace > 0) lastSpace--;
                    if (lastSpace != 0) measured = lastSpace;
                    // Only a space at the break is dropped. A word cut without one keeps its
                    // characters, unless not even one fits, so that the wrap still moves on.
                    int skip = (lastSpace != 0 || measured == 0) ? 1 : 0;
                    // The remainder takes slot i and the head is inserted before it, so the loop's
                    // next pass reaches the remainder and wraps it again if still too long. With
                    // measured 12 and a space at 8, characters 0 to 7 stay and wrapping continues
                    // from 9.
                    hintLines.set(i, line.substring(measured + skip));
                    hintLines.add(i, line.substring(0, measured));
                }
            }

            this.hintLines = hintLines;
        }

        /**
         * Starts at 2, so the first triple tap runs virus, then reset(false), then reset(true),
         * and the cycle repeats.
         */
        private int nextFullscreenPattern = 2;

        private void handleTripleTap() {
            switch (nextFullscreenPattern) {
                case 0:
                    gameEngine.reset(false);
                    break;
                case 1:
                    gameEngine.reset(true);
                    break;
                case 2:
                    gameEngine.virus();
                    break;
            }
            // Also restarts the wait for the automatic pattern change.
            counterValueWhenPatternWasChanged = counter;
            nextFullscreenPattern++;
            nextFullscreenPattern %= 3;

            // The first triple tap ends the tap tutorial: the preview moves to the set-wallpaper
            // hint and the real wallpaper drops its hint.
            if (tripleTapHint.equals(hint)) {
                if (!isPreview()) {
                    settings.setTripleTapHintShown(true);
                }
                if (isPreview()) {
                    hint = setWallpaperHint;
                } else {
                    hint = null;
                }
                prepareHintLines();
            }
        }

        private Runnable rDraw = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        private Metrics metrics;

        private void postDraw() {
            // Removing any queued draw first keeps at most one draw pending.
            handler.removeCallbacks(rDraw);
            handler.post(rDraw);
        }

        private void drawFrame() {
            if (!canvasReady) {
                return;
            }

            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas can return null; unlockCanvasAndPost is still attempted below, with its
            // exception ignored.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    draw(canvas);
                } catch (Throwable e) {
                    // If draw throws, the canvas is still unlocked before the exception
                    // propagates, so the surface is not left locked.
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable ignore) {

                    }
                    throw e;
                }
            }
            try {
                holder.unlockCanvasAndPost(canvas);
            } catch (Throwable ignore) {

            }
        }

        private void draw(Canvas canvas) {
            // Nothing to draw until the first generation arrives.
            if (update == null) {
                return;
            }

            synchronized (this) {

                // a generation was skipped, so the cached bitmap can't be patched incrementally
                if (!update.isFullUpdate() && update.counter != counter + 1) {
                    // After drawing generation 41, an incremental update for 43 lands here and
                    // counter stays at 41.
                    gameEngine.requestFullUpdate();
                    canvas.drawBitmap(cachedBitmap, 0, 0, null);
                    return;

                }

                counter = update.counter;

                // A full update without prepareToBornDiedStrategy is painted straight on the
                // surface canvas; every other update goes to the cache bitmap that later
                // incremental frames patch.
                Canvas c = (update.isFullUpdate() && !update.prepareToBornDiedStrategy) ? canvas : cacheCanvas;

                if (update.isFullUpdate()) {
                    // Full updates clear to the background because they list every living cell;
                    // incremental frames keep the previous pixels.
                    c.drawColor(backgroundColor);
                }

                c.save();
                // The canvas is turned and shifted so the grid keeps its stored layout. Centering
                // pairs canvas height with grid width and canvas width with grid height, since the
                // grid's x axis now runs down the canvas.
                if (rotated) {
                    c.rotate(90);
                    c.translate(0, -height);
                    c.translate((c.getHeight() - metrics.gridWidth) / 2, (c.getWidth() - metrics.gridHeight) / 2);
                } else {
                    // Centers the grid; a 1080 px canvas with a 1070 px grid shifts it by 5 px.
                    c.translate((c.getWidth() - metrics.gridWidth) / 2, (c.getHeight() - metrics.gridHeight) / 2);
                }

                if (gridLineWidth > 0 && drawGrid) {
                    for (int i = 1; i < metrics.columns; i++) {
                        // Lines sit half a line width before each inner cell boundary at multiples
                        // of step; the loops start at 1, so the outer edges get none.
                        float x = metrics.step * i - gridLineWidth / 2f;
                        c.drawLine(x, 0, x, metrics.gridHeight, gridPaint);
                    }
                    for (int j = 1; j < metrics.rows; j++) {
                        float y = metrics.step * j - gridLineWidth / 2f;
                        c.drawLine(0, y, metrics.gridWidth, y, gridPaint);
                    }
                }

                // Read every frame, so a battery color change applies on the next draw.
                dotPaint.setColor(cellColor);

                CacheArray aliveList = update.getAliveCell();
                int len = aliveList.size();
                for (int i = 0; i < len; i++) {
                    int x = aliveList.getX(i);
                    int y = aliveList.getY(i);
                    int left = x * metrics.step;
                    int top = y * metrics.step;
                    // Each cell is a cellSize square at its column and row times metrics.step;
                    // with step 12 and cellSize 10, column 3 fills x from 36 to 46.
                    c.drawRect(left, top, left + cellSize, top + cellSize, dotPaint);
                }

                if (!update.isFullUpdate()) {

                    // Cells that died are painted over in the background color; full updates skip
                    // this because they cleared the whole canvas.
                    dotPaint.setColor(backgroundColor);
                    CacheArray diedList = update.getDiedCell();
                    len = diedList.size();
                    for (int i = 0; i < len; i++) {
                        int x = diedList.getX(i);
                        int y = diedList.getY(i);
                        int left = x * metrics.step;
                        int top = y * metrics.step;
                        c.drawRect(left, top, left + cellSize, top + cellSize, dotPaint);
                    }
                }

                c.restore();

                // Drawn after restore, so the hint is neither rotated nor centered with the grid,
                // but goes on the same canvas as the cells.
                if (hint != null) {
                    float yHint = c.getHeight() * hintHeight;

                    // A full-width band reaching from one text size plus padding above the first
                    // baseline, raised by the descent, to padding below the last baseline.
                    c.drawRect(
                            0,
                            yHint - hintPaint.getTextSize() - hintPadding + hintPaint.descent(),
                            c.getWidth(),
                            yHint + hintPaint.getTextSize() * (hintLines.size() - 1) + hintPadding,
                            backPaint
                    );

                    for (int i = 0; i < hintLines.size(); i++) {
                        // Lines sit one text size apart and are centered on the canvas width,
                        // since hintPaint aligns text to the center.
                        c.drawText(hintLines.get(i), c.getWidth() / 2, yHint + hintPaint.getTextSize() * i, hintPaint);
                    }

                }

                // Frames drawn into the cache are copied to the surface; full updates drawn
                // directly are already on it.
                if (!update.isFullUpdate() || update.prepareToBornDiedStrategy) {
                    canvas.drawBitmap(cachedBitmap, 0, 0, null);
                }
            }
        }
    }

}
