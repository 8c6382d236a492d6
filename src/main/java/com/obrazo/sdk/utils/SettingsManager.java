package com.obrazo.sdk.utils;

import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.dao.SettingsDAO;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.response.Settings;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles settings for the SDK, caching them locally and refreshing once a day or upon first run.
 */
public class SettingsManager {

    private static volatile SettingsManager instance;

    private SettingsDAO settingsDao;

    private Settings settings;

    private SettingsManager() {
        // Blocks a second construction, such as one made through reflection.
        if (instance != null) {
            throw new RuntimeException(
                    "Use getInstance() method to get the single instance of this class.");
        }
        try {
            // On failure settingsDao stays null, and getCachedSettings tries to obtain it again.
            settingsDao = DatabaseClient.getAppDatabase().settingsDao();
        } catch (OutOfMemoryError | Exception e) {
        }
    }

    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    public Settings getCachedSettings() {
        if (settings == null) {
            if (settingsDao == null) {
                SettingsDAO settingsDao = DatabaseClient.getAppDatabase().settingsDao();
                if (settingsDao == null) {
                    return null;
                }
                this.settingsDao = settingsDao;
            }
            // Returns null if the DAO cannot be obtained or the table is empty.
            final List<Settings> settingsList = settingsDao.getSettings();
            if (!settingsList.isEmpty()) {
                settings = settingsList.get(0);
            }
        }
        return settings;
    }


    public Settings getSettings() {
        // A refresh is only considered while nothing is held in memory; after that, calls return
        // the held value until clear() is called.
        if (settings == null) {
            try {
                Settings inmemorySettings = getCachedSettings();
                Storage storage = Storage.getInstance();
                long lastRun = storage.getSettingsRefreshTime();
                // do if it was the first run(lastRun == 0)
                // or we haven't updated the settings within the last day
                if (lastRun == 0 || Math.abs(lastRun - System.currentTimeMillis()) >= 24 * 60 * 60 * 1000) {
                    Settings cloudSettings = fetchSettings(inmemorySettings);
                    if (cloudSettings != null) {
                        // The time is only recorded on a successful fetch, so a failed fetch is
                        // retried on the next call, and only once the settings are held, so a
                        // caller on another thread never finds them fresh yet missing.
                        putSettings(cloudSettings);
                        storage.setSettingsRefreshTime(System.currentTimeMillis());
                    }
                }
            } catch (OutOfMemoryError | Exception ex) {
            }
        }
        return settings;
    }

    private Settings fetchSettings(Settings inmemorySettings) {
        Settings cloudSettings = null;
        try {
            Call<Settings> settingsCall = ApiClient.apiService()
                    .loadSettings(UrlProvider.getSettingUrl(inmemorySettings));
            Response<Settings> response = settingsCall.execute();
            if (response.isSuccessful() && response.body() != null) {
                cloudSettings = response.body();
            } else {
                // Fall back to the default settings endpoint
                String defaultUrl = UrlProvider.backendUrl("https://metricreceiver.obrazo.com/");
                if (!UrlProvider.getSettingUrl(inmemorySettings).equals(defaultUrl)) {
                    settingsCall = ApiClient.apiService()
                            .loadSettings(defaultUrl);
                    response = settingsCall.execute();
                    if (response.isSuccessful() && response.body() != null) {
                        cloudSettings = response.body();
                    }
                }
            }
        } catch (IOException ex) {
            // Settings refresh failed; null is returned
        }
        return cloudSettings;
    }

    public void putSettings(Settings newSettings) {
        // Integer division then multiplication rounds each period down to a multiple of 15, e.g.
        // 44 becomes 30 and 14 becomes 0. A null argument throws here, outside the try.
        final int pageLoadPeriod = newSettings.pageLoadPeriodicityMeasurement() / 15;
        final int fileTransferPeriod = newSettings.fileTransferPeriodicityTimer() / 15;
        final int videoTestPeriod = newSettings.videoBackgroundPeriodicityMeasurement() / 15;
        newSettings.pageLoadPeriodicityMeasurement(pageLoadPeriod * 15);
        newSettings.fileTransferPeriodicityTimer(fileTransferPeriod * 15);
        newSettings.videoBackgroundPeriodicityMeasurement(videoTestPeriod * 15);
        try {
            settings = newSettings;

            // Copy fields from connectionTestSettings into the flat settings fields
            if (settings.connectionTestSettings() != null) {
                // The nested values are copied before insert, so the stored row carries them in
                // its flat fields.
                settings.connectionTestVideoUrl(settings.connectionTestSettings().videoUrl);
                settings.connectionTestVideoTimeout(settings.connectionTestSettings().videoTimeout);
                settings.connectionTestVideoScore(settings.connectionTestSettings().videoScore);
                settings.connectionTestPageLoadUrl(settings.connectionTestSettings().pageLoadUrl);
                settings.connectionTestPageLoadTimeout(settings.connectionTestSettings().pageLoadTimeout);
                settings.connectionTestPageLoadScore(settings.connectionTestSettings().pageLoadScore);
            }

            // Clearing the table first keeps a single stored row, which getCachedSettings reads as
            // element 0. The settings are in use even when storing them fails.
            settingsDao.deleteAll();
            settingsDao.insert(settings);
        } catch (OutOfMemoryError | Exception ignored) {
        }
    }

    public void clear() {
        this.settings = null;
    }
}
