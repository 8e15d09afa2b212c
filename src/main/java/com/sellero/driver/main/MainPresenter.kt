/*
 * Binds a MainView: it restores the last tab, listens on the shared RxBus for navigation, update
 * and unauthorized events, and, when the local message store is empty, fetches recent message
 * history from the server into the DAO. Each bind adds one bus subscription to disposables, and
 * onUnbind clears it. onNavigate saves the tab that onBind later restores. onNotificationReceived
 * re-reads the session to sync the assigned vehicle and latest DVIR, and tells the driver when the
 * vehicle changed.
 */
package com.sellero.driver.main

import com.sellero.driver.Constants
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.Presenter
import com.sellero.driver.SchedulerProvider
import com.sellero.driver.Spriggan
import com.sellero.driver.toIso8601
import com.sellero.driver.bus.NavigateToAssignEvent
import com.sellero.driver.bus.NavigateToDVIREvent
import com.sellero.driver.bus.RxBus
import com.sellero.driver.bus.UpdateViewEvent
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.entities.Session
import com.sellero.driver.network.MessageService
import com.sellero.driver.network.SessionService
import com.sellero.driver.network.UnauthorizedEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.launch
import retrofit2.Response
import timber.log.Timber

class MainPresenter @Inject constructor(
        val preferences: PreferencesWrapper,
        private val sessionService: SessionService,
        val messageService: MessageService,
        val dao: DatabaseAccessObject,
        val schedulerProvider: SchedulerProvider
) : Presenter<MainView>() {

    /**
     * Holds the bus subscription; clear() on unbind disposes it but keeps the container usable for
     * the next bind.
     */
    var disposables = CompositeDisposable()

    override fun onBind() {
        // Restores the tab stored by onNavigate before any asynchronous work starts.
        view()?.goto(preferences.mostRecentTab)
        launch {
            disposables.add(RxBus.BUS
                    .observeOn(schedulerProvider.ui())
                    .subscribe(Consumer {
                        when (it) {
                            is NavigateToAssignEvent -> view()?.navigateToAssign()
                            is NavigateToDVIREvent -> view()?.navigateToDVIR()
                            is UnauthorizedEvent -> {
                                // The presenter's scope: the enclosing onBind coroutine may have
                                // completed, and a child of it would never run. The login screen
                                // opens once the data and permission flag are reset, so it no
                                // longer finds the expired user.
                                this@MainPresenter.launch {
                                    dao.clear()
                                    preferences.hasDallaDexPermission = false
                                    view()?.closeWithError("Your session has expired, please log in")
                                }
                            }
                            is UpdateViewEvent -> view()?.updateView()
                        }

                    }, Consumer {
                        // Stream errors are only logged; under Rx rules an error ends the
                        // subscription, so no further events arrive until the next bind.
                        Timber.e(it, it.message)
                    }))
            // Fetch message history only when none is stored locally
            val historicalMessages = dao.getAllMessages()
            // Even one stored message skips the network fetch entirely.
            if (historicalMessages.isNotEmpty()) return@launch
            val transaction = Spriggan.transactionStart("getMessagesOnBindMainPresenter")
            try {
                val historyResponse = messageService.getMessages(getHistoricalLimit().toIso8601()).await()
                if (!historyResponse.isSuccessful) {
                    // Non-success responses become exceptions, so the catch below cancels the
                    // transaction instead of stopping it.
                    throw Exception("${historyResponse.code()}: ${historyResponse.message()}")
                }
                // Stopped before the write, so the timed transaction covers only the network call.
                Spriggan.transactionStop(transaction)
                dao.putMessages(historyResponse.body()!!)
            } catch (e: Exception) {
                Spriggan.transactionCancel(transaction, e.message)
                Timber.e(e)
            }
        }
    }

    override fun onUnbind() {
        // Stops bus events from reaching a view that is no longer bound.
        disposables.clear()
    }

    fun onNavigate(tab: Int) {
        preferences.mostRecentTab = tab
    }

    fun onNotificationReceived() {
        launch {
            val sessionResponse: Response<Session>
            try {
                sessionResponse = sessionService.getSession().await()
                // A failed response or a session without a vehicle ends here silently, leaving
                // local data and the view unchanged.
                if (!sessionResponse.isSuccessful) return@launch
                val session = sessionResponse.body()!!
                val currentVehicle = dao.getAssignedVehicle()
                val assignedVehicle = session.vehicle ?: return@launch
                // A missing current vehicle counts as a reassignment: with none stored and a
                // session vehicle id of 7, isReassignment is true and the dialog shows.
                val isReassignment = assignedVehicle.id != currentVehicle?.id
                dao.assignVehicle(assignedVehicle)
                // Only written when the session carries a DVIR; otherwise no DVIR write happens.
                session.latestDvir?.let { dao.putDvir(it) }
                if (isReassignment) view()?.showDialog("You were remotely assigned to ${assignedVehicle.label}")
                view()?.updateView()
            } catch (e: Exception) {
                // Network and parsing failures are only logged; the view is not told.
                Timber.e(e, e.message)
            }
        }
    }

    fun getHistoricalLimit(): Date {
        // Counts back whole days from now; for example, 7 days subtracts 604,800,000 ms from the
        // current time.
        return Date(Date().time - TimeUnit.DAYS.toMillis(Constants.MESSAGE_HISTORY_DAYS))
    }


    companion object {}
}
