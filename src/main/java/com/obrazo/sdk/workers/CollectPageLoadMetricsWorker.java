/*
 * Measures one URL's load time in an off-screen WebView and blocks the calling thread until
 * results and device info are in. doWork posts a PageLoadTask to the main looper, polls the access
 * technology every 500 ms, and waits on a two-count latch. PageLoadTask counts that latch down
 * once on finishing and once more when device info collection calls back. Without a network it
 * skips the load and waits only for device info. Since the page loads on the main thread while
 * doWork blocks, doWork must run off the main thread.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.webkit.WebView;

import com.obrazo.sdk.database.ConnectionType;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.PageLoadScore;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.ping.IPTools;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.utils.Utils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CollectPageLoadMetricsWorker extends BaseMetricsWorker {

    String sequenceId;
    String url;
    long timeoutMillis;
    int pageIndex;
    public PageLoadScore pageLoadScore;
    public boolean doNotReport;
    /**
     * Volatile because runMeasurement may swap in a one-count latch while PageLoadTask counts down
     * from the main thread; after a swap, doWork's later await sees the spent replacement and
     * returns at once.
     */
    volatile CountDownLatch latch = new CountDownLatch(2);

    /**
     * Device-wide TrafficStats totals, so the byte deltas include every app's traffic during the
     * run.
     */
    long txBytesStart;
    long rxBytesStart;

    WebView webView;

    int retryCount;

    ConnectionType connectionType;
    int accessTechChanges;

    List<CellInfo> cellInfos;

    /**
     * Shut down when doWork ends, so each instance measures once; a later scheduleAtFixedRate
     * would be rejected.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    public void onStopped(boolean cancelled) {

    }

    /**
     * Marks the run as a connection test, so runMeasurement reports state 100; timeoutMillis is in
     * seconds here.
     */
    public void doWork(Context context, String url, long timeoutMillis) {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
        pageIndex = 0;
        retryCount = 0;

        isAppOpen = true;
        isConnectionTest = true;

        doWork(context);
    }

    @Override
    public void doWork(Context context) {
        super.doWork(context);

        if (DatabaseClient.getAppDatabase() == null) {
            return;
        }

        Future<?> accessTechFuture = null;
        try {
            // Seconds to milliseconds, e.g. 10 becomes 10000.
            timeoutMillis = timeoutMillis * 1000;
            txBytesStart = TrafficStats.getTotalTxBytes();
            rxBytesStart = TrafficStats.getTotalRxBytes();

            connectionType = TrackingHelper.getInstance().getAccessTechnology(context);

            // With a network this only posts to the main thread and returns, so the poll runs
            // during the load; without one it blocks until device info arrives.
            runMeasurement(context, url);

            Runnable accessTechCheckTask = () -> this.checkAccessTechChange(context);
            accessTechFuture = scheduler.scheduleAtFixedRate(accessTechCheckTask, 0, 500, TimeUnit.MILLISECONDS);

            try {
                latch.await();
            } catch (InterruptedException e) {
                // ignore
            }

            new Handler(Looper.getMainLooper()).post(this::destroyWebView);
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            if (accessTechFuture != null) {
                accessTechFuture.cancel(true);
            }
            scheduler.shutdown();
        }
    }

    private void runMeasurement(Context context, String urlString) {
        try {
            PageLoadMetric pageLoadMetric = new PageLoadMetric();
            pageLoadMetric.measurementSequenceId = sequenceId;
            pageLoadMetric.pageUrl(urlString);
            pageLoadMetric.metricId = metricIdCounter++;
            pageLoadMetric.serverIp = IPTools.getIpAddress(urlString);

            // State value by branch: 100 for a connection test and the Utils result with the app
            // open. Otherwise it is 200 when closed, 1 with the screen on, and 2 when the screen
            // is off or there is no PowerManager.
            if (TrackingHelper.getInstance().isNetworkAvailable()) {
                if (isConnectionTest) {
                    pageLoadMetric.stateDuringMeasurement(100);
                } else if (isAppOpen) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    Utils.setStateDuringMeasurement(
                            pageLoadMetric, isAppOpen, isClosed,
                            powerManager, isConnectionTest,
                            isAfterCall, isOnCall, isRinging, isForegroundObserver);
                } else {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (isClosed) {
                        pageLoadMetric.stateDuringMeasurement(200);
                    } else if (powerManager != null) {
                        boolean isInteractive = powerManager.isScreenOn();
                        if (isInteractive) {
                            pageLoadMetric.stateDuringMeasurement(1);
                        } else {
                            pageLoadMetric.stateDuringMeasurement(2);
                        }
                    } else {
                        pageLoadMetric.stateDuringMeasurement(2);
                    }
                }

                // Read again just before posting so accessTechStart and the poll's baseline match
                // the load's start.
                connectionType = TrackingHelper.getInstance().getAccessTechnology(context);
                pageLoadMetric.accessTechStart(connectionType.toString());

                postMeasurement(context, urlString, pageLoadMetric);
            } else {
                pageLoadMetric.stateDuringMeasurement(500);
                // One count, since no page load will call finishMeasurement; releaseLatch gives
                // the only countdown.
                latch = new CountDownLatch(1);
                success = true;
                collectDeviceInfo(context, pageLoadMetric, this::releaseLatch);
                latch.await();
            }
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    /**
     * Counts changes between consecutive 500 ms samples, so A, B, A counts two; a flip and flip
     * back inside one interval is missed.
     */
    private void checkAccessTechChange(Context context) {
        try {
            ConnectionType newConnectionType = TrackingHelper.getInstance().getAccessTechnology(context);
            if (newConnectionType != connectionType) {
                accessTechChanges++;
            }
            connectionType = newConnectionType;
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    private void destroyWebView() {
        try {
            if (webView != null) {
                webView.destroy();
                webView.destroyDrawingCache();
            }
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    private void postMeasurement(Context context, String url, PageLoadMetric pageLoadMetric) {
        // Needs to be performed on UI thread
        new Handler(Looper.getMainLooper()).post(new PageLoadTask(this, pageLoadMetric, context, url));
    }

    private void releaseLatch() {
        try {
            latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }
}
