package com.mivedor.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.mivedor.util.PropertyAccessor;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PropertiesTest extends BeamTestCase
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void nativeSideReadsDeviceProperties() throws Exception
    {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("5eed".getBytes());
        sha1.update(Build.SERIAL.getBytes());

        assertEquals(Build.MODEL, PropertyAccessor.get("MODEL"));
        // The device hash is the Base64 of SHA-1 over the ANDROID_ID bytes followed by
        // Build.SERIAL.
        assertEquals(Base64.getEncoder().encodeToString(sha1.digest()), PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEHASH));
        // set returns 0 for a known key and -1 for an unknown one.
        assertEquals(0, PropertyAccessor.set(GcmInfo.PROPERTY_CONFIGTOKEN, "token-1"));
        assertEquals("token-1", PropertyAccessor.get(GcmInfo.PROPERTY_CONFIGTOKEN));

        // The project id follows the lobby address: default, staging and localhost each give their
        // own id.
        assertEquals("100000000001", PropertyAccessor.get(GcmInfo.PROPERTY_GCMPROJECTID));
        PropertyAccessor.set(GcmInfo.PROPERTY_LOBBYADDRESS, "staging.lobby.example.com");
        assertEquals("100000000002", PropertyAccessor.get(GcmInfo.PROPERTY_GCMPROJECTID));
        PropertyAccessor.set(GcmInfo.PROPERTY_LOBBYADDRESS, "localhost");
        assertEquals("100000000003", PropertyAccessor.get(GcmInfo.PROPERTY_GCMPROJECTID));
        assertEquals(-1, PropertyAccessor.set("UNKNOWN", "x"));
    }

    @Test
    public void deviceKeyIsRegisteredInTheBackgroundAndAgainForANewAppVersion() throws Exception
    {
        // Empty until the background registration has finished.
        assertEquals("", PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY));
        await(() -> !PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY).isEmpty());
        final String key = PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY);
        // The key starts with the project id it was registered for.
        assertTrue(key.startsWith("100000000001"));

        // A stored app version of 0 no longer matches, so the key reads as empty and registration
        // runs again.
        preferences.edit().putInt("gcm_app_version", 0).commit();
        assertEquals("", PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY));
        await(() -> !PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY).isEmpty());
        assertNotEquals(key, PropertyAccessor.get(GcmInfo.PROPERTY_DEVICEKEY));

        // An empty lobby address drops the stored registration.
        PropertyAccessor.set(GcmInfo.PROPERTY_LOBBYADDRESS, "");
        assertFalse(preferences.contains("gcm_registration_id"));
    }

    @Test
    public void nativeTokenRequestsAreBroadcastAndUnknownOnesDropped()
    {
        final List<String> actions = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter(GcmInfo.ACTION_GOOGLE_OBTAIN);
        filter.addAction(GcmInfo.ACTION_GOOGLE_RELEASE);
        filter.addAction(GcmInfo.ACTION_GOOGLE_REVOKE);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);

        // Every value returns 0, but BOGUS sends no broadcast.
        for (String value : new String[] { "OBTAIN_NATIVE_TOKEN", "BOGUS", "RELEASE_NATIVE_TOKEN", "REVOKE_NATIVE_TOKEN" })
            assertEquals(0, PropertyAccessor.set(GcmInfo.PROPERTY_NATIVETOKEN, value));
        // Local broadcasts are delivered on the main looper.
        shadowOf(context.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(GcmInfo.ACTION_GOOGLE_OBTAIN, GcmInfo.ACTION_GOOGLE_RELEASE,
                GcmInfo.ACTION_GOOGLE_REVOKE), actions);
    }
}
