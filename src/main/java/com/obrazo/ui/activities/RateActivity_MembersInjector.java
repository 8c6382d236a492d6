/*
 * Supplies RateActivity's apiService: injectMembers reads one ApiService from the held Provider
 * per call and passes it to injectApiService, which assigns the field.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class RateActivity_MembersInjector implements MembersInjector<RateActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public RateActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<RateActivity> create(Provider<ApiService> apiServiceProvider) {
    return new RateActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(RateActivity instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  /**
   * The static form lets a caller set the field with an instance it already holds, bypassing the
   * Provider.
   */
  @InjectedFieldSignature("com.obrazo.ui.activities.RateActivity.apiService")
  public static void injectApiService(RateActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
