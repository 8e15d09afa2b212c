/*
 * Builds a DriverService by taking a Retrofit from retrofitProvider and passing it to
 * NetworkModule.provideDriverService. get delegates to the static provideInstance, which resolves
 * the Retrofit and calls the null-checking proxy method. No instance is kept here, so each get
 * asks the provider again and calls the module method again.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.DriverService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideDriverServiceFactory implements Factory<DriverService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideDriverServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DriverService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static DriverService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // The provider is resolved on each call, so whatever scoping that provider applies decides
    // whether the same Retrofit is reused.
    return proxyProvideDriverService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideDriverServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideDriverServiceFactory(module, retrofitProvider);
  }

  public static DriverService proxyProvideDriverService(NetworkModule instance,
      Retrofit retrofit) {
    // checkNotNull throws a NullPointerException with this message if provideDriverService returns
    // null.
    return Preconditions.checkNotNull(instance.provideDriverService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
