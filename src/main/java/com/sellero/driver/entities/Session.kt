/*
 * Models a session that Moshi reads, mapping each annotated JSON key onto a field, with the token,
 * account id and driver kept private. getUser turns it into a User, and equals, hashCode and
 * toString all cover the same seven fields.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

class Session {
    @field:Json(name = "session_token")
    private var token: String? = null

    @field:Json(name = "account_id")
    private var accountId: String? = null
    val vehicle: Vehicle? = null
    private var driver: Driver? = null
    @field:Json(name = "latest_dvir")
    val latestDvir: Dvir? = null
    var preferences: List<String>? = null
        private set
    @field:Json(name = "LMKey")
    val lmKey: String? = null

    fun getUser(): User {
        // Throws NullPointerException if driver or accountId is null. A null token becomes an
        // empty string, and the id is always 0.
        return User(0, driver!!.firstName, driver!!.lastName, driver!!.phoneNumber, token ?: "", accountId!!)
    }

    override fun equals(other: Any?): Boolean {
        // Because && binds tighter than ||, an identical reference returns true at once. Otherwise
        // other must be a Session whose seven fields all match.
        return this === other || other is Session
                && token == other.token
                && vehicle == other.vehicle
                && driver == other.driver
                && latestDvir == other.latestDvir
                && preferences == other.preferences
                && lmKey == other.lmKey
                && accountId == other.accountId
    }

    override fun hashCode(): Int {
        // Folds the fields in with multiplier 31, counting null as 0.
        var result = token?.hashCode() ?: 0
        result = 31 * result + (vehicle?.hashCode() ?: 0)
        result = 31 * result + (driver?.hashCode() ?: 0)
        result = 31 * result + (latestDvir?.hashCode() ?: 0)
        result = 31 * result + (preferences?.hashCode() ?: 0)
        result = 31 * result + (lmKey?.hashCode() ?: 0)
        result = 31 * result + (accountId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Session(token=$token, vehicle=$vehicle, driver=$driver, latestDvir=$latestDvir, preferences=$preferences, lmKey=$lmKey, accountId=$accountId)"
    }
}
