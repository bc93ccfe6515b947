/*
 * Hosts the Qt-based native app on Android and handles requests the native side sends as local
 * broadcasts: audio focus changes, contact fetches and SMS sends. Runtime permissions are checked
 * before contacts and SMS work. A check that fails parks the request, either as queued contact
 * references or as the pending SmsHelper, until onRequestPermissionsResult resumes or fails it.
 * Headset and Bluetooth events feed updateAudioRoute, which switches between speakerphone, wired
 * headset and a Bluetooth SCO mic. The static sInstance lets static helpers reach the live
 * activity; startup finishes in init, called either directly from onCreate or after the first
 * permission dialog.
 */
package com.mivedor.beam;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.mivedor.Beam;
import com.mivedor.util.BaconInfo;
import com.mivedor.util.ContactsHelper;
import com.mivedor.util.Log;
import com.mivedor.util.PropertyAccessor;
import com.mivedor.util.SmsHelper;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    private static final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Set in onCreate only on the normal launch path, so static helpers return null or false while
     * no activity is live and during an intent relaunch.
     */
    private static MainActivity sInstance;

    /**
     * Request codes that tell callbacks apart: the first is passed to the Play services error
     * dialog, the others are matched in onRequestPermissionsResult.
     */
    private static final int  PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int  MY_PERMISSIONS_REQUEST_INIT        = 9001;
    private static final int  MY_PERMISSIONS_REQUEST_READ_CONTACTS = 9003;
    private static final int  MY_PERMISSIONS_REQUEST_SEND_SMS = 9004;

    /**
     * When true, onDestroy ends the process with System.exit; cleared while a call holds audio
     * focus and on the intent-relaunch path, and set again when call focus is abandoned.
     */
    private boolean mShouldExit = true;

    /**
     * The single SMS request waiting for either a permission result or the ACTION_SMS_SENT
     * broadcast; set to null once its result has been reported.
     */
    private SmsHelper mSmsHelper;

    /**
     * Native object references waiting for contacts; filled by mContactsReceiver and drained by
     * fetchContacts, and every access is synchronized on this list.
     */
    private final ArrayList <Long> mContactsObjectReferences = new ArrayList <Long> ();

    /**
     * Returns null when no activity is live, so callers must check the result.
     */
    public static ConnectivityManager getConnectivityManager()
    {
        if (sInstance != null)
            return (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        else
            return null;
    }

    /**
     * Order matters: hasDangerousPermission indexes this array directly.
     */
    private static final String[] DANGEROUS_PERMISSIONS = new String[] { android.Manifest.permission.CAMERA,
                                                                 android.Manifest.permission.RECORD_AUDIO,
                                                                 android.Manifest.permission.READ_CONTACTS,
                                                                 android.Manifest.permission.SEND_SMS
    };

    // where: 0: CAMERA, 1 : RECORD_AUDIO, 2: READ_CONTACTS, 3: SEND_SMS
    public static boolean hasDangerousPermission(int permissionIndex)
    {
        // pre-23 the permission was granted on install
        if (Build.VERSION.SDK_INT < 23)
            return true;

        // A null sInstance yields false rather than throwing, and an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException. Unlike the instance checks below, this never prompts the
        // user.
        return sInstance != null && ContextCompat.checkSelfPermission(sInstance, DANGEROUS_PERMISSIONS[permissionIndex]) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false and opens the permission dialog when not granted; the answer arrives later in
     * onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_READ_CONTACTS, so callers must read
     * false as "retry later", not as "denied".
     */
    public boolean hasReadContactsPermission ()
    {
        // pre-23 the permission was granted on install
        if (Build.VERSION.SDK_INT < 23)
            return true;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            return false;
        }
    }

    /**
     * Same pattern as hasReadContactsPermission: false means a request was just issued, and
     * sendSms is resumed from onRequestPermissionsResult.
     */
    public boolean hasSendSmsPermission ()
    {
        // pre-23 the permission was granted on install
        if (Build.VERSION.SDK_INT < 23)
            return true;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.SEND_SMS},
                    MY_PERMISSIONS_REQUEST_SEND_SMS);
            return false;
        }
    }

    /**
     * Starts one ContactsFetcherTask per queued reference and empties the queue. Without
     * permission the references stay queued, and a grant from the prompt raised inside
     * hasReadContactsPermission leads back here.
     */
    private void fetchContacts()
    {
        if (hasReadContactsPermission())
        {
            synchronized (mContactsObjectReferences)
            {
                while (mContactsObjectReferences.size() > 0)
                {
                    final ContactsFetcherTask fetcher = new ContactsFetcherTask();
                    // Removing under the lock hands each reference to one task only; broadcasts
                    // arriving meanwhile wait for the lock and are picked up by their own
                    // fetchContacts call.
                    final Long objectRef = mContactsObjectReferences.remove(0);
                    fetcher.execute(objectRef);
                }
            }
        }
        else
        {
            Log.w(TAG, "No permission to fetch contacts. Autocomplete will be disabled");
        }
    }

    /**
     * Checks only for telephony hardware, not for the SEND_SMS permission.
     */
    public static boolean canSendSmsMessage()
    {
        return sInstance != null && sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }


    private void sendSms (SmsHelper sms)
    {
        // Hardware is checked first, so on a device without telephony the request is dropped
        // without being stored.
        if (!canSendSmsMessage())
        {
            Log.e(TAG, "This device cannot send SMS messages.");
            return;
        }

        // keep the request so it can be resumed or failed once the permission result arrives
        mSmsHelper = sms;

        // A false here leaves mSmsHelper set; onRequestPermissionsResult then either calls sendSms
        // again with it or reports UNAUTHORIZED.
        if (!hasSendSmsPermission())
        {
            Log.e(TAG, "App does not have permission to send SMS messages.");
            return;
        }

        // The outcome comes back asynchronously through the ACTION_SMS_SENT receiver registered in
        // onStart, which passes the result code to this same helper.
        mSmsHelper.sendSms(this);
    }

    /**
     * Runs ContactsHelper.fetchAll off the UI thread for each reference given; fetchContacts
     * passes one reference per task.
     */
    private class ContactsFetcherTask extends AsyncTask<Long, Void, Void>
    {
        @Override
        protected Void doInBackground(Long... params)
        {
            for (long objectReference : params)
            {
                ContactsHelper contactsHelper = new ContactsHelper(MainActivity.this, objectReference);
                contactsHelper.fetchAll();
            }

            return null;
        }
    }

    private final BroadcastReceiver mContactsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            synchronized (mContactsObjectReferences)
            {
                // A broadcast without the reference extra queues -1.
                mContactsObjectReferences.add(intent.getLongExtra(PropertyAccessor.FIELD_OBJECT_REFERENCE, -1));
            }

            // Posted to the UI thread because fetchContacts may call requestPermissions on the
            // activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchContacts();
                }
            });
        }
    };

    private final BroadcastReceiver mSmsSendRequestReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras give reference -1 and a null recipient or body, which are passed to
            // SmsHelper unchanged.
            sendSms(new SmsHelper(intent.getLongExtra(PropertyAccessor.FIELD_OBJECT_REFERENCE, -1),
                    intent.getStringExtra(SmsHelper.FIELD_SMS_RECIPIENT),
                    intent.getStringExtra(SmsHelper.FIELD_SMS_BODY)));
        }
    };

    /**
     * The adapter comes from init; the headset proxy and its chosen device come from
     * mBluetoothServiceListener. The device is only set after the headset, and both are cleared
     * together, so a non-null device implies a headset proxy.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothHeadset mBluetoothHeadset;

    /**
     * Callers check that a device is held before calling. Clearing the device afterwards makes the
     * next updateAudioRoute fall back to speakerphone or a wired headset.
     */
    private void disconnectBluetoothAudioIn()
    {
        Log.d(TAG, "Stopping bluetooth audio");

        mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
        mBluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);

        mBluetoothDevice = null;
        mBluetoothHeadset = null;
    }

    private void updateAudioRoute()
    {
        // Runs on the UI thread since callers include Bluetooth profile callbacks and broadcast
        // receivers, and setVolumeControlStream acts on the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run ()
            {
                Log.d(TAG, "updateAudioRoute()");

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                // Example: with no Bluetooth device and a wired headset plugged in,
                // setSpeakerphoneOn(false) leaves audio on the headset; with it unplugged, the
                // speakerphone is turned on.
                if (mBluetoothDevice == null)
                {
                    // default to speakerphone if no headset is connected
                    audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());

                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                }
                else
                {
                    // startVoiceRecognition opens the headset's audio link so its mic carries the
                    // input, and the volume keys then adjust the Bluetooth SCO stream.
                    boolean result = mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);

                    Log.d(TAG, "Routing audio in to bluetooth mic result: " + result);

                    setVolumeControlStream(AudioManager.STREAM_BLUETOOTH_SCO);
                }
            }
        });
    }

    /**
     * Receives the asynchronous result of getProfileProxy, which is requested from init, from
     * onStart and on a headset-connected broadcast.
     */
    private BluetoothProfile.ServiceListener mBluetoothServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected (int profile, BluetoothProfile proxy)
        {
            Log.d(TAG, "Bluetooth service connected.");

            mBluetoothHeadset = (BluetoothHeadset) proxy;

            final List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();

            if (devices.size() > 0)
            {
                // Only the first connected headset is used; with none, the proxy is kept but the
                // route is left unchanged.
                mBluetoothDevice = devices.get(0);

                // now we have a bluetooth device we can use it to reroute the audio
                updateAudioRoute();
            }
            else
            {
                Log.w(TAG, "can't find a bluetooth connected device.");
            }
        }

        @Override
        public void onServiceDisconnected (int profile)
        {
            Log.d(TAG, "Bluetooth service disconnected.");
            // Re-evaluates the route with whatever mBluetoothDevice currently holds.
            updateAudioRoute();
        }
    };

   /**
    * Registered only between onStart and onStop; turns Bluetooth headset connection changes and
    * wired plug events into route updates.
    */
   private final BroadcastReceiver mAudioUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
            {
                // A missing state yields -1, which matches no case; the intermediate connecting
                // and disconnecting states are ignored as well.
                final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

                switch (state)
                {
                    case BluetoothHeadset.STATE_CONNECTED:
                        if (mBluetoothAdapter != null)
                        {
                            // Asks for a fresh proxy so onServiceConnected can pick up the newly
                            // connected device and reroute.
                            mBluetoothAdapter.getProfileProxy(MainActivity.this, mBluetoothServiceListener,
                                                              BluetoothProfile.HEADSET);
                        }
                        break;


                    case BluetoothHeadset.STATE_DISCONNECTED:
                        // bluetooth is disconnected, stop using it
                        if (mBluetoothHeadset != null && mBluetoothDevice != null)
                        {
                            // Guarded so a disconnect event arriving with no chosen device does
                            // not touch the proxy.
                            disconnectBluetoothAudioIn();
                        }

                        // last resort, default to onboard speaker
                        updateAudioRoute();
                        break;
                }
            }
            else if (Intent.ACTION_HEADSET_PLUG.equals(action))
            {
                // if there is no bluetooth_sco connected route between mic and speaker automatically,
                // let's rever to the phone's mic and headset to be sure all is working as expected
                Log.d(TAG, "Headset plug change");
                updateAudioRoute();
            }
            else
            {
                Log.w(TAG, "[mAudioUpdateReceiver] Ignoring unknown action: " + action);
            }
        }
   };

    /**
     * Only losses are reported: a permanent or transient loss sets the OTHER_CALL property to "1",
     * and regaining focus sets nothing.
     */
    private final AudioManager.OnAudioFocusChangeListener mAfCallChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                // we (maybe) lost the call / call on hold
                Log.d(TAG, "AUDIOFOCUSCHANGE:  Another call is taking the audio focus");
                BaconInfo.getInstance().set(BaconInfo.PROPERTY_OTHER_CALL, "1");
            }
        }
    };

    /**
     * A distinct listener lets ABANDON_SFX release only the sound-effect request, since
     * abandonAudioFocus matches the request by its listener.
     */
    private final AudioManager.OnAudioFocusChangeListener mAfSfxChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Applies one AttentionFocusRequest taken from the intent extra. Call focus takes a permanent
     * gain on the voice-call stream, keeps the screen on and blocks process exit in onDestroy;
     * effect focus takes a transient, duckable gain. The result starts as FAILED, so the default
     * branch logs "failed".
     */
    private void processAttentionFocusRequest (Intent intent)
    {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        final BaconInfo.AttentionFocusRequest afReq = (BaconInfo.AttentionFocusRequest) intent.
                getSerializableExtra(BaconInfo.FIELD_ATTENTION_FOCUS_REQUEST);
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        switch (afReq)
        {
            case GAIN_CALL:
                result = audioManager.requestAudioFocus(mAfCallChangeListener, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
                updateAudioRoute();
                // do not lock the phone when in a call
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mShouldExit = false;
                Log.d(TAG, "gainAttentionFocus for call");
                break;

            case ABANDON_CALL:
                result = audioManager.abandonAudioFocus(mAfCallChangeListener);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mShouldExit = true;
                Log.d(TAG, "abandonAttentionFocus for call");
                break;

            case GAIN_SFX:
                result = audioManager.requestAudioFocus(mAfSfxChangeListener, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                updateAudioRoute();
                Log.d(TAG, "gainAttentionFocus for sfx");
                break;

            case ABANDON_SFX:
                result = audioManager.abandonAudioFocus(mAfSfxChangeListener);
                Log.d(TAG, "abandonAttentionFocus for sfx");
                break;

            default:
                Log.w(TAG, "unknown audio request");
                break;
        }

        Log.d(TAG, (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "granted" : "failed");

    }

    /**
     * Registered only between onResume and onPause, so focus requests sent while the activity is
     * paused are not processed.
     */
    private final BroadcastReceiver mAttentionFocusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (BaconInfo.ACTION_ATTENTION_FOCUS.equals(action))
            {
                processAttentionFocusRequest(intent);
            }
            else
            {
                Log.w(TAG, "[mAttentionFocusReceiver] Ignoring unknown action: " + action);
            }
        }
    };

    /**
     * Has two paths. A launch through the app's URL scheme hands off to BeamService and finishes
     * at once. A normal launch records sInstance, asks for any missing CAMERA and RECORD_AUDIO
     * permissions, and runs init either now or from onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String[] permissions = {android.Manifest.permission.CAMERA,
                                      android.Manifest.permission.RECORD_AUDIO};
        ArrayList <String> permissionsNeeded = new ArrayList<String> ();

        Intent intent = getIntent();

        if (getString(R.string.intent_scheme).equals(intent.getScheme()))
        {
            // Loaded and initialized synchronously here, so both are done before the activity
            // finishes and the service is started.
            System.loadLibrary("beam");
            initializeAndroidGlobals(false);

            Log.i(TAG, "Launched via intent, relaunching using launcher");
            // Stops onDestroy, which the finish below triggers, from calling System.exit.
            mShouldExit = false;

            finish();

            Intent serviceIntent = new Intent(this, BeamService.class);
            serviceIntent.setAction(BeamService.ACTION_CALL_RELAUNCH_MAIN_ACTIVITY);
            startService(serviceIntent);

            return;
        }

        sInstance = this;

        // request permissions dinamically -- Android 6.xx
        if (Build.VERSION.SDK_INT >= 23)
        {
            // check permissions
            for (String p : permissions)
            {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                {
                    permissionsNeeded.add(p);
                }
            }
        }

        // Always empty below API 23, where permissions are granted at install, so init runs at
        // once.
        if (permissionsNeeded.size() != 0)
        {
            // toArray returns a new array when the list holds more than one entry, so this size-1
            // array only fixes the element type.
            String [] permForRequest = new String[1];
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(permForRequest), MY_PERMISSIONS_REQUEST_INIT);
        }
        else
        {
            init();
        }
    }

    /**
     * Second half of startup, reached from onCreate or from the INIT permission result whether or
     * not the permissions were granted.
     */
    void init()
    {

        System.loadLibrary("beam");
        initializeAndroidGlobals(true);
        startService(new Intent(this, CleanupService.class));

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // initialize preferences (if they haven't been already)
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

        // When Play services are missing but repairable, a dialog is shown and startup continues;
        // on an unsupported device the activity finishes. The Bluetooth setup below still runs in
        // both cases.
        if (checkPlayServices())
        {
            Log.i(TAG, "Play services found. will get GCM registration id once c++ app starts");

            // update the security provider on pre-Lollipop devices
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    // Failures are only printed, and startup continues with the existing security
                    // provider.
                    ProviderInstaller.installIfNeeded(getApplicationContext());
                } catch (GooglePlayServicesRepairableException re) {
                    re.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException nae) {
                    nae.printStackTrace();
                }
            }
        }
        else
        {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }

        // init bluetooth service
        mBluetoothAdapter = (Build.VERSION.SDK_INT <= 17) ? BluetoothAdapter.getDefaultAdapter()
                : ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // BluetoothManager exists from API 18, hence the fallback above for API 17 and lower; null
        // here means the device has no Bluetooth.
        if (mBluetoothAdapter == null)
        {
            Log.w(TAG, "Bluetooth not supported on this device.");
        }
        else
        {
            // Establish connection to the proxy. Start receive news about bluetooth status
            mBluetoothAdapter.getProfileProxy(this, mBluetoothServiceListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * With async true, the native globals are set up on the shared thread pool so the UI thread is
     * not blocked; the relaunch path passes false.
     */
    void initializeAndroidGlobals(boolean async)
    {
        if(async) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Beam.initializeAndroidGlobals(MainActivity.this);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
        {
            Beam.initializeAndroidGlobals(this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAttentionFocusReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // listen for attention focus requests from the C++ side
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BaconInfo.ACTION_ATTENTION_FOCUS);
        LocalBroadcastManager.getInstance(this).registerReceiver(mAttentionFocusReceiver, intentFilter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // register receive headset profile connection update
        IntentFilter connections = new IntentFilter();
        connections.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        connections.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mAudioUpdateReceiver, connections);

        // check reroute audio - a2dp for speaker or external headphones
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // If audio is already on Bluetooth when the activity starts, the headset proxy is
        // requested again so its device is picked up.
        if (am.isBluetoothA2dpOn() && mBluetoothAdapter != null)
        {
            mBluetoothAdapter.getProfileProxy(this, mBluetoothServiceListener, BluetoothProfile.HEADSET);
        }

        final IntentFilter contactsFilter = new IntentFilter ();
        contactsFilter.addAction(ContactsHelper.ACTION_FETCH_CONTACTS);
        // These local receivers are unregistered in onStop, so each start holds one registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mContactsReceiver, contactsFilter);

        final IntentFilter smsSendRequestFilter = new IntentFilter ();
        smsSendRequestFilter.addAction(SmsHelper.ACTION_SEND_SMS);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSmsSendRequestReceiver, smsSendRequestFilter);

        // Gets the send result of the SMS through getResultCode and forwards it once to the
        // pending helper. The helper is then cleared so a later broadcast is not reported twice.
        registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final int result = getResultCode();
                if (mSmsHelper != null)
                {
                    mSmsHelper.onSmsSent(result);
                    mSmsHelper = null;
                }
                else
                    Log.w(TAG, "Null SMS helper. SMS result code was " + result + " but it can't be sent back to the C++ app");
            }

        }, new IntentFilter(SmsHelper.ACTION_SMS_SENT));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unregisterReceiver(mAudioUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mContactsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSmsSendRequestReceiver);

        // A non-null device implies a headset proxy, so checking the device alone is enough here.
        if (mBluetoothDevice != null)
        {
            disconnectBluetoothAudioIn();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Clear before super so the static helpers stop using the dying activity, unless another
        // activity is already the live one.
        if (sInstance == this)
            sInstance = null;
        super.onDestroy();
        // Ends the process after the activity is destroyed, except while a call holds focus or
        // after the relaunch hand-off.
        if(mShouldExit)
            System.exit(0);
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * resolution dialog tagged with PLAY_SERVICES_RESOLUTION_REQUEST; any other error finishes the
     * activity.
     */
    private boolean checkPlayServices()
    {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_INIT:
                // init runs whether or not the user granted CAMERA and RECORD_AUDIO.
                init();
                break;
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Drains the references that were queued while the permission was pending.
                    fetchContacts();
                }
                else
                {
                    Log.w(TAG, "Permission to read contacts denied - Autocomplete in Invite page will be disabled");
                }
                break;
            case MY_PERMISSIONS_REQUEST_SEND_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Resumes the parked request; sendSms checks the permission again, and this
                    // time the check passes.
                    sendSms(mSmsHelper);
                }
                else
                {
                    Log.w(TAG, "Permission to send SMS denied - Won't be able to send invite using SMS");

                    if (mSmsHelper != null)
                    {
                        // Reports UNAUTHORIZED so the native caller is not left waiting.
                        mSmsHelper.onSmsSent(SmsHelper.UNAUTHORIZED);
                        mSmsHelper = null;
                    }
                }
                break;
            default:
                Log.w(TAG, "Unknown request permission code received: " + requestCode);
                break;
        }
    }
}
