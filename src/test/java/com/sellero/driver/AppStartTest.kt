package com.sellero.driver

import com.sellero.driver.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsOnTheSignInScreen() {
        val activity = AppStart.launch()

        assertTrue(activity is LoginActivity)
        assertEquals(listOf("Phone number", "Sign in"),
            AppStart.screenTexts(activity.window.decorView).map { it.substringAfter(": ") })
    }
}
