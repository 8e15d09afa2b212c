/*
 * Supplies a Monitor to the Dagger graph by pulling a Context and a PreferencesWrapper from their
 * providers and passing both to ApplicationModule.provideDriverMonitor. get hands the stored
 * module and providers to the static provideInstance. provideInstance resolves the two
 * dependencies and calls proxyProvideDriverMonitor, where the module method runs and its result is
 * null-checked. Nothing is cached in this class, so every get call runs the module method again.
 */
package com.sellero.driver.injection.modules;

import android.content.Context;

import com.sellero.driver.PreferencesWrapper;
import com.sellero.driver.dalladex.Monitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideDriverMonitorFactory implements Factory<Monitor> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesWrapper> prefsProvider;

  public ApplicationModule_ProvideDriverMonitorFactory(ApplicationModule module,
      Provider<Context> contextProvider, Provider<PreferencesWrapper> prefsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public Monitor get() {
    return provideInstance(module, contextProvider, prefsProvider);
  }

  public static Monitor provideInstance(ApplicationModule module,
      Provider<Context> contextProvider, Provider<PreferencesWrapper> prefsProvider) {
    // Java evaluates arguments left to right, so the Context provider's get runs before the
    // preferences provider's get, once each per call.
    return proxyProvideDriverMonitor(module, contextProvider.get(), prefsProvider.get());
  }

  public static ApplicationModule_ProvideDriverMonitorFactory create(ApplicationModule module,
      Provider<Context> contextProvider, Provider<PreferencesWrapper> prefsProvider) {
    return new ApplicationModule_ProvideDriverMonitorFactory(module, contextProvider, prefsProvider);
  }

  public static Monitor proxyProvideDriverMonitor(ApplicationModule instance, Context context,
      PreferencesWrapper prefs) {
    // A null result fails here with a NullPointerException carrying this message, before a null
    // Monitor can reach an injection site.
    return Preconditions.checkNotNull(instance.provideDriverMonitor(context, prefs), "Cannot return null from a non-@Nullable @Provides method");
  }
}
