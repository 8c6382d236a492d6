/*
 * Measures latency while the network is loaded. For each input metric that has both a server URL
 * and a file transfer URL, it downloads a file with a short-timeout OkHttp client while a
 * single-thread executor pings the same server, tagging the ping with a per-server transfer id.
 * Device info is gathered first through collectDeviceInfo, which blocks on the shared
 * completionLatch until its callback fires. doWork(Context, List) must run before doWork(Context),
 * because the loop reads the stored metrics and context. Downloads that finish within two seconds
 * become FileTransferMetric records, and the ping cache and executor are cleared at the end.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.text.TextUtils;

import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.RequestEventListener;
import com.obrazo.sdk.networking.TLSSocketFactory;
import com.obrazo.sdk.networking.TokenAuthenticator;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.response.ProgressResponseBody;
import com.obrazo.sdk.ping.IPTools;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

public class CollectLoadedLatencyWorker extends CollectGameWorker {
    private String accessTechStart;
    /**
     * Shared by doWork and saveFileTransfer. It is replaced by a fresh count-1 latch before each
     * collectDeviceInfo call, and the release callbacks count down whichever instance the field
     * holds at that moment, which ends the matching await.
     */
    private CountDownLatch completionLatch = new CountDownLatch(1);
    /**
     * One listener serves every call made by the client built in doWork. Its timing fields are
     * read after each download, so they hold whatever the listener recorded last.
     */
    private final RequestEventListener eventListener = new RequestEventListener();
    /**
     * Having one thread runs pings one at a time in loop order. The executor is shut down at the
     * end of doWork.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Starts at 0 per instance and numbers only FileTransferMetric records, separately from
     * metricIdCounter.
     */
    int nextMetricId;
    /**
     * Set by doWork(Context, List) and read later by saveFileTransfer, which takes no context
     * argument.
     */
    private Context context;
    private List<GameInfoMetric> metrics;

    /**
     * Callback that saveFileTransfer gives to collectDeviceInfo. Counting the count-1 latch down
     * to zero lets the blocked await return.
     */
    private void releaseAfterFileTransferInfo() {
        try {
            completionLatch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {}
    }

    /**
     * Same release as above, used for the device info step at the start of doWork.
     */
    private void releaseLatch() {
        try {
            completionLatch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {}
    }

    /**
     * Adds a no-cache header only when a token is stored. It then wraps the body in
     * ProgressResponseBody, because doWork casts response.body() to that type to read
     * firstByteTime.
     */
    private static Response interceptWithProgress(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        String token = PreferencesManager.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            original =
                    original
                            .newBuilder()
                            .addHeader("Cache-Control", "no-cache")
                            .build();
        }

        Response originalResponse = chain.proceed(original);

        // Without this wrapping, the cast in doWork throws, the outer catch swallows it, and that
        // server is skipped.
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(), null))
                .build();
    }

    /**
     * One-second read, write and connect timeouts with no retry make a slow or stalled transfer
     * fail fast instead of stretching the measurement. The null cache forces every download onto
     * the network.
     */
    private OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(null);
        builder.readTimeout(1, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .connectTimeout(1, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);

        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);

        builder.addInterceptor(logging);
        builder.eventListener(eventListener);
        builder.authenticator(new TokenAuthenticator());
        builder.addInterceptor(CollectLoadedLatencyWorker::interceptWithProgress);

        // If TLS setup throws, the error is ignored and the builder keeps OkHttp's default socket
        // factory.
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.sslSocketFactory(new TLSSocketFactory(sslSocketFactory), ApiClient.fullX509TrustManager());
        } catch (OutOfMemoryError | Exception ignore) {
        }

        // Specs are tried in list order: TLS 1.2 on modern ciphers, then the compatible spec, and
        // CLEARTEXT allows plain http URLs.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build();

        List<ConnectionSpec> specs = new ArrayList<>();
        specs.add(spec);
        specs.add(ConnectionSpec.COMPATIBLE_TLS);
        specs.add(ConnectionSpec.CLEARTEXT);

        builder.connectionSpecs(specs);

        return builder.build();
    }

    /**
     * Stamps the sequence id and the access technology at start and end, then blocks the calling
     * thread until device info is filled in. An interrupt ends the wait early without saving any
     * flag.
     */
    private void saveFileTransfer(FileTransferMetric fileTransferMetric) {
        fileTransferMetric.measurementSequenceId = measurementSequenceId;
        fileTransferMetric.downloadAccessTechEnd = TrackingHelper.getInstance().getAccessTechnology(context).toString();
        fileTransferMetric.downloadAccessTechStart = accessTechStart;
        completionLatch = new CountDownLatch(1);
        collectDeviceInfo(context, fileTransferMetric,this::releaseAfterFileTransferInfo);

        try {
            completionLatch.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Entry point that stores the list and context the loop depends on.
     */
    public void doWork(Context context, List<GameInfoMetric> metrics) {
        this.metrics = metrics;
        this.context = context;
        doWork(context);
    }

    @Override
    public void doWork(Context context) {
        // Read once, so every server in the loop uses this single result.
        boolean connected = Utils.isOnline();

        accessTechStart = TrackingHelper.getInstance().getAccessTechnology(context).toString();

        GameInfoMetric metric = new GameInfoMetric();
        metric.metricId = metricIdCounter++;
        metric.measurementSequenceId = measurementSequenceId;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // 500 means the tracking helper sees no network. 501 means a network exists but
        // Utils.isOnline is false. Any other state is derived from the worker flags.
        if (!TrackingHelper.getInstance().isNetworkAvailable()) {
            metric.stateDuringMeasurement = 500;
        } else if (!connected) {
            metric.stateDuringMeasurement = 501;
        } else {
            Utils.setStateDuringMeasurement(
                    metric,
                    isAppOpen,
                    isClosed,
                    pm,
                    isConnectionTest,
                    isAfterCall,
                    isOnCall,
                    isRinging,
                    isForegroundObserver
            );
        }


        // Template metric whose device info is copied into each server's result through
        // convertToGameInfo.
        completionLatch = new CountDownLatch(1);
        collectDeviceInfo(context, metric,this::releaseLatch);

        try {
            completionLatch.await();
        } catch (InterruptedException e) {
        }

        // Starting point for the 30-second device info refresh inside the loop.
        long lastDeviceInfoTime = System.currentTimeMillis();

        // Missing settings default to 1 ping per server and a timeout of 1000.
        int pings = settings.loadedLatencyMeasurementsPerServer == null ? 1 : settings.loadedLatencyMeasurementsPerServer;
        int timeout = settings.loadedLatencyTimeoutTimer == null ? 1000 : settings.loadedLatencyTimeoutTimer;

        // Counts only metrics that have both URLs. For metrics A(both), B(no URL) and C(both), A
        // gets 1 and C gets 2.
        int fileTransferId = 0;

        OkHttpClient client = buildHttpClient();

        HashSet<Integer> usedFileTransferIds = new HashSet<>();

        for (GameInfoMetric updateLatencyMetric : metrics) {
            final boolean[] isPingExecuted = {false};
            if (updateLatencyMetric.serverUrl != null && updateLatencyMetric.loadedLatencyTestFileTransferUrl != null) {
                fileTransferId = fileTransferId + 1;

                // After more than 30000 ms, the template is refreshed synchronously through the
                // static overload, so later conversions carry current data.
                if (System.currentTimeMillis() - lastDeviceInfoTime > 30000) {
                    lastDeviceInfoTime = System.currentTimeMillis();
                    BaseMetricsWorker.collectDeviceInfo(context, metric);
                }

                GameInfoMetric info = updateLatencyMetric.convertToGameInfo(metric);
                info.isUnderAdditionalLoad = true;
                // Stays null unless the ping task runs and sets it.
                info.fileTransferId = null;

                // When offline, the result is marked failed and no download is attempted.
                if (!connected) {
                    markFailed(info);
                } else {
                    // A cache hit reuses the stored result and skips the download, so no
                    // FileTransferMetric is produced for that server.
                    if (settings.loadedLatencyServersCacheEnabled()
                            && pingCache.containsKey(updateLatencyMetric.serverUrl)) {
                        loadFromCache(info);
                        continue;
                    }

                    try {
                        // The same temp file is reused for every server and deleted at the end of
                        // each iteration that reaches the delete.
                        File f = new File(context.getCacheDir() + File.separator + "temp");

                        // An IOException from createNewFile is ignored and the download still
                        // proceeds. Any other exception skips this server.
                        try {
                            f.createNewFile();
                        } catch (IOException ignored) {
                        } catch (Exception ignored) {
                            continue;
                        }
                        Request req = new Request.Builder()
                                .url(updateLatencyMetric.loadedLatencyTestFileTransferUrl)
                                .build();


                        Call call = client.newCall(req);

                        // This is a device-wide counter, so bytesReceived also counts other
                        // traffic during the transfer.
                        long startedRX = TrafficStats.getTotalRxBytes();
                        long startTimeFile = System.currentTimeMillis();

                        CountDownLatch latch = new CountDownLatch(1);
                        int finalPingId = fileTransferId;

                        // Ping the server while the download keeps the connection under load
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Marks that the ping is in progress, so the main thread knows
                                // whether to wait on latch. It is an array because the anonymous
                                // class can only capture effectively final locals.
                                isPingExecuted[0] = true;
                                info.fileTransferId = finalPingId;
                                pingServer(context, info, pings, timeout);
                                isPingExecuted[0] = false;
                                latch.countDown();
                            }
                        });

                        // Runs on the calling thread at the same time as the ping on the executor
                        // thread, so the download is the load.
                        Response response = call.execute();
                        if (response.isSuccessful()) {
                            if (usedFileTransferIds.contains(fileTransferId)) {
                                continue;
                            }
                            // Relies on interceptWithProgress having wrapped the body.
                            ProgressResponseBody body = (ProgressResponseBody) response.body();
                            try (InputStream is = body.byteStream();
                                 OutputStream fos = new FileOutputStream(f)) {
                                try {
                                    // Copies the body to the temp file in 4 KB chunks until read
                                    // returns -1.
                                    byte[] buffer = new byte[4096];
                                    int length = 0;
                                    while ((length = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, length);
                                    }
                                    fos.flush();
                                } catch (IOException e) {
                                    continue;
                                }

                                // Measured from just before the call through the last disk write,
                                // so it includes DNS, connect, TLS and the copy itself.
                                long fileTransferTime = System.currentTimeMillis() - startTimeFile;

                                // Only transfers of 2000 ms or less are recorded: 1500 ms is
                                // saved, while 2500 ms is dropped although its ping result still
                                // stands.
                                if (fileTransferTime <= 2000) {
                                    FileTransferMetric fileTransferMetric = new FileTransferMetric();
                                    fileTransferMetric.metricId = nextMetricId++;

                                    fileTransferMetric.serverIdFileLoad = updateLatencyMetric.loadedLatencyTestFileTransferUrl;
                                    fileTransferMetric.serverIp = IPTools.getIpAddress(fileTransferMetric.serverIdFileLoad);

                                    // Made relative to the request start: a first byte at
                                    // startTimeFile + 120 gives 120.
                                    long firstByteTime = body.firstByteTime - startTimeFile;

                                    fileTransferMetric.isFileDownLoaded = true;
                                    fileTransferMetric.isFromLatencyTest = true;
                                    fileTransferMetric.fileTransferId = fileTransferId;
                                    fileTransferMetric.downLoadFileTime = fileTransferTime;
                                    fileTransferMetric.downloadFirstByteTime = firstByteTime;
                                    fileTransferMetric.dnsLookupTime = eventListener.dnsLookupTime;
                                    fileTransferMetric.tcpConnectTime = eventListener.tcpConnectTime;
                                    fileTransferMetric.tlsSetupTime = eventListener.tlsSetupTime;
                                    fileTransferMetric.bytesReceived = TrafficStats.getTotalRxBytes() - startedRX;
                                    // Integer division by 1024, so 5000 bytes gives 4.
                                    fileTransferMetric.fileSize = f.length() / 1024;
                                    fileTransferMetric.latency = eventListener.latency;
                                    fileTransferMetric.latencyType = 3;

                                    usedFileTransferIds.add(fileTransferId);

                                    saveFileTransfer(fileTransferMetric);
                                    // Waits up to 2 s only if the ping is still running. A
                                    // finished ping has already reset the flag.
                                    if (isPingExecuted[0]) {
                                        latch.await(2, TimeUnit.SECONDS);
                                    }
                                }
                                response.close();
                            }
                        } else {
                            response.close();
                        }
                        // Removes the temp file before the next server reuses the same path.
                        f.delete();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        // Clears the cache, so a cache hit only applies within this run, then prunes stored
        // latencies and stops the executor.
        pingCache.clear();
        cleanOldLatencies();
        executor.shutdown();
    }
}
