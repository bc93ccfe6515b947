package com.mivedor.beam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Relaunches MainActivity in its own task, as the launcher would, after a start through the URI scheme.

public class BeamService extends Service {
    public static final String ACTION_CALL_RELAUNCH_MAIN_ACTIVITY = "com.mivedor.beam.action_call_relaunch_main_activity";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action only stops the service; START_NOT_STICKY keeps it from being restarted
        // with a null intent, which would throw here.
        if (ACTION_CALL_RELAUNCH_MAIN_ACTIVITY.equals(intent.getAction())) {
            startActivity(new Intent(this, MainActivity.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // stopSelf(startId) stops only if no later start has arrived, so a relaunch still in
        // flight is not cut off.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
