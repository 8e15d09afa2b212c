package com.sellero.driver.dvir

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import com.sellero.driver.main.MainActivity
import com.sellero.driver.main.current
import com.sellero.driver.main.pressDvirButton
import com.sellero.driver.main.tab
import com.sellero.driver.main.tap
import com.sellero.driver.main.texts
import com.sellero.driver.main.waitFor
import com.sellero.driver.main.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreateDvirTest {
    @get:Rule val app = AppHarness()

    /** Sam's Van 205 had a safe pre-trip DVIR, so the DVIR button opens a post-trip form. */
    private fun openForm(): MainActivity {
        val main = app.signIn("555-010-3388")
        app.pressDvirButton(main)
        app.waitFor<CreateDvirController>(main)
        // The defect codes come from GET defect_codes: vehicle and both, not trailer.
        app.waitUntil("the defect codes") { main.texts().containsAll(listOf("Brakes", "Lights")) }
        assertFalse("Coupling" in main.texts())
        return main
    }

    @Test
    fun defectsAndNotesAreSentStoredAndShown() {
        val main = openForm()
        assertEquals("Van 205", main.supportActionBar!!.title)
        assertTrue("Post-Trip Inspection" in main.texts())

        app.click(main, R.id.addDefectButton)
        app.waitUntil("the defect codes drawer") { main.findViewById<Button>(R.id.addDefectButton).text == "Done" }
        val codes = main.findViewById<View>(R.id.defectCodeList)
        app.tap(codes, "Brakes")
        app.waitUntil("the sub-codes") { codes.withText("Worn pads") != null }
        app.tap(codes, "Air leak")
        app.tap(codes, "Worn pads")
        val defects = main.findViewById<RecyclerView>(R.id.defect_list).adapter as DefectAdapter
        assertEquals(listOf("Air leak", "Worn pads"), defects.defectList.map { it.subDefectName })
        // Air leak is removed again, by its remove button.
        app.waitUntil("the added defect") { main.findViewById<View>(R.id.defect_list).withText("Air leak") != null }
        main.findViewById<View>(R.id.defectListItemRemoveButton).performClick()
        assertEquals(listOf("Worn pads"), defects.defectList.map { it.subDefectName })

        // Notes stop at the code's limit of 200 characters.
        val notes = main.findViewById<EditText>(R.id.dvir_notes)
        notes.setText("n".repeat(250))
        assertEquals(200, notes.text.length)

        app.click(main, R.id.unsafe_to_operate_button)
        // POST dvirs, stored, and the overview shows the new DVIR.
        app.waitFor<DvirController>(main)
        app.waitUntil("the new DVIR") { "Brakes - Worn pads\n" + "n".repeat(200) in main.texts() }
        assertTrue(main.texts().containsAll(listOf("Post-Trip", "Sam Ortiz", "Repairs Required")))
    }

    @Test
    fun unsafeWithoutADefectShowsTheCodesMessage() {
        val main = openForm()
        app.click(main, R.id.unsafe_to_operate_button)
        app.waitUntil("the message") { "Add at least one defect to mark the vehicle unsafe." in main.texts() }
        assertTrue(main.current() is CreateDvirController)
    }
}
