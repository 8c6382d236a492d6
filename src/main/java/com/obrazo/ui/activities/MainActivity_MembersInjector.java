/*
 * Fills MainActivity's apiService field: injectMembers takes an ApiService from the held Provider
 * on every call and hands it to injectApiService.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public MainActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<ApiService> apiServiceProvider) {
    return new MainActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  /**
   * This static setter can also be called directly with an existing instance; it assigns the
   * field, which must stay visible within this package.
   */
  @InjectedFieldSignature("com.obrazo.ui.activities.MainActivity.apiService")
  public static void injectApiService(MainActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
