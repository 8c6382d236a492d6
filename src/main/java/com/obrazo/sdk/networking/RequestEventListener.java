/*
 * Measures the phases of an OkHttp call, DNS lookup, TCP connect and TLS handshake, and exposes
 * each as whole milliseconds in public int fields. Every overridden event funnels into
 * recordEventTime, which stamps the time relative to the call start and fills in a duration when a
 * phase ends. The fields keep only the latest values, so a listener shared by several calls mixes
 * their timings.
 */
package com.obrazo.sdk.networking;

import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;

public class RequestEventListener extends EventListener {

    private long callStartTime;
    private long dnsStartTime;
    private long dnsEndTime;
    private long connectStartTime;
    private long secureConnectStartTime;
    private long secureConnectEndTime;
    public int dnsLookupTime;
    public int latency;
    public int tcpConnectTime;
    public int tlsSetupTime;


    private void recordEventTime(String eventName) {

        long timeNow = System.nanoTime();

        if (eventName.equals("callStart")) {
            callStartTime = timeNow;
        }

        // Each stamp is stored as an offset from callStart. Durations are differences of two
        // stamps, so the offset cancels out and only keeps the stored values small.
        timeNow = timeNow - callStartTime;

        if (eventName.equals("dnsStart")) {
            dnsStartTime = timeNow;
        }

        if (eventName.equals("dnsEnd")) {
            dnsEndTime = timeNow;
            long diff = dnsEndTime - dnsStartTime;
            // Dividing by 1,000,000 converts nanoseconds to milliseconds, and the int cast
            // truncates: a gap of 2,499,999 ns gives 2.
            dnsLookupTime = (int) (diff / 1000000.0);
        }

        if (eventName.equals("connectStart")) {
            connectStartTime = timeNow;
        }

        if (eventName.equals("secureConnectStart")) {
            secureConnectStartTime = timeNow;
            long diff = secureConnectStartTime - connectStartTime;
            // Both fields measure connectStart to secureConnectStart, so they only get a value on
            // TLS connections. A plain HTTP call leaves them at their previous value.
            latency = tcpConnectTime = (int) (diff / 1000000.0);
        }

        if (eventName.equals("secureConnectEnd")) {
            secureConnectEndTime = timeNow;
            long diff = secureConnectEndTime - secureConnectStartTime;
            // Measures secureConnectStart to secureConnectEnd, which is the TLS handshake alone.
            tlsSetupTime = (int) (diff / 1000000.0);
        }
    }

    @Override
    public void callStart(Call call) {

        recordEventTime("callStart");
    }

    @Override
    public void dnsStart(Call call, String domainName) {

        recordEventTime("dnsStart");
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {

        recordEventTime("dnsEnd");
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {

        recordEventTime("connectStart");
    }

    @Override
    public void secureConnectStart(Call call) {

        recordEventTime("secureConnectStart");
    }

    @Override
    public void secureConnectEnd(Call call, @Nullable Handshake handshake) {

        recordEventTime("secureConnectEnd");
    }

}
