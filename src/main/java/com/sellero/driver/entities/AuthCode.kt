/*
 * Holds one auth code that Moshi maps to the auth_code JSON key.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

data class AuthCode(@field:Json(name = "auth_code") private val authCode: String)
