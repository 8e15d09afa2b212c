/*
 * Gives Conductor controllers shared helpers that reach through the hosting activity for the
 * action bar and string resources, each returning null while no activity is attached.
 */
package com.sellero.driver

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bluelinelabs.conductor.Controller

abstract class BaseController : Controller() {
    /**
     * Does nothing by default; subclasses override it to redraw.
     */
    open fun refreshView() {}

    val supportActionBar: ActionBar?
        get() = (activity as AppCompatActivity?)?.supportActionBar

    /**
     * Returns null rather than Unit when no activity is attached.
     */
    protected fun setSupportActionBar(toolbar: Toolbar): Unit? {
        return (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
    }

    fun getString(msgId: Int) = activity?.getString(msgId)

    protected fun getString(msgId: Int, vararg args: Any) = activity?.getString(msgId, *args)
}
