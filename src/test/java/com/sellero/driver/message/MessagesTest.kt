package com.sellero.driver.message

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.sellero.driver.AppHarness
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.interpretHtml
import com.sellero.driver.main.MainActivity
import com.sellero.driver.notifications.FIIDService
import com.sellero.driver.notifications.NotificationService
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * The messages and push jobs from the app's start (AppHarness signs in seeded driver 1, whose
 * Messages tab opens first). The push server's part is done by starting the app's services as
 * Android would; the dispatcher's part by calling the backend stand-in with the driver's session.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val app = AppHarness()

    private val dao get() = DriverApplication.component().dao()

    private fun list(main: Activity) = main.findViewById<RecyclerView>(R.id.messagingMessageListRecyclerView)

    private fun waitForRows(main: Activity, count: Int) =
        app.waitUntil("$count messages listed") { list(main).adapter?.itemCount == 1 + count }

    /** The message rows on screen, in list order, after a layout pass. */
    private fun rows(main: Activity): List<View> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = list(main)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { list.getChildAdapterPosition(it) > 0 }.sortedBy { list.getChildAdapterPosition(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)

    private fun deliver(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "100000000000")
            putString("google.message_id", "0:${System.nanoTime()}")
            data.forEach { (key, value) -> putString(key, value) }
        }))
    }

    /** The dispatcher's side: a call to the backend with the signed-in driver's session. */
    private fun dispatch(path: String, json: String) {
        val token = runBlocking { dao.getUser() }!!.token
        OkHttpClient().newCall(Request.Builder().url(app.backend.baseUrl() + path).header("Session", token)
            .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close()
    }

    @Test
    fun messagesTabListsHistoryInTimeOrderWithDateHeaders() {
        val main = app.signIn()

        // Seeded: 20 days ago (outside the history window), then 95, 90 (own) and 30 minutes ago.
        waitForRows(main, 3)
        val rows = rows(main)
        assertEquals(
            listOf("Please call dispatch when you reach the yard.", "Will do, about 20 minutes out.",
                "Your next load is ready at dock 4."),
            rows.map { it.text(R.id.messageMessageContentTextView).text.toString() })
        assertEquals(listOf(true, false, true), rows.map { it.text(R.id.messageDateIndicatorTextView).isVisible })
        assertTrue(rows.all { it.text(R.id.messageSentTimeTextView).isVisible })
        val own = main.getColor(R.color.messageUserText)
        val dispatch = main.getColor(R.color.messageOtherText)
        assertEquals(listOf(dispatch, own, dispatch), rows.map { it.text(R.id.messageMessageContentTextView).currentTextColor })
    }

    @Test
    fun sendStoresPostsAndMarksTheMessageSent() {
        val main = app.signIn()
        waitForRows(main, 3)

        app.click(main, R.id.messagingSendButton)
        app.type(main, R.id.messagingMessageEntryEditText, "At the yard now.")
        app.click(main, R.id.messagingSendButton)

        app.waitUntil("the message sent") {
            runBlocking { dao.getAllMessages() }.first().let { it.message == "At the yard now." && it.sent }
        }
        val messages = runBlocking { dao.getAllMessages() }
        assertEquals(4, messages.size)
        assertEquals("At the yard now.", messages.first().message)
        assertTrue(messages.first().referenceId, messages.first().referenceId.matches(Regex("2\\d{14}")))
        assertTrue(messages.first().messageId!!.toInt() >= 1000)
        waitForRows(main, 4)
        val row = rows(main).last()
        assertEquals("At the yard now.", row.text(R.id.messageMessageContentTextView).text.toString())
        // the list shows the stored message first and redraws it as sent once the reply is stored
        app.waitUntil("the message shown as sent") {
            rows(main).last().text(R.id.messageSentTimeTextView).isVisible
        }
    }

    @Test
    fun failedSendIsMarkedShownAsFailedAndSentAgainOnTap() {
        val relay = Relay(URL(app.backend.baseUrl()).port)
        System.setProperty(AppHarness.BASE_URL_PROPERTY, relay.url)
        val main = app.signIn()
        waitForRows(main, 3)

        relay.up = false
        app.type(main, R.id.messagingMessageEntryEditText, "At the yard now.")
        app.click(main, R.id.messagingSendButton)
        app.waitUntil("the send to fail") { runBlocking { dao.getAllMessages() }.first().couldNotSend }
        waitForRows(main, 4)
        val row = rows(main).last()
        assertEquals(main.getString(R.string.message_failed_to_send).interpretHtml().toString(),
            row.text(R.id.messageSentTimeTextView).text.toString())
        assertTrue(row.findViewById<View>(R.id.messageUnsentAlertImageView).isVisible)

        relay.up = true
        row.findViewById<View>(R.id.messageContainerConstraintLayout).performClick()
        app.waitUntil("the message sent again") { runBlocking { dao.getAllMessages() }.first().sent }
        assertTrue(runBlocking { dao.getAllMessages() }.first().messageId!!.toInt() >= 1000)
        relay.close()
    }

    @Test
    @Config(shadows = [PushServerToken::class])
    fun newPushTokenIsRegistered() {
        val relay = Relay(URL(app.backend.baseUrl()).port)
        System.setProperty(AppHarness.BASE_URL_PROPERTY, relay.url)
        app.signIn()

        PushServerToken.token = "push-token-42"
        Robolectric.buildService(FIIDService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT"))
            .create().startCommand(0, 1)
        app.waitUntil("the token registered") {
            relay.requests().contains(Regex("POST /register_notifications [^{]*\\{\"token\":\"push-token-42\"\\}"))
        }
        relay.close()
    }

    @Test
    fun incomingMessageIsFetchedOrNotifiedInTheBackground() {
        val main = app.signIn()
        waitForRows(main, 3)

        // On the Messages tab the push only refreshes the list.
        dispatch("messages", """[{"reference_id":"200000000000005","message":"Gate code is 4471.","from":"[server]","to":"555-010-4477"}]""")
        deliver("title" to "Dispatch", "body" to "Gate code is 4471.")
        waitForRows(main, 4)

        // In the background (left on the Me tab) it posts a notification that opens MainActivity on
        // the Messages tab.
        main.findViewById<View>(R.id.action_me).performClick()
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnStop(main) }
        deliver("title" to "Dispatch", "body" to "Use dock 7.")
        val manager = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single { !it.extras.getString("android.text").isNullOrEmpty() }
        assertEquals("Use dock 7.", notification.extras.getString("android.text"))
        val intent = shadowOf(notification.contentIntent).savedIntent
        val reopened = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(R.id.action_messages, reopened.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        waitForRows(reopened, 4)
    }

    @Test
    fun remoteAssignmentStoresTheSessionsVehicleAndSaysSo() {
        app.signIn()
        // A session that carries the vehicle already assigned stores it again and says nothing.
        val assignments = runBlocking { dao.getRecentAssignments() }.size
        deliver("action" to "assignment")
        app.waitUntil("the same vehicle stored again") { runBlocking { dao.getRecentAssignments() }.size > assignments }
        dispatch("assign", """{"vehicle_string":"Truck 102"}""")

        deliver("action" to "assignment")
        app.waitUntil("the assignment dialog") { ShadowDialog.getLatestDialog() != null }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals("You were remotely assigned to Truck 102",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertDialogMessageTextView).text.toString())
        assertEquals("V-102", runBlocking { dao.getAssignedVehicle() }?.id)
    }
}

