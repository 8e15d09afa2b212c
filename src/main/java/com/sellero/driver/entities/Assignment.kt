/*
 * A Moshi-mapped assignment record: a date, an is_assignment flag, and a vehicle label read from
 * vehicle.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json
import java.util.Date

data class Assignment(val date: Date,
                 @field:Json(name = "is_assignment") val isAssignment: Boolean,
                 @field:Json(name = "vehicle") val vehicleLabel: String,
                 val id: Int = 0)
