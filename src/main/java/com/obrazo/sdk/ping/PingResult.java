/*
 * Holds one ping's target and round trip time, both fixed when it is built.
 */
package com.obrazo.sdk.ping;

import java.net.InetAddress;

/**
 * Outcome of one ping: the round trip in ms, or 0 or less when no reply came.
 */
public class PingResult {
    public final InetAddress address;
    private final float timeTaken;

    public PingResult(InetAddress address, float timeTaken) {
        this.address = address;
        this.timeTaken = timeTaken;
    }

    public float getTimeTaken() {
        return timeTaken;
    }
}
