/*
 * Row operations driven by presenter.onPresentListItem, which receives each MessageViewHolder as
 * this type along with its message and the one before it.
 */
package com.sellero.driver.message

import com.sellero.driver.entities.Message
import java.util.Date

interface MessageHolderView {

    fun bind(message: Message)

    fun displayOtherMessage()

    fun displayUserMessage()

    fun showUserMessageAsNotSent()

    fun showUserMessageAsSent()

    fun showUserMessageAsFailedToSend(message: Message)

    fun showDateDivider(date: Date)

    fun hideDateDivider()
}
