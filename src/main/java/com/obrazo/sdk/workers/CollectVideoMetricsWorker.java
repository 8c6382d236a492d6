/*
 * Runs one muted YouTube playback inside an in-app player view and records how the network
 * delivered it: time to start, initial buffering, rebuffering count and time, milliseconds spent
 * at each playback quality, access-technology changes, traffic bytes and the serving URLs the view
 * intercepts. doWork fills the metric identity, then blocks on a count-down latch while a 500 ms
 * poll tracks network changes. The player is built on the main thread, and its listener drives the
 * measurement through state, quality, duration and error callbacks. Three timeouts can end a run:
 * the player not becoming ready, playback not starting after the load, and playback not ending in
 * the allowed time. Finishing paths fill the end-of-run fields, save through collectDeviceInfo and
 * VideoMetricSaver, and count the latch down once directly and once from the save callback, which
 * releases doWork's wait on a latch of two.
 */
package com.obrazo.sdk.workers;

import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.ping.IPTools;
import com.obrazo.sdk.utils.NetworkTracker;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.TaskCleanupManager;
import com.obrazo.sdk.utils.TelephonyHelper;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.utils.TrafficObserver;
import com.obrazo.sdk.utils.Utils;
import com.obrazo.sdk.youtube.player.PlayerConstants;
import com.obrazo.sdk.youtube.player.PlayerConstants.PlaybackQuality;
import com.obrazo.sdk.youtube.player.PlayerConstants.PlayerState;
import com.obrazo.sdk.youtube.player.YouTubePlayer;
import com.obrazo.sdk.youtube.player.YouTubePlayerView;
import com.obrazo.sdk.youtube.player.listeners.OnGoogleVideoInterceptedListener;
import com.obrazo.sdk.youtube.player.listeners.YouTubePlayerListener;
import com.obrazo.sdk.youtube.utils.UIHandler;
import com.obrazo.sdk.youtube.utils.VideoMetricSaver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the state of a single measurement; after onStopped shuts the executors down, no further
 * timeouts or polls can be scheduled on this instance.
 */
public class CollectVideoMetricsWorker extends BaseMetricsWorker {

    String sequenceId;
    String url;
    /**
     * Seconds of allowed playback per second of video length when the run is not a connection
     * test; see onVideoDuration.
     */
    int durationFactor;
    /**
     * Used for the readiness timeout, for the start timeout armed in onReady, and for the playback
     * timeout when isConnectionTest is set.
     */
    int timeoutSeconds;
    Settings settings;
    /**
     * Separate single-thread schedulers, so the readiness timeout, the playback timeouts and the
     * network poll run on their own threads.
     */
    private final ScheduledExecutorService readyTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService playbackTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService networkPollExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Readiness timeout from startMeasurement; onReady cancels it.
     */
    private ScheduledFuture<?> scheduledFuture = null;
    /**
     * Playback-length timeout, set at most once in onVideoDuration; when it fires, handleFailure
     * runs.
     */
    private ScheduledFuture<?> timeoutFuture = null;
    /**
     * Start timeout armed in onReady; onPlaying cancels it, otherwise stopOnConnectionFailure
     * runs.
     */
    private ScheduledFuture<?> waitingFuture = null;
    String source;
    /**
     * Cells read at the first playback start; when present, finishMetric saves them with the
     * metric.
     */
    private List<CellInfo> cellInfos;
    /**
     * Updated on each PLAYING event and stored again, with timestamp and location, when the metric
     * is saved.
     */
    public final VideoLoadScore videoLoadScore = new VideoLoadScore();
    private YouTubePlayerView youTubePlayerView;
    /**
     * Two counts: one from a finishing step and one from its save callback; runNetworkTracking
     * waits on it. The offline path replaces it with a single-count latch.
     */
    private CountDownLatch latch = new CountDownLatch(2);
    private final UIHandler uiHandler = new UIHandler();
    private final NetworkTracker networkTracker = new NetworkTracker();
    private final TaskCleanupManager taskCleaner = new TaskCleanupManager();
    private final VideoMetricSaver metricSaver = new VideoMetricSaver();
    private final TrafficObserver trafficObserver = new TrafficObserver();

    // Last intercepted serving IP and URL, used to skip repeated entries
    private String lastIp = "";
    private String lastUrl = "";

