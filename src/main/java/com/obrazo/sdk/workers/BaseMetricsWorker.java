/*
 * Provides what every measurement shares: call-state flags and device names kept in
 * PreferencesManager, and static helpers that stamp a metric before it is stored. The stamp covers
 * time, client id, build, operator, the location TrackingHelper last kept and the registered cell.
 * Overloads without a Runnable work on the calling thread, while those with one hand the same work
 * to ThreadPoolProvider's pool and run the Runnable afterwards. Storing picks a DAO by the
 * metric's runtime class and writes the new row id back onto the metric.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.SDKRoomDatabase;
import com.obrazo.sdk.networking.beans.request.BaseMetric;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.TelephonyHelper;
import com.obrazo.sdk.utils.ThreadPoolProvider;
import com.obrazo.sdk.utils.TrackingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the SDK's measurements. Each runs synchronously through doWork on the caller's thread;
 * collectDeviceInfo fills a metric's device, network, location and cell fields and saves it.
 */
public class BaseMetricsWorker {

    /**
     * Set while a screen of the app is in use; shared by every measurement in the process.
     */
    public static boolean isAppOpen;

    public boolean isClosed;
    public boolean isConnectionTest;
    /**
     * The call state the measurement runs in, read when the worker is made, as the game workers
     * measure without calling doWork(Context) here, and read again by doWork(Context).
     */
    public boolean isAfterCall = PreferencesManager.getInstance().getIsCallEnded();
    public boolean isOnCall = PreferencesManager.getInstance().getIsOnCall();
    public boolean isRinging = PreferencesManager.getInstance().getIsRinging();
    public boolean isForegroundObserver;
    public boolean success;
    public boolean stopped;
    public int metricIdCounter;
    public int metricId;

    /**
     * Reads the call state the measurement runs in and records the device it runs on.
     */
    public void doWork(Context context) {
        PreferencesManager preferences = PreferencesManager.getInstance();
        isOnCall = preferences.getIsOnCall();
        isRinging = preferences.getIsRinging();
        isAfterCall = preferences.getIsCallEnded();
        // Rewritten on every run, so the preferences always hold the values of the running build.
        preferences.putMarketName(Build.MODEL);
        preferences.putManufacturer(Build.MANUFACTURER);
        preferences.putCodename(Build.DEVICE);
    }

    public void onStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public static void collectDeviceInfo(Context context, BaseMetric metric) {
        // Reads the cell list itself; pass a list to the other overload when one was already read
        // for the same measurement.
        collectDeviceInfo(context, metric, TelephonyHelper.getInstance().getCellInfo(context));
    }

    public static void collectDeviceInfo(Context context, BaseMetric metric, List<CellInfo> cellInfo) {
        fillDeviceInfo(context, metric, cellInfo);
        save(metric);
    }

    public static void collectDeviceInfo(Context context, BaseMetric metric, Runnable done) {
        // Returns at once; the cell list is read on the pool thread, not on the caller's.
        ThreadPoolProvider.getInstance().addCallable(() -> {
            collectAndRun(context, metric, TelephonyHelper.getInstance().getCellInfo(context), done);
            return null;
        });
    }

    public static void collectDeviceInfo(Context context, BaseMetric metric, List<CellInfo> cellInfo, Runnable done) {
        ThreadPoolProvider.getInstance().addCallable(() -> {
            collectAndRun(context, metric, cellInfo, done);
            return null;
        });
    }

    /**
     * The Runnable runs in finally, so it is called even when filling or saving throws; the
     * exception still propagates into the pool's task afterwards.
     */
    private static void collectAndRun(Context context, BaseMetric metric, List<CellInfo> cellInfo, Runnable done) {
        try {
            collectDeviceInfo(context, metric, cellInfo);
        } finally {
            if (done != null) done.run();
        }
    }

    private static void fillDeviceInfo(Context context, BaseMetric metric, List<CellInfo> cellInfo) {
        // The US locale keeps the digits ASCII on any device; the time is in the device's default
        // time zone.
        metric.dateTimeOfMeasurement = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        metric.mobileClientId = PreferencesManager.getInstance().getMobileClientId(context);
        metric.os = "Android";
        metric.osVersion = Build.VERSION.RELEASE;
        metric.deviceBrand = Build.MANUFACTURER;
        metric.deviceModel = Build.MODEL;
        metric.accessTechnology = TrackingHelper.getInstance().getAccessTechnology(context).toString();
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony.getNetworkOperator();
            // Splits the operator code after three characters, e.g. "26201" gives MCC "262" and
            // MNC "01". A code of three characters or fewer leaves both fields unset.
            if (operator != null && operator.length() > 3) {
                metric.networkMcc = operator.substring(0, 3);
                metric.networkMnc = operator.substring(3);
            }
            metric.networkOperatorName = telephony.getNetworkOperatorName();
        } catch (Exception ignored) {
        }
        // Uses whatever fix TrackingHelper last stored, which may be old; without one, the
        // coordinates keep their defaults.
        Location location = TrackingHelper.getInstance().getLocation();
        if (location != null) {
            metric.latitude = location.getLatitude();
            metric.longitude = location.getLongitude();
        }
        // Every registered cell overwrites the field, so the last registered cell in the list is
        // the one recorded.
        for (CellInfo cell : cellInfo) {
            if (cell.isRegistered()) metric.cellInfo = cell.toString();
        }
    }

    /**
     * Saves the metrics that nothing else stores, keeping the row id so a later save replaces it.
     * Other metrics, such as the app's review and rate requests, are only filled, and so is a game
     * worker's template, which names no server: the workers save their servers' rows themselves.
     */
    private static void save(BaseMetric metric) {
        // With no database yet, nothing is stored and the metric's id is left as it was.
        SDKRoomDatabase database = DatabaseClient.getAppDatabase();
        if (database == null) return;
        if (metric instanceof GameInfoMetric) {
            // A game metric without a server URL is neither saved nor given an id here.
            if (((GameInfoMetric) metric).serverUrl != null) ((GameInfoMetric) metric).save();
        } else if (metric instanceof PageLoadMetric) {
            metric.id = database.pageLoadDAO().insert((PageLoadMetric) metric);
        } else if (metric instanceof FileTransferMetric) {
            metric.id = database.fileTransferMetricDAO().insert((FileTransferMetric) metric);
        } else if (metric instanceof ConnectionMetric) {
            metric.id = database.connectionMetricDAO().insert((ConnectionMetric) metric);
        } else if (metric instanceof DataUsageMetric) {
            metric.id = database.dataUsageMetricDAO().insert((DataUsageMetric) metric);
        } else if (metric instanceof VoiceCallMetric) {
            metric.id = database.voiceCallDAO().insert((VoiceCallMetric) metric);
        }
    }
}
