/*
 * Request body holding the phone number, which Moshi writes as phone_number.
 */
package com.sellero.driver.network

import com.squareup.moshi.Json

class AuthenticationRequest constructor(@field:Json(name = "phone_number")private val phoneNumber: String)
