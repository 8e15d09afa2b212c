package com.sellero.driver.network

import com.sellero.driver.Constants
import com.sellero.driver.data.DatabaseAccessObject
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/**
 * Interceptor for authenticated endpoints. Adds 'Session', 'Channel' and 'Version' headers to request.
 */
class AuthenticationInterceptor @Inject constructor(private val dao: DatabaseAccessObject): CoroutineScope,
        Interceptor {

    /**
     * Use IO Dispatcher to run a coroutine to get the user's token and add it to the headers.
     */
    private val job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // runBlocking waits for the launched child, so every header is set before the request
        // proceeds. This blocks the calling OkHttp thread while the user is read.
        runBlocking {
            launch {
                // header() replaces any existing value, so a Session, Channel or Version header
                // set by the caller is overwritten.
                request = request.newBuilder()
                    .header("Session", getToken())
                    .header("Channel", Constants.CHANNEL)
                    .header("Version", "1.6.1")
                    .build()
            }
        }

        return chain.proceed(request)
    }

    /**
     * Get token from the saved user or return empty string.
     * @return token from User
     */
    private suspend fun getToken(): String {
        val user = dao.getUser()
        // With no saved user or no token, Session is still sent, with an empty value.
        return user?.token ?: ""
    }

}
