package com.mivedor.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

public class ProgressIndicatorTest extends BeamTestCase
{
    @Test
    public void drawsAColumnOfCirclesWithTheSelectedOneLarger()
    {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final ProgressIndicator indicator = new ProgressIndicator(activity, Robolectric.buildAttributeSet().build());
        indicator.layout(0, 0, 40, 100);

        final Canvas canvas = new Canvas();
        indicator.draw(canvas);
        final ShadowCanvas shadow = Shadow.extract(canvas);
        assertEquals(5, shadow.getCirclePaintHistoryCount());
        for (int i = 0; i < 5; i++)
        {
            final ShadowCanvas.CirclePaintHistoryEvent circle = shadow.getDrawnCircle(i);
            assertEquals(20f, circle.centerX, 0f);
            assertEquals(10f + 20f * i, circle.centerY, 0f);
            assertEquals(i == 0 ? 10f : 6f, circle.radius, 0f);
            assertEquals(activity.getResources().getColor(R.color.BeamPrimaryDark), circle.paint.getColor());
        }
        // The animator over "selected" has started; on this host it cannot reach the private setter.
        assertTrue(ShadowLog.getLogsForTag("PropertyValuesHolder").stream().anyMatch(l -> l.msg.contains("setSelected()")));
    }
}
