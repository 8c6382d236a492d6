package com.obrazo.sdk;

import android.app.Application;

import com.obrazo.TestSupport;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.GameMetricDAO;
import com.obrazo.sdk.database.dao.PageLoadedMetricDAO;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.response.ConnectionTestSettings;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStorageTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshSdk();
    }

    @Test
    public void preferencesSurviveARestartAndRanksAreCutByCountry() throws Exception {
        PreferencesManager preferences = PreferencesManager.getInstance();
        preferences.putToken("token-1");
        preferences.putMobileClientId("client-1", RuntimeEnvironment.getApplication());
        preferences.initDevice("Pixel", "Google", "sailfish");
        preferences.getPreferences().ranksJson("{\"ranks\":{\"ID\":[3,1]}}");
        preferences.setPreferences(preferences.getPreferences());

        TestSupport.freshSdk();
        PreferencesManager restarted = PreferencesManager.getInstance();
        assertEquals("token-1", restarted.getToken());
        assertEquals("client-1", restarted.getMobileClientId(RuntimeEnvironment.getApplication()));
        assertEquals("Google", restarted.getManufacturer());
        assertTrue(restarted.getIsBackgroundMeasurementEnabled());
        assertEquals("{\"ranks\":[3,1]}", restarted.getCachedRanksByCountry("id"));
        assertNull(restarted.getCachedRanksByCountry("de"));
    }

    @Test
    public void settingsAreStoredWithPeriodsRoundedDownToQuarterHours() throws Exception {
        Settings settings = new Settings()
                .pageLoadPeriodicityMeasurement(44)
                .fileTransferPeriodicityTimer(14)
                .videoBackgroundPeriodicityMeasurement(60)
                .connectionTestSettings(new ConnectionTestSettings().pageLoadUrl("http://a/,http://b/").pageLoadScore(9));
        SettingsManager.getInstance().putSettings(settings);

        TestSupport.freshSdk();
        Settings stored = SettingsManager.getInstance().getCachedSettings();
        assertEquals(30, stored.pageLoadPeriodicityMeasurement());
        assertEquals(0, stored.fileTransferPeriodicityTimer());
        assertEquals(60, stored.videoBackgroundPeriodicityMeasurement());
        assertEquals("http://a/,http://b/", stored.connectionTestPageLoadUrl);
        assertEquals(9, stored.connectionTestPageLoadScore, 0);
        assertEquals(1, DatabaseClient.getAppDatabase().settingsDao().getSettings().size());
    }

    @Test
    public void onlyMetricsNeitherSentNorSendingAreSelected() {
        PageLoadedMetricDAO dao = DatabaseClient.getAppDatabase().pageLoadDAO();
        PageLoadMetric waiting = new PageLoadMetric().pageUrl("http://waiting/");
        PageLoadMetric sending = new PageLoadMetric().pageUrl("http://sending/");
        sending.isSending = true;
        PageLoadMetric sent = new PageLoadMetric().pageUrl("http://sent/");
        sent.isSent = true;
        dao.insert(waiting);
        dao.insert(sending);
        dao.insert(sent);

        assertEquals(1, dao.getNotSentMetric().size());
        assertEquals("http://waiting/", dao.getNotSentMetric().get(0).pageUrl());
    }

    @Test
    public void aGameMetricSavedAgainUpdatesItsRowUntilMarkedSent() {
        GameMetricDAO dao = DatabaseClient.getAppDatabase().gameInfoDAO();
        GameInfoMetric metric = new GameInfoMetric("Arena", "127.0.0.1", "Local", 40F, 1F, 0F, null, null, null);
        metric.save();
        metric.latency = 50F;
        metric.save();

        assertEquals(1, dao.getNotSentMetric().size());
        assertEquals(50F, dao.getServerByName("Arena", "127.0.0.1", false).get(0).latency, 0);

        metric.isSent(true);
        dao.insert(metric);
        assertEquals(0, dao.getNotSentMetric().size());
        assertTrue(dao.getServerByName("Arena", "127.0.0.1", false).isEmpty());
    }
}
