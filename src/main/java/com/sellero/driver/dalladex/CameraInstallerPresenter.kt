/*
 * Reads the stored key in a coroutine and hands it to the attached view's startCalibrating, using
 * an empty string when none is stored.
 */
package com.sellero.driver.dalladex

import com.sellero.driver.Presenter
import com.sellero.driver.data.DatabaseAccessObject

import javax.inject.Inject

import kotlinx.coroutines.launch

class CameraInstallerPresenter @Inject constructor(private val dao: DatabaseAccessObject): Presenter<CameraInstallerView>() {

    fun onCameraSelected() {
        launch {
            view()?.startCalibrating(
                dao.getLmApiKey() ?: ""
            )
        }
    }

}
