/*
 * Sets ContactActivity's apiService field: injectMembers asks the held Provider for an ApiService
 * on each call and writes it through injectApiService.
 */
package com.obrazo.ui.activities;

import com.obrazo.networking.ApiService;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import javax.inject.Provider;

public final class ContactActivity_MembersInjector implements MembersInjector<ContactActivity> {
  private final Provider<ApiService> apiServiceProvider;

  public ContactActivity_MembersInjector(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  public static MembersInjector<ContactActivity> create(Provider<ApiService> apiServiceProvider) {
    return new ContactActivity_MembersInjector(apiServiceProvider);
  }

  @Override
  public void injectMembers(ContactActivity instance) {
    injectApiService(instance, apiServiceProvider.get());
  }

  /**
   * Assigns the field directly, so apiService must stay non-private in ContactActivity; callers
   * can also pass an instance they already hold.
   */
  @InjectedFieldSignature("com.obrazo.ui.activities.ContactActivity.apiService")
  public static void injectApiService(ContactActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }
}
