/*
 * Asks TrackingManager for its context on every call and passes it to SDKRoomDatabase.getDatabase.
 * Any exception there is swallowed, so callers only ever see null.
 */
package com.obrazo.sdk.database;

import com.obrazo.sdk.workers.TrackingManager;

/**
 * Hands out the process-wide database, opened from the SDK's application context.
 */
public class DatabaseClient {

    /**
     * Null before TrackingManager has a context, or when the database cannot be opened.
     */
    public static SDKRoomDatabase getAppDatabase() {
        if (TrackingManager.getContext() == null) return null;
        try {
            return SDKRoomDatabase.getDatabase(TrackingManager.getContext());
        } catch (Exception e) {
            return null;
        }
    }
}
