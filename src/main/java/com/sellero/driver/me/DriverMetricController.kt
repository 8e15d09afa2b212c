/*
 * Builds the driver's metrics screen and links it to an injected DriverMetricPresenter. Taps on
 * the screen go to the presenter, and the presenter fills the screen back through the
 * DriverMetricView methods: vehicle, driver, summary, events and dialogs. The presenter receives
 * this controller in onAttach and drops it in onDetach. The update methods go through the nullable
 * view, so they do nothing when no layout is inflated. A dim overlay fades in and out with a
 * bottom sheet, either directly or through the sheet's hidden-state callback.
 */
package com.sellero.driver.me

import android.app.Dialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.entities.Assignment
import com.sellero.driver.entities.Summary
import com.sellero.driver.entities.User
import com.sellero.driver.entities.Vehicle
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.login.LoginActivity

import javax.inject.Inject

class DriverMetricController : BaseController(), DriverMetricView {
    @Inject lateinit var presenter: DriverMetricPresenter

    /**
     * Injection runs in the constructor, so the presenter is set before onCreateView or onAttach
     * use it.
     */
    init { DaggerViewComponent.builder().applicationComponent(DriverApplication.component()).build().inject(this) }

    override fun onCreateView(inflater: LayoutInflater, view: ViewGroup): View {
        val meView = view.inflate(R.layout.controller_driver_metrics)
        setHasOptionsMenu(true)
        supportActionBar?.setTitle(R.string.navigation_me)

        val meEventRecyclerView = meView.findViewById<RecyclerView>(R.id.meEventRecyclerView)
        // Turning off nested scrolling keeps the list from taking part in nested scrolling with an
        // enclosing scrolling parent.
        meEventRecyclerView.isNestedScrollingEnabled = false

        val bottomSheetBehavior = BottomSheetBehavior.from(meView.findViewById<ConstraintLayout>(R.id.meBottomSheetConstraintLayout))
        // The sheet starts hidden, and only a tap on the header reveals it.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the hidden state is handled, so hiding the sheet by dragging it away also
                // fades the overlay out.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) animateMask(false)
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        meView.findViewById<ConstraintLayout>(R.id.meHeaderConstraintLayout).setOnClickListener {
            // The sheet opens collapsed, not expanded, and the overlay fades in at the same time.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            animateMask(true)
        }

        meView.findViewById<View>(R.id.meDimOverlayView).setOnClickListener {
            // Tapping the dim overlay closes the sheet. When the state reaches hidden, the
            // callback also requests the fade-out.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            animateMask(false)
        }

        meView.findViewById<Button>(R.id.meBottomSheetAssignmentButton).setOnClickListener {
            presenter.onAssignButtonClicked()
            // There is no animateMask call here, because the hidden-state callback fades the
            // overlay out.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        meView.findViewById<Button>(R.id.meLogoutButton).setOnClickListener {
            // LoginActivity starts once the presenter has cleared the stored user.
            presenter.onLogout().invokeOnCompletion {
                startActivity(Intent(meView.context, LoginActivity::class.java))
            }
        }

        return meView
    }

    private fun animateMask(showing: Boolean) {
        // This does nothing if the view is already gone, for example when an animation is
        // requested after the layout is destroyed.
        view?.let { meView ->
            val applyAlpha = if (showing) 0.5f else 0f

            // The overlay fades to 0.5 alpha when shown and to 0 when hidden. Visibility is
            // switched in the start action, so the overlay is VISIBLE before it fades in, and it
            // takes no more taps once hiding begins.
            meView.findViewById<View>(R.id.meDimOverlayView).animate()
                .alpha(applyAlpha)
                .setDuration(ANIMATION_LENGTH)
                .withStartAction {
                    meView.findViewById<View>(R.id.meDimOverlayView).visibility = if (showing) View.VISIBLE else View.GONE
                }
                .start()
        }
    }

    override fun onAttach(view: View) {
        presenter.takeView(this)
        // The activity's main FAB is hidden while this screen is attached, and nothing here shows
        // it again.
        activity?.findViewById<FloatingActionButton>(R.id.mainFab)?.visibility = View.GONE
    }

    override fun onDetach(view: View) {
        presenter.dropView(this)
    }

