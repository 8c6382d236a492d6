/*
 * Dagger members injector for ConnectionTestActivity. injectMembers takes an ApiService from the
 * provider on each call and assigns it to the activity's package-visible apiService field, which
 * this class can reach because it sits in the same package.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

/**
 * Sets ConnectionTestActivity.apiService from the provider.
 */
public final class ConnectionTestActivity_MembersInjector implements MembersInjector<ConnectionTestActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public ConnectionTestActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<ConnectionTestActivity> create(Provider<ApiService> apiServiceProvider) {
    return new ConnectionTestActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(ConnectionTestActivity instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  /**
   * The annotation names the field being set; the static method lets a component inject without
   * creating an injector instance.
   */
  @InjectedFieldSignature("com.obrazo.ui.activities.ConnectionTestActivity.apiService")
  public static void injectApiService(ConnectionTestActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
