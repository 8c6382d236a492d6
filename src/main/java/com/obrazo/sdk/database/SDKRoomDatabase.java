/*
 * Defines the SDK's single Room database: the entity list sets its tables, the abstract accessors
 * return Room-generated DAOs over them, and the converters let list and profile fields be stored
 * as columns. Callers get the shared instance through getDatabase, which builds it lazily on the
 * application context and can first wipe the file when needRemoveDb is set. Schema changes are
 * handled by raising the version with no migrations added in the builder, so stored data is
 * dropped and rebuilt.
 */
package com.obrazo.sdk.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.obrazo.sdk.database.dao.CellInfoDAO;
import com.obrazo.sdk.database.dao.ConnectionMetricDAO;
import com.obrazo.sdk.database.dao.ConnectionTimeActiveDAO;
import com.obrazo.sdk.database.dao.ConnectionTimePassiveDAO;
import com.obrazo.sdk.database.dao.CoverageMetricDAO;
import com.obrazo.sdk.database.dao.DataUsageMetricDAO;
import com.obrazo.sdk.database.dao.DeviceInfoDAO;
import com.obrazo.sdk.database.dao.FileTransferDAO;
import com.obrazo.sdk.database.dao.FileTransferMetricDAO;
import com.obrazo.sdk.database.dao.GameLatencyDAO;
import com.obrazo.sdk.database.dao.GameListDAO;
import com.obrazo.sdk.database.dao.GameMetricDAO;
import com.obrazo.sdk.database.dao.PageLoadScoreDAO;
import com.obrazo.sdk.database.dao.PageLoadedMetricDAO;
import com.obrazo.sdk.database.dao.PreferencesDAO;
import com.obrazo.sdk.database.dao.SettingsDAO;
import com.obrazo.sdk.database.dao.TimestampsDAO;
import com.obrazo.sdk.database.dao.TraceRouteDAO;
import com.obrazo.sdk.database.dao.TrafficProfileDAO;
import com.obrazo.sdk.database.dao.TtiDAO;
import com.obrazo.sdk.database.dao.VideoLoadScoreDAO;
import com.obrazo.sdk.database.dao.VideoMetricDAO;
import com.obrazo.sdk.database.dao.VoiceCallDAO;
import com.obrazo.sdk.database.dao.WifiInfoMetricDAO;
import com.obrazo.sdk.networking.beans.request.CellInfoMetric;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import com.obrazo.sdk.networking.beans.request.CoverageMetric;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import com.obrazo.sdk.networking.beans.request.DeviceInfoMetric;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.request.TimeToInteractionMetric;
import com.obrazo.sdk.networking.beans.request.TraceRouteMetric;
import com.obrazo.sdk.networking.beans.request.TrafficProfileMetric;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import com.obrazo.sdk.networking.beans.request.WifiInfoMetric;
import com.obrazo.sdk.networking.beans.response.Game;
import com.obrazo.sdk.networking.beans.response.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every class listed here becomes a table; changing this list without raising DB_VERSION makes
 * Room refuse to open the existing file because its schema no longer matches.
 */
@Database(
        entities = {
                ConnectionTimePassive.class,
                ConnectionTimeActive.class,
                WifiInfoMetric.class,
                DataUsageMetric.class,
                FileTransferServer.class,
                FileTransferMetric.class,
                ConnectionMetric.class,
                CoverageMetric.class,
                VideoMetric.class,
                Preferences.class,
                Settings.class,
                Timestamps.class,
                PageLoadScore.class,
                VideoLoadScore.class,
                PageLoadMetric.class,
                Game.class,
                GameInfoMetric.class,
                CellInfoMetric.class,
                GameLatency.class,
                DeviceInfoMetric.class,
                VoiceCallMetric.class,
                TraceRouteMetric.class,
                TimeToInteractionMetric.class,
                TrafficProfileMetric.class
        },
        version = SDKRoomDatabase.DB_VERSION,
        exportSchema = false
)
@TypeConverters({ConnectionTypeConverter.class, ServerConverter.class, TrafficProfilesConverter.class})
public abstract class SDKRoomDatabase extends RoomDatabase {

