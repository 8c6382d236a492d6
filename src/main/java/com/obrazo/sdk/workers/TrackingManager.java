/*
 * Drives the SDK from the host app. init stores the application context, sets up WorkManager and
 * creates a client id. startTracking then obtains a token and loads the settings on one background
 * thread, and builds a scheduled pool that runs each enabled measurement followed by its upload.
 * The static fields link the calls: context is needed almost everywhere, so init must come first,
 * and scheduler and callListener describe the running schedule that schedule replaces and
 * stopTracking tears down. Connection metrics are collected by a periodic WorkManager job and
 * uploaded from the pool.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.ConnectionMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.request.AuthRequestModel;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import com.obrazo.sdk.networking.beans.response.Game;
import com.obrazo.sdk.networking.beans.response.Server;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.TrackingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Entry point of the SDK. It authorises the client, syncs the settings, and runs each background
 * measurement that the settings switch on, at the period they give, followed by the upload of
 * what it saved. Repeated starts replace the running schedule.
 */
public class TrackingManager {

    /**
     * Told on the main thread whether the start or the authorisation succeeded.
     */
    public interface Callback {
        void onResult(boolean success);
    }

    private static final String CONNECTION_WORK = "connection_metrics";
    /**
     * One thread, so starts and authorisations run one at a time in call order and never block the
     * caller.
     */
    private static final ExecutorService starter = Executors.newSingleThreadExecutor();
    /**
     * Application context from init; it is null until then, and most methods here fail without it.
     */
    private static Context context;
    private static ScheduledExecutorService scheduler;
    private static PhoneStateListener callListener;

