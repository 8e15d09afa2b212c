package com.sellero.driver.entities

import com.squareup.moshi.Json

class Session {
    @Json(name = "session_token")
    private var token: String? = null

    @Json(name = "account_id")
    private var accountId: String? = null
    var vehicle: Vehicle? = null
        private set
    private var driver: Driver? = null
    @Json(name = "latest_dvir")
    var latestDvir: Dvir? = null
        private set
    var preferences: List<String>? = null
        private set
    @Json(name = "LMKey")
    var lmKey: String? = null
        private set

    fun getUser(): User {
        // Throws if driver or accountId was never set; a missing token becomes an empty string,
        // and the id is always 0.
        return User(0, driver!!.firstName, driver!!.lastName, driver!!.phoneNumber, token ?: "", accountId!!)
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Session
                && token == other.token
                && vehicle == other.vehicle
                && driver == other.driver
                && latestDvir == other.latestDvir
                && preferences == other.preferences
                && lmKey == other.lmKey
                && accountId == other.accountId
    }

    /**
     * Uses the same seven fields that equals compares, so equal sessions hash alike; keep both
     * lists in step.
     */
    override fun hashCode(): Int {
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
        // Prints the session token and LMKey in full.
        return "Session(token=$token, vehicle=$vehicle, driver=$driver, latestDvir=$latestDvir, preferences=$preferences, lmKey=$lmKey, accountId=$accountId)"
    }
}
