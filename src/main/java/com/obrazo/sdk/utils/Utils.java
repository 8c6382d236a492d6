/*
 * Static helpers used by the measurement code: hashing, choosing the state code stored on a
 * metric, and two checks that use the context held by TrackingManager.
 */
package com.obrazo.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

import com.obrazo.sdk.networking.beans.request.BaseMetric;
import com.obrazo.sdk.workers.TrackingManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The digest is read as a positive number and padded to 32 hex digits, which keeps the
            // leading zero bytes that BigInteger would otherwise drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 100 while a connection test runs or the app is in the foreground, 200 once the app is
     * closed, 3 on a call, 4 while ringing, 5 after a call, else 1 with the screen on and 2 with
     * it off.
     */
    public static void setStateDuringMeasurement(BaseMetric metric, boolean isAppOpen, boolean isClosed,
                                                 PowerManager powerManager, boolean isConnectionTest,
                                                 boolean isAfterCall, boolean isOnCall, boolean isRinging,
                                                 boolean isForegroundObserver) {
        // The first matching branch wins, e.g. a call in progress while the app is closed records
        // 200, not 3. A null powerManager falls through to 2.
        if (isConnectionTest || isAppOpen || isForegroundObserver) {
            metric.stateDuringMeasurement(100);
        } else if (isClosed) {
            metric.stateDuringMeasurement(200);
        } else if (isOnCall) {
            metric.stateDuringMeasurement(3);
        } else if (isRinging) {
            metric.stateDuringMeasurement(4);
        } else if (isAfterCall) {
            metric.stateDuringMeasurement(5);
        } else if (powerManager != null && powerManager.isInteractive()) {
            metric.stateDuringMeasurement(1);
        } else {
            metric.stateDuringMeasurement(2);
        }
    }

    public static boolean isOnline() {
        return TrackingHelper.getInstance().isNetworkAvailable();
    }

    /**
     * Whether this app holds the game ping screens, whose map shows the stored latencies.
     */
    public static boolean isGamePingApp() {
        try {
            Context context = TrackingManager.getContext();
            // The lookup throws when the activity is not declared in this package or the context
            // is still null; either way the answer is false.
            context.getPackageManager().getActivityInfo(new ComponentName(context, "com.obrazo.ping.PingActivity"), 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
