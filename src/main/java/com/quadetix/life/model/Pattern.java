/*
 * Holds a parsed pattern: its name, width, height, birth/survive rules and a boolean cell grid
 * where true marks a live cell. The parser fills the grid indexed [column][row] and passes its two
 * dimensions as width and height.
 */
package com.quadetix.life.model;

import java.util.Arrays;

public class Pattern {

    private final String name;
    private final int width;
    private final int height;
    private final BirthSurviveRules birthSurviveRules;
    private final boolean[][] matrix;

    public Pattern(String name, int width, int height, BirthSurviveRules birthSurviveRules, boolean[][] matrix) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.birthSurviveRules = birthSurviveRules;
        this.matrix = matrix;
    }

    public String name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Returns the stored array itself, so writes through it change this pattern.
     */
    @Deprecated
    public boolean[][] matrix() {
        return matrix;
    }

    public BirthSurviveRules birthSurviveRules() {
        return birthSurviveRules;
    }

    @Override
    public String toString() {
        return "Pattern{" +
                "width=" + width +
                ", height=" + height +
                ", birthSurviveRules=" + birthSurviveRules +
                ", matrix=" + Arrays.toString(matrix) +
                '}';
    }
}
