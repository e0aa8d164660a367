/*
 * Checks PatternsAdapter's row layout: a recent header, then recent rows or a placeholder when
 * there are none, then a patterns header and every pattern. Header rows have view type 1, other
 * rows type 0. Each pattern row shows its 1-based place in the full list and its name without
 * extension, and favourites come checked.
 */
package com.quadetix.life.activity.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadetix.life.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternsAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> patterns = Arrays.asList("a.rle", "b.rle", "c.rle");

    @Test
    public void headersRecentRowsAndThePlaceholderTakeTheirPlaces() {
        PatternsAdapter adapter = new PatternsAdapter(context, patterns, Collections.singleton("b.rle"), Collections.<String>emptyList());
        // Three patterns and no recent ones: recent header, placeholder, patterns header, then a,
        // b, c, making six.
        assertEquals(6, adapter.getItemCount());
        assertEquals(Arrays.asList(1, 0, 1, 0, 0, 0), types(adapter));
        View placeholder = bind(adapter, 1);
        assertEquals(context.getString(R.string.gallery_activity_recent_patterns_will_be_here), text(placeholder, R.id.pattern_name));
        assertEquals(View.INVISIBLE, placeholder.findViewById(R.id.pattern_favorite_checkbox).getVisibility());
        // The placeholder hides its star and ignores taps.
        assertFalse(placeholder.isClickable());
        View b = bind(adapter, 4);
        // b is second in the full list, hence "2.".
        assertEquals("2.", text(b, R.id.pattern_position));
        assertEquals("b", text(b, R.id.pattern_name));
        assertTrue(((CheckBox) b.findViewById(R.id.pattern_favorite_checkbox)).isChecked());

        adapter = new PatternsAdapter(context, patterns, Collections.<String>emptySet(), Arrays.asList("c.rle", "a.rle"));
        // Two recent patterns replace the placeholder: header, c, a, header, a, b, c, making
        // seven.
        assertEquals(7, adapter.getItemCount());
        assertEquals(Arrays.asList(1, 0, 0, 1, 0, 0, 0), types(adapter));
        // The recent header is formatted with 15, the recent list's cap.
        assertEquals(context.getString(R.string.gallery_activity_recent_patterns, 15), text(bind(adapter, 0), R.id.pattern_name));
        // A recent row keeps its number from the full list, so c reads "3." though shown first.
        assertEquals("3. c", text(bind(adapter, 1), R.id.pattern_position) + " " + text(bind(adapter, 1), R.id.pattern_name));
        assertEquals("1. a", text(bind(adapter, 2), R.id.pattern_position) + " " + text(bind(adapter, 2), R.id.pattern_name));
        assertEquals(context.getString(R.string.gallery_activity_patterns), text(bind(adapter, 3), R.id.pattern_name));
        assertEquals("c", text(bind(adapter, 6), R.id.pattern_name));
    }

    private static List<Integer> types(PatternsAdapter adapter) {
        Integer[] types = new Integer[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        return Arrays.asList(types);
    }

    private View bind(PatternsAdapter adapter, int position) {
        // Makes a new holder for each call, parented by a throwaway FrameLayout, so rows never
        // share views.
        PatternsAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
