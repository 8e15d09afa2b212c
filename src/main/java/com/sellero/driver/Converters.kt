/*
 * Room type converters that store Date as epoch milliseconds in a Long column, passing null
 * through both ways.
 */
package com.sellero.driver

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun toDate(timestamp: Long?): Date? {
        return timestamp?.let { Date(timestamp) }
    }

    @TypeConverter
    fun fromDate(date: Date?): Long? {
        return date?.time
    }
}
