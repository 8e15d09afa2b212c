/*
 * Lets a driver mark defects from the most recently stored DVIR as repaired, then certify and
 * upload that DVIR. onBind loads the defects for display. onDefectClicked toggles a defect in
 * repairedDefects and recolours the header. repair() marks the chosen defects repaired, approves
 * the DVIR with the current user and sends it to the service. The DVIR is saved locally only after
 * the server accepts it, and repairedDefects holds the driver's choices in memory between these
 * calls.
 */
package com.sellero.driver.repair

import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.entities.Defect
import com.sellero.driver.network.DvirService
import javax.inject.Inject
import kotlinx.coroutines.launch

class RepairPresenter @Inject constructor(val dao: DatabaseAccessObject, val service: DvirService)
    : Presenter<RepairView>() {

    /**
     * Toggled set of defects the driver has marked; membership depends on Defect equality, and
     * repair() reads it to pick which defects to repair.
     */
    internal val repairedDefects = ArrayList<Defect>()

    override fun onBind() {
        launch {

            val dvir = dao.getMostRecentDvir()
            val defects = dvir?.defects ?: listOf()

            view()?.showDefects(defects)
            view()?.updateHeader()
        }
    }

    fun onDefectClicked(defect: Defect) : Boolean {

        // remove returns true when the defect was present, so a second click unmarks it (false);
        // otherwise add returns true. Example: click A gives true, click A again gives false.
        val repaired = if (repairedDefects.remove(defect)) {
            false
        } else {
            repairedDefects.add(defect)
        }

        launch {

            val dvir = dao.getMostRecentDvir() ?: return@launch
            val defects = dvir.defects

            // The header shows complete only when every defect of the re-read DVIR is marked; an
            // empty defect list counts as complete.
            view()?.updateHeader(repairedDefects.containsAll(defects))
        }

        return repaired
    }

    fun onCertifyRepairsClicked() = repair()

    fun repair() {

        view()?.showLoading()

        launch {

            val dvir = dao.getMostRecentDvir() ?: run {
                view()?.showError("There was a problem. Please try again.")
                return@launch
            }

            // repair defects
            dvir.defects.forEach { if (repairedDefects.contains(it)) it.repair() }

            // sign off
            val me = dao.getUser()
            dvir.approve(me)

            val trans = Spriggan.transactionStart(
                    "UpdateDvirService", "Context", "Repair")

            try {

                val response = service.updateDvir(dvir.id, dvir).await()

                // Non-success responses become exceptions, so the catch block handles them the
                // same way as network failures.
                if (!response.isSuccessful)
                    throw Exception("${response.code()}: ${response.message()}")

                Spriggan.transactionStop(trans)

                // The local copy is written only after the server accepted the update.
                dao.putDvir(dvir)
                view()?.startDvir()

            } catch (exception: Exception) {

                Spriggan.transactionCancel(trans, exception.message)

                view()?.showError("There was a problem. Please ensure network " +
                        "connectivity and try again.")
            }
        }
    }
}
