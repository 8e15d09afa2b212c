package com.sellero.driver.dvir

import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.Presenter
import com.sellero.driver.R
import com.sellero.driver.Spriggan
import com.sellero.driver.dalladex.Monitor
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.network.SessionService
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * DVIR overview: shows the assigned vehicle and its latest DVIR, decides where the start button
 * leads and starts camera monitoring for the assigned vehicle.
 */
class DvirPresenter @Inject constructor(
        private val dao: DatabaseAccessObject,
        private val sessionService: SessionService,
        private val preferences: PreferencesWrapper,
        private val monitor: Monitor
) : Presenter<DvirView>() {

    override fun onBind() {
        launch { showStoredState() }
    }

    /**
     * Fetches the session again, stores its vehicle and latest DVIR, then shows them.
     */
    fun onRefreshRequired() {
        launch {
            val s = Spriggan.transactionStart("GetSessionService", "Context", "RefreshDvir")
            try {
                val response = sessionService.getSession().await()
                if (!response.isSuccessful) throw Exception("${response.code()}: ${response.message()}")
                Spriggan.transactionStop(s)
                val session = response.body()!!
                session.vehicle?.let { dao.assignVehicle(it) } ?: dao.unassignVehicle()
                dao.putDvir(session.latestDvir)
            } catch (e: Exception) {
                Spriggan.transactionCancel(s, e.message)
                Timber.e(e)
            }
            showStoredState()
        }
    }

    /**
     * Without a vehicle the driver is sent to assignment. A DVIR that is neither approved nor a
     * safe pre-trip is certified (approved, or its defects repaired) before the next one starts.
     */
    fun onStartDvirButtonClicked() {
        launch {
            if (dao.getAssignedVehicle() == null) {
                view()?.forceAssignment()
                return@launch
            }
            val dvir = dao.getMostRecentDvir()
            if (dvir != null && dvir.approvedDate == null && !(dvir.isPreTrip && dvir.isSafe)) {
                view()?.startCertification()
            } else {
                view()?.startDvir()
            }
        }
    }

    /**
     * Points the monitor at the assigned vehicle's camera and starts a new monitoring trip.
     */
    fun startMonitoring() {
        launch {
            monitor.properties = monitor.properties.copy(apiKey = dao.getLmApiKey() ?: "")
            dao.getAssignedVehicle()?.let { monitor.wifiSsid = it.getCameraSsid() }
            monitor.startMonitoring(dao.getUser()?.phoneNumber ?: "", UUID.randomUUID().toString())
        }
    }

    private suspend fun showStoredState() {
        val vehicle = dao.getAssignedVehicle()
        if (vehicle == null) {
            view()?.displayNoDvir(R.drawable.ic_sellero_logo, R.string.dvir_no_vehicle_header,
                    R.string.dvir_no_vehicle_message)
        } else {
            view()?.showVehicle(vehicle)
            dao.getMostRecentDvir()?.let { view()?.showDvir(it) }
                    ?: view()?.displayNoDvir(R.drawable.ic_sellero_logo, R.string.dvir_no_inspection,
                            R.string.dvir_no_inspection_message)
        }
        if (preferences.hasDallaDexPermission) {
            monitor.properties = monitor.properties.copy(apiKey = dao.getLmApiKey() ?: "")
            view()?.showDallaDex()
            view()?.prepareSsidHistory(dao.getAllSsids())
            view()?.onMonitorInitialized()
        }
    }
}
