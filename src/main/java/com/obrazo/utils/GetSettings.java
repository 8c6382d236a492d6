package com.obrazo.utils;

import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.SettingsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Utility class for fetching settings asynchronously
public class GetSettings {
    private final ExecutorService executor;
    private Consumer consumer;

    public GetSettings(Consumer consumer) {
        this.consumer = consumer;
        this.executor = Executors.newSingleThreadExecutor();
        loadSettings();
    }

    /**
     * Both tasks go to one single-thread executor, so delivery runs only after the fetch has
     * finished and future.get() never waits on a task that has not started. The consumer is called
     * on that background thread, not the main thread.
     */
    private void loadSettings() {
        // Start the task in background to fetch settings
        Future<Settings> future = executor.submit(GetSettings::requestSettings);

        // After fetching, deliver the settings.
        executor.submit(() -> deliverSettings(future));
    }

    private void deliverSettings(Future<Settings> future) {
        try {
            Settings settings = future.get();
            if (consumer != null) {
                consumer.accept(settings);
            }
        } catch (Exception e) {
            // A failed fetch is only printed, and the consumer is not called.
            e.printStackTrace();
        }
    }

    private static Settings requestSettings() throws Exception {
        return SettingsManager.getInstance().getSettings();
    }

    public interface Consumer {
        void accept(Settings value);
    }

    // Method to release resources and stop the executor service
    public void shutdown() {
        executor.shutdown();
    }
}
