package com.mivedor.beam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import libbeam.ShadowBaconInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends BeamTestCase
{
    @Test
    public void normalStartAsksForPermissionsThenInits() throws Exception
    {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(permission.BLUETOOTH);
        final ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));

        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { permission.CAMERA, permission.RECORD_AUDIO }, request.requestedPermissions);
        assertTrue(ShadowBaconInfo.monitors.isEmpty());

        app.grantPermissions(permission.CAMERA, permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

        await(() -> ShadowBaconInfo.monitors.size() == 4);
        assertEquals(CleanupService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertTrue(bluetooth.hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }
}