    /**
     * Called by the application before any screen opens, so FirstLaunch, the database and the
     * preferences can reach the context; WorkManager is set up here, as no library manifest
     * does it. The client gets its id here, so that the first token request of any screen
     * carries it.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialised) {
            // One set-up per process is enough.
        }
        PreferencesManager preferences = PreferencesManager.getInstance();
        // The id is created once and then kept, so repeated init calls do not change the client's
        // identity.
        if (preferences.getMobileClientId(context) == null) {
            preferences.putMobileClientId(UUID.randomUUID().toString(), context);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void startTracking(Context context) {
        startTracking(context, null);
    }

    public static void startTracking(Context context, Callback callback) {
        starter.execute(() -> {
            // Settings are only fetched after a successful authorisation. A failed token or null
            // settings reports false and leaves any running schedule untouched.
            Settings settings = authorize() ? SettingsManager.getInstance().getSettings() : null;
            if (settings != null) {
                PreferencesManager.getInstance().putIsMeasurementsStopped(false);
                schedule(settings);
            }
            answer(callback, settings != null);
        });
    }

    public static void authorizeWithoutTracking(Context context, Callback callback) {
        starter.execute(() -> answer(callback, authorize()));
    }

    public static synchronized void stopTracking(Context context) {
        // Synchronized with schedule and listenToCalls, so a stop cannot interleave with building
        // a schedule. shutdownNow interrupts measurements already in progress.
        PreferencesManager.getInstance().putIsMeasurementsStopped(true);
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        try {
            WorkManager.getInstance(TrackingManager.context).cancelUniqueWork(CONNECTION_WORK);
        } catch (IllegalStateException ignored) {
        }
        // The field is cleared at once, so a later start can register a new listener, while the
        // unregistering is posted to the main thread, where the listener was registered.
        PhoneStateListener listener = callListener;
        callListener = null;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> telephony().listen(listener, PhoneStateListener.LISTEN_NONE));
    }

    private static void answer(Callback callback, boolean success) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onResult(success));
    }

    /**
     * Gets a token for this client.
     */
    private static boolean authorize() {
        // init must have run first: the context is used outside the try, and a throw there ends
        // the starter task without answering the callback.
        PreferencesManager preferences = PreferencesManager.getInstance();
        AuthRequestModel model = new AuthRequestModel();
        model.mobileClientId = preferences.getMobileClientId(context);
        model.clientKey = preferences.getClientKey();
        model.os = "Android";
        model.deviceBrand = Build.MANUFACTURER;
        model.deviceModel = Build.MODEL;
        model.deviceVersion = Build.VERSION.RELEASE;
        model.networkMcc = TrackingHelper.getInstance().getNetworkMcc(context);
        model.appId = context.getPackageName();
        model.tac = TrackingHelper.getInstance().getTac(context);
        try {
            // The token endpoint comes from the cached settings, because fresh settings are only
            // loaded after authorisation succeeds. The whole response body is stored as the token.
            Response<ResponseBody> response = ApiClient.apiService()
                    .authorize(model, UrlProvider.getSettingUrl(SettingsManager.getInstance().getCachedSettings())).execute();
            // A failed status, a missing body or any network error returns false and leaves the
            // stored token untouched.
            if (!response.isSuccessful() || response.body() == null) return false;
            preferences.putToken(response.body().string());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized void schedule(Settings settings) {
        // The previous schedule is stopped before the new one starts, so repeated starts never run
        // two sets of timers. The pool has four threads, so at most four measurements run at once.
        if (scheduler != null) scheduler.shutdownNow();
        ScheduledExecutorService tasks = Executors.newScheduledThreadPool(4);
        scheduler = tasks;
        every(tasks, settings.pageLoadPeriodicityMeasurement, settings.pageLoadUrls, () -> measurePageLoads(settings));
        every(tasks, settings.videoBackgroundPeriodicityMeasurement, settings.videoUrl, () -> measureVideo(settings));
        every(tasks, settings.fileTransferPeriodicityTimer, settings.fileTransferUrl, () -> measureFileTransfer(settings));
        // Measurements with no target pass an empty string, which every accepts because it only
        // rejects null, so their period alone decides whether they run.
        every(tasks, settings.gameLatencyPeriodicity, "", () -> measureGameLatency(settings, false));
        // Loaded latency runs only when a file transfer URL is set, because that file is what is
        // downloaded while pinging.
        every(tasks, settings.loadedLatencyPeriodicity, settings.fileTransferUrl, () -> measureGameLatency(settings, true));
        every(tasks, settings.dataUsagePeriodicity, "", TrackingManager::measureDataUsage);
        if (settings.connectionMeasurements && settings.connectionMeasurementPeriodicity != null) {
            // WorkManager runs periodic work no more often than every 15 minutes, so shorter
            // periods are raised: 5 becomes 15, while 30 stays 30. The upload below uses the same
            // period.
            int minutes = Math.max(15, settings.connectionMeasurementPeriodicity);
            try {
                // KEEP leaves an already enqueued job with its old period, so a changed period
                // only takes effect after stopTracking has cancelled the job.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(CONNECTION_WORK, ExistingPeriodicWorkPolicy.KEEP,
                        new PeriodicWorkRequest.Builder(CollectConnectionMetricsWorker.class, minutes, TimeUnit.MINUTES).build());
            } catch (IllegalStateException ignored) {
            }
            every(tasks, minutes, "", TrackingManager::sendConnectionMetrics);
        }
        if (settings.voiceCallMeasurements) new Handler(Looper.getMainLooper()).post(TrackingManager::listenToCalls);
    }

    /**
     * Runs the task now and then every given number of minutes, when both a period and a target
     * are set. A failing run leaves the later ones in place.
     */
    private static void every(ScheduledExecutorService tasks, int minutes, String target, Runnable task) {
        // A period of zero or less, or a null target, schedules nothing; e.g. a page load period
        // of 0 switches page loads off.
        if (minutes <= 0 || target == null) return;
        // The first run starts immediately. RuntimeExceptions are caught because a task that
        // throws has all its later runs cancelled by the executor; an Error still has that effect.
        tasks.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException ignored) {
            }
        }, 0, minutes, TimeUnit.MINUTES);
    }

    private static void measurePageLoads(Settings settings) {
        // Splits a comma-separated list and trims each entry. Each URL gets its own sequence id,
        // and a single upload follows the whole list.
        for (String url : settings.pageLoadUrls.split(",")) {
            CollectPageLoadMetricsWorker worker = new CollectPageLoadMetricsWorker();
            worker.url = url.trim();
            worker.timeoutMillis = settings.connectionTestPageLoadTimeout;
            worker.sequenceId = UUID.randomUUID().toString();
            worker.doWork(context);
        }
        new SendPageLoadMetricsWorker().doWork(context);
    }

    private static void measureVideo(Settings settings) {
        CollectVideoMetricsWorker worker = new CollectVideoMetricsWorker();
        worker.url = settings.videoUrl;
        worker.source = "YouTube";
        worker.timeoutSeconds = settings.connectionTestVideoTimeout;
        worker.durationFactor = 1;
        worker.sequenceId = UUID.randomUUID().toString();
        worker.doWork(context);
        new SendVideoMetricsWorker().doWork(context);
    }

    private static void measureFileTransfer(Settings settings) {
        PreferencesManager.getInstance().putFileTransferTimeout(settings.fileTransferTimeout);
        CollectCdnDownloadMetricsWorker worker = new CollectCdnDownloadMetricsWorker();
        worker.url = settings.fileTransferUrl;
        worker.sequenceId = UUID.randomUUID().toString();
        worker.doWork(context);
        new SendFileTransferMetricsWorker().doWork(context);
    }

    /**
     * Pings every server of the served games, under the load of a file download when asked, and
     * uploads the pings and, under load, the downloads.
     */
    private static void measureGameLatency(Settings settings, boolean underLoad) {
        List<GameInfoMetric> servers = new ArrayList<>();
        try {
            // A failed request, a null body or a game with null servers throws here, and then
            // nothing is measured or uploaded.
            List<Game> games = ApiClient.apiService().loadGames(UrlProvider.getSettingUrl(settings)).execute().body();
            for (Game game : games) {
                for (Server server : game.getServers()) {
                    GameInfoMetric metric = new GameInfoMetric(game.name, server.url, server.name, 0F, 0F, 0F,
                            underLoad ? settings.fileTransferUrl : null, null, null);
                    servers.add(metric);
                }
            }
        } catch (Exception e) {
            return;
        }
        String sequenceId = UUID.randomUUID().toString();
        if (underLoad) {
            CollectLoadedLatencyWorker worker = new CollectLoadedLatencyWorker();
            worker.measurementSequenceId = sequenceId;
            worker.doWork(context, servers);
        } else {
            CollectGameWorker worker = new CollectGameWorker();
            worker.measurementSequenceId = sequenceId;
            worker.isFullServerList = true;
            worker.doWork(context, servers, 1);
        }
        new SendGameMetricsWorker().doWork(context);
        // Under load, the downloads made during the pings are uploaded after the game metrics.
        if (underLoad) new SendFileTransferMetricsWorker().doWork(context);
    }

    /**
     * Saves the bytes sent and received over Wi-Fi and cellular since the last measurement.
     */
    private static void measureDataUsage() {
        PreferencesManager preferences = PreferencesManager.getInstance();
        // Wi-Fi use is taken as the device totals minus the mobile totals, since TrafficStats
        // offers no Wi-Fi counter.
        long cellularSent = TrafficStats.getMobileTxBytes();
        long cellularReceived = TrafficStats.getMobileRxBytes();
        long wiFiSent = TrafficStats.getTotalTxBytes() - cellularSent;
        long wiFiReceived = TrafficStats.getTotalRxBytes() - cellularReceived;
        // The first run only stores a baseline. Later runs save the growth since the stored
        // values, clamped at zero: 600 Wi-Fi bytes sent now against 500 stored gives 100, while a
        // counter reset that leaves 300 gives 0.
        if (preferences.getDataUsageMeasurementTimestamp() > 0) {
            DataUsageMetric metric = new DataUsageMetric()
                    .wiFiSentUsage(Math.max(0, wiFiSent - preferences.getWiFiSentUsage()))
                    .wiFiReceivedUsage(Math.max(0, wiFiReceived - preferences.getWiFiReceivedUsage()))
                    .cellularSentUsage(Math.max(0, cellularSent - preferences.getCellularSentUsage()))
                    .cellularReceivedUsage(Math.max(0, cellularReceived - preferences.getCellularReceivedUsage()));
            BaseMetricsWorker.collectDeviceInfo(context, metric);
        }
        // The baseline is replaced on every run, so each metric covers one period.
        preferences.putDataUsage(wiFiSent, wiFiReceived, cellularSent, cellularReceived, System.currentTimeMillis());
        new SendDataUsageMetricsWorker().doWork(context);
    }

    private static void sendConnectionMetrics() {
        // Only the ids just sent are deleted, and only after a successful response, so rows added
        // in the meantime stay queued.
        if (DatabaseClient.getAppDatabase() == null) return;
        ConnectionMetricDAO dao = DatabaseClient.getAppDatabase().connectionMetricDAO();
        List<ConnectionMetric> metrics = dao.getNotSentMetric();
        if (metrics.isEmpty()) return;
        try {
            String url = UrlProvider.getReportingUrl(SettingsManager.getInstance().getSettings());
            if (!ApiClient.apiService().sendConnectionMetrics(metrics, url).execute().isSuccessful()) return;
            List<Long> ids = new ArrayList<>();
            for (ConnectionMetric metric : metrics) ids.add(metric.id);
            dao.delete(ids);
        } catch (Exception ignored) {
            // Kept for the next run.
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Follows the call state; each ended call is saved as a voice call metric and uploaded.
     */
    private static synchronized void listenToCalls() {
        // Registers at most one listener, and none at all once stopTracking has cleared the
        // scheduler before this post runs.
        if (callListener != null || scheduler == null) return;
        ScheduledExecutorService tasks = scheduler;
        callListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                PreferencesManager preferences = PreferencesManager.getInstance();
                // Read before the state is updated, so an idle state counts as an ended call only
                // after ringing or an off-hook state.
                boolean wasOnCall = preferences.getIsOnCall() || preferences.getIsRinging();
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    preferences.setCallStatus(true, false, false);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    preferences.setCallStatus(false, true, false);
                    preferences.putCallStartTime(System.currentTimeMillis());
                } else if (wasOnCall) {
                    preferences.setCallStatus(false, false, true);
                    long start = preferences.getCallStartTime();
                    VoiceCallMetric metric = new VoiceCallMetric().callStartTime(start)
                            .callDuration(start > 0 ? System.currentTimeMillis() - start : 0).isCallEnded(true);
                    // Saving and uploading move off the main thread onto the schedule's pool,
                    // because database and network work must not run on the main thread.
                    tasks.execute(() -> {
                        BaseMetricsWorker.collectDeviceInfo(context, metric);
                        new SendVoiceCallWorker().doWork(context);
                    });
                }
            }
        };
        try {
            telephony().listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            callListener = null;
        }
    }
}
