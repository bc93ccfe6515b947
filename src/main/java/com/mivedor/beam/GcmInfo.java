/*
 * Keeps this app's GCM state in default SharedPreferences under keys taken from string resources:
 * the registration id with the app version it was made for, the config token and the lobby
 * address. A static block registers getters and setters with PropertyAccessor, so other code
 * reaches this data by property name through the lazily created singleton. Reading the
 * registration id starts a background registration when the id is missing or outdated, and
 * mRegistrationPending lets only one run at a time. The lobby address picks the GCM project id and
 * the port suffix, and native-token values become local broadcasts.
 */
package com.mivedor.beam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivedor.util.Log;
import com.mivedor.util.PropertyAccessor;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

// Provides data required in the GCM protocol
public class GcmInfo {
    private static String TAG = GcmInfo.class.getName();

    private SharedPreferences mPreferences;
    private Context mContext;
    private GoogleCloudMessaging mGcm;
    private Resources mResources;
    /**
     * Set by compareAndSet in getRegistrationId before a registration task starts, and cleared in
     * that task's onPostExecute. This way, repeated reads during a registration start no second
     * one.
     */
    private AtomicBoolean mRegistrationPending; // Only set this to true when registration is definitely pending.

    public static final String PROPERTY_CONFIGTOKEN = "CONFIGTOKEN";
    public static final String PROPERTY_DEVICEHASH = "DEVICEHASH";
    public static final String PROPERTY_DEVICEKEY = "DEVICEKEY";
    public static final String PROPERTY_LOBBYADDRESS = "LOBBYADDRESS";
    public static final String PROPERTY_NATIVETOKEN = "NATIVETOKEN";
    public static final String PROPERTY_GCMPROJECTID = "GCMPROJECTID";

    /**
     * The only values the NATIVETOKEN setter acts on. Each maps to the ACTION_GOOGLE_ constant
     * with the same verb.
     */
    public static final String VALUE_OBTAIN_NATIVE_TOKEN   = "OBTAIN_NATIVE_TOKEN";
    public static final String VALUE_RELEASE_NATIVE_TOKEN  = "RELEASE_NATIVE_TOKEN";
    public static final String VALUE_REVOKE_NATIVE_TOKEN   = "REVOKE_NATIVE_TOKEN";

    public static final String ACTION_GOOGLE_OBTAIN  = "action_google_obtain";
    public static final String ACTION_GOOGLE_RELEASE = "action_google_release";
    public static final String ACTION_GOOGLE_REVOKE  = "action_google_revoke";
    public static final String ACTION_GOOGLE_OFFLINE = "action_google_offline";

    // Convenience functions for string preferences (from resource ids)
    String getPrefString(int keyid, int defaultid) {
        // Both the key and the default come from string resources, so the key text matches the one
        // the setters below write with.
        return mPreferences.getString(mResources.getString(keyid), mResources.getString(defaultid));
    }

    // Convenience functions for integer preferences (from resource ids)
    int getPrefInt(int keyid, int defaultid) {
        // The default is a string resource parsed with Integer.parseInt, which throws
        // NumberFormatException if it is not a number.
        return mPreferences.getInt(mResources.getString(keyid), Integer.parseInt(mResources.getString(defaultid)));
    }

    private static GcmInfo sInstance = null;

    /**
     * Synchronized so concurrent callers cannot create two instances. The constructor needs
     * App.getInstance() to already return a context.
     */
    public static synchronized GcmInfo getInstance() {
        if (sInstance == null)
            sInstance = new GcmInfo();
        return sInstance;
    }

