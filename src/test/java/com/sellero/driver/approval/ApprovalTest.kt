package com.sellero.driver.approval

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.AppHarness
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.dvir.CreateDvirController
import com.sellero.driver.dvir.DefectAdapter
import com.sellero.driver.main.MainActivity
import com.sellero.driver.main.pressDvirButton
import com.sellero.driver.main.tab
import com.sellero.driver.main.tap
import com.sellero.driver.main.texts
import com.sellero.driver.main.waitFor
import com.sellero.driver.repair.RepairsController
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ApprovalTest {
    @get:Rule val app = AppHarness()

    /** The DVIR button of a driver whose latest DVIR waits for approval opens the approval. */
    private fun openApproval(phone: String): MainActivity {
        val main = app.signIn(phone)
        app.pressDvirButton(main)
        app.waitFor<ApprovalController>(main)
        return main
    }

    private fun storedDvir() = runBlocking { DriverApplication.component().dao().getMostRecentDvir()!! }

    @Test
    fun aDvirWithoutDefectsIsApproved() {
        // Kim's Truck 102 has a safe post-trip DVIR without defects.
        val main = openApproval("555-010-5511")
        app.waitUntil("the DVIR") {
            main.texts().containsAll(listOf("Approve Inspection", "Post-Trip", "96395", "Kim Tran", "All clear."))
        }

        app.click(main, R.id.approvalApproveButton)
        // POST dvirs/902, then the next DVIR's form (a pre-trip).
        app.waitFor<CreateDvirController>(main)
        app.waitUntil("the form") { "Pre-Trip Inspection" in main.texts() }
        val dvir = storedDvir()
        assertEquals("902", dvir.id)
        assertEquals("Kim Tran", dvir.approvedBy)
    }

    @Test
    fun anApprovalThatFailsIsReported() {
        val main = openApproval("555-010-5511")
        app.waitUntil("the DVIR") { "All clear." in main.texts() }
        app.backend.stop()

        app.click(main, R.id.approvalApproveButton)
        app.waitUntil("the error dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.errorDialogMessageTextView)?.text ==
                "The approval could not be completed"
        }
        assertEquals(null, storedDvir().approvedDate)
    }

    @Test
    fun defectsAreRepairedThenTheDvirIsApproved() {
        // Dana's Truck 101 has an unsafe DVIR with one defect.
        val main = openApproval("555-010-4477")
        app.waitUntil("the DVIR") { "Review Repairs" in main.texts() }
        app.click(main, R.id.approvalApproveButton)
        app.waitFor<RepairsController>(main)
        app.waitUntil("the defects") { "Brake light out" in main.texts() }

        app.tap(main.findViewById(R.id.repairsDefectsRecyclerView), "Lights")
        assertTrue(main.findViewById<CheckBox>(R.id.defectRepairListItemRepairCheckbox).isChecked)
        app.waitUntil("the complete header") {
            (main.findViewById<View>(R.id.repairsHeaderTextView).background as ColorDrawable).color ==
                main.getColor(R.color.dvirComplete)
        }

        app.click(main, R.id.repairsApproveButton)
        // POST dvirs/900 with the defect repaired and the DVIR approved, then the next form,
        // which carries no unrepaired defect over.
        app.waitFor<CreateDvirController>(main)
        app.waitUntil("the form") { "Pre-Trip Inspection" in main.texts() }
        val dvir = storedDvir()
        assertEquals("Dana Reyes", dvir.approvedBy)
        assertTrue(dvir.defects.single().isRepairApproved)
        val carried = main.findViewById<RecyclerView>(R.id.defect_list).adapter as DefectAdapter
        assertEquals(0, carried.itemCount)
    }
}
