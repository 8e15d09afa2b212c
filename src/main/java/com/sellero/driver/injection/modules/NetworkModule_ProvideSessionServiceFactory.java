/*
 * Provides a SessionService by passing the Retrofit from retrofitProvider to
 * NetworkModule.provideSessionService. get calls the static provideInstance, which resolves the
 * Retrofit and hands it to the null-checking proxy method. Because this class keeps no instance,
 * every get calls the module method again.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.SessionService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideSessionServiceFactory implements Factory<SessionService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideSessionServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public SessionService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static SessionService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // retrofitProvider.get is called each time, so whether one Retrofit is reused depends on that
    // provider's scoping.
    return proxyProvideSessionService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideSessionServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideSessionServiceFactory(module, retrofitProvider);
  }

  public static SessionService proxyProvideSessionService(NetworkModule instance,
      Retrofit retrofit) {
    // A null SessionService results in a NullPointerException with this message instead of a null
    // being returned.
    return Preconditions.checkNotNull(instance.provideSessionService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
