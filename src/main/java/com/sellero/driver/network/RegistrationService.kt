/*
 * Retrofit interface that posts the device's FCM token as the request body to
 * register_notifications; callers await the Deferred.
 */
package com.sellero.driver.network

import com.sellero.driver.notifications.FCMToken

import kotlinx.coroutines.Deferred

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RegistrationService {

    @POST("register_notifications")
    fun registerNotifications(@Body token: FCMToken): Deferred<Response<ResponseBody>>
}
