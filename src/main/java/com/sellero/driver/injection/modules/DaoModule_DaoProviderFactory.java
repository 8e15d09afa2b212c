/*
 * Wraps DaoModule.daoProvider as a Factory of DatabaseAccessObject. get, provideInstance and the
 * proxy method form one chain that ends in a null-checked module call. That call runs on every
 * get.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.data.DatabaseAccessObject;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DaoModule_DaoProviderFactory implements Factory<DatabaseAccessObject> {
  private final DaoModule module;

  public DaoModule_DaoProviderFactory(DaoModule module) {
    this.module = module;
  }

  @Override
  public DatabaseAccessObject get() {
    return provideInstance(module);
  }

  public static DatabaseAccessObject provideInstance(DaoModule module) {
    return proxyDaoProvider(module);
  }

  public static DaoModule_DaoProviderFactory create(DaoModule module) {
    return new DaoModule_DaoProviderFactory(module);
  }

  public static DatabaseAccessObject proxyDaoProvider(DaoModule instance) {
    // A null DAO causes a NullPointerException here rather than being handed to callers.
    return Preconditions.checkNotNull(instance.daoProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
