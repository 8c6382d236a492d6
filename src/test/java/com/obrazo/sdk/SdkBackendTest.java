/*
 * Runs the SDK's networking, settings and upload workers against the Backend from TestSupport,
 * which each test gets freshly reset together with the SDK's singletons. The tests act on the
 * backend directly, by revoking tokens or reading the bodies it received. They check both sides:
 * what the client got and stored, and what the backend saw. Blocking uploads go through
 * TestSupport.offMain, so the main looper keeps delivering callbacks while they wait.
 */
package com.obrazo.sdk;

import android.app.Application;
import android.database.Cursor;
import android.os.Build;

import com.google.gson.JsonObject;

import com.obrazo.TestSupport;
import com.obrazo.backend.Backend;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.SDKRoomDatabase;
import com.obrazo.sdk.database.dao.GameMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.beans.request.BaseMetric;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.Storage;
import com.obrazo.sdk.workers.SendDataUsageMetricsWorker;
import com.obrazo.sdk.workers.SendFileTransferMetricsWorker;
import com.obrazo.sdk.workers.SendGameMetricsWorker;
import com.obrazo.sdk.workers.SendPageLoadMetricsWorker;
import com.obrazo.sdk.workers.SendVideoMetricsWorker;
import com.obrazo.sdk.workers.SendVoiceCallWorker;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkBackendTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // The backend comes first, so its URL property is in place when freshSdk initialises the
        // SDK.
        TestSupport.freshSdk();
    }

    @Test
    public void theClientIsAuthorisedOnA401AndItsTokenRenewedWhenRefused() throws Exception {
        // The first call starts with no stored token, so success here means the client obtained
        // one and stored it.
        assertTrue(ApiClient.apiService().loadGames(backend.url()).execute().isSuccessful());
        String first = PreferencesManager.getInstance().getToken();
        assertNotNull(first);

        // After revocation the stored token is refused. The next call must still succeed, a
        // different token must be stored, and the last token request must carry the device's
        // Android release.
        backend.revokeTokens();
        assertTrue(ApiClient.apiService().loadGames(backend.url()).execute().isSuccessful());
        assertNotEquals(first, PreferencesManager.getInstance().getToken());
        List<JsonObject> asked = backend.received("token");
        assertEquals(Build.VERSION.RELEASE, asked.get(asked.size() - 1).get("deviceVersion").getAsString());
    }

    @Test
    public void aClientIsAuthorisedAgainAfterItsRetriesRanOut() throws Exception {
        // The settings object is edited in place; the test relies on the client reading
        // settingsUrl from it on later requests.
        Settings settings = SettingsManager.getInstance().getSettings();
        backend.revokeTokens();
        // With settingsUrl on a path the backend does not serve, the token cannot be renewed, and
        // the test expects the call to end in 401.
        settings.settingsUrl = backend.url() + "nowhere/";
        assertEquals(401, ApiClient.apiService().loadGames(backend.url()).execute().code());

        // Restoring the URL must be enough for the next call to authorise again instead of staying
        // failed.
        settings.settingsUrl = backend.url();
        assertTrue(ApiClient.apiService().loadGames(backend.url()).execute().isSuccessful());
    }

    @Test
    public void settingsAreFetchedOnceAndCached() throws Exception {
        Settings settings = SettingsManager.getInstance().getSettings();
        assertEquals(backend.url(), settings.reportingUrl);
        // The page load URLs arrive as one comma-separated string, here two pages served by the
        // backend.
        assertEquals(backend.url() + "pages/news," + backend.url() + "pages/shop", settings.connectionTestPageLoadUrl);
        // A positive refresh time shows that the fetch was recorded.
        assertTrue(Storage.getInstance().getSettingsRefreshTime() > 0);

        // freshSdk clears the settings singleton but none of Storage, so this value must come from
        // the stored copy.
        TestSupport.freshSdk();
        assertEquals(backend.url(), SettingsManager.getInstance().getCachedSettings().reportingUrl);
    }

    /** Each upload removes the rows it sent, and a row that another upload has in flight stays. */
    @Test
    public void anUploadRemovesOnlyTheRowsItSent() throws Exception {
        // Settings are loaded first, so the workers have the backend as their reporting URL.
        SettingsManager.getInstance().getSettings();
        SDKRoomDatabase database = DatabaseClient.getAppDatabase();
        // Each table gets one row marked isSending, standing for another upload in flight, and one
        // plain row that the workers should send and then delete.
        BaseMetric[] inFlight = {new PageLoadMetric(), new FileTransferMetric(), new VideoMetric(), new VoiceCallMetric(), new DataUsageMetric()};
        for (BaseMetric metric : inFlight) metric.isSending = true;
        database.pageLoadDAO().insertAll(Arrays.asList((PageLoadMetric) inFlight[0], new PageLoadMetric()));
        database.fileTransferMetricDAO().insertAll(Arrays.asList((FileTransferMetric) inFlight[1], new FileTransferMetric()));
        database.videoDao().insertAll(Arrays.asList((VideoMetric) inFlight[2], new VideoMetric()));
        database.voiceCallDAO().insertAll(Arrays.asList((VoiceCallMetric) inFlight[3], new VoiceCallMetric()));
        database.dataUsageMetricDAO().insertAll(Arrays.asList((DataUsageMetric) inFlight[4], new DataUsageMetric()));

        // The five workers run one after another on one thread while the main looper keeps idling.
        TestSupport.offMain(() -> {
            new SendPageLoadMetricsWorker().doWork(RuntimeEnvironment.getApplication());
            new SendFileTransferMetricsWorker().doWork(RuntimeEnvironment.getApplication());
            new SendVideoMetricsWorker().doWork(RuntimeEnvironment.getApplication());
            new SendVoiceCallWorker().doWork(RuntimeEnvironment.getApplication());
            new SendDataUsageMetricsWorker().doWork(RuntimeEnvironment.getApplication());
        });

        for (String table : new String[]{"PageLoadMetric", "FileTransferMetric", "VideoMetric", "VoiceCallMetric", "DataUsageMetric"}) {
            // Each table is queried by its entity class name. Room stores a boolean as an INTEGER,
            // so a kept in-flight row reads 1.
            try (Cursor rows = database.getOpenHelper().getReadableDatabase().query("SELECT isSending FROM " + table)) {
                // The table name is the assertion message, so a failure names the table that kept
                // the wrong rows.
                assertEquals(table, 1, rows.getCount());
                rows.moveToFirst();
                assertEquals(table, 1, rows.getInt(0));
            }
        }
    }

    @Test
    public void aSavedGameMetricIsUploadedAndKeptAsSent() throws Exception {
        SettingsManager.getInstance().getSettings();
        // A server address of 10.0.0. followed by nanoTime modulo 200 marks this run's metric, so
        // the check below can find this upload among the bodies received.
        String server = "10.0.0." + System.nanoTime() % 200;
        new GameInfoMetric("Arena Legends", server, "Local", 30F, 2F, 1F, null, null, null).save();
        GameMetricDAO dao = DatabaseClient.getAppDatabase().gameInfoDAO();

        TestSupport.offMain(() -> new SendGameMetricsWorker().doWork(RuntimeEnvironment.getApplication()));

        // At least one received game_metrics body must contain the server, showing the upload
        // reached the backend.
        assertTrue(backend.received("game_metrics").stream().anyMatch(body -> body.toString().contains(server)));
        // The worker returns once the write is queued, so the row is marked sent a moment later.
        TestSupport.await(() -> !dao.getServerByName("Arena Legends", server, true).isEmpty());
        // Once the await has passed, no game metric may remain unsent.
        assertTrue(dao.getNotSentMetric().isEmpty());
    }
}
