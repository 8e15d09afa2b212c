/*
 * Drives a vehicle inspection report form: a notes field, a list of chosen defects, and a slide-in
 * drawer of defect codes dimmed behind an overlay. The presenter is injected at construction,
 * bound to this view in onAttach and released in onDetach; the overridden view methods let it fill
 * the lists, add or remove defects, change code states, show loading or errors and leave the
 * screen. Both operate buttons read the notes and the defect adapter's list and hand them to
 * prepareDvir with a safe flag. The drawerState field gates the drawer animation so taps during a
 * slide are ignored.
 */
package com.sellero.driver.dvir

import android.app.Dialog
import android.text.InputFilter
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.legacy.widget.Space
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.google.android.material.snackbar.Snackbar
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.entities.Defect
import com.sellero.driver.entities.DefectCode
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import javax.inject.Inject

class CreateDvirController : BaseController(), CreateDvirView {
    @Inject
    lateinit var presenter: CreateDvirPresenter

    /**
     * Read once, on first use; if there is no activity the metrics keep their default width of 0,
     * so the drawer would then move by 0 pixels.
     */
    private val screenWidth: Int by lazy {
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        metrics.widthPixels
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val rootView = container.inflate(R.layout.dvir_form_screen)
        // A freshly inflated layout has the drawer open.
        drawerState = 1


        val editText = rootView.findViewById(R.id.dvir_notes) as EditText

        // Assigning this one-element array replaces any filters set in the layout, so the notes
        // are capped at 200 characters.
        val filters = arrayOfNulls<InputFilter.LengthFilter>(1)
        filters[0] = InputFilter.LengthFilter(200)
        editText.filters = filters

        val defectList = rootView.findViewById(R.id.defect_list) as RecyclerView
        // Keeps the defect list out of nested scrolling with its parent.
        defectList.isNestedScrollingEnabled = false

        rootView.findViewById<Button>(R.id.addDefectButton).setOnClickListener {
            toggleDefectsDrawer()
        }

        // Tapping the dimmed overlay runs the same toggle, so it closes an open drawer.
        rootView.findViewById<View>(R.id.outsideScreen).setOnClickListener {
            toggleDefectsDrawer()
        }


        // Passes false as the safe flag; the defect list's adapter must already have been set by
        // populateDefects, since the cast fails on a null adapter.
        rootView.findViewById<Button>(R.id.unsafe_to_operate_button).setOnClickListener({
            val notesEditText = rootView.findViewById(R.id.dvir_notes) as EditText
            val notes = notesEditText.text.toString()
            val defectRecyclerList = rootView.findViewById(R.id.defect_list) as RecyclerView
            val defectListAdapter = defectRecyclerList.adapter as DefectAdapter
            presenter.prepareDvir(notes, false, defectListAdapter.defectList)
        })

        // Same as the unsafe button but passes true as the safe flag.
        rootView.findViewById<Button>(R.id.safe_to_operate_button).setOnClickListener({
            val notesEditText = rootView.findViewById(R.id.dvir_notes) as EditText
            val notes = notesEditText.text.toString()
            val defectRecyclerList = rootView.findViewById(R.id.defect_list) as RecyclerView
            val defectListAdapter = defectRecyclerList.adapter as DefectAdapter
            presenter.prepareDvir(notes, true, defectListAdapter.defectList)
        })

        return rootView
    }

    override fun onAttach(view: View) {
        presenter.takeView(this)

        // The layout is inflated with drawerState 1, so the first toggle here closes the drawer.
        toggleDefectsDrawer()
    }

    override fun onDetach(view: View) {
        presenter.dropView(this)
    }

    /**
     * drawerState: 1=open, 0=closed, -1=transitioning
     */
    var drawerState = 1

    /**
     * Slides the spacer, add button and code list together by half the screen width and fades the
     * overlay; the direction comes from drawerState.
     */
    private fun toggleDefectsDrawer() {
        val view = view ?: return
        // A slide is in progress, so this tap is dropped.
        if (drawerState == -1)
            return

        val opening = drawerState == 0
        // Opening moves left, closing right; with a 1080-pixel width the shift is -540 or +540,
        // and integer division truncates odd widths, e.g. 1081 also gives 540.
        val distance = ((if (opening) -screenWidth else screenWidth) / 2).toFloat()
        val duration = 250L
        // The spacer animation owns the state: its start action marks the drawer as moving, and
        // its end action sets the final open or closed value.
        view.findViewById<Space>(R.id.createDvirSpacer).animate().translationXBy(distance).setDuration(duration).withStartAction {
            drawerState = -1

            (view.findViewById(R.id.addDefectButton) as Button).text = if (opening) getString(R.string.dvir_defect_cancel) else getString(R.string.add_defect_button)
            view.findViewById<Button>(R.id.addDefectButton).animate().translationXBy(distance).setDuration(duration).start()
            // Layout is requested once the code list has moved.
            view.findViewById<RecyclerView>(R.id.defectCodeList).animate().translationXBy(distance).setDuration(duration).withEndAction {
                view.findViewById<RecyclerView>(R.id.defectCodeList).requestLayout()
            }.start()
        }.withEndAction {
            drawerState = if (opening) 1 else 0
        }.start()

        // The overlay fades to 0.5 alpha when opening and to 0 when closing; it is shown before
        // fading in and set to GONE only after fading out, so once closed it no longer catches
        // taps.
        view.findViewById<View>(R.id.outsideScreen).animate().alpha(if (opening) 0.5f else 0.0f).setDuration(duration).withStartAction {
            if (opening) view.findViewById<View>(R.id.outsideScreen).visibility = View.VISIBLE
        }.withEndAction {
            if (!opening) view.findViewById<View>(R.id.outsideScreen).visibility = View.GONE
        }.start()
    }

