/*
 * Exposes ApplicationModule.provideSharedPreferences as a Factory of PreferencesWrapper. The
 * method takes no dependencies, so get goes straight through provideInstance to the null-checked
 * module call. A new call is made on every get, because no result is stored here.
 */
package com.sellero.driver.injection.modules;

import com.sellero.driver.PreferencesWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSharedPreferencesFactory implements Factory<PreferencesWrapper> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSharedPreferencesFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public PreferencesWrapper get() {
    return provideInstance(module);
  }

  public static PreferencesWrapper provideInstance(ApplicationModule module) {
    return proxyProvideSharedPreferences(module);
  }

  public static ApplicationModule_ProvideSharedPreferencesFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideSharedPreferencesFactory(module);
  }

  public static PreferencesWrapper proxyProvideSharedPreferences(
      ApplicationModule instance) {
    // If the module returns null, checkNotNull throws a NullPointerException with this message
    // instead of returning it.
    return Preconditions.checkNotNull(instance.provideSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
