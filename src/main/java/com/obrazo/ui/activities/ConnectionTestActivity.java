/*
 * Runs a two-stage connection test on screen. After the start button, it gets a location fix or
 * gives up after five seconds, loads test settings from the server or falls back to the stored
 * ones, then times page loads against one countdown and a video load against a second. Background
 * measurement runs on a two-thread scheduled pool, while CountDownTimers and main-looper Handlers
 * drive the progress bars and score arcs. The fields locationCallback and settingsCall double as
 * markers that a step is still pending, and nulling them drops late results. Scores are averaged
 * and mapped to poor, fair, good or excellent labels, and resetControls returns the screen to its
 * idle state.
 */
package com.obrazo.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnLocalizationChangedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.sdk.database.PageLoadScore;
import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.UrlProvider;
import com.obrazo.sdk.networking.beans.response.ConnectionTestSettings;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.workers.CollectPageLoadMetricsWorker;
import com.obrazo.sdk.workers.CollectVideoMetricsWorker;
import com.obrazo.sdk.workers.SendPageLoadMetricsWorker;
import com.obrazo.sdk.workers.SendVideoMetricsWorker;
import com.obrazo.sdk.workers.TrackingManager;
import com.obrazo.ui.widgets.ArcProgressBar;
import com.obrazo.ui.widgets.TextAlignedRoundCornerProgressBar;
import com.obrazo.utils.GetSettings;
import com.obrazo.utils.InternetCheck;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The test is a chain of callbacks rather than one method: onStartClicked, checkPrerequisites,
 * startTest, updateLocation, fetchSettings, checkInternet, handleInternetCheck and startTests.
 * After that, timers and worker threads hand off from the web stage to the video stage.
 */
public class ConnectionTestActivity extends AppCompatActivity
{
    /**
     * Filled in onCreate by the application's injection component, after the ButterKnife binding.
     */
    @Inject
    ApiService apiService;

    /**
     * These views are bound by ButterKnife.bind in onCreate, so they are null before it. Code that
     * touches them has to run on the main thread.
     */
    @BindView(R.id.web_browsing_container)
    View webBrowsingContainer;

    @BindView(R.id.video_streaming_container)
    View videoStreamingContainer;

    @BindView(R.id.web_progress_container)
    View webProgressContainer;

    @BindView(R.id.video_progress_container)
    View videoProgressContainer;

    @BindView(R.id.web_progress_text)
    TextView webProgressTextView;

    @BindView(R.id.video_progress_text)
    TextView videoProgressTextView;

    @BindView(R.id.web_progress_view)
    TextAlignedRoundCornerProgressBar webProgressView;

    @BindView(R.id.video_progress_view)
    TextAlignedRoundCornerProgressBar videoProgressView;

    @BindView(R.id.web_browsing_score)
    ArcProgressBar webBrowsingScore;

    @BindView(R.id.video_streaming_score)
    ArcProgressBar videoStreamingScore;

    @BindView(R.id.web_browsing_mark)
    TextView webBrowsingMark;

    @BindView(R.id.video_streaming_mark)
    TextView videoStreamingMark;

    @BindView(R.id.start_button)
    Button startButton;

    /**
     * Created in onCreate. It requests location updates and removes them again after the first
     * result.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Continuation of a running test. It is set in startTest and consumed by the first location
     * result or by the five-second timeout. fetchSettings and onPause null it so that any later
     * forwarded result is ignored.
     */
    private LocationCallback locationCallback;
    private SettingsClient settingsClient;
    /**
     * Non-null only while a settings request is in flight. The Retrofit callbacks return early
     * when they find it null, which is how onPause drops the responses of a cancelled request.
     */
    private Call<Settings> settingsCall;

    /**
     * Held so onDestroy can stop a video measurement that is still running. runVideoTest clears it
     * once its work returns.
     */
    private CollectVideoMetricsWorker videoWorker;
    /**
     * Non-null while the web countdown runs. runPageLoadTests and onPageLoadTimeout test it to
     * learn whether the countdown has already ended, and its onFinish nulls it.
     */
    private CountDownTimer webTimer;
    private CountDownTimer videoTimer;
    private long videoTimeLeft;

    /**
     * Last remaining time in milliseconds reported by the web countdown. startProcessingTimer
     * reads it to continue the bar from where that countdown stopped.
     */
    private long webTimeLeft;
    private CountDownTimer processingTimer;

