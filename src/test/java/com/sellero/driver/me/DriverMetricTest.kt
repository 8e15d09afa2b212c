package com.sellero.driver.me

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.AppHarness
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.assignment.AssignmentController
import com.sellero.driver.dvir.CreateDvirController
import com.sellero.driver.dvir.DvirController
import com.sellero.driver.entities.AuthCode
import com.sellero.driver.main.MainActivity
import com.sellero.driver.main.shownDialog
import com.sellero.driver.main.tab
import com.sellero.driver.main.texts
import com.sellero.driver.main.waitFor
import com.sellero.driver.network.AuthenticationRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverMetricTest {
    @get:Rule val app = AppHarness()

    private fun openMe(phone: String): MainActivity {
        val main = app.signIn(phone)
        app.tab(main, R.id.action_me)
        app.waitFor<DriverMetricController>(main)
        return main
    }

    /** The Me tab's unassign button, in the bottom sheet that the header opens. */
    private fun unassign(phone: String, vehicle: String, meanwhile: () -> Unit = {}): MainActivity {
        val main = openMe(phone)
        app.waitUntil("the vehicle") { main.text(R.id.meVehicleIdTextView) == vehicle }
        meanwhile()
        app.click(main, R.id.meHeaderConstraintLayout)
        app.click(main, R.id.meBottomSheetAssignmentButton)
        return main
    }

    /** Another phone: Lee signs in and assigns himself the vehicle (POST assign). */
    private fun takenByLee(vehicle: String) {
        val login = DriverApplication.component().loginService()
        val token = runBlocking {
            login.authenticate(AuthenticationRequest("555-010-2290")).await()
            login.authorize(AuthCode(app.backend.lastCodeTextedTo("555-010-2290"))).await().body()!!.getUser().token
        }
        OkHttpClient().newCall(Request.Builder().url(app.backend.baseUrl() + "assign").header("Session", token)
            .post(RequestBody.create(MediaType.parse("application/json"), "{\"vehicle_string\": \"$vehicle\"}"))
            .build()).execute().close()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun driverStatsShowTheSummaryAndTheAssignments() {
        // Lee drove one trip and had Truck 310 assigned, then unassigned.
        val main = openMe("555-010-2290")
        app.waitUntil("the summary") { main.text(R.id.meMilesSummaryTextView) == "64.3" }
        assertEquals("1.4", main.text(R.id.meHoursSummaryTextView))
        assertEquals("1", main.text(R.id.meTripsSummaryTextView))
        assertEquals("8.7", main.text(R.id.meMpgSummaryTextView))
        assertEquals("Lee Okafor", main.text(R.id.meDriverNameTextView))
        assertEquals("No Vehicle", main.text(R.id.meVehicleIdTextView))
        app.waitUntil("the assignments") {
            main.findViewById<RecyclerView>(R.id.meEventRecyclerView).adapter?.itemCount == 2
        }
        val texts = main.texts()
        assertEquals(listOf("Unassigned Vehicle:", "Truck 310", "Assigned Vehicle:", "Truck 310"),
            texts.filter { it.endsWith("Vehicle:") || it == "Truck 310" })
    }

    @Test
    fun unassignFromTheMeTab() {
        // Dana's latest DVIR is an unsafe post-trip: GET session, then POST unassign.
        val main = unassign("555-010-4477", "Truck 101")
        app.waitUntil("the unassignment") { main.text(R.id.meVehicleIdTextView) == "No Vehicle" }
        assertEquals("Assign Vehicle", main.text(R.id.meBottomSheetAssignmentButton))

        app.tab(main, R.id.action_dvir)
        app.waitFor<DvirController>(main)
        app.waitUntil("no vehicle") { "Assign a vehicle to see its inspections." in main.texts() }
    }

    @Test
    fun aRemoteUnassignmentClearsTheStoredVehicle() {
        // Lee's phone has since taken Truck 101: GET session has no vehicle, so no POST unassign.
        val main = unassign("555-010-4477", "Truck 101") { takenByLee("Truck 101") }
        app.waitUntil("the dialog") {
            shownDialog()?.texts()?.contains("You have been remotely unassigned from your vehicle") == true
        }
        assertTrue(shownDialog()!!.findViewById<TextView>(R.id.errorDialogPositiveButton).performClick())
        assertEquals("No Vehicle", main.text(R.id.meVehicleIdTextView))
        val dao = DriverApplication.component().dao()
        app.waitUntil("the stored vehicle cleared") { runBlocking { dao.getAssignedVehicle() } == null }

        app.tab(main, R.id.action_dvir)
        app.waitFor<DvirController>(main)
        app.waitUntil("no vehicle") { "Assign a vehicle to see its inspections." in main.texts() }
        app.click(main, R.id.mainFab)
        app.waitFor<AssignmentController>(main)
    }

    @Test
    fun aSafePreTripForcesADvirBeforeUnassigning() {
        // Sam's latest DVIR is a safe pre-trip.
        val main = unassign("555-010-3388", "Van 205")
        app.waitUntil("the force-DVIR dialog") {
            shownDialog()?.texts()?.contains(main.getString(R.string.dialog_dvir_pre_trip)) == true
        }
        assertTrue(shownDialog()!!.findViewById<TextView>(R.id.alertDialogPositiveButton).performClick())
        // Yes opens the post-trip DVIR on the DVIR tab; the vehicle stays assigned.
        app.waitFor<CreateDvirController>(main)
        app.waitUntil("the post-trip form") { "Post-Trip Inspection" in main.texts() }
    }
}
