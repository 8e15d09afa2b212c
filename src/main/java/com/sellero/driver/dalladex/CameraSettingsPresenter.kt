/*
 * Presenter for the camera settings screen: on bind it loads the stored SSIDs into the view, and
 * prepareMonitor copies the stored API key into the monitor's properties.
 */
package com.sellero.driver.dalladex

import com.sellero.driver.Presenter
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.network.SessionService
import javax.inject.Inject
import kotlinx.coroutines.launch

class CameraSettingsPresenter @Inject constructor(private val dao: DatabaseAccessObject,
                                                  private val service: SessionService,
                                                  private val monitor: Monitor) : Presenter<CameraSettingsView>() {
    override fun onBind() {
        launch {
            // view() is checked inside the coroutine, so nothing is pushed if the view is gone by
            // the time the query runs.
            view()?.let { view ->
                view.prepareSsidHistory(dao.getAllSsids())
            }
        }
    }

    fun prepareMonitor() {
        launch {
            // The properties are replaced with a copy that changes only apiKey; a null key from
            // the database is stored as an empty string.
            monitor.properties = monitor.properties.copy(apiKey = dao.getLmApiKey() ?: "")
        }
    }
}
