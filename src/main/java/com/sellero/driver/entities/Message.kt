package com.sellero.driver.entities

import com.squareup.moshi.Json
import java.util.Date

/**
 * A chat message between the driver and dispatch. The driver's own messages are stored before
 * they are sent, so messageId stays null until the server has answered; they are matched by
 * referenceId. Every parameter has a default, so Moshi builds it through the no-argument
 * constructor and absent JSON keys keep these values.
 */
data class Message(
    @field:Json(name = "message_id") val messageId: String? = null,
    @field:Json(name = "reference_id") val referenceId: String = "",
    val message: String = "",
    val from: String = "",
    val to: String = "",
    @field:Json(name = "created_date") val createdDate: Date = Date(),
    @field:Json(name = "read_date") val readDate: Date? = null,
    var sent: Boolean = false,
    var couldNotSend: Boolean = false) {

    /**
     * The driver's messages go to "[server]"; the server's come from it.
     */
    fun isNotFromServer() = from != SERVER

    companion object {
        const val SERVER = "[server]"
    }
}
