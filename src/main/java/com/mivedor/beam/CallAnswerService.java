/*
 * Runs in two roles, chosen by the intent's notification_id extra. A start without that extra
 * posts an insistent call notification. Its accept, reject and tap targets are PendingIntents that
 * start this service again with the same extras plus notification_id and a pending_outcome. A
 * start with the extra turns that outcome into a response through CallAnswerHelper and cancels the
 * notification. The caller's picture is fetched with Picasso and, once loaded, replaces the
 * default icon by posting again under the same id.
 */
package com.mivedor.beam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.mivedor.util.Log;
import com.mivedor.util.NotificationHelper;

// Shows the incoming call notification and passes the user's accept / reject choice on to CallAnswerHelper.

public class CallAnswerService extends Service {
    public static final String TAG = CallAnswerService.class.getName();
    /**
     * Taken once per service instance. The first post, the re-post with the picture and the
     * helper's stop callback all use this id, so the notification with the picture replaces the
     * first one.
     */
    public final int mNotificationId = NotificationHelper.getInstance().getNextNotificationId();
    private Target mTarget;
    private CallAnswerHelper mCallAnswerHelper;
    /**
     * Kept as a field so the Picasso callback can rebuild the same notification with the loaded
     * picture.
     */
    Notification.Builder mBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting, id=" + mNotificationId);

        // A new helper is made on every start and replaces the previous one. The Runnable cancels
        // this service's own notification and stops the service, and the helper decides when to
        // run it.
        mCallAnswerHelper = new CallAnswerHelper(this, intent, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Stopping, id=" + mNotificationId);
                NotificationManager notificationManager =
                        (NotificationManager) CallAnswerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(mNotificationId);
                CallAnswerService.this.stopSelf();
            }
        });

        // The -1 default marks a fresh call, while action intents carry the id set below. For
        // example, mNotificationId 7 becomes extra notification_id=7, so tapping Accept reaches
        // this branch with outcome ACCEPTED.
        if (intent.getIntExtra("notification_id", -1) >= 0) {
            CallAuthorization.CallAuthorizationResult result = (CallAuthorization.CallAuthorizationResult)
                    intent.getSerializableExtra("pending_outcome");
            switch (result) {
                case ACCEPTED:
                    mCallAnswerHelper.sendResponse(true);
                    break;
                case REJECTED:
                    mCallAnswerHelper.sendResponse(false);
                    break;
                // IGNORED (sent by the content intent) and WRONG_PROJECT send no response, but the
                // notification is still cancelled below.
                default:
                    break;

            }
            // Remove the notification the chosen action came from.
            final NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(intent.getIntExtra("notification_id", -1));
        }
        else {
            // Must be set before the three PendingIntents are made, so every action start carries
            // it and takes the response branch.
            intent.putExtra("notification_id", mNotificationId);
            // Distinct request codes 0, 1 and 2 keep the three PendingIntents apart, because
            // intents that differ only in extras would otherwise match each other.
            // FLAG_UPDATE_CURRENT puts the latest extras into an existing match.
            PendingIntent acceptPendingIntent =
                    PendingIntent.getService(this, 0, new Intent(intent).replaceExtras((Bundle)intent.getExtras().clone())
                            .putExtra("pending_outcome", CallAuthorization.CallAuthorizationResult.ACCEPTED),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent ignorePendingIntent =
                    PendingIntent.getService(this, 1, new Intent(intent).replaceExtras((Bundle)intent.getExtras().clone())
                            .putExtra("pending_outcome", CallAuthorization.CallAuthorizationResult.IGNORED),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent rejectPendingIntent =
                    PendingIntent.getService(this, 2, new Intent(intent).replaceExtras((Bundle)intent.getExtras().clone())
                            .putExtra("pending_outcome", CallAuthorization.CallAuthorizationResult.REJECTED),
                            PendingIntent.FLAG_UPDATE_CURRENT);

            // This default picture shows until the caller's image arrives, and stays if the image
            // never does.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contact_icon);
            mBuilder =
                    new Notification.Builder(this)
                            .setContentTitle(getString(R.string.beam_call))
                            .setLargeIcon(bitmap)
                            .setSmallIcon(R.drawable.beam_icon)
                            .setAutoCancel(true)
                            .setContentIntent(ignorePendingIntent) // Tapping the notification itself ignores the call.
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

            // Below API 21 the notification gets no action buttons, text, sound, priority or
            // color, so the tap target (ignore) is the only choice offered.
            if (Build.VERSION.SDK_INT >= 21) {
                mBuilder.addAction(R.drawable.ic_stat_call_reject, getString(R.string.callanswer_buttonlabel_reject), rejectPendingIntent)
                        .addAction(R.drawable.ic_stat_call_accept, getString(R.string.callanswer_buttonlabel_accept), acceptPendingIntent)
                        .setContentText(Html.fromHtml(getString(R.string.call_text, Html.escapeHtml(intent.getStringExtra("user")), Html.escapeHtml(intent.getStringExtra("device")))))
                        .setPriority(Notification.PRIORITY_MAX) // Priority as Max, as it is a call.
                        .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.cbmmmm))
                        .setColor(getResources().getColor(R.color.BeamPrimaryDark));
            }

            // Register a callback to be invoked when the user image is loaded.
            mTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(TAG, "onBitmapLoaded()");
                    // Rebuilds from the shared builder and posts under mNotificationId, replacing
                    // the notification posted below.
                    mBuilder.setLargeIcon(bitmap);
                    Notification notification = mBuilder.build();
                    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                    // notification window is opened. It is set on each built Notification, here
                    // and below.
                    notification.flags |= Notification.FLAG_INSISTENT;
                    NotificationManager manager =
                            (NotificationManager) CallAnswerService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(mNotificationId, notification);
                }
                @Override
                public void onBitmapFailed(Drawable drawable) {
                    // On failure the default-icon notification stays as it is.
                    Log.w(TAG, "onBitmapFailed()");
                }
                @Override
                public void onPrepareLoad(Drawable drawable) {
                    // ignored
                }
            };
            Picasso.with(CallAnswerService.this).load("https://" +
                    intent.getStringExtra("servername") + intent.getStringExtra("user_img"))
                    .transform(new PicassoCircleTransform())
                    .into(mTarget);

            // Posted right away so the call shows without waiting for the image.
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(mNotificationId, notification);
        }

        // Started only by intents: a restart with none after the process is killed has nothing to do.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A start-only service, so binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper from the latest start when the service stops, including a stop made by
        // the helper's Runnable.
        mCallAnswerHelper.close();
    }

}
