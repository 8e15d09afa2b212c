/*
 * Handles incoming Firebase push messages for the app. After onCreate injects preferences through
 * a view component, onMessageReceived ignores messages without data. It turns action messages, and
 * messages arriving while MessageController is the current screen, into broadcasts. Otherwise it
 * shows a high-priority alert with a random id, plus a group summary notification on Android N and
 * later. The current screen is kept in a companion-object field that other code updates through
 * setCurrentActivity.
 */
package com.sellero.driver.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.bluelinelabs.conductor.Controller
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sellero.driver.DriverApplication
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.R
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.message.MessageController

import java.util.Calendar
import java.util.Random

import javax.inject.Inject

/**
 * NotificationService
 * Acts on incoming push notifications
 */

class NotificationService : FirebaseMessagingService() {

    // Fields are lateinit as the compiler is unable to detect
    // when these fields have been instantiated outside of this class
    @Inject lateinit var preferences: PreferencesWrapper

    override fun onCreate() {
        super.onCreate()
        // Injection must happen before onMessageReceived reads preferences, otherwise the lateinit
        // property throws on first access.
        val component = DaggerViewComponent
            .builder()
            .applicationComponent(DriverApplication.component())
            .build()
        component.inject(this)
    }

    /**
     * This method is called whenever a push notification is received
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Notification-only messages with an empty data map are dropped without any UI.
        if (remoteMessage.data.isNotEmpty()) {
            if (remoteMessage.data["action"] != null) {
                // Messages carrying an action are only forwarded as a broadcast
                sendBroadcast(Intent("com.sellero.driver.intent.FIREBASE_NOTIFICATION_INTENT"))
            } else if (currentActivity == MessageController::class.java) {
                // The message screen is showing, so it is only notified by a broadcast
                sendBroadcast(Intent("com.sellero.driver.intent.MESSAGE_NOTIFICATION_INTENT"))
            } else {
                // Records tab index 1 as the most recent tab before the alert is shown.
                preferences.mostRecentTab = 1
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val pushNotificationBuilder =
                    NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                        .setContentTitle(remoteMessage.data["title"])
                        .setContentText(remoteMessage.data["body"])
                // Group alert behavior is only set from Android N onward; with GROUP_ALERT_SUMMARY
                // only the summary, not each child, makes sound or vibration.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    pushNotificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                }
                // The timestamp shown on the alert is the moment the message was handled.
                val now = Calendar.getInstance()
                // Tapping opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT means every
                // alert shares one PendingIntent, updated in place.
                val pushNotification =
                    pushNotificationBuilder.setWhen(now.timeInMillis)
                        .setSmallIcon(R.drawable.ic_sellero_logo)
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(remoteMessage.data["body"])
                        ).setShowWhen(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(
                            Notification.DEFAULT_ALL
                        )
                        .setAutoCancel(true)
                        .setGroup("message_group")
                        .setContentIntent(
                            PendingIntent.getActivity(
                                this, 0, Intent(
                                    this,
                                    com.sellero.driver.main.MainActivity::class.java
                                ), PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                        .build()
                // A fresh random id keeps earlier alerts from being replaced by this one.
                notificationManager.notify(getAlertNotificationId(), pushNotification)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val icon =
                        BitmapFactory.decodeResource(getResources(), R.drawable.ic_sellero_logo)
                    // The summary uses a fixed id, so each new message replaces the same summary
                    // instead of stacking another.
                    val NOTIFICATION_ID_SUMMARY = 12488659

                    notificationManager.notify(
                        NOTIFICATION_ID_SUMMARY,
                        NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                            .setContentTitle("Messages")
                            .setWhen(0)
                            .setSmallIcon(R.drawable.ic_sellero_logo)
                            .setLargeIcon(icon)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setGroup("message_group").setGroupSummary(true)
                            .build()
                    )
                }
            }
        }
    }

    // Random id for each alert notification
    private val random = Random()
    private val randUpperBound = 9999999
    private val randLowerBound = 1000000
    private fun getAlertNotificationId(): Int {
        // nextInt(9999999 - 1000000) returns 0..8999998, so ids range from 1000000 to 9999998.
        return random.nextInt(randUpperBound - randLowerBound) + randLowerBound
    }

    // Static variable to store the active controller
    companion object {
        /**
         * Shared across the process and compared by class in onMessageReceived; it starts as null,
         * so no screen suppresses alerts.
         */
        private var currentActivity: Class<out Controller>? = null

        /**
         * Passing null or any other controller class makes later messages show alerts again
         * instead of the message broadcast.
         */
        fun setCurrentActivity(activity: Class<out Controller>?) {
            currentActivity = activity
        }
    }
}
