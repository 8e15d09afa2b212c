/*
 * Assembles a Retrofit by resolving an OkHttpClient and a Moshi from their providers and passing
 * both to NetworkModule.provideInstallerRetrofit. get forwards the stored providers to the static
 * provideInstance. provideInstance resolves both dependencies and calls the proxy method, which
 * null-checks the module result. Each get resolves the providers and runs the module method again,
 * since nothing is cached here.
 */
package com.sellero.driver.injection.modules;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideInstallerRetrofitFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  public NetworkModule_ProvideInstallerRetrofitFactory(NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public Retrofit get() {
    return provideInstance(module, okHttpClientProvider, moshiProvider);
  }

  public static Retrofit provideInstance(NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    // The OkHttpClient is resolved before the Moshi because arguments are evaluated left to right;
    // each provider is asked once per call.
    return proxyProvideInstallerRetrofit(module, okHttpClientProvider.get(), moshiProvider.get());
  }

  public static NetworkModule_ProvideInstallerRetrofitFactory create(NetworkModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Moshi> moshiProvider) {
    return new NetworkModule_ProvideInstallerRetrofitFactory(module, okHttpClientProvider, moshiProvider);
  }

  public static Retrofit proxyProvideInstallerRetrofit(NetworkModule instance,
      OkHttpClient retrofitClient, Moshi moshi) {
    // The client arrives in a parameter named retrofitClient and is passed unchanged to the
    // module. A null Retrofit throws a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideInstallerRetrofit(retrofitClient, moshi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
