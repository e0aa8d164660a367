/*
 * Exercises RLEParser on the app's pattern assets and on test files, covering rule notations, runs
 * and rows, centring into a given size and the exact message of each refusal. It also tests
 * PatternFromAssets' random choice, which depends on whether settings allow rule sets other than
 * Conway's and on which patterns are favourites. parse takes a name, an asset path and the largest
 * allowed width and height. Failures arrive as RLEParseException, with the reason as its message
 * or an IOException as its cause.
 */
package com.quadetix.life.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quadetix.life.Settings;
import com.quadetix.life.game.PatternFromAssets;
import com.quadetix.life.model.BirthSurviveRules;
import com.quadetix.life.model.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PatternFilesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RLEParser parser = new RLEParser(context);

    @Test
    public void ruleFormsRunsRowsAndCommentsAreRead() throws Exception {
        // B3/S23, S23/B3 and 23/3 all name Conway's rules.
        assertEquals(BirthSurviveRules.CONWEY_RULES, parser.parse("glider", "rle/glider.rle", 50, 50).birthSurviveRules());
        assertEquals(BirthSurviveRules.CONWEY_RULES, parser.parse("lwss", "rle/lwss.rle", 50, 50).birthSurviveRules());
        assertEquals(BirthSurviveRules.CONWEY_RULES, parser.parse("pulsar", "rle/pulsar.rle", 50, 50).birthSurviveRules());
        assertEquals(new BirthSurviveRules(new byte[]{3, 6}, new byte[]{2, 3}),
                parser.parse("replicator", "rle/replicator.rle", 50, 50).birthSurviveRules());

        // Blank lines and comments anywhere, counted runs, "2$" skipping a row, and nothing after "!".
        Pattern runs = parser.parse("runs", "rle-test/runs.rle", 10, 10);
        // The expected matrix is indexed [x][y]. Row 0 has cells at x 0 and 1, row 1 one at x 3,
        // row 2 is skipped by "2$", and row 3 is alive from x 0 to 4.
        boolean[][] expected = new boolean[6][4];
        expected[0][0] = expected[1][0] = expected[3][1] = true;
        for (int x = 0; x < 5; x++) {
            expected[x][3] = true;
        }
        assertEquals("runs", runs.name());
        assertArrayEquals(expected, runs.matrix());

        // parseWithSize centres the 3 by 3 glider in 9 by 7 with offsets (9 - 3) / 2 = 3 and (7 -
        // 3) / 2 = 2, so its cells fall in x 3 to 5 and y 2 to 4.
        Pattern centred = parser.parseWithSize("glider", "rle/glider.rle", 9, 7);
        boolean[][] glider = new boolean[9][7];
        glider[4][2] = glider[5][3] = glider[3][4] = glider[4][4] = glider[5][4] = true;
        assertArrayEquals(glider, centred.matrix());
    }

    @Test
    public void brokenFilesAreRefusedWithTheirReason() {
        assertRefused("rle-test/noheader.rle", 10, "Size wasn't found");
        assertRefused("rle-test/norule.rle", 10, "Missing rules");
        assertRefused("rle-test/badrule.rle", 10, "Unsupported rule: B3S23");
        // Messages are compared exactly, including the spacing kept from the file's header.
        assertRefused("rle-test/badkey.rle", 10, "Unsupported header:  speed = 1");
        assertRefused("rle-test/badchar.rle", 10, "Unsupported character x");
        assertRefused("rle-test/zerosize.rle", 10, "Unsupported size: 0x3");
        // The gun is 36 by 9, wider than the 20 by 20 limit, so it is refused even though it is a
        // valid file.
        assertRefused("rle/gosperglidergun.rle", 20, "Parsed size: 36x9 is more then expected 20x20");
        try {
            parser.parse("missing", "rle/missing.rle", 10, 10);
            fail();
        } catch (RLEParser.RLEParseException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void randomPatternsSkipOtherRulesWhenOffAndFavouritesComeUpMoreOften() {
        Settings settings = Settings.getInstance(context);
        // The fourth flag is false here, so patterns with other rules must never be picked; it is
        // set to true below.
        settings.setValues(5, 24, true, false, 0xFF76FF03, 0xFFFF1744, 0xFF212121);
        PatternFromAssets assets = new PatternFromAssets(context);
        for (int i = 0; i < 200; i++) {
            // 30 columns: the 36 columns wide gun can't be read and is dropped.
            Pattern pattern = assets.randomPattern(30, 30);
            assertEquals(BirthSurviveRules.CONWEY_RULES, pattern.birthSurviveRules());
            assertNotEquals("gosperglidergun.rle", pattern.name());
        }

        settings.setValues(5, 24, true, true, 0xFF76FF03, 0xFFFF1744, 0xFF212121);
        settings.setFavoritePatterns(Collections.singleton("glider.rle"));
        assets = new PatternFromAssets(context);
        Map<String, Integer> counts = new HashMap<>();
        String last = null;
        for (int i = 0; i < 700; i++) {
            String name = assets.randomPattern(60, 60).name();
            // The same pattern never comes up twice in a row.
            assertNotEquals(last, name);
            counts.merge(name, 1, Integer::sum);
            last = name;
        }
        // The replicator uses other rules, so it must appear once they are allowed.
        assertTrue(counts.containsKey("replicator.rle"));
        // The glider is a favourite and must come up more than twice as often as any other
        // pattern. Unboxing the removed count fails if it never came up at all.
        int glider = counts.remove("glider.rle");
        assertFalse(counts.isEmpty());
        for (int count : counts.values()) {
            assertTrue(glider > 2 * count);
        }
    }

    private void assertRefused(String file, int limit, String reason) {
        try {
            parser.parse(file, file, limit, limit);
            fail(file);
        } catch (RLEParser.RLEParseException e) {
            assertEquals(reason, e.getMessage());
        }
    }
}
