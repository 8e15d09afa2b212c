/*
 * Retrofit endpoint that fetches an InstallerDallaDexKeyResponse, passing the integer argument as
 * the installer_id query parameter.
 */
package com.sellero.driver.network

import com.sellero.driver.entities.InstallerDallaDexKeyResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface InstallerService {
    @GET("installer_lm_key")
    fun getDallaDexKey(@Query("installer_id") key: Int): Deferred<Response<InstallerDallaDexKeyResponse>>
}
