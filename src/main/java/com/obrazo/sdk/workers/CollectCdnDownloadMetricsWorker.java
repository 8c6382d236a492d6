/*
 * Downloads the worker's url once into the app cache and fills a FileTransferMetric with timing,
 * size, byte-count and access-technology data. doWork takes the starting readings, polls the
 * access technology every 500 ms on techScheduler, and runs downloadFile on downloadScheduler for
 * at most the file-transfer timeout. downloadFile writes its results into the shared metric and
 * the cellInfo field, which doWork reads after that wait. The latch keeps doWork from returning
 * until collectDeviceInfo calls back. Both schedulers are shut down in finally, so an instance can
 * schedule work only during its first doWork call.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.telephony.CellInfo;

import com.obrazo.sdk.database.ConnectionType;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.RequestEventListener;
import com.obrazo.sdk.networking.TLSSocketFactory;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.response.ProgressResponseBody;
import com.obrazo.sdk.ping.IPTools;
import com.obrazo.sdk.utils.LatencyItem;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.TelephonyHelper;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class CollectCdnDownloadMetricsWorker extends BaseMetricsWorker {

    /**
     * url must be set before doWork, which hashes it to name the cache file stored in filePath.
     */
    String sequenceId;
    String url;
    String filePath;

    /**
     * Device-wide TrafficStats totals taken just before the download, so the deltas in doWork
     * include any other traffic on the device during the transfer.
     */
    private long rxBytesStart;
    private long txBytesStart;

    private ConnectionType accessTechnology;
    /**
     * Incremented on the techScheduler thread and read by doWork after the download wait; it goes
     * into the metric only when the file was downloaded.
     */
    private int accessTechChanges;

    private List<CellInfo> cellInfo;

    /**
     * Two counts: doWork counts one down itself and the collectDeviceInfo callback counts down the
     * other, so await returns only after that callback. The no-network path replaces it with a
     * one-count latch because only the callback counts down there.
     */
    private CountDownLatch latch = new CountDownLatch(2);

    private final ScheduledExecutorService techScheduler = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService downloadScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Counts a change whenever the polled value differs from the last one seen. The first poll
     * compares against the value doWork read just before scheduling, so it counts only a real
     * change.
     */
    private void updateAccessTechnology(Context context) {
        try {
            ConnectionType newAccessTechnology = TrackingHelper.getInstance().getAccessTechnology(context);
            if (newAccessTechnology != accessTechnology) {
                accessTechChanges++;
            }
            accessTechnology = newAccessTechnology;
        } catch (OutOfMemoryError | Exception ignored) {
            
        }
    }

    /**
     * Wraps every response body in a ProgressResponseBody so that downloadFile can cast the body
     * and read its firstByteTime.
     */
    private static Response interceptProgress(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), null))
                .build();
    }

    /**
     * Results are reported only through fileTransferMetric and cellInfo, and every failure returns
     * silently. isFileDownLoaded is set only when the whole body was written within
     * fileTransferTimeout seconds of the request start.
     */
    private void downloadFile(int fileTransferTimeout, RequestEventListener requestEventListener, FileTransferMetric fileTransferMetric, Context context) {
        try {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                    .cache(null)
                    .readTimeout(fileTransferTimeout, TimeUnit.SECONDS)
                    .writeTimeout(fileTransferTimeout, TimeUnit.SECONDS)
                    .connectTimeout(fileTransferTimeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false);

            // Without this interceptor the cast to ProgressResponseBody below would fail, and the
            // download would end in the outer catch.
            httpClient.addInterceptor(chain -> interceptProgress(chain));

            try {
                // If this TLS setup throws, the builder keeps OkHttp's default socket factory and
                // the download still runs.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);

                TLSSocketFactory factory = new TLSSocketFactory(sslContext.getSocketFactory());

                httpClient.sslSocketFactory(factory, ApiClient.fullX509TrustManager());
            } catch (OutOfMemoryError | Exception ignored) {
                
            }


            // Specs are tried in list order: TLS 1.2 modern ciphers first, then the compatible
            // set. CLEARTEXT lets a plain http url through.
            ConnectionSpec connectionSpec = new ConnectionSpec
                    .Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();

            List<ConnectionSpec> connectionSpecs = new ArrayList<>();
            connectionSpecs.add(connectionSpec);
            connectionSpecs.add(ConnectionSpec.COMPATIBLE_TLS);
            connectionSpecs.add(ConnectionSpec.CLEARTEXT);
            httpClient.connectionSpecs(connectionSpecs);

            httpClient.eventListener(requestEventListener);
            OkHttpClient client = httpClient.build();

            // Start time is taken before execute, so DNS, connect and TLS setup all count toward
            // the duration and the first-byte time.
            long downloadStartTimestamp = System.currentTimeMillis();
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();

            if (response.isSuccessful()) {
                ProgressResponseBody responseBody = (ProgressResponseBody) response.body();
                long downloadFinTimestamp;
                long firstByteTime;

                File file = new File(filePath);

                InputStream inputStream = responseBody.byteStream();
                OutputStream outputStream = null;
                try {
                    try {
                        outputStream = new FileOutputStream(file);

                        byte[] buffer = new byte[4 * 1024];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                        outputStream.flush();

                        downloadFinTimestamp = System.currentTimeMillis();
                        // The OkHttp timeouts limit each phase on its own, so this total check is
                        // needed. With a 10 s timeout, a transfer taking 10,500 ms returns here
                        // and the metric is left unmarked.
                        long duration = downloadFinTimestamp - downloadStartTimestamp;
                        if (duration > fileTransferTimeout * 1000) {
                            return;
                        }
                        // Makes the first-byte time relative to the request start, for example
                        // 1,000,350 − 1,000,000 = 350 ms.
                        firstByteTime = responseBody.firstByteTime - downloadStartTimestamp;
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                } catch (IOException e) {
                    return;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

                long fileSize = file.length();
                if (fileSize > 0) {
                    // Stored in whole KiB: 1,500,000 bytes gives 1464. An empty file leaves
                    // fileSize untouched.
                    fileTransferMetric.fileSize = fileSize / 1024;
                }

                fileTransferMetric.isFileDownLoaded(true);
                fileTransferMetric.downLoadFileTime(downloadFinTimestamp - downloadStartTimestamp);
                fileTransferMetric.downloadFirstByteTime(firstByteTime);
                // Read only after a successful download. doWork uses it to choose which
                // collectDeviceInfo overload to call.
                cellInfo = TelephonyHelper.getInstance().getCellInfo(context);
            } else {
                response.close();
            }
        } catch (OutOfMemoryError | Exception ignored) {
            
        }
    }

    @Override
    public void doWork(Context context) {
        super.doWork(context);

        try {
            final String urlMd5 = Utils.md5(url);
            // The name depends only on the url, so repeated runs for the same url overwrite the
            // same cache file.
            filePath = context.getCacheDir() + File.separator + urlMd5;

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            accessTechnology = TrackingHelper.getInstance().getAccessTechnology(context);

            // The first poll runs at once and then every 500 ms until the future is cancelled or
            // finally shuts the scheduler down.
            Future<?> accessTechFuture = techScheduler.scheduleAtFixedRate(() -> updateAccessTechnology(context), 0, 500, TimeUnit.MILLISECONDS);

            FileTransferMetric fileTransferMetric = new FileTransferMetric();
            fileTransferMetric.metricId = metricId;
            // Advances the metricId field, which BaseMetricsWorker holds, so the next metric built
            // from it gets the following id.
            metricId += 1;
            fileTransferMetric.measurementSequenceId = sequenceId;
            fileTransferMetric.serverIdFileLoad(url);
            fileTransferMetric.serverIp = IPTools.getIpAddress(url);

            // With no network the download is skipped. The metric is still reported through
            // collectDeviceInfo with measurement state 500, and doWork waits for its callback.
            if (!TrackingHelper.getInstance().isNetworkAvailable()) {
                fileTransferMetric.stateDuringMeasurement(500);
                latch = new CountDownLatch(1);
                success = true;
                collectDeviceInfo(context, fileTransferMetric, () -> latch.countDown());

                try {
                    latch.await();
                } catch (InterruptedException ignored) {
                    
                }

                return;
            }

            Utils.setStateDuringMeasurement(
                    fileTransferMetric,
                    isAppOpen,
                    isClosed,
                    powerManager,
                    isConnectionTest,
                    isAfterCall,
                    isOnCall,
                    isRinging,
                    isForegroundObserver);

            accessTechnology = TrackingHelper.getInstance().getAccessTechnology(context);
            fileTransferMetric.downloadAccessTechStart(accessTechnology.toString());

            rxBytesStart = TrafficStats.getTotalRxBytes();
            txBytesStart = TrafficStats.getTotalTxBytes();
            RequestEventListener downloadEventListener = new RequestEventListener();
            // The same value, in seconds, sets the OkHttp timeouts, the total-duration check in
            // downloadFile and the wait below.
            int fileTransferTimeout = (int) PreferencesManager.getInstance().getFileTransferTimeout();

            Future<?> downloadFuture = downloadScheduler.schedule(() -> downloadFile(fileTransferTimeout, downloadEventListener, fileTransferMetric, context), 0, TimeUnit.SECONDS);
            try {
                // On timeout, interruption or an error, cancel(true) interrupts the download
                // thread. Whatever downloadFile has already written into the metric is kept.
                downloadFuture.get(fileTransferTimeout, TimeUnit.SECONDS);
            } catch (OutOfMemoryError | Exception e) {
                downloadFuture.cancel(true);
            }

            // The listener's DNS, TCP and TLS timings are copied whether or not the download
            // succeeded.
            fileTransferMetric.dnsLookupTime = downloadEventListener.dnsLookupTime;
            fileTransferMetric.tcpConnectTime = downloadEventListener.tcpConnectTime;
            fileTransferMetric.tlsSetupTime = downloadEventListener.tlsSetupTime;

            if (fileTransferMetric.isFileDownLoaded) {
                fileTransferMetric.downloadAccessTechNumChanges(accessTechChanges);
                fileTransferMetric.bytesReceived(TrafficStats.getTotalRxBytes() - rxBytesStart);
                fileTransferMetric.bytesSent(TrafficStats.getTotalTxBytes() - txBytesStart);
            }

            accessTechnology = TrackingHelper.getInstance().getAccessTechnology(context);
            fileTransferMetric.downloadAccessTechEnd(accessTechnology.toString());
            LatencyItem latencyItem = TrackingHelper.getInstance().getLatency(url);

            // A latency of 0 from TrackingHelper is treated as having no value, and the listener's
            // measured latency takes its place.
            if (latencyItem.getLatency() == 0) {
                latencyItem.setLatency(downloadEventListener.latency);
            }

            fileTransferMetric.latency = latencyItem.getLatency();
            fileTransferMetric.latencyType = latencyItem.getLatencyType();

            txBytesStart = TrafficStats.getTotalTxBytes();

            accessTechFuture.cancel(true);
            try {
                // Uses up the first of the latch's two counts, leaving the collectDeviceInfo
                // callback to release await.
                latch.countDown();
            } catch (OutOfMemoryError | Exception ignored) {
                
            }
            success = true;

            // The overload that takes cellInfo is used only when downloadFile stored a non-empty
            // list.
            if (cellInfo == null || cellInfo.isEmpty()) {
                collectDeviceInfo(context, fileTransferMetric, () -> latch.countDown());
            } else {
                collectDeviceInfo(context, fileTransferMetric, cellInfo, () -> latch.countDown());
            }

            try {
                latch.await();
            } catch (InterruptedException ignored) {
                
            }
        } catch (OutOfMemoryError | Exception ignored) {
            
        } finally {
            // Ends the access-technology poll on every path, and the threads of both schedulers.
            techScheduler.shutdownNow();
            downloadScheduler.shutdownNow();
        }
    }

    public void onStopped(boolean cancelled) {
        
    }
}
