/*
 * Runs camera calibration for the Wi-Fi camera chosen on the installer screen. It titles the
 * screen with the Monitor's current SSID, gives the preview surface to the Monitor, and stops
 * calibrating when the user confirms or presses back. The activity listens for camera events only
 * between onStart and onStop, so the progress bar is hidden on connection only while the screen is
 * visible.
 */
package com.sellero.driver.dalladex

import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.injection.components.DaggerViewComponent

import javax.inject.Inject

import timber.log.Timber

class CameraCalibrationActivity : AppCompatActivity(), Monitor.CameraEventListener {

    @Inject
    lateinit var driverMonitor: Monitor

    override fun onCameraConnected() {
        findViewById<ProgressBar>(R.id.cameraCalibrationProgressBar).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.camera_calibration)
        // Injection must run before the next line reads driverMonitor, since reading an unset
        // lateinit field throws.
        DaggerViewComponent.builder()
            .applicationComponent(DriverApplication.component())
            .build()
            .inject(this)
        Timber.d("/Monitor SSID: ${driverMonitor.wifiSsid.ssid}")

        val surfaceView = findViewById<SurfaceView>(R.id.cameraCalibrationSurface)
        val title = findViewById<TextView>(R.id.cameraCalibrateTitleTextView)
        title.text = getString(R.string.calibrate_camera_title, driverMonitor.wifiSsid.ssid)

        driverMonitor.startCalibrating(surfaceView)

        val confirmButton = findViewById<Button>(R.id.cameraCalibrationConfirmButton)
        confirmButton.setOnClickListener {
            driverMonitor.stopCalibrating()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        driverMonitor.addCameraEventListener(this)
    }

    override fun onStop() {
        driverMonitor.removeCameraEventListener(this)
        super.onStop()
    }

    override fun onBackPressed() {
        driverMonitor.stopCalibrating()
        super.onBackPressed()
    }
}
