/*
 * Rating screen for one operator, whose id and name come from the OPERATOR_ID and OPERATOR_NAME
 * intent extras and fill the title and three question labels. publish checks connectivity and
 * copies the three star ratings into a RateRequestModel. From the Runnable given to
 * BaseMetricsWorker.collectDeviceInfo, it posts the model with RxJava on an IO thread and handles
 * the result on the main thread. Every outcome ends in showDialog, and subscriptions kept in
 * disposables are dropped in onDestroy.
 */
package com.obrazo.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.request.RateRequestModel;
import com.obrazo.sdk.utils.FirstLaunch;
import com.obrazo.sdk.workers.BaseMetricsWorker;
import com.obrazo.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class RateActivity extends AppCompatActivity {

	@BindView(R.id.progressBar)
	ProgressBar progressBar;

	@BindView(R.id.ratingBar)
	RatingBar ratingBar;

	@BindView(R.id.ratingBar2)
	RatingBar ratingBar2;

	@BindView(R.id.ratingBar3)
	RatingBar ratingBar3;

	@BindView(R.id.textView)
	TextView textView;

	@BindView(R.id.textView2)
	TextView textView2;

	@BindView(R.id.textView3)
	TextView textView3;

	@Inject
	ApiService apiService;

	@BindView(R.id.toolbar)
	Toolbar toolbar;

	/**
	 * Defaults to 0 when OPERATOR_ID is absent, and is sent both in the body and as sendRate's
	 * first argument.
	 */
	private int operatorId;
	private String operatorName;

	private CompositeDisposable disposables = new CompositeDisposable();

	private void setupToolbar() {
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			// operatorName is read in onCreate before this runs; a missing extra yields null.
			actionBar.setTitle(getString(R.string.operator_rate, operatorName));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		ButterKnife.bind(this);

		((App) getApplication()).getApiComponent().inject(this);

		operatorId = getIntent().getIntExtra("OPERATOR_ID", 0);
		operatorName = getIntent().getStringExtra("OPERATOR_NAME");

		setupToolbar();

		textView.setText(getString(R.string.how_would_you_rate_your_experience_with, operatorName));
		textView2.setText(getString(R.string.how_likely_is_it, operatorName));
		textView3.setText(getString(R.string.how_do_you_perceive, operatorName));
	}

	private void dismissAndFinish(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disposables.dispose();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((App) getApplication()).getAnalytics().log(this, "rate_operator_screen");
	}

	@OnClick(R.id.button)
	public void publish() {
		if (!Utils.getInstance().isNetworkAvailable(this)) {
			showDialog(getString(R.string.offline_error));
			return;
		}

		progressBar.setVisibility(View.VISIBLE);

		final RateRequestModel requestModel = new RateRequestModel();
		requestModel.operatorId(operatorId);
		// getRating returns a float and the cast drops the fraction, so 3.5 stars is sent as 3.
		requestModel.uxRating((int) ratingBar.getRating());
		requestModel.recommendRating((int) ratingBar2.getRating());
		requestModel.priceRating((int) ratingBar3.getRating());

		BaseMetricsWorker.collectDeviceInfo(this, requestModel, new Runnable() {
			@Override
			public void run() {
				// Sets this field to null regardless of what the info step put there.
				requestModel.dateTimeOfMeasurement(null);
				// doFinally hides the progress bar after success, after error and on dispose.
				disposables.add(apiService.sendRate(String.valueOf(operatorId), requestModel)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doFinally(this::hideProgress)
						.subscribe(this::handleSuccessBody, this::handleErrorResponse));
			}

			private void hideProgress() throws Exception {
				progressBar.setVisibility(View.GONE);
			}

			// string() reads the whole body once. The event is logged before parsing, so it fires
			// for any 2xx body. A "message" of "success" shows the thank-you text and, if the
			// screen was opened with the prompt extra, records the rate popup as shown.
			private void handleSuccessBody(okhttp3.ResponseBody responseBody) throws Exception {
				String stringBody = responseBody.string();
				JSONObject jsonObject = null;
				try {
					((App) getApplication()).getAnalytics().log("operator_rated_event", operatorName);
					jsonObject = new JSONObject(stringBody);
					if (jsonObject.getString("message").equals("success")) {
						if (getIntent().getBooleanExtra("prompt", false)) {
							FirstLaunch.getInstance().ratePopupShown(true);
						}
						showDialog(getString(R.string.success_rating));
					} else {
						showDialog(jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					// Reached when the body is not JSON, so jsonObject is still null and the raw
					// body is shown, or when it has no "message" key. In that second case
					// getString throws again and the inner catch shows the raw body too.
					try {
						if (jsonObject == null) {
							showDialog(stringBody);
						} else {
							showDialog(jsonObject.getString("message"));
						}
					} catch (OutOfMemoryError | Exception e1) {
						showDialog(stringBody);
					}
				}
			}

			// For an HTTP error, the error body's "message" is shown when present; bodies that
			// cannot be read or parsed, and non-HTTP errors such as timeouts, fall back to the
			// throwable's message.
			private void handleErrorResponse(Throwable t) throws Exception {
				if (t instanceof HttpException) {
					HttpException httpException = (HttpException) t;
					try {
						String errorBody = httpException.response().errorBody().string();
						JSONObject jsonObject = new JSONObject(errorBody);
						if(jsonObject.has("message")) {
							showDialog(jsonObject.getString("message"));
						} else {
							showDialog(t.getLocalizedMessage());
						}
					} catch (OutOfMemoryError | Exception e1) {
						showDialog(t.getLocalizedMessage());
					}
				} else {
					showDialog(t.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * OK cancels the dialog and finishes the activity, so even the offline warning ends the
	 * screen.
	 */
	public void showDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(RateActivity.this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, this::dismissAndFinish);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(App.localeHelper.setLocale(newBase));
	}
}
