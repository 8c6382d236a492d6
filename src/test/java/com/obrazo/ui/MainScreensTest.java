/*
 * Drives MainActivity and the screens it opens under Robolectric, against the test backend, with
 * fresh SDK state for each test. openedMain sets the first-launch flags and permissions so the
 * activity skips consent and onboarding. It returns the activity only once the country control is
 * visible, and the ranking, review and language tests start from there. The consent, onboarding
 * and permission tests instead build the activity bare and walk through each dialog. Asynchronous
 * results are awaited with TestSupport.await, and dialogs are found through ShadowDialog.
 */
package com.obrazo.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.TestSupport;
import com.obrazo.networking.beans.response.Data;
import com.obrazo.services.ForegroundService;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.ui.activities.MainActivity;
import com.obrazo.ui.activities.ReviewsActivity;
import com.obrazo.ui.activities.SendReviewActivity;
import com.obrazo.ui.adapters.DetailedReviewsAdapter;
import com.obrazo.ui.dialogs.OnboardingDialog;
import com.obrazo.ui.fragments.PrivacyPolicyFragment;
import com.obrazo.ui.onboarder.views.CircleIndicatorView;
import com.obrazo.utils.Utils;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the main screen: consent, onboarding, permissions and tracking, country, ranking,
 * reviews, the review prompt, language, and the auto-start prompt with the foreground service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.freshSdk();
        // Utils is a shared instance, so the country detected in an earlier test is cleared here.
        // The permission test then expects it to be detected afresh as "ID".
        Utils.getInstance().iso = null;
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the main screen as after an earlier launch with terms, onboarding and permissions done. */
    static MainActivity openedMain(Application app, boolean launchedBefore) throws Exception {
        return openedMain(app, launchedBefore, activity -> { });
    }

    static MainActivity openedMain(Application app, boolean launchedBefore, Consumer<MainActivity> created) throws Exception {
        // commit() writes synchronously, so the flag is in place before the activity is created
        // and reads it. Passing true makes this a later launch, which the review-prompt test
        // relies on.
        app.getSharedPreferences("options", Context.MODE_PRIVATE).edit().putBoolean("was_launched_before", launchedBefore).commit();
        FirstLaunch.getInstance().isTermsAndConditionsAccepted(true);
        FirstLaunch.getInstance().isOnboardingCompleted(true);
        FirstLaunch.getInstance().isMeasurementsAllowed(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
        // The activity is only created here. The callback runs before start and resume, so a test
        // can change a system service, such as the SIM operator, before the screen reads it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        created.accept(controller.get());
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        TestSupport.await(() -> main.findViewById(R.id.country).getVisibility() == View.VISIBLE);
        return main;
    }

    private static String firstRanked(MainActivity main) {
        ViewGroup rows = main.findViewById(R.id.content_view);
        // Reads the name in the first row of content_view, which is the top-ranked operator for
        // the current country and ranking type.
        return ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void consentCanBeAcceptedOrConfiguredToDenyCollection() throws Exception {
        // setup() with no first-launch flags shows the consent dialog first. Configuring turns the
        // accept button into a no-data-collection choice and removes the terms view. Accepting
        // that stores terms as accepted with measurements not allowed, and onboarding must still
        // appear afterwards.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrivacyPolicyFragment consent = TestSupport.dialog(main, PrivacyPolicyFragment.class);
        consent.getView().findViewById(R.id.configure).performClick();
        Button accept = consent.getView().findViewById(R.id.accept);
        assertEquals(main.getString(R.string.no_data_collection), accept.getText().toString());
        assertTrue(consent.getView().findViewById(R.id.terms) == null);
        accept.performClick();

        assertTrue(FirstLaunch.getInstance().isTermsAndConditionsAccepted());
        assertFalse(FirstLaunch.getInstance().isMeasurementsAllowed());
        TestSupport.dialog(main, OnboardingDialog.class);
    }

    @Test
    public void onboardingPagesLeadToThePermissionRequest() throws Exception {
        FirstLaunch.getInstance().isTermsAndConditionsAccepted(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OnboardingDialog onboarding = TestSupport.dialog(main, OnboardingDialog.class);
        ViewPager pager = onboarding.getView().findViewById(R.id.viewpager_onboarder);
        CircleIndicatorView indicator = onboarding.getView().findViewById(R.id.indicator_circle);
        // Next moves both the pager and the indicator to page 1. Skip jumps to page 5, where the
        // finish button shows. Finishing records onboarding as done and leads to a location
        // permission request.
        onboarding.getView().findViewById(R.id.button_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicator.getCurrentPage());
        onboarding.getView().findViewById(R.id.button_skip).performClick();
        assertEquals(5, pager.getCurrentItem());
        View finish = onboarding.getView().findViewById(R.id.button_finish);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();

        assertTrue(FirstLaunch.getInstance().isOnboardingCompleted());
        TestSupport.grantRequested(main, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void grantedPermissionsStartTrackingThenLoadCountriesAndRanks() throws Exception {
        FirstLaunch.getInstance().isTermsAndConditionsAccepted(true);
        FirstLaunch.getInstance().isOnboardingCompleted(true);
        FirstLaunch.getInstance().isMeasurementsAllowed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granting both requested permissions lets tracking start: a token is stored and the
        // country is detected as "ID". Ranks for "MY" are also expected to be cached later, so
        // ranks for other countries load as well.
        TestSupport.grantRequested(main, android.Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.grantRequested(main, android.Manifest.permission.READ_PHONE_STATE);

        TestSupport.await(() -> main.findViewById(R.id.country).getVisibility() == View.VISIBLE);
        assertFalse(PreferencesManager.getInstance().getToken().isEmpty());
        assertEquals("ID", Utils.getInstance().iso);
        TestSupport.await(() -> PreferencesManager.getInstance().getCachedRanksByCountry("MY") != null);
    }

    @Test
    public void pickingACountryReloadsTheRanking() throws Exception {
        MainActivity main = openedMain(app, false);
        TestSupport.await(() -> "Garuda Mobile".equals(firstRanked(main)));
        main.findViewById(R.id.country).performClick();
        // Malaysia is expected at index 1 of the picker. Choosing it sets the country to "MY", and
        // the first-ranked operator changes to that country's leader.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Malaysia", picker.getListView().getAdapter().getItem(1).toString());
        shadowOf(picker).clickOnItem(1);

        assertEquals("MY", Utils.getInstance().iso);
        TestSupport.await(() -> "Semenanjung Mobile".equals(firstRanked(main)));
    }

    @Test
    public void eachRankingTypeReordersTheRows() throws Exception {
        MainActivity main = openedMain(app, false);
        // Three rows must be present before reordering. Segment 1 puts Nusantara Cell first and
        // marks itself selected, and segment 3 brings Garuda Mobile back to the top.
        TestSupport.await(() -> ((ViewGroup) main.findViewById(R.id.content_view)).getChildCount() == 3);
        assertEquals("Garuda Mobile", firstRanked(main));
        ViewGroup segments = main.findViewById(R.id.segmented_control);
        segments.getChildAt(1).performClick();
        assertEquals("Nusantara Cell", firstRanked(main));
        assertTrue(segments.getChildAt(1).isSelected());
        segments.getChildAt(3).performClick();
        assertEquals("Garuda Mobile", firstRanked(main));
    }

    @Test
    public void anOperatorsPageShowsItsRatingsAndReviews() throws Exception {
        MainActivity main = openedMain(app, false);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        View reviewsTab = main.findViewById(R.id.recycler_view);
        TestSupport.await(() -> TestSupport.withText(reviewsTab, "Nusantara Cell") != null);
        ((View) TestSupport.withText(reviewsTab, "Nusantara Cell").getParent()).performClick();

        // Clicking the matched row on page 1 must start ReviewsActivity, which is then built from
        // that same intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), started.getComponent().getClassName());
        ReviewsActivity page = Robolectric.buildActivity(ReviewsActivity.class, started).setup().get();
        View list = page.findViewById(R.id.recyclerView);
        // The list must reach three items. TestSupport.describe(list) is only the failure message,
        // and both the count summary and a review title must appear in the list.
        TestSupport.await(() -> ((RecyclerView) list).getAdapter().getItemCount() == 3);
        assertNotNull(TestSupport.describe(list), TestSupport.withText(list, "2 reviews, 4 ratings"));
        assertNotNull(TestSupport.withText(list, "Fast in the city"));
    }

    @Test
    public void aReviewWithoutAReadableDateIsStillListed() {
        // The adapter is built with a null argument. Items are bound at positions 1 and 2, so each
        // review sits one place after its list index. One review has no created_at and the other
        // has "yesterday", which is not a date; both must still bind, and the second must show its
        // raw text.
        DetailedReviewsAdapter adapter = new DetailedReviewsAdapter(null);
        adapter.addReviews(Arrays.asList(new Gson().fromJson("{\"title\":\"Undated\"}", Data.class),
                new Gson().fromJson("{\"title\":\"Odd date\",\"created_at\":\"yesterday\"}", Data.class)));
        // Rows are inflated into a parent with the app theme, so theme attributes in the row
        // layout resolve.
        ViewGroup parent = new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        assertNotNull(TestSupport.withText(row.itemView, "Undated"));
        adapter.onBindViewHolder(row, 2);
        assertNotNull(TestSupport.withText(row.itemView, "yesterday"));
    }

    @Test
    public void aLaterLaunchPromptsForAReviewOfThePickedOperator() throws Exception {
        // The SIM operator is set on the created activity before it starts, so startup sees it. On
        // a later launch, a review prompt is expected.
        MainActivity main = openedMain(app, true, activity -> shadowOf(
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("51010"));
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.would_you_like_to_review_your_operator),
                ((TextView) prompt.getCustomView().findViewById(R.id.title)).getText().toString());
        // Yes replaces the prompt with an operators list. Picking Merapi Net starts
        // SendReviewActivity with OPERATOR_ID 3, and the prompt count becomes 1.
        prompt.getCustomView().findViewById(R.id.button_yes).performClick();

        TestSupport.await(() -> ShadowDialog.getLatestDialog() != prompt
                && TestSupport.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Merapi Net") != null);
        Dialog operators = ShadowDialog.getLatestDialog();
        RecyclerView list = operators.findViewById(R.id.recycler_view);
        ((View) TestSupport.withText(list, "Merapi Net").getParent()).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SendReviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("OPERATOR_ID", 0));
        assertEquals(1, FirstLaunch.getInstance().promptsCount());
    }

    @Test
    public void theLanguageChoiceRecreatesScreensInIndonesian() throws Exception {
        MainActivity main = openedMain(app, false);
        // The chosen locale is kept, so a newly built MainActivity shows its tab as "Peringkat"
        // and its country picker shows Singapura at index 2.
        App.localeHelper.setNewLocale(main, "id");
        assertEquals("id", App.localeHelper.getLanguage(main));
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(TestSupport.withText(recreated.findViewById(R.id.tabs), "Peringkat"));
        TestSupport.await(() -> recreated.findViewById(R.id.country).getVisibility() == View.VISIBLE);
        recreated.findViewById(R.id.country).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Singapura", picker.getListView().getAdapter().getItem(2).toString());
    }

    @Test
    public void theAutoStartPromptShowsOnceAndTheForegroundServiceStartsTracking() throws Exception {
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering an auto-start management activity with a MAIN intent filter makes it
        // resolvable. A fresh launch must then show the "Enable AutoStart" dialog and store
        // auto_run as true.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autoStart);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(autoStart, new android.content.IntentFilter(Intent.ACTION_MAIN));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof MaterialDialog).findFirst().get();
        assertEquals("Enable AutoStart", prompt.getTitleView().getText().toString());
        assertTrue(main.getSharedPreferences("options", Context.MODE_PRIVATE).getBoolean("auto_run", false));

        FirstLaunch.getInstance().isMeasurementsAllowed(true);
        // With measurements allowed, a started ForegroundService must post a foreground
        // notification and, through tracking, come to hold a token.
        ForegroundService service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        TestSupport.await(() -> PreferencesManager.getInstance().getToken() != null);
    }
}
