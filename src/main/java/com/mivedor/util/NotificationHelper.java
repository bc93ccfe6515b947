package com.mivedor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.SparseArray;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for sending and dismissing Android notifications.
 */
public final class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getName();

    // message fields
    private static final String FIELD_ID = "id";
    private static final String FIELD_ACTION = "action";
    private static final String FIELD_PAGE = "page";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DEFAULT_LIGHT = "defaultLight";
    private static final String FIELD_DEFAULT_VIBRATE = "defaultVibrate";
    private static final String FIELD_DEFAULT_SOUND = "defaultSound";
    private static final String FIELD_SUBTEXT = "subtext";
    private static final String FIELD_TICKER = "ticker";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_ONGOING = "ongoing";
    private static final String FIELD_COLOR = "color";

    // action details
    private static final String ACTION_DISMISS = "dismiss";

    // This is an integer counter that's used to generate a unique id
    // for each notification.
    private AtomicInteger mNextNotificationId = new AtomicInteger(Math.abs((new Random()).nextInt()) / 2);
    private SparseArray<Integer> mNotificationIdByMessageId = new SparseArray<Integer>();

    // so we can make sure we're the only instance when necessary
    private static final Object mInstanceLock = new Object();
    private static NotificationHelper sInstance;

    // singleton
    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        synchronized (mInstanceLock) {
            if (sInstance == null) {
                sInstance = new NotificationHelper();
            }
            return sInstance;
        }
    }

    /**
     * Get the next available notification id
     */
    public int getNextNotificationId() {
        return mNextNotificationId.getAndIncrement();
    }


    /**
     * Dismiss all notifications
     * @param context The context the cancel request is coming from
     */
    public void closeAll(Context context) {

        // Get a handle to the NotificationManager service via the context
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancelAll();
    }


    /**
     * Process a stringified Notification
     *
     * @param context The context in which the Notification occurs
     * @param icon The icon that will be used for the Notification
     * @param notification The string representation of a Notification
     */
    public void process(Context context, int icon, String notification) {
        synchronized(mInstanceLock) {
            try {
                JSONObject notificationObj = new JSONObject(notification);

                // Get a handle to the NotificationManager service via the context
                NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Get the device notification id
                int id = notificationObj.getInt(FIELD_ID);

                int notificationId = mNotificationIdByMessageId.get(id, -1);
                if (notificationId == -1) {
                    notificationId = getNextNotificationId();
                    mNotificationIdByMessageId.put(id, notificationId);
                }

                // Check if this is a dismiss notification
                String actionJSON = notificationObj.optString(FIELD_ACTION);
                if (ACTION_DISMISS.equals(actionJSON)) {
                    nm.cancel(notificationId);
                    mNotificationIdByMessageId.remove(id);
                }
                else {
                    // Build new Notification
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                    // default bit mask
                    int defaults = 0;
                    if (notificationObj.optBoolean(FIELD_DEFAULT_LIGHT)) {
                        defaults |= Notification.DEFAULT_LIGHTS;
                    }
                    if (notificationObj.optBoolean(FIELD_DEFAULT_VIBRATE)) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    if (notificationObj.optBoolean(FIELD_DEFAULT_SOUND)) {
                        defaults |= Notification.DEFAULT_SOUND;
                    }

                    builder.setContentTitle(
                            Html.fromHtml(notificationObj.getString(FIELD_TITLE))
                    ).setDefaults(defaults).setSmallIcon(icon)
                            .setOngoing(notificationObj.optBoolean(FIELD_ONGOING));

                    // Add action if one is provided
                    String page = notificationObj.optString(FIELD_PAGE);
                    if (!page.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setClassName(context, notificationObj.getString(FIELD_PAGE));
                        builder.setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        intent,
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                        );
                    }

                    String ticker = notificationObj.optString(FIELD_TICKER);
                    if (!ticker.isEmpty()) {
                        builder.setTicker(Html.fromHtml(notificationObj.getString(FIELD_TICKER)));
                    }

                    String text = notificationObj.optString(FIELD_TEXT);
                    if (!text.isEmpty()) {
                        builder.setContentText(Html.fromHtml(notificationObj.getString(FIELD_TEXT)));
                    }

                    String subText = notificationObj.optString(FIELD_SUBTEXT);
                    if (!subText.isEmpty()) {
                        builder.setSubText(Html.fromHtml(notificationObj.getString(FIELD_SUBTEXT)));
                    }

                    try {
                        builder.setColor(Color.parseColor(notificationObj.optString(FIELD_COLOR)));
                    }
                    catch(IllegalArgumentException | StringIndexOutOfBoundsException e) {
                        Log.d(TAG, "ignored invalid or unspecified color: " +
                                notificationObj.optString(FIELD_COLOR));
                    }

                    nm.notify(notificationId, builder.build());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } // mInstanceLock
    }
}
