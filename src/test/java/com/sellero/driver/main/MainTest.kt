package com.sellero.driver.main

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import com.sellero.driver.dvir.DvirController
import com.sellero.driver.me.DriverMetricController
import com.sellero.driver.message.MessageController
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @get:Rule val app = AppHarness()

    @Test
    fun bottomNavigationSwitchesTabsAndTheSavedTabComesBack() {
        val main = app.signIn()
        // The first start shows the default tab, messages.
        app.waitFor<MessageController>(main)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(R.id.action_messages, navigation.selectedItemId)

        app.tab(main, R.id.action_dvir)
        app.waitFor<DvirController>(main)
        app.tab(main, R.id.action_me)
        app.waitFor<DriverMetricController>(main)
        assertEquals(R.id.action_me, navigation.selectedItemId)

        // The app starts again: the stored session is restored and the saved tab comes back.
        main.finish()
        app.launch()
        val again = app.next<MainActivity>()
        app.waitFor<DriverMetricController>(again)
        assertEquals(R.id.action_me,
            again.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
    }
}
