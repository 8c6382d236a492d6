/*
 * Fills ReviewsActivity's apiService field from a Provider: injectMembers takes one ApiService
 * from the provider on each call and assigns it directly to the field, so the field must stay
 * visible within the package.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class ReviewsActivity_MembersInjector implements MembersInjector<ReviewsActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public ReviewsActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<ReviewsActivity> create(Provider<ApiService> apiServiceProvider) {
    return new ReviewsActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(ReviewsActivity instance) {
    // Resolves the provider on each injection, not once at construction.
    injectApiService(instance, apiServiceProvider.get());
  }

  @InjectedFieldSignature("com.obrazo.ui.activities.ReviewsActivity.apiService")
  public static void injectApiService(ReviewsActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