    static {
        // Register the property getters and setters served by this class

        PropertyAccessor.registerGetter(PROPERTY_CONFIGTOKEN, new PropertyAccessor.GetCommand() {
            @Override
            public String run() {
                return GcmInfo.getInstance().getConfigToken();
            }
        });
        // The device key is the GCM registration id, so reading it may start a registration and
        // return an empty string for now.
        PropertyAccessor.registerGetter(PROPERTY_DEVICEKEY, new PropertyAccessor.GetCommand() {
            @Override
            public String run() {
                return GcmInfo.getInstance().getRegistrationId();
            }
        });
        PropertyAccessor.registerGetter(PROPERTY_DEVICEHASH, new PropertyAccessor.GetCommand() {
            @Override
            public String run() {
                return GcmInfo.getInstance().getDeviceHash();
            }
        });
        PropertyAccessor.registerGetter(PROPERTY_GCMPROJECTID, new PropertyAccessor.GetCommand() {
            @Override
            public String run() {
                return GcmInfo.getInstance().getGcmProjectId();
            }
        });
        // Setters return 0 whatever the value. The config token and lobby address are stored,
        // while the native token value is not stored but turned into a broadcast.
        PropertyAccessor.registerSetter(PROPERTY_CONFIGTOKEN, new PropertyAccessor.SetCommand() {
            @Override
            public int run(String value) {
                GcmInfo.getInstance().setConfigToken(value);
                return 0;
            }
        });
        PropertyAccessor.registerSetter(PROPERTY_LOBBYADDRESS, new PropertyAccessor.SetCommand() {
            @Override
            public int run(String value) {
                GcmInfo.getInstance().setLobbyAddress(value);
                return 0;
            }
        });
        PropertyAccessor.registerSetter(PROPERTY_NATIVETOKEN, new PropertyAccessor.SetCommand() {
            @Override
            public int run(String value) {
                GcmInfo.getInstance().initiateNativeTokenProcedure(value);
                return 0;
            }
        });
    }

    private GcmInfo() {
        mContext = App.getInstance();
        mRegistrationPending = new AtomicBoolean(false);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mResources = mContext.getResources();
    }

