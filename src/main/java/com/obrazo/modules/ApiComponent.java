/*
 * Gives every screen the same ApiService, created lazily. The constructor wraps a trust-manager
 * provider and an ApiService provider in DoubleCheck. Each inject overload hands its screen,
 * together with the service, to that screen's members injector. The first inject call builds the
 * trust manager and then the service, and later calls on any overload reuse both. A screen's
 * service field is set only when its own overload runs.
 */
package com.obrazo.modules;

import com.obrazo.networking.ApiService;
import com.obrazo.ui.activities.ConnectionTestActivity;
import com.obrazo.ui.activities.ConnectionTestActivity_MembersInjector;
import com.obrazo.ui.activities.ContactActivity;
import com.obrazo.ui.activities.ContactActivity_MembersInjector;
import com.obrazo.ui.activities.MainActivity;
import com.obrazo.ui.activities.MainActivity_MembersInjector;
import com.obrazo.ui.activities.MyNetworkQualityActivity;
import com.obrazo.ui.activities.MyNetworkQualityActivity_MembersInjector;
import com.obrazo.ui.activities.RateActivity;
import com.obrazo.ui.activities.RateActivity_MembersInjector;
import com.obrazo.ui.activities.ReviewsActivity;
import com.obrazo.ui.activities.ReviewsActivity_MembersInjector;
import com.obrazo.ui.activities.SendReviewActivity;
import com.obrazo.ui.activities.SendReviewActivity_MembersInjector;
import com.obrazo.ui.fragments.NationalFragment;
import com.obrazo.ui.fragments.NationalFragment_MembersInjector;
import com.obrazo.ui.fragments.ReviewsFragment;
import com.obrazo.ui.fragments.ReviewsFragment_MembersInjector;

import javax.inject.Provider;
import javax.net.ssl.X509TrustManager;

import dagger.internal.DoubleCheck;

/**
 * The injection component, written by hand in the shape Dagger gives one: each inject call sets
 * the screen's ApiService through its members injector, from one shared instance.
 */
public final class ApiComponent {
    /**
     * DoubleCheck memoises the service, so get() returns the same instance for this component's
     * lifetime. A second ApiComponent would build its own.
     */
    private final Provider<ApiService> apiServiceProvider;

    public ApiComponent(ApiModule module) {
        // Cached by DoubleCheck, so the trust manager is looked up once, and only when the service
        // is first requested.
        Provider<X509TrustManager> trustManagerProvider =
                DoubleCheck.provider(ApiModule_ProvideX509TrustManagerFactory.create(module));
        // The lambda defers provideApiService to the first get(). If it throws, nothing is cached
        // and the next get() tries again.
        apiServiceProvider = DoubleCheck.provider(() -> module.provideApiService(trustManagerProvider.get()));
    }

    /**
     * Every overload reads the shared instance; only the argument's type picks which injector
     * runs.
     */
    public void inject(MainActivity activity) {
        MainActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(ConnectionTestActivity activity) {
        ConnectionTestActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(ContactActivity activity) {
        ContactActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(RateActivity activity) {
        RateActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(ReviewsActivity activity) {
        ReviewsActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(SendReviewActivity activity) {
        SendReviewActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(MyNetworkQualityActivity activity) {
        MyNetworkQualityActivity_MembersInjector.injectApiService(activity, apiServiceProvider.get());
    }

    public void inject(NationalFragment fragment) {
        NationalFragment_MembersInjector.injectApiService(fragment, apiServiceProvider.get());
    }

    public void inject(ReviewsFragment fragment) {
        ReviewsFragment_MembersInjector.injectApiService(fragment, apiServiceProvider.get());
    }
}
