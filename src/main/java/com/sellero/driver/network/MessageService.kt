/*
 * Retrofit endpoints that post a list of messages and fetch messages, passing the since argument
 * as a query string; both return message lists.
 */
package com.sellero.driver.network

import com.sellero.driver.entities.Message
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MessageService {
    @POST("messages")
    fun sendMessages(@Body messages: List<Message>): Deferred<Response<List<Message>>>

    @GET("messages")
    fun getMessages(@Query("since") since: String): Deferred<Response<List<Message>>>
}
