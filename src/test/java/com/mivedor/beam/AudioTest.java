package com.mivedor.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import libbeam.ShadowBaconInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

public class AudioTest extends BeamTestCase
{
    /**
     * Counters the native side reports; focus and screen-on follow their edges from zero.
     */
    private static final String SESSIONS = "stats/num_sessions_in_progress";
    private static final String SOUNDS = "media/devices/audio/output/num_sounds_playing";

    /**
     * The Bluetooth adapter hands this instance out as the headset profile proxy.
     */
    private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private ActivityController<MainActivity> controller;
    private ShadowAudioManager audio;

    private MainActivity start() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.BLUETOOTH, permission.CAMERA, permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        audio = shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE));
        // Waits until the activity has registered its four property monitors with the native side.
        await(() -> ShadowBaconInfo.monitors.size() == 4);
        return controller.get();
    }

    /** The native side changes one of its counters. */
    private static void nativeSets(String property, String value)
    {
        ShadowBaconInfo.setBaconPropertyValue(property, value);
        // Changes are handled on the main looper, so it is idled before anything is asserted.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    private static boolean keepsScreenOn(MainActivity activity)
    {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void nativeCountersTurnIntoFocusRequests() throws Exception
    {
        final MainActivity activity = start();
        // The first value is stored without effect, so 0 comes first to get a 0-to-1 edge.
        nativeSets(SESSIONS, "0");
        nativeSets(SESSIONS, "1");
        // Kept to check that the same listener is later abandoned.
        final AudioManager.OnAudioFocusChangeListener callListener = audio.getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.STREAM_VOICE_CALL, audio.getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertTrue(keepsScreenOn(activity));
        // The session count is also mirrored into the default preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString(SESSIONS, null));

        nativeSets(SESSIONS, "0");
        assertSame(callListener, audio.getLastAbandonedAudioFocusListener());
        assertFalse(keepsScreenOn(activity));

        nativeSets(SOUNDS, "0");
        // Playing sounds ask for transient, duckable focus rather than full gain.
        nativeSets(SOUNDS, "2");
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        nativeSets(SOUNDS, "0");
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void onlyEdgesFromZeroChangeFocusAndTheFirstValueIsStoredSilently() throws Exception
    {
        start();
        // The first value, 3, is stored silently, and 3 to 5 is not an edge from zero.
        nativeSets(SESSIONS, "3");
        nativeSets(SESSIONS, "5");
        assertNull(audio.getLastAudioFocusRequest());
        assertNull(audio.getLastAbandonedAudioFocusListener());
        nativeSets(SESSIONS, "0");
        assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
    }

    @Test
    public void callFocusLostToAnotherCallIsToldToNativeSideAndACallKeepsTheProcess() throws Exception
    {
        start();
        nativeSets(SESSIONS, "0");
        nativeSets(SESSIONS, "1");
        // A transient loss, as to another call, sets gui/other_call to 1 on the native side.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("1", ShadowBaconInfo.properties.get("gui/other_call"));

        controller.pause().stop().destroy(); // with a call in progress, the process is not ended
    }

    @Test
    public void audioFollowsBluetoothAndWiredHeadsets() throws Exception
    {
        final MainActivity activity = start();
        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        shadowOf(headset).addConnectedDevice(device);
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        shadowOf(activity.getMainLooper()).idle();
        // A connected headset takes the call audio over SCO.
        assertTrue(headset.isAudioConnected(device));
        assertEquals(AudioManager.STREAM_BLUETOOTH_SCO, activity.getVolumeControlStream());

        shadowOf(headset).removeDevice(device);
        activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(headset.isAudioConnected(device));
        // With no headset left, audio goes to the speaker.
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());

        audioManager.setWiredHeadsetOn(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(activity.getMainLooper()).idle();
        // Plugging in a wired headset turns the speaker off.
        assertFalse(audioManager.isSpeakerphoneOn());
    }
}
