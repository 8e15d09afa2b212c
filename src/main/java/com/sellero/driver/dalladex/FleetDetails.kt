/*
 * Immutable record of fleet and driver identifiers; regionId defaults to 1 when it is not given.
 */
package com.sellero.driver.dalladex

data class FleetDetails(
        val orgCode: String,
        val driverName: String,
        val deviceId: String,
        val vehicleId: String,
        val regionId: Byte = 1
)
