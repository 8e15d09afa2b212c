package com.sellero.driver

import android.app.Application
import com.sellero.driver.injection.components.ApplicationComponent
import com.sellero.driver.injection.components.DaggerApplicationComponent
import com.sellero.driver.injection.modules.ApplicationModule
import com.sellero.driver.injection.modules.DaoModule
import com.sellero.driver.injection.modules.NetworkModule

class DriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Mint starts when MintSprig is constructed, so it is running before the component is
        // built.
        Spriggan.bundle(MintSprig(this))

        applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(ApplicationModule(this))
                .networkModule(NetworkModule())
                .daoModule(DaoModule(this))
                .build()
    }

    companion object {
        /**
         * Set in onCreate; calling component() before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var applicationComponent: ApplicationComponent

        fun component(): ApplicationComponent {
            return applicationComponent
        }
    }

}
