/*
 * Runs the driver's "me" screen. On bind it fills the view with the stored vehicle, user and
 * recent assignments, newest first, then fetches driver stats, stores their assignments and
 * redraws the list. The assign button posts a navigation event when no vehicle is stored.
 * Otherwise it checks the server session, then either unassigns or asks for a DVIR, depending on
 * the most recent DVIR. Each network call runs inside a Spriggan transaction, stopped on success
 * and cancelled with the error message on failure. All work runs in coroutines launched on the
 * presenter, and each view update is skipped whenever view() returns null.
 */
package com.sellero.driver.me

import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.bus.NavigateToAssignEvent
import com.sellero.driver.bus.NavigateToDVIREvent
import com.sellero.driver.bus.RxBus
import com.sellero.driver.bus.UpdateViewEvent
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.network.DriverService
import com.sellero.driver.network.SessionService
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class DriverMetricPresenter @Inject constructor(
    val dao: DatabaseAccessObject,
    val service: DriverService,
    val sessionService: SessionService,
    private val preferences: PreferencesWrapper
) : Presenter<DriverMetricView>() {
    /**
     * Cached data is shown first; updateDriverStats runs afterwards in the same coroutine, so
     * stats and the refreshed list appear only after the three local reads finish.
     */
    override fun onBind() {
        launch {
            view()?.updateVehicle(dao.getAssignedVehicle())
            view()?.displayDriver(dao.getUser())
            view()?.showEvents(dao.getRecentAssignments().sortedByDescending {
                it.date
            })
            updateDriverStats()
        }
    }

    /**
     * With a stored vehicle, the server session picks the path. If the session still has a
     * vehicle, unassignFunction runs. If it has none, a remote-unassign message is shown whose
     * callback clears the local vehicle. Without a stored vehicle, NavigateToAssignEvent is posted
     * instead.
     */
    fun onAssignButtonClicked() {
        launch {
            val assignedVehicle = dao.getAssignedVehicle()
            if (assignedVehicle != null) {
                // Kept as a lambda so it runs only after the session check confirms the server
                // still lists a vehicle; calling it launches its own coroutine.
                val unassignFunction = {
                    launch {
                        val dvir = dao.getMostRecentDvir()
                        // A safe pre-trip inspection must be followed by a DVIR before unassigning
                        if (dvir == null || !dvir.isPreTrip || !dvir.isSafe) {
                            val unassignTrace = Spriggan.transactionStart(
                                "UnassignDriverService",
                                "Context",
                                "MePresenter"
                            )
                            try {
                                val response = service.unassignDriver().await()
                                if (response.isSuccessful) {
                                    Spriggan.transactionStop(unassignTrace)
                                    // Local state changes only after the server confirms the
                                    // unassignment: the event is posted first, then the stored
                                    // vehicle is cleared and the view shows none.
                                    RxBus.BUS.accept(UpdateViewEvent())
                                    dao.unassignVehicle()
                                    view()?.updateVehicle(null)
                                } else {
                                    Spriggan.transactionCancel(
                                        unassignTrace,
                                        response.message()
                                    )
                                    // A fixed message is used when the response carries none.
                                    view()?.showError(
                                        response.message() ?: "There was an unexpected error."
                                    )
                                }
                            } catch (exception: Exception) {
                                Spriggan.transactionCancel(unassignTrace, exception.message)
                                view()?.showError(
                                    exception.message ?: "There was an unexpected error."
                                )
                            }
                        } else {
                            // Reached only when the latest DVIR exists and is both pre-trip and
                            // safe.
                            view()?.forceDvir()
                        }
                    }
                }
                val sessionTrace = Spriggan.transactionStart(
                    "GetSessionService",
                    "Context",
                    "MePresenter"
                )
                try {
                    val sessionResponse = sessionService.getSession().await()
                    if (sessionResponse.isSuccessful) {
                        Spriggan.transactionStop(sessionTrace)
                        val session = sessionResponse.body()!!
                        if (session.vehicle != null) {
                            unassignFunction()
                        } else {
                            view()?.showError(
                                "You have been remotely unassigned from your vehicle",
                                {
                                    // The local store is cleared in an IO coroutine on the
                                    // presenter's scope (the enclosing one has completed by now),
                                    // so the view is set to no vehicle without waiting for it.
                                    this@DriverMetricPresenter.launch(Dispatchers.IO) {
                                        dao.unassignVehicle()
                                    }
                                    view()?.updateVehicle(null)
                                }
                            )
                        }
                    } else {
                        Spriggan.transactionCancel(sessionTrace, sessionResponse.message())
                    }
                } catch (exception: Exception) {
                    Spriggan.transactionCancel(sessionTrace, exception.message)
                    Timber.e(exception)
                    view()?.showError("${exception.message ?: "Unknown Error."} Unable to Unassign")
                }
            } else {
                RxBus.BUS.accept(NavigateToAssignEvent())
            }
        }
    }

    /**
     * Clears stored data and resets the permission flag; the expression body returns the launched
     * Job, so a caller can wait for it.
     */
    fun onLogout() =
        launch {
            dao.clear()
            preferences.hasDallaDexPermission = false
        }

    /**
     * Suspending, so onBind can run it in order after its local reads. A thrown exception shows a
     * generic stats error, while an unsuccessful response only cancels the trace.
     */
    suspend fun updateDriverStats() {
        val trace = Spriggan.transactionStart(
            "GetDriverStatsService",
            "Context",
            "MePresenter"
        )
        try {
            val response = service.getDriverStats().await()
            if (response.isSuccessful) {
                Spriggan.transactionStop(trace)
                val stats = response.body()!!
                view()?.showSummary(stats.summary)
                // Events without an assignment are dropped; for example, three events where one
                // has a null assignment store two assignments.
                val assignments = stats.events.mapNotNull {
                    it.assignment
                }
                dao.putAssignments(assignments)

                // The list is re-read from the DAO rather than built from the fetched list, so the
                // view shows the stored assignments, newest first.
                view()?.showEvents(dao.getRecentAssignments().sortedByDescending {
                    it.date
                })
            } else {
                Spriggan.transactionCancel(trace, response.message())
            }
        } catch (exception: Exception) {
            Spriggan.transactionCancel(trace, exception.message)
            Timber.e(exception)
            view()?.showError(
                "There was a problem getting driving statistics"
            )
        }
    }

    fun onStartDvirClicked() {
        RxBus.BUS.accept(NavigateToDVIREvent())
    }

    /**
     * Only the vehicle is refreshed; the driver, events and summary stay as they are.
     */
    fun onRefreshRequired() {
        launch {
            view()?.updateVehicle(dao.getAssignedVehicle())
        }
    }
}
