/*
 * Runs the vehicle-assignment screen. On bind it jumps straight to completion if the database
 * already holds an assigned vehicle, and separately loads past vehicle labels into the view. A
 * tapped history entry is copied into the input. A submitted label goes to the driver service, and
 * on success the returned vehicle and latest Dvir are stored before the view is told assignment is
 * done. View calls go through view(), and each is skipped when that returns null.
 */
package com.sellero.driver.assignment

import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.network.AssignObject
import com.sellero.driver.network.DriverService
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class AssignmentPresenter @Inject constructor(private val dao: DatabaseAccessObject,
                          private val service: DriverService
) : Presenter<AssignmentView>(), HistoryAdapter.ItemClickListener {

    override fun onBind() {
        bypassAssignment()
        launch {
            val view = view() ?: return@launch
            // The list is sorted newest first, and distinct keeps the first occurrence of each
            // label, so a reused label appears once at its most recent position; dates 3:A, 2:B,
            // 1:A give [A, B].
            val history = dao.getRecentAssignments()
                .sortedByDescending { it.date }
                .map { it.vehicleLabel }
                .distinct()
            view.setHistory(history)
        }
    }

    override fun onItemClicked(entry: String) {
        view()?.fillVehicleIdentifier(entry)
    }

    internal fun attemptAssignDriver(vehicleLabel: String) {
        launch ui@{
            // Empty input is rejected before the loading state is shown.
            if(vehicleLabel.isEmpty()) {
                view()?.showError("Please provide a vehicle name")
                return@ui
            }

            // Only space characters are stripped from both ends, so " AB 12 " becomes "AB 12";
            // tabs stay.
            val sanitizedVehicleLabel: String = vehicleLabel.trim { it == ' ' }

            view()?.showLoading(true)

            // Success stops this trace, and a failed response or a thrown exception cancels it
            // with its message.
            val assignTrace = Spriggan.transactionStart("AssignDriverService", "Context", "AssignDriver")
            try {
                val response = service.assignDriver(AssignObject(sanitizedVehicleLabel)).await()
                // A non-success status only hides loading; no error text reaches the view.
                if (!response.isSuccessful) {
                    Spriggan.transactionCancel(assignTrace, response.message())
                    response.code()
                    view()?.showLoading(false)
                    return@ui
                }
                Spriggan.transactionStop(assignTrace)
                val assignmentResponse = response.body()!!
                assignmentResponse.vehicle?.let { dao.assignVehicle(it) }
                assignmentResponse.latestDvir?.let { dao.putDvir(it) }
                view()?.onAssignmentCompleted()
            } catch (error: Exception) {
                // This also catches failures from the database writes above.
                Spriggan.transactionCancel(assignTrace, error.message)
                view()?.showLoading(false)
                view()?.showError(error.message ?: "An unknown problem occurred.")
                Timber.e(error)
            }
        }
    }

    /**
     * Runs on bind and on refresh in its own coroutine.
     */
    private fun bypassAssignment() {
        launch {
            if (dao.getAssignedVehicle() != null) {
                view()?.onAssignmentCompleted()
            }
        }
    }

    fun onRefreshRequired() {
        bypassAssignment()
    }
}
