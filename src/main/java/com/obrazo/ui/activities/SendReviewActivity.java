/*
 * Lets the user write and publish a review of one operator, whose id and name arrive as intent
 * extras. publish validates the three text fields, checks connectivity and builds a request model.
 * It sends the model only when BaseMetricsWorker.collectDeviceInfo runs the supplied callback. The
 * reply then either shows the completion panel or opens an error dialog. The OK button on that
 * panel posts an OnCountrySelectedEvent so that a listening reviews screen reloads, then closes
 * this screen.
 */
package com.obrazo.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnCountrySelectedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.request.ReviewRequestModel;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.workers.BaseMetricsWorker;
import com.obrazo.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class SendReviewActivity extends AppCompatActivity {

    @Inject
    ApiService apiService;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.reviewRate)
    TextView reviewRate;
    @BindView(R.id.review_description)
    TextView reviewDescription;
    @BindView(R.id.titleInputLayout)
    TextInputLayout titleInputLayout;
    @BindView(R.id.commentsInputLayout)
    TextInputLayout commentsInputLayout;
    @BindView(R.id.nameInputLayout)
    TextInputLayout nameInputLayout;
    @BindView(R.id.ratingBar)
    RatingBar ratingBar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.review_added)
    ConstraintLayout reviewAdded;

    private CompositeDisposable disposables = new CompositeDisposable();
    private String operatorName;
    /**
     * Defaults to 0 when the OPERATOR_ID extra is missing.
     */
    private int operatorId;

    /**
     * Hides the soft keyboard only when some view has focus, since the window token comes from
     * that view.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            ab.setTitle(R.string.review);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        ButterKnife.bind(this);
        ((App) getApplication()).getApiComponent().inject(this);
        operatorId = getIntent().getIntExtra("OPERATOR_ID", 0);
        operatorName = getIntent().getStringExtra("OPERATOR_NAME");
        setupToolbar();
        // Both prompt texts embed the operator name read just above, so the extras must be read
        // before this.
        reviewDescription.setText(getString(R.string.publish_your_view_of_your_experience_with, operatorName));
        reviewRate.setText(getString(R.string.how_would_you_rate_your_experience_with, operatorName));
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @OnClick(R.id.button)
    public void onOkClicked() {
        // ReviewsActivity listens for this event and reloads the operator's reviews from the
        // server; this screen then finishes.
        EventBus.getDefault().post(new OnCountrySelectedEvent(true));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).getAnalytics().log(this, "add_operator_review_screen");
    }

    @OnClick(R.id.publishBtn)
    public void publish() {
        hideKeyboard();

        // Errors from a previous attempt are cleared first, so only the field that fails this time
        // shows one.
        titleInputLayout.setError(null);
        commentsInputLayout.setError(null);
        nameInputLayout.setError(null);

        EditText titleEditText = Objects.requireNonNull(titleInputLayout.getEditText());
        String title = titleEditText.getText().toString();

        EditText commentsEditText = Objects.requireNonNull(commentsInputLayout.getEditText());
        String comments = commentsEditText.getText().toString();

        EditText nameEditText = Objects.requireNonNull(nameInputLayout.getEditText());
        String name = nameEditText.getText().toString();

        // Checks stop at the first empty field, in the order title, comments, name; with all three
        // empty, only the title shows the error.
        if (TextUtils.isEmpty(title)) {
            titleInputLayout.setError(getString(R.string.required));
            return;
        }
        if (TextUtils.isEmpty(comments)) {
            commentsInputLayout.setError(getString(R.string.required));
            return;
        }
        if (TextUtils.isEmpty(name)) {
            nameInputLayout.setError(getString(R.string.required));
            return;
        }

        // The offline check comes before the progress bar is shown, so no spinner is left visible
        // when nothing is sent.
        if (!Utils.getInstance().isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.offline_error));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        ReviewRequestModel review = new ReviewRequestModel();
        review.operatorId(operatorId);
        review.reviewTitle(title);
        review.reviewText(comments);
        review.reviewerName(name);
        // The rating is truncated to an int, so a 3.5-star rating is sent as 3.
        review.uxRating((int) ratingBar.getRating());

        // The request is built and sent only inside this Runnable, so nothing reaches the server
        // until collectDeviceInfo invokes it; until then the progress bar stays visible.
        BaseMetricsWorker.collectDeviceInfo(this, review, new Runnable() {
            @Override
            public void run() {
                review.dateTimeOfMeasurement(null);
                // this::handleSuccess and this::handleError refer to the Runnable's own private
                // methods below, not to the activity's.
                disposables.add(apiService.sendReview(String.valueOf(operatorId), review)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            hideProgress();
                        })
                        .subscribe(this::handleSuccess, this::handleError));
            }

            // Treats a body whose message is "success", in any letter case, as published. The
            // analytics event is logged before parsing, so it fires even for replies that turn out
            // not to be a success.
            private void handleSuccess(ResponseBody responseBody) throws Exception {
                String strResponse = responseBody.string();
                JSONObject jsonResponse = null;
                try {
                    ((App) getApplication()).getAnalytics().log("operator_reviewed_event", operatorName);
                    jsonResponse = new JSONObject(strResponse);
                    if (jsonResponse.getString("message").equalsIgnoreCase("success")) {
                        // Mark first review popup as shown.
                        boolean isPrompt = getIntent().getBooleanExtra("prompt", false);
                        // Only a launch that carried prompt=true sets this flag; the launch from
                        // ReviewsActivity sets no such extra.
                        if (isPrompt) {
                            FirstLaunch.getInstance().reviewPopupShown(true);
                        }
                        showCompleteView();
                    } else {
                        showErrorDialog(jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    // Falls back on the raw body text. For a body that is not JSON, parsing fails,
                    // jsonResponse stays null, and the dialog shows the body as it came. For
                    // {"status":1}, parsing works but getString("message") throws; the retry below
                    // throws again, and the inner catch shows the raw body.
                    try {
                        if (jsonResponse == null) {
                            showErrorDialog(strResponse);
                        } else {
                            showErrorDialog(jsonResponse.getString("message"));
                        }
                    } catch (OutOfMemoryError | Exception oom) {
                        showErrorDialog(strResponse);
                    }
                }
            }

            // For an HTTP error status, reads and parses the error body and shows its message
            // field if present. A missing or non-JSON body, or any failure while reading it, falls
            // back on the exception's localized message, as do non-HTTP errors such as network
            // failures.
            private void handleError(Throwable throwable) throws Exception {
                if (throwable instanceof HttpException) {
                    HttpException exception = (HttpException) throwable;
                    try {
                        String errorString = exception.response().errorBody().string();
                        JSONObject jsonObject = new JSONObject(errorString);
                        if (jsonObject.has("message")) {
                            String message = jsonObject.getString("message");
                            showErrorDialog(message);
                        } else {
                            showErrorDialog(throwable.getLocalizedMessage());
                        }
                    } catch (OutOfMemoryError | Exception oom) {
                        showErrorDialog(throwable.getLocalizedMessage());
                    }
                } else {
                    showErrorDialog(throwable.getLocalizedMessage());
                }
            }

            private void hideProgress() throws Exception {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a plain dialog whose OK button cancels it; the message may be server text, raw body
     * text or an exception message.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, SendReviewActivity::dismissDialog);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources of this screen, including the strings formatted in onCreate, come from the
        // context returned by App.localeHelper.setLocale.
        super.attachBaseContext(App.localeHelper.setLocale(base));
    }

    /**
     * Shows the completion panel that holds the OK button wired to onOkClicked.
     */
    public void showCompleteView() {
        reviewAdded.setVisibility(View.VISIBLE);
    }
}
