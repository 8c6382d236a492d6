package com.obrazo.sdk.workers;

import android.content.Context;

/**
 * Entry point of the SDK: holds the application context the SDK works with.
 */
public class TrackingManager {

    private static Context context;

    /**
     * Called by the application before any screen opens, so FirstLaunch, the database and the
     * preferences can reach the context.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
