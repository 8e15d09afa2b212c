/*
 * Wraps the SDK's DriverMonitor to start and stop driver monitoring and calibration, and turns SDK
 * status callbacks into MonitorState changes that are passed on to registered
 * CameraEventListeners. The driverMonitor property is resolved on every read, so any access while
 * no SDK instance exists builds one through forMonitoring. State changes go through an observable
 * delegate that notifies listeners only on a real change, and entering Idle starts a separate
 * data-transfer monitor. A lost connection schedules a delayed worker that stops monitoring, and a
 * camera connection cancels that worker.
 */
package com.sellero.driver.dalladex

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.SurfaceView

import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.sellero.driver.DriverApplication
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.entities.Ssid
import com.sellero.driver.main.MainActivity

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

import dalladex.lib.ADASParams
import dalladex.lib.DriverMonitor

import timber.log.Timber

class Monitor(
        private val context: Context,
        private val prefs: PreferencesWrapper
) : DriverMonitor.EventCallback {
    /**
     * Counts status callbacks in the -2003..-2001 group. Once it reaches 5 while the state is
     * Idle, it is reset to 0 and the SDK instance is destroyed.
     */
    private var dataXferRetries = 0

    /**
     * Supplies the API key, mode bytes, notification values and fleet details to every
     * DriverMonitor this class builds, so a change only reaches monitors constructed afterwards.
     */
    var properties: MonitorProperties = MonitorProperties.default()

    /**
     * Updating the SSID also pushes the new credentials to a running monitor.
     * */
    var wifiSsid = Ssid("RIDECAM")
        set(value) {
            field = value
            // Checking for a current instance first keeps the driverMonitor getter from building a
            // new monitor just to receive credentials, which forMonitoring applies itself anyway.
            if (DriverMonitor.getCurrentInstance() != null) {
                driverMonitor.setWifiCameraCredentials(value.ssid, 1)
            }
        }
    /**
     * Not cached: each read asks MonitorDelegate, which returns the SDK's current instance or
     * builds a fresh one from forMonitoring.
     */
    private val driverMonitor by MonitorDelegate()
    /**
     * The observer acts only when the state actually changes, so Connecting to Connected calls
     * onCameraConnected, while Connected to Connected does nothing. Entering Idle calls
     * startDataTransfer, and Calibrating has no side effect.
     */
    private var state: MonitorState by Delegates.observable<MonitorState>(MonitorState.Idle) { _, old, new ->
        if (new != old) {
            when (new) {
                is MonitorState.Idle -> startDataTransfer()
                is MonitorState.Connecting -> onAttemptingToConnect()
                is MonitorState.Connected -> onCameraConnected()
                is MonitorState.Monitoring -> onMonitoringStarted()
                is MonitorState.Calibrating -> {
                }
            }
        }
    }

    fun startMonitoring(
            driverId: String,
            tripId: String,
            payload: Map<String, String>? = null
    ) {
        // Tearing down any existing instance first makes the next driverMonitor read build a fresh
        // monitor with the current properties and SSID.
        destroyDriverMonitor()
        driverMonitor.startMonitoring(driverId, tripId, payload, 5)
    }

    fun stopMonitoring() {
        driverMonitor.stopMonitoring()
    }

    fun startCalibrating(surfaceView: SurfaceView) {
        driverMonitor.calibrationStart(surfaceView)
        // Setting the state after calibrationStart means that leaving calibration through
        // stopCalibrating is a real change to Idle.
        state = MonitorState.Calibrating
    }

    fun stopCalibrating() {
        with(driverMonitor) {
            calibrationStop()
            destroyDriverMonitor()
        }
        // Moving from Calibrating to Idle triggers startDataTransfer through the observer, so a
        // data-transfer monitor follows the destroyed calibration one.
        state = MonitorState.Idle
    }

    private fun destroyDriverMonitor() {
        // Without this guard, the delegate would create a monitor only to destroy it.
        if (DriverMonitor.getCurrentInstance() == null) return
        driverMonitor.destroyDriverMonitorInstance(context)
    }

    /**
     * Runs when WorkManager executes the delayed request from onLostConnection. It reaches the
     * Monitor through the application component because it holds no reference to one.
     */
    class MonitorWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            DriverApplication.component().driverMonitor().stopMonitoring()
            return Result.success()
        }
    }

    // Status codes as reported by the DallaDex SDK
    override fun evntCallBackFunc(status: Int, detected: Int, severity: Int) {
        Timber.d("receiving $status:$detected:$severity from monitor")
        when (status) {
            -7010 -> driverMonitor.pendingFilesToTransfer()
            -5001 -> {
                if (detected == 2) {
                    // A -5001 event with detected equal to 2 is ignored during Monitoring, so it
                    // cannot drop the state back to Connected.
                    if (this.state == MonitorState.Monitoring) return
                    this.state = MonitorState.Connected
                    onCameraConnected()
                }
            }
            -5000 -> {
                updateNotification("Starting camera connection...")
                this.state = MonitorState.Connecting
                onAttemptingToConnect()
            }
            -2003, -2002, -2001 -> {
                dataXferRetries++
                if (dataXferRetries >= 5 && state is MonitorState.Idle) {
                    dataXferRetries = 0
                    destroyDriverMonitor()
                }
            }
            -401 -> driverMonitor.pendingFilesToTransfer()
            -356, -81 -> {
                if (state is MonitorState.Idle) destroyDriverMonitor()
            }
            -350 -> Unit
            -300 -> {
                // The order here is teardown, then listeners hear that monitoring ended, and then
                // the move to Idle starts data transfer through the observer, unless the state was
                // already Idle.
                destroyDriverMonitor()
                onMonitoringEnded()
                state = MonitorState.Idle
            }
            -179 -> {
                onLostConnection()
            }
            -90 -> driverMonitor.pendingFilesToTransfer()
            -85 -> {
                // A -85 event goes to Idle before listeners hear onUnableToConnect, so the
                // data-transfer monitor has already been started by then.
                this.state = MonitorState.Idle
                onUnableToConnect()
            }
            -79 -> {
                if (detected == 0) {
                    if (state is MonitorState.Idle) destroyDriverMonitor()
                } else {
                    driverMonitor.initiateDataTransfer()
                }
            }
            -78 -> {
                updateNotification("Camera is monitoring")
                this.state = MonitorState.Monitoring
            }
            -76 -> this.state = MonitorState.Connected
            -75 -> {
                // A -75 event never downgrades Connected to Connecting.
                if (this.state == MonitorState.Connected) return
                this.state = MonitorState.Connecting
            }
            else -> Timber.w("Unhandled status ($status):\ndetected:$detected\nseverity:$severity")
        }
    }

    /**
     * Holds a fixed initial value until onLostConnection replaces it with the id of the scheduled
     * stop request.
     */
    private var workId = UUID.fromString("dead-1234-beef-4567-dead123456beef")

    private fun onLostConnection() {
        // Stop monitoring unless the camera reconnects within five minutes
        val monitorWorkRequest = OneTimeWorkRequest.Builder(MonitorWorker::class.java)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .build()
        // Only the latest id is kept, so a second loss before reconnecting overwrites the first,
        // and only the newer request can then be cancelled.
        workId = monitorWorkRequest.id
        WorkManager.getInstance().enqueue(monitorWorkRequest)
    }

    private val cameraEventListeners = mutableListOf<CameraEventListener>()

    fun addCameraEventListener(eventListener: CameraEventListener) {
        this.cameraEventListeners += eventListener
    }

    fun removeCameraEventListener(eventListener: CameraEventListener) {
        this.cameraEventListeners -= eventListener
    }

    /**
     * Builds a monitor for uploading data using properties.dataXferByte rather than the preference
     * value. It registers this class as the callback so its statuses also flow through
     * evntCallBackFunc. The instance is not stored here, and later access goes through
     * getCurrentInstance.
     */
    fun startDataTransfer() {
        val monitor = DriverMonitor(
                context,
                properties.apiKey,
                properties.funcModeByte,
                properties.timeZoneSetting,
                properties.setForegroundFlag,
                properties.foregroundIcon,
                "Sending video data...",
                properties.notificationText
        )
        monitor.setDataTransferMode(properties.dataXferByte)
        monitor.setFleetDetails(
                properties.fleetDetails.orgCode,
                properties.fleetDetails.driverName,
                properties.fleetDetails.deviceId,
                properties.fleetDetails.vehicleId,
                properties.fleetDetails.regionId
        )
        monitor.addCallBack(this)
    }

    private fun updateNotification(
            contentTitle: String,
            contentMessage: String = "Tap to return to app"
    ) {
        Timber.d("updating notif to $contentTitle")
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, FOREGROUND_CHANNEL)
        with(notificationBuilder) {
            setContentTitle(contentTitle)
            setContentText(contentMessage)
            setSmallIcon(properties.foregroundIcon)
            setSound(null)
            priority =
                    NotificationCompat.PRIORITY_MAX
            setContentIntent(
                    PendingIntent.getActivity(
                            context.applicationContext, 0,
                            Intent(
                                    context.applicationContext,
                            MainActivity::class.java
                            ),
                            0
                    )
            )
        }

        val notification = notificationBuilder.build()
        // These flags make the notification ongoing and stop it from being cleared. The fixed id
        // 4444 makes each call replace the previous notification instead of adding another.
        notification.flags = Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT
        manager.notify(4444, notification)
    }

    fun setNetworkMode(mode: Int) {
        if (DriverMonitor.getCurrentInstance() == null) return
        // Any non-zero return is treated as failure, and that failure is only logged.
        if (driverMonitor.setDataTransferMode(mode.toByte()) != 0) {
            Timber.w("Could not set data transfer mode to $mode")
        }
    }

    private fun onMonitoringStarted() {
        for (listener in cameraEventListeners) {
            listener.onMonitoringStarted()
        }
    }

    private fun onMonitoringEnded() {
        for (listener in cameraEventListeners) listener.onMonitoringEnded()
    }

    private fun onAttemptingToConnect() {
        for (listener in cameraEventListeners) {
            listener.onAttemptingToConnect()
        }
    }

    private fun onUnableToConnect() {
        for (listener in cameraEventListeners) listener.onUnableToConnect()
    }

    private fun onCameraConnected() {
        // Cancelling the pending stop work means a reconnect within five minutes keeps monitoring
        // alive.
        WorkManager.getInstance().cancelWorkById(workId)
        for (listener in cameraEventListeners) listener.onCameraConnected()
    }

    interface CameraEventListener {
        /**
         * onCameraConnected is the only member without a default body, so every listener must
         * implement it.
         */
        fun onAttemptingToConnect() {}

        fun onCameraConnected()

        fun onMonitoringStarted() {}

        fun onMonitoringEnded() {}

        fun onUnableToConnect() {}
    }

    /**
     * A read-only view of the state, so callers cannot set it and trigger the observer.
     */
    val currentState: MonitorState
        get() = state

    fun forMonitoring(): DriverMonitor = DriverMonitor(
        context,
        properties.apiKey,
        properties.funcModeByte,
        properties.timeZoneSetting,
        properties.setForegroundFlag,
        properties.foregroundIcon,
        properties.notificationTitle,
        properties.notificationText
    ).apply {
        // Takes the transfer mode from preferences, whereas startDataTransfer uses
        // properties.dataXferByte.
        setDataTransferMode(prefs.lmXferMode.toByte())
        setADASParams(
                ADASParams().apply {
                    setEnableUserConfigFetch(true)
                }
        )
        setFleetDetails(
                properties.fleetDetails.orgCode,
                properties.fleetDetails.driverName,
                properties.fleetDetails.deviceId,
                properties.fleetDetails.vehicleId,
                properties.fleetDetails.regionId
        )
        setWifiCameraCredentials(wifiSsid.ssid, 1)
        setWifiDirectDetails(true, null)
        // Without this registration, status events from the monitoring instance would never reach
        // evntCallBackFunc.
        addCallBack(this@Monitor)
    }

    companion object {
        const val FOREGROUND_CHANNEL = "lmfrgnot1"

        /**
         * Builds a bare DriverMonitor from default properties and the given key. It sets no fleet
         * details, credentials or callback, and it is not tied to any Monitor instance.
         */
        fun createInstallerMonitor(
            context: Context,
            apiKey: String
        ): DriverMonitor {
            val properties = MonitorProperties.default().copy(apiKey = apiKey)
            return DriverMonitor(
                context,
                properties.apiKey,
                properties.funcModeByte,
                properties.timeZoneSetting,
                properties.setForegroundFlag,
                properties.foregroundIcon,
                properties.notificationTitle,
                properties.notificationText
            )
        }
    }
}
