package com.sellero.driver.dvir

import com.sellero.driver.Spriggan
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Command that is to be run when [CreateDvirPresenter] is bound to its view
 */
internal suspend fun CoroutineScope.loadDvir(presenter: CreateDvirPresenter) {

    // Both reads finish before any view update; either result may be null.
    val dvir = presenter.dao.getMostRecentDvir()
    val assignedVehicle = presenter.dao.getAssignedVehicle()
    // Only unrepaired defects carry over, and a safe pre-trip means the next inspection is
    // post-trip.
    if (dvir != null) {
        // use the most recent Dvir to populate the default defect list
        presenter.view?.populateDefects(dvir.defects.filter { !it.isRepairApproved })

        // if the last dvir was a safe preTrip, then schedule a postTrip,
        // else (the last was postTrip or was preTrip but not safe) schedule a preTrip
        presenter.view?.populateHeader(
                assignedVehicle?.label ?: "No Vehicle",
                (if (dvir.isPreTrip && dvir.isSafe) "Post-Trip" else "Pre-Trip") + " Inspection"
        )
    } else {
        // if there's no dvir found, then use an empty defect list
        presenter.view?.populateDefects(listOf())


        presenter.view?.populateHeader(
                assignedVehicle?.label ?: "No Vehicle",
                "Pre-Trip Inspection")
    }

    val s = Spriggan.transactionStart("GetDefectCodesService", "Context", "CreateDvir")

    try {
        // get defect codes from the API
        val response = presenter.service
                .getDefectCodes()
                .await()

        // An unsuccessful response is thrown so the catch cancels the transaction.
        if (!response.isSuccessful) {
            throw Exception("${response.code()}: ${response.message()}")
        }

        Spriggan.transactionStop(s)
        val defectCodes = response.body()!!
        // Only codes of type vehicle or both are shown, in their natural sort order.
        presenter.view?.populateDefectCodes(defectCodes.sorted().filter { it.codeType == "vehicle" || it.codeType == "both" })

        // use MostRecentDvir to activate proper codes
        dvir?.let {
            // Codes are activated after populateDefectCodes so the view has entries to mark; each
            // is posted to the main thread.
            dvir.defects.filter { !it.isRepairApproved }.forEach { defect ->
                launch(Dispatchers.Main) {
                    presenter.view?.activateCode(defect.defectCodeId, defect.subDefectCodeId)
                }
            }
        }
    } catch (e: Exception) {
        // On any failure the codes stay unpopulated, but defects and header are already shown.
        Spriggan.transactionCancel(s, e.message)
        Timber.e(e, "Problem getting codes")
    }

    // Set even when loading codes failed.
    presenter.startDate = Date()
}
