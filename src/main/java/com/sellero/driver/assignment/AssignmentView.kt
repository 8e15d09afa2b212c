/*
 * Callbacks the assignment presenter uses to show history, prefill the input, report errors,
 * toggle loading and signal completion.
 */
package com.sellero.driver.assignment

interface AssignmentView {
    fun setHistory(history: List<String>)
    fun fillVehicleIdentifier(entry: String)
    fun showError(message: String)
    fun showLoading(show: Boolean)
    fun onAssignmentCompleted()
}
