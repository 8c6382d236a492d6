/*
 * Loads the worker's URL in a fresh WebView on the main thread and times it. The load ends when
 * ProgressChromeClient sees 100% progress or an overrun, when TimeoutTask fires, or when run
 * throws, and each path calls finishMeasurement. That method fills the metric, queues saveScore on
 * a pool thread and starts device info collection. Its own countdown and the collection callback
 * release the worker's two-count latch.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.PageLoadScore;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;
import com.obrazo.sdk.utils.TrackingHelper;

class PageLoadTask implements Runnable {

    final PageLoadMetric metric;
    final CollectPageLoadMetricsWorker worker;
    final Context context;
    final String url;
    /**
     * Boxed so null means not yet recorded; ProgressChromeClient tests firstByteTime and endTime
     * for null to act once.
     */
    Long startTime;
    Long firstByteTime;
    Long endTime;

    PageLoadTask(CollectPageLoadMetricsWorker worker, PageLoadMetric metric, Context context, String url) {
        this.worker = worker;
        this.metric = metric;
        this.context = context;
        this.url = url;

        startTime = null;
        firstByteTime = null;
        endTime = null;
    }

    @Override
    public void run() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // Armed first, on the same Handler given to ProgressChromeClient, whose
            // removeCallbacksAndMessages(null) cancels it on completion.
            handler.postDelayed(new TimeoutTask(this), worker.timeoutMillis);

            worker.webView = new WebView(context);
            worker.webView.setWebViewClient(new MeasurementWebViewClient(this));
            worker.webView.setWebChromeClient(new ProgressChromeClient(this, handler));

            WebSettings settings = worker.webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
            settings.setDatabaseEnabled(false);
            if (Build.VERSION.SDK_INT >= 26) {
                settings.setSafeBrowsingEnabled(false);
            }

            worker.webView.loadUrl(url);
            // Set after loadUrl returns; progress callbacks reach this same main thread later, so
            // they see it set.
            startTime = System.currentTimeMillis();
        } catch (OutOfMemoryError | Exception ignored) {
            // Flagged before finishing so finishMeasurement skips the duration, since startTime or
            // endTime can still be null here.
            metric.isPageFailsToLoad(true);
            finishMeasurement();
        }
    }

    final void finishMeasurement() {
        try {
            worker.success = true;

            if (!metric.isPageFailsToLoad()) {
                // Example: startTime 1000 and endTime 3450 give 2450 ms.
                int duration = (int) (endTime - startTime);
                metric.pageLoadTime(duration);
            }

            metric.pageUrl(url);
            worker.connectionType = TrackingHelper.getInstance().getAccessTechnology(context);
            metric.accessTechEnd(worker.connectionType.toString());
            metric.accessTechNumChanges(worker.accessTechChanges);

            long txBytesEnd = TrafficStats.getTotalTxBytes();
            long bytesUploaded = txBytesEnd - worker.txBytesStart;
            long rxBytesEnd = TrafficStats.getTotalRxBytes();
            long bytesDownloaded = rxBytesEnd - worker.rxBytesStart;

            metric.bytesSent(bytesUploaded);
            metric.bytesReceived(bytesDownloaded);

            // Scored asynchronously; saveScore reads the metric's URL, failure flag and load time
            // set above.
            ThreadPoolProvider.getInstance().addCallable(() -> this.saveScore(metric));

            // Cell info exists only if the fetch started at first byte has completed by now.
            if (worker.cellInfos != null && !worker.cellInfos.isEmpty()) {
                BaseMetricsWorker.collectDeviceInfo(context, metric, worker.cellInfos, this::onCellInfoCollected);
            } else {
                BaseMetricsWorker.collectDeviceInfo(context, metric, this::onDeviceInfoCollected);
            }

            // First of the two countdowns; the collection callback supplies the second.
            worker.latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    private void onDeviceInfoCollected() {
        try {
            worker.latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    private void onCellInfoCollected() {
        try {
            worker.latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    private String saveScore(PageLoadMetric pageLoadMetric) throws Exception {
        Settings settings = SettingsManager.getInstance().getSettings();
        // Only pages whose URL appears in the settings' connectionTestPageLoadUrl get a score;
        // without settings nothing is saved.
        if (settings == null || !settings.connectionTestPageLoadUrl.contains(pageLoadMetric.pageUrl())) {
            return null;
        }

        PageLoadScore pageLoadScore = new PageLoadScore();
        double score = 0d;
        if (!pageLoadMetric.isPageFailsToLoad()) {
            // Score is the configured base minus load seconds, clamped at zero: base 10 with 2450
            // ms gives 7.55, with 12000 ms gives 0; a failed load scores 0.
            score = settings.connectionTestPageLoadScore - (double) pageLoadMetric.pageLoadTime() / 1000d;
        }
        pageLoadScore.score(score > 0 ? score : 0);
        pageLoadScore.timestamp(System.currentTimeMillis());

        Location location = TrackingHelper.getInstance().getLocation();
        if (location != null) {
            pageLoadScore.latitude(location.getLatitude());
            pageLoadScore.longitude(location.getLongitude());
        }

        try {
            DatabaseClient.getAppDatabase().pageLoadScoreDAO().insert(pageLoadScore);
            worker.pageLoadScore = pageLoadScore;
        } catch (OutOfMemoryError | Exception ignored) {
        }

        return null;
    }
}
