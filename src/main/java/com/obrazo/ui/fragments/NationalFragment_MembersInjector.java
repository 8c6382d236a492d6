/*
 * Sets NationalFragment's apiService field from a Provider. create() wraps the provider,
 * injectMembers asks it for an ApiService and injectApiService writes the field directly.
 */
package com.obrazo.ui.fragments;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class NationalFragment_MembersInjector implements MembersInjector<NationalFragment> {
  private final Provider<ApiService> apiServiceProvider;

  public NationalFragment_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<NationalFragment> create(
      Provider<ApiService> apiServiceProvider) {
    return new NationalFragment_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(NationalFragment instance) {
    // The provider is asked again on each injection; whether it returns a shared instance is up to
    // the provider.
    injectApiService(instance, apiServiceProvider.get());
  }

  @InjectedFieldSignature("com.obrazo.ui.fragments.NationalFragment.apiService")
  public static void injectApiService(NationalFragment instance, ApiService apiService) {
    // A direct field write, which works because apiService is package-private and this class is in
    // the same package.
    instance.apiService = apiService;
  }
}
