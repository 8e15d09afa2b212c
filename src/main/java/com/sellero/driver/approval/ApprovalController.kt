/*
 * Shows one Dvir for approval and forwards the approve button to an injected ApprovalPresenter.
 * The presenter is bound while the view is attached and dropped on detach. It calls back into the
 * show and start methods to fill the screen, toggle the spinner, move on to repairs or a new Dvir,
 * or raise a blocking error dialog.
 */
package com.sellero.driver.approval

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.dvir.CreateDvirController
import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Vehicle
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.repair.RepairsController
import com.sellero.driver.toLongFormat

import java.io.IOException

import kotlin.math.floor

class ApprovalController : BaseController(), ApprovalView {
  lateinit var presenter: ApprovalPresenter

  /**
   * Injection runs in the constructor, so presenter is set before onCreateView or onAttach read
   * the lateinit field.
   */
  init {
    DaggerViewComponent.builder().applicationComponent(DriverApplication.component()).build().inject(this)
  }

  override fun onCreateView(inflater: LayoutInflater, view: ViewGroup): View {
    return view.inflate(R.layout.controller_approval).apply {
      findViewById<Button>(R.id.approvalApproveButton).setOnClickListener {
        presenter.onApproveButtonClicked()
      }
    }
  }

  /**
   * Binding on attach and dropping on detach keeps the presenter from driving a view that is off
   * screen.
   */
  override fun onAttach(view: View) {
    presenter.takeView(this)
  }

  override fun onDetach(view: View) {
    presenter.dropView(this)
  }

  override fun showVehicle(vehicle: Vehicle) {
    supportActionBar?.title = vehicle.label
  }

  @Throws(IOException::class)
  override fun showDvir(dvir: Dvir) {
    // Does nothing when no view is inflated, so a presenter callback that arrives then is dropped.
    view?.apply {
      // The button text follows hasDefects: without defects it approves, and with defects it leads
      // to reviewing repairs.
      if (!dvir.hasDefects) {
        findViewById<Button>(R.id.approvalApproveButton).text = getString(R.string.approval_approve)
        findViewById<LinearLayout>(R.id.approvalHeaderLinearLayout).setBackgroundColor(ContextCompat.getColor(context, R.color.dvirComplete))
      } else {
        findViewById<LinearLayout>(R.id.approvalHeaderLinearLayout).setBackgroundColor(ContextCompat.getColor(context, R.color.dvirHasDefects))
        findViewById<Button>(R.id.approvalApproveButton).text = getString(R.string.approval_review_repairs)
      }
      findViewById<TextView>(R.id.approvalDvirTypeTextView).text = if (dvir.isPreTrip) "Pre-Trip" else "Post-Trip"
      findViewById<LinearLayout>(R.id.approvalHeaderLinearLayout).setBackgroundResource(if (dvir.isSafe) R.color.dvirSafe else R.color.dvirUnsafe)
      findViewById<TextView>(R.id.approvalOdometerTextView).text = dvir.odometer
      findViewById<TextView>(R.id.approvalInspectionCreatorTextView).text = dvir.createdBy
      findViewById<TextView>(R.id.approvalCreatedDateTextView).text = dvir.endDate.toLongFormat()
      findViewById<TextView>(R.id.approvalDvirDetailsTextView).text = dvir.details
    }
  }

  override fun showLoading(loading: Boolean) {
    view?.apply {
      // The safe call lets a layout without the progress bar skip this silently.
      findViewById<ProgressBar>(R.id.approvalLoadingProgressBar)?.visibility = if (loading) View.VISIBLE else View.GONE
    }
  }

  /**
   * Pushes on top, so going back returns to this approval screen.
   */
  override fun startRepairs() {
    router.pushController(RouterTransaction.with(RepairsController())
        .pushChangeHandler(HorizontalChangeHandler())
        .popChangeHandler(HorizontalChangeHandler()))
  }

  override fun startDvir() {
    // Popping first replaces this screen with the new Dvir form, so going back from that form
    // skips approval.
    router.popCurrentController()
    router.pushController(RouterTransaction.with(CreateDvirController())
        .pushChangeHandler(HorizontalChangeHandler())
        .popChangeHandler(HorizontalChangeHandler()))
  }

  override fun showCriticalDialog(message: String) {
    activity?.apply {
      val dialog = Dialog(this, R.style.NoAnimDialog).apply {
        setContentView(R.layout.dialog_error)

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val params: WindowManager.LayoutParams = window!!.attributes
        // Keeps the larger of the current width and 85% of the screen. On a 1080 px screen
        // floor(918.0) gives 918, which wins if the width is MATCH_PARENT or WRAP_CONTENT, both
        // negative.
        params.width = Math.max(params.width, floor(screenWidth * 0.85).toInt())
        // Assigning the attributes back is what applies the changed width to the window.
        window!!.attributes = params
      }
      dialog.findViewById<TextView>(R.id.errorDialogMessageTextView).text = message
      dialog.findViewById<Button>(R.id.errorDialogPositiveButton).text = "Ok"
      // Ok closes this screen as well as the dialog, so the error ends the approval flow.
      dialog.findViewById<Button>(R.id.errorDialogPositiveButton).setOnClickListener {
        router.popCurrentController()
        dialog.dismiss()
      }
      dialog.findViewById<Button>(R.id.errorDialogNegativeButton).apply {
        visibility = View.GONE
      }
      dialog.show()
    }
  }
}
