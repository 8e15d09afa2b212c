/*
 * Shortens an SSID to everything through its first underscore plus its last five characters.
 */
package com.sellero.driver.entities

data class Ssid(val ssid: String = "") {
    fun getPrettySsid(): String {
        return "${ssid.substring(0..ssid.indexOf('_'))}${ssid.substring(ssid.lastIndex - 4..ssid.lastIndex)}"
    }

    companion object
}
