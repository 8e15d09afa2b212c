package com.sellero.driver.main

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.sellero.driver.AppHarness
import com.sellero.driver.AppStart
import com.sellero.driver.R
import com.sellero.driver.dvir.DvirController
import org.robolectric.shadows.ShadowDialog

/** What the job tests of the main screen read and do on it, as a user would. */

/** The shown controller of the main screen's current tab (the top of its stack). */
fun MainActivity.current(): Controller? =
    (router.getControllerWithTag("Home") as MainController).getCurrentController()

fun MainActivity.texts(): List<String> = AppStart.screenTexts(window.decorView).map { it.substringAfter(": ") }

/** The shown dialog, if any. */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.texts(): List<String> = AppStart.screenTexts(window!!.decorView).map { it.substringAfter(": ") }

/** The shown view that shows exactly this text. */
fun View.withText(text: String): View? = when {
    !isShown -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).withText(text) }.firstOrNull()
    else -> null
}

/** Taps the shown text where a user would: on the nearest view that takes clicks. */
fun AppHarness.tap(root: View, text: String) {
    var view: View? = root.withText(text) ?: error("\"$text\" is not shown")
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    check(view!!.performClick())
    waitUntil("the tap on \"$text\" to be handled") { true }
}

/** Taps the bottom navigation's item. */
fun AppHarness.tab(main: MainActivity, itemId: Int) = click(main, itemId)

/** Opens the DVIR tab and presses its DVIR button (the main screen's FAB). */
fun AppHarness.pressDvirButton(main: MainActivity) {
    tab(main, R.id.action_dvir)
    waitFor<DvirController>(main)
    waitUntil("the DVIR button") { main.findViewById<View>(R.id.mainFab).isShown }
    check(main.findViewById<View>(R.id.mainFab).performClick())
}

inline fun <reified T : Controller> AppHarness.waitFor(main: MainActivity): T {
    waitUntil("${T::class.java.simpleName} to show") { main.current() is T && main.current()!!.isAttached }
    return main.current() as T
}
