/*
 * Holds one process-wide PublishRelay, serialized so several threads can push values, and
 * replaying nothing to late subscribers.
 */
package com.sellero.driver.bus

import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

object RxBus {

    val BUS: Relay<Any> = PublishRelay.create<Any>().toSerialized()
}
