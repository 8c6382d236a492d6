/*
 * Reads and writes two timestamps in the private "sdk_storage" preferences through one shared
 * instance.
 */
package com.obrazo.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrazo.sdk.workers.TrackingManager;

/**
 * Times of the last settings refresh and the last connection measurement, in ms, kept across
 * restarts.
 */
public class Storage {

    private static final Storage instance = new Storage();

    public static Storage getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // The preferences are looked up on every call through TrackingManager's context, so that
        // context must exist before any getter or setter runs.
        return TrackingManager.getContext().getSharedPreferences("sdk_storage", Context.MODE_PRIVATE);
    }

    public long getSettingsRefreshTime() {
        // A value of 0 means the timestamp was never written.
        return prefs().getLong("settings_refresh_time", 0);
    }

    public void setSettingsRefreshTime(long time) {
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // following getter already sees it.
        prefs().edit().putLong("settings_refresh_time", time).apply();
    }

    public long getConnectionTimestamp() {
        return prefs().getLong("connection_timestamp", 0);
    }

    public void setConnectionTimestamp(long time) {
        prefs().edit().putLong("connection_timestamp", time).apply();
    }
}
