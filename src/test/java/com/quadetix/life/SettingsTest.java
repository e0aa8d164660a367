/*
 * Checks Settings under Robolectric: the recent-patterns list is capped at fifteen, newest first
 * and without repeats, favourites come back as a separate set, and the colour helpers pick and
 * blend ARGB colours.
 */
package com.quadetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void recentListKeepsFifteenNewestFirstWithoutRepeats() {
        for (int i = 0; i < 20; i++) {
            settings.addPatternToRecent("p" + i + ".rle");
        }
        // Twenty adds leave p19 down to p5; adding p10 again moves it to the front instead of
        // repeating it, so the list reads p10, p19, p18 … p11, p9 … p5 and still holds fifteen.
        settings.addPatternToRecent("p10.rle");
        List<String> recent = settings.getRecentPatterns();
        assertEquals(15, recent.size());
        assertEquals(Arrays.asList("p10.rle", "p19.rle", "p18.rle"), recent.subList(0, 3));
        assertEquals("p5.rle", recent.get(14));
        assertEquals(15, new HashSet<>(recent).size());
    }

    @Test
    public void favouritesAndColoursAreKept() {
        settings.setFavoritePatterns(new HashSet<>(Arrays.asList("a.rle", "b.rle")));
        Set<String> favourites = settings.getFavoritePatterns();
        // Changing the returned set must not reach the stored favourites, which the next assertion
        // checks.
        favourites.add("c.rle");
        assertEquals(new HashSet<>(Arrays.asList("a.rle", "b.rle")), settings.getFavoritePatterns());

        settings.setValues(9, 24, true, true, 0xFF00E676, 0xFFFF3D00, 0xFF000000);
        assertEquals(3, settings.getGridLineWidth());
        // With these values, 15 yields the sixth argument's colour and 16 the fifth's, so the
        // switch lies between the two.
        assertEquals(0xFFFF3D00, settings.getCurrentCellColor(15));
        assertEquals(0xFF00E676, settings.getCurrentCellColor(16));

        assertEquals(0xFF7F7F7F, Settings.transitColor(0.5f, 0xFF000000, 0xFFFFFFFF));
        // Halfway, a rising channel gives 0x7F and a falling one 0x80 (red 0xFF to 0x00): each
        // channel steps from the second argument toward the third with the step truncated toward
        // the second.
        assertEquals(0x7F80007F, Settings.transitColor(0.5f, 0x00FF0000, 0xFF0000FF));
        assertEquals(0xFFFF3D00, Settings.transitColor(1, 0xFF00E676, 0xFFFF3D00));
        assertFalse(settings.isDoubleTapHintShown());
    }
}
