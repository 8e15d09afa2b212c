/*
 * A Driver record that Moshi fills from the first_name, last_name and phone_number keys; the id
 * stays private.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

data class Driver(
    @field:Json(name = "first_name")
    val firstName: String,

    @field:Json(name = "last_name")
    val lastName: String,

    @field:Json(name = "phone_number")
    val phoneNumber: String,

    private val id: Int)
