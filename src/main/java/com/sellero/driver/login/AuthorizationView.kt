/*
 * Callbacks the presenter uses to report authorization success or error text.
 */
package com.sellero.driver.login

interface AuthorizationView {

    fun authorized()

    fun showError(message: String)
}
