/*
 * Retrofit interface fetching the current Session from the session endpoint as an awaitable
 * Deferred.
 */
package com.sellero.driver.network

import com.sellero.driver.entities.Session

import kotlinx.coroutines.Deferred

import retrofit2.Response
import retrofit2.http.GET

interface SessionService {

    @GET("session")
    fun getSession(): Deferred<Response<Session>>
}
