/*
 * Screen for camera settings: tapping the calibrate row either warns that monitoring is running
 * or, when it is not, has the presenter load the monitor's API key and then runs a permission
 * check before opening CameraCalibrationActivity. The permission path ends in
 * showCameraInstruction. It gets there directly when listOfPermissionsToAcquire returns nothing,
 * or through onRequestPermissionsResult once a request under code 10291 comes back with no denial.
 * The Wi-Fi switch writes the same transfer mode to both the stored preferences and the monitor.
 * The injected fields can only be used after the Dagger inject call in onCreate.
 */
package com.sellero.driver.dalladex

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.sellero.driver.DriverApplication
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.R
import com.sellero.driver.dvir.SsidAdapter
import com.sellero.driver.entities.Ssid
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.listOfPermissionsToAcquire
import javax.inject.Inject

class CameraSettingsActivity : AppCompatActivity(), CameraSettingsView {
    @Inject
    lateinit var prefs: PreferencesWrapper

    @Inject
    lateinit var driverMonitor: Monitor

    @Inject
    lateinit var presenter: CameraSettingsPresenter

    /**
     * Receives the SSID list whenever the presenter calls prepareSsidHistory.
     */
    private val ssidAdapter = SsidAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_settings)
        DaggerViewComponent.builder().applicationComponent(DriverApplication.component()).build().inject(this)

        val toolbar = findViewById<Toolbar>(R.id.cameraSetupToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        findViewById<ConstraintLayout>(R.id.cameraCalibrateConstraintLayout).setOnClickListener {
            // A running monitor gets a confirmation dialog first; only its positive button stops
            // monitoring and opens calibration.
            if (driverMonitor.currentState == MonitorState.Monitoring) {
                showCalibrateCameraWarningDialog()
            } else {
                // prepareMonitor only launches coroutine work, so the API key update is not
                // awaited before the permission check goes on.
                presenter.prepareMonitor()
                checkAndRequestPermissions()
            }
        }

        findViewById<Switch>(R.id.cameraCalibrateWifiSwitch).apply {
            // Checked only when the stored mode is exactly 0; any other stored value shows as
            // unchecked.
            isChecked = prefs.lmXferMode == 0

            // A click listener on a Switch fires after the toggle, so isChecked already holds the
            // new state: checked stores and applies 0, unchecked stores and applies 2.
            setOnClickListener {
                if (this@CameraSettingsActivity.findViewById<Switch>(R.id.cameraCalibrateWifiSwitch).isChecked) {
                    prefs.lmXferMode = 0
                    driverMonitor.setNetworkMode(0)
                } else {
                    prefs.lmXferMode = 2
                    driverMonitor.setNetworkMode(2)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called from CameraSettingsPresenter.onBind with the SSIDs read from the database.
     */
    override fun prepareSsidHistory(ssids: List<Ssid>) {
        ssidAdapter.updateSsids(ssids)
    }

    private fun showCalibrateCameraWarningDialog() {
        val dialog = Dialog(this, 0)
        dialog.setContentView(R.layout.dialog_camera_controls)
        // The dialog width is 85% of the screen, so a 1080 px wide screen gives 918 px; Math.max
        // keeps this over the window's MATCH_PARENT (-1) or WRAP_CONTENT (-2) values.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = Math.max(layoutParams.width, width)
        dialog.window!!.attributes = layoutParams
        dialog.findViewById<TextView>(R.id.cameraControlDialogTitleView).text = getString(R.string.calibrate_camera_warning_title)
        dialog.findViewById<TextView>(R.id.cameraControlDialogMessageTextView).text = getString(R.string.calibrate_camera_warning_message)
        dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).text = getString(R.string.cancel)
        dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).text = getString(R.string.calibrate_camera)
        dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).setOnClickListener {
            dialog.dismiss()
            // Monitoring is stopped before CameraCalibrationActivity is started.
            driverMonitor.stopMonitoring()
            startActivity(Intent(dialog.context, CameraCalibrationActivity::class.java))
        }
        dialog.show()
    }

    /**
     * Show message dialog for first time camera users
     */
    private fun showCameraInstruction() {
        // The flag is cleared on both branches, so after the first visit later taps go straight to
        // calibration with no dialog.
        when (prefs.isFirstTimeCameraSetup) {
            true -> {
                prefs.isFirstTimeCameraSetup = false

                val dialog = Dialog(this, 0)
                dialog.setContentView(R.layout.dialog_camera_controls)
                val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
                val layoutParams = dialog.window!!.attributes
                layoutParams.width = Math.max(layoutParams.width, width)
                dialog.window!!.attributes = layoutParams
                dialog.findViewById<TextView>(R.id.cameraControlDialogTitleView).text = getString(R.string.camera_dialog_title)
                dialog.findViewById<TextView>(R.id.cameraControlDialogMessageTextView).text = getString(R.string.camera_dialog_message)
                // Only the positive button is shown; cancelling the dialog with back or an outside
                // tap dismisses it without starting calibration.
                dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).visibility = View.GONE
                dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).text = getString(R.string.ok)

                dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).setOnClickListener {
                    dialog.dismiss()
                    startActivity(Intent(dialog.context, CameraCalibrationActivity::class.java))
                }
                dialog.show()
            }
            else -> {
                prefs.isFirstTimeCameraSetup = false
                startActivity(Intent(this, CameraCalibrationActivity::class.java))
            }
        }
    }

    /**
     * Check permissions before starting camera calibration activity
     */
    private fun checkAndRequestPermissions() {
        // Adding REQUEST_IGNORE_BATTERY_OPTIMIZATIONS with + gives a four-element array, which is
        // spread into the vararg call below.
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET) +
                Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        val deniedPermissions = listOfPermissionsToAcquire(*permissions)

        if (deniedPermissions.isNotEmpty()) {
            // The request code must match the 10291 branch in onRequestPermissionsResult, or the
            // result goes to super and calibration never starts.
            ActivityCompat.requestPermissions(this, deniedPermissions, 10291)
        } else {
            showCameraInstruction()
        }
    } // checkAndRequestPermissions

    /**
     * Response for requested permissions
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty grantResults, which Android delivers when a request is interrupted, has no
            // denial and so still reaches showCameraInstruction.
            10291 -> {
                // A single denial stops calibration from starting.
                if (grantResults.contains(PackageManager.PERMISSION_DENIED)) return else showCameraInstruction()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}// CameraSettingsActivity
