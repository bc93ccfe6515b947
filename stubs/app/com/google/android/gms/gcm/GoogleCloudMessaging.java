// Stand-in for play-services-gcm (not served), with only the members GcmInfo calls. The push
// service behind it is not rebuilt: register hands out a new registration id for the sender on
// this device, unregister drops it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private static GoogleCloudMessaging sInstance;

    private String mRegistrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging();
        return sInstance;
    }

    public synchronized String register(String senderId) throws IOException
    {
        // Never throws; the real register can throw IOException.
        mRegistrationId = senderId + ":" + UUID.randomUUID();
        return mRegistrationId;
    }

    public synchronized void unregister() throws IOException
    {
        mRegistrationId = null;
    }
}
