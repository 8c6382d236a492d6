/*
 * Runs the system ping command once and reads the round trip time from its output. run() resets
 * value and starts the process with a whole-second timeout. It then parses every output line,
 * keeping the last time it finds, waits briefly and kills the process.
 */
package com.obrazo.sdk.ping;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings through the system ping command and leaves the round trip in ms in value (0 when no
 * reply came or the command is missing).
 */
public class AndroidPing {
    /**
     * Matches output such as "time=12.3 ms" or "time<1ms" and captures the number.
     */
    private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+) ?ms");
    private final InetAddress address;
    private int timeoutMs = 1000;
    public float value;

    public AndroidPing(InetAddress address) {
        this.address = address;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void run() {
        value = 0;
        Process process = null;
        try {
            // The -W flag takes whole seconds. 1500 ms becomes 2 s, and 200 ms, or even 0, still
            // becomes 1 s.
            int seconds = Math.max(1, (int) Math.ceil(timeoutMs / 1000.0));
            process = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(seconds), address.getHostAddress())
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = TIME.matcher(line);
                    // Each match overwrites value, so the last line that has a time wins.
                    if (matcher.find()) value = Float.parseFloat(matcher.group(1));
                }
            }
            // The wait is capped at one second beyond the timeout. An exception after a successful
            // parse keeps the parsed value.
            process.waitFor(seconds + 1, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        } finally {
            // destroy runs in finally, so the process is ended however the try exits.
            if (process != null) process.destroy();
        }
    }
}
