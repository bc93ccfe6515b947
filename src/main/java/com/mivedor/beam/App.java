package com.mivedor.beam;

import android.app.Application;

public class App extends Application {
    private static App sInstance;

    /**
     * Returns null until onCreate has run; after that it holds the one process-wide instance.
     */
    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Loading GcmInfo registers its properties, which the call service reads even when
        // MainActivity never ran.
        GcmInfo.getInstance();
    }
}
