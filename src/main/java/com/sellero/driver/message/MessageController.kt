/*
 * Shows the messaging screen and relays between it and MessagePresenter, which is injected when
 * the controller is built. Attach and detach pair up: attaching hands this view to the presenter,
 * clears the app's notifications and registers a receiver whose broadcasts make the presenter
 * refresh messages, and detaching reverses both. The presenter answers through showMessages, which
 * builds a fresh adapter, and through updateMessage, which patches a row in that adapter. The send
 * button passes the typed text to the presenter and then empties the field.
 */
package com.sellero.driver.message

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sellero.driver.BaseController
import com.sellero.driver.DriverApplication
import com.sellero.driver.R
import com.sellero.driver.entities.Message
import com.sellero.driver.inflate
import com.sellero.driver.injection.components.DaggerViewComponent
import javax.inject.Inject

class MessageController : BaseController(), MessageView {
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter.refreshMessages()
        }
    }
    @Inject lateinit var presenter: MessagePresenter
    /**
     * Injection runs at construction, so presenter is set before any lifecycle callback or
     * broadcast uses it.
     */
    init {
        DaggerViewComponent.builder()
            .applicationComponent(DriverApplication.component())
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = container.inflate(R.layout.controller_messaging)
        supportActionBar?.setTitle(R.string.nav_messages)
        supportActionBar?.subtitle = null
        view.findViewById<Button>(R.id.messagingSendButton).setOnClickListener { sendMessageClicked() }
        return view
    }

    override fun onAttach(view: View) {
        // The window pans rather than resizing when the keyboard opens, and the main floating
        // button is hidden while this screen shows.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        activity?.findViewById<FloatingActionButton>(R.id.mainFab)?.visibility = View.GONE
        presenter.takeView(this)
        val manager = applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification this app has posted.
        manager.cancelAll()
        applicationContext?.registerReceiver(receiver, IntentFilter("com.sellero.driver.intent.MESSAGE_NOTIFICATION_INTENT"))
    }

    override fun onDetach(view: View) {
        presenter.dropView(this)
        // Must follow the matching registration in onAttach, because Android throws when asked to
        // unregister a receiver that is not registered.
        applicationContext?.unregisterReceiver(receiver)
    }


    /**
     * Each full refresh builds a new adapter over a mutable copy, oldest first as the adapter keeps
     * it (the DAO lists newest first), which updateMessage later edits in place. An empty list hides
     * the view.
     */
    override fun showMessages(messages: List<Message>) {
        view?.findViewById<RecyclerView>(R.id.messagingMessageListRecyclerView)?.adapter = MessageAdapter(
            messages.sortedBy(Message::createdDate).toMutableList(),
            { presenter.retrySendMessage(it) },
            presenter::onPresentListItem
        )
        view?.findViewById<RecyclerView>(R.id.messagingMessageListRecyclerView)?.visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun updateMessage(message: Message) {
        view?.let {
            // Relies on showMessages having already set a MessageAdapter on this RecyclerView.
            val adapter = it.findViewById<RecyclerView>(R.id.messagingMessageListRecyclerView).adapter as MessageAdapter
            adapter.updateMessage(message)
        }
    }

    private fun sendMessageClicked() {
        val root = view ?: return
        val messageText = root.findViewById<EditText>(R.id.messagingMessageEntryEditText).text.toString()
        presenter.onSendMessageButtonClicked(messageText)
        // The field is cleared only after its text has been read and passed on.
        root.findViewById<EditText>(R.id.messagingMessageEntryEditText).text.clear()
    }
}
