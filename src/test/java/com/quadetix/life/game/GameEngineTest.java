/*
 * Checks the Life engine against a plain reference step on a torus. check drives EndlessMatrix in
 * one thread: every sub-matrix updates, then the matrix merges them, then cells() rebuilds the
 * field from the resulting Update and compares it with step(). The other tests run GameEngine's
 * own threads through an OnGameListener, pulling each Update with getEndlessMatrixUpdate and
 * stopping after a set count. These cover generation order, restarting, the listing of border
 * cells shared by threads, and the order in which pattern, reset and virus requests apply. The
 * strategy number of each Update, 0, 1 or 2, is collected to show which scan each case exercised.
 */
package com.quadetix.life.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadetix.life.model.BirthSurviveRules;
import com.quadetix.life.model.CacheArray;
import com.quadetix.life.model.Pattern;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GameEngineTest {

    /**
     * Births on 3 or 6 neighbours and survival on 2 or 3, the HighLife rules, which differ from
     * Conway's only on births with 6 neighbours.
     */
    private static final BirthSurviveRules HIGH_LIFE = new BirthSurviveRules(new byte[]{3, 6}, new byte[]{2, 3});

    @Test
    public void generationsMatchAPlainTorusStepInEveryStrategyAndThreadSplit() {
        // The counts include 1 and values that divide neither 150 nor 121 evenly, such as 7, so
        // uneven sub-matrix splits are checked too.
        for (int threads : new int[]{1, 2, 3, 4, 7}) {
            // Blocks with one stray cell: many unchanging cells, so only born and died cells are
            // judged, until the spreading mess or a full-update request brings back the full scan.
            Set<Integer> strategies = new HashSet<>();
            EndlessMatrix matrix = new EndlessMatrix(150, 121);
            matrix.fillData();
            // Applying the first full update to an empty field gives the starting picture that the
            // reference steps from.
            boolean[][] field = cells(matrix.getUpdate(), new boolean[150][121]);
            field = check(matrix, matrix.getSubMatrices(threads), field, BirthSurviveRules.CONWEY_RULES, 60, strategies);
            matrix.requestFullUpdate();
            check(matrix, matrix.getSubMatrices(threads), field, BirthSurviveRules.CONWEY_RULES, 1, strategies);
            // A full-update request makes the next generation use strategy 0, after 60 generations
            // in which strategy 2 must have appeared.
            assertEquals(0, matrix.getUpdate().strategy);
            assertTrue(strategies.contains(2));

            // A small pattern on a large field: only alive cells and their neighbours are judged,
            // and the full scan comes back while it grows past one cell in 17.
            strategies.clear();
            matrix = new EndlessMatrix(40, 37);
            boolean[][] rPentomino = {{false, true, false}, {true, true, true}, {true, false, false}};
            matrix.pattern(new Pattern("r", 3, 3, BirthSurviveRules.CONWEY_RULES, rPentomino));
            field = cells(matrix.getUpdate(), new boolean[40][37]);
            check(matrix, matrix.getSubMatrices(threads), field, BirthSurviveRules.CONWEY_RULES, 120, strategies);
            // Over 120 generations on a 40 by 37 field, only strategies 0 and 1 may appear. One
            // cell in 17 of its 1480 cells is about 87 cells.
            assertEquals(new HashSet<>(Arrays.asList(0, 1)), strategies);

            // Other rules: a random soup under HighLife.
            matrix = new EndlessMatrix(33, 45);
            // Seeding with the thread count gives each pass a different soup that is the same on
            // every run.
            boolean[][] soup = random(33, 45, 0.3, threads);
            matrix.pattern(new Pattern("soup", 33, 45, HIGH_LIFE, soup));
            check(matrix, matrix.getSubMatrices(threads), copy(soup), HIGH_LIFE, 40, new HashSet<>());
        }
    }

    @Test
    public void engineThreadsReportEveryGenerationAndGoOnAfterARestart() throws Exception {
        GameEngine engine = new GameEngine(4, 0, 64, 50);
        boolean[][] glider = {{false, false, true}, {true, false, true}, {false, true, true}};
        engine.pattern(new Pattern("glider", 3, 3, HIGH_LIFE, glider));
        List<boolean[][]> frames = run(engine, 30, new boolean[64][50]);

        // The glider is centred with integer halves: (64 - 3) / 2 = 30 across and (50 - 3) / 2 =
        // 23 down, so its cells fill x 30 to 32 and y 23 to 25.
        boolean[][] expected = new boolean[64][50];
        for (int x = 0; x < 3; x++) {
            System.arraycopy(glider[x], 0, expected[x + 30], 23, 3);
        }
        // The first frame is the placed pattern itself, and each later frame is one reference step
        // further on.
        for (boolean[][] frame : frames) {
            assertArrayEquals(expected, frame);
            expected = step(expected, HIGH_LIFE);
        }

        // The second run starts from the last frame, and expected has already been stepped past
        // it. The restart therefore continues with the next generation instead of repeating one.
        List<boolean[][]> afterRestart = run(engine, 10, frames.get(frames.size() - 1));
        for (boolean[][] frame : afterRestart) {
            assertArrayEquals(expected, frame);
            expected = step(expected, HIGH_LIFE);
        }
    }

    @Test
    public void threadsThatShareBorderCellsListEachChangedCellOnce() throws Exception {
        // A soup this big has so many alive cells that only born and died cells are judged, and
        // the cells along the sub-matrices' borders are reached from two threads at once.
        int size = 700;
        GameEngine engine = new GameEngine(12, 0, size, size);
        // At density 0.2, about 98,000 of the 490,000 cells start alive.
        engine.pattern(new Pattern("soup", size, size, BirthSurviveRules.CONWEY_RULES, random(size, size, 0.2, 12)));
        final List<String> twice = Collections.synchronizedList(new ArrayList<String>());
        final Set<Integer> strategies = Collections.synchronizedSet(new HashSet<Integer>());
        final CountDownLatch done = new CountDownLatch(300);
        engine.startGame(new OnGameListener() {
            private EndlessMatrix.Update update;

            @Override
            public void onNextGeneration(GameEngine gameEngine) {
                update = gameEngine.getEndlessMatrixUpdate(update);
                strategies.add(update.strategy);
                for (CacheArray cells : new CacheArray[]{update.getAliveCell(), update.getDiedCell()}) {
                    Set<Integer> seen = new HashSet<>();
                    for (int i = 0; i < cells.size(); i++) {
                        // x * size + y gives each cell its own key, because y is always below
                        // size.
                        if (!seen.add(cells.getX(i) * size + cells.getY(i))) {
                            twice.add(update.strategy + ": " + cells.getX(i) + "," + cells.getY(i));
                        }
                    }
                }
                done.countDown();
            }
        });
        // The engine is stopped only after 300 generations or the timeout. The assertions follow,
        // so a failure does not leave threads running.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        engine.stopGame();
        // Strategy 2 must have run, or the border case would not have been exercised.
        assertTrue(strategies.contains(2));
        assertEquals(Collections.emptyList(), twice);
    }

    @Test
    public void requestsApplyOnePerGenerationPatternThenResetThenVirus() throws Exception {
        int width = 30;
        int height = 24;
        GameEngine engine = new GameEngine(2, 0, width, height);
        engine.pattern(new Pattern("dot", 1, 1, HIGH_LIFE, new boolean[][]{{true}}));
        engine.reset(true);
        engine.virus();
        // The pattern, reset and virus are all requested before the start. The frames show them
        // applied one per generation, in that order.
        List<boolean[][]> frames = run(engine, 4, new boolean[width][height]);

        boolean[][] dot = new boolean[width][height];
        // The single cell is centred: (30 - 1) / 2 = 14 and (24 - 1) / 2 = 11.
        dot[14][11] = true;
        assertArrayEquals(dot, frames.get(0));

        boolean[][] random = frames.get(1);
        int alive = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                alive += random[x][y] ? 1 : 0;
                // After reset(true) each column matches its mirror (width - x) % width, so column
                // 1 matches 29, and columns 0 and 15 match themselves.
                assertEquals(random[x][y], random[(width - x) % width][y]);
            }
        }
        // The alive count must lie strictly between 720 / 20 = 36 and 720 / 4 = 180.
        assertTrue(alive > width * height / 20 && alive < width * height / 4);

        boolean[][] filled = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Expected after the virus: every cell with neither coordinate divisible by 3 is
                // alive, plus the single cell at (14, 12).
                filled[x][y] = x % 3 > 0 && y % 3 > 0;
            }
        }
        filled[14][12] = true;
        assertArrayEquals(filled, frames.get(2));
        // The reset brought back Conway's rules.
        assertArrayEquals(step(filled, BirthSurviveRules.CONWEY_RULES), frames.get(3));

        engine = new GameEngine(1, 0, width, height);
        engine.reset(false);
        // With reset(false) the first frame is random and must not mirror across x.
        random = run(engine, 1, new boolean[width][height]).get(0);
        boolean mirrored = true;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                mirrored &= random[x][y] == random[(width - x) % width][y];
            }
        }
        assertFalse(mirrored);
    }

    /** Runs the matrix as the engine's workers and barrier do, comparing each generation. */
    private static boolean[][] check(EndlessMatrix matrix, EndlessMatrix.SubMatrix[] subMatrices, boolean[][] field,
                                     BirthSurviveRules rules, int generations, Set<Integer> strategies) {
        for (int g = 0; g < generations; g++) {
            // Every sub-matrix finishes its update before the matrix-wide update merges them, the
            // same order the engine's barrier enforces.
            for (EndlessMatrix.SubMatrix subMatrix : subMatrices) {
                subMatrix.update();
            }
            matrix.update();
            strategies.add(matrix.getUpdate().strategy);
            field = step(field, rules);
            assertArrayEquals("generation " + g, field, cells(matrix.getUpdate(), copy(field)));
        }
        return field;
    }

    private static List<boolean[][]> run(final GameEngine engine, final int generations, final boolean[][] start)
            throws InterruptedException {
        final List<boolean[][]> frames = Collections.synchronizedList(new ArrayList<boolean[][]>());
        final CountDownLatch done = new CountDownLatch(1);
        // The listener runs on the engine's threads. It stops the engine and opens the latch on
        // the frame that reaches the count, and the caller waits up to 20 seconds.
        engine.startGame(new OnGameListener() {
            private EndlessMatrix.Update update;
            // Partial updates only list changes, so the listener's field starts from the caller's
            // picture of the previous run's last frame.
            private boolean[][] field = copy(start);

            @Override
            public void onNextGeneration(GameEngine gameEngine) {
                update = gameEngine.getEndlessMatrixUpdate(update);
                field = cells(update, field);
                frames.add(copy(field));
                if (frames.size() == generations) {
                    engine.stopGame();
                    done.countDown();
                }
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return frames;
    }

    /** The field after an update, as a view draws it: a full update lists every alive cell. */
    private static boolean[][] cells(EndlessMatrix.Update update, boolean[][] previous) {
        // A full update is drawn on an empty field, and only its alive cells are marked. A partial
        // one marks births and clears deaths on a copy of the previous field.
        boolean[][] field = update.isFullUpdate() ? new boolean[previous.length][previous[0].length] : copy(previous);
        CacheArray alive = update.getAliveCell();
        for (int i = 0; i < alive.size(); i++) {
            field[alive.getX(i)][alive.getY(i)] = true;
        }
        if (!update.isFullUpdate()) {
            CacheArray died = update.getDiedCell();
            for (int i = 0; i < died.size(); i++) {
                field[died.getX(i)][died.getY(i)] = false;
            }
        }
        return field;
    }

    /**
     * The reference counts the eight neighbours with wrap-around. Adding the size before % keeps
     * indices non-negative: for x = 0 and dx = -1 on a 150-wide field, (0 - 1 + 150) % 150 = 149.
     */
    private static boolean[][] step(boolean[][] field, BirthSurviveRules rules) {
        int width = field.length;
        int height = field[0].length;
        boolean[][] next = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int neighbours = 0;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        if ((dx != 0 || dy != 0) && field[(x + dx + width) % width][(y + dy + height) % height]) {
                            neighbours++;
                        }
                    }
                }
                // An alive cell stays alive if the survival rule accepts its count, and a dead
                // cell is born if the birth rule does.
                next[x][y] = field[x][y] ? rules.survive(neighbours) : rules.birth(neighbours);
            }
        }
        return next;
    }

    private static boolean[][] random(int width, int height, double density, long seed) {
        // A seeded Random makes each field the same on every run.
        Random random = new Random(seed);
        boolean[][] field = new boolean[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                field[x][y] = random.nextDouble() < density;
            }
        }
        return field;
    }

    private static boolean[][] copy(boolean[][] field) {
        // Each column is cloned on its own; cloning only the outer array would share the columns
        // with the original.
        boolean[][] copy = new boolean[field.length][];
        for (int x = 0; x < field.length; x++) {
            copy[x] = field[x].clone();
        }
        return copy;
    }
}
