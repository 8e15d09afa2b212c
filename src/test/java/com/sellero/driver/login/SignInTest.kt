package com.sellero.driver.login

import android.widget.TextView
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val app = AppHarness()

    /** A phone number → POST authenticate → AuthorizationActivity; empty and unknown numbers show the code's errors. */
    @Test
    fun phoneSignIn() {
        val login = app.launch()
        val error = login.findViewById<TextView>(R.id.loginErrorTextView)
        app.click(login, R.id.loginLoginButton)
        app.waitUntil("the empty number's error") { error.isShown }
        assertEquals("Please provide a phone number.", error.text.toString())

        app.type(login, R.id.loginPhoneNumberEditText, "555-010-9999")
        app.click(login, R.id.loginLoginButton)
        app.waitUntil("the unknown number's error") { error.isShown }
        assertEquals("There was a network error.", error.text.toString())

        app.type(login, R.id.loginPhoneNumberEditText, AppHarness.DRIVER_PHONE)
        app.click(login, R.id.loginLoginButton)
        app.next<AuthorizationActivity>()
        assertEquals(6, app.backend.lastCodeTextedTo(AppHarness.DRIVER_PHONE).length)
    }
}
