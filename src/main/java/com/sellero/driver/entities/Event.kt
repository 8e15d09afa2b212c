package com.sellero.driver.entities

/**
 * One entry of the driver stats events; only assignment changes carry an assignment.
 */
data class Event(val assignment: Assignment? = null)