    String videoId;
    /**
     * Incremented on each fillMetricIdentity call, so successive measurements from one instance
     * get 0, 1, 2 and so on.
     */
    private int id = 0;

    /**
     * Entry point for a connection test: marks the app as open and the run as a connection test,
     * which makes onVideoDuration use timeoutSeconds instead of video length times durationFactor.
     */
    public void doWork(Context context, String url, int timeoutSeconds, int durationFactor) {
        this.url = url;
        source = "YouTube";
        this.durationFactor = durationFactor;
        this.timeoutSeconds = timeoutSeconds;
        BaseMetricsWorker.isAppOpen = true;
        isConnectionTest = true;
        doWork(context);
    }

    /**
     * Runs the measurement synchronously; each early return leaves no metric saved, and the online
     * path returns only after runNetworkTracking sees the latch reach zero. Errors, including
     * out-of-memory, are swallowed, so the caller never sees a failure.
     */
    @Override
    public void doWork(Context context) {
        super.doWork(context);

        try {
            settings = SettingsManager.getInstance().getSettings();
            // Without settings there is no score base and no audio rule, so nothing is measured.
            if (settings == null) return;

            // A URL with no recognizable video id ends the run here.
            if (!extractVideoId()) return;

            // Skipped while the device is playing audio, if settings enable that check.
            if (!isAudioIdle(context)) return;

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            fillMetricIdentity(context);

            // With no network there is no playback; only device data is saved, and this call
            // blocks until that save finishes.
            if (!TrackingHelper.getInstance().isNetworkAvailable()) {
                collectOfflineMetrics(context);
                return;
            }

            Utils.setStateDuringMeasurement(metric, isAppOpen, isClosed, pm, isConnectionTest, isAfterCall, isOnCall, isRinging, isForegroundObserver);

            // Seeds the tracker with the current access technology before the poll starts.
            networkTracker.setCurrentConnectionType(TrackingHelper.getInstance().getAccessTechnology(context));

            // Traffic counting starts before the player loads; the byte totals read when finishing
            // are taken from this point.
            trafficObserver.setupTracking();

            // Posts player setup to the main thread and returns at once; the blocking wait happens
            // in runNetworkTracking.
            startMeasurement(context);

            runNetworkTracking(context);

        } catch (OutOfMemoryError | Exception ignored) { }
    }

    /**
     * Returns true when settings are missing, the audio check is disabled, or no music is active;
     * an unavailable AudioManager counts as silent.
     */
    private boolean isAudioIdle(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean audioOn = am != null && am.isMusicActive();
        return settings == null || !settings.audioManagerEnabled() || !audioOn;
    }

    // Pulls the video id out of the supported YouTube URL forms
    private boolean extractVideoId() {
        // The look-behind matches text after any listed prefix, URL-encoded ones included, and the
        // id runs until #, &, ? or a newline; for example youtu.be/abc123?t=5 yields abc123 and
        // watch?v=XYZ&list=L yields XYZ. Only the first match is used.
        String pattern = "(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*";

        Matcher matcher = Pattern.compile(pattern).matcher(url);

        if (matcher.find()) {
            videoId = matcher.group();
            return true;
        }

        return false;
    }

    /**
     * Stamps the metric with the sequence id, the URL and its resolved IP, the source and this
     * instance's running id.
     */
    private void fillMetricIdentity(Context context) {
        metric.measurementSequenceId = sequenceId;
        metric.fileUrl(url);
        metric.serverIp = IPTools.getIpAddress(url);
        metric.videoSource(source);
        metric.metricId = id++;
    }

    private void collectOfflineMetrics(Context context) {
        metric.stateDuringMeasurement(500);
        // Only the save callback counts down on this path, so the latch needs a single count.
        latch = new CountDownLatch(1);
        // The offline run is marked successful even though no video played.
        success = true;

        // collectDeviceInfo calls saveOfflineMetric when done, and that save's callback releases
        // the latch.
        collectDeviceInfo(context, metric, this::saveOfflineMetric);

        try {
            latch.await();
        } catch (OutOfMemoryError | Exception ignored) { }
    }

    /**
     * Polls for access-technology changes every 500 ms, starting at once, and blocks the calling
     * thread until both latch counts are in; the poll is then cancelled with interruption.
     */
    private void runNetworkTracking(Context context) {
        Runnable networkTask = () -> trackNetworkChanges(context);

        Future<?> runner = networkPollExecutor.scheduleAtFixedRate(networkTask, 0, 500, TimeUnit.MILLISECONDS);

        try {
            latch.await();
        } catch (InterruptedException ignored) { }

        runner.cancel(true);
    }

