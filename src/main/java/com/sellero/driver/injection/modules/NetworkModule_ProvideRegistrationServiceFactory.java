/*
 * Creates a RegistrationService by resolving a Retrofit from retrofitProvider and passing it to
 * NetworkModule.provideRegistrationService. get delegates to provideInstance, which fetches the
 * Retrofit and calls the proxy method. The proxy method null-checks the service the module
 * returns. Nothing is stored in this class, so every get calls the module method again.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.RegistrationService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideRegistrationServiceFactory implements Factory<RegistrationService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideRegistrationServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RegistrationService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static RegistrationService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // The provider is resolved on each call, so any sharing of the Retrofit follows that
    // provider's scoping.
    return proxyProvideRegistrationService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideRegistrationServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideRegistrationServiceFactory(module, retrofitProvider);
  }

  public static RegistrationService proxyProvideRegistrationService(NetworkModule instance,
      Retrofit retrofit) {
    // checkNotNull throws a NullPointerException with this message when the module returns null.
    return Preconditions.checkNotNull(instance.provideRegistrationService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
