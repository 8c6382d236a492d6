/*
 * Screen that hosts the games list: it adds a GamesFragment, shows the ping onboarding dialog
 * until that has been completed, and sets up a navigation drawer that opens other screens or a
 * language picker. The saved locale is applied to the base context, and the screen recreates
 * itself when an OnLocalizationChangedEvent arrives on the main thread. It is registered with
 * EventBus from onCreate until onDestroy. Tracking is stopped each time the screen starts, and on
 * each pause game metrics are sent off the main thread. The screen also listens for the onboarding
 * finish and for the fragment's requests to show onboarding.
 */
package com.obrazo.ping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.ping.fragment.GamesFragment;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.workers.SendGameMetricsWorker;
import com.obrazo.sdk.workers.TrackingManager;
import com.obrazo.ui.activities.AboutActivity;
import com.obrazo.ui.activities.ConnectionTestActivity;
import com.obrazo.ui.activities.ContactActivity;
import com.obrazo.ui.activities.MainActivity;
import com.obrazo.ui.activities.MyNetworkQualityActivity;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.obrazo.events.OnLocalizationChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PingActivity extends AppCompatActivity implements OnboardingPingDialog.OnFinishListener, GamesFragment.OnBoardingListener {

    /**
     * Held so that a second dialog is not shown; after recreation it can be found again by its
     * tag.
     */
    private OnboardingPingDialog onboardingDialog;

    /**
     * Runs while the drawer is already closing. The fade transition is applied after every
     * selection, including the language item, which opens no screen.
     */
    private void onNavItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_main_page:
                startActivity(new Intent(this, MainActivity.class));
                break;

            case R.id.nav_connection_test:
                startActivity(new Intent(this, ConnectionTestActivity.class));
                break;

            case R.id.nav_my_network_quality:
                startActivity(new Intent(this, MyNetworkQualityActivity.class));
                break;
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.nav_contact:
                startActivity(new Intent(this, ContactActivity.class));
                break;

            case R.id.nav_language:
                // Item order matters: onLanguageSelected maps position 1 to Indonesian and every
                // other position to English.
                new MaterialDialog.Builder(this)
                        .title(R.string.language)
                        .items("English", "Indonesian")
                        .itemsCallback(this::onLanguageSelected)
                        .show();
                break;
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The drawer close is posted at once and the navigation 300 ms later, so the drawer starts
     * closing before the next screen opens. Returning true marks the item as handled.
     */
    private boolean onDrawerItemSelected(DrawerLayout drawer, MenuItem menuItem) {
        final Handler navigationHandler = new Handler();
        navigationHandler.postDelayed(() -> onNavItemSelected(menuItem), 300);

        final Handler drawerHandler = new Handler();
        drawerHandler.postDelayed(() -> closeNavDrawer(drawer), 0);
        return true;
    }

    /**
     * Runs on a pool thread started from onPause. Metrics are sent first. Tracking then starts
     * only if measurements are allowed; otherwise the app is authorised without tracking.
     */
    private void syncTracking() {
        SendGameMetricsWorker worker = new SendGameMetricsWorker();
        worker.doWork(getApplicationContext());

        if (FirstLaunch.getInstance().isMeasurementsAllowed()) {
            TrackingManager.startTracking(getApplicationContext());
        } else {
            TrackingManager.authorizeWithoutTracking(getApplicationContext(), null);
        }
    }

    public void initNavDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );

        drawer.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(menuItem -> onDrawerItemSelected(drawer, menuItem));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes the saved locale apply to this screen's resources,
        // and again after each recreate.
        super.attachBaseContext(App.localeHelper.setLocale(newBase));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLocalizationChangedEvent event) {
        // recreate rebuilds the screen, so attachBaseContext runs again and applies the current
        // locale.
        recreate();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate; without it the bus would keep a reference to
        // the finished screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_ping);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        GamesFragment gameFragment = new GamesFragment();
        // Set before the transaction is committed so that the fragment can call back to request
        // onboarding.
        gameFragment.listener = this;
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fragmentTransaction.add(R.id.container, gameFragment);
        fragmentTransaction.commit();

        ((App) getApplication()).getAnalytics().log(this, "ping_game_screen");

        if (!FirstLaunch.getInstance().isPingOnboardingCompleted()) {
            // Type 1 is the three-page onboarding set in OnboardingPingDialog.
            showOnBoarding(1);
        }

        initNavDrawer();
    }

    @Override
    protected void onPause() {
        // A new two-thread pool is created on each pause so that the sync work runs off the main
        // thread; it is shut down once that work is queued, so its threads end with it.
        ExecutorService pool = Executors.newScheduledThreadPool(2);
        pool.execute(this::syncTracking);
        pool.shutdown();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking stays stopped while this screen is in the foreground; onPause sends the metrics
        // and restarts or authorises it through syncTracking.
        TrackingManager.stopTracking(getApplicationContext());
    }

    private void onLanguageSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        String localeStr = "en";
        if (position == 1)  {
            localeStr = "id";
        }

        // The choice is stored through the shared locale helper, which attachBaseContext reads
        // when the screen is built again.
        App.localeHelper.setNewLocale(getApplicationContext(), localeStr);
    }

    @Override
    public void onBoardingFinish(Integer onboardingType) {
        // Marks onboarding as done whatever type is reported, so onCreate does not show it again.
        FirstLaunch.getInstance().isPingOnboardingCompleted(true);
    }

    private static void closeNavDrawer(DrawerLayout drawerLayout) {
        // true animates the drawer as it closes.
        drawerLayout.closeDrawer(GravityCompat.START, true);
    }

    @Override
    public void showOnBoarding(int onboardingType) {
        // Prevents a second dialog from stacking while one is attached. A dialog restored after
        // the screen was recreated is taken up and reports its finish to this screen.
        if (onboardingDialog == null) {
            onboardingDialog = (OnboardingPingDialog) getSupportFragmentManager().findFragmentByTag("ping_dialog");
        }
        if (onboardingDialog != null && onboardingDialog.isAdded()) {
            onboardingDialog.finishListener = this;
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The dialog is shown in a back-stack transaction under the same tag that the lookup above
        // searches for.
        ft.addToBackStack(null);
        onboardingDialog = OnboardingPingDialog.newInstance(this, onboardingType);
        onboardingDialog.show(ft, "ping_dialog");
    }
}
