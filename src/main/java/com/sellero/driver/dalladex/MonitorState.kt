/*
 * Lists the monitor states as singletons, so a when over them can be exhaustive.
 */
package com.sellero.driver.dalladex

sealed class MonitorState {
    object Idle : MonitorState()
    object Connecting : MonitorState()
    object Connected : MonitorState()
    object Calibrating : MonitorState()
    object Monitoring : MonitorState()
}