    // Get the GCM registration ID for this device.
    public String getRegistrationId() {

        // An empty string here means no id yet. One background registration is started, and
        // callers get an empty string until that task stores an id.
        String registrationId = getPrefString(R.string.gcm_registration_id, R.string.default_gcm_registration_id);
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            if (mRegistrationPending.compareAndSet(false, true)) {
                registerInBackground(false);
            }
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = getPrefInt(R.string.gcm_app_version, R.string.default_gcm_app_version);
        int currentVersion = getAppVersion();
        // Example: the id was saved at versionCode 3 and the app is now at 4. The stored id is not
        // returned, a registration that first unregisters is started, and an empty string comes
        // back until storeRegistrationId saves the new id with 4.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            if (mRegistrationPending.compareAndSet(false, true)) {
                registerInBackground(true);
            }
            return "";
        }
        return registrationId;
    }

    // Get the device hash that is sent to the network as an identifier
    public String getDeviceHash() {
        try {
            MessageDigest digest;

            // SHA-1 runs over the ANDROID_ID bytes and then the Build.SERIAL bytes, and swapping
            // the two updates would give a different hash. The 20-byte digest becomes a
            // 28-character Base64 string with no line breaks.
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();

            // Put the device identifiers into the digest
            digest.update(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
            digest.update(android.os.Build.SERIAL.getBytes());

            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty hash is returned if SHA-1 is unavailable.
            return "";
        }
    }

    // Get application version - used to check if this device's GCM registration is still valid.
    int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // getRegistrationId compares this versionCode with the one saved next to the id.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getGcmProjectId() {
        // Pick the GCM project that matches the configured lobby

        int project_id_resource;

        // With no lobby saved, the prod address is used. Any address that matches neither the prod
        // nor the staging resource selects the dev project; for example, a saved staging address
        // gives gcm_project_id_staging.
        String lobby = getPrefString(R.string.gcm_lobby_address, R.string.lobby_address_prod);
        if (mResources.getString(R.string.lobby_address_prod).equals(lobby)) {
            project_id_resource= R.string.gcm_project_id_prod;
        }
        else if (mResources.getString(R.string.lobby_address_staging).equals(lobby)) {
            project_id_resource= R.string.gcm_project_id_staging;
        }
        else {
            project_id_resource= R.string.gcm_project_id_dev;
        }

        String projectId = mResources.getString(project_id_resource);
        Log.d(TAG, "lobby=" + lobby + ", project_id=" + projectId);
        return projectId;
    }

    public String getClientId() {
        return mResources.getString(R.string.google_service_account);
    }

    // Register for GCM on a background task.
    private void registerInBackground(final boolean doUnregisterFirst) {
        // Runs on a background thread, where the blocking register and unregister calls are made.
        // mGcm is created on first use.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    String gcmProjectId = getGcmProjectId();
                    // An empty project id skips registration, but onPostExecute still clears the
                    // pending flag so a later read can try again.
                    if (gcmProjectId.isEmpty()) {
                        msg = "Google API project id not found: can't perform GCM registration";
                    }
                    else {
                        if (doUnregisterFirst) {
                            // Used when the app version changed, so the old registration is given
                            // up before a new one is requested.
                            mGcm.unregister();
                        }
                        String regid = mGcm.register(gcmProjectId);
                        msg = "Device registered, registration ID=" + regid;
                        // Saving the id together with the current versionCode is what lets
                        // getRegistrationId pass both of its checks afterwards.
                        storeRegistrationId(mContext, regid);
                    }
                } catch (IOException ex) {
                    // On IOException the preferences stay unchanged and the error is logged.
                    msg = "Error :" + ex.getMessage();
                    Log.w(TAG, msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after every outcome (success, empty project id or
                // IOException), so the next getRegistrationId can start a new attempt if one is
                // still needed.
                mRegistrationPending.set(false);
            }
        }.execute(null, null, null);
    }

    /**
     * Removes only the id, not the saved version. The next getRegistrationId sees an empty id and
     * starts a registration.
     */
    private void removeRegistrationId() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(mResources.getString(R.string.gcm_registration_id));
        editor.commit();
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The id and its versionCode are written in one commit, so they are saved together before
        // the task finishes.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mResources.getString(R.string.gcm_registration_id), regId);
        editor.putInt(mResources.getString(R.string.gcm_app_version), appVersion);
        editor.commit();
    }

    public String getConfigToken() {
        return getPrefString(R.string.gcm_configtoken, R.string.default_gcm_configtoken);
    }

    public void setConfigToken(String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mResources.getString(R.string.gcm_configtoken), value);
        editor.commit();
    }

    public String getLobbyAddress() {
        return getPrefString(R.string.gcm_lobby_address, R.string.lobby_address_prod);
    }

    public String getLobbyPortString() {
        // Port suffix for the dev server; empty for the prod and staging lobbies.
        String lobby_address = getLobbyAddress();

        // Example: a saved address matching neither prod nor staging returns a colon followed by
        // the lobby_port_dev resource, while prod or staging returns an empty string.
        boolean isdevelopment = (!mResources.getString(R.string.lobby_address_prod).equals(lobby_address)
                && !mResources.getString(R.string.lobby_address_staging).equals(lobby_address));
        if (isdevelopment) {
            return ":" + mResources.getString(R.string.lobby_port_dev);
        }
        else {
            return "";
        }
    }

    public void setLobbyAddress(String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mResources.getString(R.string.gcm_lobby_address), value);
        editor.commit();
        // An empty address clears the registration id and starts no registration.
        if (value.isEmpty()) {
            removeRegistrationId();
        }
        else {
            // Called only to start a registration if the id is missing or outdated. The new
            // address was committed above, so a registration started here picks the project for
            // the new lobby.
            String registration_id = getRegistrationId();
            Log.i(TAG, "got lobby address: " + value + ", GCM_registration_id empty=" + registration_id.isEmpty());
        }
    }

    public void initiateNativeTokenProcedure(String value) {
        String action;

        // A null or unknown value is logged and ignored, since equals on the constants returns
        // false for null.
        if (VALUE_OBTAIN_NATIVE_TOKEN.equals(value)) {
            action = GcmInfo.ACTION_GOOGLE_OBTAIN;
        }
        else if (VALUE_RELEASE_NATIVE_TOKEN.equals(value)) {
            action = GcmInfo.ACTION_GOOGLE_RELEASE;
        }
        else if (VALUE_REVOKE_NATIVE_TOKEN.equals(value)) {
            action = GcmInfo.ACTION_GOOGLE_REVOKE;
        }
        else {
            Log.w(TAG, "[initiateNativeTokenProcedure] unknown value: " + value);
            return;
        }
        // Sent only within this app through LocalBroadcastManager, to receivers registered for the
        // action.
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
