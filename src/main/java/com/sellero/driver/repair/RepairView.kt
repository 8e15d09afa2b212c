/*
 * Screen callbacks the repair presenter drives; updateHeader defaults to the incomplete colour.
 */
package com.sellero.driver.repair

import com.sellero.driver.entities.Defect

interface RepairView {

    fun updateHeader(complete: Boolean = false)
    fun showDefects(defects: List<Defect>)
    fun showLoading()
    fun showError(error: String)
    fun startDvir()
}
