/*
 * Produces a DvirService by resolving a Retrofit from retrofitProvider and passing it to
 * NetworkModule.provideDvirService. get calls provideInstance, which fetches the Retrofit and
 * passes it to the null-checking proxy method. Nothing is cached in this class, so the module
 * method runs on every get.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.DvirService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideDvirServiceFactory implements Factory<DvirService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideDvirServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DvirService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static DvirService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // retrofitProvider.get runs on each call, so whether the Retrofit is shared depends on how
    // that provider is scoped.
    return proxyProvideDvirService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideDvirServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideDvirServiceFactory(module, retrofitProvider);
  }

  public static DvirService proxyProvideDvirService(NetworkModule instance, Retrofit retrofit) {
    // A null service is rejected here with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideDvirService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
