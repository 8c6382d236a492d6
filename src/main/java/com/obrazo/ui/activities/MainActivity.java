/*
 * Runs the app's main screen: it walks a first-time user through the terms dialog, then
 * onboarding, then a chain of runtime permission requests, and after that starts measurement
 * tracking or authorizes without it. Persistent flags in FirstLaunch decide which step onResume
 * shows, and the dialog callbacks (onAccept, onDecline, onFinish) advance the flow. Once tracking
 * or authorization succeeds, the country list is fetched, cached and shown as a flag picker, and
 * the same data drives a limited series of rate or review prompts about the user's operator. The
 * navigation drawer, the language switch and a one-time auto-start settings dialog shown on
 * startup complete the screen.
 */
package com.obrazo.ui.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnCountrySelectedEvent;
import com.obrazo.events.OnLocalizationChangedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.response.Countries;
import com.obrazo.networking.beans.response.CountryBean;
import com.obrazo.networking.beans.response.Operator;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.workers.TrackingManager;
import com.obrazo.services.ForegroundService;
import com.obrazo.ui.dialogs.OnboardingDialog;
import com.obrazo.ui.dialogs.OperatorSelectionDialog;
import com.obrazo.ui.fragments.MainPageFragment;
import com.obrazo.ui.fragments.PrivacyPolicyFragment;
import com.obrazo.utils.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Main screen: drives the terms/onboarding flow, runtime permissions, tracking start,
// country selection, operator prompts and the navigation drawer.
@RuntimePermissions
public class MainActivity extends AppCompatActivity implements PrivacyPolicyFragment.OnAcceptListener, OnboardingDialog.OnFinishListener {

    /**
     * Static, so all instances share it; onCreate resets it to 0 each time an instance is created.
     */
    static int initState = 0;

