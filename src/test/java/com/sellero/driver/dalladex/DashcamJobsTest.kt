package com.sellero.driver.dalladex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sellero.driver.AppHarness
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.main.MainActivity
import com.sellero.driver.main.tab
import com.sellero.driver.main.waitFor
import com.sellero.driver.me.DriverMetricController
import dalladex.lib.DriverMonitor
import dalladex.lib.RideMonitorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult

/**
 * The app's dashcam jobs through Monitor and the library's DriverMonitor, which binds
 * RideMonitorService; its licence check refuses every key, so each job ends at that refusal.
 */
@RunWith(RobolectricTestRunner::class)
class DashcamJobsTest {
    @get:Rule
    val app = AppHarness()

    @Before
    fun bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true")
    }

    @After
    fun unbind() {
        System.clearProperty("robolectric.bindRealServices")
        DriverMonitor.getCurrentInstance()?.destroyDriverMonitorInstance(RuntimeEnvironment.getApplication())
    }

    private val monitor get() = DriverApplication.component().driverMonitor()

    private fun pauseAndResume(activity: Activity, between: () -> Unit = {}) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(activity)
        between()
        instrumentation.callActivityOnResume(activity)
        app.waitUntil("idle") { true }
    }

    @Test
    fun cameraControlsOnTheDvirScreen() {
        val main = dvirScreen()
        assertBar(main, R.drawable.ic_camera_idle, null)

        // connect asks for the permissions still missing; a refusal ends the flow there
        app.click(main, R.id.cameraControllerConnectButton)
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(main).nextStartedActivity
        pauseAndResume(main) {
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertTrue(main.findViewById<View>(R.id.cameraControllerConnectButton).isShown)

        // granted, the battery-optimisation settings open; back from them, the first-time dialog
        app.click(main, R.id.cameraControllerConnectButton)
        val again = shadowOf(main).lastRequestedPermission
        shadowOf(main).nextStartedActivity
        shadowOf(main.application).grantPermissions(*again.requestedPermissions)
        pauseAndResume(main) {
            main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                    IntArray(again.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).nextStartedActivity.action)
        pauseAndResume(main) {
            val power = main.getSystemService(Context.POWER_SERVICE) as PowerManager
            shadowOf(power).setIgnoringBatteryOptimizations(main.packageName, true)
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.camera_dialog_title),
                dialog.findViewById<TextView>(R.id.cameraControlDialogTitleView).text.toString())
        dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).performClick()

        // the monitor starts with the fleet's key; the service refuses it (-97), and when bound
        // (-90) finds no files pending (-79): the idle monitor is torn down, the bar stays idle
        val service = rideMonitorService()
        assertEquals("acme-west-lm-key", service.getStringExtra("RideMonitorService.AUTHENTICATION"))
        assertEquals(null, DriverMonitor.getCurrentInstance())
        assertEquals(MonitorState.Idle, monitor.currentState)
        assertBar(main, R.drawable.ic_camera_idle, null)
        assertTrue(main.findViewById<View>(R.id.cameraControllerConnectButton).isShown)

        // behind the check, the service's events move the bar through Monitor's states; a lost
        // camera queues the worker that stops monitoring, and connecting again cancels it
        monitor.evntCallBackFunc(-5000, 0, 0)
        assertBar(main, R.drawable.ic_camera_connecting, main.getString(R.string.camera_status_connecting))
        monitor.evntCallBackFunc(-179, 0, 0)
        val lost = queuedWork()
        monitor.evntCallBackFunc(-76, 0, 0)
        assertBar(main, R.drawable.ic_camera_connected, main.getString(R.string.camera_status_connected))
        assertEquals(WorkInfo.State.CANCELLED, workInfo(lost).state)
        monitor.evntCallBackFunc(-78, 0, 0)
        assertBar(main, R.drawable.ic_camera_monitoring, null)
        // the DVIR view made again (another tab, then back) shows Disconnect, not Connect
        app.tab(main, R.id.action_me)
        app.waitFor<DriverMetricController>(main)
        dvirTab(main)
        assertBar(main, R.drawable.ic_camera_monitoring, null)
        assertTrue(!main.findViewById<View>(R.id.cameraControllerConnectButton).isShown)
        val disconnect = main.findViewById<Button>(R.id.cameraControllerDisconnectButton)
        assertTrue(disconnect.isShown)
        assertEquals(main.getString(R.string.camera_disconnect_button, monitor.wifiSsid.getPrettySsid()), disconnect.text.toString())

        // disconnect asks first, then stops monitoring through a DriverMonitor (refused again);
        // the service's answer to a stop (-300) tears it down and idles the bar
        disconnect.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cameraControlDialogPositiveButton).performClick()
        rideMonitorService()
        assertEquals(MonitorState.Monitoring, monitor.currentState)
        monitor.evntCallBackFunc(-300, 0, 0)
        assertBar(main, R.drawable.ic_camera_idle, null)
        // idle starts a data transfer: a new DriverMonitor, refused too and torn down when idle
        assertEquals("acme-west-lm-key", rideMonitorService().getStringExtra("RideMonitorService.AUTHENTICATION"))
        assertEquals(null, DriverMonitor.getCurrentInstance())
        assertEquals(MonitorState.Idle, monitor.currentState)
    }

    @Test
    fun dataTransferWhenTheCameraIsLost() {
        // monitoring, as behind the check, with the session's DriverMonitor (refused by the service)
        dvirScreen()
        monitor.evntCallBackFunc(-78, 0, 0)
        monitor.startMonitoring("555-010-4477", "trip")
        rideMonitorService()
        val session = DriverMonitor.getCurrentInstance()
        // the camera lost: MonitorWorker is queued to run five minutes on
        monitor.evntCallBackFunc(-179, 0, 0)
        val work = queuedWork()

        // when it runs (as its scheduler would), it stops monitoring through the session's DriverMonitor
        WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).startWork(work.id.toString())
        app.waitUntil("the work") { workInfo(work).state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workInfo(work).state)
        val stopState = DriverMonitor::class.java.getDeclaredField("stopState").apply { isAccessible = true }
        assertEquals(1, stopState.get(session))

        // the service's answer to the stop idles the monitor, and idle asks a data transfer of a new
        // DriverMonitor: refused, it finds no files pending and is torn down
        monitor.evntCallBackFunc(-300, 0, 0)
        assertEquals("acme-west-lm-key", rideMonitorService().getStringExtra("RideMonitorService.AUTHENTICATION"))
        app.waitUntil("the transfer's end") { DriverMonitor.getCurrentInstance() == null }
        assertEquals(MonitorState.Idle, monitor.currentState)
    }

    @Test
    fun cameraInstaller() {
        // the installer PIN opens the installer; the scan finds no camera among the networks
        val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager)
        wifi.setScanResults(listOf(network("HomeNet")))
        val login = app.launch()
        app.type(login, R.id.loginPhoneNumberEditText, "4242")
        app.click(login, R.id.loginLoginButton)
        val installer = app.next<CameraInstallerActivity>()
        grantRequested(installer)
        app.waitUntil("the scan") { installer.findViewById<View>(R.id.cameraInstallerRetryButton).isShown }
        assertEquals(installer.getString(R.string.installer_no_cameras_found_message),
                installer.findViewById<TextView>(R.id.cameraInstallerMessageTextView).text.toString())

        // retry scans again: only the camera's network is listed
        wifi.setScanResults(listOf(network("HomeNet"), network("RIDECAM_AB12345")))
        app.click(installer, R.id.cameraInstallerRetryButton)
        val list = installer.findViewById<RecyclerView>(R.id.cameraInstallerSelectRecyclerView)
        app.waitUntil("the camera list") { list.isShown && list.childCount == 1 }
        val item = list.getChildAt(0)
        assertEquals("RIDECAM_12345", item.findViewById<TextView>(R.id.cameraSelectListItemTextView).text.toString())

        // picking it makes the installer monitor with the PIN's key and opens calibration
        item.performClick()
        val calibration = app.next<CameraCalibrationActivity>()
        assertEquals("RIDECAM_AB12345", monitor.wifiSsid.ssid)
        assertEquals("Calibrate RIDECAM_AB12345",
                calibration.findViewById<TextView>(R.id.cameraCalibrateTitleTextView).text.toString())
        assertEquals("installer-4242-lm-key", rideMonitorService().getStringExtra("RideMonitorService.AUTHENTICATION"))
    }

    @Test
    fun cameraSettings() {
        val settings = cameraSettings(dvirScreen())
        // the Wi-Fi switch (on: mode 0, the default) sets the transfer mode the monitor is built with
        val wifi = settings.findViewById<Switch>(R.id.cameraCalibrateWifiSwitch)
        assertTrue(wifi.isChecked)
        wifi.performClick()
        assertEquals(2, DriverApplication.component().sharedPreferences().lmXferMode)

        // calibrate (permissions, the first-time dialog) opens calibration with the stored key
        openCalibration(settings)
        assertEquals("acme-west-lm-key", rideMonitorService().getStringExtra("RideMonitorService.AUTHENTICATION"))
        assertEquals(2.toByte(), DriverMonitor::class.java.getDeclaredField("dataTransferMode")
                .apply { isAccessible = true }.get(DriverMonitor.getCurrentInstance()))
    }

    @Test
    fun calibration() {
        val calibration = openCalibration(cameraSettings(dvirScreen()))
        // calibrating on the screen's view; the refusal leaves the calibrating monitor in place
        assertEquals(MonitorState.Calibrating, monitor.currentState)
        rideMonitorService()
        assertSame(calibration.findViewById<SurfaceView>(R.id.cameraCalibrationSurface),
                DriverMonitor::class.java.getDeclaredMethod("getCalibrationView").apply { isAccessible = true }.invoke(null))
        assertTrue(DriverMonitor.getCurrentInstance() != null)

        // confirm stops calibrating and closes the screen; idle again, a data transfer starts
        app.click(calibration, R.id.cameraCalibrationConfirmButton)
        assertTrue(calibration.isFinishing)
        assertEquals(null, DriverMonitor::class.java.getDeclaredMethod("getCalibrationView").apply { isAccessible = true }.invoke(null))
        assertEquals("acme-west-lm-key", rideMonitorService().getStringExtra("RideMonitorService.AUTHENTICATION"))
    }

    private fun dvirScreen(): MainActivity = app.signIn().also { dvirTab(it) }

    private fun dvirTab(main: MainActivity) {
        main.findViewById<View>(R.id.action_dvir).performClick()
        app.waitUntil("camera controls") { main.findViewById<View>(R.id.controller_camera_layout).isShown }
    }

    private fun cameraSettings(main: MainActivity): CameraSettingsActivity {
        main.findViewById<View>(R.id.cameraControllerMenuImageButton).performClick()
        return app.next()
    }

    private fun openCalibration(settings: CameraSettingsActivity): CameraCalibrationActivity {
        settings.findViewById<View>(R.id.cameraCalibrateConstraintLayout).performClick()
        grantRequested(settings)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cameraControlDialogPositiveButton).performClick()
        return app.next()
    }

    /** The user grants what the activity asked for. */
    private fun grantRequested(activity: Activity) {
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        app.waitUntil("idle") { true }
    }

    /** Monitor's queued MonitorWorker in WorkManager (the builder tags it with the class name). */
    private fun queuedWork(): WorkInfo = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosByTag(Monitor.MonitorWorker::class.java.name).get().single { it.state == WorkInfo.State.ENQUEUED }

    private fun workInfo(work: WorkInfo) = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(work.id).get()

    private fun network(ssid: String) = ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "", -50, 2412)

    /** Waits for DriverMonitor's next start of RideMonitorService (stop requests are passed over). */
    private fun rideMonitorService(): Intent {
        var intent: Intent? = null
        app.waitUntil("RideMonitorService") {
            do intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            while (intent != null && (intent!!.component?.className != RideMonitorService::class.java.name ||
                            !intent!!.hasExtra("RideMonitorService.AUTHENTICATION")))
            intent != null
        }
        return intent!!
    }

    private fun assertBar(activity: Activity, icon: Int, text: String?) {
        app.waitUntil("idle") { true }
        val status = activity.findViewById<ImageView>(R.id.cameraControllerStatusImageView)
        assertEquals(icon, shadowOf(status.drawable).createdFromResId)
        val label = activity.findViewById<TextView>(R.id.cameraControllerStatusTextView)
        assertEquals(text, if (label.isShown) label.text.toString() else null)
    }
}
