package com.sellero.driver

import java.lang.ref.WeakReference

import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * Base presenter that holds its view weakly. Its coroutines run on the main dispatcher and are
 * cancelled in dropView.
 */
abstract class Presenter<V> : CoroutineScope {
  private var TAG = javaClass.simpleName
  private var job = Job()
  override val coroutineContext: CoroutineContext
    get() {
      // A cancelled or finished job cannot run new coroutines, so start a fresh one
      if (job.isCancelled || job.isCompleted) {
        job = Job()
      }
      return job + Dispatchers.Main
    }

  /**
   * Every reassignment, including to null, triggers onViewChanged.
   */
  private var view by Delegates.observable<WeakReference<V>?>(null) { _, _, _ ->
    onViewChanged()
  }

  fun takeView(view: V) {
    if (view == null) {
      throw NullPointerException("view == null")
    }

    if (this.view != null) {
      // Re-taking the same instance keeps the old reference, so onViewChanged does not fire, but
      // onBind still runs on every takeView.
      if (this.view?.get() !== view) {
        this.view?.clear()
        this.view = WeakReference(view)
      }
    } else {
      this.view = WeakReference(view)
    }

    onBind()
  }

  fun dropView(view: V) {
    if (view == null) {
      throw NullPointerException("view == null")
    }

    // Unbinds, cancels and clears only if this view is the bound one, so a late drop from an old
    // view leaves a newer view bound with its coroutines running.
    if (this.view?.get() === view) {
      onUnbind()

      job.cancel()
      this.view = null
    }
  }

  /**
   * Returns null both when nothing is bound (logged) and when the referent was collected (not
   * logged).
   */
  fun view(): V? {
    if (view == null) {
      Timber.w("View was null for ${javaClass.simpleName}")
      return null
    }
    return view?.get()
  }

  protected open fun onViewChanged() {

  }

  protected open fun onBind() {

  }

  protected open fun onUnbind() {

  }
}
