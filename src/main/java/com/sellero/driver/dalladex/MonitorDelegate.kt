package com.sellero.driver.dalladex

import kotlin.reflect.KProperty

import dalladex.lib.DriverMonitor

/**
 * Hands out the SDK's current [DriverMonitor], creating one for monitoring when none exists.
 */
class MonitorDelegate {
    /**
     * Every read asks the SDK again and calls forMonitoring whenever no current instance is
     * reported.
     */
    operator fun getValue(thisRef: Monitor, property: KProperty<*>): DriverMonitor {
        return DriverMonitor.getCurrentInstance() ?: thisRef.forMonitoring()
    }
}
