package com.sellero.driver.dvir

import android.graphics.drawable.ColorDrawable
import android.view.View
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import com.sellero.driver.main.tab
import com.sellero.driver.main.texts
import com.sellero.driver.main.waitFor
import com.sellero.driver.paintcode.LicensePlateView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DvirOverviewTest {
    @get:Rule val app = AppHarness()

    @Test
    fun showsTheAssignedVehicleAndItsLatestDvir() {
        // Dana has Truck 101, whose latest DVIR is an unsafe post-trip with a defect.
        val main = app.signIn()
        app.tab(main, R.id.action_dvir)
        app.waitFor<DvirController>(main)
        app.waitUntil("the DVIR") { "Repairs Required" in main.texts() }

        assertTrue(main.texts().containsAll(listOf("Truck 101", "2019 Freightliner Cascadia", "1FUJGLDR0CLBP8834",
            "Post-Trip", "184190", "Dana Reyes", "Lights - Brake light out\nLeft brake light flickers.")))
        val plate = main.findViewById<LicensePlateView>(R.id.dvirVehicleDetailsLicensePlate)
        assertEquals("TRK1010", plate.licenseNumber)
        assertEquals("OR", plate.licenseState)
        val status = main.findViewById<View>(R.id.dvirVehicleStatusConstraintLayout)
        assertEquals(main.getColor(R.color.dvirUnsafe), (status.background as ColorDrawable).color)
        assertEquals(View.GONE, main.findViewById<View>(R.id.dvirIssueOverlayConstraintLayout).visibility)
    }

    @Test
    fun withoutAVehicleShowsNoVehicle() {
        // Lee has no vehicle.
        val main = app.signIn("555-010-2290")
        app.tab(main, R.id.action_dvir)
        app.waitFor<DvirController>(main)
        app.waitUntil("the no-vehicle text") { "No Vehicle" in main.texts() }

        assertTrue(main.texts().containsAll(listOf("No Vehicle", "Assign a vehicle to see its inspections.", "No Inspection")))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dvirIssueOverlayConstraintLayout).visibility)
    }
}