    // Because the builder uses fallbackToDestructiveMigration and adds no migrations, raising this
    // number makes Room drop and recreate every table on the next open, losing all stored rows.
    public static final int DB_VERSION = 89;
    // The builder and deleteDatabase both use this file name, so they must stay the same or the
    // removal deletes a file that is not in use.
    public static final String NAME = "sdk_database";
    public static final String MOBILE_CLIENT_ID = "mobileClientId";

    // Room generates the bodies of these abstract accessors; each returns the DAO for its group of
    // tables.
    public abstract ConnectionTimePassiveDAO connectionTimePassiveDAO();

    public abstract ConnectionTimeActiveDAO connectionTimeActiveDAO();

    public abstract WifiInfoMetricDAO wifiInfoMetricDAO();

    public abstract DataUsageMetricDAO dataUsageMetricDAO();

    public abstract FileTransferDAO fileTransferDAO();

    public abstract FileTransferMetricDAO fileTransferMetricDAO();

    public abstract ConnectionMetricDAO connectionMetricDAO();

    public abstract CoverageMetricDAO coverageInfoDAO();

    public abstract VideoMetricDAO videoDao();

    public abstract PreferencesDAO prefDao();

    public abstract SettingsDAO settingsDao();

    public abstract TimestampsDAO timestampsDAO();

    public abstract PageLoadScoreDAO pageLoadScoreDAO();

    public abstract VideoLoadScoreDAO videoScoreDao();

    public abstract PageLoadedMetricDAO pageLoadDAO();

    public abstract GameMetricDAO gameInfoDAO();

    public abstract GameListDAO gameListDAO();

    public abstract CellInfoDAO cellInfoDAO();

    public abstract GameLatencyDAO gameLatencyDAO();

    public abstract DeviceInfoDAO deviceInfoDAO();

    public abstract VoiceCallDAO voiceCallDAO();

    public abstract TraceRouteDAO traceRouteDAO();

    public abstract TtiDAO ttiDao();

    public abstract TrafficProfileDAO trafficProfileDao();

    // volatile so that a thread passing the unlocked null check sees a fully built instance, which
    // the double-checked locking below relies on.
    private static volatile SDKRoomDatabase instance;
    // Fixed pool of four worker threads, shared at class level and visible within this package,
    // for background database work.
    static final ExecutorService executor = Executors.newFixedThreadPool(4);

    private static Boolean enabled = true;

    // Returns the one shared instance, building it on the first call or after a removal; using the
    // application context keeps an Activity from being held for the app's lifetime.
    public static SDKRoomDatabase getDatabase(final Context context) {
        // needRemoveDb deletes the file once: an open instance is closed and forgotten first, so
        // the next one is built on the new file, and the flag is cleared.
        if (needRemoveDb) {
            // Holding the class lock here stops another thread from building an instance while the
            // old one is being closed and its file deleted.
            synchronized (SDKRoomDatabase.class) {
                if (instance != null) instance.close();
                instance = null;
                context.getApplicationContext().deleteDatabase(NAME);
                needRemoveDb = false;
            }
        }
        if (instance == null) {
            synchronized (SDKRoomDatabase.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (instance == null) {
                    // allowMainThreadQueries lets DAO calls run on the UI thread without Room
                    // throwing, and multi-instance invalidation notifies other instances of this
                    // database file when its tables change.
                    instance = Room
                            .databaseBuilder(context.getApplicationContext(), SDKRoomDatabase.class, NAME)
                            .allowMainThreadQueries()
                            .enableMultiInstanceInvalidation()
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    // Callers set this to get a fresh, empty database file on the next getDatabase call.
    public static Boolean needRemoveDb = false;
}