    /**
     * Collects the sub-defect code ids of the defects already chosen and passes them to the code
     * adapter; clicks on a code go to the presenter. The defect list adapter must already exist
     * for the cast.
     */
    override fun populateDefectCodes(defectCodes: List<DefectCode>) {
        view?.let {
            val defectList = it.findViewById(R.id.defect_list) as RecyclerView
            val adapter = defectList.adapter as DefectAdapter

            val subDefectIds = adapter.defectList.map { defect ->
                defect.subDefectCodeId
            }

            val suggestedDefectsView = it.findViewById(R.id.defectCodeList) as RecyclerView
            suggestedDefectsView.adapter = DefectCodeAdapter(defectCodes, subDefectIds, { presenter.onSubDefectCodeClicked(it) })
        }
    }

    /**
     * Only the first call installs the adapter, on a mutable copy; later calls are ignored, so
     * changes after that arrive through addDefect and removeDefect.
     */
    override fun populateDefects(defects: List<Defect>) {
        view?.let {
            val defectList = it.findViewById(R.id.defect_list) as RecyclerView
            if (defectList.adapter == null) {
                defectList.adapter = DefectAdapter(defects.toMutableList(), { defect ->
                    presenter.onDefectRemoved(defect)
                })
            }
        }
    }

    /**
     * Does nothing if the view or the defect adapter is not there yet.
     */
    override fun addDefect(defect: Defect) {
        view?.let {
            val defectList = it.findViewById(R.id.defect_list) as RecyclerView
            val adapter = defectList.adapter as? DefectAdapter
            adapter?.addDefect(defect)
        }
    }

    override fun removeDefect(defect: Defect) {
        val adapter = view?.findViewById<View>(R.id.defect_list)?.let { it as RecyclerView }?.adapter
        (adapter as? DefectAdapter)?.removeDefect(defect)
    }

    /**
     * Returns false whenever the view, the list or a DefectAdapter is missing.
     */
    override fun hasDefect(defect: Defect): Boolean {
        val adapter = view?.findViewById<View>(R.id.defect_list)?.let { it as RecyclerView }?.adapter ?: return false
        return (adapter as? DefectAdapter)?.hasDefect(defect) ?: false
    }

    /**
     * Does nothing when the view is gone or the code list has no DefectCodeAdapter.
     */
    override fun deactivateCode(defectCodeId: String, subDefectCodeId: String) {
        val defectAdapter = view?.findViewById<View>(R.id.defectCodeList)?.let { it as RecyclerView }?.adapter
        (defectAdapter as? DefectCodeAdapter)?.enableCode(defectCodeId, subDefectCodeId)
    }

    /**
     * Same null handling as deactivateCode.
     */
    override fun activateCode(defectCodeId: String, subDefectCodeId: String) {
        view?.let {
            val defectCodeList = it.findViewById(R.id.defectCodeList) as RecyclerView
            val defectAdapter = defectCodeList.adapter
            (defectAdapter as? DefectCodeAdapter)?.disableCode(defectCodeId, subDefectCodeId)
        }
    }

    override fun showLoading(show: Boolean) {
        view?.let {
            val progressBar = it.findViewById(R.id.dvirLoadingProgressBar) as ProgressBar
            progressBar.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds a one-button dialog; nothing is shown if the controller has no activity.
     */
    override fun showError(message: String) {
        activity?.let {
            val dialog = Dialog(it, R.style.NoAnimDialog)
            dialog.setContentView(R.layout.dialog_error)
            val width = it.resources.displayMetrics.widthPixels
            dialog.window.attributes = dialog.window.attributes.apply {
                // Width is at least 85% of the screen, e.g. floor(1080 * 0.85) = 918 pixels,
                // unless the window already asks for more.
                this.width = Math.max(this.width, Math.floor(width * 0.85).toInt())
            }

            val messageTextView = dialog.findViewById(R.id.errorDialogMessageTextView) as TextView
            messageTextView.text = message

            val positiveButton = dialog.findViewById(R.id.errorDialogPositiveButton) as Button
            positiveButton.text = "Dismiss"
            positiveButton.setOnClickListener({ dialog.dismiss() })

            val negativeButton = dialog.findViewById(R.id.errorDialogNegativeButton) as Button
            // Hiding the negative button leaves Dismiss as the only action.
            negativeButton.visibility = View.GONE

            dialog.show()
        }
    }

    override fun promptDefects() {
        view?.let {
            Snackbar.make(it, getString(R.string.dvir_defect_required)!!, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Hides the progress bar, then returns to the root controller with a horizontal transition.
     */
    override fun onDvirCompleted() {
        view?.let {
            it.findViewById<ProgressBar>(R.id.dvirLoadingProgressBar).visibility = View.GONE
        }
        router.popToRoot(HorizontalChangeHandler())
    }

    override fun populateHeader(title: String, label: String) {
        // The label is applied only when the view and its label exist.
        supportActionBar?.title = title
        view?.findViewById<View>(R.id.inspection_notes_label)?.let {
            (it as TextView).text = label
        }
    }

    /**
     * Back skips any intermediate screens and returns straight to the root.
     */
    override fun handleBack() = router.popToRoot(HorizontalChangeHandler())

    /**
     * Injection runs in the constructor, so presenter is set before onAttach or any click handler
     * uses it.
     */
    init {
        DaggerViewComponent.builder()
                .applicationComponent(DriverApplication.component())
                .build()
                .inject(this)
    }

    companion object
}
