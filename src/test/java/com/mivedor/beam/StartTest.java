package com.mivedor.beam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mivedor.util.NotificationHelper;

import libbeam.ShadowBaconInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends BeamTestCase
{
    /**
     * Shadow of the one application object; granted permissions and started services and
     * activities are read from it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Test
    public void normalStartAsksForPermissionsThenInits() throws Exception
    {
        // BLUETOOTH is granted as an install would grant it, so the only runtime request left is
        // for camera and microphone.
        app.grantPermissions(permission.BLUETOOTH);
        final ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The headset proxy is set so the app's headset profile request can connect; the last
        // assertion checks that it did.
        bluetooth.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));

        // Without camera and audio granted, start-up only asks for them and does no native setup
        // yet, so no monitors exist.
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { permission.CAMERA, permission.RECORD_AUDIO }, request.requestedPermissions);
        assertTrue(ShadowBaconInfo.monitors.isEmpty());

        // Granted in the shadow as well as in the callback results, so a later permission check by
        // the app also passes.
        app.grantPermissions(permission.CAMERA, permission.RECORD_AUDIO);
        // Robolectric never answers the request itself; the user's "allow" is delivered by calling
        // the callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

        // Setup finishes off the UI thread, so the test waits until the four property monitors are
        // in place instead of asserting at once.
        await(() -> ShadowBaconInfo.monitors.size() == 4);
        assertEquals(CleanupService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertTrue(bluetooth.hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void startWithPermissionsGrantedInitsAtOnce() throws Exception
    {
        app.grantPermissions(permission.BLUETOOTH, permission.CAMERA, permission.RECORD_AUDIO);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // With everything granted up front, no request is made and setup starts straight from
        // onCreate.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(CleanupService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        await(() -> ShadowBaconInfo.monitors.size() == 4);
    }

    @Test
    public void appStartLoadsGcmInfo() throws Exception
    {
        // The previous test's process ended with no GcmInfo; this one's App created it.
        final java.lang.reflect.Field instance = GcmInfo.class.getDeclaredField("sInstance");
        // sInstance is private, so access must be opened before it can be read.
        instance.setAccessible(true);
        assertNotNull(instance.get(null));
    }

    @Test
    public void uriSchemeStartRelaunchesThroughBeamService()
    {
        // This first activity plays the running app; the second, opened through the beam scheme,
        // must not set up again, so the monitors stay at 4.
        Robolectric.setupActivity(MainActivity.class); // the app already runs
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("beam://call"))).create();

        assertEquals(4, ShadowBaconInfo.monitors.size());
        assertTrue(controller.get().isFinishing());
        final Intent serviceIntent = app.getNextStartedService();
        assertEquals(BeamService.ACTION_CALL_RELAUNCH_MAIN_ACTIVITY, serviceIntent.getAction());
        // Destroying the relaunching activity must leave the first activity's connectivity manager
        // in place, as the next line checks.
        controller.destroy(); // the process lives on
        assertNotNull(MainActivity.getConnectivityManager()); // the running activity is still the app's

        // The relaunch intent is replayed into a fresh service; flags 0 and start id 1 stand for a
        // single first start.
        final ServiceController<BeamService> service = Robolectric.buildService(BeamService.class, serviceIntent)
                .create().startCommand(0, 1);
        final Intent launch = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void removingTheTaskDismissesNotifications()
    {
        final ServiceController<CleanupService> service = Robolectric.buildService(CleanupService.class).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.getInstance().process(service.get(), R.drawable.beam_icon, "{\"id\":1,\"title\":\"Hi\"}");
        assertEquals(1, shadowOf(manager).size());

        // Taking the app out of recents cancels every posted notification, and the service then
        // stops itself.
        service.get().onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
