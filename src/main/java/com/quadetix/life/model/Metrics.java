/*
 * Derives a grid layout from the cell size, the grid line width and the available pixel area,
 * fitting as many cells as possible with lines only between cells.
 */
package com.quadetix.life.model;

public class Metrics {

    public final int step;

    public final int columns;

    public final int rows;

    public final int gridHeight;

    public final int gridWidth;

    private Metrics(int cellSize, int gridLineWidth, int width, int height) {
        this.step = gridLineWidth + cellSize;
        this.columns = (width + gridLineWidth) / step;
        this.rows = (height + gridLineWidth) / step;
        this.gridHeight = rows * step - gridLineWidth;
        this.gridWidth = columns * step - gridLineWidth;
    }

    public static Metrics of(int cellSize, int gridLineWidth, int width, int height) {
        return new Metrics(cellSize, gridLineWidth, width, height);
    }

    @Override
    public String toString() {
        return "Metrics{" +
                "step=" + step +
                ", columns=" + columns +
                ", rows=" + rows +
                ", gridHeight=" + gridHeight +
                ", gridWidth=" + gridWidth +
                '}';
    }
}