    /**
     * Set in startTests and in the settings response. Timers and workers read the URLs and the
     * timeouts, which are in seconds, from it.
     */
    private ConnectionTestSettings settings;

    private List<CollectPageLoadMetricsWorker> pageLoadWorkers = new ArrayList<>();
    /**
     * Recreated by startTest. One entry per page URL, possibly null, is appended from the
     * page-load thread, and updateWebBrowsingScore averages a copy of the list on the main thread.
     */
    private List<PageLoadScore> pageLoadScores;
    /**
     * Null until the video worker returns. The video countdown's onFinish shows a score only if
     * this is already set.
     */
    private VideoLoadScore videoLoadScore;

    /**
     * Single-thread scheduler used only for the five-second location timeout. The tests themselves
     * run on a separate pool created in startTests.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * onPageLoadTimeout cancels this future. runPageLoadTests checks it before each URL and again
     * after its loop.
     */
    Future pageLoadFuture;
    Future videoFuture;

    /**
     * Runs when a countdown finishes. It is passed through the timer-starting methods, and every
     * caller in this class passes null or a method of this activity.
     */
    interface CompletionListener
    {
        void onComplete();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open navigation drawer. Only when the drawer is closed does it
        // leave the screen, with a fade transition.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister in onDestroy; without it, onMessageEvent
        // never receives locale changes.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_connection_test);

        ButterKnife.bind(this);

        ((App)getApplication()).getApiComponent().inject(this);

        setupToolbar();
        initNavDrawer();

        // Both score arcs start at 10.0 before any test has run.
        webBrowsingScore.setCurrentValues(10.0f, false);
        videoStreamingScore.setCurrentValues(10.0f, false);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        // Starts idle: start button enabled, progress rows hidden, score containers fully opaque.
        resetControls();
        startButton.setOnClickListener(this::onStartClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.my_network_quality_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Stops a video measurement still running on a pool thread when the screen goes away.
        if(videoWorker != null)
        {
            videoWorker.onStopped(true);
            videoWorker = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The info item shows the score legend layout in a dialog. Returning true marks the item
        // as handled.
        if (id == R.id.info)
        {
            new MaterialDialog.Builder(this)
                    .backgroundColor(Color.parseColor("#f4f3f4"))
                    .customView(R.layout.info_legend, true)
                    .positiveColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                    .positiveText(R.string.ok)
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving the screen while waiting for a location drops the continuation, so a later fix
        // does not go on to fetch settings, and restores the idle controls.
        if(locationCallback != null)
        {
            locationCallback = null;
            resetControls();
        }

        // Cancels an in-flight settings request. Because the field is nulled right after, the
        // Retrofit callbacks that follow return without acting.
        if(settingsCall != null)
        {
            resetControls();
            settingsCall.cancel();
            settingsCall = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLocalizationChangedEvent event)
    {
        // Recreating the activity runs attachBaseContext again, so the newly chosen locale is
        // applied to every view.
        recreate();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((App)getApplication()).getAnalytics().log(this, "connection_test_screen");
    }

    @SuppressLint("MissingPermission")
    public void updateLocation()
    {
        // -1 is PackageManager.PERMISSION_DENIED, so this passes when either the fine or the
        // coarse permission is granted. Without either, the continuation is called with null at
        // once and the test goes on without a location.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != -1 ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != -1)
        {
            // High-accuracy request with 2.5 s intervals that expires after five seconds, matching
            // the timeout scheduled below.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(2500);
            locationRequest.setFastestInterval(100);
            locationRequest.setMaxWaitTime(2500);
            locationRequest.setExpirationDuration(TimeUnit.SECONDS.toMillis(5));
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                    .build();

            // If the device settings allow this request, updates start. Otherwise a balanced-power
            // request is tried next.
            settingsClient.checkLocationSettings(request)
                    .addOnSuccessListener(response -> startLocationUpdates(locationRequest, response))
                    .addOnFailureListener(e -> retryLocationBalanced(e));

            // Whatever the settings check does, after five seconds cancelLocationCallback delivers
            // null if no fix has been forwarded yet, so the test never waits longer than that.
            scheduler.schedule(this::cancelLocationCallback, 5, TimeUnit.SECONDS);
        }
        else
            locationCallback.onLocationResult(null);
    }

    private void startLocationUpdates(LocationRequest locationRequest, LocationSettingsResponse response)
    {
        // One-shot wrapper: the first result removes the updates and is forwarded only if the
        // test's continuation is still set.
        LocationCallback callback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);

                locationClient.removeLocationUpdates(this);

                if(locationCallback != null)
                    locationCallback.onLocationResult(locationResult);
            }
        };
        // The updates are delivered on the looper of the thread that runs the settings-check
        // success listener.
        locationClient.requestLocationUpdates(locationRequest, callback, Looper.myLooper());
    }

