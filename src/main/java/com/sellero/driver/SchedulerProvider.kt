/*
 * Gives callers an RxJava Scheduler through an interface that implementations supply.
 */
package com.sellero.driver

import io.reactivex.Scheduler

interface SchedulerProvider {
  fun ui(): Scheduler
}
