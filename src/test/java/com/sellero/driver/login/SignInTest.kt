package com.sellero.driver.login

import android.widget.TextView
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import com.sellero.driver.DriverApplication
import com.sellero.driver.main.MainActivity
import kotlinx.coroutines.runBlocking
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

    /**
     * The texted code → POST authorize → user, vehicle, DVIR and the fleet's key stored →
     * MainActivity; a wrong code shows the error. (This host has no Google Play services, so
     * Firebase has no token and the app skips POST register_notifications, as the code does.)
     */
    @Test
    fun authorization() {
        val login = app.launch()
        app.type(login, R.id.loginPhoneNumberEditText, AppHarness.DRIVER_PHONE)
        app.click(login, R.id.loginLoginButton)
        val authorization = app.next<AuthorizationActivity>()
        val error = authorization.findViewById<TextView>(R.id.authorizationErrorTextView)
        app.type(authorization, R.id.authorizationFieldEditText, "wrong")
        app.click(authorization, R.id.authorizationAuthorizeButton)
        app.waitUntil("the wrong code's error") { error.isShown }
        assertEquals("There was an unexpected error.", error.text.toString())

        app.type(authorization, R.id.authorizationFieldEditText, app.backend.lastCodeTextedTo(AppHarness.DRIVER_PHONE))
        app.click(authorization, R.id.authorizationAuthorizeButton)
        app.next<MainActivity>()
        val dao = DriverApplication.component().dao()
        runBlocking {
            assertEquals("Dana Reyes", dao.getUser()!!.getFullName())
            assertEquals("Truck 101", dao.getAssignedVehicle()!!.label)
            assertEquals("900", dao.getMostRecentDvir()!!.id)
            assertEquals("acme-west-lm-key", dao.getLmApiKey())
        }
    }
}