    /**
     * Same request as updateLocation, but at balanced power accuracy. If this settings check also
     * fails, the test continues without a location.
     */
    private void retryLocationBalanced(Exception e)
    {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(2500);
        locationRequest.setFastestInterval(100);
        locationRequest.setMaxWaitTime(2500);
        locationRequest.setExpirationDuration(TimeUnit.SECONDS.toMillis(5));
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();

        settingsClient.checkLocationSettings(request)
                .addOnSuccessListener(response -> requestLocationUpdates(locationRequest, response))
                .addOnFailureListener(this::notifyLocationUnavailable);
    }

    private void requestLocationUpdates(LocationRequest locationRequest, LocationSettingsResponse response)
    {
        // Same one-shot wrapper as in startLocationUpdates: remove the updates after the first
        // result, then forward it while the continuation is still set.
        LocationCallback callback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);

                locationClient.removeLocationUpdates(this);

                if(locationCallback != null)
                    locationCallback.onLocationResult(locationResult);
            }
        };
        locationClient.requestLocationUpdates(locationRequest, callback, Looper.myLooper());
    }

    private void notifyLocationUnavailable(Exception e)
    {
        // Passes null so the test proceeds without a location. The continuation itself is cleared
        // by fetchSettings, which it calls.
        if(locationCallback != null)
            locationCallback.onLocationResult(null);
    }

    /**
     * Runs on the single scheduler thread five seconds after updateLocation. It acts only if no
     * result has consumed the continuation yet, and clearing it afterwards makes later fixes
     * ignored.
     */
    private void cancelLocationCallback()
    {
        if(locationCallback != null)
        {
            locationCallback.onLocationResult(null);
            locationCallback = null;
        }
    }

    private void startWithSettings(ConnectionTestSettings settings)
    {
        // startTests touches views and creates CountDownTimers, so it is posted to the main looper
        // whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(() -> startTests(settings));
    }

    private void playWebBrowsingAnimation()
    {
        // Plays the web celebration animation once from the start and hides it when it ends or is
        // cancelled.
        LottieAnimationView animationView = findViewById(R.id.web_browsing_animation);
        animationView.setVisibility(View.VISIBLE);
        animationView.setMinProgress(0f);
        animationView.setRepeatMode(LottieDrawable.RESTART);
        animationView.setRepeatCount(0);
        animationView.playAnimation();

        // Old listeners are removed first so that repeated excellent scores do not stack listeners
        // on the same view.
        animationView.removeAllAnimatorListeners();
        animationView.addAnimatorListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                animationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                animationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }

    private void playVideoStreamingAnimation()
    {
        // Video counterpart of playWebBrowsingAnimation: shows the view, plays once, hides it on
        // end or cancel.
        LottieAnimationView animationView = findViewById(R.id.video_streaming_animation);
        animationView.setVisibility(View.VISIBLE);
        animationView.setMinProgress(0f);
        animationView.setRepeatMode(LottieDrawable.RESTART);
        animationView.setRepeatCount(0);
        animationView.playAnimation();

        // Cleared before adding, for the same reason as in the web animation.
        animationView.removeAllAnimatorListeners();
        animationView.addAnimatorListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                animationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                animationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }

    private void fetchSettings()
    {
        // Cleared first, so a second location result, such as the timeout racing a real fix,
        // cannot start a second settings fetch.
        locationCallback = null;

        // GetSettings hands the previously known settings to checkInternet. handleInternetCheck
        // treats that value as optional.
        new GetSettings(this::checkInternet);
    }

    private void startTest()
    {
        ((App)getApplication()).getAnalytics().log("connection_test_started_event");

        // Scores from a previous run are discarded. The web average and the video mark start
        // empty.
        pageLoadScores = new ArrayList<>();
        videoLoadScore = null;

        // The button stays disabled until resetControls runs, at the end of the video score or on
        // any failure path.
        startButton.setEnabled(false);
        startButton.setAlpha(0.5f);

        webBrowsingContainer.setAlpha(0.3f);
        videoStreamingContainer.setAlpha(0.3f);

        webProgressTextView.setText(R.string.measuring_web_browsing_quality);
        videoProgressTextView.setText(R.string.measuring_video_streaming_quality);

        webProgressView.setProgress(0f);
        videoProgressView.setProgress(0f);

        webProgressContainer.setVisibility(View.VISIBLE);
        videoProgressContainer.setVisibility(View.VISIBLE);

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        // Continuation for updateLocation: it records the last location, if there is one, for
        // tracking and then moves on to the settings fetch.
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                if(locationResult != null &&
                        locationResult.getLastLocation() != null)
                    TrackingHelper.getInstance().setLocation(locationResult.getLastLocation());

                fetchSettings();
            }
        };
        updateLocation();
    }

    private void onWebTestFinished(CompletionListener listener)
    {
        // Hides the web bar, shows the web score, and starts the video countdown one second later.
        // The listener is handed on to the video timer.
        webProgressContainer.setVisibility(View.GONE);
        new Handler(Looper.getMainLooper()).post(() ->  showWebScore());
        new Handler().postDelayed(() -> startVideoTimer(listener), 1000);
    }

    /**
     * Runs the page loads on the given pool and schedules a hard stop after pageLoadTimeout
     * seconds, the same length as the web countdown.
     */
    private void startPageLoadTests(ScheduledExecutorService scheduler)
    {
        // Held before it runs, since the load loop reads it at once.
        FutureTask<?> pageLoads = new FutureTask<>(() -> runPageLoadTests(scheduler), null);
        pageLoadFuture = pageLoads;
        scheduler.execute(pageLoads);
        scheduler.schedule(() -> onPageLoadTimeout(scheduler), settings.pageLoadTimeout(), TimeUnit.SECONDS);
    }

    private void checkInternet(Settings settings)
    {
        // Settings are only requested over the network after InternetCheck reports a connection.
        new InternetCheck(value -> handleInternetCheck(settings, value));
    }

    private void handleInternetCheck(Settings oldSettings, boolean isConnected)
    {
        // Offline with stored settings, the test runs from those without a request. Offline
        // without them, the controls reset and an error dialog is shown.
        if(!isConnected)
        {
            if(oldSettings != null)
            {
                startWithSettings(oldSettings.connectionTestSettings());
            }
            else
            {
                resetControls();

                new MaterialDialog.Builder(this)
                        .backgroundColor(Color.parseColor("#f4f3f4"))
                        .title(R.string.no_internet_connection)
                        .content(R.string.settings_loading_failed)
                        .positiveColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                        .positiveText(R.string.ok)
                        .show();
            }

            return;
        }

        // The settings URL is built from the previously known settings, which may be null here.
        settingsCall = ApiClient.apiService().loadSettings(UrlProvider.getSettingUrl(oldSettings));
        settingsCall.enqueue(new Callback<Settings>()
        {
            @Override
            public void onResponse(Call<Settings> call, Response<Settings> response)
            {
                // A null field means onPause cancelled this request, so the response is dropped.
                if(settingsCall == null)
                    return;

                settingsCall = null;

                // An empty body, or one without test settings, falls back to the stored settings.
                // Those are saved in SettingsManager only if it holds nothing yet.
                if(response.body() == null ||
                        response.body().connectionTestSettings() == null)
                {
                    if(oldSettings != null)
                    {
                        if (SettingsManager.getInstance().getSettings() == null)
                        {
                            SettingsManager.getInstance().putSettings(oldSettings);
                        }

                        settings = oldSettings.connectionTestSettings();
                    }
                    else
                    {
                        resetControls();

                        new MaterialDialog.Builder(ConnectionTestActivity.this)
                                .backgroundColor(Color.parseColor("#f4f3f4"))
                                .title(R.string.error)
                                .content(R.string.settings_loading_failed)
                                .positiveColor(ContextCompat.getColor(ConnectionTestActivity.this, R.color.selectedMenuItemColor))
                                .positiveText(R.string.ok)
                                .show();

                        return;
                    }
                }
                else
                {
                    // Fresh settings are stored only when SettingsManager is empty. An existing
                    // stored copy is kept, though this run uses the fresh values.
                    if(SettingsManager.getInstance().getSettings() == null)
                    {
                        SettingsManager.getInstance().putSettings(response.body());
                    }

                    settings = response.body().connectionTestSettings();
                }

                // The field is assigned here and again in startTests, which also checks it for
                // missing URLs.
                startWithSettings(settings);
            }

            @Override
            public void onFailure(Call<Settings> call, Throwable t)
            {
                // Same cancellation check as onResponse; a request cancelled by onPause also lands
                // here.
                if(settingsCall == null)
                    return;

                settingsCall = null;

                // On a network failure, the stored settings are used if they exist. Otherwise the
                // same error dialog as an empty response is shown.
                if(oldSettings != null)
                {
                    startWithSettings(oldSettings.connectionTestSettings());
                }
                else
                {
                    resetControls();

                    new MaterialDialog.Builder(ConnectionTestActivity.this)
                            .backgroundColor(Color.parseColor("#f4f3f4"))
                            .title(R.string.error)
                            .content(R.string.settings_loading_failed)
                            .positiveColor(ContextCompat.getColor(ConnectionTestActivity.this, R.color.selectedMenuItemColor))
                            .positiveText(R.string.ok)
                            .show();
                }
            }
        });
    }

    private void setupToolbar()
    {
        // The toolbar shows a back arrow and an empty title.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            actionBar.setTitle("");
        }
    }

    private void initNavDrawer()
    {
        // The drawer toggle is synced and this screen's item is marked as the current one.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);

        final ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> navigationItemClicked(drawer, navigationView, item));

        navigationView.setCheckedItem(R.id.nav_connection_test);
    }

    private void handleNavigation(MenuItem item)
    {
        Intent intent;
        // The connection-test item does nothing because the user is already here. The fade
        // transition below follows every case.
        switch(item.getItemId())
        {
            case R.id.nav_main_page:
                intent = new Intent(ConnectionTestActivity.this, MainActivity.class);
                ConnectionTestActivity.this.startActivity(intent);
                break;
            case R.id.nav_my_network_quality:
                intent = new Intent(ConnectionTestActivity.this, MyNetworkQualityActivity.class);
                ConnectionTestActivity.this.startActivity(intent);
                break;
            case R.id.nav_connection_test:
                break;
            case R.id.nav_about:
                intent = new Intent(ConnectionTestActivity.this, AboutActivity.class);
                ConnectionTestActivity.this.startActivity(intent);
                break;
            case R.id.nav_language:
                showLanguageDialog();
                break;
            case R.id.nav_contact:
                startActivity(new Intent(ConnectionTestActivity.this, ContactActivity.class));
        }

        ConnectionTestActivity.this.overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
    }

    /**
     * Closes the drawer and re-checks this screen's item, so the highlight does not stay on the
     * tapped entry.
     */
    private static void resetNavigation(DrawerLayout drawer, NavigationView navigationView)
    {
        drawer.closeDrawer(GravityCompat.START, true);
        navigationView.setCheckedItem(R.id.nav_connection_test);
    }

    private boolean navigationItemClicked(DrawerLayout drawer, NavigationView navigationView, MenuItem item)
    {
        // The drawer closes first; with delay 0 the close is still posted to the end of the queue.
        // Navigation follows 300 ms later, and returning true accepts the selection.
        new Handler().postDelayed(() -> handleNavigation(item), 300);
        new Handler().postDelayed(() -> resetNavigation(drawer, navigationView), 0);
        return true;
    }

    /**
     * Returns without starting timers when settings or either URL is missing, with the controls
     * reset so the test can be started again.
     */
    private void startTests(ConnectionTestSettings settings)
    {
        // The spinner from startTest is hidden on both paths, including when the settings are
        // unusable.
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        if(settings == null ||
                settings.pageLoadUrl == null ||
                settings.videoUrl == null)
        {
            resetControls();
            return;
        }

        this.settings = settings;

        // The web countdown and the page loads start together, and both last pageLoadTimeout
        // seconds.
        startWebTimer(() -> onWebTimeout());
        // Each run gets a new two-thread pool: one thread runs the page loads while the other can
        // fire the timeout, and the video test is submitted to the same pool.
        startPageLoadTests(Executors.newScheduledThreadPool(2));
    }

    private void showLanguageDialog()
    {
        new MaterialDialog.Builder(this)
                .title(R.string.language)
                .items("English", "Indonesian")
                .itemsCallback(new MaterialDialog.ListCallback()
                {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                    {
                        // Index 1 picks "id"; any other choice picks "en".
                        String language = (which == 1) ? "id" : "en";
                        App.localeHelper.setNewLocale(getApplicationContext(), language);
                    }
                })
                .show();
    }

    // region Actions
    private void checkPrerequisites()
    {
        // AudioManager is used only to detect active music playback before the test.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Without a network the user just gets a dialog. With music playing, the test starts only
        // after the user confirms.
        if(!TrackingHelper.getInstance().isNetworkAvailable())
        {
            new MaterialDialog.Builder(this)
                    .title(R.string.no_internet_connection)
                    .content(R.string.connection_test_no_internet)
                    .positiveColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                    .positiveText(R.string.ok)
                    .show();
        }
        else if(audioManager.isMusicActive())
        {
            new MaterialDialog.Builder(this)
                    .title(R.string.streaming_in_progress)
                    .content(R.string.connection_test_will_stop_streaming)
                    .positiveColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                    .positiveText(R.string.yes)
                    .onPositive((dialog, which) -> restartTest(dialog, which))
                    .negativeText(R.string.no)
                    .show();
        }
        else
            startTest();
    }

    private void restartTest(MaterialDialog dialog, DialogAction which)
    {
        // Positive button of the streaming warning; the dialog arguments are not needed.
        startTest();
    }

    private void onStartClicked(View view)
    {
        // Background tracking is stopped before the test. The checks then run after a 300 ms
        // delay.
        TrackingManager.stopTracking(getApplicationContext());

        new Handler().postDelayed(this::checkPrerequisites, 300);
    }

    private void onWebTimeout()
    {
        // The web countdown ran out before the loads finished. The web score is shown with
        // whatever has been collected, and the video stage follows.
        onWebTestFinished(null);
    }

    private void showWebScore()
    {
        updateWebBrowsingScore();
    }
    // endregion

    // region VIDEO
    private void runVideoTestAsync(ScheduledExecutorService scheduler)
    {
        // Kept as a field. The video test blocks one pool thread until the worker returns.
        videoFuture = scheduler.submit(() -> runVideoTest());
    }

    private void runVideoTest()
    {
        videoWorker = new CollectVideoMetricsWorker();
        // Runs on a pool thread and returns only when the measurement is over, bounded by
        // settings.videoTimeout.
        videoWorker.doWork(this, settings.videoUrl, settings.videoTimeout, 1);

        // Read by the video countdown's onFinish, on the main thread, to decide whether to show
        // the score.
        videoLoadScore = videoWorker.videoLoadScore;

        if(videoTimer == null) // Invalidate the view if video took more time
            new Handler(Looper.getMainLooper()).post(() -> onVideoTestFinished());

        videoWorker.onStopped(true);
        videoWorker = null;

        // Both page-load and video metrics are uploaded only when measurements are allowed.
        if(FirstLaunch.getInstance().isMeasurementsAllowed())
        {
            new SendPageLoadMetricsWorker().doWork(this);
            new SendVideoMetricsWorker().doWork(this);
        }
    }

    private void onVideoTestFinished()
    {
        ((App)getApplication()).getAnalytics().log("video_connection_test_finished_event");
        updateVideoScore();
        videoProgressContainer.setVisibility(View.GONE);
    }

    private void startVideoTimer(CompletionListener listener)
    {
        // Countdown of videoTimeout seconds in 10 ms ticks. For example, videoTimeout 30 gives
        // 30000 ms.
        videoTimer = new CountDownTimer(settings.videoTimeout * 1000, 10)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                videoTimeLeft = millisUntilFinished;

                final float max = 1000.0f * settings.videoTimeout;
                // Progress is the elapsed fraction. With 30000 ms total and 7500 ms left, it is
                // 22500/30000 = 0.75, and past that the label switches to processing.
                videoProgressView.setProgress((max - (float)millisUntilFinished) / max);

                if(videoProgressView.getProgress() > 0.75f)
                    videoProgressTextView.setText(R.string.processing_results);
            }

            @Override
            public void onFinish()
            {
                // The score is shown here only if the worker has already returned. Otherwise
                // runVideoTest shows it once it finds the timer nulled.
                if(videoLoadScore != null)
                    new Handler(Looper.getMainLooper()).post(() -> finishVideoTest());

                // Nulled before the listener runs, so runVideoTest can see that the countdown is
                // over.
                videoTimer = null;

                if(listener != null)
                    listener.onComplete();
            }

            private void finishVideoTest()
            {
                ((App)getApplication()).getAnalytics().log("connection_test_finished_event");
                updateVideoScore();
                videoProgressContainer.setVisibility(View.GONE);
            }
        };

        videoTimer.start();
    }

    private void updateVideoScore()
    {
        // A missing score counts as 0 and shows as poor. For example, 9.0 and up is excellent, 7.0
        // to 8.99 is good, 4.0 to 6.99 is fair, and 3.9 is poor.
        float mark = videoLoadScore != null ? (float)videoLoadScore.score() : 0.0f;
        videoStreamingScore.setCurrentValues(mark);

        if(mark >= 9.0f)
        {
            videoStreamingMark.setText(getString(R.string.excellent));
            videoStreamingScore.setArcColor(ContextCompat.getColor(this, R.color.good_color));
            // Only an excellent mark plays the animation, 350 ms after the arc update.
            new Handler().postDelayed(() -> playVideoStreamingAnimation(), 350);
        }
        else if(mark >= 7.0f)
        {
            videoStreamingMark.setText(getString(R.string.good));
            videoStreamingScore.setArcColor(ContextCompat.getColor(this, R.color.good_color));
        }
        else if(mark >= 4.0f)
        {
            videoStreamingMark.setText(getString(R.string.fair));
            videoStreamingScore.setArcColor(ContextCompat.getColor(this, R.color.fair_color));
        }
        else
        {
            videoStreamingMark.setText(getString(R.string.poor));
            videoStreamingScore.setArcColor(ContextCompat.getColor(this, R.color.poor_color));
        }

        videoStreamingContainer.setAlpha(1f);
        videoProgressContainer.setVisibility(View.GONE);

        // The video score is the last step of a run, so the start button is re-enabled here.
        resetControls();
    }
    // endregion

    // region WEB BROWSING

    private void runPageLoadTests(ScheduledExecutorService scheduler)
    {
        // The URL setting is split on commas with no trimming. A value without commas gives a
        // single URL.
        String[] urls = settings.pageLoadUrl.split(",");
        for(String it : urls)
        {
            CollectPageLoadMetricsWorker worker = new CollectPageLoadMetricsWorker();

            // Checked before each load, so once onPageLoadTimeout cancels the task, the remaining
            // URLs are skipped.
            if(pageLoadFuture.isCancelled())
                return;

            worker.doWork(this, it, settings.pageLoadTimeout);
            PageLoadScore pageLoadScore = worker.pageLoadScore;

            // Null scores are kept here and skipped when averaged.
            pageLoadScores.add(pageLoadScore);
        }

        // A non-null webTimer means the loads finished before the web timer ran out. This path
        // stops the timer, runs the processing animation and starts the video test. When the timer
        // has already expired, only the video test is started, unless the page load timeout
        // already started it.
        if(webTimer != null)
        {
            webTimer.cancel();
            webTimer = null;

            ((App)getApplication()).getAnalytics().log("web_browsing_connection_test_finished_event");

            // This runs on a pool thread, so the processing animation, which creates a
            // CountDownTimer, is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> startWebProcessing());

            runVideoTestAsync(scheduler);
        }
        else if(!pageLoadFuture.isCancelled())
        {
            // The web timer ran out first and showed the web score; the video test still follows.
            runVideoTestAsync(scheduler);
        }
    }

    private void onPageLoadTimeout(ScheduledExecutorService scheduler)
    {
        // cancel(true) returns false once the task has finished, so nothing happens here if the
        // loads completed in time and already started the video stage. Otherwise the running load
        // is interrupted.
        if(pageLoadFuture.cancel(true))
        {
            // The countdown is still running, so it is stopped early and the processing animation
            // plays before the web score.
            if(webTimer != null)
            {
                webTimer.cancel();
                webTimer = null;

                new Handler(Looper.getMainLooper()).post(() -> startVideoProcessing());
            }

            ((App)getApplication()).getAnalytics().log("web_browsing_connection_test_finished_event");
            // The cancelled-task check in runPageLoadTests keeps its fallback branch from starting
            // the video stage a second time.
            runVideoTestAsync(scheduler);
        }
    }

    private void startWebTimer(CompletionListener listener)
    {
        // Total in milliseconds. For example, pageLoadTimeout 20 gives 20000, and with 15000 ms
        // left the progress is 5000/20000 = 0.25.
        final float max = 1000.0f * settings.pageLoadTimeout;

        webTimer = new CountDownTimer((int)max, 10)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                webTimeLeft = millisUntilFinished;

                webProgressView.setProgress((max - (float)millisUntilFinished) / max);

                if(webProgressView.getProgress() > 0.75f)
                    webProgressTextView.setText(R.string.processing_results);
            }

            @Override
            public void onFinish()
            {
                // Nulled before the listener runs, so runPageLoadTests and onPageLoadTimeout see
                // that the countdown has expired.
                webTimer = null;

                if(listener != null)
                    listener.onComplete();
            }
        };

        webTimer.start();
    }

    private void onWebProcessingComplete()
    {
        // The processing animation after finished loads ends by showing the web score and starting
        // the video countdown.
        onWebTestFinished(null);
    }

    private void startWebProcessing()
    {
        startProcessingTimer(() -> onWebProcessingComplete());
    }

    private void onVideoProcessingComplete()
    {
        // Same ending as onWebProcessingComplete: web score, then video countdown.
        onWebTestFinished(null);
    }

    private void startVideoProcessing()
    {
        startProcessingTimer(() -> onVideoProcessingComplete());
    }

    private void startProcessingTimer(CompletionListener listener)
    {
        webProgressTextView.setText(R.string.processing_results);

        // Lasts a quarter of the web countdown. For example, pageLoadTimeout 20 gives 5000 ms.
        processingTimer = new CountDownTimer(settings.pageLoadTimeout * 250, 10)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                final float processingMillis = 250.0f * settings.pageLoadTimeout;
                final float webMillis = 1000.0f * settings.pageLoadTimeout;

                // The bar adds the processing fraction to the web fraction reached when the
                // countdown stopped. With a 20000 ms web countdown stopped at 12000 ms left,
                // second is 0.4. With 2500 ms of processing left, first is 0.5 and the bar is set
                // to 0.9.
                float first = (processingMillis - (float)millisUntilFinished) / processingMillis;
                float second = (webMillis - (float)webTimeLeft) / webMillis;
                webProgressView.setProgress(first + second);
            }

            @Override
            public void onFinish()
            {
                // Nulled before the listener runs, which leads on to onWebTestFinished.
                processingTimer = null;

                if(listener != null)
                    listener.onComplete();
            }
        };

        processingTimer.start();
    }

    /**
     * Averages the non-null page scores and maps the result to the same thresholds as the video
     * score. For example, 8, null and 6 give 14/2 = 7.0, which is good.
     */
    private synchronized void updateWebBrowsingScore()
    {
        float mark = 0;
        int count = 0;

        // Iterates over a copy, because the page-load thread may still be appending to the list.
        List<PageLoadScore> pageLoadScoreListCopy = new ArrayList<>(pageLoadScores);

        for(PageLoadScore it : pageLoadScoreListCopy)
        {
            if(it != null)
            {
                mark += (float) it.score();
                count++;
            }
        }

        // With no usable score, the mark stays 0 and shows as poor.
        if(count > 0)
            mark /= count;

        webBrowsingScore.setCurrentValues(mark);

        if(mark >= 9.0f)
        {
            webBrowsingMark.setText(getString(R.string.excellent));
            webBrowsingScore.setArcColor(ContextCompat.getColor(this, R.color.good_color));
            new Handler().postDelayed(() -> playWebBrowsingAnimation(), 350);
        }
        else if(mark >= 7.0f)
        {
            webBrowsingMark.setText(getString(R.string.good));
            webBrowsingScore.setArcColor(ContextCompat.getColor(this, R.color.good_color));
        }
        else if(mark >= 4.0f)
        {
            webBrowsingMark.setText(getString(R.string.fair));
            webBrowsingScore.setArcColor(ContextCompat.getColor(this, R.color.fair_color));
        }
        else
        {
            webBrowsingMark.setText(getString(R.string.poor));
            webBrowsingScore.setArcColor(ContextCompat.getColor(this, R.color.poor_color));
        }

        webBrowsingContainer.setAlpha(1f);
        webProgressContainer.setVisibility(View.GONE);
    }
    // endregion

    private void resetControls()
    {
        // Also used on failure paths, so it hides the settings spinner too.
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        // Cancelling and nulling the countdowns makes the null checks elsewhere treat them as
        // finished.
        if(webTimer != null)
        {
            webTimer.cancel();
            webTimer = null;
        }

        if(videoTimer != null)
        {
            videoTimer.cancel();
            videoTimer = null;
        }

        startButton.setEnabled(true);
        startButton.setAlpha(1.0f);

        webProgressContainer.setVisibility(View.GONE);
        videoProgressContainer.setVisibility(View.GONE);

        webBrowsingContainer.setAlpha(1f);
        videoStreamingContainer.setAlpha(1f);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // The base context is wrapped with the chosen locale before super, so every resource
        // loaded by this activity uses it.
        Context context = App.localeHelper.setLocale(base);
        super.attachBaseContext(context);
    }
}
