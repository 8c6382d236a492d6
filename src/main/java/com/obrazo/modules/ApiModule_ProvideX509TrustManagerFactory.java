/*
 * Supplies an X509TrustManager to the Dagger graph by calling the module's createTrustManager.
 * Both the instance get() and the static provideX509TrustManager use that same path. A null result
 * throws a NullPointerException with the given message, so null is never injected.
 */
package com.obrazo.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.net.ssl.X509TrustManager;

public final class ApiModule_ProvideX509TrustManagerFactory implements Factory<X509TrustManager> {
  private final ApiModule module;

  public ApiModule_ProvideX509TrustManagerFactory(ApiModule module) {
    this.module = module;
  }

  @Override
  public X509TrustManager get() {
    return provideX509TrustManager(module);
  }

  public static ApiModule_ProvideX509TrustManagerFactory create(ApiModule module) {
    return new ApiModule_ProvideX509TrustManagerFactory(module);
  }

  public static X509TrustManager provideX509TrustManager(ApiModule instance) {
    // The static form lets generated components call the provider directly, without holding a
    // factory instance.
    return Preconditions.checkNotNull(instance.createTrustManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
