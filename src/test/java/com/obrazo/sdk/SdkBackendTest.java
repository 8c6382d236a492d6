package com.obrazo.sdk;

import android.app.Application;
import android.os.Build;

import com.google.gson.JsonObject;

import com.obrazo.TestSupport;
import com.obrazo.backend.Backend;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.GameMetricDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.Storage;
import com.obrazo.sdk.workers.SendGameMetricsWorker;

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
        TestSupport.freshSdk();
    }

    @Test
    public void theClientIsAuthorisedOnA401AndItsTokenRenewedWhenRefused() throws Exception {
        assertTrue(ApiClient.apiService().loadGames(backend.url()).execute().isSuccessful());
        String first = PreferencesManager.getInstance().getToken();
        assertNotNull(first);

        backend.revokeTokens();
        assertTrue(ApiClient.apiService().loadGames(backend.url()).execute().isSuccessful());
        assertNotEquals(first, PreferencesManager.getInstance().getToken());
        List<JsonObject> asked = backend.received("token");
        assertEquals(Build.VERSION.RELEASE, asked.get(asked.size() - 1).get("deviceVersion").getAsString());
    }

    @Test
    public void aClientIsAuthorisedAgainAfterItsRetriesRanOut() throws Exception {
        Settings settings = SettingsManager.getInstance().getSettings();
        backend.revokeTokens();
        settings.settingsUrl = backend.url() + "nowhere/";
        assertEquals(401, ApiClient.apiService().loadGames(backend.url()).execute().code());

        settings.settingsUrl = backend.url();
        assertTrue(ApiClient.apiService().loadGames(backend.url()).execute().isSuccessful());
    }

    @Test
    public void settingsAreFetchedOnceAndCached() throws Exception {
        Settings settings = SettingsManager.getInstance().getSettings();
        assertEquals(backend.url(), settings.reportingUrl);
        assertEquals(backend.url() + "pages/news," + backend.url() + "pages/shop", settings.connectionTestPageLoadUrl);
        assertTrue(Storage.getInstance().getSettingsRefreshTime() > 0);

        TestSupport.freshSdk();
        assertEquals(backend.url(), SettingsManager.getInstance().getCachedSettings().reportingUrl);
    }

    @Test
    public void aSavedGameMetricIsUploadedAndKeptAsSent() throws Exception {
        SettingsManager.getInstance().getSettings();
        String server = "10.0.0." + System.nanoTime() % 200;
        new GameInfoMetric("Arena Legends", server, "Local", 30F, 2F, 1F, null, null, null).save();
        GameMetricDAO dao = DatabaseClient.getAppDatabase().gameInfoDAO();

        TestSupport.offMain(() -> new SendGameMetricsWorker().doWork(RuntimeEnvironment.getApplication()));

        assertTrue(backend.received("game_metrics").stream().anyMatch(body -> body.toString().contains(server)));
        // The worker returns once the write is queued, so the row is marked sent a moment later.
        TestSupport.await(() -> !dao.getServerByName("Arena Legends", server, true).isEmpty());
        assertTrue(dao.getNotSentMetric().isEmpty());
    }
}
