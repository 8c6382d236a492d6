/*
 * Measures this app's own traffic as the difference between the per-UID byte counters now and at
 * setupTracking, which must run first.
 */
package com.obrazo.sdk.utils;

import android.net.TrafficStats;
import android.os.Process;

/**
 * Bytes this app sent and received since setupTracking.
 */
public class TrafficObserver {
    private long txStart;
    private long rxStart;

    public void setupTracking() {
        txStart = TrafficStats.getUidTxBytes(Process.myUid());
        rxStart = TrafficStats.getUidRxBytes(Process.myUid());
    }

    public long getBytesSent() {
        // Clamped at zero, so a counter that drops below its start value reports 0.
        return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()) - txStart);
    }

    public long getBytesReceived() {
        return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()) - rxStart);
    }
}
