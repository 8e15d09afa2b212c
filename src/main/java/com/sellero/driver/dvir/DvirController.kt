/*
 * Shows a vehicle's latest inspection record and drives a camera-monitoring control bar on one
 * Conductor screen. DvirPresenter is attached in onAttach and detached in onDetach; while attached
 * it calls back through the DvirView methods (showDvir, displayNoDvir, showVehicle, startDvir and
 * so on) to fill the layout or push other controllers. Camera events from the injected Monitor
 * arrive through the CameraEventListener callbacks, each of which switches the control bar into
 * one of four visual states. Connecting a camera runs a wizard (permission request, battery
 * optimization settings, first-time dialog, then presenter.startMonitoring) whose progress across
 * leaving and returning to the activity is kept in PreferencesWrapper flags.
 */
package com.sellero.driver.dvir

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.PreferencesWrapper
import com.sellero.driver.R
import com.sellero.driver.approval.ApprovalController
import com.sellero.driver.assignment.AssignmentController
import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Ssid
import com.sellero.driver.entities.Vehicle
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.dalladex.CameraSettingsActivity
import com.sellero.driver.dalladex.Monitor
import com.sellero.driver.dalladex.MonitorState
import com.sellero.driver.listOfPermissionsToAcquire
import com.sellero.driver.paintcode.LicensePlateView
import com.sellero.driver.toLongFormat

import java.io.IOException
import javax.inject.Inject

import timber.log.Timber

class DvirController : BaseController(), DvirView, Monitor.CameraEventListener {

    /**
     * Shared camera monitor; its currentState picks the control bar state on attach, and it is the
     * source of the camera event callbacks.
     */
    @Inject lateinit var driverMonitor: Monitor
    /**
     * Persistent flags read and written by the connect wizard (isWizardInProgress,
     * shouldContinueWizard, isFirstTimeCameraSetup) and by the data-transfer check
     * (shouldTransferData).
     */
    @Inject lateinit var prefs: PreferencesWrapper

    /**
     * Carries the result of the previous onActivityResumed check into the next one; only ever
     * written there.
     */
    private var shouldStartCamera: Boolean = false

    @Inject
    lateinit var presenter: DvirPresenter
    private val ssidAdapter = SsidAdapter()

    /**
     * Injection runs in the constructor, so every lateinit field is set before any lifecycle
     * callback reads it.
     */
    init {
        DaggerViewComponent.builder()
                .applicationComponent(DriverApplication.component())
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup): View {
        val view = viewGroup.inflate(R.layout.controller_dvir)
        supportActionBar?.setTitle(R.string.dvir_title)
        supportActionBar?.subtitle = null
        // The FAB belongs to the activity, not this view, so it is shown here and hidden again in
        // onDestroyView.
        activity?.findViewById<FloatingActionButton>(R.id.mainFab)?.show()
        // Camera controller buttons
        view.findViewById<ImageButton>(R.id.cameraControllerMenuImageButton).setOnClickListener{
            startActivity(Intent(view.context, CameraSettingsActivity::class.java))
        }
        view.findViewById<Button>(R.id.cameraControllerConnectButton).setOnClickListener{
            // Before anything, set wizard in progress to true. Later when permissions and
            // battery optimizations have been resolved, we'll check wizard in
            // progress to decide whether to resume the camera connection
            prefs.isWizardInProgress = true
            // The wizard flag is set before permissions are checked so that onActivityResumed can
            // tell a return from the permission or settings screens apart from an ordinary resume.
            checkAndRequestPermissions()
        }
        view.findViewById<Button>(R.id.cameraControllerCancelButton).setOnClickListener{
            // Stops the attempt right away and resets the bar without waiting for a monitor
            // callback.
            driverMonitor.stopMonitoring()
            setControlBarIdleState()
        }
        view.findViewById<Button>(R.id.cameraControllerDisconnectButton).setOnClickListener{
            showDisconnectCameraDialog()
        }
        return view
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)

