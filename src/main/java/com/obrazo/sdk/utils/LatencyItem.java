/*
 * Pairs a latency value with the code of the method that measured it; both are 0 until set.
 */
package com.obrazo.sdk.utils;

/**
 * A latency in ms with the way it was measured (1 ICMP ping, 2 system ping).
 */
public class LatencyItem {
    private int latency;
    private int latencyType;

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getLatencyType() {
        return latencyType;
    }

    public void setLatencyType(int latencyType) {
        this.latencyType = latencyType;
    }
}
