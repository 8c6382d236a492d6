/*
 * Contact form screen: publish validates name, email and message and posts them as a
 * ContactRequestModel through the injected ApiService, hiding the form behind a progress bar until
 * the Retrofit callback restores it. A navigation drawer opens other screens or a language picker
 * and always leaves the contact entry checked. onCreate sets the layout, binds views and injects
 * apiService before anything uses them. It also registers with EventBus so an
 * OnLocalizationChangedEvent recreates the screen, and attachBaseContext applies the stored locale
 * to each new instance.
 */
package com.obrazo.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrazo.App;
import com.obrazo.R;
import com.obrazo.events.OnLocalizationChangedEvent;
import com.obrazo.networking.ApiService;
import com.obrazo.networking.beans.request.ContactRequestModel;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ContactActivity extends AppCompatActivity {

	@BindView(R.id.progress_bar)
	ProgressBar progressBar;

	@BindView(R.id.scroll_view)
	ScrollView scrollView;

	/**
	 * Filled by the getApiComponent().inject(this) call in onCreate; null until then.
	 */
	@Inject
	ApiService apiService;

	@BindView(R.id.name_input_layout)
	TextInputLayout nameInputLayout;

	@BindView(R.id.email_input_layout)
	TextInputLayout emailInputLayout;

	@BindView(R.id.message_input_layout)
	TextInputLayout messageInputLayout;

	/**
	 * Ties the toggle to the toolbar so its button opens and closes the drawer, and syncState
	 * makes the button match the drawer's current state; item taps go to onNavItemSelected.
	 */
	private void initNavDrawer() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(menuItem -> onNavItemSelected(drawer, navigationView, menuItem));
		navigationView.setCheckedItem(R.id.nav_contact);
	}

	/**
	 * Uses the focused view's window token; with no focused view there is no token, so nothing
	 * happens.
	 */
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	private void setupToolbar() {
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
			actionBar.setTitle("");
		}
	}

	/**
	 * The contact item matches no case, so picking it only closes the drawer; the fade transition
	 * is still applied after every item, even when no activity starts.
	 */
	private void navigateTo(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.nav_main_page:
				startActivity(new Intent(this, MainActivity.class));
				break;
			case R.id.nav_my_network_quality:
				startActivity(new Intent(this, MyNetworkQualityActivity.class));
				break;
			case R.id.nav_connection_test:
				startActivity(new Intent(this, ConnectionTestActivity.class));
				break;
			case R.id.nav_language:
				new MaterialDialog.Builder(this)
					.title(R.string.language)
					.items("English", "Indonesian")
					.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
							// Position 1 ("Indonesian") gives "id"; any other position, so
							// position 0 ("English"), gives "en".
							String languageToLoad = (position == 1) ? "id" : "en";
							App.localeHelper.setNewLocale(getApplicationContext(), languageToLoad);
						}
					})
					.show();
				break;
			case R.id.nav_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
		}
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private static void resetNavDrawer(DrawerLayout drawer, NavigationView navigationView) {
		drawer.closeDrawer(GravityCompat.START, true);
		navigationView.setCheckedItem(R.id.nav_contact);
	}

	/**
	 * The reset runs at once so the drawer starts closing, while navigation waits 300 ms so the
	 * close animation plays before the next screen opens. Returning true marks the tap handled,
	 * and resetNavDrawer then puts the check back on the contact entry.
	 */
	private boolean onNavItemSelected(DrawerLayout drawer, NavigationView navigationView, MenuItem menuItem) {
		new Handler().postDelayed(() -> navigateTo(menuItem), 300);
		new Handler().postDelayed(() -> resetNavDrawer(drawer, navigationView), 0);
		return true;
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// With the drawer open, back only closes it; otherwise the screen closes with the same
		// fade used for drawer navigation.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must pair with the unregister in onDestroy, or the bus keeps a reference to a destroyed
		// activity.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_contact);
		// Binding needs the layout in place, so setContentView comes first.
		ButterKnife.bind(this);
		((App) getApplication()).getApiComponent().inject(this);
		setupToolbar();
		initNavDrawer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((App) getApplication()).getAnalytics().log(this, "contact_screen");
	}

	/**
	 * Clears old errors, then checks fields in order and stops at the first failure, so at most
	 * one field shows an error. For example, a filled name with email "abc" marks only the email
	 * as invalid and sends nothing.
	 */
	@OnClick(R.id.send_button)
	public void publish() {
		hideKeyboard();

		nameInputLayout.setError(null);
		emailInputLayout.setError(null);
		messageInputLayout.setError(null);

		final EditText nameEditText = (EditText) nameInputLayout.getEditText();
		// requireNonNull throws NullPointerException if the layout holds no EditText.
		final String name = Objects.requireNonNull(nameEditText).getText().toString();

		final EditText emailEditText = (EditText) emailInputLayout.getEditText();
		final String email = Objects.requireNonNull(emailEditText).getText().toString();

		final EditText messageEditText = (EditText) messageInputLayout.getEditText();
		final String message = Objects.requireNonNull(messageEditText).getText().toString();

		if (TextUtils.isEmpty(name)) {
			nameInputLayout.setError(getString(R.string.required));
			return;
		}

		if (TextUtils.isEmpty(email)) {
			emailInputLayout.setError(getString(R.string.required));
			return;
		}

		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailInputLayout.setError(getString(R.string.invalid));
			return;
		}

		if (TextUtils.isEmpty(message)) {
			messageInputLayout.setError(getString(R.string.required));
			return;
		}

		hideKeyboard();

		// An INVISIBLE form takes no taps, so send cannot be pressed again until a callback
		// restores it.
		progressBar.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.INVISIBLE);

		final ContactRequestModel requestModel = new ContactRequestModel();
		requestModel.name(name);
		requestModel.email(email);
		requestModel.message(message);
		apiService.sendContactUs(requestModel).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					progressBar.setVisibility(View.INVISIBLE);
					scrollView.setVisibility(View.VISIBLE);

					if (response.isSuccessful()) {
						new MaterialDialog.Builder(ContactActivity.this)
							.title(R.string.thanks_for_contacting_us)
							.positiveText(R.string.ok)
							.positiveColor(ContextCompat.getColor(ContactActivity.this, R.color.selectedMenuItemColor))
							.onPositive(this::finishActivity)
							.show();
					}
				} catch (OutOfMemoryError | Exception e) {
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				try {
					progressBar.setVisibility(View.INVISIBLE);
					scrollView.setVisibility(View.VISIBLE);
					new MaterialDialog.Builder(ContactActivity.this)
							.title(R.string.error)
							.content(t.getLocalizedMessage())
							.positiveText(R.string.ok)
							.positiveColor(ContextCompat.getColor(ContactActivity.this, R.color.selectedMenuItemColor))
							.show();
				} catch (OutOfMemoryError | Exception e) {
				}
			}

			private void finishActivity(MaterialDialog materialDialog, @NonNull DialogAction which) {
				finish();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(App.localeHelper.setLocale(newBase));
	}

	/**
	 * MAIN delivery puts recreate on the UI thread, and recreation reruns attachBaseContext with
	 * the new locale.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnLocalizationChangedEvent event) {
		recreate();
	}
}
