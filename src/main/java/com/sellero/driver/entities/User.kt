/*
 * Holds a user's name, phone, token, organization id and optional vehicle, all mutable with
 * defaults.
 */
package com.sellero.driver.entities

data class User(
    var id: Int = 0,
    var firstName: String = "",
    var lastName: String = "",
    var phoneNumber: String = "",
    var token: String = "",
    var orgId: String = "",
    var vehicle: Vehicle? = null
) {
    fun getFullName(): String {
        return "$firstName $lastName"
    }
}
