/*
 * Shows a tabbed home screen: a toolbar, a bottom navigation bar, and a ControllerManager that
 * swaps child controllers in a frame layout. A MainPresenter, injected when the view is created,
 * drives the screen through the MainView methods, such as switching tabs, refreshing the current
 * child, showing an alert or returning to login. While the view is attached, a broadcast receiver
 * reports notification intents to the presenter. Tab selection, whether it comes from the user or
 * from goto and navigateToDVIR, shows a new child controller and reports the tab index to the
 * presenter.
 */
package com.sellero.driver.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sellero.driver.BaseController
import com.sellero.driver.ControllerManager
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.dvir.CreateDvirController
import com.sellero.driver.dvir.DvirController
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import com.sellero.driver.login.LoginActivity
import com.sellero.driver.me.DriverMetricController
import com.sellero.driver.message.MessageController

import javax.inject.Inject
import kotlin.math.floor
import kotlin.math.max

class MainController : BaseController(),
        BottomNavigationView.OnNavigationItemSelectedListener, MainView {
    @Inject
    lateinit var presenter: MainPresenter
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var controllerManager: ControllerManager

    fun getCurrentController(): Controller? {
        return controllerManager.getCurrentController()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup
    ): View {
        // Injection runs again on each new view, before takeView needs presenter.
        DaggerViewComponent.builder()
            .applicationComponent(DriverApplication.component()).build()
            .inject(this)

        val view = container.inflate(R.layout.controller_main)

        // add toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE or ActionBar.DISPLAY_SHOW_CUSTOM)

        // set up child controllers
        val frameLayout = view.findViewById<FrameLayout>(R.id.container)
        // The manager is rebuilt with each new view, so it always holds the frame layout of the
        // view now shown.
        controllerManager = ControllerManager(this, frameLayout)

        // set bottom navigation
        bottomNavigationView = view.findViewById(R.id.bottomNavigation)
        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        // takeView comes last because presenter callbacks such as goto and updateView use the
        // lateinit fields set above and would throw if these were not yet set.
        presenter.takeView(this)
        return view
    }

    override fun onDestroyView(view: View) {
        presenter.dropView(this)
    }

    /**
     * The receiver is registered only between onAttach and onDetach, and each registration is
     * undone in the matching onDetach.
     */
    override fun onAttach(view: View) {
        activity?.registerReceiver(
            notificationReceiver,
            IntentFilter("com.sellero.driver.intent.FIREBASE_NOTIFICATION_INTENT")
        )
    }

    override fun onDetach(view: View) {
        activity?.unregisterReceiver(notificationReceiver)
    }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Every matching broadcast triggers the presenter the same way; the intent's extras
            // are not read.
            presenter.onNotificationReceived()
        }
    }

    /**
     * Each selection builds a new child controller and reports its tab index (0, 1 or 2) to the
     * presenter. Returning true lets the bar mark the item checked; an unknown id returns false
     * and leaves the selection unchanged.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.action_dvir -> {
                controllerManager.show(DvirController(), item.itemId)
                presenter.onNavigate(0)
                true
            }
            R.id.action_messages -> {
                controllerManager.show(MessageController(), item.itemId)
                presenter.onNavigate(1)
                true
            }
            R.id.action_me -> {
                controllerManager.show(DriverMetricController(), item.itemId)
                presenter.onNavigate(2)
                true
            }
            else -> {
                false
            }
        }

    override fun showDialog(message: String?) {
        activity?.let {
            val dialog = Dialog(
                it,
                R.style.Theme_Geotab_Light_Dialog_Alert
            ).apply {
                setContentView(R.layout.dialog_alert)
                val metrics = it.resources.displayMetrics
                val width = metrics.widthPixels
                window.let { window ->
                    val params = window.attributes
                    // The dialog is widened to at least 85% of the screen: on a 1080-pixel screen,
                    // floor(918.0) gives 918. A negative layout constant such as WRAP_CONTENT (-2)
                    // loses to it in max.
                    params.width = max(params.width, floor(width * .85).toInt())
                    window.attributes = params
                }
                findViewById<TextView>(R.id.alertDialogMessageTextView)
                    .text = message
                // Shows a single-button alert: the negative button is hidden and the positive one
                // only dismisses.
                findViewById<Button>(R.id.alertDialogNegativeButton).isGone = true
                findViewById<Button>(R.id.alertDialogPositiveButton).text = "Ok"
                findViewById<Button>(R.id.alertDialogPositiveButton)
                    .setOnClickListener { dismiss() }
            }
            dialog.show()
        }
    }

    override fun updateView() {
        // After the reset, only a current child that is a BaseController is refreshed; a null
        // child or one of another type is skipped.
        controllerManager.reset()
        with(controllerManager.getCurrentController()) {
            (this as? BaseController)?.refreshView()
        }
    }

    override fun navigateToAssign() {
        goto(0)
    }

    override fun navigateToDVIR() {
        // Does nothing while no view exists, because bottomNavigationView and controllerManager
        // belong to the view.
        view?.let {
            bottomNavigationView.menu.findItem(R.id.action_dvir)?.let {
                controllerManager.show(DvirController(), it.itemId)
                controllerManager.getCurrentController()?.apply {
                    // The tab's own router is cleared back to its root before CreateDvirController
                    // is pushed, so the new form sits directly on the list.
                    router?.apply {
                        popToRoot()
                        pushController(RouterTransaction.with(CreateDvirController()))
                    }
                }
                // The listener is bypassed here, so the tab is checked and the presenter told by
                // hand, with the same index 0 as a tapped tab.
                it.isChecked = true
                presenter.onNavigate(0)
            }
        }
    }

    override fun goto(index: Int) {
        // An out-of-range index falls back to item 1, for example goto(5) with three items. The
        // listener is called directly, so the check state is set explicitly.
        bottomNavigationView.menu.let { menu ->
            menu.getItem(if (index < menu.size() && index >= 0) index else 1)?.let { menuItem ->
                onNavigationItemSelected(menuItem)
                menuItem.isChecked = true
            }
        }
    }

    override fun closeWithError(message: String) {
        // The hosting activity is finished first. Then LoginActivity is started with the message
        // under LOGIN_ERROR, where it is shown as an error. With no application context, as when
        // detached, nothing is started.
        activity?.finish()
        applicationContext?.let { applicationContext ->
            startActivity(Intent(
                applicationContext,
                LoginActivity::class.java
            ).apply { putExtra(LoginActivity.LOGIN_ERROR, message) })
        }
    }

    override fun handleBack(): Boolean {
        // Back first goes to the manager, which decides whether a child controller consumes it.
        return controllerManager.handleBack()
    }
}
