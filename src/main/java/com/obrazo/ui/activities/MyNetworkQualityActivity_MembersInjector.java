/*
 * Injects MyNetworkQualityActivity's apiService: create wraps a Provider in a new injector, and
 * each injectMembers call pulls an ApiService from that Provider and stores it through the static
 * injectApiService.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class MyNetworkQualityActivity_MembersInjector implements MembersInjector<MyNetworkQualityActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public MyNetworkQualityActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<MyNetworkQualityActivity> create(
      Provider<ApiService> apiServiceProvider) {
    return new MyNetworkQualityActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(MyNetworkQualityActivity instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  /**
   * A plain field assignment with no checks, so a null argument leaves the field null.
   */
  @InjectedFieldSignature("com.obrazo.ui.activities.MyNetworkQualityActivity.apiService")
  public static void injectApiService(MyNetworkQualityActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
