/*
 * Shows the past week's average web-browsing and video-streaming scores on two arc gauges, each
 * with a rating label. On resume, the last seven days of scores are read from the local database
 * off the main thread. updateScoreViews then averages each list, picks a label and color, and
 * writes a summary line. With too few entries it dims both panels instead and shows a message
 * whose settings link opens the app's system settings page. Each update also starts a thread that
 * deletes entries older than the same one-week cutoff, and a locale change event reruns the view
 * update on the main thread.
 */
package com.obrazo.ui.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnLocalizationChangedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.sdk.database.DatabaseClient;
import com.obrazo.sdk.database.PageLoadScore;
import com.obrazo.sdk.database.VideoLoadScore;
import com.obrazo.ui.widgets.ArcProgressBar;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScoreFragment extends BaseFragment {

    public static ScoreFragment newInstance() {
        return new ScoreFragment();
    }

    @BindView(R.id.web_browsing_container)
    View webBrowsingContainer;
    @BindView(R.id.video_streaming_container)
    View videoStreamingContainer;

    @BindView(R.id.web_browsing_mark)
    TextView webBrowsingMark;
    @BindView(R.id.web_browsing_score)
    ArcProgressBar webBrowsingScore;
    @BindView(R.id.video_streaming_mark)
    TextView videoStreamingMark;
    @BindView(R.id.video_streaming_score)
    ArcProgressBar videoStreamingScore;
    @BindView(R.id.info_container)
    View infoContainer;
    @BindView(R.id.info_text)
    TextView infoTextView;

    @BindView(R.id.web_browsing_animation)
    LottieAnimationView animationViewW;
    @BindView(R.id.video_streaming_animation)
    LottieAnimationView animationViewV;

    @Inject
    ApiService apiService;

    /**
     * Filled by loadScores on an io thread and read by updateScoreViews on the main thread; both
     * lists stay null until the first load finishes.
     */
    List<VideoLoadScore> videoLoadScores;
    List<PageLoadScore> pageLoadScores;
    /**
     * Handle of the current load, disposed in onPause so that a read finishing later does not
     * touch the views of a paused screen.
     */
    private Disposable loading;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score, container, false);
        // Binding has to happen here, before onViewCreated configures the gauges through the bound
        // fields.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        App app = (App) getActivity().getApplication();
        app.getAnalytics().log(getActivity(), "my_network_quality_screen");

        // Database reads run on the io scheduler, and the view update comes back to the main
        // thread once they succeed. A failed read leaves the views as they are. The load stops
        // when the screen pauses.
        loading = Completable.fromCallable(() -> fetchScores())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshScoreViews(), error -> { });
    }

    @Override
    public void onPause() {
        // The null check covers a pause that arrives before any onResume has stored a handle.
        if (loading != null) loading.dispose();
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until real data arrives, both gauges show full scale, 10 of 10, in the good color; the
        // same maximum of 10 frames the averages set later.
        webBrowsingScore.setMaxValues(10);
        webBrowsingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
        webBrowsingScore.setCurrentValues(10);

        videoStreamingScore.setMaxValues(10);
        videoStreamingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
        videoStreamingScore.setCurrentValues(10);
    }

    /**
     * Needs at least three entries in each list. With fewer, both panels are dimmed to 60% opacity
     * and an HTML message replaces the summary, while the gauges keep their last values.
     */
    private void updateScoreViews() {
        if (pageLoadScores.size() > 2 && videoLoadScores.size() > 2) {
            double sum = 0;
            for (PageLoadScore score : pageLoadScores) {
                sum += score.score();
            }
            // Plain mean of the stored scores; for example, 10, 8 and 6 give 24 / 3 = 8, which
            // lands in the good band below.
            double webBrowsingScoreValue = (sum) / (double)pageLoadScores.size();
            webBrowsingScore.setCurrentValues((float)webBrowsingScoreValue);
            // Bands are checked from the top: 9 and above is excellent, 7 up to 9 is good, 4 up to
            // 7 is fair and anything lower is poor. Only the excellent band plays the animation.
            if (webBrowsingScoreValue >= 9) {
                webBrowsingMark.setText(getString(R.string.excellent));
                webBrowsingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
                animationViewW.setMinProgress(0f);
                animationViewW.setRepeatMode(LottieDrawable.RESTART);
                // A repeat count of 0 plays the animation once; the listener added below then
                // hides the view when it ends or is cancelled.
                animationViewW.setRepeatCount(0);
                animationViewW.playAnimation();
                // Clearing earlier listeners stops repeated updates from stacking one listener per
                // call.
                animationViewW.removeAllAnimatorListeners();
                animationViewW.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationViewW.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animationViewW.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else if (webBrowsingScoreValue >= 7) {
                webBrowsingMark.setText(getString(R.string.good));
                webBrowsingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
            } else if (webBrowsingScoreValue >= 4) {
                webBrowsingMark.setText(getString(R.string.fair));
                webBrowsingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.fair_color));
            } else {
                webBrowsingMark.setText(getString(R.string.poor));
                webBrowsingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.poor_color));
            }

            sum = 0;
            for (VideoLoadScore score : videoLoadScores) {
                sum += score.score();
            }
            // Same averaging and banding as the web score, applied to the video list; only the
            // excellent band plays and then hides its animation view.
            double videosScoreValue = (sum) / (double)videoLoadScores.size();
            videoStreamingScore.setCurrentValues((float)videosScoreValue);
            if (videosScoreValue >= 9) {
                videoStreamingMark.setText(getString(R.string.excellent));
                videoStreamingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
                animationViewV.setMinProgress(0f);
                animationViewV.setRepeatMode(LottieDrawable.RESTART);
                animationViewV.setRepeatCount(0);
                animationViewV.playAnimation();
                animationViewV.removeAllAnimatorListeners();
                animationViewV.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationViewV.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animationViewV.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else if (videosScoreValue >= 7) {
                videoStreamingMark.setText(getString(R.string.good));
                videoStreamingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.good_color));
            } else if (videosScoreValue >= 4) {
                videoStreamingMark.setText(getString(R.string.fair));
                videoStreamingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.fair_color));
            } else {
                videoStreamingMark.setText(getString(R.string.poor));
                videoStreamingScore.setArcColor(ContextCompat.getColor(getActivity(), R.color.poor_color));
            }
            // The counts shown are the sizes of the one-week lists, the same sizes that passed the
            // more-than-two check.
            infoTextView.setText(getString(R.string.based_on_n_web_browsing_measurements_and_n_vide_streaming_measurements, pageLoadScores.size(), videoLoadScores.size()));

            webBrowsingContainer.setAlpha(1);
            videoStreamingContainer.setAlpha(1);
        } else {

            webBrowsingContainer.setAlpha(0.6f);
            videoStreamingContainer.setAlpha(0.6f);
            setTextViewHTML(infoTextView, getString(R.string.there_is_not_enough_data));
        }
        // run cleanup
        new Thread(() -> deleteOldScores()).start();
    }

    private void loadScores() {
        // The cutoff is now minus 604,800,000 ms, which is one week; the long literal keeps the
        // multiplication in long arithmetic.
        long minusWeek = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L);
        this.videoLoadScores = DatabaseClient.getAppDatabase().videoScoreDao().getAllFromTimeVideoMetric(minusWeek);
        this.pageLoadScores = DatabaseClient.getAppDatabase().pageLoadScoreDAO().getAllFromTimeMetric(minusWeek);
    }

    /**
     * Static, so the cleanup thread holds no reference to the fragment. It computes the same
     * one-week cutoff as loadScores and passes it to deleteByTime on both DAOs.
     */
    private static void deleteOldScores() {
        long minusWeek = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L);
        DatabaseClient.getAppDatabase().videoScoreDao().deleteByTime(minusWeek);
        DatabaseClient.getAppDatabase().pageLoadScoreDAO().deleteByTime(minusWeek);
    }

    /**
     * Parses the HTML, then swaps each URLSpan for a ClickableSpan over the same range.
     * LinkMovementMethod is needed for taps on those spans to reach onClick.
     */
    protected void setTextViewHTML(TextView text, String html){
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls){
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Copies start, end and flags from the URLSpan so the replacement covers exactly the same
     * text, and removing the original drops its default URL handling. Only a link whose URL is
     * "settings", in any letter case, reacts to a tap: it opens this app's system details page in
     * a new task that stays out of history and recents.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (span.getURL().equalsIgnoreCase("settings")) {

                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package",getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Delivered on the main thread because it updates views; it recomputes the labels and summary
     * so the text follows the new locale.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnLocalizationChangedEvent event) {
        updateScoreViews();
    }

    /**
     * Callable for Completable.fromCallable: runs the database reads and returns null because
     * there is no value to emit.
     */
    private Void fetchScores() throws Exception {
        loadScores();
        return null;
    }

    /**
     * Completion action that runs on the main thread once the reads succeed.
     */
    private void refreshScoreViews() throws Exception {
        updateScoreViews();
    }
}
