/*
 * Renders one chat message row in a RecyclerView. The caller runs bind first to fill the time and
 * body and reset state left by an earlier message, then one side method, then one sending-state
 * method. The side methods clone the layout's current constraints into a ConstraintSet, re-anchor
 * the bubble and time label to one parent edge, and apply the set. Bind also sets the tap handler
 * to toggle the time label, and only the failure state replaces it. The date divider is shown or
 * hidden on its own.
 */
package com.sellero.driver.message

import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.sellero.driver.R
import com.sellero.driver.entities.Message
import com.sellero.driver.getColorCompat
import com.sellero.driver.getDimenInPixels
import com.sellero.driver.getDrawableCompat
import com.sellero.driver.interpretHtml
import com.sellero.driver.setCompoundRight
import com.sellero.driver.toMessageFormat
import java.util.Date

// Child views of the message item, looked up on every access.
private val View.messageSentTimeTextView: TextView
    get() = findViewById(R.id.messageSentTimeTextView)

private val View.messageUnsentAlertImageView: ImageView
    get() = findViewById(R.id.messageUnsentAlertImageView)

private val View.messageContainerConstraintLayout: ConstraintLayout
    get() = findViewById(R.id.messageContainerConstraintLayout)

private val View.messageMessageContentTextView: TextView
    get() = findViewById(R.id.messageMessageContentTextView)

private val View.messageDateIndicatorTextView: TextView
    get() = findViewById(R.id.messageDateIndicatorTextView)

/**
 * sendFailureClickListener is called with the message whose bubble is tapped after
 * showUserMessageAsFailedToSend has run for it.
 */
class MessageViewHolder(
    view: View,
    private val sendFailureClickListener: (Message) -> Unit,
) : RecyclerView.ViewHolder(view), MessageHolderView {

    override fun bind(message: Message) = with(itemView) {
        // Holders are reused, so the time label, alert icon and sent icon are cleared here before
        // the state methods show what this message needs.
        messageSentTimeTextView.isVisible = false
        messageUnsentAlertImageView.isGone = true
        messageSentTimeTextView.setCompoundRight(null)
        // By default a tap shows or hides the time label. showUserMessageAsFailedToSend overwrites
        // this listener, so it has to run after bind.
        messageContainerConstraintLayout.setOnClickListener {
            if (messageSentTimeTextView.isVisible) {
                messageSentTimeTextView.isVisible = false
            } else {
                messageSentTimeTextView.isVisible = true
            }
        }
        messageSentTimeTextView.text = message.createdDate.toMessageFormat()
        messageMessageContentTextView.text = message.message.interpretHtml()
    }

    override fun displayUserMessage() = with(itemView) {
        val constraintSet = ConstraintSet()
        // Cloning copies the constraints the layout has now, so applyTo changes only the
        // connections edited below.
        constraintSet.clone(messageContainerConstraintLayout)
        messageMessageContentTextView.background = context.getDrawableCompat(R.drawable.message_bubble_user)
        messageMessageContentTextView.setTextColor(context.getColorCompat(R.color.messageUserText))
        constraintSet.connect(
            messageMessageContentTextView.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            context.getDimenInPixels(R.dimen.message_bubble_margin)
        )
        // Only the END link is kept, so the bubble sits against the end edge. A START link left
        // over from displayOtherMessage would keep it held between both edges.
        constraintSet.clear(messageMessageContentTextView.id, ConstraintSet.START)
        constraintSet.connect(
            messageSentTimeTextView.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            context.getDimenInPixels(R.dimen.message_bubble_margin)
        )
        constraintSet.clear(messageSentTimeTextView.id, ConstraintSet.START)
        constraintSet.applyTo(messageContainerConstraintLayout)
    }

    // Mirrors displayUserMessage onto the start edge. It also removes any sent icon and hides the
    // alert, since a row for someone else's message never shows a sending state.
    override fun displayOtherMessage() = with(itemView) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(messageContainerConstraintLayout)
        messageMessageContentTextView.background = ContextCompat.getDrawable(context, R.drawable.message_bubble_other)
        messageMessageContentTextView.setTextColor(ContextCompat.getColor(context, R.color.messageOtherText))
        constraintSet.connect(
            messageMessageContentTextView.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            context.getDimenInPixels(R.dimen.message_bubble_margin)
        )
        constraintSet.clear(messageMessageContentTextView.id, ConstraintSet.END)
        messageSentTimeTextView.setCompoundDrawables(null, null, null, null)
        // This visibility is stored in the set and takes effect at applyTo. The label is then
        // shown even though bind hid it, and a tap can hide it again.
        constraintSet.setVisibility(messageSentTimeTextView.id, View.VISIBLE)
        constraintSet.connect(
            messageSentTimeTextView.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            context.getDimenInPixels(R.dimen.message_bubble_margin)
        )
        constraintSet.clear(messageSentTimeTextView.id, ConstraintSet.END)
        messageUnsentAlertImageView.isGone = true
        // Makes links inside the HTML-derived body text respond to taps.
        messageMessageContentTextView.movementMethod = LinkMovementMethod.getInstance()
        constraintSet.applyTo(messageContainerConstraintLayout)
    }

    // Moves the time label to the end edge and puts a tinted sent icon on its right.
    override fun showUserMessageAsSent() = with(itemView) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(messageContainerConstraintLayout)
        constraintSet.connect(
            messageSentTimeTextView.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            context.getDimenInPixels(R.dimen.message_bubble_margin)
        )
        constraintSet.clear(messageSentTimeTextView.id, ConstraintSet.START)
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same drawable resource. If the resource cannot be loaded, setCompoundRight
        // receives null.
        val sentIcon = ContextCompat.getDrawable(context, R.drawable.ic_message_sent)?.mutate()
            ?.also {
                it.setColorFilter(context.getColorCompat(R.color.messageSentIcon), PorterDuff.Mode.SRC_IN)
            }
        messageSentTimeTextView.setCompoundRight(sentIcon)
        constraintSet.applyTo(messageContainerConstraintLayout)
        // Set after applyTo because the set was cloned while bind had the label hidden. Applying
        // the set restores that hidden visibility, which would undo a show done before it.
        messageSentTimeTextView.isVisible = true
    }

    override fun showUserMessageAsNotSent() = with(itemView) {
        messageSentTimeTextView.isVisible = false
    }

    // The time label now holds the failure text next to the alert icon. A tap then hands this
    // message to sendFailureClickListener instead of toggling the label.
    override fun showUserMessageAsFailedToSend(message: Message) = with(itemView) {
        messageUnsentAlertImageView.isVisible = true
        messageSentTimeTextView.text = context.getString(R.string.message_failed_to_send).interpretHtml()
        messageSentTimeTextView.isVisible = true
        messageContainerConstraintLayout.setOnClickListener {
            sendFailureClickListener(message)
        }
    }

    override fun showDateDivider(date: Date) = with(itemView) {
        messageDateIndicatorTextView.isVisible = true
        // Day resolution for both the minimum and the transition, with the time of day appended.
        // Dates older than a day are shown as an absolute date rather than a relative phrase.
        val dateString = DateUtils.getRelativeDateTimeString(
            context,
            date.time,
            DateUtils.DAY_IN_MILLIS,
            DateUtils.DAY_IN_MILLIS,
            DateUtils.FORMAT_SHOW_TIME
        )
        messageDateIndicatorTextView.text = dateString
    }

    override fun hideDateDivider() = with(itemView) {
        // isGone removes the divider from layout, so rows that need no divider take up no space
        // for it.
        messageDateIndicatorTextView.isGone = true
    }

}
