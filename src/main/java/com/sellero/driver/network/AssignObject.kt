/*
 * Request body for the assign call, sending the vehicle identifier as vehicle_string.
 */
package com.sellero.driver.network

import com.squareup.moshi.Json

data class AssignObject constructor(@field:Json(name = "vehicle_string") val vehicleIdentifier: String)
