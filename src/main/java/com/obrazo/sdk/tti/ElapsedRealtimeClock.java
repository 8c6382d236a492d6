package com.obrazo.sdk.tti;

import android.os.SystemClock;

/**
 * Reads the elapsed realtime of the system.
 */
class ElapsedRealtimeClock implements TimeSource {

    @Override
    public long getCurrentTimeMillis() {
        // Counts from boot including deep sleep, unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }
}
