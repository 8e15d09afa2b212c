/*
 * Builds the application's object graph from three modules and hands out shared instances:
 * preferences, schedulers, the DAO, a context-backed monitor and several HTTP service interfaces.
 * Construction goes through Builder, which requires the application and DAO modules and falls back
 * to a default NetworkModule. initialize then wires every binding as a memoized provider that
 * refers to its dependencies' providers. Nothing is built during wiring: each accessor's first get
 * creates the object and whatever it depends on, and later calls return the same instance. Three
 * separate Retrofit stacks share one Moshi: a plain one for login, one whose client carries the
 * DAO-backed authentication interceptor for most services, and one with its own client for the
 * installer service.
 */
package com.sellero.driver.injection.components;

import android.content.Context;

import com.sellero.driver.PreferencesWrapper;
import com.sellero.driver.SchedulerProvider;
import com.sellero.driver.data.DatabaseAccessObject;
import com.sellero.driver.injection.modules.ApplicationModule;
import com.sellero.driver.injection.modules.ApplicationModule_ProvideContextFactory;
import com.sellero.driver.injection.modules.ApplicationModule_ProvideDriverMonitorFactory;
import com.sellero.driver.injection.modules.ApplicationModule_ProvideSchedulerProviderFactory;
import com.sellero.driver.injection.modules.ApplicationModule_ProvideSharedPreferencesFactory;
import com.sellero.driver.injection.modules.DaoModule;
import com.sellero.driver.injection.modules.DaoModule_DaoProviderFactory;
import com.sellero.driver.injection.modules.NetworkModule;
import com.sellero.driver.injection.modules.NetworkModule_ProvideDriverServiceFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideDvirServiceFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideInstallerOkHttpClientFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideInstallerRetrofitFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideInstallerServiceFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideLoginServiceFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideMessageServiceFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideMoshiFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideOkHttpClientFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideReauthOkHttpClientFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideReauthRetrofitFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideRegistrationServiceFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideRetrofitFactory;
import com.sellero.driver.injection.modules.NetworkModule_ProvideSessionServiceFactory;
import com.sellero.driver.dalladex.Monitor;
import com.sellero.driver.network.AuthenticationInterceptor_Factory;
import com.sellero.driver.network.AuthenticationService;
import com.sellero.driver.network.DriverService;
import com.sellero.driver.network.DvirService;
import com.sellero.driver.network.InstallerService;
import com.sellero.driver.network.MessageService;
import com.sellero.driver.network.RegistrationService;
import com.sellero.driver.network.SessionService;
import com.sellero.driver.notifications.FIIDService;
import com.sellero.driver.notifications.FIIDService_MembersInjector;
import com.squareup.moshi.Moshi;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<PreferencesWrapper> provideSharedPreferencesProvider;

  private Provider<SchedulerProvider> provideSchedulerProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Moshi> provideMoshiProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<AuthenticationService> provideLoginServiceProvider;

  private Provider<DatabaseAccessObject> daoProvider;

  /**
   * Kept as the concrete factory and not wrapped in DoubleCheck, so it is not cached here. Its
   * only consumer is the reauth client binding in initialize, which is cached.
   */
  private AuthenticationInterceptor_Factory authenticationInterceptorProvider;

  private Provider<OkHttpClient> provideReauthOkHttpClientProvider;

  private Provider<Retrofit> provideReauthRetrofitProvider;

  private Provider<SessionService> provideSessionServiceProvider;

  private Provider<DvirService> provideDvirServiceProvider;

  private Provider<DriverService> provideDriverServiceProvider;

  private Provider<MessageService> provideMessageServiceProvider;

  private Provider<OkHttpClient> provideInstallerOkHttpClientProvider;

  private Provider<Retrofit> provideInstallerRetrofitProvider;

  private Provider<InstallerService> provideInstallerServiceProvider;

  private Provider<RegistrationService> provideRegistrationServiceProvider;

  private Provider<Context> provideContextProvider;

  private Provider<Monitor> provideDriverMonitorProvider;

  /**
   * Private, so instances come only from Builder.build, which has already checked or defaulted
   * every module before initialize reads them.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory receives the provider fields it depends on as they stand at that
   * moment, so a dependency must be assigned above its consumer or the factory would capture null.
   * For example, the Retrofit binding takes the OkHttp and Moshi providers assigned just before
   * it.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck.provider memoizes its delegate, so each binding is created on the first get and
    // the same instance is returned afterwards for this component.
    this.provideSharedPreferencesProvider = DoubleCheck.provider(ApplicationModule_ProvideSharedPreferencesFactory.create(builder.applicationModule));
    this.provideSchedulerProvider = DoubleCheck.provider(ApplicationModule_ProvideSchedulerProviderFactory.create(builder.applicationModule));
    this.provideOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(builder.networkModule));
    this.provideMoshiProvider = DoubleCheck.provider(NetworkModule_ProvideMoshiFactory.create(builder.networkModule));
    // Plain stack: the OkHttp client from the line above plus the shared Moshi, used only by the
    // login service on the next line.
    this.provideRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitFactory.create(builder.networkModule, provideOkHttpClientProvider, provideMoshiProvider));
    this.provideLoginServiceProvider = DoubleCheck.provider(NetworkModule_ProvideLoginServiceFactory.create(builder.networkModule, provideRetrofitProvider));
    this.daoProvider = DoubleCheck.provider(DaoModule_DaoProviderFactory.create(builder.daoModule));
    this.authenticationInterceptorProvider = AuthenticationInterceptor_Factory.create(daoProvider);
    // The reauth client is built with the authentication interceptor, which is given the DAO
    // provider. Session, DVIR, driver, message and registration services all go through the
    // Retrofit made from this client.
    this.provideReauthOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideReauthOkHttpClientFactory.create(builder.networkModule, authenticationInterceptorProvider));
    this.provideReauthRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideReauthRetrofitFactory.create(builder.networkModule, provideReauthOkHttpClientProvider, provideMoshiProvider));
    this.provideSessionServiceProvider = DoubleCheck.provider(NetworkModule_ProvideSessionServiceFactory.create(builder.networkModule, provideReauthRetrofitProvider));
    this.provideDvirServiceProvider = DoubleCheck.provider(NetworkModule_ProvideDvirServiceFactory.create(builder.networkModule, provideReauthRetrofitProvider));
    this.provideDriverServiceProvider = DoubleCheck.provider(NetworkModule_ProvideDriverServiceFactory.create(builder.networkModule, provideReauthRetrofitProvider));
    this.provideMessageServiceProvider = DoubleCheck.provider(NetworkModule_ProvideMessageServiceFactory.create(builder.networkModule, provideReauthRetrofitProvider));
    // Installer stack: its own OkHttp client built from the network module alone, still reusing
    // the shared Moshi.
    this.provideInstallerOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideInstallerOkHttpClientFactory.create(builder.networkModule));
    this.provideInstallerRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideInstallerRetrofitFactory.create(builder.networkModule, provideInstallerOkHttpClientProvider, provideMoshiProvider));
    this.provideInstallerServiceProvider = DoubleCheck.provider(NetworkModule_ProvideInstallerServiceFactory.create(builder.networkModule, provideInstallerRetrofitProvider));
    this.provideRegistrationServiceProvider = DoubleCheck.provider(NetworkModule_ProvideRegistrationServiceFactory.create(builder.networkModule, provideReauthRetrofitProvider));
    this.provideContextProvider = DoubleCheck.provider(ApplicationModule_ProvideContextFactory.create(builder.applicationModule));
    // The monitor is wired to the cached providers, so it receives the same PreferencesWrapper
    // that sharedPreferences() returns, plus the cached Context.
    this.provideDriverMonitorProvider = DoubleCheck.provider(ApplicationModule_ProvideDriverMonitorFactory.create(builder.applicationModule, provideContextProvider, provideSharedPreferencesProvider));
  }

  @Override
  public PreferencesWrapper sharedPreferences() {
    // Each accessor calls get on a memoized provider: the first call builds the object and its
    // dependency chain, and later calls return that same object.
    return provideSharedPreferencesProvider.get();
  }

  @Override
  public SchedulerProvider schedulerProvider() {
    return provideSchedulerProvider.get();
  }

  @Override
  public AuthenticationService loginService() {
    return provideLoginServiceProvider.get();
  }

  @Override
  public SessionService sessionService() {
    return provideSessionServiceProvider.get();
  }

  @Override
  public DvirService dvirService() {
    return provideDvirServiceProvider.get();
  }

  @Override
  public DriverService driverService() {
    return provideDriverServiceProvider.get();
  }

  @Override
  public MessageService messageService() {
    return provideMessageServiceProvider.get();
  }

  @Override
  public InstallerService installerService() {
    return provideInstallerServiceProvider.get();
  }

  @Override
  public DatabaseAccessObject dao() {
    return daoProvider.get();
  }

  @Override
  public RegistrationService registrationService() {
    // Registration uses the interceptor-backed Retrofit, not the installer one, and this is the
    // same instance that gets injected into FIIDService.
    return provideRegistrationServiceProvider.get();
  }

  @Override
  public Monitor driverMonitor() {
    return provideDriverMonitorProvider.get();
  }

  /**
   * Fills the fields of an existing FIIDService in place; the service itself is not created here.
   */
  @Override
  public void inject(FIIDService service) {
    injectFIIDService(service);
  }

  /**
   * Sets the registration service and DAO from the cached providers, so the FIIDService shares
   * those instances with every other consumer of this component. Returns the instance it was
   * given.
   */
  private FIIDService injectFIIDService(FIIDService instance) {
    FIIDService_MembersInjector.injectService(instance, provideRegistrationServiceProvider.get());
    FIIDService_MembersInjector.injectDao(instance, daoProvider.get());
    return instance;
  }

  /**
   * Collects the modules before construction; each setter rejects null through
   * Preconditions.checkNotNull and returns this for chaining.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private NetworkModule networkModule;

    private DaoModule daoModule;

    private Builder() {
    }

    /**
     * ApplicationModule and DaoModule are mandatory and throw IllegalStateException when missing;
     * NetworkModule is created with its no-argument constructor when unset. Each call produces a
     * separate component with its own cached instances.
     */
    public ApplicationComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (daoModule == null) {
        throw new IllegalStateException(DaoModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    /**
     * Needed only to replace the default NetworkModule that build would otherwise create.
     */
    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    public Builder daoModule(DaoModule daoModule) {
      this.daoModule = Preconditions.checkNotNull(daoModule);
      return this;
    }
  }
}
