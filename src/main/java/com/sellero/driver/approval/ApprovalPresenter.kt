/*
 * Shows the assigned vehicle and latest DVIR when bound, and handles approval of that DVIR.
 * Approving a defect-free DVIR stamps the date and driver, sends it to the service and saves it
 * locally only after success. It then fetches and stores defect codes before starting a new DVIR.
 * Each network call is wrapped in a Spriggan transaction that is stopped on success or cancelled
 * with the error message, and any failure shows a dialog and clears loading.
 */
package com.sellero.driver.approval

import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Vehicle
import com.sellero.driver.network.DvirService
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class ApprovalPresenter @Inject constructor(
    private val dao: DatabaseAccessObject,
    private val service: DvirService
) : Presenter<ApprovalView>() {

    override fun onBind() {
        launch {
            dao.getAssignedVehicle()?.let {
                view()?.showVehicle(it)
            }

            dao.getMostRecentDvir()?.let {
                view()?.showDvir(it)
            }
        }
    }

    fun onApproveButtonClicked() = launch {
        dao.getMostRecentDvir()?.run {
            // A DVIR with defects goes to repairs; only one without defects is approved.
            if (hasDefects) view()?.startRepairs() else approveDvir()
        }
    }

    private fun approveDvir() {
        view()?.showLoading(true)

        launch {
            var dvir = dao.getMostRecentDvir() ?: return@launch
            dvir.apply {
                approvedDate = Date()
                // Falls back to a fixed name when no user or name is stored.
                approvedBy = dao.getUser()?.getFullName() ?: "Unknown Driver"
            }

            //Track the approval request as a Spriggan transaction
            val s = Spriggan.transactionStart("ApproveDvirService", "Context", "DvirApproval")

            try {
                service.approveDvir(dvir.id, dvir).await().run {
                    if (!isSuccessful) {
                        // A non-success response becomes an exception, such as "500: Server
                        // Error", so it takes the same cancel-and-dialog path as a network
                        // failure.
                        throw Exception("${code()}: ${message()}")
                    }
                }
                Spriggan.transactionStop(s)

                // Saved locally only after the server has accepted it.
                dao.putDvir(dvir)
                getDefectCodes()

            } catch (e: Exception) {
                Spriggan.transactionCancel(s, e.message)
                view()?.showCriticalDialog("The approval could not be completed")
                view()?.showLoading(false)
                Timber.e(e)
            }
        }
    }

    private fun getDefectCodes() {
        launch {

            val s = Spriggan.transactionStart(
                "GetDefectCodesService", "Context",
                "PreloadDefectCodes"
            )

            try {
                val defectCodes = service.getDefectCodes().await().run {
                    if (!isSuccessful) {
                        throw Exception("${code()}: ${message()}")
                    }
                    Spriggan.transactionStop(s)
                    // A missing body throws here and is handled by the catch below.
                    body()!!
                }

                dao.putDefectCodes(defectCodes)
                view()?.startDvir()
            } catch (e: Exception) {
                Spriggan.transactionCancel(s, e.message)
                view()?.showCriticalDialog("There was a network connection problem")
                view()?.showLoading(false)
                Timber.e(e)
            }
        }
    }
}
