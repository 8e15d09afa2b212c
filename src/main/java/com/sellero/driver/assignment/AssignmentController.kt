/*
 * Lets a driver assign a vehicle by typing its identifier or scanning it from a QR code, and hands
 * every attempt to an injected presenter. The presenter is attached in onAttach and detached in
 * onDetach, and its callbacks (showLoading, setHistory, fillVehicleIdentifier) touch widgets only
 * when a view exists. A scan goes from the button through a camera permission check and the
 * barcode scanner activity to onActivityResult, which fills the field and submits it. Errors
 * appear in a dialog, and a completed assignment pops this controller off the router.
 */
package com.sellero.driver.assignment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import javax.inject.Inject
import timber.log.Timber

class AssignmentController : BaseController(), AssignmentView {
    @Inject
    lateinit var presenter: AssignmentPresenter

    init {
        // Injection runs in the initializer, so presenter is set before onCreateView or onAttach
        // can use it.
        DaggerViewComponent.builder().applicationComponent(DriverApplication.component()).build()
                .inject(this)

        // Registers the scanner's request code so the scan result comes back to this controller's
        // onActivityResult.
        registerForActivityResult(IntentIntegrator.REQUEST_CODE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = container.inflate(R.layout.controller_assignment)

        supportActionBar?.title = "Assign Vehicle"
        view.findViewById<ImageButton>(R.id.scan_qr_button).setOnClickListener {
            askForCameraPermissions()
        }
        view.findViewById<Button>(R.id.assignmentVehicleAssignButton).setOnClickListener {
            // The button and the keyboard action both submit whatever text is in the field at that
            // moment.
            presenter.attemptAssignDriver(view.findViewById<EditText>(R.id.assignVehicleEditText).text.toString())
        }
        // Any editor action submits, whatever its action id, and returning true consumes the
        // event.
        view.findViewById<EditText>(R.id.assignVehicleEditText).setOnEditorActionListener { _, _, _ ->
            presenter.attemptAssignDriver(view.findViewById<EditText>(R.id.assignVehicleEditText).text.toString())
            true
        }
        return view
    }

    override fun onAttach(view: View) {
        presenter.takeView(this)
    }

    override fun onDetach(view: View) {
        presenter.dropView(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked because only CAMERA is requested. A denial starts
        // nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQrScanner()
        }
    }

    private fun askForCameraPermissions() {
        activity?.let {
            if (ContextCompat.checkSelfPermission(it.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // onRequestPermissionsResult does not look at this request code of 0.
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 0)
            } else {
                startQrScanner()
            }
        }
    }

    private fun startQrScanner() {
        IntentIntegrator(activity).apply {
            setBeepEnabled(false)
            setOrientationLocked(false)
            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
            setPrompt(getString(R.string.assignment_scan_prompt))
        }.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan, a missing result intent or a view that no longer exists ends here, so
        // nothing is written to a detached layout.
        if (resultCode != Activity.RESULT_OK) return
        val data = data ?: return
        val view = view ?: return

        val result: IntentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        val scannedVehicleIdentifier = result.contents
        view.findViewById<EditText>(R.id.assignVehicleEditText).setText(scannedVehicleIdentifier, TextView.BufferType.EDITABLE)
        // A scanned code is submitted at once, without waiting for the driver to press the button.
        presenter.attemptAssignDriver(scannedVehicleIdentifier)
    }

    override fun showError(error: String) {
        activity?.let {
            val dialog = Dialog(it).apply {
                setContentView(R.layout.dialog_error)
            }
            // Make the dialog at least 85% of the screen width
            val width = it.resources.displayMetrics.widthPixels
            dialog.window!!.attributes.apply {
                // Example: on a screen 1080 px wide, floor(918.0) gives 918. A negative layout
                // constant such as MATCH_PARENT (-1) loses to 918, while any wider explicit width
                // is kept.
                this.width = Math.max(this.width, Math.floor(width * .85).toInt())
                // Assigning the attributes back is what applies the new width to the window.
                dialog.window!!.attributes = this
            }

            dialog.findViewById<TextView>(R.id.errorDialogMessageTextView).text = error

            // Only one button is shown, so the dialog has a single action that dismisses it.
            dialog.findViewById<Button>(R.id.errorDialogNegativeButton).visibility = View.GONE
            dialog.findViewById<Button>(R.id.errorDialogPositiveButton).text = "Ok"
            dialog.findViewById<Button>(R.id.errorDialogPositiveButton).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    override fun showLoading(isLoading: Boolean) {
        view?.let {
            // The button and field are disabled while loading, so a second attempt can't start
            // mid-request.
            it.findViewById<Button>(R.id.assignmentVehicleAssignButton).isEnabled = !isLoading
            it.findViewById<EditText>(R.id.assignVehicleEditText).isEnabled = !isLoading
            it.findViewById<ProgressBar>(R.id.assignmentVehicleProgressBar).visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun onAssignmentCompleted() {
        router.popCurrentController()
    }

    override fun setHistory(history: List<String>) {
        Timber.d(history.toString())
        view?.let {
            // Each call builds a new adapter over a mutable copy of the list. The adapter also
            // gets the presenter.
            it.findViewById<RecyclerView>(R.id.assignment_history).adapter =
                    HistoryAdapter(history.toMutableList(), presenter)
        }
    }

    override fun fillVehicleIdentifier(identifier: String) {
        view?.let {
            it.findViewById<EditText>(R.id.assignVehicleEditText).setText(identifier, TextView.BufferType.EDITABLE)
            // Filling the field also starts an assignment right away.
            presenter.attemptAssignDriver(identifier)
        }
    }

    override fun refreshView() {
        presenter.onRefreshRequired()
    }
}
