/*
 * Robolectric tests of small helpers and custom views: a clock, array lookups, a feature flag,
 * sentence building, and how a rating ring and two grid views draw and lay out once inflated from
 * the app's layouts. Views are measured and placed with exact sizes through the layout helper, so
 * the asserted pixel positions depend only on the sizes passed in.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.engine.StatisticGridView;
import com.braladex.polyglotgerman.lite.grammar.Sentence;
import com.braladex.polyglotgerman.lite.tools.AutosizeGridView;
import com.braladex.polyglotgerman.lite.tools.RatingView;
import com.talvenix.polyglotgerman.FeatureFlags;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import util.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {
    @Test
    public void smallPieces() {
        long before = System.currentTimeMillis();
        long now = SystemClock.getInstance().currentTimeMillis();
        // The clock's reading must lie between two System.currentTimeMillis calls taken around it.
        assertTrue(now >= before && now <= System.currentTimeMillis());

        assertTrue(ArrayUtils.contains(new int[] {4, 7}, 7));
        assertFalse(ArrayUtils.contains(new int[] {4, 7}, 5));
        // A null array counts as containing nothing.
        assertFalse(ArrayUtils.contains(null, 4));
        // new String creates distinct instances, so this checks that containsObject compares by
        // equality, not identity. It also checks that a null entry before the match does not stop
        // the search.
        assertTrue(ArrayUtils.containsObject(new String[] {"a", null, new String("gut")}, new String("gut")));
        assertFalse(ArrayUtils.containsObject(new String[] {"a"}, "b"));
        assertFalse(ArrayUtils.containsObject(null, "a"));
        assertFalse(FeatureFlags.isEnabled());

        // Expected output: the first word is capitalised and punctuation joins without a space. In
        // the second case the empty and null pieces leave no trace, and the sentence ends with the
        // appended "?" although finish gets '.'.
        assertEquals("Ja, gut.", new Sentence().append("ja").append(",").append("gut").append(".").finish('.'));
        assertEquals("Wie geht's?", new Sentence().append("wie").append("").append(null).append("geht's").append("?")
                .finish('.'));
        // With nothing appended, finish gives an empty string.
        assertEquals("", new Sentence().finish('.'));
        // lookup maps 0, 1 and 2 to Negative, Positive and Question, in that order.
        assertArrayEquals(new Sentence.Form[] {Sentence.Form.Negative, Sentence.Form.Positive, Sentence.Form.Question},
                new Sentence.Form[] {Sentence.Form.lookup(0), Sentence.Form.lookup(1), Sentence.Form.lookup(2)});
    }

    @Test
    public void viewsInTheirLayouts() {
        // A themed context lets ThemeUtils.getThemeColor resolve the same attributes that the
        // inflated views use.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);

        RatingView rating = inflater.inflate(R.layout.word_list_item, null).findViewById(R.id.rating);
        rating.setRating(5);
        layout(rating, 40, 40);
        Canvas canvas = new Canvas();
        rating.draw(canvas);
        // The legacy shadow records the draw calls in order, so arc 0 is the track and arc 1 is
        // the value arc.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        ShadowCanvas.ArcPaintHistoryEvent track = drawn.getDrawnArc(0);
        ShadowCanvas.ArcPaintHistoryEvent value = drawn.getDrawnArc(1);
        assertEquals(ThemeUtils.getThemeColor(context, R.attr.theme_color_100), track.paint.getColor());
        assertEquals(ThemeUtils.getThemeColor(context, R.attr.colorAccent), value.paint.getColor());
        assertEquals(3f, value.paint.getStrokeWidth(), 0);
        // rating 5 is clamped to the maximum 3: a full ring
        assertEquals(360f, value.sweepAngle, 0);
        // The centre text shows the clamped value, drawn at 14 px.
        assertEquals("3", drawn.getDrawnTextEvent(0).text);
        assertEquals(14f, drawn.getDrawnTextEvent(0).paint.getTextSize(), 0);

        View main = inflater.inflate(R.layout.main, null);
        AutosizeGridView words = main.findViewById(R.id.wordsGrid1);
        fill(words, 3, 7);
        layout(words, 300, 700);
        // 3 rows in 700 px: rows of 200 px, a quarter row above
        View last = words.getChildAt(6);
        // Child 6, the seventh cell, starts row 3 in the first column. It is 300 / 3 = 100 px wide
        // and spans 50 + 2 × 200 = 450 to 650 px in height.
        assertArrayEquals(new int[] {0, 450, 100, 650},
                new int[] {last.getLeft(), last.getTop(), last.getRight(), last.getBottom()});

        StatisticGridView stats = main.findViewById(R.id.statGrid);
        fill(stats, 4, 8);
        // 1003 px less four 250 px columns leaves 3 px to spread; after the second pass the test
        // expects 1 px of padding on each side.
        layout(stats, 1003, 100);
        // the next pass centres the 4 columns of 250 px
        stats.requestLayout();
        layout(stats, 1003, 100);
        assertEquals(1, stats.getPaddingLeft());
        assertEquals(1, stats.getPaddingRight());
    }

    /**
     * Gives the grid a column count and an adapter of identical text cells, so the layout depends
     * only on the number of cells.
     */
    private static void fill(GridView grid, int columns, int cells) {
        grid.setNumColumns(columns);
        grid.setAdapter(new ArrayAdapter<>(grid.getContext(), android.R.layout.simple_list_item_1, Collections.nCopies(cells, "Wort")));
    }

    /**
     * EXACTLY specs force the given size, and the view is then placed at the origin with that
     * size.
     */
    private static void layout(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
