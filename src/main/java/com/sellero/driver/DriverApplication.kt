/*
 * Starts up the process. It registers the notification channel on Android 8 and up, starts Mint
 * reporting through Spriggan, and then builds the Dagger application component. The rest of the
 * app reads that component through the static component() accessor.
 */
package com.sellero.driver

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.sellero.driver.injection.components.ApplicationComponent
import com.sellero.driver.injection.components.DaggerApplicationComponent
import com.sellero.driver.injection.modules.ApplicationModule
import com.sellero.driver.injection.modules.DaoModule
import com.sellero.driver.injection.modules.NetworkModule

class DriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // NotificationService posts on this channel; from Android 8 a notification on a channel
        // that does not exist is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                    getString(R.string.notification_channel_id), getString(R.string.nav_messages),
                    NotificationManager.IMPORTANCE_HIGH))
        }

        // Building a MintSprig starts the Mint session in its init block, so reporting begins at
        // this point.
        Spriggan.bundle(MintSprig(this))

        applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(ApplicationModule(this))
                .networkModule(NetworkModule())
                .daoModule(DaoModule(this))
                .build()
    }

    companion object {
        /**
         * Set only in onCreate, so calling component() before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var applicationComponent: ApplicationComponent

        fun component(): ApplicationComponent {
            return applicationComponent
        }
    }

}
