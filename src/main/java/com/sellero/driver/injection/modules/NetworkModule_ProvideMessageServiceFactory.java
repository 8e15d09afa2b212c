/*
 * Provides a MessageService by taking a Retrofit from retrofitProvider and passing it to
 * NetworkModule.provideMessageService. get calls the static provideInstance, which resolves the
 * Retrofit and invokes the null-checking proxy method. Because no result is kept in this class,
 * the module method runs on every get.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.network.MessageService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideMessageServiceFactory implements Factory<MessageService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMessageServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MessageService get() {
    return provideInstance(module, retrofitProvider);
  }

  public static MessageService provideInstance(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    // The Retrofit is fetched anew on each call, so whether instances are shared depends on the
    // provider passed to create.
    return proxyProvideMessageService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideMessageServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMessageServiceFactory(module, retrofitProvider);
  }

  public static MessageService proxyProvideMessageService(NetworkModule instance,
      Retrofit retrofit) {
    // If provideMessageService returns null, a NullPointerException with this message is thrown.
    return Preconditions.checkNotNull(instance.provideMessageService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
