/*
 * Checks the video measurement flow without a real player. The worker runs on its own thread and
 * blocks until playback ends, while the test plays the player's part by sending events through a
 * Bridge bound to the worker's player. Afterwards the test reads what the worker saved, one metric
 * and one score, from the database that freshSdk reset.
 */
package com.obrazo.sdk;

import android.app.Application;
import android.os.Looper;

import com.obrazo.TestSupport;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import com.obrazo.sdk.networking.beans.response.ConnectionTestSettings;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.workers.CollectVideoMetricsWorker;
import com.obrazo.sdk.youtube.player.YouTubePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PingAndVideoTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshSdk();
    }

    @Test
    public void thePlayersEventsGiveASavedVideoMetricAndScore() throws Exception {
        // A video score setting of 10 is the bound the final assertion checks the saved score
        // against.
        SettingsManager.getInstance().putSettings(new Settings().connectionTestSettings(
                new ConnectionTestSettings().videoScore(10)));
        CollectVideoMetricsWorker worker = new CollectVideoMetricsWorker();
        // doWork blocks until the player reports an end, so it runs on its own thread and the test
        // thread stays free to send events.
        Thread measurement = new Thread(() ->
                worker.doWork(RuntimeEnvironment.getApplication(), "http://127.0.0.1/watch?v=abcdefghijk", 20, 1));
        measurement.start();

        Field playerField = CollectVideoMetricsWorker.class.getDeclaredField("player");
        playerField.setAccessible(true);
        // The player is created inside doWork, so the test waits until the private field is set
        // before binding a Bridge to it.
        TestSupport.await(() -> readField(playerField, worker) != null);
        YouTubePlayer.Bridge bridge = ((YouTubePlayer) readField(playerField, worker)).new Bridge();
        bridge.sendReady();
        // Idling delivers whatever the ready event posted to the main looper before the state
        // changes follow.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.sendStateChange("3");
        // Real sleeps between events make the measured start time and the 720p time both above
        // zero, as the assertions expect.
        Thread.sleep(50);
        bridge.sendStateChange("1");
        bridge.sendPlaybackQualityChange("hd720");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        bridge.sendStateChange("0");
        // The last event lets doWork finish and save. The database is read only after its thread
        // is gone.
        TestSupport.await(() -> !measurement.isAlive());

        List<VideoMetric> metrics = DatabaseClient.getAppDatabase().videoDao().getNotSentVideoMetric();
        assertEquals(1, metrics.size());
        assertFalse(metrics.get(0).isVideoFailsToStart);
        assertTrue(metrics.get(0).videoTimeToStart > 0);
        assertTrue(metrics.get(0).videoQualityTime720p > 0);
        List<VideoLoadScore> scores = DatabaseClient.getAppDatabase().videoScoreDao().getAllFromTimeVideoMetric(0);
        assertEquals(1, scores.size());
        assertTrue(scores.get(0).score > 9 && scores.get(0).score < 10);
    }

    /**
     * Wraps the checked exception so the read can be used inside await's lambda, which cannot
     * throw checked exceptions.
     */
    private static Object readField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
