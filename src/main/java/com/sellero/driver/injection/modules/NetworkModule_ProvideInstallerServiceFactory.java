/*
 * Creates an InstallerService by passing the Retrofit from retrofitProvider to
 * NetworkModule.provideInstallerService. get calls provideInstance, which resolves the Retrofit
 * and hands it to the null-checking proxy method. The service is not stored, so every get calls
 * the module again.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.InstallerService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideInstallerServiceFactory implements Factory<InstallerService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideInstallerServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public InstallerService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static InstallerService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // The Retrofit provider is consulted on every call, so reuse of one Retrofit across calls
    // depends only on that provider's scoping.
    return proxyProvideInstallerService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideInstallerServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideInstallerServiceFactory(module, retrofitProvider);
  }

  public static InstallerService proxyProvideInstallerService(NetworkModule instance,
      Retrofit retrofit) {
    // checkNotNull turns a null service into a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideInstallerService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
