/*
 * Shows the national operator ranking for the current country. onCreate gets the ApiService from
 * the app's component. reloadData fetches ranks for the current country code and language and
 * hands them to onRanksLoaded, which fills the adapter, resets the segmented control to score, can
 * queue a hint snackbar and redraws the rows. The segmented control switches the ranking type and
 * the hint text. An OnCountrySelectedEvent reloads the data, passing on its silent flag. The
 * adapter is only a row factory: showData inflates every row into a LinearLayout.
 */
package com.obrazo.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnCountrySelectedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.response.Rank;
import com.obrazo.networking.beans.response.Ranks;
import com.obrazo.ui.adapters.NationalRecyclerViewAdapter;
import com.obrazo.ui.widgets.segmentedcontrol.SegmentedButtonGroup;
import com.obrazo.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import de.mateware.snacky.Snacky;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NationalFragment extends BaseFragment {

    /**
     * Filled in onCreate through the app's API component.
     */
    @Inject
    ApiService apiService;

    private NationalRecyclerViewAdapter adapter;
    private Snackbar snackBar;

    /**
     * Holds at most the latest ranks request: cleared on each reload and disposed on detach.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // The activity is required to reach the App instance and its component; injection happens
        // before any load uses apiService.
        Objects.requireNonNull(activity);
        ((App) activity.getApplication()).getApiComponent().inject(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once disposed, a CompositeDisposable disposes anything added afterwards, so a reload
        // after detach is cancelled at once.
        disposables.dispose();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SegmentedButtonGroup segmentedButtonGroup = view.findViewById(R.id.segmented_control);
        segmentedButtonGroup.setOnClickedButtonPosition(this::onSegmentSelected);
        adapter = new NationalRecyclerViewAdapter();
        // The first load is not silent, so the score hint snackbar is shown.
        reloadData(false);
    }

    public void reloadData(boolean silent) {
        // A request still pending for the previous country is dropped, so its late answer cannot
        // replace the newer ranks.
        disposables.clear();
        // The progress bar is in the activity's layout, not this fragment's; it throws if the
        // fragment has no activity.
        ProgressBar progressBar = Objects.requireNonNull(getActivity()).findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // A load error is shown and the rows keep their previous content. doFinally hides the
        // progress bar either way.
        disposables.add(apiService.getRanks(Utils.getInstance().iso, App.localeHelper.getLanguage(getContext()))
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .doFinally(() -> hideProgress(progressBar))
                      .subscribe(rank -> onRanksLoaded(silent, rank), this::showLoadError));
    }

    private void showLoadError(Throwable e) throws Exception {
        // Shows only the exception's localized message.
        showErrorDialog(e.getLocalizedMessage());
    }

    private static void hideProgress(ProgressBar progressBar) throws Exception {
        progressBar.setVisibility(View.GONE);
    }

    private void onRanksLoaded(boolean silent, Rank rank) throws Exception {
        Ranks ranks = rank.ranks;

        // A response without ranks changes nothing; doFinally still hides the progress bar.
        if (ranks == null) {
            return;
        }

        // The adapter gets the new data even when the view is gone; only the view work below is
        // skipped.
        adapter.setNational(ranks.national, Utils.getInstance().iso);

        if (getView() == null) {
            return;
        }

        // The adapter and the segmented control are both reset to score (position 0), so they
        // agree after each load.
        adapter.setRankingType(NationalRecyclerViewAdapter.RankingType.SCORE);
        SegmentedButtonGroup segmentedButtonGroup = getView().findViewById(R.id.segmented_control);
        segmentedButtonGroup.setPosition(0, true);

        // Silent reloads update the rows without the hint snackbar.
        if (!silent) {
            snackBar = Snacky.builder()
                    .setMaxLines(3)
                    .setView(getView())
                    .centerText()
                    .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background))
                    .setText(getString(R.string.compare_mobile_operators_score))
                    .setDuration(8000)
                    .build();

            // The snackbar appears 300 ms later and stays for 8000 ms.
            new Handler().postDelayed(this::showSnackBarDelayed, 300);
        }

        showData();

        // Checked after a load that succeeded, for example from cached data, so an offline warning
        // can follow a successful load.
        if (!Utils.getInstance().isNetworkAvailable(getContext())) {
            showErrorDialog(getString(R.string.offline_error));
        }
    }

    public static NationalFragment newInstance() {
        return new NationalFragment();
    }

    /**
     * Positions 0 to 3 map to score, quality, ratings and price. Any other position returns before
     * the rows or the snackbar change.
     */
    private void onSegmentSelected(int position) {
        String text;

        switch (position) {
            case 0:
                adapter.setRankingType(NationalRecyclerViewAdapter.RankingType.SCORE);
                text = getString(R.string.compare_mobile_operators_score);
                break;
            case 1:
                adapter.setRankingType(NationalRecyclerViewAdapter.RankingType.QUALITY);
                text = getString(R.string.compare_mobile_operators_quality);
                break;
            case 2:
                adapter.setRankingType(NationalRecyclerViewAdapter.RankingType.RATINGS);
                text = getString(R.string.compare_mobile_operators_ratings);
                break;
            case 3:
                adapter.setRankingType(NationalRecyclerViewAdapter.RankingType.PRICE);
                text = getString(R.string.compare_mobile_operators_price);
                break;
            default:
                return;
        }

        showData();

        snackBar = Snacky.builder()
                .setMaxLines(3)
                .setView(getView())
                .centerText()
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background))
                .setText(text)
                .setDuration(8000)
                .build();

        // Replaces the snackBar field with the new hint, shown after 300 ms.
        new Handler().postDelayed(this::showSnackBar, 300);
    }

    private void showSnackBar() {
        try {
            // Any exception or OutOfMemoryError from showing is swallowed, so a failed hint never
            // ends the screen.
            snackBar.show();
        } catch (OutOfMemoryError | Exception err) {
            // ignore
            // just prevent from crashing due to memory
        }
    }

    private void showSnackBarDelayed() {
        try {
            snackBar.show();
        } catch (OutOfMemoryError | Exception err) {
            // ignore
            // just prevent from crashing due to memory
        }
    }

    /**
     * Called by MainPageFragment on tab changes. The field is cleared after dismissal, so repeated
     * calls do nothing.
     */
    public void hideSnackBar() {
        try {
            if (snackBar != null) {
                snackBar.dismiss();
                snackBar = null;
            }
        } catch (OutOfMemoryError | Exception err) {
            // ignore
            // just prevent from crashing due to memory
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_national, container, false);
    }

    public void showData() {
        // Throws if the fragment has no view. Each call removes all rows and inflates
        // getItemCount() fresh rows from the adapter.
        LinearLayout content = Objects.requireNonNull(getView()).findViewById(R.id.content_view);
        if (content == null) {
            return;
        }
        content.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            content.addView(adapter.getItemView(content, i).view);
        }
    }

    // EventBus callbacks

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCountrySelectedEvent event) {
        // Runs on the main thread; a silent event reloads without the hint snackbar.
        reloadData(event.silent);
    }
}
