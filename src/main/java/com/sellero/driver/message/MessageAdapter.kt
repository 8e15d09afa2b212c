/*
 * Feeds a RecyclerView one header row followed by one row per message, and binds nothing itself:
 * each message row is passed with its predecessor to the presentListItem callback, and message
 * rows get the send-failure listener. The list is held by reference and edited in place by
 * updateMessage, which keeps it ordered by createdDate and notifies the rows that moved.
 */
package com.sellero.driver.message

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.R
import com.sellero.driver.entities.Message
import com.sellero.driver.inflate

class MessageAdapter(
    private val messages: MutableList<Message>,
    private val sendFailureClickListener: (Message)-> Unit,
    private val presentListItem: (MessageHolderView, Message, Message?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val headerViewType: Int = 1
        private const val messageViewType: Int = 2
    }

    override fun getItemCount(): Int {
        // Row 0 is the header, so message i sits at row i + 1.
        return 1 + messages.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerViewType else messageViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType != headerViewType) {
            return MessageViewHolder(
                parent.inflate(R.layout.message_chat_item),
                sendFailureClickListener
            )
        }

        return MessageHeaderViewHolder(parent.inflate(R.layout.message_date_divider))
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is MessageViewHolder) {
            // Position 1 maps to messages[0], and its previous message is getOrNull(-1), which is
            // null.
            val message = messages[position - 1]
            val previous = messages.getOrNull(position - 2)
            presentListItem(viewHolder, message, previous)
        }
    }

    /**
     * A message that findMessage cannot match is ignored. After replacing it, the list is
     * re-sorted by createdDate; if that moved it, rows from the earlier of its old and new
     * positions on are rebound too.
     */
    fun updateMessage(message: Message) {
        val i = findMessage(message) ?: return

        this.messages[i] = message
        // Plus one for the header row.
        this.notifyItemChanged(i + 1)

        if (this.messages.count() > 1)
            this.messages.sortBy(Message::createdDate)

        val j = findMessage(message)
        if (j == null || i != j) {
            val start = minOf(i, j ?: i)
            // For example, with five messages and i = 2 moving to j = 0, start is 0 and rows 1 to
            // 5 are rebound, the count being itemCount - start - 1.
            this.notifyItemRangeChanged(start + 1, itemCount - start - 1)
        }
    }

    private fun findMessage(message: Message): Int? {
        for ((i, m) in messages.withIndex()) {
            // A message with a non-empty referenceId is matched only by referenceId, and otherwise
            // by messageId; the first match wins.
            if (((m.referenceId == message.referenceId)  && message.referenceId.count() != 0) ||
                (message.messageId == m.messageId && message.referenceId.count() == 0)
            ) {

                return i
            }
        }
        return null
    }
}
