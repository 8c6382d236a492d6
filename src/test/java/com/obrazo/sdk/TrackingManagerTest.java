/*
 * Drives TrackingManager end to end against the test backend from TestSupport. Starting tracking
 * fetches a token and settings, enqueues the unique "connection_metrics" work and registers a
 * telephony listener, and uploads of every metric kind follow. Stopping sets the stopped flag and
 * cancels that work. Call-state changes on the shadowed TelephonyManager simulate a phone call.
 * Uploads from earlier runs can remain on the shared backend, so tests compare against counts
 * taken before starting or look only for a new upload.
 */
package com.obrazo.sdk;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrazo.TestSupport;
import com.obrazo.backend.Backend;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.workers.BaseMetricsWorker;
import com.obrazo.sdk.workers.TrackingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingManagerTest {
    private Backend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        TestSupport.freshSdk();
        context = RuntimeEnvironment.getApplication();
        // Phone-state permission is granted up front; the tests below wait for the telephony
        // listener to be registered before they change the call state.
        shadowOf((Application) context).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void trackingRunsEveryMeasurementTheSettingsSwitchOnUntilStopped() throws Exception {
        String[] kinds = {"page_load_metric", "video_metric", "file_transfer_metric", "game_metrics",
                "data_usage_metric", "voice_call_metrics", "connection_metric"};
        Map<String, Integer> before = new HashMap<>();
        // Upload counts per kind are taken first, so each wait below passes only on an upload made
        // after this start.
        for (String kind : kinds) before.put(kind, backend.received(kind).size());
        // Data usage and device info are stored before tracking starts, ahead of the waits below
        // for data_usage_metric and connection_metric uploads.
        PreferencesManager.getInstance().putDataUsage(0, 0, 0, 0, 1);
        BaseMetricsWorker.collectDeviceInfo(context, new ConnectionMetric().totalTimePassive(180));
        AtomicReference<Boolean> started = new AtomicReference<>();

        // startTracking reports through the callback, so the test waits until it has been called
        // with a value. The cached reporting URL matching the backend shows that settings were
        // fetched and stored.
        TrackingManager.startTracking(context, started::set);
        TestSupport.await(() -> started.get() != null);
        assertTrue(started.get());
        assertTrue(PreferencesManager.getInstance().getToken().length() > 0);
        assertEquals(backend.url(), SettingsManager.getInstance().getCachedSettings().reportingUrl);
        assertEquals(WorkInfo.State.ENQUEUED, connectionWork());

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TestSupport.await(() -> shadowOf(telephony).getListener() != null);
        // Going off-hook and then idle simulates one call that ends; the voice_call_metrics wait
        // below expects an upload from it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        for (String kind : kinds) {
            TestSupport.await(() -> backend.received(kind).size() > before.get(kind));
        }
        List<JsonObject> transfers = backend.received("file_transfer_metric");
        assertTrue(transfers.get(transfers.size() - 1).get("isFileDownLoaded").getAsBoolean());

        // stopTracking must both set the stopped flag and cancel the unique work, whose first
        // WorkInfo then reads CANCELLED.
        TrackingManager.stopTracking(context);
        assertTrue(PreferencesManager.getInstance().getIsMeasurementsStopped());
        assertEquals(WorkInfo.State.CANCELLED, connectionWork());
    }

    @Test
    public void loadedLatencyUploadsItsDownloadsAndOnlyThePingedServers() throws Exception {
        SettingsManager.getInstance().putSettings(new Settings().settingsUrl(backend.url()).reportingUrl(backend.url())
                .fileTransferUrl(backend.url() + "files/16").loadedLatencyPeriodicity(120));
        // The file-transfer URL points at the backend and a loaded-latency period is set. Once a
        // file-transfer upload arrives, tracking is stopped. Every uploaded game entry must carry
        // a serverUrl, and at least one game upload must exist.
        TrackingManager.startTracking(context);

        TestSupport.await(() -> !backend.received("file_transfer_metric").isEmpty());
        TrackingManager.stopTracking(context);
        for (JsonObject upload : backend.received("game_metrics")) {
            for (JsonElement game : upload.getAsJsonArray("games")) assertTrue(game.getAsJsonObject().has("serverUrl"));
        }
        assertFalse(backend.received("game_metrics").isEmpty());
    }

    @Test
    public void aBackgroundGameMeasurementRecordsTheCallItRunsIn() throws Exception {
        Settings settings = new Settings().settingsUrl(backend.url()).reportingUrl(backend.url()).voiceCallMeasurements(true);
        SettingsManager.getInstance().putSettings(settings);
        TrackingManager.startTracking(context);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TestSupport.await(() -> shadowOf(telephony).getListener() != null);
        // The call is left off-hook. startTracking runs again after the settings gain game-latency
        // values, so the game measurement is made while the call is still active, and its
        // stateDuringMeasurement is expected to be 3.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        SettingsManager.getInstance().putSettings(settings.gameLatencyPeriodicity(120).gamePingsPerServer(1));
        TrackingManager.startTracking(context);
        TestSupport.await(() -> !backend.received("game_metrics").isEmpty());
        TrackingManager.stopTracking(context);
        JsonObject game = backend.received("game_metrics").get(0).getAsJsonArray("games").get(0).getAsJsonObject();
        assertEquals(3, game.get("stateDuringMeasurement").getAsInt());
    }

    @Test
    public void authorisingWithoutTrackingOnlyGetsAToken() throws Exception {
        AtomicReference<Boolean> authorised = new AtomicReference<>();
        // Authorising alone must store a non-empty token, leave no cached settings and leave the
        // stopped flag unset.
        TrackingManager.authorizeWithoutTracking(context, authorised::set);
        TestSupport.await(() -> authorised.get() != null);

        assertTrue(authorised.get());
        assertTrue(PreferencesManager.getInstance().getToken().length() > 0);
        assertNull(SettingsManager.getInstance().getCachedSettings());
        assertFalse(PreferencesManager.getInstance().getIsMeasurementsStopped());
    }

    private WorkInfo.State connectionWork() throws Exception {
        // get() blocks on the WorkManager future, and get(0) throws if no work was ever enqueued
        // under that unique name.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("connection_metrics").get().get(0).getState();
    }
}
