/*
 * Supplies the application-wide singletons, built from the DriverApplication passed in: the
 * Context, the preferences wrapper, the scheduler provider and the Monitor.
 */
package com.sellero.driver.injection.modules

import android.content.Context

import com.sellero.driver.AppSchedulerProvider
import com.sellero.driver.DriverApplication
import com.sellero.driver.PreferencesImpl
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.SchedulerProvider
import com.sellero.driver.dalladex.Monitor

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class ApplicationModule(private val application: DriverApplication) {
    /**
     * Changing this name points the app at a new, empty preferences file, and previously stored
     * values are no longer read.
     */
    private val PREFERENCE_NAME = "GPSI_DRIVER_PREFERENCES"

    @Provides
    @Singleton
    fun provideContext(): Context {
        // The application itself is bound as Context, so singletons holding it do not keep any
        // activity alive.
        return application
    }

    @Provides
    @Singleton
    fun provideSharedPreferences(): PreferencesWrapper {
        val sharedPreferences =
                application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        // MODE_PRIVATE keeps the file readable only by this app.
        return PreferencesImpl(sharedPreferences)
    }

    @Provides
    @Singleton
    fun provideSchedulerProvider(): SchedulerProvider {
        return AppSchedulerProvider()
    }

    @Provides
    @Singleton
    fun provideDriverMonitor(context: Context, prefs: PreferencesWrapper): Monitor {
        return Monitor(context, prefs)
    }
}
