/*
 * Builds an OkHttpClient from an AuthenticationInterceptor resolved through interceptorProvider,
 * using NetworkModule.provideReauthOkHttpClient. get forwards the module and provider to
 * provideInstance, which resolves the interceptor and calls the proxy method. The proxy method
 * null-checks the client the module returns. No client is cached here, so each get resolves the
 * interceptor and builds through the module again.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.AuthenticationInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideReauthOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  private final Provider<AuthenticationInterceptor> interceptorProvider;

  public NetworkModule_ProvideReauthOkHttpClientFactory(NetworkModule module,
      Provider<AuthenticationInterceptor> interceptorProvider) {
    this.module = module;
    this.interceptorProvider = interceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, interceptorProvider);
  }

  public static OkHttpClient provideInstance(NetworkModule module,
      Provider<AuthenticationInterceptor> interceptorProvider) {
    // interceptorProvider.get runs once per call, so reuse of one interceptor depends on that
    // provider's scoping.
    return proxyProvideReauthOkHttpClient(module, interceptorProvider.get());
  }

  public static NetworkModule_ProvideReauthOkHttpClientFactory create(NetworkModule module,
      Provider<AuthenticationInterceptor> interceptorProvider) {
    return new NetworkModule_ProvideReauthOkHttpClientFactory(module, interceptorProvider);
  }

  public static OkHttpClient proxyProvideReauthOkHttpClient(NetworkModule instance,
      AuthenticationInterceptor interceptor) {
    // The interceptor is passed unchanged to the module. A null client triggers a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideReauthOkHttpClient(interceptor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
