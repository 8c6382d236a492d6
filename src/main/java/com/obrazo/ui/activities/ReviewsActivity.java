/*
 * Shows the reviews of one operator in a list that loads more pages as the user scrolls; the
 * operator arrives as a parcelable extra. Each request fetches reviews for the operator's whole
 * country and keeps only the entry whose id matches this operator. An OnCountrySelectedEvent, such
 * as the one posted from the completion panel of SendReviewActivity, clears the list and refills
 * it from a fresh country request. All requests go into one CompositeDisposable, which is disposed
 * in onDestroy together with the EventBus registration.
 */
package com.obrazo.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnCountrySelectedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.response.Operator;
import com.obrazo.networking.beans.response.Review;
import com.obrazo.ui.adapters.DetailedReviewsAdapter;
import com.obrazo.ui.widgets.EndlessRecyclerViewScrollListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReviewsActivity extends AppCompatActivity {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @Inject
    ApiService apiService;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Operator operator;
    private DetailedReviewsAdapter reviewsAdapter;
    private CompositeDisposable disposables = new CompositeDisposable();

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            ab.setTitle(operator.name);
        }
    }

    /**
     * Scans the page's operators and appends the reviews of the first one with this operator's id;
     * a page with no match adds nothing.
     */
    private void addOperatorReviews(Review responseModel) throws Exception {
        for (Operator operator : responseModel.operators) {
            if (operator.id == this.operator.id) {
                reviewsAdapter.addReviews(operator.reviews.data);
                break;
            }
        }
    }

    /**
     * Replaces the adapter content instead of appending to it, so a reload after an event shows
     * the matching operator from scratch and does not duplicate rows.
     */
    private void showOperatorDetails(Review responseModel) throws Exception {
        for (Operator operator : responseModel.operators) {
            if (this.operator.id == operator.id) {
                reviewsAdapter.clear();
                reviewsAdapter.addOperator(operator);
                break;
            }
        }
    }

    /**
     * Called with the page number chosen by the scroll listener; errors go to onPageLoadError,
     * which drops them, so a failed page leaves the list as it was.
     */
    public void loadNextDataFromApi(int page) {
        disposables.add(apiService.getReviews(operator.countryCode, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::addOperatorReviews, ReviewsActivity::onPageLoadError)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);
        // Views can only be bound after setContentView, and injection must finish before any call
        // uses apiService.
        ButterKnife.bind(this);
        ((App) getApplication()).getApiComponent().inject(this);
        EventBus.getDefault().register(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operator = extras.getParcelable("operator");
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The operator must be read from the extras first, because both the adapter and
        // setupToolbar use it.
        reviewsAdapter = new DetailedReviewsAdapter(operator);
        recyclerView.setAdapter(reviewsAdapter);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, RecyclerView view) {
                // Each load is posted with a 150 ms delay on a Handler for the current thread's
                // looper, instead of being started inside the scroll callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextDataFromApi(page);
                    }
                }, 150);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so the progress bar can be changed directly; doFinally hides it
     * again whether the request succeeds, fails or is disposed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCountrySelectedEvent event) {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        disposables.add(apiService.getReviews(operator.countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    progressBar.setVisibility(View.GONE);
                })
                .subscribe(this::showOperatorDetails, ReviewsActivity::onOperatorLoadError)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).getAnalytics().log(this, "operator_reviews_screen");
    }

    @OnClick(R.id.publishBtn)
    public void onViewClicked() {
        Intent intent = new Intent(this, SendReviewActivity.class);
        // SendReviewActivity reads these two keys in onCreate; no "prompt" extra is set here, so a
        // review sent from this screen leaves the first-review popup flag alone.
        intent.putExtra("OPERATOR_NAME", operator.name);
        intent.putExtra("OPERATOR_ID", operator.id);
        startActivity(intent);
    }

    private static void onPageLoadError(Throwable it) throws Exception {
        // ignore
    }

    private static void onOperatorLoadError(Throwable it) throws Exception {
        // ignore
    }

    /**
     * Every resource lookup in this activity goes through the context returned by
     * App.localeHelper.setLocale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeHelper.setLocale(base));
    }
}
