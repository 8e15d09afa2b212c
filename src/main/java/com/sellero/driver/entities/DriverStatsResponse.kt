/*
 * A response body holding one Summary and a list of Event entries.
 */
package com.sellero.driver.entities

data class DriverStatsResponse(
    val summary: Summary,
    val events: List<Event>)
