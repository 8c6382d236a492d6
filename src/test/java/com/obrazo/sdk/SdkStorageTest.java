/*
 * Checks, under Robolectric, how the SDK keeps its state: rank JSON per country in preferences,
 * cached settings with their measurement periods, the one-time wipe of a database flagged for
 * removal, and which page-load metrics are still due for upload. Every test starts from
 * TestSupport.freshSdk(). Two tests call it again partway through, so their assertions read what
 * remains after that reset.
 */
package com.obrazo.sdk;

import android.app.Application;

import com.obrazo.TestSupport;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.SDKRoomDatabase;
import com.obrazo.sdk.database.dao.PageLoadedMetricDAO;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStorageTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshSdk();
    }

    @Test
    public void ranksAreKeptPerCountry() {
        PreferencesManager preferences = PreferencesManager.getInstance();
        // Nothing is cached after freshSdk, so the lookup gives null. The JSON stored next keys
        // the list under "ID", and the lowercase "id" is expected to find it and return it wrapped
        // as {"ranks":[...]}. A country missing from the map still gives null.
        assertNull(preferences.getCachedRanksByCountry("id"));
        preferences.getPreferences().ranksJson("{\"ranks\":{\"ID\":[3,1]}}");
        assertEquals("{\"ranks\":[3,1]}", preferences.getCachedRanksByCountry("id"));
        assertNull(preferences.getCachedRanksByCountry("de"));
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
        // Each period is expected to drop to the next lower multiple of 15: 44 becomes 30, 14
        // becomes 0 and 60 stays 60. The connection-test URL list and score come back unchanged,
        // and the settings table holds a single row.
        assertEquals(30, stored.pageLoadPeriodicityMeasurement());
        assertEquals(0, stored.fileTransferPeriodicityTimer());
        assertEquals(60, stored.videoBackgroundPeriodicityMeasurement());
        assertEquals("http://a/,http://b/", stored.connectionTestPageLoadUrl);
        assertEquals(9, stored.connectionTestPageLoadScore, 0);
        assertEquals(1, DatabaseClient.getAppDatabase().settingsDao().getSettings().size());
    }

    @Test
    public void aDatabaseMarkedForRemovalIsWipedOnceAndThenKeepsWhatIsWritten() throws Exception {
        // With the flag set, the first getDatabase call wipes the database before the insert. The
        // second call must not wipe it again, so the row written in between is still counted as
        // unsent after the reset.
        SDKRoomDatabase.needRemoveDb = true;
        SDKRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).pageLoadDAO().insert(new PageLoadMetric().pageUrl("http://kept/"));
        SDKRoomDatabase.getDatabase(RuntimeEnvironment.getApplication());

        TestSupport.freshSdk();
        assertEquals(1, DatabaseClient.getAppDatabase().pageLoadDAO().getNotSentMetric().size());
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

        // Only the row with both isSending and isSent false qualifies; each of the other two has
        // one of the flags set.
        assertEquals(1, dao.getNotSentMetric().size());
        assertEquals("http://waiting/", dao.getNotSentMetric().get(0).pageUrl());
    }
}
