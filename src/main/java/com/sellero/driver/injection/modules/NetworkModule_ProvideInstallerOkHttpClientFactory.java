/*
 * Exposes NetworkModule.provideInstallerOkHttpClient as a Factory of OkHttpClient. The module
 * method takes no inputs, so get goes through provideInstance to the null-checked proxy call. A
 * fresh call is made on every get because no client is stored here.
 */
package com.sellero.driver.injection.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideInstallerOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  public NetworkModule_ProvideInstallerOkHttpClientFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module);
  }

  public static OkHttpClient provideInstance(NetworkModule module) {
    return proxyProvideInstallerOkHttpClient(module);
  }

  public static NetworkModule_ProvideInstallerOkHttpClientFactory create(NetworkModule module) {
    return new NetworkModule_ProvideInstallerOkHttpClientFactory(module);
  }

  public static OkHttpClient proxyProvideInstallerOkHttpClient(NetworkModule instance) {
    // If the module returns null, a NullPointerException with this message is thrown instead of a
    // null client being returned.
    return Preconditions.checkNotNull(instance.provideInstallerOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
