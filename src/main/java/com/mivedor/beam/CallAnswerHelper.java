package com.mivedor.beam;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivedor.util.BaconInfo;
import com.mivedor.util.Log;

// Sends the user's answer to an incoming call to the server that announced it, then runs onDone.

public class CallAnswerHelper {
    public static final String TAG = CallAnswerHelper.class.getName();

    private final Context mContext;
    private final Intent mIntent;
    /**
     * Not final, because close() clears it.
     */
    private Runnable mOnDone;

    public CallAnswerHelper(Context context, Intent intent, Runnable onDone) {
        mContext = context;
        mIntent = intent;
        mOnDone = onDone;
    }

    /**
     * Sends on a pool thread and runs onDone on the main thread; after close() the response is
     * still sent but onDone is skipped.
     */
    public void sendResponse(final boolean accepted) {
        // The native side keeps its ignore-bad-certificate setting in the default preferences.
        final boolean allowBadCerts = "1".equals(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(BaconInfo.PROPERTY_IGNORE_BAD_CERT, "0"));
        // THREAD_POOL_EXECUTOR keeps the request from queuing behind other AsyncTasks on the
        // serial executor.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return CallAuthorization.sendCallAuthResponse(mIntent.getStringExtra("servername"),
                        mIntent.getStringExtra("callid"),
                        accepted ? CallAuthorization.CallAuthorizationResult.ACCEPTED
                                 : CallAuthorization.CallAuthorizationResult.REJECTED,
                        mIntent.getStringExtra("sessiontoken"), allowBadCerts);
            }

            @Override
            protected void onPostExecute(Integer status) {
                Log.i(TAG, "Call authorization response sent, status=" + status);
                // mOnDone is null after close(), so a response that arrives late does nothing
                // more.
                if (mOnDone != null)
                    mOnDone.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // A closed helper no longer calls back into its service.
    public void close() {
        mOnDone = null;
    }
}
