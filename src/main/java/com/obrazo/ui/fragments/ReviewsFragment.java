/*
 * Shows operator reviews for the country code held in Utils in a RecyclerView list. The reviews
 * are fetched from ApiService on an IO thread and applied on the main thread. Loading runs once
 * when the view is created and again on each OnCountrySelectedEvent. All requests live in one
 * CompositeDisposable, so a new load drops the pending one, and onDetach disposes it.
 */
package com.obrazo.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnCountrySelectedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.response.Review;
import com.obrazo.ui.adapters.OperatorsScoreListAdapter;
import com.obrazo.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReviewsFragment extends BaseFragment {

  private OperatorsScoreListAdapter adapter = new OperatorsScoreListAdapter();
  private CompositeDisposable disposables = new CompositeDisposable();

  @Inject ApiService apiService;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // apiService is injected here, before onViewCreated calls loadReviews; requireNonNull throws
    // if the fragment is not attached to an activity.
    App app = (App) Objects.requireNonNull(getActivity()).getApplication();
    app.getApiComponent().inject(this);
  }

  @Override public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.fragment_review_list, container, false);
  }

  public void loadReviews() {
    // Without a network the list is emptied, but the request is still sent.
    if (!Utils.getInstance().isNetworkAvailable(getContext()))
      adapter.clear();
    // A request still pending for an earlier country is dropped, so it cannot replace these.
    disposables.clear();
    // The progress bar is looked up in the host activity's layout, not in this fragment's view.
    ProgressBar progressBar = Objects.requireNonNull(getActivity()).findViewById(R.id.progressBar);
    progressBar.setVisibility(View.VISIBLE);
    // doFinally hides the progress bar on success, on error and when the request is disposed.
    // Errors go to ignoreError, so the list keeps whatever it showed before.
    disposables.add(
        apiService
        .getReviews(Utils.getInstance().iso)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(() -> hideProgressBar(progressBar))
        .subscribe(
            this::applyReviews, ignore -> ignoreError(ignore)
        )
    );
  }

  private void applyReviews(Review review) throws Exception {
    adapter.setReview(review.operators);
  }

  private static void ignoreError(Throwable ignore) throws Exception {}

  private static void hideProgressBar(ProgressBar progressBar) throws Exception {
    progressBar.setVisibility(View.GONE);
  }

  @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Context context = view.getContext();
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setAdapter(adapter);

    loadReviews();
  }

  public static ReviewsFragment newInstance() {
    ReviewsFragment fragment = new ReviewsFragment();
    return fragment;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnCountrySelectedEvent event) {
    loadReviews();
  }

  @Override public void onDetach() {
    super.onDetach();
    // After dispose, a CompositeDisposable disposes anything added to it later, so later
    // loadReviews calls on this instance deliver no results.
    disposables.dispose();
  }
}
