/*
 * Makes sure each request carries a Channel header and turns failed calls and non-2xx responses
 * into IOExceptions with readable messages. intercept forwards the request and sends any thrown
 * exception or unsuccessful response through determineException, which logs it and maps it by
 * status code or exception type.
 */
package com.sellero.driver.network

import android.os.Handler
import android.os.Looper

import com.sellero.driver.Constants
import com.sellero.driver.bus.RxBus
import com.squareup.moshi.Moshi

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Interceptor
import okhttp3.OkHttpException
import okhttp3.Response

import timber.log.Timber

// Adds the Channel header to requests and turns failures into readable errors
class PrettyErrorsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // If there is no channel we manually add one before continuing the request
        if (request.headers().values("Channel").isEmpty()) {
            // Requests are immutable, so a rebuilt copy replaces request; a Channel header already
            // set by the caller is left untouched.
            request = request.newBuilder().addHeader("Channel", Constants.CHANNEL).build()
        }

        val response: Response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // Anything thrown further down the chain, such as UnknownHostException, is rethrown as
            // the mapped exception instead.
            throw determineException(e)
        }

        if (!response.isSuccessful) {
            val exception = OkHttpException(response)
            throw determineException(exception)
        }

        return response
    }

    // This function determines how each response or failed request is handled
    private fun determineException(e: Exception): Exception {
        if (e is OkHttpException) {
            val moshi = Moshi.Builder().build()
            val errorJsonAdapter = moshi.adapter<Error>(Error::class.java)
            val error = try {
                // An empty or unparseable body gives a null error rather than failing the mapping.
                errorJsonAdapter.fromJson(e.response?.body()?.string() ?: "")?.error
            } catch (parseException: Exception) {
                null
            }

            Timber.e(e, "${e.code()}: $error")

            // For example 503 falls in 500..599 and becomes UNREACHABLE_ERROR; codes not listed,
            // such as 405, are rethrown as the original exception.
            return when (e.code()) {
                400 -> IOException(Constants.UNEXPECTED_ERROR)
                in 500..599, 404 -> IOException(Constants.UNREACHABLE_ERROR)
                401, 403 -> {
                    // The event is posted to the main looper, so bus subscribers receive it on the
                    // UI thread.
                    Handler(Looper.getMainLooper()).post {
                        RxBus.BUS.accept(UnauthorizedEvent())
                    }
                    IOException(Constants.SESSION_EXPIRED_ERROR)
                }
                409 -> IOException(error ?: "An unknown error occurred")
                else -> e
            }
        } else {
            Timber.e(e)
            return when (e) {
                is UnknownHostException -> IOException(Constants.NO_INTERNET_ERROR)
                is ConnectException, is SocketTimeoutException -> IOException(Constants.FAILED_TO_CONNECT)
                else -> IOException(Constants.UNEXPECTED_ERROR)
            }
        }
    }
}
