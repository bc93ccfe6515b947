/*
 * Mirrors a set of named properties reported by native code into the default shared preferences,
 * and turns count changes of two of them into local attention-focus broadcasts.
 * getInstance(Context) creates the one instance and sets the static context and preferences that
 * every other method relies on, so that overload must run before getInstance() or any callback.
 * initBaconPropertiesMonitor asks the native side to watch every key in cbs. propertyChanged
 * compares each new value with the stored one, runs that key's callback if it has one, then stores
 * the new value. set writes values back through the native setter.
 */
package com.mivedor.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class BaconInfo
{
    /**
     * Receives a monitored property with its previously stored value and its new value; for the
     * two counting keys both must be decimal integers.
     */
    interface Callback
    {
        void run(String property, String oldValue, String value);
    }

    private static final Object mInstanceLock = new Object();
    private static BaconInfo sInstance = null;

    private static String TAG = BaconInfo.class.getName();
    private static Context mContext;
    private static SharedPreferences mPreferences;

    private static final String PROPERTY_SESSION_IN_PROGRESS = "stats/num_sessions_in_progress";
    private static final String PROPERTY_NUM_SOUND_PLAYING   = "media/devices/audio/output/num_sounds_playing";

    public static final String PROPERTY_OTHER_CALL           = "gui/other_call";
    public static final String PROPERTY_IGNORE_BAD_CERT      = "net/ignore_bad_cert";
    public static final String PROPERTY_SHOW_CALL_ANSWER     = "prefs/ui/show_toasts/session_answer";

    public static final String FIELD_ATTENTION_FOCUS_REQUEST = "attention_focus_request";
    public static final String ACTION_ATTENTION_FOCUS        = "action_attention_focus";

    public enum AttentionFocusRequest
    {
        GAIN_CALL,
        ABANDON_CALL,
        GAIN_SFX,
        ABANDON_SFX
    }

    /**
     * Its keys are the only properties propertyChanged stores; a null value means the key is
     * monitored and saved but has no callback.
     */
    private static final Map<String, Callback> cbs = new HashMap<String, Callback>();

    static
    {
        cbs.put(PROPERTY_SESSION_IN_PROGRESS, new Callback()
                {
                    @Override
                    public void run(String property, String oldValue, String value)
                    {
                        // Only changes that cross zero produce a request: 0 to 2 sends GAIN_CALL,
                        // 2 to 1 sends nothing, 1 to 0 sends ABANDON_CALL. A non-numeric value
                        // makes parseInt throw NumberFormatException.
                        int valOld = Integer.parseInt(oldValue);
                        int valNew = Integer.parseInt(value);
                        AttentionFocusRequest rq = null;
                        if (valOld == 0 && valNew > 0)
                        {
                            rq = AttentionFocusRequest.GAIN_CALL;
                        }
                        else if (valOld > 0 && valNew == 0)
                        {
                            rq = AttentionFocusRequest.ABANDON_CALL;
                        }

                        if (rq != null)
                        {
                            // Broadcast focus change intent
                            Intent focusIntent = new Intent(ACTION_ATTENTION_FOCUS);
                            focusIntent.putExtra(FIELD_ATTENTION_FOCUS_REQUEST, rq);
                            // Uses the static context, which is null until getInstance(Context)
                            // has built the instance.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(focusIntent);
                        }
                    }
                }
        );

        cbs.put(PROPERTY_NUM_SOUND_PLAYING, new Callback()
                {
                    @Override
                    public void run(String property, String oldValue, String value)
                    {
                        // Same zero-crossing check as the session counter, but for sound playback,
                        // giving GAIN_SFX or ABANDON_SFX.
                        int valOld = Integer.parseInt(oldValue);
                        int valNew = Integer.parseInt(value);
                        AttentionFocusRequest rq = null;
                        if (valOld == 0 && valNew > 0)
                        {
                            rq = AttentionFocusRequest.GAIN_SFX;
                        }
                        else if (valOld > 0 && valNew == 0)
                        {
                            rq = AttentionFocusRequest.ABANDON_SFX;
                        }

                        if (rq != null)
                        {
                            // Broadcast focus change intent
                            Intent focusIntent = new Intent(ACTION_ATTENTION_FOCUS);
                            focusIntent.putExtra(FIELD_ATTENTION_FOCUS_REQUEST, rq);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(focusIntent);
                        }
                    }
                }
        );

        cbs.put(PROPERTY_IGNORE_BAD_CERT, null);
        cbs.put(PROPERTY_SHOW_CALL_ANSWER, null);
    }

    /**
     * Throws rather than creating the instance, because construction needs a context; the overload
     * taking a Context must have been called first.
     */
    public static BaconInfo getInstance()
    {
        BaconInfo baconInfo = null;

        synchronized (mInstanceLock)
        {
            if (sInstance != null)
            {
                baconInfo = sInstance;
            }
            else
            {
                throw new RuntimeException("Getting instance without providing context when instance doesnt exist yet");
            }
        }

        return baconInfo;
    }

    /**
     * Creates the single instance under the lock on the first call; later calls ignore ctx and
     * return the existing instance.
     */
    public static BaconInfo getInstance(Context ctx)
    {
        BaconInfo baconInfo = null;

        synchronized (mInstanceLock)
        {
            if (sInstance != null)
            {
                baconInfo = sInstance;
            }
            else
            {
                sInstance = new BaconInfo(ctx);
                baconInfo = sInstance;
            }
        }

        return baconInfo;
    }

    private BaconInfo(Context ctx)
    {
        mContext = ctx;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Registers every key of cbs with the native monitor, including keys whose callback is null.
     */
    public void initBaconPropertiesMonitor()
    {
        for (String key : cbs.keySet())
            addBaconPropertyMonitor(key);
    }

    public void propertyChanged(String property, String value)
    {
        if (cbs.containsKey(property))
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            // The callback runs only when a previous value is stored, so the first value ever seen
            // for a key (for example a session count of 1) sends no broadcast and only seeds the
            // stored value.
            if (mPreferences.contains(property))
            {
                final String valueOld = mPreferences.getString(property, "");

                final Callback cb = cbs.get(property);
                if (cb != null)
                    cb.run(property, valueOld, value);
            }
            editor.putString(property, value);
            // commit writes synchronously, so the stored value is current before the next change
            // is compared against it.
            editor.commit();
        }
    }

    private static native int setBaconPropertyValue(String property, String  value);
    private static native String getBaconPropertyValue(String property);
    private static native void addBaconPropertyMonitor(String property);

    public int set(@NonNull String property, @NonNull String value)
    {
        return setBaconPropertyValue(property, value);
    }
}
