/*
 * Callback through which the presenter hands the screen its SSID list.
 */
package com.sellero.driver.dalladex

import com.sellero.driver.entities.Ssid

interface CameraSettingsView {
    fun prepareSsidHistory(ssids: List<Ssid>)
}
