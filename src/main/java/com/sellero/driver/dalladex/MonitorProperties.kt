/*
 * Holds the settings for one monitor session as an immutable data class, with a companion factory
 * that supplies a default for every field. The two integer modes stay private and are exposed only
 * as byte values.
 */
package com.sellero.driver.dalladex

import com.sellero.driver.R

data class MonitorProperties(
        val apiKey: String,
        private val functionMode: Int,
        val timeZoneSetting: Int,
        val setForegroundFlag: Boolean,
        val foregroundIcon: Int,
        val notificationTitle: String,
        val notificationText: String,
        val fleetDetails: FleetDetails,
        private val dataTransferMode: Int
) {
    companion object {
        fun default() = MonitorProperties(
                apiKey = "",
                functionMode = 7,
                timeZoneSetting = 0,
                setForegroundFlag = true,
                foregroundIcon = R.drawable.ic_camera_camera_24dp,
                notificationTitle = "Camera is connected",
                notificationText = "Return to app to disconnect",
                fleetDetails = FleetDetails(
                        "org",
                        "driver",
                        "device",
                        "vehicle"
                ),
                dataTransferMode = 2
        )
    }

    /**
     * toByte keeps only the low eight bits, so 7 stays 7 but 200 becomes -56 and 256 becomes 0.
     */
    val funcModeByte = functionMode.toByte()
    val dataXferByte = dataTransferMode.toByte()
}
