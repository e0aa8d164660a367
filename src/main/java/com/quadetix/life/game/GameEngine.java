/*
 * Runs a Life-style simulation on an EndlessMatrix split into sub-matrices, with one worker thread
 * per sub-matrix. Each worker updates its own part and then waits at a CyclicBarrier. The barrier
 * action runs once per generation and does several things in turn: it applies one pending request
 * or advances the whole matrix, paces frames to frameDelay, notifies the listener, and completes a
 * pending stop. Other threads only record requests in volatile fields or an AtomicReference, and
 * these take effect inside the barrier action. A stop takes two steps: stopGame marks
 * STOP_PENDING, then the next barrier action clears the run's alive flag so its workers leave
 * their loop.
 */
package com.quadetix.life.game;

import com.quadetix.life.model.Pattern;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * Use this class for new games. You should construct it and call {@link #startGame(OnGameListener)}.
 * You can get data about current state using {@link #getEndlessMatrixUpdate(EndlessMatrix.Update)},
 * than this game gives that update back using {@link OnGameListener#onNextGeneration(GameEngine)}.
 * This class spawns thread for it needs. {@link #startGame(OnGameListener)} spawns them, and
 * {@link #stopGame()} stops them.
 */
public class GameEngine {

    /**
     * Static, so worker thread names stay distinct across every engine in the process.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    /**
     * Cleared by stopGame, so the barrier action reads it into a local before calling it.
     */
    private OnGameListener onGameListener;

    /**
     * Read and written only while holding the engine's monitor, by startGame, stopGame and the
     * barrier action.
     */
    private State state = State.STOPPED;
    /**
     * Replaced on each fresh start; every Worker keeps the flag of its own run.
     */
    private AtomicBoolean alive;

    private final int width;
    private final int height;

    private EndlessMatrix endlessMatrix;

    /**
     * Request flags are set by caller threads and consumed by the barrier action at the next
     * generation boundary.
     */
    private volatile boolean reset = false;
    private volatile boolean symmetric;
    private final AtomicReference<Pattern> pattern = new AtomicReference<>();
    private volatile boolean virus = false;
    private volatile boolean fullUpdate;

    private long previousTime = 0;
    /**
     * Starts at 1, so the division in getEndlessMatrixUpdate never divides by zero.
     */
    private long frameCount = 1;
    private long totalFrameTime = 0;

    private final int desiredThreadCount;
    private volatile long frameDelay;

    /**
     * Latch of the previous run, counted down by each of its workers as it leaves the loop.
     */
    private CountDownLatch oldLatch;

    private CyclicBarrier barrier;
    /**
     * Runs on the last worker to reach the barrier while the others wait, so whole-matrix changes
     * never overlap a sub-matrix update.
     */
    private final Runnable barrierAction = new Runnable() {
        @Override
        public void run() {

            // Taken and cleared in one step, so a pattern requested meanwhile stays pending.
            Pattern requestedPattern = pattern.getAndSet(null);
            // At most one of pattern, reset or virus is applied per generation, in that order of
            // priority; the rest stay pending. Each applied request restarts the frame statistics.
            if (requestedPattern != null) {
                endlessMatrix.pattern(requestedPattern);
                Timber.d("pattern");
                frameCount = 1;
                totalFrameTime = 0;
            } else if (reset) {
                endlessMatrix.generateData(0.15f, symmetric);
                reset = false;
                Timber.d("reset");
                frameCount = 1;
                totalFrameTime = 0;
            } else if (virus) {
                endlessMatrix.fillData();
                virus = false;
                Timber.d("virus");
                frameCount = 1;
                totalFrameTime = 0;
            } else {
                endlessMatrix.update();
            }

            // Applied after whichever step ran above.
            if (fullUpdate) {
                endlessMatrix.requestFullUpdate();
                fullUpdate = false;
            }

            long frameTime = System.currentTimeMillis() - previousTime;
            // Example: frameDelay 50 and 30 ms since the last generation gives a 20 ms sleep,
            // which holds back every worker.
            long timeToSleep = frameDelay - frameTime;

            if (timeToSleep > 0) {
                try {
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException e) {
                    return;
                }
            }

            OnGameListener copyOfGameListener = onGameListener;
            if (copyOfGameListener != null) {
                copyOfGameListener.onNextGeneration(GameEngine.this);
            }

            // Taken after the listener returns, so callback time does not count toward the next
            // frame.
            previousTime = System.currentTimeMillis();
            synchronized (GameEngine.this) {
                // A pending stop completes only here, at a generation boundary. Clearing alive
                // makes each released worker's loop check fail.
                if (state == State.STOP_PENDING) {
                    state = State.STOPPED;
                    alive.set(false);
                }
            }
            ++frameCount;
            totalFrameTime += frameTime;
        }
    };

    /**
     * Starts no threads and builds no matrix; both happen in startGame.
     */
    public GameEngine(int desiredThreadCount, long frameDelay, int width, int height) {
        this.desiredThreadCount = desiredThreadCount;
        this.frameDelay = frameDelay;
        this.width = width;
        this.height = height;
        Timber.d("Create GameEngine " + this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The listener is replaced even when already running. A pending stop is cancelled simply by
     * returning to RUNNING, because its workers are still looping.
     */
    public synchronized void startGame(OnGameListener onGameListener) {
        Timber.d("startGame gameEngine " + this);

        if (onGameListener == null) throw new IllegalStateException("onGameListener might not be null");
        this.onGameListener = onGameListener;

        if (state == State.RUNNING) {
            return;
        } else if (state  == State.STOP_PENDING) {
            state = State.RUNNING;
            return;
        }

        if (width == 0 || height == 0) throw new IllegalStateException("Neither width nor height might be 0");

        // Kept across restarts, so a restart continues from the same board.
        if (endlessMatrix == null) {
            endlessMatrix = new EndlessMatrix(width, height);
        }

        state = State.RUNNING;
        // Reset so the first frame is not timed from before the stop.
        previousTime = System.currentTimeMillis();

        // The returned array length, not desiredThreadCount, sets the number of workers and
        // barrier parties.
        EndlessMatrix.SubMatrix[] subMatrices = endlessMatrix.getSubMatrices(desiredThreadCount);

        barrier = new CyclicBarrier(subMatrices.length, barrierAction);
        CountDownLatch latch = new CountDownLatch(subMatrices.length);
        alive = new AtomicBoolean(true);

        // new workers wait until the workers of the previous run have finished
        for (EndlessMatrix.SubMatrix m : subMatrices) {
            // On the first start oldLatch is null and the workers begin at once.
            new Thread(new Worker(m, oldLatch, latch, alive)).start();
        }
        oldLatch = latch;
    }

    private final class Worker implements Runnable {
        private EndlessMatrix.SubMatrix subMatrix;
        private CountDownLatch oldLatch;
        private CountDownLatch myLatch;
        private AtomicBoolean alive;

        public Worker(EndlessMatrix.SubMatrix m, CountDownLatch oldLatch, CountDownLatch myLatch, AtomicBoolean alive) {
            this.subMatrix = m;
            this.oldLatch = oldLatch;
            this.myLatch = myLatch;
            this.alive = alive;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("Worker #" + threadCounter.getAndIncrement());
            Timber.d("start worker thread " + Thread.currentThread().getName() + " for game " + GameEngine.this);

            // Waiting for the previous run's workers keeps two runs from updating the same matrix
            // at the same time.
            if (oldLatch != null) {
                try {
                    oldLatch.await();
                } catch (InterruptedException e) {
                    Timber.d("worker interrupted", e);
                    return;
                }
            }

            try {
                while (alive.get()) {
                    subMatrix.update();
                    barrier.await();
                }
                // Counting down after a normal exit is what lets the next run's workers proceed.
                myLatch.countDown();
            } catch (InterruptedException e) {
                Timber.d("worker interrupted", e);
            } catch (BrokenBarrierException e) {
                Timber.w("something wrong with barrier", e);
            }
            Timber.d("stop worker thread " + Thread.currentThread().getName() + " for game " + GameEngine.this);
        }
    }

    /**
     * Only RUNNING changes state. The listener is dropped at once, so no callback follows a stop.
     */
    public synchronized void stopGame() {
        Timber.d("stopGame gameEngine " + this);
        if (state == State.RUNNING) {
            state = State.STOP_PENDING;
            onGameListener = null;
        }
    }

    /**
     * Volatile; the new delay applies from the next generation.
     */
    public void setFrameDelay(long frameDelay) {
        this.frameDelay = frameDelay;
    }

    public void pattern(Pattern pattern) {
        this.pattern.set(pattern);
    }

    public void reset(boolean symmetric) {
        // symmetric is stored first, so a barrier action that sees the reset sees its symmetry.
        this.symmetric = symmetric;
        this.reset = true;
    }

    public void virus() {
        this.virus = true;
    }

    public void requestFullUpdate() {
        this.fullUpdate = true;
    }

    /**
     * Hands the previous update back to the matrix before fetching a new one, and is meant to be
     * called from onNextGeneration. Example: a totalFrameTime of 60 and a frameCount of 4 give an
     * average of 15 ms, using integer division.
     */
    public EndlessMatrix.Update getEndlessMatrixUpdate(EndlessMatrix.Update oldUpdate) {
        endlessMatrix.recycle(oldUpdate);
        EndlessMatrix.Update update = endlessMatrix.getUpdate();

        update.averageFrameTime = totalFrameTime / frameCount;

        if (oldUpdate == update) Timber.w("It's the same update");

        return update;
    }

    private enum State {
        RUNNING,
        STOP_PENDING,
        STOPPED;
    }
}
