/*
 * Picks Life patterns from the RLE files in the "rle" assets folder and parses them with
 * RLEParser. The file list is read lazily and filtered to .rle and .RLE names. A weighted
 * Randomizer is built over it, so that favorites from Settings share half of the total weight.
 * randomPattern keeps drawing indices until it parses a pattern whose rules are allowed, avoiding
 * an immediate repeat and dropping files that fail to parse. updatePatternsList either reweights
 * the current list or reads the assets again.
 */
package com.quadetix.life.game;

import android.content.Context;

import com.quadetix.life.Settings;
import com.quadetix.life.model.BirthSurviveRules;
import com.quadetix.life.model.Pattern;
import com.quadetix.life.parser.PatternParserException;
import com.quadetix.life.parser.RLEParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import timber.log.Timber;

public class PatternFromAssets {

    private final Context context;
    private RLEParser parser;

    private ArrayList<String> patternsList = null;
    private Randomizer randomizer;
    /**
     * -1 means nothing has been returned yet, so the first draw is never rejected as a repeat.
     */
    private int lastIndex = -1;

    public PatternFromAssets(Context context) {
        this.context = context.getApplicationContext();
        parser = new RLEParser(this.context);
    }

    /**
     * Read failures are logged and rethrown unchecked.
     */
    private void initPatternsList() {
        patternsList = new ArrayList<>();
        try {
            // Names are relative to the folder, so callers prefix them with "rle".
            Collections.addAll(patternsList, context.getAssets().list("rle"));
            Iterator<String> iterator = patternsList.iterator();

            // skip all other files
            while (iterator.hasNext()) {
                String next = iterator.next();
                // Only exactly ".rle" or ".RLE" passes; a mixed case such as ".Rle" is dropped.
                if (!(next.endsWith(".rle") || (next.endsWith(".RLE")))) {
                    iterator.remove();
                }
            }
            randomizer = createRandomizer(context, patternsList);
        } catch (IOException e) {
            Timber.w("Some issue finding patterns in assets", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses a named file directly with parse, without touching the list or the randomizer.
     */
    public Pattern pattern(String filename, int maxWidth, int maxHeight) throws RLEParser.RLEParseException {

        String fileLocation = "rle"+File.separator+filename;
        Timber.d("parsing pattern filename: " + fileLocation);

        return parser.parse(filename, fileLocation, maxWidth, maxHeight);
    }

    public Pattern randomPattern(int maxWidth, int maxHeight) {

        if (patternsList == null) {
            initPatternsList();
        }

        Pattern pattern = null;
        // An empty list skips the loop and ends in the RuntimeException below.
        boolean enoughPatterns = patternsList.size() > 0;
        boolean patternNotFound = true;
        boolean getOtherRules = Settings.getInstance(context).isOtherRulesEnabled();
        // Indices drawn in this call whose rules are turned off.
        Set<Integer> otherRulesIndices = new HashSet<>();

        while (enoughPatterns && patternNotFound) {
            // Example: with 3 patterns, index 0 returned last time, and indices 1 and 2 found with
            // other rules, 3 - 2 = 1 lets index 0 be returned again.
            int index = randomizer.next();

            // Redraws when the last returned index comes up again, unless every other pattern has
            // shown rules that are turned off.
            if (index != lastIndex || patternsList.size() - otherRulesIndices.size() == 1) {

                String fileLocation = "rle"+File.separator+patternsList.get(index);
                Timber.d("index "+index+", pattern filename: " + fileLocation);

                try {
                    Timber.d("parsing pattern filename: " + fileLocation);
                    pattern = parser.parseWithSize(patternsList.get(index), fileLocation, maxWidth, maxHeight);
                    // Accepted when other rules are enabled or when the pattern uses Conway rules.
                    if (getOtherRules || (pattern.birthSurviveRules().equals(BirthSurviveRules.CONWEY_RULES))) {
                        patternNotFound = false;
                        lastIndex = index;
                    } else {
                        // Rejected files stay in the list and can be drawn again; the set counts
                        // each one only once.
                        otherRulesIndices.add(index);
                    }
                } catch (PatternParserException ex) {
                    // An unparsable file is dropped for this instance's lifetime. The randomizer
                    // is rebuilt so its indices match the shorter list, and the indices seen with
                    // other rules are forgotten.
                    patternsList.remove(index);
                    otherRulesIndices.clear();
                    randomizer = createRandomizer(context, patternsList);
                    enoughPatterns = patternsList.size() > 0;
                    Timber.d("Can't parse pattern " + fileLocation, ex);
                }
            }
        }

        if (!patternNotFound) {
            return pattern;
        }

        throw new RuntimeException("no suitable patterns");
    }

    /**
     * Returns a copy, so callers cannot change the list used for drawing.
     */
    public ArrayList<String> getPatternsList() {
        if (patternsList == null) {
            initPatternsList();
        }
        return new ArrayList<>(patternsList);
    }

    /**
     * true only recomputes weights over the current list; false rereads the assets and rebuilds.
     */
    public void updatePatternsList(boolean favoritesOnly) {
        if (favoritesOnly) {
            randomizer = createRandomizer(context, patternsList);
        } else {
            initPatternsList();
        }
    }

    // Favorites together get the same weight as all other patterns together
    private static Randomizer createRandomizer(Context context, ArrayList<String> patternsList) {

        if (patternsList == null)
            return null;

        double [] patterns = new double [patternsList.size()];
        // Every pattern starts at weight 1.
        Arrays.fill(patterns, 1);
        Set<String> favoritePatterns = Settings.getInstance(context).getFavoritePatterns();
        Iterator<String> iterator = favoritePatterns.iterator();
        while (iterator.hasNext()) {
            String favoritePattern = iterator.next();
            // Favorites that are absent from the list are removed before counting, so they take no
            // weight.
            if (!patternsList.contains(favoritePattern)){
                iterator.remove();
            }
        }

        int weightOfAllNotFavoritePatterns = patterns.length - favoritePatterns.size();
        // when every pattern is a favorite, all keep the same weight
        if (weightOfAllNotFavoritePatterns > 0) {
            // Example: 10 patterns with 2 favorites leaves 8 non-favorites; each favorite gets 4,
            // the total is 16, and each favorite is drawn with probability 0.25.
            double weightOfAllFavoritePatterns = 1.0 * weightOfAllNotFavoritePatterns * 0.5/0.5;
            double weightOfOneFavorite = weightOfAllFavoritePatterns / favoritePatterns.size();
            for (String favPattern : favoritePatterns){
                int index = patternsList.indexOf(favPattern);
                patterns[index] = weightOfOneFavorite;
            }
        }

        return new Randomizer(patterns);
    }
}
