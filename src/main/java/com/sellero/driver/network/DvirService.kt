/*
 * Retrofit endpoints for defect codes and DVIR records; createDvir posts a new Dvir and gets one
 * back.
 */
package com.sellero.driver.network

import com.sellero.driver.entities.DefectCode
import com.sellero.driver.entities.Dvir
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface DvirService {
    @GET("defect_codes")
    fun getDefectCodes(): Deferred<Response<List<DefectCode>>>

    @POST("dvirs")
    @Headers("Content-Type: application/json")
    fun createDvir(@Body dvir: Dvir): Deferred<Response<Dvir>>

    /**
     * updateDvir and approveDvir post to the same dvirs/{dvir_id} path with the same body type, so
     * the requests have an identical shape and only the Dvir contents can tell them apart.
     */
    @POST("dvirs/{dvir_id}")
    @Headers("Content-Type: application/json")
    fun updateDvir(@Path("dvir_id") id: String, @Body dvir: Dvir): Deferred<Response<ResponseBody>>

    @POST("dvirs/{dvir_id}")
    @Headers("Content-Type: application/json")
    fun approveDvir(@Path("dvir_id") id: String, @Body dvir: Dvir): Deferred<Response<ResponseBody>>
}
