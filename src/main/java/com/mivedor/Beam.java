package com.mivedor;

import android.content.Context;

import com.mivedor.util.BaconInfo;

/**
 * Java half of the native program's setup: gives the property monitor its context and registers
 * the monitored keys with the native side.
 */
public class Beam
{
    /**
     * Passes the application context, so no activity is handed to the singleton.
     */
    public static void initializeAndroidGlobals(Context context)
    {
        BaconInfo.getInstance(context.getApplicationContext()).initBaconPropertiesMonitor();
    }
}