        // Check to see if we need to start the Wizard again post onboarding or permission orchestration
        val wizardInProgress = prefs.isWizardInProgress
        // Worked trace: a return from the battery settings screen sees shouldContinueWizard true,
        // but shouldStartCamera still holds false from the previous resume, so nothing starts and
        // shouldStartCamera becomes true. The camera connection starts only on a resume where this
        // and the preceding resume both saw the wizard still running.
        if(wizardInProgress){
            val shouldContinueWizard = prefs.shouldContinueWizard
            shouldStartCamera = shouldStartCamera && shouldContinueWizard && wizardInProgress

            // Start Camera Connection if we need to
            if(shouldStartCamera){
                // startCameraConnection clears shouldContinueWizard, so the assignment below
                // leaves shouldStartCamera false after a successful start.
                startCameraConnection()
                // When we've processed one run, set wizardInProgress to false to make sure no
                // future paths send us here
                prefs.isWizardInProgress = false
            }

            // Stores this resume's result for the next resume, whether or not the camera was
            // started above.
            shouldStartCamera = shouldContinueWizard && wizardInProgress
        }
    }


    override fun onAttach(view: View) {
        super.onAttach(view)
        presenter.takeView(this)
        driverMonitor.addCameraEventListener(this)
        activity?.findViewById<FloatingActionButton>(R.id.mainFab)?.setOnClickListener {
            presenter.onStartDvirButtonClicked()
        }
        // Brings the bar in line with a monitor that may already have changed state while this
        // screen was away. Connected reuses the connecting layout, because the connected style
        // only swaps the icon and text on top of it. Calibrating leaves the bar as it is.
        when (driverMonitor.currentState){
            is MonitorState.Idle -> setControlBarIdleState()
            is MonitorState.Connecting -> setControlBarConnectingState()
            is MonitorState.Connected -> setControlBarConnectingState()
            is MonitorState.Monitoring -> setControlBarMonitoringState()
            is MonitorState.Calibrating -> {}
        }
    }

    override fun onDetach(view: View) {
        // Setting this on every detach lets the next onMonitorInitialized start one data transfer.
        prefs.shouldTransferData = true
        presenter.dropView(this)
        // Removing the listener here keeps camera events from reaching this controller once it is
        // detached.
        driverMonitor.removeCameraEventListener(this)
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        // Only the activity-level FAB is touched; it would otherwise stay visible over whatever
        // controller comes next.
        activity?.findViewById<FloatingActionButton>(R.id.mainFab)?.visibility = View.GONE
    }

    @Throws(IOException::class)
    override fun showDvir(dvir: Dvir) {
        // Every DvirView method here does nothing when the view is not created.
        view?.let { view ->
            view.findViewById<ConstraintLayout>(R.id.dvirIssueOverlayConstraintLayout).visibility = View.GONE
            // Any inspection that is not safe gets the unsafe background, whatever its trip type.
            view.findViewById<ConstraintLayout>(R.id.dvirVehicleStatusConstraintLayout).setBackgroundResource(
                    if(!dvir.isSafe()) R.color.dvirUnsafe else R.color.dvirStatusBackground)
            // If the Dvir is just a pre-trip success show in the footer block that we are good to go!
            if(dvir.isPreTrip() && dvir.isSafe()){
                view.findViewById<TextView>(R.id.dvirVehicleStatusTextView).visibility = View.GONE
                view.findViewById<TextView>(R.id.dvirVehicleStatusLabelTextView).visibility = View.GONE
            }else{
                view.findViewById<TextView>(R.id.dvirVehicleStatusTextView).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.dvirVehicleStatusLabelTextView).visibility = View.VISIBLE
            }
            // The status text depends only on isUnsafe, so a record that is neither safe nor
            // unsafe also reads "Needs Inspection".
            view.findViewById<TextView>(R.id.dvirVehicleStatusTextView).text =
                    if(dvir.isUnsafe()) "Repairs Required" else "Needs Inspection"
            view.findViewById<TextView>(R.id.dvirTripTypeTextView).text = if(dvir.isPreTrip())"Pre-Trip" else "Post-Trip"
            view.findViewById<TextView>(R.id.dvirOdometerTextView).text = dvir.getOdometer()
            view.findViewById<TextView>(R.id.dvirCreatorTextView).text = dvir.getCreatedBy()
            view.findViewById<TextView>(R.id.dvirCompletedDateTextView).text = dvir.getEndDate().toLongFormat()
            view.findViewById<TextView>(R.id.dvirDetailsTextView).text = dvir.getDetails()
        }
    }

    override fun displayNoDvir(iconRes: Int, headerRes: Int, messageRes: Int) {
        // Resets the background and status text left by an earlier showDvir, then shows the
        // overlay that showDvir hides. The three resource ids are resolved here with getString.
        view?.let { view ->
            view.findViewById<ConstraintLayout>(R.id.dvirVehicleStatusConstraintLayout)
                    .setBackgroundResource(R.color.dvirStatusBackground)
            view.findViewById<TextView>(R.id.dvirVehicleStatusTextView).text = getString(R.string.dvir_no_inspection)
            view.findViewById<ConstraintLayout>(R.id.dvirIssueOverlayConstraintLayout).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.dvirIssueIconImageView).setImageResource(iconRes)
            view.findViewById<TextView>(R.id.dvirIssueHeaderTextView).text = getString(headerRes)
            view.findViewById<TextView>(R.id.dvirIssueMessageTextView).text = getString(messageRes)
        }
    }

    override fun showVehicle(vehicle: Vehicle) {
        view?.let { view ->
            view.findViewById<TextView>(R.id.dvirVehicleVinTextView).text = vehicle.vin
            view.findViewById<TextView>(R.id.dvirVehicleLabelTextView).text = vehicle.label
            // The description line is whatever Vehicle.toString returns.
            view.findViewById<TextView>(R.id.dvirVehicleDescriptionTextView).text = vehicle.toString()
            view.findViewById<LicensePlateView>(R.id.dvirVehicleDetailsLicensePlate).licenseNumber = vehicle.licenseNumber
            view.findViewById<LicensePlateView>(R.id.dvirVehicleDetailsLicensePlate).licenseState = vehicle.licenseState
            view.findViewById<ConstraintLayout>(R.id.dvirVehicleStatusConstraintLayout).setOnClickListener {
            }
        }
    }

    override fun prepareSsidHistory(ssids: List<Ssid>) {
        // Only refreshes the adapter's data.
        ssidAdapter.updateSsids(ssids)
    }

    override fun forceAssignment() {
        // Pushed without change handlers, unlike the two transitions below, which slide
        // horizontally both in and out.
        router.pushController(RouterTransaction.with(AssignmentController()))
    }

    override fun startCertification() {
        router.pushController(RouterTransaction.with(ApprovalController())
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))

    }

    override fun startDvir() {
        router.pushController(RouterTransaction.with(CreateDvirController())
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler()))
    }

    override fun refreshView() {
        // The view side hands the refresh back to the presenter, which reloads and calls the show
        // methods again.
        presenter.onRefreshRequired()
    }

    override fun showDallaDex() {
        activity?.let{activity ->
            activity.findViewById<View>(R.id.controller_camera_layout).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.cameraLayoutSeparatorView).visibility = View.VISIBLE
        }
    }

    override fun onMonitorInitialized(){
        // A transfer starts only when all three hold: storage write permission is granted, the
        // monitor is idle, and a detach has set shouldTransferData since the last transfer.
        // Clearing the flag right after the start makes it run at most once per detach.
        applicationContext?.let {
            if(ContextCompat.checkSelfPermission(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED){
                if(driverMonitor.currentState is MonitorState.Idle){
                    if(prefs.shouldTransferData){
                        driverMonitor.startDataTransfer()
                        prefs.shouldTransferData = false
                    }
                }
            }
        }
    }

    /* ------------ Camera Connection Process Functions ------------- */

    /**
     * Level one function check for permissions. Presently verifying Read/Write, Location,
     * Phone State, Wake Lock, Internet and battery optimization state.
     */
    private fun checkAndRequestPermissions(){
        // With no activity the wizard stops here, and isWizardInProgress stays true.
        activity?.let { activity ->
            val desiredPermissions = arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.INTERNET) +
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // Request code 10291 ties this request to the matching branch in
            // onRequestPermissionsResult. An empty result skips the system dialog and goes
            // straight on to the battery check.
            activity.listOfPermissionsToAcquire(*desiredPermissions)
                    .let {
                        if(it.isNotEmpty()){
                            // The flow continues only through onRequestPermissionsResult, once the
                            // user has answered.
                            ActivityCompat.requestPermissions(activity, it, 10291);
                        }else{
                            verifySystemPermissions()
                        }
                    }
        }
    }

    /**
     * When permissions have been checked.
     * Optional callback providing permission results to use.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode){
            10291 -> {
                Timber.d("permissions:\n" + permissions.toList().toString() + "\n" + grantResults.toList())
                // A single denial ends the wizard without feedback, and nothing further runs until
                // the connect button is pressed again.
                if(grantResults.contains(PackageManager.PERMISSION_DENIED))
                    return
                else
                    verifySystemPermissions()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * If the permissions have been acquired we'll need to check to verify things like
     * battery optimization
     */
    private fun verifySystemPermissions(){
        // Stays false when there is no activity, so the connection step still runs and then finds
        // no activity itself.
        var launchedSettings = false
        activity?.let { activity ->
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            // If the app is not yet exempt, the settings screen opens and this run ends.
            // shouldContinueWizard is what lets onActivityResumed pick the wizard up after the
            // user returns.
            if(!pm.isIgnoringBatteryOptimizations(activity.packageName)){
                prefs.shouldContinueWizard = true
                val intent = Intent()
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The package URI targets the exemption prompt at this app.
                intent.setData(Uri.parse("package:" + activity.packageName))
                activity.startActivity(intent)
                launchedSettings = true
            }
        }

        if(!launchedSettings)
            // Runs immediately only when no settings screen was opened.
            startCameraConnection()
    }

    /**
     * All permissions necessary are acquired. Determines if camera connection is first time or has successfully connected before.
     */
    private fun startCameraConnection(){
        // We no longer need to continue wizard. So reset to false
        prefs.shouldContinueWizard = false

        // The flag is read and then cleared before the dialog is shown. The intro dialog therefore
        // appears at most once, even if it is dismissed without pressing its button.
        val isFirstTime = prefs.isFirstTimeCameraSetup
        prefs.isFirstTimeCameraSetup = false

        activity?.let { activity ->
            if(isFirstTime){
                val dialog = Dialog(activity, 0)
                dialog.setContentView(R.layout.dialog_camera_controls);
                val w = activity.resources.displayMetrics.widthPixels
                val attributes = dialog.window!!.attributes
                // Worked example: on a 1080-pixel-wide screen, floor(1080 × 0.85) = 918. Layout
                // constants such as MATCH_PARENT are negative, so the 918-pixel width wins over
                // them.
                attributes.width = Math.max(attributes.width, Math.floor(w * 0.85).toInt())
                dialog.window!!.attributes = attributes
                dialog.findViewById<TextView>(R.id.cameraControlDialogTitleView).text =
                        activity.getString(R.string.camera_dialog_title)
                dialog.findViewById<TextView>(R.id.cameraControlDialogMessageTextView).text =
                        activity.getString(R.string.camera_dialog_message)
                dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).visibility = View.GONE
                dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).text =
                        activity.getString(R.string.camera_first_time_button)
                // On a first run, monitoring starts only from this button. Dismissing the dialog
                // any other way leaves the bar idle.
                dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).setOnClickListener{
                    dialog.dismiss()
                    presenter.startMonitoring()
                }
                dialog.show()
            }else{
                presenter.startMonitoring()
            }
        }
    }


    /* -------------------- Camera Event Listener Functions ---------------------- */

    override fun onAttemptingToConnect() {
        // Each camera callback only restyles the control bar; the monitor state itself is owned by
        // Monitor.
        setControlBarConnectingState()
    }

    override fun onCameraConnected() {
        setControlBarConnectedState()
    }

    override fun onMonitoringStarted() {
        setControlBarMonitoringState()
    }

    override fun onMonitoringEnded() {
        setControlBarIdleState()
    }

    override fun onUnableToConnect() {
        // The bar is reset before the dialog is shown, and the dialog is skipped when this
        // controller has no view.
        setControlBarIdleState()
        view?.let{
            activity?.let{activity ->
                val dialog = Dialog(activity, 0)
                dialog.setContentView(R.layout.dialog_camera_controls);
                val w = activity.resources.displayMetrics.widthPixels
                val attributes = dialog.window!!.attributes
                // Same width rule as the first-time dialog: at least 85% of the screen width.
                attributes.width = Math.max(attributes.width, Math.floor(w * 0.85).toInt())
                dialog.window!!.attributes = attributes
                dialog.findViewById<TextView>(R.id.cameraControlDialogTitleView).text =
                        getString(R.string.camera_unable_to_connect_title)
                dialog.findViewById<TextView>(R.id.cameraControlDialogMessageTextView).text =
                        getString(R.string.camera_unable_to_connect_message)
                // Only an acknowledgement button is shown; there is no retry.
                dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).visibility = View.GONE
                dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).text =
                        getString(R.string.ok)
                dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).setOnClickListener{
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
    }

    /* -------------------- Camera Control Bar Stylings -----------------------*/

    private fun setControlBarIdleState(){
        // Each control bar function does nothing when the view is gone.
        view?.let { view ->
            view.findViewById<ImageView>(R.id.cameraControllerStatusImageView).
                    setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_camera_idle))
            // Idle hides the status text, cancel and disconnect controls and shows connect and
            // settings. The progress bar becomes INVISIBLE rather than GONE, so it keeps its space
            // in the layout.
            view.findViewById<Button>(R.id.cameraControllerDisconnectButton).visibility = View.GONE
            view.findViewById<TextView>(R.id.cameraControllerStatusTextView).visibility = View.GONE
            view.findViewById<Button>(R.id.cameraControllerCancelButton).visibility = View.GONE
            view.findViewById<ProgressBar>(R.id.cameraControllerProgressBar).visibility = View.INVISIBLE
            view.findViewById<Button>(R.id.cameraControllerConnectButton).visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.cameraControllerMenuImageButton).visibility = View.VISIBLE
        }
    }

    /**
     * Connecting hides connect and settings and shows the spinner, the status text and cancel,
     * whose click stops the monitor directly.
     */
    private fun setControlBarConnectingState(){
        view?.let { view ->
            view.findViewById<ImageView>(R.id.cameraControllerStatusImageView).setImageDrawable(
                    ContextCompat.getDrawable(view.context, R.drawable.ic_camera_connecting))
            view.findViewById<Button>(R.id.cameraControllerConnectButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.cameraControllerMenuImageButton).visibility = View.GONE
            view.findViewById<TextView>(R.id.cameraControllerStatusTextView).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.cameraControllerStatusTextView).text = getString(R.string.camera_status_connecting)
            view.findViewById<ProgressBar>(R.id.cameraControllerProgressBar).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.cameraControllerCancelButton).visibility = View.VISIBLE
        }
    }

    /**
     * Changes only the icon and text, so the visibilities set by the connecting state, including
     * the spinner and cancel, stay as they were.
     */
    private fun setControlBarConnectedState(){
        view?.let { view ->
            view.findViewById<ImageView>(R.id.cameraControllerStatusImageView).setImageDrawable(
                    ContextCompat.getDrawable(view.context, R.drawable.ic_camera_connected))
            view.findViewById<TextView>(R.id.cameraControllerStatusTextView).text = getString(R.string.camera_status_connected)
            // Attached to this controller's root view, so the message appears over this screen.
            val alert = Snackbar.make(view, getString(R.string.camera_connected_message)!!, Snackbar.LENGTH_LONG)
            alert.show()
        }
    }

    /**
     * Monitoring swaps cancel for a disconnect button labelled with the monitor's current Wi-Fi
     * SSID, formatted into the camera_disconnect_button string.
     */
    private fun setControlBarMonitoringState(){
        view?.let { view ->
            view.findViewById<ImageView>(R.id.cameraControllerStatusImageView).setImageDrawable(
                    ContextCompat.getDrawable(view.context, R.drawable.ic_camera_monitoring))
            view.findViewById<TextView>(R.id.cameraControllerStatusTextView).visibility = View.GONE
            view.findViewById<ProgressBar>(R.id.cameraControllerProgressBar).visibility = View.INVISIBLE
            view.findViewById<Button>(R.id.cameraControllerCancelButton).visibility = View.GONE
            view.findViewById<Button>(R.id.cameraControllerDisconnectButton).visibility = View.VISIBLE
            val ssid = driverMonitor.wifiSsid.getPrettySsid()
            view.findViewById<Button>(R.id.cameraControllerDisconnectButton).text =
                    getString(R.string.camera_disconnect_button, ssid)
            view.findViewById<ImageButton>(R.id.cameraControllerMenuImageButton).visibility = View.VISIBLE

            val alert = Snackbar.make(view, getString(R.string.camera_monitoring_message)!!, Snackbar.LENGTH_LONG)
            alert.show()
        }
    }

    /**
     * Both buttons dismiss the dialog. Only the confirm button stops monitoring, and the bar then
     * returns to idle only when the monitor reports onMonitoringEnded.
     */
    private fun showDisconnectCameraDialog(){
        activity?.let{activity ->
            val dialog = Dialog(activity, 0)
            dialog.setContentView(R.layout.dialog_camera_controls)
            val w = activity.resources.displayMetrics.widthPixels
            val attributes = dialog.window!!.attributes
            attributes.width = Math.max(attributes.width, Math.floor(w * 0.85).toInt())
            dialog.window!!.attributes = attributes
            dialog.findViewById<TextView>(R.id.cameraControlDialogTitleView).text =
                    getString(R.string.camera_disconnect_title)
            dialog.findViewById<TextView>(R.id.cameraControlDialogMessageTextView).text =
                    getString(R.string.camera_disconnect_message)
            dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).text =
                    getString(R.string.camera_disconnect_cancel)
            dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).text =
                    getString(R.string.camera_disconnect_confirm)
                    dialog.findViewById<Button>(R.id.cameraControlDialogNegativeButton).setOnClickListener{
                    dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.cameraControlDialogPositiveButton).setOnClickListener{
                driverMonitor.stopMonitoring()

                dialog.dismiss()
            }
            dialog.show()
        }?: Timber.w("Activity was null. Segment not run in showDisconnectCameraDialog()")
    }
}
