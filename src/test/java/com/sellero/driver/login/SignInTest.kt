package com.sellero.driver.login

import android.widget.TextView
import com.sellero.driver.AppHarness
import com.sellero.driver.R
import android.view.View
import com.sellero.driver.DriverApplication
import com.sellero.driver.dalladex.CameraInstallerActivity
import com.sellero.driver.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    /** A stored user at start → GET session (which stores the assigned vehicle) → MainActivity without signing in. */
    @Test
    fun sessionRestore() {
        app.restore()
        runBlocking { assertEquals("Truck 101", DriverApplication.component().dao().getAssignedVehicle()!!.label) }
    }

    /** A number that parses as an installer PIN → GET installer_lm_key → key stored → the camera installer opens. */
    @Test
    fun installerPin() {
        val login = app.launch()
        app.type(login, R.id.loginPhoneNumberEditText, "4242")
        app.click(login, R.id.loginLoginButton)
        app.next<CameraInstallerActivity>()
        runBlocking { assertEquals("installer-4242-lm-key", DriverApplication.component().dao().getLmApiKey()) }
    }

    /** Logout on the Me tab clears the stored data and returns to the sign-in form. */
    @Test
    fun logout() {
        val main = app.restore()
        app.click(main, R.id.action_me)
        app.waitUntil("the Me tab") { main.findViewById<View>(R.id.meLogoutButton) != null }
        app.click(main, R.id.meLogoutButton)
        val login = app.next<LoginActivity>()
        runBlocking { assertNull(DriverApplication.component().dao().getUser()) }
        app.waitUntil("the sign-in form") { login.findViewById<View>(R.id.loginLoginButton).isShown }
    }

    /** A 401 → UnauthorizedEvent → stored data cleared, back to sign-in with the code's message. */
    @Test
    fun sessionExpiry() {
        val main = app.restore()
        val dao = DriverApplication.component().dao()
        // The backend no longer knows the stored session.
        runBlocking { dao.saveUser(dao.getUser()!!.copy(token = "expired")) }
        app.click(main, R.id.action_me)
        val login = app.next<LoginActivity>()
        val error = login.findViewById<TextView>(R.id.loginErrorTextView)
        app.waitUntil("the expiry message") { error.isShown }
        assertEquals("Your session has expired, please log in", error.text.toString())
        runBlocking { assertNull(dao.getUser()) }
    }
}
