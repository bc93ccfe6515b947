package com.mivedor.beam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivedor.util.NotificationHelper;

// Runs beside the app so that its notifications go when its task is removed.

public class CleanupService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after a kill; the service only needs to exist to receive onTaskRemoved.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task from recents.
        NotificationHelper.getInstance().closeAll(this);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
