/*
 * Backs the message screen: on bind it shows the messages stored in the local database, then asks
 * the message service for newer ones, stores them and shows the list again. Sending stores the new
 * message first, then posts it, and afterwards either replaces the stored row by reference id with
 * the server's copy or marks it couldNotSend. Retrying works the same way but redraws a single row
 * through updateMessage. Each send, retry or refresh request runs inside a Spriggan transaction
 * that is stopped on success and, for send and retry, cancelled on failure. onPresentListItem
 * styles each list row and decides whether it gets a date divider.
 */
package com.sellero.driver.message

import com.sellero.driver.Constants
import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.entities.Message
import com.sellero.driver.generateMessageReferenceId
import com.sellero.driver.network.MessageService
import com.sellero.driver.notifications.NotificationService
import com.sellero.driver.toIso8601
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class MessagePresenter @Inject constructor(
    internal val dao: DatabaseAccessObject,
    internal val service: MessageService
) : Presenter<MessageView>() {

    override fun onBind() {
        NotificationService.setCurrentActivity(MessageController::class.java)

        // The stored list is shown in its own coroutine while refreshMessages starts another, so
        // either may finish first; both end by showing the full stored list.
        launch {
            val messages = dao.getAllMessages()
            view()?.showMessages(messages)
        }

        refreshMessages()
    }

    override fun onUnbind() {
        NotificationService.setCurrentActivity(null)
    }

    fun onSendMessageButtonClicked(messageContent: String) {
        // Blank or whitespace-only input is dropped, but the untrimmed text is what gets stored
        // and sent.
        if (messageContent.trim().isEmpty()) return

        launch {
            val user = dao.getUser() ?: return@launch
            val phoneNumber = user.phoneNumber ?: return@launch
            val message = Message(
                null,
                String.generateMessageReferenceId(),
                messageContent,
                phoneNumber,
                "[server]",
                Date(),
                null
            )

            // Storing before the request keeps the message in the database even if sending fails,
            // so it can be shown as failed and retried.
            dao.putMessage(message)

            val span = Spriggan.transactionStart("sendMessage")

            try {
                val response = service.sendMessages(listOf(message)).await()
                if (response.isSuccessful) {
                    Spriggan.transactionStop(span)

                    val sentMessage = response.body()!!.firstOrNull()
                    sentMessage?.let {
                        dao.updateMessageByReferenceId(it)
                    }

                    view()?.showMessages(dao.getAllMessages())
                } else {
                    // An unsuccessful response becomes an exception so it takes the same failure
                    // path as a network error.
                    throw Exception("${response.code()}: ${response.message()}")
                }
            } catch (ex: Exception) {
                Spriggan.transactionCancel(span, ex.message)
                // The flag is set on the local copy and written back through its reference id.
                message.couldNotSend = true
                dao.updateMessageByReferenceId(message)
                view()?.showMessages(dao.getAllMessages())
            }

            view()?.showMessages(dao.getAllMessages())
        }
    }

    fun refreshMessages() {
        launch {
            val messages = dao.getAllMessages()
            // The first element is treated as the newest, so this relies on the order
            // getAllMessages returns.
            val latestMessage = messages.firstOrNull()
            // Fetch everything newer than the latest stored message, or within the history window if none
            val mostRecentDate = latestMessage?.createdDate?.toIso8601() ?: getHistoricalLimit().toIso8601()

            val span = Spriggan.transactionStart("messageRefresh")
            try {
                val response = service.getMessages(mostRecentDate).await()
                if (response.isSuccessful) {
                    Spriggan.transactionStop(span)

                    val allMessages = response.body()!!
                    dao.putMessages(allMessages)

                    view()?.showMessages(dao.getAllMessages())
                } else {
                    throw Exception("${response.code()}: ${response.message()}")
                }
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }
    }

    fun retrySendMessage(failedMessage: Message) {
        launch {
            // The clone is only shown, never stored; the request below still sends failedMessage
            // unchanged.
            val clone = failedMessage.copy(createdDate = Date(), couldNotSend = false)
            view()?.updateMessage(clone)

            val span = Spriggan.transactionStart("retrySendMessage")
            try {
                val response = service.sendMessages(listOf(failedMessage)).await()
                if (response.isSuccessful) {
                    Spriggan.transactionStop(span)
                    val message = response.body()!!.first()
                    dao.updateMessageByReferenceId(message)
                    view()?.updateMessage(message)
                } else {
                    throw Exception("${response.code()}: ${response.message()}")
                }
            } catch (ex: Exception) {
                Spriggan.transactionCancel(span, ex.message)
                // On failure the stored row gets a new createdDate as well as couldNotSend = true.
                val message = failedMessage.copy(createdDate = Date(), couldNotSend = true)
                dao.updateMessageByReferenceId(message)
                view()?.updateMessage(message)
            }
        }
    }

    private fun getHistoricalLimit(): Date {
        val currentDateMillis = Date().time
        // For example, if MESSAGE_HISTORY_DAYS were 7, the limit would be now minus 604,800,000
        // ms.
        val daysInMillis = TimeUnit.DAYS.toMillis(Constants.MESSAGE_HISTORY_DAYS)
        return Date(currentDateMillis - daysInMillis)
    }

    fun onPresentListItem(
        view: MessageHolderView,
        message: Message,
        nextMessage: Message?
    ) {
        view.bind(message)

        if (message.isNotFromServer()) {
            view.displayUserMessage()

            if (message.sent)
                view.showUserMessageAsSent()
            else {
                view.showUserMessageAsNotSent()

                if (message.couldNotSend)
                    view.showUserMessageAsFailedToSend(message)
            }
        } else {
            view.displayOtherMessage()
        }

        // The row with no next message always shows a divider.
        if (nextMessage == null) {
            view.showDateDivider(message.createdDate)
            return
        }

        // With a 30-minute interval, messages 10 minutes apart hide the divider and 45 minutes
        // apart show it; a negative difference also hides it.
        val diff = message.createdDate.time - nextMessage.createdDate.time
        if (diff < TimeUnit.MINUTES.toMillis(Constants.DATE_HEADER_INTERVAL_MINUTES))
            view.hideDateDivider()
        else
            view.showDateDivider(message.createdDate)
    }
}
