/*
 * Measures latency to a list of game servers and stores one GameInfoMetric per server. doWork
 * stamps a shared base metric with a sequence id, a metric id and the device state, then blocks on
 * a latch until the async device-info collection calls releaseLatch. Only after that does
 * pingServersInParallel copy the base metric for each server and run runPingTask on a fixed thread
 * pool. Each task either copies a result already in pingCache for the same URL or pings the
 * server, and every ping goes through recordResult into the cache, the optional local latency
 * table and the metric's own save. The cache lasts for one doWork call, and cleanOldLatencies
 * prunes the local table afterwards.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.os.PowerManager;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.GPSPoint;
import com.obrazo.sdk.database.GameLatency;
import com.obrazo.sdk.database.dao.GameLatencyDAO;
import com.obrazo.sdk.networking.beans.request.BaseMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.ping.AndroidPing;
import com.obrazo.sdk.ping.Ping;
import com.obrazo.sdk.ping.PingResult;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CollectGameWorker extends BaseMetricsWorker {
    String measurementSequenceId;
    /**
     * Read once when the worker is created, so later settings changes do not reach this instance.
     */
    Settings settings = SettingsManager.getInstance().getSettings();
    private List<GameInfoMetric> gameServers;
    private GameLatencyDAO gameLatencyDao;
    /**
     * Keyed by server URL and shared by all pool threads within one batch; doWork empties it at
     * the end.
     */
    Map<String, GameInfoMetric> pingCache = new ConcurrentHashMap<>();
    /**
     * Written by pingServer for each ping: 1 when Ping returned a time, 2 when AndroidPing was
     * used; recordResult copies the current value into the result.
     */
    int latencyType = 0;
    /**
     * Set through onStopped and checked only while tasks are being submitted, so tasks already
     * queued still run.
     */
    private boolean stopped = false;
    private int parallelThreads = 1;
    /**
     * Replaced with a fresh latch on every doWork run because a CountDownLatch cannot be reset
     * once it reaches zero.
     */
    private CountDownLatch deviceInfoLatch = new CountDownLatch(1);
    /**
     * Copied onto every per-server metric built in pingServersInParallel.
     */
    public boolean isFullServerList = false;

    public static void collectGameInfoForeground(Context context, BaseMetric baseMetric) {
        baseMetric.stateDuringMeasurement(100);
        BaseMetricsWorker.collectDeviceInfo(context, baseMetric, new ArrayList<>());
    }

    /**
     * Sets the server list and pool size before the shared doWork; calling doWork(Context) on its
     * own uses whatever list and thread count were set last.
     */
    public void doWork(Context context, List<GameInfoMetric> gameServers, int parallelThreads) {
        this.parallelThreads = parallelThreads;
        this.gameServers = gameServers;

        doWork(context);
    }

    @Override
    public void doWork(Context context) {
        boolean online = Utils.isOnline();
        // Unix time in seconds; it is computed here but not read later in this method.
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

        // Collect additional metadata that are giving information about device state during metrics
        // measurement like is App running in background, is device turned on etc
        GameInfoMetric baseMetric = new GameInfoMetric();
        baseMetric.metricId = metricIdCounter;
        // Each run takes the next id from the base class counter, so metrics from successive runs
        // get distinct ids.
        metricIdCounter = metricIdCounter + 1;
        baseMetric.measurementSequenceId = this.measurementSequenceId;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Missing network and being offline each get their own state code; only when both checks
        // pass is the state worked out from the app and call flags.
        if (!TrackingHelper.getInstance().isNetworkAvailable()) {
            baseMetric.stateDuringMeasurement(500);
        } else if (!online) {
            baseMetric.stateDuringMeasurement(501);
        } else {
            Utils.setStateDuringMeasurement(baseMetric, isAppOpen, isClosed, powerManager, isConnectionTest, isAfterCall, isOnCall, isRinging, isForegroundObserver);
        }

        // create a countdown latch to wait for a result
        deviceInfoLatch = new CountDownLatch(1);

        // Call an async task that is collecting device and network information
        BaseMetricsWorker.collectDeviceInfo(context, baseMetric, this::releaseLatch);

        // An interrupt ends the wait early and pinging starts with whatever device info was
        // collected by then.
        try {
            // wait for the countdown latch to finish
            deviceInfoLatch.await();
        } catch (InterruptedException ignored) {
        }

        pingServersInParallel(context, gameServers, baseMetric, online, parallelThreads);

        // Clear cache at the end of a 'batch' execution
        pingCache.clear();

        cleanOldLatencies();
    }

    /**
     * Passed as the completion callback of collectDeviceInfo; any error from countDown is
     * swallowed so the callback never throws.
     */
    private void releaseLatch() {
        try {
            deviceInfoLatch.countDown();
        } catch (OutOfMemoryError | Exception ignored) {}
    }

    public void onStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Pings the given game servers on a pool of parallelThreads threads.
     *
     * @param context The application context
     * @param gameServers The list of game servers
     * @param baseMetric The base metric object
     */
    private void pingServersInParallel(Context context, List<GameInfoMetric> gameServers, GameInfoMetric baseMetric, boolean online, int parallelThreads) {
        // Parallel and sequential runs use separate per-server ping counts from settings; the
        // timeout falls back to 1000 ms when the setting is absent.
        int pingCount = parallelThreads > 1 ? settings.parallelLatencyPingsPerServer() : settings.gamePingsPerServer();
        Integer gameTimeoutTimer = settings.gameTimeoutTimer;
        int timeout = gameTimeoutTimer == null ? 1000 : gameTimeoutTimer;
        long lastSync = System.currentTimeMillis();

        // Create an ExecutorService to manage the threads
        ExecutorService executor = Executors.newFixedThreadPool(parallelThreads);

        // Create a list of Future objects to hold the results of the threads
        List<Future<Void>> futures = new ArrayList<>();

        // Loop through each server and start a new thread to ping it
        for (GameInfoMetric gameServer : gameServers) {
            // Entries without a URL are skipped, and once stopped is set every remaining entry is
            // skipped too.
            if (gameServer.serverUrl == null || stopped) continue;

            long now = System.currentTimeMillis();
            // Refreshes device info on the shared base metric at most once every 30 s while tasks
            // are being submitted, so later copies carry fresher data.
            if (now - lastSync > 30000L) {
                lastSync = System.currentTimeMillis();
                BaseMetricsWorker.collectDeviceInfo(context, baseMetric);
            }

            // Create a GameInfoMetric object for the server
            GameInfoMetric gameInfoMetric = gameServer.convertToGameInfo(baseMetric).copy();
            gameInfoMetric.isUnderAdditionalLoad = false;
            gameInfoMetric.numberOfParallelThreads = parallelThreads;
            gameInfoMetric.isParallel = parallelThreads > 1;
            gameInfoMetric.isFullServerList = this.isFullServerList;

            // Submit a new task to the ExecutorService and add the Future object to the list
            futures.add(executor.submit(() -> runPingTask(online, gameInfoMetric, gameServer, context, pingCount, timeout)));
        }

        // Wait for all threads to finish before continuing
        for (Future<Void> future : futures) {
            // Waits for every task in submission order; a failed or interrupted task is ignored
            // and the remaining tasks are still awaited.
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }

        // Runs only after all futures have returned, so the pool is idle when it is shut down.
        executor.shutdown();
    }

    private Void runPingTask(
            boolean online,
            GameInfoMetric gameInfoMetric,
            GameInfoMetric gameServer,
            Context context,
            int pingCount,
            int timeout
    ) throws Exception {
        // When the device was offline at the start of doWork, no ping is attempted and the server
        // is recorded as a single failed measurement.
        if (!online) {
            markFailed(gameInfoMetric);
            return null;
        }

        // A hit happens when an earlier task in the same batch already recorded this URL, so
        // duplicate URLs in one list reuse that result instead of pinging again.
        if (this.settings.gameServersCacheEnabled()
                && this.pingCache.containsKey(gameServer.serverUrl)) {
            loadFromCache(gameInfoMetric);
        } else {
            pingServer(
                    context,
                    gameInfoMetric,
                    pingCount,
                    timeout
            );
        }

        return null;
    }

    /**
     * Keeps only usable samples: game ping app, non-zero coordinates, and latency above 0 and
     * below 999, which excludes the 999 failure marker. Errors are swallowed so a database problem
     * never stops the ping loop.
     */
    private void saveLatencyToDatabase(GameInfoMetric gameInfo) {
        try {
            if (!Utils.isGamePingApp() || gameInfo.latitude == 0.0 || gameInfo.longitude == 0.0 || gameInfo.latency == 0.0f || gameInfo.latency >= 999.0f) {
                return;
            }
            // The DAO is fetched lazily and kept; if the database is not available yet the sample
            // is dropped.
            if (gameLatencyDao == null) {
                if (DatabaseClient.getAppDatabase() == null) return;
                gameLatencyDao = DatabaseClient.getAppDatabase().gameLatencyDAO();
            }
            GameLatency gameLatency = new GameLatency();
            gameLatency.gameName = gameInfo.gameName;
            gameLatency.serverName = gameInfo.serverName;
            gameLatency.latency = gameInfo.latency;
            gameLatency.timestamp = System.currentTimeMillis();
            gameLatency.latitude = gameInfo.latitude;
            gameLatency.longitude = gameInfo.longitude;
            gameLatencyDao.insert(gameLatency);
        } catch (OutOfMemoryError | Exception ignore){
        }
    }

    /**
     * Caps the table at 5000 rows, then for each stored GPS point keeps only the newest row per
     * game and server and deletes the rest.
     */
    void cleanOldLatencies() {
        try {
            if (!Utils.isGamePingApp()) return;
            if (gameLatencyDao == null) {
                if (DatabaseClient.getAppDatabase() == null) return;
                gameLatencyDao = DatabaseClient.getAppDatabase().gameLatencyDAO();
            }

            int latenciesCount = gameLatencyDao.getRowCount();
            if (latenciesCount > 5000) {
                //удаляем старые
                gameLatencyDao.deleteOldItems(5000);
            }

            List<GPSPoint> points = gameLatencyDao.getPoints();
            if (points.isEmpty()) return;

            List<Long> deleteList = new ArrayList<>();
            for(GPSPoint point : points) {
                List<GameLatency> latencies = gameLatencyDao.getLatencies(point.latitude, point.longitude);
                // Built fresh for each point, so rows at different coordinates never replace each
                // other.
                Map<String, List<Map<String, GameLatency>>> map = new HashMap<>();
                for(GameLatency latency : latencies) {
                    if (map.containsKey(latency.gameName)) {
                        List<Map<String, GameLatency>> serverList = map.get(latency.gameName);
                        for (Map<String, GameLatency> element : serverList) {
                            if (element.containsKey(latency.serverName)) {
                                GameLatency prev = element.get(latency.serverName);
                                // With rows A (t=10) and B (t=20) for the same game and server,
                                // reading B after A queues A and keeps B; reading A after B queues
                                // A. On equal timestamps the row read later is queued.
                                if (prev != null && prev.timestamp < latency.timestamp) {
                                    deleteList.add(prev.id);
                                    element.put(latency.serverName, latency);
                                } else {
                                    deleteList.add(latency.id);
                                }
                            } else {
                                element.put(latency.serverName, latency);
                            }
                        }
                    } else {
                        List<Map<String, GameLatency>> list = new ArrayList<>();
                        Map<String, GameLatency> element = new HashMap<>();
                        element.put(latency.serverName, latency);
                        list.add(element);
                        map.put(latency.gameName, list);
                    }
                }
            }

            if (!deleteList.isEmpty()) {
                // Keeps each delete call below 999 ids; for example, 2000 ids are sent as slices
                // 0–998, 998–1996 and 1996–2000.
                if (deleteList.size() < 999) {
                    gameLatencyDao.delete(deleteList);
                } else {
                    for (int start = 0; start < deleteList.size(); start += 998) {
                        gameLatencyDao.delete(deleteList.subList(start, Math.min(deleteList.size(), start + 998)));
                    }
                }
            }
        } catch (OutOfMemoryError | Exception ignore){
        }
    }

    /**
     * Copies latency, jitter, IP, type and ping count from the cached entry, counts a failure when
     * the cached latency is above 998, and saves the metric as a cached, unsent result.
     */
    void loadFromCache(GameInfoMetric baseMetric) {
        GameInfoMetric cachedGameInfo = this.pingCache.get(baseMetric.serverUrl);
        if (cachedGameInfo != null) {
            baseMetric.isSending = false;
            baseMetric.pingsCount = cachedGameInfo.pingsCount;
            baseMetric.serverIp = cachedGameInfo.serverIp;
            baseMetric.jitter = cachedGameInfo.jitter;
            baseMetric.latencyType = cachedGameInfo.latencyType;
            if (cachedGameInfo.latency > 998) {
                baseMetric.failedMeasurementsCount++;
            }
            baseMetric.isSent = false;
            baseMetric.isCached = true;
            baseMetric.latency = cachedGameInfo.latency;
            baseMetric.save();
        }

    }

    /**
     * Resolves the host again on every attempt, tries Ping first and falls back to AndroidPing,
     * and records after each attempt, so the saved metric always holds the running result.
     */
    void pingServer(Context context, GameInfoMetric gameInfo, int pingCount, int timeout) {
        gameInfo.jitter = 0.0F;
        gameInfo.isCached = false;
        double latency;
        int previousPingTime = 0;
        int pingTime = 0;
        for (int i = 0; i < pingCount; i++) {
            try {
                InetAddress ipAddress = InetAddress.getByName(gameInfo.serverUrl);
                gameInfo.serverIp = ipAddress.getHostAddress();
                PingResult result = Ping.onAddress(ipAddress)
                        .setTimeOutMillis(timeout).doPing();
                if (result.getTimeTaken() > 0) {
                    pingTime = (int) result.getTimeTaken();
                    latencyType = 1;
                } else {
                    AndroidPing androidPing = new AndroidPing(ipAddress);
                    androidPing.setTimeoutMs(timeout);
                    androidPing.run();
                    pingTime = (int) androidPing.value;
                    latencyType = 2;
                }
            } catch (UnknownHostException e) {
                //На случай если IP невалидны
                gameInfo.latency = 999.0F;
                recordResult(context, gameInfo);
                return;
            } catch (Throwable e) {
                // ignored, the previous ping time is used again
            }

            // A zero time means no reply and becomes the 999 failure value, which then counts
            // toward the average.
            if (pingTime == 0) {
                pingTime = 999;
            }
            // Running mean over attempts, rounded to two decimals: with pingsCount 2, latency 40
            // and pingTime 49, (80 + 49) / 3 = 43.0.
            if (gameInfo.pingsCount > 0) {
                latency = (gameInfo.pingsCount * gameInfo.latency + pingTime) / (gameInfo.pingsCount + 1.0F);
                gameInfo.latency = (float) Math.round(latency * 100) / 100;
                gameInfo.setJitter(pingTime, previousPingTime);
            } else {
                // When no ping has been counted yet, the first time is used as the latency
                // directly.
                gameInfo.latency = (float) pingTime;
            }
            recordResult(context, gameInfo);
            // Kept for the jitter calculation on the next attempt.
            previousPingTime = pingTime;
        }
    }

    /**
     * Increments pingsCount after the latency is set, which is the count that pingServer's running
     * mean uses on the next attempt.
     */
    void recordResult(Context context, GameInfoMetric result) {
        if (result.latency > 998) {
            result.failedMeasurementsCount++;
        }
        result.latencyType = latencyType;
        result.isSending = false;
        result.isSent = false;
        result.pingsCount = result.pingsCount + 1;
        // The cache gets a copy taken after the counters are updated, so later tasks for the same
        // URL see this attempt's values.
        this.pingCache.put(result.serverUrl, result.copy());
        saveLatencyToDatabase(result);
        result.save();
    }

    /**
     * Uses saveOffline rather than save, and sets the same 999 failure values that a timed-out
     * ping produces.
     */
    void markFailed(GameInfoMetric gameInfoMetric) {
        gameInfoMetric.isSending = false;
        gameInfoMetric.pingsCount = gameInfoMetric.pingsCount + 1;
        gameInfoMetric.latency = 999.0F;
        gameInfoMetric.failedMeasurementsCount++;
        gameInfoMetric.isSent = false;
        gameInfoMetric.saveOffline();
    }
}