    private void startMeasurement(Context context) {
        networkTracker.setCurrentConnectionType(TrackingHelper.getInstance().getAccessTechnology(context));
        metric.accessTechStart(networkTracker.getCurrentConnectionType().toString());

        // If onReady has not cancelled this within timeoutSeconds, completeMeasurement saves a
        // zeroed metric.
        scheduledFuture = readyTimeoutExecutor.schedule(() -> completeMeasurement(context), timeoutSeconds, TimeUnit.SECONDS);

        // Views must be created on the main thread, so player setup is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> initPlayer(context));
    }

    /**
     * Readiness-timeout path: stops any player that exists, then saves the metric with zero
     * quality, rebuffering and start times.
     */
    private void completeMeasurement(Context context) {
        resetPlayer();

        // A metric already finished by a listener path is null here, so nothing more is saved.
        if (metric == null) return;

        resetQualityTimes();

        finishMeasurement(context);
    }

    private void initPlayer(Context context) {
        try {
            addPlayerView(context, uiHandler.createPlayerUI(context));

            loadPlayer(context);
        } catch (OutOfMemoryError | Exception e) {
            // On setup failure both latch counts are released directly, so doWork's wait ends
            // without any save.
            try {
                latch.countDown();
            } catch (OutOfMemoryError | Exception ignored) {
            }

            try {
                latch.countDown();
            } catch (OutOfMemoryError | Exception ignored) { }
        }
    }

    /**
     * Called by collectDeviceInfo on the readiness-timeout path; the score is stored first, then
     * the metric, whose callback supplies the second latch count.
     */
    private void saveMetrics() {
        metricSaver.saveScore(videoLoadScore);

        metricSaver.saveMetric(metric, this::signalMetricSaved);
    }


    /**
     * Stops everything the same way whether or not the stop was a cancellation.
     */
    public void onStopped(boolean cancelled) {
        cleanup();
    }

    private void cleanup() {
        // Timeouts are cancelled before the player is stopped and the schedulers shut down, so
        // pending ones do not run after the view is released.
        taskCleaner.cancelScheduledFutures(scheduledFuture, waitingFuture, timeoutFuture);

        stopPlayback();

        taskCleaner.shutdownSchedulers(networkPollExecutor, readyTimeoutExecutor, playbackTimeoutExecutor);
    }

    /**
     * Set to null once a listener path finishes it; handlers that check for null then do nothing,
     * so a later failure or timeout does not save the same metric again.
     */
    private VideoMetric metric = new VideoMetric();
    /**
     * Kept so stopPlayback and resetPlayer can detach the listener and stop the player from
     * outside the callbacks.
     */
    private YouTubePlayer player;
    private YouTubePlayerListener listener;

