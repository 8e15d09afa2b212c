/*
 * Callbacks the login screen exposes for driving and leaving it.
 */
package com.sellero.driver.login

interface LoginView {
    fun continueToAuth()
    fun bypassLogin()
    fun startInstaller()
    fun hideLogin()
    fun showLogin()
    fun showError(error: String)
}
