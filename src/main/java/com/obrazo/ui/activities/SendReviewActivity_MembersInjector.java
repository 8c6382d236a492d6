/*
 * Fills SendReviewActivity's apiService field: create wraps a Provider, and injectMembers takes
 * one ApiService from it per call and assigns it directly to the package-visible field.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class SendReviewActivity_MembersInjector implements MembersInjector<SendReviewActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public SendReviewActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<SendReviewActivity> create(Provider<ApiService> apiServiceProvider) {
    return new SendReviewActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(SendReviewActivity instance) {
    // The provider is consulted at injection time, so the field is set only once injectMembers
    // runs; any code in the activity that uses apiService must come after that call.
    injectApiService(instance, apiServiceProvider.get());
  }

  @InjectedFieldSignature("com.obrazo.ui.activities.SendReviewActivity.apiService")
  public static void injectApiService(SendReviewActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
