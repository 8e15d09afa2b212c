/*
 * Supplies an AuthenticationService by resolving a Retrofit from retrofitProvider and passing it
 * to NetworkModule.provideLoginService. get delegates to provideInstance, which fetches the
 * Retrofit and calls the null-checking proxy method. Nothing is cached here, so each get produces
 * whatever the module method returns on that call.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.AuthenticationService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideLoginServiceFactory implements Factory<AuthenticationService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideLoginServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AuthenticationService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static AuthenticationService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // retrofitProvider.get runs once per call, so sharing of the Retrofit follows that provider's
    // scoping.
    return proxyProvideLoginService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideLoginServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideLoginServiceFactory(module, retrofitProvider);
  }

  public static AuthenticationService proxyProvideLoginService(NetworkModule instance,
      Retrofit retrofit) {
    // A null AuthenticationService from the module raises a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(instance.provideLoginService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
