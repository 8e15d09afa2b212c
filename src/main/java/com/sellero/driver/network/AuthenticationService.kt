package com.sellero.driver.network

import com.sellero.driver.entities.AuthCode
import com.sellero.driver.entities.Session
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Two-step sign-in: authenticate texts a code to the number, then authorize exchanges that code
 * for a Session. authenticate returns the raw body, so callers check only its status.
 */
interface AuthenticationService {
    /**
     * Endpoint 1 of 2.
     * Request sending a text to the phone number provided.
     * @param request Body containing phone number entered by the user.
     * @return Deserialized response of type [ResponseBody].
     */
    @POST("authenticate")
    @Headers("Content-Type: application/json")
    fun authenticate(@Body request: AuthenticationRequest): Deferred<Response<ResponseBody>>

    /**
     * Endpoint 2 of 2.
     * Authorize user with the code that was sent in the text message.
     * @param authCode Body containing authorization code entered by the user
     * @return Deserialized response of type [Session].
     */
    @POST("authorize")
    fun authorize(@Body authCode: AuthCode): Deferred<Response<Session>>
}
