/*
 * Supplies the Android main-thread scheduler as the app's UI scheduler for RxJava.
 */
package com.sellero.driver

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

class AppSchedulerProvider : SchedulerProvider {
    override fun ui(): Scheduler = AndroidSchedulers.mainThread()
}
