/*
 * Declares the screen operations that MainPresenter calls on its bound view.
 */
package com.sellero.driver.main

interface MainView {
    fun goto(index: Int)
    fun navigateToAssign()
    fun navigateToDVIR()
    fun showDialog(message: String?)
    fun updateView()
    fun closeWithError(message: String)
}
