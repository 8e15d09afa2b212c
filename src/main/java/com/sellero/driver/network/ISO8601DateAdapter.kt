/*
 * Moshi adapter converting between Date and JSON; it reads nulls, ISO-8601-style strings or epoch
 * numbers, and writes dates as formatted strings.
 */
package com.sellero.driver.network

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Custom adapter to handle dates.
 */
class ISO8601DateAdapter : JsonAdapter<Date>() {
    @FromJson
    override fun fromJson(reader: JsonReader): Date? {
        val token = reader.peek()

        if (token == JsonReader.Token.NULL) {
            reader.nextNull<Any>()
            return null
        }

        // An empty string becomes null; any other text must carry a numeric offset such as +0000
        // after the seconds, and a mismatch makes SimpleDateFormat throw ParseException.
        if (token == JsonReader.Token.STRING) {
            val text = reader.nextString()
            return when {
                text.isEmpty() -> null
                else -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault()).parse(text)
            }
        }

        // Numbers are taken as milliseconds since the epoch.
        if (token == JsonReader.Token.NUMBER) {
            return Date(reader.nextLong())
        }
        // Any other token, such as an object or an array, is rejected.
        throw IllegalArgumentException("ISO8601DateAdapter does not accept token type $token")
    }

    @ToJson
    override fun toJson(writer: JsonWriter?, value: Date?) {
        if (value == null) {
            writer?.nullValue()
        } else {
            writer?.value(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault()).format(value))
        }
    }

}
