/*
 * Builds the HTTP stack as three parallel client and Retrofit pairs, told apart by @Named
 * qualifiers: unqualified, "reauth" and "installer". All three Retrofits share the base URL, the
 * coroutine call adapter and one Moshi instance, and differ only in their OkHttp client and its
 * interceptors. Each service interface is created from one of these Retrofits, so the qualifier on
 * a provider's parameter decides which interceptors its calls pass through. Dropping a @Named on a
 * parameter quietly binds the unqualified pair instead.
 */
package com.sellero.driver.injection.modules

import com.sellero.driver.Constants
import com.sellero.driver.network.AuthenticationInterceptor
import com.sellero.driver.network.AuthenticationService
import com.sellero.driver.network.AuthorizationInterceptor
import com.sellero.driver.network.DriverService
import com.sellero.driver.network.DvirService
import com.sellero.driver.network.ISO8601DateAdapter
import com.sellero.driver.network.InstallerService
import com.sellero.driver.network.MessageNetworkAdapter
import com.sellero.driver.network.MessageService
import com.sellero.driver.network.PrettyErrorsInterceptor
import com.sellero.driver.network.RegistrationService
import com.sellero.driver.network.SessionService
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.moshi.Moshi

import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
// Safe here as we are dealing with a Dagger 2 module.
@Suppress("unused")
class NetworkModule {

    @Provides
    @Singleton
    fun provideMoshi(): Moshi {
        // Custom adapters added here are consulted before Moshi's built-in ones, and this single
        // instance backs all three converters.
        return Moshi.Builder()
                .add(ISO8601DateAdapter())
                .add(MessageNetworkAdapter())
                .build()
    }

    /**
     * This is the unqualified client. Through the unqualified Retrofit it serves
     * AuthenticationService; the other services below use the reauth or installer Retrofit.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // AuthorizationInterceptor is the only interceptor here, so this client gets neither error
        // prettifying nor reauthentication.
        builder.addInterceptor(AuthorizationInterceptor())
        return builder.build()
    }

    @Provides
    @Named("reauth")
    @Singleton
    fun provideReauthOkHttpClient(interceptor: AuthenticationInterceptor): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // OkHttp runs application interceptors in the order they are added, so
        // PrettyErrorsInterceptor wraps AuthenticationInterceptor and sees each response only
        // after that interceptor has handled it.
        builder.addInterceptor(PrettyErrorsInterceptor())
        builder.addInterceptor(interceptor)
        return builder.build()
    }

    @Provides
    @Named("installer")
    @Singleton
    fun provideInstallerOkHttpClient(): OkHttpClient {
        // This client has no interceptors, so installer calls carry no headers or error handling
        // added by interceptors.
        return OkHttpClient.Builder().build()
    }

    @Singleton
    @Provides
    fun provideRetrofit(okHttpClient: OkHttpClient, moshi: Moshi): Retrofit {
        // CoroutineCallAdapterFactory lets service methods return Deferred values, and the same
        // setup is repeated in the two named Retrofits below.
        return Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .callFactory(okHttpClient)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
    }

    @Provides
    @Named("reauth")
    @Singleton
    fun provideReauthRetrofit(
            @Named("reauth") okHttpClient: OkHttpClient,
            moshi: Moshi
    ): Retrofit {
        return Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .callFactory(okHttpClient)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
    }

    @Provides
    @Named("installer")
    @Singleton
    fun provideInstallerRetrofit(
            @Named("installer") okHttpClient: OkHttpClient,
            moshi: Moshi
    ): Retrofit {
        return Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .callFactory(okHttpClient)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
    }

    @Provides
    @Singleton
    fun provideLoginService(retrofit: Retrofit): AuthenticationService {
        return retrofit.create(AuthenticationService::class.java)
    }

    @Provides
    @Singleton
    fun provideSessionService(@Named("reauth") retrofit: Retrofit): SessionService {
        // Session, DVIR, driver, registration and message calls all go through the reauth client.
        return retrofit.create(SessionService::class.java)
    }

    @Provides
    @Singleton
    fun provideDvirService(@Named("reauth") retrofit: Retrofit): DvirService {
        return retrofit.create(DvirService::class.java)
    }

    @Provides
    @Singleton
    fun provideDriverService(@Named("reauth") retrofit: Retrofit): DriverService {
        return retrofit.create(DriverService::class.java)
    }

    @Provides
    @Singleton
    fun provideRegistrationService(@Named("reauth") retrofit: Retrofit): RegistrationService {
        return retrofit.create(RegistrationService::class.java)
    }

    @Provides
    @Singleton
    fun provideMessageService(@Named("reauth") retrofit: Retrofit): MessageService {
        return retrofit.create(MessageService::class.java)
    }

    @Provides
    @Singleton
    fun provideInstallerService(
            @Named("installer") retrofit: Retrofit
    ): InstallerService {
        // Only InstallerService uses the interceptor-free installer Retrofit.
        return retrofit.create(InstallerService::class.java)
    }
}