/** The push server's token, as Google Play services would hand it to FirebaseInstanceId. */
@Implements(FirebaseInstanceId::class)
class PushServerToken {
    @Implementation
    fun getToken(): String? = token

    companion object {
        var token: String? = null
    }
}

/**
 * A loopback TCP relay in front of the backend stand-in: it records what the app sends, and while
 * it is down it drops every connection, as an unreachable server would.
 */
private class Relay(target: Int) {
    private val server = ServerSocket(0)
    private val open = mutableListOf<Socket>()
    private val sent = ByteArrayOutputStream()
    val url = "http://127.0.0.1:${server.localPort}/"
    var up = true
        set(value) {
            field = value
            if (!value) synchronized(open) { open.forEach { it.close() } }
        }

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                if (!up) { client.close(); continue }
                val backend = Socket("127.0.0.1", target)
                synchronized(open) { open += client; open += backend }
                pipe(client, backend, sent)
                pipe(backend, client, null)
            }
        }
    }

    private fun pipe(from: Socket, to: Socket, record: ByteArrayOutputStream?) = thread(isDaemon = true) {
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val n = from.getInputStream().read(buffer)
                if (n < 0) break
                record?.let { synchronized(it) { it.write(buffer, 0, n) } }
                to.getOutputStream().write(buffer, 0, n)
            }
        } catch (e: Exception) {
        }
        from.close()
        to.close()
    }

    fun requests(): String = synchronized(sent) { sent.toString("UTF-8") }

    fun close() {
        up = false
        server.close()
    }
}