    // Vendor-specific battery / auto-start settings screens, each with the dialog title and text
    // shown before opening it (empty strings fall back to defaults).
    private final static Pair<Intent, Pair<String, String>>[] autoStartSettings = new Pair[] {
            new Pair<>(new Intent().setComponent(new ComponentName("com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity")),
                    new Pair<>(
                            "Add SignalScope to “Unmonitored apps” list",
                            "In order for SignalScope to be able to monitor the quality of your network, we need your help to change a setting in Android for the SignalScope app. The SignalScope app needs to be placed in the “Unmonitored apps” list. In the next screen you will be directed to the settings menu. Please scroll down, click on “Unmonitored apps” and add SignalScope to the list. Thank you for your cooperation and enjoy using the SignalScope app!"
                    )),
            new Pair<>(new Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity")),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                    new Pair<>("", "")),

            new Pair<>(new Intent().setComponent(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity")),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity")),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
                    new Pair<>("", "")),

            new Pair<>(new Intent().setComponent(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
                    new Pair<>("", "")),
            new Pair<>(new Intent().setComponent(new ComponentName("com.asus.mobilemanager",
                    "com.asus.mobilemanager.entry.FunctionActivity")).setData(
                    Uri.parse("mobilemanager://function/entry/AutoStart")),
                    new Pair<>("", ""))
    };

    /**
     * Filled by the inject call in onCreate, which must run before anything that uses it:
     * loadCountries, fetchRanksIfStale and the operator selection dialogs.
     */
    @Inject
    ApiService apiService;
    private Toolbar toolbar;
    /**
     * Holds the countries subscription so onDestroy can dispose it and a late response does not
     * touch a destroyed activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Kept so showPrivacyPolicy can tell whether the dialog is already attached when onResume runs
     * again.
     */
    private PrivacyPolicyFragment privacyPolicyFragment;
    /**
     * Kept for the same duplicate check in showOnboarding.
     */
    private OnboardingDialog onboardingDialog;
    /**
     * Stays null until the countries response arrives; maybeShowOperatorPrompt returns early while
     * it is null.
     */
    private List<CountryBean> countryBeans;

    /**
     * Through PermissionsDispatcher, proceed re-issues the system request and cancel sends the
     * flow to the denied handler.
     */
    @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
    void showReadPhoneStateRationale(final PermissionRequest request) {
        new MaterialDialog.Builder(this)
                .content(R.string.read_phone_state_permission_rationale)
                .positiveText(R.string.button_allow)
                .onPositive((dialog, which) -> request.proceed())
                .positiveColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                .negativeColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                .negativeText(R.string.button_deny)
                .onNegative((dialog, which) -> request.cancel())
                .show();
    }

    /**
     * The denied, never-ask-again and granted handlers for phone state all call beginTracking, so
     * tracking starts whatever the user answers.
     */
    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStateDenied() {
        beginTracking();
    }

    @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStateNeverAskAgain() {
        beginTracking();
    }

    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStateGranted() {
        beginTracking();
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageDenied() {
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageNeverAskAgain() {
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageGranted() {
    }

    /**
     * Only shows a toast and does not go on to the phone-state request, unlike the denied handler
     * below.
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void onLocationNeverAskAgain() {
        Toast.makeText(this, R.string.dangerous_permissions_neverask, Toast.LENGTH_SHORT).show();
    }

    /**
     * A denial still continues the chain: calling onLocationGranted directly requests phone state
     * next, and the toast then explains the denial.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void onLocationDenied() {
        onLocationGranted();
        Toast.makeText(this, R.string.dangerous_permissions_denied, Toast.LENGTH_SHORT).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void onLocationGrantedQ() {
        MainActivityPermissions.requestPhoneStatePermission(this);
    }

    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void onLocationGranted() {
        MainActivityPermissions.requestPhoneStatePermission(this);
    }

    @OnShowRationale({Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void showLocationRationale(final PermissionRequest request) {
        new MaterialDialog.Builder(this)
                .content(R.string.location_permission_rationale)
                .positiveText(R.string.button_allow)
                .onPositive((dialog, which) -> request.proceed())
                .positiveColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                .negativeColor(ContextCompat.getColor(this, R.color.selectedMenuItemColor))
                .negativeText(R.string.button_deny)
                .onNegative((dialog, which) -> request.cancel())
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale before any view is inflated, so resources
        // resolve in the chosen language; recreate() in onMessageEvent re-enters this path after a
        // language change.
        super.attachBaseContext(App.localeHelper.setLocale(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // An empty Bundle goes to super instead of savedInstanceState, so fragments and dialogs
        // saved before a recreate are not restored; onResume shows the policy or onboarding dialog
        // again, and the main page is replaced fresh below.
        super.onCreate(new Bundle());
        // register for locale change event
        EventBus.getDefault().register(this);

        // Registration comes before the rest of setup because the countries code later posts to
        // the bus; onDestroy undoes it.
        setContentView(R.layout.activity_main);

        // inject dependencies
        ((App) getApplication()).getApiComponent().inject(this);

        // The toolbar has to be set up first because initNavDrawer builds its drawer toggle from
        // the toolbar field.
        setupToolbar();
        initNavDrawer();

        // The main page fragment is replaced on every creation, which is consistent with no state
        // being restored through super.onCreate.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.navigationFragment, MainPageFragment.newInstance())
                .commit();

        // The "options" file stores only whether the auto-start dialog has been offered, under the
        // key "auto_run".
        SharedPreferences preferences = getSharedPreferences("options", Context.MODE_PRIVATE);

        final String manufacturer = Build.MANUFACTURER;
        // Only the presence of the key is checked, so any stored value counts as already tried.
        boolean autoStartDialogTried = preferences.contains("auto_run");
        // On that manufacturer before Android O (API 26), the foreground service is started
        // directly instead of showing a dialog; this branch runs on every creation and never
        // writes "auto_run".
        if (manufacturer.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
        } else if (!autoStartDialogTried) {
            // show the dialog once, for the first settings screen available on this device
            for (int i = 0; i < autoStartSettings.length; i++) {
                Intent testedIntent = autoStartSettings[i].first;
                // A non-null resolution means this device really has that settings screen; the
                // first match in table order wins.
                if (getPackageManager().resolveActivity(testedIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    // The flag is written as soon as a screen is found, before the user taps OK,
                    // so the dialog is offered at most once even if the app stops meanwhile.
                    preferences.edit().putBoolean("auto_run", true).apply();
                    String title = autoStartSettings[i].second.first;
                    String content = autoStartSettings[i].second.second;
                    // Empty table entries fall back to defaults; for example, the second entry
                    // ("", "") gets the title "Enable AutoStart" and the text
                    // R.string.enable_autostart.
                    if (title.length() == 0) title = "Enable AutoStart";
                    if (content.length() == 0) content = getString(R.string.enable_autostart);
                    new MaterialDialog.Builder(this)
                            .title(title)
                            .cancelable(false)
                            .autoDismiss(true)
                            .content(content)
                            .positiveText("OK")
                            .onPositive((dialog, which) -> openAutoStartSettings(dialog, which))
                            .show();
                    // Stops the scan so only one dialog is built.
                    break;
                }
            }
        }

        // Check for whether the user accepted agreements and completed onboarding
        if(FirstLaunch.getInstance().isTermsAndConditionsAccepted() && FirstLaunch.getInstance().isOnboardingCompleted()) {
            // A returning user skips the dialogs: permissions are requested and tracking starts
            // right away; the permission handlers call beginTracking again when the phone-state
            // request resolves.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            requestPermission();
            beginTracking();
        }
        initState = 0;
    }

    /**
     * Scans the table again at tap time and opens the first resolvable screen, which is the one
     * the dialog was built for as long as resolution has not changed since; any launch error,
     * including OutOfMemoryError, is swallowed so the screen keeps running.
     */
    private void openAutoStartSettings(MaterialDialog dialog, DialogAction which) {
        try {
            for (int i = 0; i < autoStartSettings.length; i++) {
                Intent testedIntent = autoStartSettings[i].first;
                if (getPackageManager().resolveActivity(testedIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(autoStartSettings[i].first);
                    break;
                }
            }
        } catch (OutOfMemoryError | Exception ignore) {

        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Checked on every resume in a fixed order: the terms first, then onboarding; only when
        // both are done is the screen view logged.
        if(!FirstLaunch.getInstance().isTermsAndConditionsAccepted()){
            showPrivacyPolicy();
        } else if (!FirstLaunch.getInstance().isOnboardingCompleted()) {
            showOnboarding();
        } else {
            ((App)getApplication()).getAnalytics().log(this, "operator_guide_screen");
        }
    }

    private void showPrivacyPolicy(){
        // Without this guard, each resume while the dialog is up would stack another copy.
        if(privacyPolicyFragment != null && privacyPolicyFragment.isAdded()){
            // already showing
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // DialogFragment.show commits this transaction; the back-stack entry lets Back pop the
        // dialog.
        ft.addToBackStack(null);
        privacyPolicyFragment = PrivacyPolicyFragment.newInstance();
        privacyPolicyFragment.show(ft, "privacy_policy_dialog");
    }

    protected void showOnboarding(){
        // The guard checks the field, not the tag; the tag below is the same string the privacy
        // dialog uses.
        if(onboardingDialog != null && onboardingDialog.isAdded()){
            // already showing
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        onboardingDialog = OnboardingDialog.newInstance();
        onboardingDialog.show(ft, "privacy_policy_dialog");
    }

    protected void showOperatorRatePopup(){
        // Both popups inflate the same review_dialog layout; the show listener fills in the text
        // and buttons because the custom view is only ready once shown, and cancelable(false)
        // means the user can only leave through those buttons.
        new MaterialDialog.Builder(this)
                .customView(R.layout.review_dialog, false)
                .showListener(this::setupRatePopup)
                .cancelable(false)
                .show();
    }

    protected void showOperatorReviewPopup(){
        // Same layout as the rate popup; setupReviewPopup gives it the review text and handlers.
        new MaterialDialog.Builder(this)
                .customView(R.layout.review_dialog, false)
                .showListener(this::setupReviewPopup)
                .cancelable(false)
                .show();
    }

    /**
     * Location is asked first; its handlers then chain into the phone-state request. Only
     * ACCESS_FINE_LOCATION is checked here, and if both permissions are already granted nothing is
     * requested and no handler runs.
     */
    public void requestPermission() {
        // no location permission granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // API 29 exactly takes the Q-specific request path; every other level uses the
            // alternate one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                MainActivityPermissions.requestLocationPermission(this);
            } else {
                MainActivityPermissions.requestLocationPermissionAlt(this);
            }
        } else {
            // location granted, ask for phone state if it is still denied
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                MainActivityPermissions.requestPhoneStatePermission(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; dispose also cancels a countries request still in
        // flight.
        EventBus.getDefault().unregister(this);
        disposables.dispose();
    }

    private void beginTracking() {
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // The bar is shown again here because callers outside the onboarding flow, such as the
        // permission handlers, may not have shown it.
        progressBar.setVisibility(View.VISIBLE);
        // The flag set by onAccept or onDecline picks the path: full tracking, or authorization
        // only. Both callbacks hide the bar and, on success, run the same follow-up steps.
        if(FirstLaunch.getInstance().isMeasurementsAllowed()) {
            TrackingManager.startTracking(this,
                    isAllowed -> onTrackingStarted(progressBar, isAllowed));
        } else {
            TrackingManager.authorizeWithoutTracking(this,
                    isAuthorized -> onAuthorizationResult(progressBar, isAuthorized));
        }
    }

    /**
     * On false the bar is just hidden; on true, countries and ranks are loaded and analytics gets
     * the client id as user id.
     */
    private void onTrackingStarted(ProgressBar pb, boolean isAllowed) {
        pb.setVisibility(View.GONE);
        if (isAllowed) {
            loadCountries();
            fetchRanksIfStale();

            PreferencesManager manager = PreferencesManager.getInstance();
            // getInstance can return null here, in which case the user id is simply not set.
            if (manager != null) {
                String mobileClientId = manager.getMobileClientId(getApplicationContext());
                ((App) getApplication()).getAnalytics().setUserId(mobileClientId);
            }
        }
    }

    /**
     * Mirrors onTrackingStarted for the authorize-only path, so users who declined measurements
     * still get countries, ranks and the analytics id.
     */
    private void onAuthorizationResult(ProgressBar pb, boolean isAuthorized) {
        pb.setVisibility(View.GONE);
        if (isAuthorized) {
            loadCountries();
            fetchRanksIfStale();
            PreferencesManager manager = PreferencesManager.getInstance();
            if (manager != null) {
                String mobileClientId = manager.getMobileClientId(getApplicationContext());
                ((App) getApplication()).getAnalytics().setUserId(mobileClientId);
            }
        }
    }

    private void maybeShowOperatorPrompt() {
         // The checks run in order: not on first launch, only after countries are loaded, and only
         // with a readable SIM MCC that appears in some country's mcc.
         if (FirstLaunch.getInstance().isFirstLaunch()) return;
         if (countryBeans == null) return;
         String simMcc = TrackingHelper.getInstance().getSimMcc(this);
         if (simMcc == null) return;
         boolean mccFound = false;
         for (CountryBean item: countryBeans) {
             if (item.mcc.contains(simMcc)) {
                 mccFound = true;
                 break;
             }
         }
         if (!mccFound) return;

         // At most four prompts in total, at least 24 hours (86,400,000 ms) apart.
         if (FirstLaunch.getInstance().promptsCount() >= 4) return;

         if (new Date().getTime() - FirstLaunch.getInstance().lastPrompt() < 24 * 1000 * 60 * 60) return;

         // The count alternates the popup: 0 gives review, 1 rate, 2 review, 3 rate, and at 4 the
         // guard above stops further prompts.
         if (FirstLaunch.getInstance().promptsCount() % 2 == 0) {
             // if it's an even number show the review
             if (!FirstLaunch.getInstance().reviewPopupShown()) {
                 showOperatorReviewPopup();
             }
         } else {
             if (!FirstLaunch.getInstance().ratePopupShown()) {
                 showOperatorRatePopup();
             }
         }

         // The count and time advance even when the chosen popup was skipped because it had been
         // shown before, so a skipped slot still uses up one of the four.
         FirstLaunch.getInstance().promptsCount(FirstLaunch.getInstance().promptsCount() + 1);
         FirstLaunch.getInstance().lastPrompt(new Date().getTime());
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);

        // Installing the toolbar as the action bar is what makes getSupportActionBar return
        // non-null below.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The home button shows a menu icon; ActionBarDrawerToggle in initNavDrawer makes it
            // open the drawer.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        }
    }

    private void loadCountries() {
        final RoundedImageView countryView = findViewById(R.id.country);

        final CountryPicker picker = new CountryPicker.Builder().with(this)
                .canSearch(false)
                .listener(country -> onCountrySelected(countryView, country))
                .build();

        // The request runs on the io scheduler, and everything from getCountryList on runs on the
        // main thread, so its UI and event side effects are made there. Each bean is mapped to a
        // picker Country, collected into a list and passed to setupCountryView; errors go to
        // ignoreError and leave the flag view hidden.
        disposables.add(apiService.getCountries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapIterable(this::getCountryList)
                .map(bean -> toCountry(picker, bean))
                .toList()
                .subscribe(it -> setupCountryView(countryView, picker, it),
                        MainActivity::ignoreError));
    }

    /**
     * Looks the country up by the bean's ISO code; if this yields null, RxJava 2 treats it as an
     * error, the chain ends in ignoreError and no flag is shown.
     */
    private static Country toCountry(CountryPicker picker,
                                     CountryBean bean) throws Exception {
        return picker.getCountryByISO(bean.code);
    }

    private List<CountryBean> getCountryList(Countries it) throws Exception {
        Gson gson = new Gson();
        Type type = new TypeToken<Countries>() {
        }.getType();
        // The response is serialized back to JSON and cached through PreferencesManager.
        String json = gson.toJson(it, type);
        PreferencesManager.getInstance().putCountriesJson(json);

        // The server-detected ISO code becomes the current country before setupCountryView matches
        // against it; the event carries false, so listeners are not told the stats page is
        // selected.
        Utils.getInstance().iso = it.detected;
        EventBus.getDefault().post(new OnCountrySelectedEvent(false));

        // Stored before the prompt check because maybeShowOperatorPrompt returns early while
        // countryBeans is null.
        countryBeans = it.list;
        maybeShowOperatorPrompt();

        return it.list;
    }

    private void setupCountryView(RoundedImageView countryView,
                                  CountryPicker picker,
                                  List<Country> countries) throws Exception {
        // The names file depends on the current language; if it is missing the result is null and
        // the picker keeps its own names.
        String jsonContent = loadJSONFromAsset();

        JSONObject json = null;
        if (jsonContent != null) json = new JSONObject(jsonContent);

        for (Country country : countries) {
            // Country names as the picker returns them are the keys in the file; a name without a
            // key keeps its original text.
            if (json != null && json.has(country.getName())) {
                String translation = json.getString(country.getName());
                if (translation != null)
                    country.setName(translation);
            }

            // Codes are matched case-insensitively against the detected or selected ISO code; if
            // none matches, the flag view stays hidden and the picker gets no list. The countries
            // after the match are still translated, as the picker shows the same country objects.
            if (country.getCode().equalsIgnoreCase(Utils.getInstance().iso)) {
                setCountryFlag(countryView, country);
                picker.setCountries(countries);
                countryView.setOnClickListener(v -> showCountryPicker(picker, v));
                countryView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showCountryPicker(CountryPicker picker, View v) {
        picker.showDialog(this);
    }

    /**
     * The country is logged, made the global current ISO code, shown as the flag, and then
     * announced with a flag that is true only while the main page's pager is on index 1.
     */
    private void onCountrySelected(RoundedImageView countryView, Country country) {
        App application = (App) this.getApplication();
        application.getAnalytics().log("country_selected_event", country.getCode());

        Utils.getInstance().iso = country.getCode();
        setCountryFlag(countryView, country);
        Fragment mainPageFragment = (MainPageFragment) getSupportFragmentManager().findFragmentById(R.id.navigationFragment);
        // The fragment or its view may not exist yet, for example while the main page is still
        // being created; then false is posted.
        boolean reviewShown = mainPageFragment != null && mainPageFragment.getView() != null;
        if (reviewShown) {
            ViewPager pager = mainPageFragment.getView().findViewById(R.id.viewpager);
            if (pager == null) {
                EventBus.getDefault().post(new OnCountrySelectedEvent(false));
                return;
            }
            boolean isStatsPageSelected = pager.getCurrentItem() == 1;
            EventBus.getDefault().post(new OnCountrySelectedEvent(isStatsPageSelected));
        } else {
            EventBus.getDefault().post(new OnCountrySelectedEvent(false));
        }
    }

    private void setCountryFlag(RoundedImageView countryView, Country country) {
        // The resource name comes from the code, e.g. "ID" gives flag_id; getIdentifier returns 0
        // when no such drawable exists.
        countryView.setImageDrawable(ContextCompat.getDrawable(this,
                getResources().getIdentifier("flag_"+country.getCode().toLowerCase(), "drawable", getPackageName())));
    }
    public String loadJSONFromAsset() {
        String json;
        try {
            // The asset name includes the language, e.g. countries-id.json for Indonesian.
            InputStream is = getAssets().open(String.format("countries-%s.json", App.localeHelper.getLanguage(this)));
            // The buffer is sized from available() and filled with a single read, so the whole
            // file is expected to be delivered in that one call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            return null;
        }
        return json;
    }

    private void initNavDrawer() {
        final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle links the drawer to the toolbar's home button; syncState draws the indicator
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        final NavigationView navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(
                item -> handleNavigationItem(drawerLayout, navView, item));

        // The main page entry starts checked; closeDrawerAndResetNav restores this after every
        // tap.
        navView.setCheckedItem(R.id.nav_main_page);
    }

    private boolean handleNavigationItem(DrawerLayout drawerLayout,
                                         NavigationView navView,
                                         MenuItem item) {
        // The action is delayed 300 ms while the drawer close is posted at once, so the close
        // animation starts before a new activity or dialog appears.
        new Handler().postDelayed(() -> onNavItemSelected(item), 300);
        new Handler().postDelayed(() -> closeDrawerAndResetNav(drawerLayout, navView), 0);
        // Returning true marks the item as handled.
        return true;
    }

    private static void closeDrawerAndResetNav(DrawerLayout drawerLayout, NavigationView navView) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        // Resetting the check keeps the highlight on the main page, because every other entry
        // opens a separate screen or a dialog.
        navView.setCheckedItem(R.id.nav_main_page);
    }

    private void onNavItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_language:
                new MaterialDialog.Builder(this)
                        .title(R.string.language)
                        .items("English", "Indonesian")
                        .itemsCallback((dialog, itemView, which, text) -> this.onLanguageSelected(dialog, itemView, which, text))
                        .show();
                break;
            case R.id.nav_connection_test: {
                Intent myIntent = new Intent(MainActivity.this,
                        ConnectionTestActivity.class);
                startActivity(myIntent);
                break;
            }
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.nav_contact:
                startActivity(new Intent(this, ContactActivity.class));
                break;
            case R.id.nav_my_network_quality: {
                Intent myIntent = new Intent(this,
                        MyNetworkQualityActivity.class);
                startActivity(myIntent);
                break;
            }
        }

        // Runs after every branch, including the language dialog and any unmatched id.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void onLanguageSelected(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        String iso;
        // Index 1 in the dialog ("Indonesian") maps to "id"; any other choice gives "en".
        if (which == 1)
            iso = "id";
        else
            iso = "en";

        // The new locale takes effect when OnLocalizationChangedEvent arrives and onMessageEvent
        // recreates the activity, which passes through attachBaseContext again.
        App.localeHelper.setNewLocale(getApplicationContext(), iso);
    }

    /**
     * MAIN thread mode is used because recreate() has to be called on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLocalizationChangedEvent event){
        recreate();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // While the drawer is open, Back only closes it; otherwise normal Back runs with the same
        // fade used for navigation.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Every error from the countries chain ends here and is dropped, so the flag view simply stays
     * hidden.
     */
    private static void ignoreError(Throwable it) throws Exception {
    }

    private void fetchRanksIfStale() {
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        double ranksFetchedTimestamp = preferencesManager.getRanksTimestamp();
        // The age is measured in milliseconds; for example, ranks fetched 25 hours ago give
        // 90,000,000, which is over 86,400,000, so a fetch starts.
        double diff = System.currentTimeMillis() - ranksFetchedTimestamp;
        if (diff > 86_400_000) { // 24 hours
            Callback<ResponseBody> cacheCallback = new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The cache and timestamp change only on a successful response with a body, so
                    // a failed fetch is retried the next time tracking or authorization succeeds.
                    if (!response.isSuccessful()) return;
                    try {
                        if (response.body() != null) {
                            // string() reads the whole body in one go; the timestamp is written
                            // only after the JSON is stored.
                            String responseString = response.body().string();
                            PreferencesManager.getInstance().putRanksJson(responseString);
                            PreferencesManager.getInstance().putRanksTimestamp(System.currentTimeMillis());
                        }
                    } catch (IOException ignore) {
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            };

            apiService.getRanksCache().enqueue(cacheCallback);
        }
    }

    private void setupReviewPopup(DialogInterface dialog) {
        // The cast works because the dialog was built with MaterialDialog.Builder in
        // showOperatorReviewPopup.
        MaterialDialog materialDialog = (MaterialDialog)dialog;

        View v = materialDialog.getCustomView();
        // Without the custom view there is nothing to set up, and the shown event is not logged.
        if (v == null) {
            return;
        }

        ((App)getApplication()).getAnalytics().log("review_operator_popup_shown_event");

        TextView titleView = v.findViewById(R.id.title);
        TextView descriptionView = v.findViewById(R.id.description);
        titleView.setText(R.string.would_you_like_to_review_your_operator);
        descriptionView.setText(R.string.give_some_quick_feedback_about_your_experience_with_your_mobile_operator);

        Button buttonNo = v.findViewById(R.id.button_no);
        Button buttonYes = v.findViewById(R.id.button_yes);

        // Both buttons dismiss the popup; only Yes goes on to ask which operator to review.
        buttonNo.setOnClickListener(view -> onReviewPopupNo(dialog, view));
        buttonYes.setOnClickListener(view -> onReviewPopupYes(dialog, view));
    }

    private void onReviewPopupYes(DialogInterface dialog, View view) {
        ((App)getApplication()).getAnalytics().log("review_operator_popup_yes_button_pressed_event");
        dialog.dismiss();

        // The selection dialog loads its operators through apiService and passes the chosen
        // operator on to startSendReviewActivity.
        new OperatorSelectionDialog.Builder(this)
        .apiService(apiService)
        .listener(operator -> startSendReviewActivity(operator))
        .show();
    }

    private void startSendReviewActivity(Operator operator) {
        Intent myIntent = new Intent(MainActivity.this,
                SendReviewActivity.class);
        // The operator is passed by name and id, and "prompt" set to true tells the review screen
        // it was opened from this popup.
        myIntent.putExtra("OPERATOR_NAME", operator.name);
        myIntent.putExtra("OPERATOR_ID", operator.id);
        myIntent.putExtra("prompt", true);
        startActivity(myIntent);
    }

    private void onReviewPopupNo(DialogInterface dialog, View view) {
        ((App)getApplication()).getAnalytics().log("review_operator_popup_no_button_pressed_event");
        dialog.dismiss();
    }

    private void setupRatePopup(DialogInterface dialog) {
        // Same setup as setupReviewPopup, with the rate text and rate event names.
        MaterialDialog materialDialog = (MaterialDialog)dialog;

        View v = materialDialog.getCustomView();
        if (v == null) {
            return;
        }

        ((App)getApplication()).getAnalytics().log("rate_operator_popup_shown_event");

        TextView titleView = v.findViewById(R.id.title);
        TextView descriptionView = v.findViewById(R.id.description);
        titleView.setText(R.string.would_you_like_to_rate_your_operator);
        descriptionView.setText(R.string.give_some_quick_feedback_about_your_experience_with_your_mobile_operator_by_answering_a_few_questions);

        Button buttonNo = v.findViewById(R.id.button_no);
        Button buttonYes = v.findViewById(R.id.button_yes);

        buttonNo.setOnClickListener(view -> onRatePopupNo(dialog, view));
        buttonYes.setOnClickListener(view -> onRatePopupYes(dialog, view));
    }

    private void onRatePopupYes(DialogInterface dialog, View view) {
        ((App)getApplication()).getAnalytics().log("rate_operator_popup_yes_button_pressed_event");
        dialog.dismiss();

        // As with reviews, the chosen operator leads to startRateActivity.
        new OperatorSelectionDialog.Builder(this)
        .apiService(apiService)
        .listener(operator -> startRateActivity(operator))
        .show();
    }

    private void startRateActivity(Operator operator) {
        Intent myIntent = new Intent(MainActivity.this,
                RateActivity.class);
        // Same extras as for the review screen, so both screens receive the operator the same way.
        myIntent.putExtra("OPERATOR_NAME", operator.name);
        myIntent.putExtra("OPERATOR_ID", operator.id);
        myIntent.putExtra("prompt", true);
        startActivity(myIntent);
    }

    private void onRatePopupNo(DialogInterface dialog, View view) {
        ((App)getApplication()).getAnalytics().log("rate_operator_popup_no_button_pressed_event");
        dialog.dismiss();
    }

    @Override
    public void onAccept() {
        // Accepting and declining both mark the terms as handled; the only difference is the
        // measurements flag, which later makes beginTracking choose full tracking or authorization
        // only.
        FirstLaunch.getInstance().isTermsAndConditionsAccepted(true);
        FirstLaunch.getInstance().isMeasurementsAllowed(true);
        // If onboarding is still open, the permission chain waits for onFinish; otherwise it
        // starts now under a visible progress bar.
        if (!FirstLaunch.getInstance().isOnboardingCompleted()) {
            showOnboarding();
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            requestPermission();
        }
    }

    @Override
    public void onDecline() {
        // A decline still counts as handling the terms, so the policy dialog is not shown again on
        // resume.
        FirstLaunch.getInstance().isTermsAndConditionsAccepted(true);
        FirstLaunch.getInstance().isMeasurementsAllowed(false);
        if (!FirstLaunch.getInstance().isOnboardingCompleted()) {
            showOnboarding();
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            requestPermission();
        }
    }

    @Override
    public void onFinish() {
        // The flag is saved first so onResume does not show onboarding again once the permission
        // dialogs take focus.
        FirstLaunch.getInstance().isOnboardingCompleted(true);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        requestPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated helper sends the result to the annotated granted, denied or
        // never-ask-again handlers above.
        MainActivityPermissions.onPermissionsResult(this, requestCode, grantResults);
        // Results with request code 44 also start tracking here, in addition to whatever handler
        // the helper ran.
        if(requestCode == 44) {
            beginTracking();
        }
    }
}
