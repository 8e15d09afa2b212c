/*
 * Lets the presenter replace the whole message list or update a single message.
 */
package com.sellero.driver.message

import com.sellero.driver.entities.Message

interface MessageView {
    fun showMessages(messages: List<Message>)
    fun updateMessage(message: Message)
}
