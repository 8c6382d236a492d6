/*
 * Sets ReviewsFragment's package-visible apiService field from a Provider and fetches a value from
 * the provider on every injectMembers call. injectApiService can also assign a given service
 * directly, without the provider.
 */
package com.obrazo.ui.fragments;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class ReviewsFragment_MembersInjector implements MembersInjector<ReviewsFragment> {
  private final Provider<ApiService> apiServiceProvider;

  public ReviewsFragment_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<ReviewsFragment> create(Provider<ApiService> apiServiceProvider) {
    return new ReviewsFragment_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(ReviewsFragment instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  @InjectedFieldSignature("com.obrazo.ui.fragments.ReviewsFragment.apiService")
  public static void injectApiService(ReviewsFragment instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
