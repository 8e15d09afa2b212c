/*
 * Declares what an implementing view provides: an empty state from three resource ids, showing a
 * Dvir, Vehicle or SSID history, and starting the dvir, certification or assignment steps;
 * showDvir may throw IOException.
 */
package com.sellero.driver.dvir

import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Ssid
import com.sellero.driver.entities.Vehicle
import java.io.IOException

interface DvirView {
    fun displayNoDvir(iconRes: Int, headerRes: Int, messageRes: Int)
    @Throws(IOException::class)
    fun showDvir(dvir: Dvir)
    fun showVehicle(vehicle: Vehicle)
    fun showDallaDex()
    fun prepareSsidHistory(ssidHistory: List<Ssid>)
    fun onMonitorInitialized()
    fun startDvir()
    fun startCertification()
    fun forceAssignment()
}
