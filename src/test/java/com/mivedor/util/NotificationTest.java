package com.mivedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.mivedor.beam.BeamTestCase;
import com.mivedor.beam.MainActivity;
import com.mivedor.beam.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends BeamTestCase
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager manager =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    private Notification process(String json)
    {
        NotificationHelper.getInstance().process(context, R.drawable.beam_icon, json);
        // Gives the first posted notification, or null when none is posted. The tests keep one id,
        // so at most one is live.
        return manager.size() == 0 ? null : manager.getAllNotifications().get(0);
    }

    @Test
    public void nativeNotificationsArePostedUpdatedAndDismissed()
    {
        Notification n = process("{\"id\":9,\"title\":\"<b>Missed</b> call\",\"text\":\"Ada\",\"subtext\":\"now\","
                + "\"ticker\":\"Missed call\",\"color\":\"#FF0000\",\"defaultVibrate\":true,\"ongoing\":true,"
                + "\"page\":\"com.mivedor.beam.MainActivity\"}");
        // The <b> markup is absent from the title, so only the plain text is compared.
        assertEquals("Missed call", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ada", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("now", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Missed call", n.tickerText.toString());
        // "#FF0000" parses to Color.RED.
        assertEquals(Color.RED, n.color);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // "page" names the activity class that a tap on the notification opens.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Posting under the same id 9 replaces the notification rather than adding one. A colour
        // that can't be parsed leaves COLOR_DEFAULT.
        n = process("{\"id\":9,\"title\":\"Two missed calls\",\"color\":\"not a colour\"}");
        assertEquals(1, manager.size());
        assertEquals("Two missed calls", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.COLOR_DEFAULT, n.color);

        process("{\"id\":9,\"action\":\"dismiss\"}");
        assertEquals(0, manager.size());
        // Truncated JSON posts nothing and must not throw.
        process("{\"id\":");
        assertEquals(0, manager.size());
    }
}
