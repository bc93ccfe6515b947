package com.mivedor.beam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

public class ProgressIndicatorTest extends BeamTestCase
{
    private static ShadowCanvas draw(ProgressIndicator indicator)
    {
        final Canvas canvas = new Canvas();
        indicator.draw(canvas);
        return Shadow.extract(canvas);
    }

    /** The index of the larger circle, or -1 when none is. */
    private static int selected(ProgressIndicator indicator)
    {
        final ShadowCanvas shadow = draw(indicator);
        for (int i = 0; i < shadow.getCirclePaintHistoryCount(); i++)
            if (shadow.getDrawnCircle(i).radius == 10f)
                return i;
        return -1;
    }

    @Test
    public void drawsAColumnOfCirclesWithAMovingHighlightWhileAttached()
    {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final ProgressIndicator indicator = new ProgressIndicator(activity, Robolectric.buildAttributeSet().build());
        final FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        frame.addView(indicator, 40, 100);
        // In a 40x100 view the centres are at x 20 and y 10, 30, 50, 70, 90, a step of 20.
        indicator.layout(0, 0, 40, 100); // the animation starts, no frame has run yet

        final ShadowCanvas shadow = draw(indicator);
        assertEquals(5, shadow.getCirclePaintHistoryCount());
        for (int i = 0; i < 5; i++)
        {
            final ShadowCanvas.CirclePaintHistoryEvent circle = shadow.getDrawnCircle(i);
            assertEquals(20f, circle.centerX, 0f);
            assertEquals(10f + 20f * i, circle.centerY, 0f);
            // Before any frame has run, the first circle is the highlighted one.
            assertEquals(i == 0 ? 10f : 6f, circle.radius, 0f);
            assertEquals(activity.getResources().getColor(R.color.BeamPrimaryDark), circle.paint.getColor());
        }

        frame.removeView(indicator); // the animation stops with the screen
        ShadowLooper.idleMainLooper();
        // A detached view stops animating, so the highlight stays on circle 0.
        assertEquals(0, selected(indicator));

        // Robolectric plays an endless animation twice, so idling runs it to its end, past the last circle.
        frame.addView(indicator);
        ShadowLooper.idleMainLooper();
        assertEquals(-1, selected(indicator));
    }
}
