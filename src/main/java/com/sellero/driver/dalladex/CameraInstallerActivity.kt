/*
 * Finds cameras by scanning Wi-Fi for networks whose SSID contains "RIDECAM" and lets the
 * installer pick one to calibrate. If the Monitor's stored SSID already has that marker, onCreate
 * checks permissions; once all are granted, the wizard wires up the list and starts a scan. The
 * scan-results broadcast, registered only between onStart and onStop, refills the adapter and
 * shows either the list or a not-found message with a retry button. Picking an entry stores its
 * SSID on the shared Monitor and asks the presenter, which calls startCalibrating back with the
 * stored key to open the calibration screen.
 */
package com.sellero.driver.dalladex

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.listOfPermissionsToAcquire
import com.sellero.driver.dvir.SsidAdapter
import com.sellero.driver.entities.Ssid
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.login.LoginActivity

import javax.inject.Inject

class CameraInstallerActivity : AppCompatActivity(), CameraInstallerView {

    @Inject
    lateinit var presenter: CameraInstallerPresenter

    @Inject
    lateinit var driverMonitor: Monitor

    /**
     * Injection runs in the constructor, so both injected fields are set before onCreate calls
     * presenter.takeView.
     */
    init {
        DaggerViewComponent.builder()
            .applicationComponent(DriverApplication.component())
            .build()
            .inject(this)
    }

    private val ssidAdapter = SsidAdapter()

    /**
     * Each broadcast replaces the whole list with a case-sensitive substring match; for example,
     * results "RIDECAM_01", "HomeNet" and "RIDECAM_02" give two entries.
     */
    private val wifiReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ssidAdapter.updateSsids(
                wifiManager.scanResults.map { it.SSID }
                    .filter { it.contains("RIDECAM") }
                    .map { Ssid(it) }
            )
            showCameraList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.camera_installer)

        presenter.takeView(this)
        setSupportActionBar(findViewById(R.id.cameraInstallerToolbar))

        findViewById<Button>(R.id.cameraInstallerLogOutButton).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        // The permission check and wizard start only when the stored SSID already contains
        // "RIDECAM"; otherwise the screen stays in its initial layout.
        if (driverMonitor.wifiSsid.ssid.contains("RIDECAM")) {
            checkAndRequestPermissions()
        }
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    }

    override fun onStop() {
        unregisterReceiver(wifiReceiver)
        super.onStop()
    }

    private val wifiManager by lazy {
        applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Hides all six status views so each caller can show only the views for its own state.
     */
    private fun resetViews() {
        findViewById<TextView>(R.id.cameraInstallerSelectCameraTextView).visibility = View.GONE
        findViewById<RecyclerView>(R.id.cameraInstallerSelectRecyclerView).visibility = View.GONE
        findViewById<TextView>(R.id.cameraInstallerNotFoundTextView).visibility = View.GONE
        findViewById<TextView>(R.id.cameraInstallerMessageTextView).visibility = View.GONE
        findViewById<ProgressBar>(R.id.cameraInstallerProgressBar).visibility = View.GONE
        findViewById<Button>(R.id.cameraInstallerRetryButton).visibility = View.GONE
    }

    private fun checkAndRequestPermissions() {
        val missingPermissions = listOfPermissionsToAcquire(
            *(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET
            ) + Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        )
        if (missingPermissions.isNotEmpty()) {
            // Request code 10291 is matched in onRequestPermissionsResult to route the answer back
            // to this flow.
            ActivityCompat.requestPermissions(this, missingPermissions, 10291)
        } else {
            startCameraSelectionWizard()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            10291 -> {
                // Any denial ends the flow with no wizard and no message, while an empty
                // grantResults contains no denial and so starts the wizard.
                if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                    return
                }
                startCameraSelectionWizard()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun startCalibrating(lmApiKey: String) {
        // Builds an installer monitor from the key supplied by the presenter and adds the injected
        // Monitor as its callback before opening the calibration screen.
        Monitor.createInstallerMonitor(applicationContext, lmApiKey).addCallBack(driverMonitor)
        startActivity(Intent(this, CameraCalibrationActivity::class.java))
    }

    private fun startCameraSelectionWizard() {
        // The chosen SSID is stored on the shared Monitor before the presenter is called, so
        // CameraCalibrationActivity later reads that SSID for its title.
        ssidAdapter.onSsidClicked = {
            driverMonitor.wifiSsid = it
            presenter.onCameraSelected()
        }
        findViewById<RecyclerView>(R.id.cameraInstallerSelectRecyclerView).adapter = ssidAdapter

        // Retry restores the same connecting state as the first scan below, and its results arrive
        // later through wifiReceiver.
        findViewById<Button>(R.id.cameraInstallerRetryButton).setOnClickListener {
            resetViews()
            findViewById<TextView>(R.id.cameraInstallerMessageTextView).text =
                getString(R.string.camera_installer_connecting_message)
            findViewById<TextView>(R.id.cameraInstallerMessageTextView).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.cameraInstallerProgressBar).visibility = View.VISIBLE
            wifiManager.startScan()
        }

        resetViews()
        findViewById<TextView>(R.id.cameraInstallerMessageTextView).text = getString(R.string.camera_installer_connecting_message)
        findViewById<TextView>(R.id.cameraInstallerMessageTextView).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.cameraInstallerProgressBar).visibility = View.VISIBLE
        wifiManager.startScan()
    }

    private fun showCameraList() {
        // itemCount reflects the list the receiver just set, so zero matches leads to the
        // not-found state with retry.
        if (ssidAdapter.itemCount > 0) {
            resetViews()
            findViewById<TextView>(R.id.cameraInstallerSelectCameraTextView).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.cameraInstallerSelectRecyclerView).visibility = View.VISIBLE
        } else {
            resetViews()
            findViewById<TextView>(R.id.cameraInstallerNotFoundTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.cameraInstallerMessageTextView).text = getString(R.string.installer_no_cameras_found_message)
            findViewById<TextView>(R.id.cameraInstallerMessageTextView).visibility = View.VISIBLE
            findViewById<Button>(R.id.cameraInstallerRetryButton).visibility = View.VISIBLE
        }
    }
}
