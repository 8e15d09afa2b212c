/*
 * Holds a vehicle's identity, registration and camera details as Moshi reads them. getCameraSsid
 * builds the camera's network name as an Ssid, and toString gives a short label.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

data class Vehicle (@field:Json(name = "vehicle_id") val id: String = "",
                    val label: String = "",
                    val vin: String = "",
                    val make: String = "",
                    val model: String = "",
                    val year: String = "",
                    val color: String = "",
                    val odometer: String = "",
                    @field:Json(name = "is_diagnostic") val isDiagnostic: Boolean = false,
                    @field:Json(name = "license_state") val licenseState: String = "",
                    @field:Json(name = "license_number") val licenseNumber: String = "",
                    val country: String = "",
                    @field:Json(name = "camera_id") val cameraSerial: String? = null) {
    fun getCameraSsid() : Ssid {
        // A null serial yields "RIDECAM_null". Serial "AB123456" gives "RIDECAM_AB123456", whose
        // pretty form is "RIDECAM_23456".
        return Ssid("RIDECAM_$cameraSerial")
    }

    override fun toString() : String {
        return "$year $make $model"
    }
}
