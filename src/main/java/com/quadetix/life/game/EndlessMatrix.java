/*
 * Runs Game of Life steps on a wrapping grid where each byte holds a cell's live-neighbour count,
 * offset by -127 when the cell itself is alive. The SubMatrix blocks from getSubMatrices each
 * compute a step by reading matrix and filling their own lists, marking shared cells through
 * markChecked. EndlessMatrix.update then merges those lists into an Update, applies births and
 * deaths to the counts, clears the marks and has balance pick the next strategy: a full block
 * scan, a walk over live cells, or a walk over the neighbourhoods of the last changes.
 * getSubMatrices must run before update, and generateData, fillData or pattern seeds the grid.
 */
package com.quadetix.life.game;

import com.quadetix.life.model.BirthSurviveRules;
import com.quadetix.life.model.CacheArray;
import com.quadetix.life.model.Pattern;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the count grid and the merged lists. Its SubMatrix inner objects read matrix and
 * updateStrategy directly; within this class, matrix is written only in merge and
 * initStateByMatrix.
 */
public class EndlessMatrix {

    // -127 ... -119 - alive, [0 ... 8] neighbours count
    // 0 ... 8 - died, [0 ... 8] neighbours count
    private volatile byte[][] matrix;
    /**
     * Set by markChecked when a SubMatrix judges a cell in the current step, so neighbouring
     * blocks judge it once; merge resets exactly the cells listed in each SubMatrix's checked
     * list.
     */
    private final boolean[][] checkedMatrix;

    /**
     * Built once by getSubMatrices and then reused; update throws while it is null.
     */
    private SubMatrix[] subMatrices;

    private final int width;
    private final int height;

    /**
     * Replaced by pattern; generateData and fillData reset it to the Conway rules.
     */
    private BirthSurviveRules birthSurviveRules = BirthSurviveRules.CONWEY_RULES;

    /**
     * Update handed back through recycle; obtainUpdate returns it instead of allocating.
     */
    private Update oldUpdate;
    private Update update;
    /**
     * Aliases of the current Update's lists, refreshed each time update is reassigned, so merge
     * and initStateByMatrix fill that Update.
     */
    private CacheArray aliveCell;
    private CacheArray diedCell;

    /**
     * 0 scans every cell of each block, 1 walks the live-cell lists, 2 walks only the
     * neighbourhoods of the last births and deaths; set by balance and read by SubMatrix.update.
     */
    private volatile int updateStrategy = 0;

    /**
     * Live cells after the last merge: recounted from the list in strategies 0 and 1, moved by
     * births minus deaths in strategy 2.
     */
    private int totalAliveCell;
    /**
     * Births plus deaths summed over all SubMatrices in the last step.
     */
    private int diffCount;
    /**
     * Copied into each Update as its step number, then incremented.
     */
    private int counter = 0;

    public EndlessMatrix(int width, int height) {
        this.width = width;
        this.height = height;

        // At least 3 keeps the left and right neighbours of a column distinct, which the single
        // else-if wrap tests in enableCell, disableCell and the neighbour walks rely on.
        if (width < 3 || height < 3) {
            throw new IllegalArgumentException("Any dimension can not be less then 3");
        }

        matrix = new byte[width][height];
        checkedMatrix = new boolean[width][height];
    }

