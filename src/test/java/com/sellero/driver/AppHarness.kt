package com.sellero.driver

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.sellero.driver.entities.AuthCode
import com.sellero.driver.login.AuthorizationActivity
import com.sellero.driver.main.MainActivity
import com.sellero.driver.network.AuthenticationRequest
import driverbackend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Shared harness of the app job tests (a JUnit rule: `@get:Rule val app = AppHarness()` in a
 * Robolectric test). It starts the backend stand-in on a free port and points the app at it
 * (com.sellero.driver.BASE_URL), starts the app from the manifest's launcher activity as Android
 * does (AppStart.launch), follows the activities the app starts, and signs in a seeded driver
 * through the app's own screens (signIn) or starts the app with a stored session (restore). The
 * app's background work runs on real threads (Retrofit, Room, coroutines) and lands on the main
 * looper; waitUntil runs that looper until a condition holds.
 */
class AppHarness : ExternalResource() {
    lateinit var backend: Backend
    private val started = mutableListOf<ActivityController<out Activity>>()

    override fun before() {
        backend = Backend.start(0)
        System.setProperty(BASE_URL_PROPERTY, backend.baseUrl())
    }

    override fun after() {
        started.filter { !it.get().isDestroyed }.reversed().forEach { it.pause().stop().destroy() }
        System.clearProperty(BASE_URL_PROPERTY)
        backend.stop()
    }

    /** Starts the app: the manifest's launcher activity (LoginActivity). */
    fun launch(): Activity = AppStart.launch()

    /**
     * Runs the main looper until the condition holds, its clock going with real time (delayed
     * posts fall due as on a device); fails after timeoutMs.
     */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * Waits for the app to start an activity and creates, starts and resumes it as Android would;
     * activities that finished meanwhile are stopped and destroyed. The system's permission
     * dialogs are passed over (nothing is granted).
     */
    inline fun <reified T : Activity> next(): T = next(T::class.java)

    fun <T : Activity> next(type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("${type.simpleName} to start") {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null && intent?.action != "android.content.pm.action.REQUEST_PERMISSIONS"
        }
        check(intent!!.component?.className == type.name) { "Expected ${type.name}, started: $intent" }
        val controller = Robolectric.buildActivity(type, intent).setup()
        started.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started += controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    /** Types into the EditText with the id, as a user would. */
    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    /** Clicks the view with the id (a button, a bottom navigation tab), as a user would. */
    fun click(activity: Activity, id: Int) {
        check(activity.findViewById<View>(id).performClick()) { "Nothing handles the click" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Signs the seeded driver in from the app's start: phone number, then the code the backend
     * texted, then the main screen.
     */
    fun signIn(phone: String = DRIVER_PHONE): MainActivity {
        val login = launch()
        type(login, R.id.loginPhoneNumberEditText, phone)
        click(login, R.id.loginLoginButton)
        val authorization = next<AuthorizationActivity>()
        type(authorization, R.id.authorizationFieldEditText, backend.lastCodeTextedTo(phone))
        click(authorization, R.id.authorizationAuthorizeButton)
        return next()
    }

    /**
     * Stores a session of the seeded driver as an earlier sign-in left it (the user that
     * AuthorizationPresenter saves), through the app's own AuthenticationService and DAO.
     */
    fun storeSession(phone: String = DRIVER_PHONE) = runBlocking {
        val service = DriverApplication.component().loginService()
        check(service.authenticate(AuthenticationRequest(phone)).await().isSuccessful)
        val session = service.authorize(AuthCode(backend.lastCodeTextedTo(phone))).await().body()!!
        DriverApplication.component().dao().saveUser(session.getUser())
    }

    /** Starts the app with a stored session: LoginActivity restores it and opens the main screen. */
    fun restore(phone: String = DRIVER_PHONE): MainActivity {
        storeSession(phone)
        launch()
        return next()
    }

    companion object {
        const val BASE_URL_PROPERTY = "com.sellero.driver.BASE_URL"
        /** Seeded driver 1 (Dana Reyes, account acme-west, vehicle Truck 101). */
        const val DRIVER_PHONE = "555-010-4477"
    }
}
