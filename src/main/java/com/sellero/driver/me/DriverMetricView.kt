/*
 * This is the contract the presenter uses to drive the metrics screen. It pushes data and raises
 * dialogs, and showError's action defaults to doing nothing.
 */
package com.sellero.driver.me

import com.sellero.driver.entities.Assignment
import com.sellero.driver.entities.Summary
import com.sellero.driver.entities.User
import com.sellero.driver.entities.Vehicle

interface DriverMetricView {
    fun showError(message: String, action: () -> Unit = {})

    fun updateVehicle(vehicle: Vehicle?)

    fun displayDriver(user: User?)

    fun showSummary(summary: Summary)

    fun showEvents(events: List<Assignment>)

    fun forceDvir()
}
