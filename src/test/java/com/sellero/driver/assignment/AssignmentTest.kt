package com.sellero.driver.assignment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.zxing.client.android.Intents
import com.google.zxing.integration.android.IntentIntegrator
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import com.sellero.driver.dvir.DvirController
import com.sellero.driver.main.MainActivity
import com.sellero.driver.main.current
import com.sellero.driver.main.shownDialog
import com.sellero.driver.main.pressDvirButton
import com.sellero.driver.main.tab
import com.sellero.driver.main.tap
import com.sellero.driver.main.texts
import com.sellero.driver.main.waitFor
import com.sellero.driver.me.DriverMetricController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lee has no vehicle; Truck 310 was his before (driverstats lists it) and has no DVIR. */
@RunWith(RobolectricTestRunner::class)
class AssignmentTest {
    @get:Rule val app = AppHarness()

    /** Without a vehicle the DVIR button opens the assignment screen. */
    private fun openAssignment(main: MainActivity) {
        app.pressDvirButton(main)
        app.waitFor<AssignmentController>(main)
    }

    /** POST assign, then the overview shows the vehicle. */
    private fun assertOverviewShows(main: MainActivity, vararg texts: String) {
        app.waitFor<DvirController>(main)
        app.waitUntil("the vehicle") { main.texts().containsAll(texts.toList()) }
    }

    @Test
    fun aTypedVehicleIsAssigned() {
        val main = app.signIn("555-010-2290")
        openAssignment(main)
        app.type(main, R.id.assignVehicleEditText, "Truck 310")
        app.click(main, R.id.assignmentVehicleAssignButton)
        assertOverviewShows(main, "Truck 310", "1XKYD49X9LJ310310", "No Inspection",
            "This vehicle has no inspection yet. Start one with the button below.")
    }

    @Test
    fun anEmptyFieldShowsTheCodesError() {
        val main = app.signIn("555-010-2290")
        openAssignment(main)
        app.click(main, R.id.assignmentVehicleAssignButton)
        app.waitUntil("the error") { shownDialog()?.texts()?.contains("Please provide a vehicle name") == true }
        assertTrue(main.current() is AssignmentController)
    }

    @Test
    fun anUnknownVehicleShowsTheServersError() {
        val main = app.signIn("555-010-2290")
        openAssignment(main)
        app.type(main, R.id.assignVehicleEditText, "Truck 999")
        app.click(main, R.id.assignmentVehicleAssignButton)
        // The backend's 409 text reaches the error dialog (PrettyErrorsInterceptor).
        app.waitUntil("the error") { shownDialog()?.texts()?.contains("No vehicle matches \"Truck 999\"") == true }
        assertTrue(main.current() is AssignmentController)
    }

    @Test
    fun aVehicleFromTheHistoryIsAssigned() {
        val main = app.signIn("555-010-2290")
        // The Me tab fetches the assignment history; its assign button leads to the DVIR tab.
        app.tab(main, R.id.action_me)
        app.waitFor<DriverMetricController>(main)
        app.waitUntil("the history") { "Truck 310" in main.texts() }
        // The header opens the bottom sheet with the assignment button.
        app.click(main, R.id.meHeaderConstraintLayout)
        app.click(main, R.id.meBottomSheetAssignmentButton)
        app.waitFor<DvirController>(main)
        openAssignment(main)
        app.waitUntil("the history") { "Truck 310" in main.texts() }
        app.tap(main.findViewById(R.id.assignment_history), "Truck 310")
        assertOverviewShows(main, "Truck 310", "1XKYD49X9LJ310310")
    }

    @Test
    fun aScannedQrCodeAssignsItsVehicle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = app.signIn("555-010-2290")
        openAssignment(main)
        app.click(main, R.id.scan_qr_button)
        // The scanner activity returns its result to the activity that started it.
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scan.intent.action)
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode)
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "Van 205")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
        assertOverviewShows(main, "Van 205", "1FTBW3XM6HKA52231", "Pre-Trip", "Sam Ortiz")
    }
}
