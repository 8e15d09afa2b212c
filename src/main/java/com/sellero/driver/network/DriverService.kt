/*
 * Retrofit endpoints for driver stats and for assigning or unassigning the driver; assign sends an
 * AssignObject and returns a Session, while unassign takes no body.
 */
package com.sellero.driver.network

import com.sellero.driver.entities.DriverStatsResponse
import com.sellero.driver.entities.Session
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DriverService {

    @GET("driverstats")
    fun getDriverStats(): Deferred<Response<DriverStatsResponse>>

    @POST("assign")
    fun assignDriver(@Body assignObject: AssignObject): Deferred<Response<Session>>

    @POST("unassign")
    fun unassignDriver(): Deferred<Response<ResponseBody>>
}