    /**
     * Called once the player view is initialized; the listener keeps per-playback counters and
     * turns state, quality, duration and error callbacks into metric fields.
     */
    private void attachPlayerListener(Context context, YouTubePlayer youTubePlayer) {
        player = youTubePlayer;

        listener = new YouTubePlayerListener() {
            // Per-quality totals kept alongside the metric fields that updateQualityTime also
            // increments.
            private long unknown = 0;
            private long def = 0;
            private long tiny = 0;
            private long small = 0;
            private long medium = 0;
            private long large = 0;
            private long hd720 = 0;
            private long hd1080 = 0;
            private long hd1440 = 0;
            private long hd2160 = 0;
            private long highres = 0;
            private PlaybackQuality quality;
            private PlayerState state;
            // Counts BUFFERING to PLAYING transitions after buffering that began while playing.
            private int eventBuffering = 0;
            private long eventBufferingTimeSum = 0;
            // Start of the current rebuffer; zero until playing first turns to buffering, and set
            // to -1 when the start timeout fires.
            private long bufferingStartTimestamp = 0;
            // Time of a buffering report before playing; onPlaying measures the initial buffering
            // time from it.
            private long loadTime = 0;
            private long loadStartTime = 0;
            // Last time quality time was accounted; updateQualityTime adds the gap since then.
            private long lastUpdate;
            boolean isPlaying;

            // Start-timeout path from onReady: detaches and stops the player, releases the view on
            // the main thread, and saves the metric as failed to start with a zero time to start.
            private void stopOnConnectionFailure(YouTubePlayer player) {
                try {
                    if (listener != null) {
                        player.removeListener(listener);
                    }
                    if (player != null) {
                        player.setVolume(0);
                        player.stopVideo();
                        new Handler(Looper.getMainLooper()).post(() -> youTubePlayerView.release());
                    }
                } catch (OutOfMemoryError | Exception ignored) { }

                try {
                    // Non-zero, so a PLAYING event that still arrives does not record a time to
                    // start.
                    bufferingStartTimestamp = -1;
                    if (metric == null) {
                        return;
                    }
                    metric.videoTimeToStart(0);
                    metric.isVideoFailsToStart(true);

                    finishMetric(metric);

                    metric = null;
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Cancels the readiness timeout, loads the video from 0 seconds, muted and full
            // screen, on the main thread, starts the time-to-start clock and arms the start
            // timeout.
            @Override
            public void onReady() {
                try {
                    taskCleaner.cancelScheduledFutures(scheduledFuture);
                    Handler screenHandler = new Handler(Looper.getMainLooper());
                    screenHandler.post(() -> {
                        try {
                            youTubePlayerView.setSoundEffectsEnabled(false);
                            youTubePlayerView.enterFullScreen();
                        } catch (OutOfMemoryError | Exception ignored) { }
                    });
                    int height = youTubePlayerView.getHeight();
                    int width = youTubePlayerView.getWidth();
                    youTubePlayer.setSize(height, width);
                    youTubePlayer.setVolume(0);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        youTubePlayer.loadVideo(videoId, 0);
                        youTubePlayerView.enterFullScreen();
                        youTubePlayerView.setSoundEffectsEnabled(false);
                    });
                    youTubePlayer.setVolume(0);
                    // Taken when the load is posted, not when it runs, so time to start includes
                    // the main-thread queue delay.
                    loadStartTime = System.currentTimeMillis();
                    waitingFuture = playbackTimeoutExecutor.schedule(() -> stopOnConnectionFailure(youTubePlayer), timeoutSeconds, TimeUnit.SECONDS);
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Adds the time since the last update to the counter of the current quality
            private void updateQualityTime() {
                try {
                    // Nothing is added before the first quality report or while not playing, so
                    // buffering and paused time is left out.
                    if (quality == null) return;
                    if (!isPlaying) return;

                    // Example: MEDIUM since lastUpdate 1000 and now 4000 adds 3000 ms to the 360p
                    // time.
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastUpdate;

                    if (quality == PlaybackQuality.UNKNOWN) {
                        unknown += elapsed;
                        metric.videoQualityTimeUnknown +=  elapsed;
                    } else if (quality == PlaybackQuality.DEFAULT) {
                        def += elapsed;
                        metric.videoQualityTimeDefault +=  elapsed;
                    } else if (quality == PlaybackQuality.TINY) {
                        tiny += elapsed;
                        metric.videoQualityTime144p +=  elapsed;
                    } else if (quality == PlaybackQuality.SMALL) {
                        small += elapsed;
                        metric.videoQualityTime240p +=  elapsed;
                    } else if (quality == PlaybackQuality.MEDIUM) {
                        medium += elapsed;
                        metric.videoQualityTime360p +=  elapsed;
                    } else if (quality == PlaybackQuality.LARGE) {
                        large += elapsed;
                        metric.videoQualityTime480p +=  elapsed;
                    } else if (quality == PlaybackQuality.HD720) {
                        hd720 += elapsed;
                        metric.videoQualityTime720p +=  elapsed;
                    } else if (quality == PlaybackQuality.HD1080) {
                        hd1080 += elapsed;
                        metric.videoQualityTime1080p +=  elapsed;
                    } else if (quality == PlaybackQuality.HD1440) {
                        hd1440 += elapsed;
                        metric.videoQualityTime1440p +=  elapsed;
                    } else if (quality == PlaybackQuality.HD2160) {
                        hd2160 += elapsed;
                        metric.videoQualityTime2160p +=  elapsed;
                    } else if (quality == PlaybackQuality.HIGH_RES) {
                        highres += elapsed;
                        metric.videoQualityTimeHighRes +=  elapsed;
                    }

                    // Restarts the interval so the same time is not added twice.
                    lastUpdate = now;
                } catch (OutOfMemoryError | Exception ignored) { }
            }


            // Score is connectionTestVideoScore minus time to start in seconds, halved when a
            // buffering threshold is set and rebuffering time exceeds it, otherwise divided by
            // rebuffer count plus one, then clamped at zero. Example: base 10 and 2500 ms give
            // 7.5; with no threshold and 2 rebuffers, 7.5 / 3 = 2.5. A zero time to start scores
            // 0.
            private void updateScore() {
                double speed = 0;

                if (metric.videoTimeToStart() > 0) {
                    if (settings.videoBufferingThreshold != null) {
                        speed = settings.connectionTestVideoScore() - ((double)metric.videoTimeToStart() / 1000);
                        speed = speed / (metric.videoRebufferingTime() > settings.videoBufferingThreshold ? 2 : 1);
                    } else {
                        speed = settings.connectionTestVideoScore() - ((double)metric.videoTimeToStart() / 1000);
                        speed = speed / (metric.videoRebufferingCount() + 1);
                    }
                }

                speed = Math.max(speed, 0);

                videoLoadScore.score(speed);
            }

            private void loadScore() {
                updateScore();
            }

            // Shared end step for the listener paths: cancels both playback timeouts, records the
            // final access technology, change count and traffic bytes, then saves through
            // collectDeviceInfo, passing the cells read at first playback when there are any.
            private void finishMetric(VideoMetric metric) {
                try {
                    if (waitingFuture != null) {
                        waitingFuture.cancel(true);
                        waitingFuture = null;
                    }
                    if (timeoutFuture != null) {
                        timeoutFuture.cancel(true);
                        timeoutFuture = null;
                    }

                    networkTracker.setCurrentConnectionType(TrackingHelper.getInstance().getAccessTechnology(context));

                    metric.accessTechEnd(networkTracker.getCurrentConnectionType().toString());

                    metric.accessTechNumChanges(networkTracker.getNetworkChangeCount());

                    metric.bytesSent(trafficObserver.getBytesSent());
                    metric.bytesReceived(trafficObserver.getBytesReceived());

                    if (cellInfos != null && !cellInfos.isEmpty()) {
                        collectDeviceInfo(context, metric, cellInfos, () -> saveResultAlt(metric));
                    } else {
                        collectDeviceInfo(context, metric, () -> saveResult(metric));
                    }

                    // First of the two latch counts; the save callback gives the second.
                    latch.countDown();
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Copies the rebuffer count and total time into the metric; it must run before
            // finishMetric for the score and saved record to include them.
            private void saveRebuffering(VideoMetric metric) {
                try {
                    metric.videoRebufferingCount(eventBuffering);
                    metric.videoRebufferingTime(eventBufferingTimeSum);
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // States other than these four cause no action.
            private void handleState(PlayerState playerState) {
                switch (playerState) {
                    case ENDED:
                        onEnded();
                        break;
                    case BUFFERING:
                        onBuffering();
                        break;
                    case PLAYING:
                        onPlaying();
                        break;
                    case PAUSED:
                        onPaused();
                        break;
                }
            }

            // Normal completion: cancels the playback timeout and, unless a failure is already
            // recorded, accounts the last quality interval and saves.
            private void onEnded() {
                taskCleaner.cancelScheduledFutures(timeoutFuture);

                if (metric.inStreamFailure || metric.isVideoFailsToStart) return;

                updateQualityTime();
                finishAndSave();
            }

            // Rebuffering is written first, then the finishing step reads and saves it, and only
            // then is the metric cleared.
            private void finishAndSave() {
                saveRebuffering(metric);
                finishMetric(metric);
                metric = null;
            }

            // Buffering while playing starts a rebuffer and closes the current quality interval;
            // buffering before playing marks the start of initial buffering.
            private void onBuffering() {
                if (isPlaying) {
                    bufferingStartTimestamp = System.currentTimeMillis();
                    updateQualityTime();
                } else {
                    loadTime = System.currentTimeMillis();
                }
                isPlaying = false;
            }

            // Resumes playback shortly after any pause
            private void onPaused() {
                updateQualityTime();
                isPlaying = false;
                Handler handler = new Handler(Looper.getMainLooper());
                int delay = 1000;
                handler.postDelayed(youTubePlayer::play, delay);
            }

            private void onPlaying() {
                taskCleaner.cancelScheduledFutures(waitingFuture);
                // Set once, from the pre-play buffering report to the first play.
                if (loadTime != 0 && metric.videoInitialBufferingTime == 0) {
                    metric.videoInitialBufferingTime =  (System.currentTimeMillis() - loadTime);
                }

                isPlaying = true;
                // Opens a new quality interval.
                lastUpdate = System.currentTimeMillis();

                // state still holds the previous state here, because onStateChange assigns it
                // after handling; a change from BUFFERING adds one rebuffer and its duration.
                if (state == PlayerState.BUFFERING && bufferingStartTimestamp != 0) {
                    long bufferingDuration = System.currentTimeMillis() - bufferingStartTimestamp;
                    eventBuffering++;
                    eventBufferingTimeSum += bufferingDuration;
                }

                // First playback start: record time to start and the current cells. A resume after
                // a pause finds the time to start already set.
                if (bufferingStartTimestamp == 0 && metric.videoTimeToStart() == 0) {
                    long loadTime = System.currentTimeMillis() - loadStartTime;
                    metric.videoTimeToStart(loadTime);
                    cellInfos = TelephonyHelper.getInstance().getCellInfo(youTubePlayerView.getContext());
                }
                loadScore();
            }

            @Override
            public void onStateChange(@NonNull PlayerState playerState) {
                try {
                    handleState(playerState);
                    // Assigned after handling so the handlers can compare with the previous state.
                    state = playerState;
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Save callback giving the second latch count.
            private void onMetricSaveDone() {
                try {
                    latch.countDown();
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Recomputes the score from the final metric, stamps it with the time and, when known,
            // the location, stores it, then saves the metric; reached when no cells were read.
            private void saveResult(VideoMetric metric) {
                double speed = 0;

                // Missing settings leave the score at zero here instead of stopping the save.
                if (metric.videoTimeToStart() > 0 && settings != null) {
                    if (settings.videoBufferingThreshold != null) {
                        speed = settings.connectionTestVideoScore() - ((double)metric.videoTimeToStart / 1000);
                        speed = speed / (metric.videoRebufferingTime > settings.videoBufferingThreshold ? 2 : 1);
                    } else {
                        speed = settings.connectionTestVideoScore() - ((double)metric.videoTimeToStart / 1000);
                        speed = speed / (metric.videoRebufferingCount() + 1);
                    }
                }

                speed = Math.max(speed, 0);

                videoLoadScore.score(speed);
                videoLoadScore.timestamp(System.currentTimeMillis());
                Location location = TrackingHelper.getInstance().getLocation();
                if (location != null) {
                    videoLoadScore.latitude(location.getLatitude());
                    videoLoadScore.longitude(location.getLongitude());
                }

                success = true;

                metricSaver.saveScore(videoLoadScore);

                metricSaver.saveMetric(metric, this::onMetricSaveDoneAlt);
            }

            // Same steps as saveResult, reached when cells were read at first playback.
            private void saveResultAlt(VideoMetric metric) {
                double speed = 0;

                if (metric.videoTimeToStart() > 0 && settings != null) {
                    if (settings.videoBufferingThreshold != null) {
                        speed = settings.connectionTestVideoScore() - ((double)metric.videoTimeToStart / 1000);
                        speed = speed / (metric.videoRebufferingTime > settings.videoBufferingThreshold ? 2 : 1);
                    } else {
                        speed = settings.connectionTestVideoScore() - ((double)metric.videoTimeToStart / 1000);
                        speed = speed / (metric.videoRebufferingCount() + 1);
                    }
                }

                speed = Math.max(speed, 0);

                videoLoadScore.score(speed);
                videoLoadScore.timestamp(System.currentTimeMillis());
                Location location = TrackingHelper.getInstance().getLocation();
                if (location != null) {
                    videoLoadScore.latitude(location.getLatitude());
                    videoLoadScore.longitude(location.getLongitude());
                }

                success = true;

                metricSaver.saveScore(videoLoadScore);

               metricSaver.saveMetric(metric, this::onMetricSaveDone);
            }

            // Save callback giving the second latch count.
            private void onMetricSaveDoneAlt() {
                try {
                    latch.countDown();
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Playback-length timeout path: accounts the open quality interval, stops the player
            // and saves the metric as an in-stream failure with its rebuffering data.
            private void handleFailure(YouTubePlayer player) {
                try {
                    updateQualityTime();

                    if (listener != null) {
                        player.removeListener(listener);
                    }
                    if (player != null) {
                        player.setVolume(0);
                        player.stopVideo();
                        new Handler(Looper.getMainLooper()).post(() -> youTubePlayerView.release());
                    }

                    if (metric == null) return;

                    metric.inStreamFailure(true);

                    saveRebuffering(metric);

                    finishMetric(metric);

                    metric = null;
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Cancels both playback timeouts without interrupting them, stops the player, and
            // classifies the error by isPlaying; an error while paused or rebuffering, when
            // isPlaying is false, is recorded as a failure to start.
            @Override
            public void onError(@NonNull PlayerConstants.PlayerError playerError) {
                try {
                    if (timeoutFuture != null) {
                        timeoutFuture.cancel(false);
                        timeoutFuture = null;
                    }

                    if (waitingFuture != null) {
                        waitingFuture.cancel(false);
                        waitingFuture = null;
                    }

                    try {
                        if (listener != null) {
                            youTubePlayer.removeListener(listener);
                        }
                        if (youTubePlayer != null) {
                            youTubePlayer.setVolume(0);
                            youTubePlayer.stopVideo();
                            new Handler(Looper.getMainLooper()).post(() -> youTubePlayerView.release());
                        }
                    } catch (OutOfMemoryError | Exception ignored) { }

                    if (metric == null) return;

                    if (isPlaying) metric.inStreamFailure(true);
                    else metric.isVideoFailsToStart(true);

                    saveRebuffering(metric);

                    finishMetric(metric);

                    metric = null;

                } catch (OutOfMemoryError | Exception ignored) { }
            }

            @Override
            public void onPlaybackQualityChange(@NonNull PlaybackQuality playbackQuality) {
                try {
                    youTubePlayer.setVolume(0);
                    // The interval since lastUpdate is added to the quality that was playing,
                    // before the newly reported one is taken.
                    updateQualityTime();
                    quality = playbackQuality;
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            @Override
            public void onVideoId(@NonNull String videoId) {
            }

            @Override
            public void onApiChange() {
            }

            // Only keeps the player muted.
            @Override
            public void onPlaybackRateChange(@NonNull PlayerConstants.PlaybackRate playbackRate) {
                try {
                    youTubePlayer.setVolume(0);
                } catch (OutOfMemoryError | Exception ignored) { }
            }

            // Stores the length in milliseconds and arms the playback timeout once; a zero
            // duration is ignored. Connection tests wait timeoutSeconds; otherwise whole seconds
            // of length times durationFactor, so 30.7 s with factor 2 stores 30700 ms and waits 60
            // s.
            @Override
            public void onVideoDuration(float videoDuration) {
                if (videoDuration == 0) return;
                try {
                    if (metric == null) return;
                    metric.videoLength((int) (videoDuration * 1000f));
                    if (timeoutFuture == null) {
                        int delay = isConnectionTest ? timeoutSeconds : ((int)videoDuration) * durationFactor;
                        timeoutFuture = playbackTimeoutExecutor.schedule(() -> handleFailure(youTubePlayer), delay, TimeUnit.SECONDS);

                    }
                }  catch (OutOfMemoryError | Exception ignored) { }
            }

            // Load fraction and position are not recorded.
            @Override
            public void onVideoLoadedFraction(float loadedFraction) {
            }

            @Override
            public void onCurrentSecond(float second) {
            }
        };
        youTubePlayer.addListener(listener);
    }

    /**
     * Used by cleanup; does nothing unless both a listener and a player exist.
     */
    private void stopPlayback() {
        try {
            if (listener != null && player != null) {
                player.removeListener(listener);
                player.setVolume(0);
                player.stopVideo();
                new Handler(Looper.getMainLooper()).post(() -> youTubePlayerView.release());
            }
        } catch (OutOfMemoryError | Exception ignored) { }
    }

    /**
     * Used by the readiness-timeout path to detach and stop any player that was created.
     */
    private void resetPlayer() {
        try {
            if (listener != null) {
                player.removeListener(listener);
            }
            if (player != null) {
                player.setVolume(0);
                player.stopVideo();
                new Handler(Looper.getMainLooper()).post(() -> youTubePlayerView.release());
            }
        } catch (OutOfMemoryError | Exception ignored) { }
    }

    /**
     * Zeroes every quality, rebuffering and start-time field, so a run that never became ready is
     * saved with zeros rather than partial values.
     */
    private void resetQualityTimes() {
        metric.videoQualityTime144p(0);
        metric.videoQualityTime240p(0);
        metric.videoQualityTime360p(0);
        metric.videoQualityTime480p(0);
        metric.videoQualityTime720p(0);
        metric.videoQualityTime1080p(0);
        metric.videoQualityTime1440p(0);
        metric.videoQualityTime2160p(0);
        metric.videoQualityTimeHighRes(0);
        metric.videoQualityTimeDefault(0);
        metric.videoQualityTimeUnknown(0);

        metric.videoRebufferingCount(0);
        metric.videoRebufferingTime(0);

        metric.videoInitialBufferingTime(0);
        metric.videoTimeToStart(0);
    }

    /**
     * Records the same end-of-run fields as finishMetric; this method gives the first latch count
     * and saveMetrics, run when collectDeviceInfo is done, gives the second.
     */
    private void finishMeasurement(Context context) {
        networkTracker.setCurrentConnectionType(TrackingHelper.getInstance().getAccessTechnology(context));

        metric.accessTechEnd(networkTracker.getCurrentConnectionType().toString());

        metric.accessTechNumChanges(networkTracker.getNetworkChangeCount());

        metric.bytesSent(trafficObserver.getBytesSent());
        metric.bytesReceived(trafficObserver.getBytesReceived());

        collectDeviceInfo(context, metric, this::saveMetrics);

        try {
            latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) { }
    }

    /**
     * The listener is attached in the initialization callback, so player callbacks start only
     * after attachPlayerListener has run.
     */
    private void loadPlayer(Context context) {
        youTubePlayerView.initialize(youTubePlayer -> attachPlayerListener(context, youTubePlayer), true);
    }

    private void signalMetricSaved() {
        try {
            latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) { }
    }

    /**
     * Releases the offline path's single-count latch.
     */
    private void signalMetricSavedOffline() {
        try {
            latch.countDown();
        } catch (OutOfMemoryError | Exception ignored) { }
    }

    private void saveOfflineMetric() {
        metricSaver.saveMetric(metric, this::signalMetricSavedOffline);
    }

    /**
     * Creates the player view with a hook that logs each intercepted video URL and its IP into the
     * metric, adds it to the base layout at that layout's size and measures both with exact specs.
     */
    private void addPlayerView(Context context, LinearLayout baseLayout) {
        youTubePlayerView = new YouTubePlayerView(context, new OnGoogleVideoInterceptedListener() {
            @Override
            public void onGoogleVideoUrlIntercepted(String url, String request) {
                long timestamp = System.currentTimeMillis();

                String ip = IPTools.getIpAddress(url);
                // Consecutive repeats of the same URL and IP are dropped; a change in either is
                // logged.
                if (lastIp.equals(ip) && lastUrl.equals(url)) {
                    return;
                }

                lastIp = ip;
                lastUrl = url;
                // A finished measurement has no metric left to log into.
                if (metric == null) return;

                // Each entry is a one-key JSON object keyed by the capture time in milliseconds;
                // entries are joined with newlines, so debugString holds one object per line.
                String formattedString = String.format("{\"%d\": {\"servingUrl\": \"%s\", \"servingIp\": \"%s\"}}", timestamp, url, ip);

                if (metric.debugString == null || metric.debugString.isEmpty()) {
                    metric.debugString = formattedString;
                } else {
                    metric.debugString = metric.debugString + "\n" + formattedString;
                }
            }
        });

        youTubePlayerView.setLayoutParams(new ViewGroup.LayoutParams(baseLayout.getWidth(), baseLayout.getHeight()));
        baseLayout.addView(youTubePlayerView);

        // Exact specs make the view measure to the layout's current width and height.
        int width = View.MeasureSpec.makeMeasureSpec(baseLayout.getWidth(), View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(baseLayout.getHeight(), View.MeasureSpec.EXACTLY);

        youTubePlayerView.measure(width, height);
        baseLayout.measure(width, height);
    }

    /**
     * Runs on networkPollExecutor every 500 ms; the counted changes are read when the run
     * finishes.
     */
    private void trackNetworkChanges(Context context) {
        networkTracker.trackNetworkChanges(context);
    }

}