    void generateData(float fillFactor, boolean symmetric) {
        if (fillFactor < 0 || fillFactor >= 1) {
            throw new IllegalArgumentException("factor should be in range [0..1)");
        }

        Random random = new Random(System.currentTimeMillis());
        // Each cell is alive when nextInt(size) falls below threshold, so with probability
        // threshold/size, about fillFactor; e.g. 100x50 at 0.3 gives 1500 out of 5000.
        int threshold = (int) (height * fillFactor * width);
        int size = height * width;

        update = obtainUpdate();
        aliveCell = update.aliveCell;
        diedCell = update.diedCell;

        // Strategy 0 is forced because it scans whole blocks and ignores the SubMatrix lists,
        // which still describe the previous grid.
        updateStrategy = 0;
        update.strategy = updateStrategy;
        birthSurviveRules = BirthSurviveRules.CONWEY_RULES;

        int middleLine = width / 2;
        boolean[][] tempArray = new boolean[width][height];


        for (int x = 0; x < matrix.length; x++) {
            for (int y = 0; y < matrix[x].length; y++) {
                // Columns past width/2 copy column width - x, which is always filled already
                // because width - x is at most width/2; for width 10, column 6 copies 4 and column
                // 9 copies 1.
                if (symmetric && x > middleLine) {
                    tempArray[x][y] = tempArray[width - x][y];
                } else {
                    tempArray[x][y] = random.nextInt(size) < threshold;
                }
            }
        }
        initStateByMatrix(tempArray);
    }

    void fillData() {
        update = obtainUpdate();
        aliveCell = update.aliveCell;
        diedCell = update.diedCell;

        updateStrategy = 0;
        update.strategy = updateStrategy;
        birthSurviveRules = BirthSurviveRules.CONWEY_RULES;

        boolean[][] tempArray = new boolean[width][height];

        for (int x = 0; x < matrix.length; x++) {
            for (int y = 0; y < matrix[x].length; y++) {
                // A cell is alive unless its x or y is a multiple of 3, giving 2x2 blocks split by
                // single empty rows and columns.
                tempArray[x][y] = (x % 3) > 0 && (y % 3) > 0;
            }
        }
        // One extra live cell in a gap breaks the regular grid; e.g. 60x30 sets (29, 15), and 15
        // is a multiple of 3, so that row was empty.
        tempArray[width / 6 * 3 - 1][height / 6 * 3] = true;
        initStateByMatrix(tempArray);
    }

    public void pattern(Pattern p) {
        update = obtainUpdate();
        aliveCell = update.aliveCell;
        diedCell = update.diedCell;

        updateStrategy = 0;
        update.strategy = updateStrategy;

        // A smaller pattern is centred by initStateByMatrix; the pattern's rules replace the
        // current ones only after the grid is rebuilt.
        initStateByMatrix(p.matrix());

        birthSurviveRules = p.birthSurviveRules();
    }

