/*
 * Applies the locale-wrapped context, injects the API service from the app's component and
 * registers on the default event bus for the activity's whole life. On a first creation it places
 * the quality fragment in the container. A localization change event recreates the activity so the
 * new locale applies. The info menu item opens the legend dialog, and up finishes the activity
 * with a fade.
 */
package com.obrazo.ui.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnLocalizationChangedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.ui.fragments.MyQualityFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import javax.inject.Inject;

/**
 * Hosts the score and map tabs of the user's own network quality, with the score legend in the
 * info menu.
 */
public class MyNetworkQualityActivity extends AppCompatActivity {

    @Inject
    ApiService apiService;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeHelper.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_network_quality);
        ((App) getApplication()).getApiComponent().inject(this);
        // Registering in onCreate and unregistering in onDestroy means the event arrives even
        // while the activity is in the background; the pairing keeps the bus from holding a
        // destroyed activity.
        EventBus.getDefault().register(this);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            actionBar.setTitle(R.string.menu_my_network_quality);
        }
        // Only on a first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MyQualityFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_network_quality_menu, menu);
        // super's result decides whether the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return true;
        }
        if (item.getItemId() == R.id.info) {
            // The second argument of customView wraps the legend layout in a scroll view, so a
            // long legend can scroll.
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

    /**
     * Delivered on the main thread because recreate must run there; recreate runs
     * attachBaseContext again, which picks up the new locale.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLocalizationChangedEvent event) {
        recreate();
    }
}
