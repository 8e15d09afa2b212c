/*
 * Adds a Channel header when the request lacks one, sends it, and turns each failure into an
 * IOException carrying a Constants error text or a fixed message. Both network exceptions and
 * non-2xx responses end up thrown, so callers only ever receive successful responses.
 */
package com.sellero.driver.network

import com.sellero.driver.Constants
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Interceptor for network requests that require a session, excluding the authenticate / authorize
 * endpoints.
 */
class AuthorizationInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // A Channel header already present, such as one set by an earlier interceptor, is left
        // untouched.
        if(request.headers().values("Channel").isEmpty()){
            request = request.newBuilder()
                .addHeader("Channel", Constants.CHANNEL)
                .build()
        }

        val response: Response
        try {
            response = chain.proceed(request)
        }catch(e: Exception) {
            when(e){
                is UnknownHostException -> throw  IOException(Constants.NO_INTERNET_ERROR)
                is ConnectException -> throw IOException(Constants.FAILED_TO_CONNECT)
                is SocketTimeoutException -> throw IOException(Constants.FAILED_TO_CONNECT)
                else -> throw IOException(Constants.UNEXPECTED_ERROR)
            }
        }
        if(!response.isSuccessful) {
            // The body is closed before throwing so that the connection is released.
            response.body()?.close()
            when(response.code()) {
                in 500..599 -> throw IOException(Constants.UNREACHABLE_ERROR)
                // A 404 is reported the same way as a 5xx, while any other status, such as a 401,
                // gets the authorization-code message.
                404 -> throw IOException(Constants.UNREACHABLE_ERROR)
                else -> throw IOException("Invalid authorization code")
            }
        }

        return response
    }
}