    private void initStateByMatrix(boolean[][] tempArray) {
        // A source smaller in either dimension is first copied into the middle of a width x height
        // array, so the counts below wrap around the whole grid, not the pattern.
        if (tempArray.length < width || tempArray[0].length < height) {
            tempArray = centerMatrix(tempArray);
        }
        aliveCell.clear();
        diedCell.clear();

        // Each cell takes its count from the wrapped 3x3 neighbourhood; live cells are shifted by
        // -127, so a live cell with 2 live neighbours is stored as -125. The merged died list
        // stays empty.
        for (int x = 0; x < tempArray.length; x++) {
            for (int y = 0; y < tempArray[x].length; y++) {
                matrix[x][y] = calcNeighboursCount(tempArray, x, y);
                if (tempArray[x][y]) {
                    matrix[x][y] -= 127;
                    aliveCell.add(x, y);
                }
            }
        }

        // Clears all marks so the first step starts with no cell judged.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                checkedMatrix[x][y] = false;
            }
        }
    }

    private boolean[][] centerMatrix(boolean[][] matrix) {
        boolean[][] res = new boolean[width][height];

        // Offsets are half the spare room, e.g. a 10-column pattern on a 100-column grid starts at
        // column 45; the rest of res stays false.
        int wOfCenter = (width - matrix.length) / 2;
        int hOfCenter = (height - matrix[0].length) / 2;

        for (int x = 0; x < matrix.length; x++) {
            System.arraycopy(matrix[x], 0, res[x + wOfCenter], hOfCenter, matrix[0].length);
        }
        return res;
    }

    public void update() {
        update = obtainUpdate();
        aliveCell = update.aliveCell;
        diedCell = update.diedCell;

        // Records the strategy the SubMatrices just ran, before balance may change it; the step
        // number is taken before counter is incremented.
        update.strategy = updateStrategy;
        update.prepareToBornDiedStrategy = false;
        update.counter = counter++;

        if (subMatrices == null) {
            throw new IllegalStateException("There is no sub matrices to merge");
        }
        merge();

        balance();

        if (updateStrategy == 2) {
            // Tells the receiver the next step uses strategy 2, whose lists hold only changes.
            update.prepareToBornDiedStrategy = true;
        }
    }

    private void merge() {
        diffCount = 0;

        CacheArray aliveCell = this.aliveCell;
        aliveCell.clear();

        CacheArray diedCell = this.diedCell;
        diedCell.clear();

        for (int i = 0; i < subMatrices.length; i++) {
            SubMatrix subMatrix = subMatrices[i];
            final int aliveCellCount = subMatrix.aliveCell.size();
            // In strategies 0 and 1 a block's alive list also holds survivors, which are already
            // negative, so only cells still stored as dead are enabled.
            aliveCell.addAll(subMatrix.aliveCell);
            for (int count = 0; count < aliveCellCount; count++) {
                int x = subMatrix.aliveCell.getX(count);
                int y = subMatrix.aliveCell.getY(count);
                if (matrix[x][y] >= 0) {
                    enableCell(matrix, x, y);
                }
            }

            final int diedCellCount = subMatrix.diedCell.size();
            // Deaths are applied only to cells still stored as alive. Each update adds or
            // subtracts per cell, so the order of SubMatrices does not change the counts.
            diedCell.addAll(subMatrix.diedCell);
            for (int count = 0; count < diedCellCount; count++) {
                int x = subMatrix.diedCell.getX(count);
                int y = subMatrix.diedCell.getY(count);
                if (matrix[x][y] < 0) {
                    disableCell(matrix, x, y);
                }
            }

            // Marks are cleared from each block's own list instead of sweeping the whole grid.
            final int checkedCellCount = subMatrix.checked.size();
            for (int count = 0; count < checkedCellCount; count++) {
                int x = subMatrix.checked.getX(count);
                int y = subMatrix.checked.getY(count);
                checkedMatrix[x][y] = false;
            }

            diffCount += subMatrix.diffCount;
        }

        // In strategies 0 and 1 the merged alive list is every live cell; in strategy 2 it holds
        // only births, so the total moves by births minus deaths.
        if (updateStrategy == 0 || updateStrategy == 1) {
            totalAliveCell = aliveCell.size();
        } else {
            totalAliveCell += aliveCell.size() - diedCell.size();
        }
    }

    private void balance() {
        // Strategy 2 is picked when totalAliveCell minus diffCount exceeds 6000, strategy 1 when
        // fewer than one cell in 17 is alive. E.g. on 800x400 (320000 cells) with 10000 alive and
        // 5000 changes, 5000 is not above 6000 and 170000 < 320000, so strategy 1 follows.
        final int lowLimitOfChangesToSwitchStrategy = 6000;
        final int switchToBornDiedStrategyFactor = 17;

        switch (updateStrategy) {
            case 0:
                // full update
                if (totalAliveCell - diffCount > lowLimitOfChangesToSwitchStrategy) {
                    updateStrategy = 2;
                } else if (totalAliveCell * switchToBornDiedStrategyFactor < height * width) {
                    updateStrategy = 1;
                }
                break;
            case 1:
                // partial alive cells update
                if (totalAliveCell - diffCount > lowLimitOfChangesToSwitchStrategy) {
                    updateStrategy = 2;
                } else if (totalAliveCell * switchToBornDiedStrategyFactor > height * width) {
                    updateStrategy = 0;
                }
                break;
            case 2:
                // partial newborn and died cells update
                if (totalAliveCell - diffCount < lowLimitOfChangesToSwitchStrategy) {
                    updateStrategy = 0;
                }
                break;
        }

        // Strategies 1 and 2 work from lists, not fixed blocks, so entries may move between
        // SubMatrices. For each pair, moveLastTo runs while the first list is above the average
        // and the second below it; the average uses integer division of the merged list size, e.g.
        // 10 cells over 3 blocks gives 3.
        if (updateStrategy != 0) {
            int averageCellCount = aliveCell.size() / subMatrices.length;

            for (int i = 0; i < subMatrices.length; i++) {
                for (int j = 0; j < subMatrices.length; j++) {
                    CacheArray bigger = subMatrices[i].aliveCell;
                    CacheArray smaller = subMatrices[j].aliveCell;
                    while (bigger.size() > averageCellCount && smaller.size() < averageCellCount) {
                        bigger.moveLastTo(smaller);
                    }
                }
            }
        }
    }

    /**
     * Counts live cells in the wrapped 3x3 block, then subtracts the cell itself. Adding the
     * length before % maps -1 to the last index, e.g. x = -1 on width 5 gives 4.
     */
    private static byte calcNeighboursCount(boolean[][] tempArray, int cellX, int cellY) {
        byte count = 0;
        for (int x = cellX - 1; x <= cellX + 1; x++) {
            for (int y = cellY - 1; y <= cellY + 1; y++) {
                int px = (tempArray.length + x) % tempArray.length;
                int py = (tempArray[px].length + y) % tempArray[px].length;
                if (tempArray[px][py]) {
                    count++;
                }
            }
        }

        if (tempArray[cellX][cellY]) {
            count--;
        }

        return count;
    }

    /**
     * Turns a dead cell alive: each of the eight wrapped neighbours gains one, and the cell's own
     * value moves from its count c to c - 127, e.g. 3 becomes -124.
     */
    private static void enableCell(byte[][] matrix, int x, int y) {
        int left = x - 1;
        int right = x + 1;
        if (left == -1) {
            left = matrix.length - 1;
        } else if (right == matrix.length) {
            right = 0;
        }

        int top = y - 1;
        int bottom = y + 1;
        if (top == -1) {
            top = matrix[left].length - 1;
        } else if (bottom == matrix[right].length) {
            bottom = 0;
        }

        matrix[left][top]++;
        matrix[left][y]++;
        matrix[left][bottom]++;

        matrix[x][top]++;
        matrix[x][y] -= 127;
        matrix[x][bottom]++;

        matrix[right][top]++;
        matrix[right][y]++;
        matrix[right][bottom]++;
    }

    /**
     * Exact inverse of enableCell: each neighbour loses one and the cell gets 127 back, so -124
     * returns to 3.
     */
    private static void disableCell(byte[][] matrix, int x, int y) {
        int left = x - 1;
        int right = x + 1;
        if (left == -1) {
            left = matrix.length - 1;
        } else if (right == matrix.length) {
            right = 0;
        }

        int top = y - 1;
        int bottom = y + 1;
        if (top == -1) {
            top = matrix[left].length - 1;
        } else if (bottom == matrix[right].length) {
            bottom = 0;
        }

        matrix[left][top]--;
        matrix[left][y]--;
        matrix[left][bottom]--;

        matrix[x][top]--;
        matrix[x][y] += 127;
        matrix[x][bottom]--;

        matrix[right][top]--;
        matrix[right][y]--;
        matrix[right][bottom]--;
    }

    /**
     * Marks a cell as judged in this step and tells whether this call marked it. Neighbouring
     * SubMatrices reach the same cells from their own threads, so the test and the mark are taken
     * together, under the cell's column. A mark is only cleared in merge, while no SubMatrix runs,
     * so a mark already seen needs no lock.
     */
    private boolean markChecked(int x, int y) {
        if (checkedMatrix[x][y]) {
            return false;
        }
        synchronized (checkedMatrix[x]) {
            if (checkedMatrix[x][y]) {
                return false;
            }
            checkedMatrix[x][y] = true;
            return true;
        }
    }

    void requestFullUpdate() {
        // Takes effect at the next SubMatrix.update, which reads this volatile field.
        updateStrategy = 0;
    }

    Update getUpdate() {
        return update;
    }

    void recycle(Update oldUpdate) {
        // Only one spare is kept, and obtainUpdate does not clear it, so every later call returns
        // this same object until another one is recycled.
        this.oldUpdate = oldUpdate;
    }

    private Update obtainUpdate() {
        return oldUpdate != null ? oldUpdate : new Update(new CacheArray(), new CacheArray());
    }

    SubMatrix[] getSubMatrices(int threadCount) {
        if (this.subMatrices != null) {
            return this.subMatrices;
        }
        // Clamping keeps the grid no finer than one cell per block.
        if (threadCount > width * height) {
            threadCount = width * height;
        }
        float ratioWidthToHeight = (float) width / height;
        // Builds a grid of at least threadCount blocks shaped like the matrix. E.g. 800x400 with 8
        // threads: ratio 2, heightFactor 2, widthFactor 4, giving eight 200x200 blocks.
        int heightFactor = (int) Math.sqrt(threadCount / ratioWidthToHeight);
        int widthFactor = (int) (heightFactor * ratioWidthToHeight);

        // Grows the smaller factor until the grid has at least threadCount blocks, so there may be
        // more blocks than threads.
        while (threadCount > heightFactor * widthFactor) {
            if (widthFactor < heightFactor) {
                widthFactor++;
            } else {
                heightFactor++;
            }
        }

        subMatrices = new SubMatrix[widthFactor * heightFactor];

        // Block sizes round up so the blocks cover the grid, and bounds are inclusive with the
        // last block clipped to the edge; e.g. width 10 in 3 columns gives dw 4 and x ranges 0-3,
        // 4-7, 8-9.
        int dw = width % widthFactor == 0 ? width / widthFactor : width / widthFactor + 1;
        int dh = height % heightFactor == 0 ? height / heightFactor : height / heightFactor + 1;
        for (int i = 0, t = 0; i < widthFactor; i++) {
            for (int j = 0; j < heightFactor; j++, t++) {
                int mw = (i + 1) * dw - 1;
                if (mw >= width) {
                    mw = width - 1;
                }
                int mh = (j + 1) * dh - 1;
                if (mh >= height) {
                    mh = height - 1;
                }
                subMatrices[t] = new SubMatrix(i * dw, j * dh, mw, mh);
            }
        }

        return subMatrices;
    }

    /**
     * Result of one step: the merged lists plus the strategy that produced them and its step
     * number.
     */
    public static class Update {
        private static final AtomicInteger UPDATE_INDEX_COUNTER = new AtomicInteger();

        public int counter;
        public boolean prepareToBornDiedStrategy;
        public int strategy;
        public long averageFrameTime;
        private final int currentUpdateIndex;
        private final CacheArray aliveCell;
        private final CacheArray diedCell;

        /**
         * Strategies 0 and 1 leave every live cell in the alive list; strategy 2 leaves only
         * births and deaths.
         */
        public boolean isFullUpdate() {
            return strategy != 2;
        }

        public Update(CacheArray aliveCell, CacheArray diedCell) {
            this.aliveCell = aliveCell;
            this.diedCell = diedCell;
            // Unique per Update object, unlike counter, which is rewritten each time a recycled
            // Update is reused.
            currentUpdateIndex = UPDATE_INDEX_COUNTER.getAndIncrement();
        }

        public CacheArray getAliveCell() {
            return aliveCell;
        }

        public CacheArray getDiedCell() {
            return diedCell;
        }

        @Override
        public String toString() {
            return "Update{" +
                    "currentUpdateIndex=" + currentUpdateIndex +
                    ", counter=" + counter +
                    ", prepareToBornDiedStrategy=" + prepareToBornDiedStrategy +
                    ", strategy=" + strategy +
                    ", averageFrameTime=" + averageFrameTime +
                    ", aliveCell=" + aliveCell +
                    ", diedCell=" + diedCell +
                    '}';
        }
    }

    /**
     * One rectangular block with inclusive bounds and the lists it produced in the last step. The
     * alive and died lists are double-buffered: strategies 1 and 2 fill the temp copies and swap
     * them in at the end.
     */
    class SubMatrix {

        private final int left;
        private final int top;
        private final int right;
        private final int bottom;

        private CacheArray aliveCell;
        private CacheArray tempAliveCell;

        private CacheArray diedCell;
        private CacheArray tempDiedCell;

        /**
         * Cells this block marked through markChecked, so merge can clear exactly those marks.
         */
        private final CacheArray checked;

        private int diffCount;

        SubMatrix(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

            aliveCell = new CacheArray();
            tempAliveCell = new CacheArray();

            diedCell = new CacheArray();
            tempDiedCell = new CacheArray();

            checked = new CacheArray();
        }

        void update() {
            switch (updateStrategy) {
                case 0:
                    matrixFullUpdate();
                    break;
                case 1:
                    aliveFullUpdate();
                    break;
                case 2:
                    bornDiedPartialUpdate();
                    break;
            }
        }

        private void matrixFullUpdate() {
            diffCount = 0;

            CacheArray aliveCell = this.aliveCell;
            aliveCell.clear();

            CacheArray diedCell = this.diedCell;
            diedCell.clear();

            for (int x = left; x <= right; x++) {
                for (int y = top; y <= bottom; y++) {
                    // Only reads matrix. A value of 0 is a dead cell with no live neighbours and
                    // is skipped without asking the rules.
                    int neighboursCount = matrix[x][y];
                    if (neighboursCount == 0) {
                        continue;
                    }

                    boolean wasAlive = neighboursCount < 0;
                    if (!wasAlive) {
                        if (birthSurviveRules.birth(neighboursCount)) {
                            aliveCell.add(x, y);
                            diffCount++;
                        }
                    } else {
                        neighboursCount += 127;
                        if (!birthSurviveRules.survive(neighboursCount)) {
                            diedCell.add(x, y);
                            diffCount++;
                        } else {
                            // Survivors are kept too, so the list ends with every live cell of the
                            // block, which strategy 1 can start from.
                            aliveCell.add(x, y);
                        }
                    }
                }
            }
            // This strategy marks nothing, so the list is emptied and merge finds no marks to
            // clear.
            checked.clear();
        }

        private void aliveFullUpdate() {
            diffCount = 0;

            diedCell.clear();

            tempAliveCell.clear();
            checked.clear();
            CacheArray aliveCell = this.aliveCell;
            int aliveCellLimit = aliveCell.size();

            for (int count = 0; count < aliveCellLimit; count++) {
                int x = aliveCell.getX(count);
                int y = aliveCell.getY(count);

                // Every entry is alive, so adding 127 gives its live-neighbour count.
                int neighboursCount = matrix[x][y] + 127;

                if (!birthSurviveRules.survive(neighboursCount)) {
                    diedCell.add(x, y);
                    diffCount++;
                } else {
                    tempAliveCell.add(x, y);
                }
                // Dead neighbours are judged for birth whether this cell lives or dies; births
                // join the survivors in tempAliveCell, which then becomes aliveCell.
                updateNeighbours(x, y, neighboursCount);
            }
            CacheArray list = this.aliveCell;
            this.aliveCell = tempAliveCell;
            tempAliveCell = list;
        }

        private void updateNeighbours(int x, int y, int neighboursCount) {
            int left = x - 1;
            int right = x + 1;
            if (left == -1) {
                left = width - 1;
            } else if (right == width) {
                right = 0;
            }

            int top = y - 1;
            int bottom = y + 1;
            if (top == -1) {
                top = height - 1;
            } else if (bottom == height) {
                bottom = 0;
            }

            // number of died neighbours still to be checked
            int countToCheck = 8 - neighboursCount;

            // checkCell returns 1 for any dead neighbour, whether judged now or already marked,
            // and 0 for a live one, so the walk stops once every dead neighbour is seen. With 6
            // live neighbours it stops after the second dead one; with 8 the first test already
            // leaves 0.
            countToCheck -= checkCell(left, top);
            if (countToCheck == 0) {
                return;
            }

            countToCheck -= checkCell(left, y);
            if (countToCheck == 0) {
                return;
            }

            countToCheck -= checkCell(left, bottom);
            if (countToCheck == 0) {
                return;
            }

            countToCheck -= checkCell(x, top);
            if (countToCheck == 0) {
                return;
            }

            countToCheck -= checkCell(x, bottom);
            if (countToCheck == 0) {
                return;
            }

            countToCheck -= checkCell(right, top);
            if (countToCheck == 0) {
                return;
            }

            countToCheck -= checkCell(right, y);
            if (countToCheck == 0) {
                return;
            }

            // Its result is not needed because no check follows.
            checkCell(right, bottom);
        }

        private int checkCell(int x, int y) {
            // A dead cell already marked by another call or block still returns 1, keeping
            // countToCheck in step with the stored count.
            if (matrix[x][y] < 0) {
                return 0;
            } else if (markChecked(x, y)) {
                checked.add(x, y);
                if (birthSurviveRules.birth(matrix[x][y])) {
                    tempAliveCell.add(x, y);
                    diffCount++;
                }
            }
            return 1;
        }

        private void bornDiedPartialUpdate() {
            tempDiedCell.clear();
            tempAliveCell.clear();
            checked.clear();

            // Walks the 3x3 blocks around the previous step's births and deaths, the cells whose
            // counts or state merge has just changed; markChecked ensures each such cell is judged
            // by one block only.
            CacheArray aliveCell = this.aliveCell;
            int aliveCellLimit = aliveCell.size();
            for (int count = 0; count < aliveCellLimit; count++) {
                int x = aliveCell.getX(count);
                int y = aliveCell.getY(count);
                updateNeighbours2(x, y);
            }

            CacheArray diedCell = this.diedCell;
            int diedCellLimit = diedCell.size();
            for (int count = 0; count < diedCellLimit; count++) {
                int x = diedCell.getX(count);
                int y = diedCell.getY(count);
                updateNeighbours2(x, y);
            }

            // After the swaps both lists hold only this step's changes, which the next strategy-2
            // pass walks from.
            CacheArray list = this.aliveCell;
            this.aliveCell = tempAliveCell;
            tempAliveCell = list;

            list = this.diedCell;
            this.diedCell = tempDiedCell;
            tempDiedCell = list;

            diffCount = this.diedCell.size() + this.aliveCell.size();
        }

        /**
         * Unlike updateNeighbours, the cell itself is included, since it changed state last step.
         */
        private void updateNeighbours2(int x, int y) {
            int left = x - 1;
            int right = x + 1;
            if (left == -1) {
                left = width - 1;
            } else if (right == width) {
                right = 0;
            }

            int top = y - 1;
            int bottom = y + 1;
            if (top == -1) {
                top = height - 1;
            } else if (bottom == height) {
                bottom = 0;
            }

            checkCell2(left, top);
            checkCell2(left, y);
            checkCell2(left, bottom);

            checkCell2(x, top);
            checkCell2(x, y);
            checkCell2(x, bottom);

            checkCell2(right, top);
            checkCell2(right, y);
            checkCell2(right, bottom);
        }

        private void checkCell2(int x, int y) {
            // Records only changes: births go to tempAliveCell, deaths to tempDiedCell, and cells
            // that stay as they are enter neither list.
            if (markChecked(x, y)) {
                checked.add(x, y);
                int neighboursCount = matrix[x][y];
                boolean wasAlive = neighboursCount < 0;

                if (!wasAlive) {
                    if (birthSurviveRules.birth(neighboursCount)) {
                        tempAliveCell.add(x, y);
                    }
                } else {
                    neighboursCount += 127;
                    if (!birthSurviveRules.survive(neighboursCount)) {
                        tempDiedCell.add(x, y);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "left " + left + " | top " + top + " | right " + right + " | bottom " + bottom;
        }
    }
}
