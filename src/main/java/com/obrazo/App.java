/*
 * Builds the process-wide objects once, in onCreate, before any activity is created. Screens then
 * read the locale helper through a static field, and the analytics and injection component through
 * getters on the Application.
 */
package com.obrazo;

import android.app.Application;

import com.obrazo.modules.ApiComponent;
import com.obrazo.modules.ApiModule;
import com.obrazo.sdk.workers.TrackingManager;
import com.obrazo.utils.Analytics;
import com.obrazo.utils.LocaleHelper;
import com.squareup.picasso.Picasso;

/**
 * Sets up what every screen uses before the first one opens: the language, analytics, the
 * injection component, image loading, and the measurement SDK with its database and WorkManager.
 */
public class App extends Application {

    /**
     * Static so it can be read without a context; it stays null until onCreate has run.
     */
    public static LocaleHelper localeHelper;

    private Analytics analytics;
    private ApiComponent apiComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        localeHelper = new LocaleHelper(this);
        TrackingManager.init(this);
        analytics = new Analytics(this);
        apiComponent = new ApiComponent(new ApiModule());
        // No library manifest is merged, so Picasso's own start-up provider never runs.
        try {
            // A second call throws IllegalStateException once a singleton exists, and the catch
            // keeps the one already set.
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // One instance per process is enough.
        }
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public ApiComponent getApiComponent() {
        return apiComponent;
    }
}
