/*
 * Pings through a small builder. onAddress picks the target, and setTimeOutMillis can replace the
 * 1000 ms default. doPing then blocks until the probe answers or times out.
 */
package com.obrazo.sdk.ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Synchronous reachability ping of one address: an ICMP echo where the process may send one,
 * else a TCP probe, timed in ms.
 */
public class Ping {
    private final InetAddress address;
    private int timeOutMillis = 1000;

    private Ping(InetAddress address) {
        this.address = address;
    }

    public static Ping onAddress(InetAddress address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public PingResult doPing() throws UnknownHostException {
        // Checking before timing means a null target fails as UnknownHostException rather than as
        // a NullPointerException.
        if (address == null) throw new UnknownHostException("no address");
        long start = System.nanoTime();
        try {
            if (address.isReachable(timeOutMillis)) {
                // Times are whole milliseconds at least, so a reply under 1 ms counts as 1 ms.
                return new PingResult(address, Math.max((System.nanoTime() - start) / 1e6f, 1f));
            }
        } catch (IOException ignored) {
        }
        // No reply and an IOException both give 0, which PingResult counts as no reply.
        return new PingResult(address, 0);
    }
}
