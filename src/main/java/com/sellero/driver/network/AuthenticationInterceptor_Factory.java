package com.sellero.driver.network;

import com.sellero.driver.data.DatabaseAccessObject;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a new AuthenticationInterceptor on every get(); nothing is cached here.
 */
public final class AuthenticationInterceptor_Factory implements Factory<AuthenticationInterceptor> {
  private final Provider<DatabaseAccessObject> daoProvider;

  public AuthenticationInterceptor_Factory(Provider<DatabaseAccessObject> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public AuthenticationInterceptor get() {
    // Each call pulls a DAO from the provider again, so the DAO's scope decides whether instances
    // share it.
    return provideInstance(daoProvider);
  }

  /**
   * Static so callers holding only a provider can build an interceptor without a factory instance.
   */
  public static AuthenticationInterceptor provideInstance(
      Provider<DatabaseAccessObject> daoProvider) {
    return new AuthenticationInterceptor(daoProvider.get());
  }

  public static AuthenticationInterceptor_Factory create(
      Provider<DatabaseAccessObject> daoProvider) {
    return new AuthenticationInterceptor_Factory(daoProvider);
  }
}
