/*
 * Callback the presenter uses to start calibration with a fetched key.
 */
package com.sellero.driver.dalladex

interface CameraInstallerView {
    fun startCalibrating(lmApiKey: String)
}
