package com.sellero.driver.notifications

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.sellero.driver.DriverApplication
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.network.RegistrationService

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Firebase IID Service
 * Receives refreshed Firebase instance ID tokens and registers them with the server.
 * Notifications are then received in the [NotificationService] class
 */
class FIIDService : FirebaseInstanceIdService() {

    // Fields are lateinit as the compiler is unable to detect
    // when these fields have been instantiated outside of this class
    @Inject lateinit var dao: DatabaseAccessObject
    @Inject lateinit var service: RegistrationService

    init {
        // Injected at construction, so service is set before onTokenRefresh can use it.
        DriverApplication.component().inject(this)
    }

    override fun onTokenRefresh() {
        val fcmToken = FirebaseInstanceId.getInstance().token

        // A null token means none is available yet, so nothing is sent.
        if (fcmToken != null) {
            GlobalScope.launch {
                sendRegistrationToServer(FCMToken(fcmToken))
            }
        }
    }

    // Sending the token to the server
    suspend fun sendRegistrationToServer(token: FCMToken) {
        // Launches on IO and returns at once, so callers cannot await completion; failures are
        // only logged, never retried.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = service.registerNotifications(token).await()
                if (!response.isSuccessful) {
                    // Thrown so non-success codes reach the same log as network errors.
                    throw Exception("${response.code()}: ${response.message()}")
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    companion object {
        private val TAG = FIIDService::class.java.simpleName
    }
}
