/*
 * Declares the app-wide Dagger graph, assembled from the application, DAO and network modules and
 * singleton-scoped, so each @Singleton binding is created once per component instance. The
 * provision methods are the only bindings a dependent component such as ViewComponent can reach,
 * so a binding a screen needs must be exposed here as well as provided by a module.
 */
package com.sellero.driver.injection.components

import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.SchedulerProvider
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.injection.modules.ApplicationModule
import com.sellero.driver.injection.modules.DaoModule
import com.sellero.driver.injection.modules.NetworkModule
import com.sellero.driver.dalladex.Monitor
import com.sellero.driver.network.AuthenticationService
import com.sellero.driver.network.DriverService
import com.sellero.driver.network.DvirService
import com.sellero.driver.network.InstallerService
import com.sellero.driver.network.MessageService
import com.sellero.driver.network.RegistrationService
import com.sellero.driver.network.SessionService
import com.sellero.driver.notifications.FIIDService

import dagger.Component
import javax.inject.Singleton

@Component(
        modules = [
            ApplicationModule::class,
            DaoModule::class,
            NetworkModule::class
        ]
)
@Singleton
interface ApplicationComponent {
    fun driverService(): DriverService

    fun dvirService(): DvirService

    /**
     * Returns the AuthenticationService built from the unqualified Retrofit, unlike the other
     * services, which come from the named ones.
     */
    fun loginService(): AuthenticationService

    fun sessionService(): SessionService

    fun registrationService(): RegistrationService

    fun messageService(): MessageService

    fun installerService(): InstallerService

    fun dao(): DatabaseAccessObject

    fun driverMonitor(): Monitor

    fun sharedPreferences(): PreferencesWrapper

    fun schedulerProvider(): SchedulerProvider

    fun inject(service: FIIDService)
}
