package com.obrazo;

import android.app.Application;

import com.obrazo.modules.ApiComponent;
import com.obrazo.modules.ApiModule;
import com.obrazo.sdk.workers.TrackingManager;
import com.obrazo.utils.Analytics;
import com.obrazo.utils.LocaleHelper;

/**
 * Sets up what every screen uses before the first one opens: the language, analytics, the
 * injection component, and the measurement SDK with its database and WorkManager.
 */
public class App extends Application {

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
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public ApiComponent getApiComponent() {
        return apiComponent;
    }
}
