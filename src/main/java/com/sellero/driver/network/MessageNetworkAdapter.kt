/*
 * Wraps an inner Moshi Message adapter that knows the ISO8601DateAdapter, marks every parsed
 * message as sent and not failed on the way in, and passes writes through unchanged.
 */
package com.sellero.driver.network

import com.sellero.driver.entities.Message
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

/**
 * Eagerly set sent to true and couldNotSend to false if JSON body was properly deserialized.
 */
class MessageNetworkAdapter : JsonAdapter<Message>() {
    private val adapter: JsonAdapter<Message>

    init {
        adapter = Moshi.Builder().add(ISO8601DateAdapter()).build().adapter(Message::class.java)
    }

    @FromJson
    override fun fromJson(reader: JsonReader): Message {
        val message = adapter.fromJson(reader)
        // A null result, such as from a JSON null, throws instead of returning null, which keeps
        // the return type non-null.
        if (message != null) {
            message.sent = true
            message.couldNotSend = false
        } else {
            throw Exception("Could not parse Message")
        }
        return message
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: Message?) {
        adapter.toJson(writer, value)
    }
}
