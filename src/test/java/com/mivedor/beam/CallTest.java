package com.mivedor.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.mivedor.util.BaconInfo;
import com.mivedor.util.PropertyAccessor;

import java.io.ByteArrayOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class CallTest extends BeamTestCase
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    private TestServer server;

    @Before
    public void startServer() throws Exception
    {
        server = new TestServer(true);
        // A fixed ANDROID_ID makes the device hash sent to the server reproducible.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        // The native side tells the app to accept the test server's own certificate.
        BaconInfo.getInstance(context).propertyChanged(BaconInfo.PROPERTY_IGNORE_BAD_CERT, "1");
    }

    @After
    public void stopServer() throws Exception
    {
        server.stop();
    }

    private ServiceController<CallAnswerService> incomingCall()
    {
        // Extras as a call push carries them; servername points at the local test server.
        return Robolectric.buildService(CallAnswerService.class, new Intent(context, CallAnswerService.class)
                .putExtra("user", "Ada").putExtra("device", "laptop").putExtra("servername", server.host())
                .putExtra("user_img", "/img/ada.png").putExtra("callid", "c-1").putExtra("sessiontoken", "s-1"))
                .create().startCommand(0, 1);
    }

    private static Intent actionIntent(android.app.PendingIntent pendingIntent)
    {
        // The intent the notification action would fire.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void acceptedCallIsAnsweredToTheServer() throws Exception
    {
        final ServiceController<CallAnswerService> service = incomingCall();
        final Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Beam call", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ada is calling from laptop", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Reject", n.actions[0].title.toString());
        assertEquals("Accept", n.actions[1].title.toString());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);

        // Not restarted with a null intent once its process is gone
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(actionIntent(n.actions[1].actionIntent), 0, 2));
        // The answer goes out on a background task, and the service stops itself once it is done.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notifications.size());
        // The last request, because the caller's picture may have been fetched first.
        final TestServer.Request answer = server.requests.get(server.requests.size() - 1);
        assertEquals("POST", answer.method);
        assertEquals("/call_authorization/c-1/", answer.path);
        assertEquals("s-1", answer.param("sessiontoken"));
        // The result is 1 for accepted, 0 for rejected and 2 for wrong project.
        assertEquals("1", answer.param("result"));
        assertEquals(PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEHASH), answer.param("devicehash"));
        assertNotNull(answer.param("key"));
        assertEquals("", answer.param("configtoken"));
    }

    @Test
    public void rejectSendsZeroAndIgnoreSendsNothing() throws Exception
    {
        ServiceController<CallAnswerService> service = incomingCall();
        Notification n = notifications.getAllNotifications().get(0);
        // Tapping the notification body dismisses it without answering the call.
        service.withIntent(actionIntent(n.contentIntent)).startCommand(0, 2);
        assertEquals(0, notifications.size());
        // Waiting for the picture load to fail gives background work time to finish before
        // checking that no POST came.
        await(() -> ShadowLog.getLogsForTag(CallAnswerService.TAG).stream().anyMatch(l -> l.msg.equals("onBitmapFailed()")));
        assertTrue(server.requests.stream().noneMatch(r -> r.method.equals("POST")));

        service = incomingCall();
        n = notifications.getAllNotifications().get(0);
        service.withIntent(actionIntent(n.actions[0].actionIntent)).startCommand(0, 2);
        final ServiceController<CallAnswerService> rejected = service;
        await(() -> shadowOf(rejected.get()).isStoppedBySelf());
        // The only POST is the one from the rejected second call.
        assertEquals("0", server.requests.stream().filter(r -> r.method.equals("POST")).findFirst().get().param("result"));
    }

    @Test
    public void callerPictureIsCircled() throws Exception
    {
        // The default factory is process-wide, so it is kept and restored afterwards.
        final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(TestServer.trustingContext().getSocketFactory()); // the device trusts it
        try
        {
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 40x20 PNG, which the circle crop turns into a 20x20 icon.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.response = png.toByteArray();
            incomingCall();
            // Waits for the circled picture to replace the first icon.
            await(() -> notifications.getAllNotifications().get(0).getLargeIcon().getBitmap().getWidth() == 20);
            assertEquals("/img/ada.png", server.requests.get(0).path);
            final Bitmap icon = notifications.getAllNotifications().get(0).getLargeIcon().getBitmap();
            assertEquals(20, icon.getHeight());
        }
        finally
        {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
        }
    }

    @Test
    public void wrongProjectAnswerHidesTheConfigToken() throws Exception
    {
        PropertyAccessor.set(GcmInfo.PROPERTY_CONFIGTOKEN, "secret");
        // Called directly and synchronously, with bad certificates allowed.
        CallAuthorization.sendCallAuthResponse(server.host(), "c-2", CallAuthorization.CallAuthorizationResult.WRONG_PROJECT, "s-2", true);
        assertEquals("2", server.requests.get(0).param("result"));
        // A wrong-project answer sends HIDDEN instead of the stored config token.
        assertEquals("HIDDEN", server.requests.get(0).param("configtoken"));
    }
}
