/*
 * Forwards transaction start, stop and cancel calls to one swappable Sprig. Until bundle installs
 * another, the default Sprig returns empty ids and ignores stops and cancels.
 */
package com.sellero.driver

object Spriggan {
  private var sprig: Sprig = object : Sprig() {}

  fun transactionStart(name: String): String {
    return sprig.transactionStart(name)
  }

  fun transactionStart(name: String, keyName: String, value: String): String {
    return sprig.transactionStart(name, keyName, value)
  }

  /**
   * Ends the transaction whose id transactionStart returned.
   */
  fun transactionStop(id: String) = sprig.transactionStop(id)
  /**
   * A null errorDetails reaches the Sprig as an empty reason.
   */
  fun transactionCancel(id: String, errorDetails: String?) = sprig.transactionCancel(id, errorDetails ?: "")

  /**
   * Replaces the delegate for later calls; earlier calls went to the previous one.
   */
  fun bundle(sprig: Sprig) {
    this.sprig = sprig
  }

  abstract class Sprig {
    open fun transactionStart(name: String): String {
      return ""
    }

    open fun transactionStart(name: String, keyName: String, value: String): String {
      return ""
    }

    open fun transactionStop(id: String) {

    }

    open fun transactionCancel(id: String, reason: String) {
    }
  }
}
