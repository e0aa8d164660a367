/*
 * Returns indices at random, each chosen in proportion to its weight, using normalized cumulative
 * sums.
 */
package com.quadetix.life.game;

import java.util.Arrays;
import java.util.Random;

public class Randomizer {
    private final double[] cumulativeProbabilities;
    private final Random random = new Random();

    public Randomizer(double[] probabilities) {
        // Normalize. Gets sum equals 1.0
        double sum = 0.0;
        for (int i = 0 ; i < probabilities.length; i++) {
            sum += probabilities[i];
        }
        double [] p = new double [probabilities.length];
        for (int i = 0 ; i < probabilities.length; i++) {
            p[i] = probabilities[i] / sum;
        }

        sum = 0.0;
        cumulativeProbabilities = new double [probabilities.length];
        for (int i=0; i<p.length; i++) {
            sum += p[i];
            cumulativeProbabilities[i] = sum;
        }
    }

    public int next() {
        double rnd = random.nextDouble();
        // Example: weights {1,1,2} give {0.25,0.5,1.0}. A draw of 0.3 misses, and its insertion
        // point 1 becomes the index.
        int index = Arrays.binarySearch(cumulativeProbabilities, rnd);
        if (index < 0) {
            index = ~index;
        }

        return index;
    }
}
