/*
 * Holds a cellular-automaton rule as two lists of neighbour counts: one list brings a dead cell to
 * life and the other keeps a live cell alive. Callers ask birth or survive with a cell's
 * live-neighbour count. Equality and hashing compare both lists by content, so two rules parsed
 * separately still match.
 */
package com.quadetix.life.model;

import java.util.Arrays;

public class BirthSurviveRules {

    /**
     * Birth on exactly 3 neighbours, survival on 2 or 3.
     */
    public static final BirthSurviveRules CONWEY_RULES = new BirthSurviveRules(new byte[]{3}, new byte[]{2, 3});

    private final byte[] birth;
    private final byte[] survive;

    /**
     * The arrays are stored as given, so later writes to them change this rule.
     */
    public BirthSurviveRules(byte[] birth, byte[] survive) {
        this.birth = birth;
        this.survive = survive;
    }

    /**
     * Linear scan; with an empty array it returns false for every count.
     */
    public boolean birth(int nearCells) {
        for (int i = 0; i < birth.length; i++) {
            if (birth[i] == nearCells)
                return true;
        }
        return false;
    }

    public boolean survive(int nearCells) {
        for (int i = 0; i < survive.length; i++) {
            if (survive[i] == nearCells)
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            } else {
                BirthSurviveRules that = (BirthSurviveRules) o;
                if (!Arrays.equals(birth, that.birth)) {
                    return false;
                } else {
                    if (!Arrays.equals(survive, that.survive))
                        return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(birth);
        return 31 * result + Arrays.hashCode(survive);
    }

    @Override
    public String toString() {
        return "birth " + Arrays.toString(birth) + " | survive " + Arrays.toString(survive);
    }
}
