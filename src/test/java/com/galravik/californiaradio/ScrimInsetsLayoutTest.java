/*
 * The test builds a ScrimInsetsFrameLayout with a half-transparent black insetForeground and draws
 * it into a canvas that records every rectangle. It checks that nothing is painted before
 * fitSystemWindows supplies insets. After that, exactly four strips must cover those insets, in a
 * fixed order.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    /** Records the rectangles a drawable paints. */
    static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            // A copy is stored, so the record keeps the values as they were at the call even if
            // the caller reuses the same Rect object.
            rects.add(new Rect(r));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            // The float edges are cast to int, which truncates toward zero; the expected
            // rectangles are whole numbers, so nothing is lost.
            rects.add(new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
        }
    }

    @Test
    public void paintsTheScrimOverTheInsetsItIsGiven() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
        layout.layout(0, 0, 100, 200);
        RecordingCanvas before = new RecordingCanvas();
        layout.draw(before);
        assertEquals("nothing is painted before insets arrive", 0, before.rects.size());

        // The insets are left 5, top 10, right 15 and bottom 20 on a 100 by 200 layout.
        layout.fitSystemWindows(new Rect(5, 10, 15, 20));
        assertEquals(false, layout.willNotDraw());
        RecordingCanvas canvas = new RecordingCanvas();
        layout.draw(canvas);
        List<Rect> expected = new ArrayList<>();
        // Top strip 0..10 across the full width; bottom strip 200-20=180..200; the side strips
        // fill the band 10..180 between them, left 0..5 and right 100-15=85..100. List equality
        // also fixes this order.
        expected.add(new Rect(0, 0, 100, 10));
        expected.add(new Rect(0, 180, 100, 200));
        expected.add(new Rect(0, 10, 5, 180));
        expected.add(new Rect(85, 10, 100, 180));
        assertEquals(expected, canvas.rects);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }
}
