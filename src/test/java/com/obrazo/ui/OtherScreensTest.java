/*
 * Walks the secondary screens under Robolectric against the test backend: the review and rating
 * forms opened for one operator, the connection test, the weekly score summary read from the SDK
 * database, the contact form and the about page. Forms are filled through their TextInputLayout
 * fields and submitted with button clicks. Validation errors are read at once, while server
 * answers are awaited as a dialog or view that appears. latestMessage turns the newest dialog's
 * views into text so a check can look for a message in it.
 */
package com.obrazo.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.obrazo.R;
import com.obrazo.TestSupport;
import com.obrazo.backend.Backend;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.PageLoadScore;
import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.ui.activities.AboutActivity;
import com.obrazo.ui.activities.ConnectionTestActivity;
import com.obrazo.ui.activities.ContactActivity;
import com.obrazo.ui.activities.MyNetworkQualityActivity;
import com.obrazo.ui.activities.RateActivity;
import com.obrazo.ui.activities.SendReviewActivity;
import com.obrazo.ui.widgets.ArcProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the other screens: writing a review, rating an operator, the connection test, my
 * network quality, contact and about.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        TestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent forOperator(Class<?> screen, int id, String name) {
        // The rating test expects OPERATOR_NAME to appear in the screen's heading. OPERATOR_ID is
        // the same extra the main screen's review prompt sends.
        return new Intent(app, screen).putExtra("OPERATOR_ID", id).putExtra("OPERATOR_NAME", name);
    }

    private static void type(TextInputLayout field, String text) {
        // getEditText() can return null for a layout without an edit field, so this works only on
        // inputs that have one.
        EditText edit = field.getEditText();
        edit.setText(text);
    }

    private static String latestMessage() {
        // Throws a NullPointerException when no dialog has been shown, so callers either check for
        // a dialog first or call it only after one has been opened.
        return TestSupport.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void aReviewIsCheckedThenSentAndTheSuccessShown() throws Exception {
        SendReviewActivity screen = Robolectric.buildActivity(SendReviewActivity.class,
                forOperator(SendReviewActivity.class, 5, "Borneo Tel")).setup().get();
        TextInputLayout title = screen.findViewById(R.id.titleInputLayout);
        // Publishing with an empty title must set the "required" error on that field at once. The
        // main looper is then idled so pending work from that attempt runs before the form is
        // filled and sent again.
        screen.findViewById(R.id.publishBtn).performClick();
        assertEquals(screen.getString(R.string.required), title.getError().toString());

        shadowOf(Looper.getMainLooper()).idle();
        type(title, "Good in Kuching");
        type(screen.findViewById(R.id.commentsInputLayout), "Fast even at night.");
        type(screen.findViewById(R.id.nameInputLayout), "Tester");
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        screen.findViewById(R.id.publishBtn).performClick();

        // Success shows as the review_added view becoming visible rather than as a dialog.
        TestSupport.await(() -> screen.findViewById(R.id.review_added).getVisibility() == View.VISIBLE);
    }

    @Test
    public void threeRatingsAreSentAndTheAnswerShown() throws Exception {
        RateActivity screen = Robolectric.buildActivity(RateActivity.class,
                forOperator(RateActivity.class, 6, "Lion City Mobile")).setup().get();
        // The operator name from the intent must appear in the heading. After three ratings are
        // set and published, the answer is expected in a dialog containing the success_rating
        // text.
        assertTrue(((TextView) screen.findViewById(R.id.textView)).getText().toString().contains("Lion City Mobile"));
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(5);
        ((RatingBar) screen.findViewById(R.id.ratingBar2)).setRating(4);
        ((RatingBar) screen.findViewById(R.id.ratingBar3)).setRating(3);
        screen.findViewById(R.id.publishBtn).performClick();

        String thanks = screen.getString(R.string.success_rating);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && latestMessage().contains(thanks));
    }

    @Test
    public void theConnectionTestScoresPagesAndVideoAndUploadsTheMetrics() throws Exception {
        FirstLaunch.getInstance().isMeasurementsAllowed(true);
        ConnectionTestActivity screen = Robolectric.buildActivity(ConnectionTestActivity.class).setup().get();
        // Counts are taken before the start click, so only uploads after it are considered.
        int pages = backend.received("page_load_metric").size();
        int videos = backend.received("video_metric").size();
        screen.findViewById(R.id.start_button).performClick();

        // Background uploads that an earlier test's measurements finish may come meanwhile; this
        // run's pages are the connection test's own, and its video is uploaded right after them.
        TestSupport.await(() -> backend.received("page_load_metric").stream().skip(pages)
                .anyMatch(body -> body.toString().contains("pages/news")));
        TestSupport.await(() -> backend.received("video_metric").size() > videos);
        TextView webMark = screen.findViewById(R.id.web_browsing_mark);
        TextView videoMark = screen.findViewById(R.id.video_streaming_mark);
        // Both score marks must be filled, and with the test backend the video mark is expected to
        // read "poor". The info menu item then opens a dialog containing the legend text.
        TestSupport.await(() -> webMark.getText().length() > 0 && videoMark.getText().length() > 0);
        assertEquals(screen.getString(R.string.poor), videoMark.getText().toString());

        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.info));
        assertTrue(latestMessage().contains(screen.getString(R.string.legend_text)));
    }

    @Test
    public void myNetworkQualityAveragesTheLastWeeksScores() throws Exception {
        long now = System.currentTimeMillis();
        // Page scores of 6, 7 and 8 average to 7, and each video score is one higher. The extra
        // score of 0 is eight days old. Leaving it out keeps the average at 7, while counting it
        // would give 21 / 4 = 5.25.
        for (double score : new double[]{6, 7, 8}) {
            DatabaseClient.getAppDatabase().pageLoadScoreDAO().insert(new PageLoadScore().score(score).timestamp(now).latitude(-6.2).longitude(106.8));
            DatabaseClient.getAppDatabase().videoScoreDao().insert(new VideoLoadScore().score(score + 1).timestamp(now));
        }
        DatabaseClient.getAppDatabase().pageLoadScoreDAO().insert(new PageLoadScore().score(0).timestamp(now - 8 * 86400000L));

        MyNetworkQualityActivity screen = Robolectric.buildActivity(MyNetworkQualityActivity.class).setup().get();
        TestSupport.await(() -> screen.findViewById(R.id.web_browsing_score) != null);
        ArcProgressBar web = screen.findViewById(R.id.web_browsing_score);
        TestSupport.await(() -> Math.abs(web.getCurrentValue() - 7) < 0.01);
        // The info text counts only the three recent web-browsing scores.
        assertTrue(((TextView) screen.findViewById(R.id.info_text)).getText().toString().contains("3 web browsing"));
        assertEquals(3, DatabaseClient.getAppDatabase().pageLoadScoreDAO().getAllFromTimeMetric(0).size());

        // The map tab finds the scores measured south of the equator.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Idling the main looper lets the map tab finish its pending work. The check passes when
        // no dialog exists or the latest one lacks "Not enough data".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == null || !latestMessage().contains("Not enough data"));
    }

    @Test
    public void theContactFormIsCheckedSentAndThanked() throws Exception {
        ContactActivity screen = Robolectric.buildActivity(ContactActivity.class).setup().get();
        type(screen.findViewById(R.id.name_input_layout), "Tester");
        type(screen.findViewById(R.id.email_input_layout), "not an address");
        type(screen.findViewById(R.id.message_input_layout), "Coverage is missing in my town.");
        // A malformed email must set the "invalid" error on its field at send time. After it is
        // corrected, sending must show the thanks dialog, and the backend must have received the
        // message text.
        screen.findViewById(R.id.send_button).performClick();
        TextInputLayout email = screen.findViewById(R.id.email_input_layout);
        assertEquals(screen.getString(R.string.invalid), email.getError().toString());

        shadowOf(Looper.getMainLooper()).idle();
        type(email, "tester@example.com");
        screen.findViewById(R.id.send_button).performClick();
        String thanks = screen.getString(R.string.thanks_for_contacting_us);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && latestMessage().contains(thanks));
        assertTrue(backend.contactMessages().stream().anyMatch(m -> m.toString().contains("Coverage is missing")));
    }

    @Test
    public void aboutTellsWhatTheAppIs() {
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View content = screen.findViewById(android.R.id.content);
        assertNotNull(TestSupport.withText(content, screen.getString(R.string.about_text)));
        // The version line must equal the about_version string formatted with "1.0", so the check
        // fails if the screen shows any other version.
        assertEquals(screen.getString(R.string.about_version, "1.0"), ((TextView) screen.findViewById(R.id.version)).getText().toString());
    }
}
