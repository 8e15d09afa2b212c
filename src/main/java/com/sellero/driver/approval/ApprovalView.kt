/*
 * Callbacks the approval presenter drives: showing the vehicle and DVIR, toggling loading,
 * reporting errors, and moving to repairs or a new DVIR.
 */
package com.sellero.driver.approval

import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Vehicle
import java.io.IOException

interface ApprovalView {

    @Throws(IOException::class)
    fun showDvir(dvir: Dvir)

    fun showVehicle(vehicle: Vehicle)

    fun showLoading(loading: Boolean)

    fun startRepairs()

    fun startDvir()

    fun showCriticalDialog(message: String)
}
