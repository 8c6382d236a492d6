/*
 * Dagger members injector for ScoreFragment: injectMembers pulls an ApiService from the provider
 * on each call and writes it straight into the fragment's apiService field, so that field must
 * stay visible to this same-package class. create is the static factory, and injectApiService can
 * also set the field on its own.
 */
package com.obrazo.ui.fragments;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class ScoreFragment_MembersInjector implements MembersInjector<ScoreFragment> {
  private final Provider<ApiService> apiServiceProvider;

  public ScoreFragment_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<ScoreFragment> create(Provider<ApiService> apiServiceProvider) {
    return new ScoreFragment_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(ScoreFragment instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  @InjectedFieldSignature("com.obrazo.ui.fragments.ScoreFragment.apiService")
  public static void injectApiService(ScoreFragment instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