    override fun showError(message: String, action: () -> Unit) {
        // No dialog is shown when the controller has no activity.
        activity?.let { activity ->
            val dialog = Dialog(activity, R.style.Theme_Geotab_Light_Dialog_Alert)
            dialog.setContentView(R.layout.dialog_error)

            val display = activity.getResources().getDisplayMetrics()
            val width = display.widthPixels
            val params = dialog.window.attributes
            // The dialog width becomes 85% of the screen width, rounded down. For example, on a
            // 1080 px screen this gives 918, and max() keeps 918 over a negative layout constant
            // such as WRAP_CONTENT (-2).
            params.width = Math.max(params.width, Math.floor(width * 0.85).toInt())
            dialog.window.attributes = params

            dialog.findViewById<TextView>(R.id.errorDialogMessageTextView).text = message
            // Only the positive button is used, which makes this a single-button error dialog.
            dialog.findViewById<Button>(R.id.errorDialogNegativeButton).visibility = View.GONE

            val positiveButton = dialog.findViewById<Button>(R.id.errorDialogPositiveButton)
            positiveButton.text = getString(R.string.dialog_ok)
            dialog.findViewById<Button>(R.id.errorDialogPositiveButton).setOnClickListener {
                // The caller's action runs before the dismiss. The interface default for the
                // action is an empty lambda.
                action()
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    override fun updateVehicle(vehicle: Vehicle?) {
        view?.let { view ->
            val vehicleLabel = vehicle?.label ?: "No Vehicle"
            view.findViewById<TextView>(R.id.meVehicleIdTextView).text = vehicleLabel

            // update bottom sheet assignment button text
            view.findViewById<Button>(R.id.meBottomSheetAssignmentButton).text = if (vehicle == null) "Assign Vehicle" else "Unassign Vehicle"
        }
    }

    override fun displayDriver(user: User?) {
        view?.let { view ->
            val driverName = user?.getFullName() ?: "Unknown Driver"
            view.findViewById<TextView>(R.id.meDriverNameTextView).text = driverName
        }
    }

    override fun showSummary(summary: Summary) {
        // Each lookup is null-safe on its own, so a missing view skips all four updates without an
        // error.
        view?.findViewById<TextView>(R.id.meMilesSummaryTextView)?.text = summary.distanceDriven
        view?.findViewById<TextView>(R.id.meHoursSummaryTextView)?.text = summary.hours
        view?.findViewById<TextView>(R.id.meTripsSummaryTextView)?.text = summary.trips
        view?.findViewById<TextView>(R.id.meMpgSummaryTextView)?.text = summary.mpg
    }

    override fun showEvents(events: List<Assignment>) {
        // Each call builds a new adapter, which replaces the whole list instead of changing it in
        // place.
        view?.findViewById<RecyclerView>(R.id.meEventRecyclerView)?.adapter = MeEventAdapter(events)
    }

    override fun refreshView() {
        // This only forwards to the presenter. Any new data comes back through the show methods.
        presenter.onRefreshRequired()
    }

    /**
     * The dialog offers a yes/no choice for the pre-trip DVIR prompt. Yes asks the presenter to
     * start it, and no just closes the dialog. The sizing is the same as in showError.
     */
    override fun forceDvir() {
        activity?.let { activity ->
            val dialog = Dialog(activity, R.style.Theme_Geotab_Light_Dialog_Alert_Force_DVIR)
            dialog.setContentView(R.layout.dialog_alert)

            val display = activity.getResources().getDisplayMetrics()
            val width = display.widthPixels
            val params = dialog.window.attributes
            params.width = Math.max(params.width, Math.floor(width * 0.85).toInt())
            dialog.window.attributes = params

            dialog.findViewById<TextView>(R.id.alertDialogMessageTextView).text = getString(R.string.dialog_dvir_pre_trip)

            val positiveButton = dialog.findViewById<Button>(R.id.alertDialogPositiveButton)
            positiveButton.text = getString(R.string.dialog_yes)
            dialog.findViewById<Button>(R.id.alertDialogPositiveButton).setOnClickListener {
                presenter.onStartDvirClicked()
                dialog.dismiss()
            }

            val negativeButton = dialog.findViewById<Button>(R.id.alertDialogNegativeButton)
            negativeButton.text = getString(R.string.dialog_no)
            dialog.findViewById<Button>(R.id.alertDialogNegativeButton).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    companion object {
        /**
         * This is the overlay fade duration in milliseconds.
         */
        private val ANIMATION_LENGTH = 250L
    }
}
