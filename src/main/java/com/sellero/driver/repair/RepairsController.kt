/*
 * Conductor controller that shows the repair screen and implements RepairView for RepairPresenter.
 * It injects the presenter at construction and hands itself to the presenter while attached. It
 * forwards the approve button and defect-row taps to the presenter. Every view method looks up
 * widgets on the current view and does nothing when no view exists. Errors restore the button and
 * hide the spinner, while a successful certification pushes CreateDvirController.
 */
package com.sellero.driver.repair

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.google.android.material.snackbar.Snackbar
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.dvir.CreateDvirController
import com.sellero.driver.entities.Defect
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import javax.inject.Inject

class RepairsController : BaseController(), RepairView {

    @Inject
    lateinit var presenter: RepairPresenter

    init {

        // Injection runs in init, so the presenter is set before onCreateView's click listener or
        // onAttach use it.
        DaggerViewComponent.builder()
                .applicationComponent(DriverApplication.component())
                .build()
                .inject(this)
    }

    // layout and title resources
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup)
            = container.inflate(R.layout.controller_repairs).apply {

        supportActionBar?.setTitle(R.string.repairs_title)

        findViewById<Button>(R.id.repairsApproveButton)
                .setOnClickListener { presenter.onCertifyRepairsClicked() }
    }

    override fun onAttach(view: View) {
        // Pairs with dropView in onDetach, so the presenter holds this controller only while its
        // view is attached.
        presenter.takeView(this)
    }

    override fun onDetach(view: View) {
        presenter.dropView(this)
    }

    override fun showError(error: String) {
        view?.run {

            val approveButton = findViewById<Button>(R.id.repairsApproveButton)
            // Restores the button and hides the spinner from showLoading, so the driver can retry.
            approveButton.isEnabled = true

            val progressBar = findViewById<ProgressBar>(R.id.repairsLoadingProgressBar)
            progressBar.visibility = View.GONE

            val snackbar = Snackbar.make(rootView, error, Snackbar.LENGTH_LONG)
            snackbar.show()
        }
    }

    override fun startDvir() {

        // Slides horizontally on both push and pop.
        router.pushController(
                RouterTransaction.with(CreateDvirController())
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler()))
    }

    override fun showDefects(defects: List<Defect>) {
        view?.run {

            val recyclerView = findViewById<RecyclerView>(R.id.repairsDefectsRecyclerView)
            // Each call builds a new adapter; the row lambda passes back onDefectClicked's
            // Boolean, true when the defect is now marked.
            recyclerView.adapter = RepairDefectAdapter(defects, { presenter.onDefectClicked(it) })
        }
    }

    // header background color: complete vs. incomplete
    override fun updateHeader(complete: Boolean) {
        view?.run {

            val headerTextView = findViewById<TextView>(R.id.repairsHeaderTextView)

            // complete true selects dvirComplete and false selects dvirHasDefects; onBind calls
            // this with the default false.
            headerTextView.setBackgroundResource(if (complete)
                R.color.dvirComplete else
                R.color.dvirHasDefects) }
    }

    override fun showLoading() {
        view?.run {

            val progressBar = findViewById<ProgressBar>(R.id.repairsLoadingProgressBar)
            // Only the spinner is shown here; the approve button state is left as is.
            progressBar.visibility = View.VISIBLE
        }
    }
}
