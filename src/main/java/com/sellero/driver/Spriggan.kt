package com.sellero.driver

import kotlin.reflect.KFunction

object Spriggan {
  /**
   * Until bundle installs a Sprig, calls go to this no-op one.
   */
  private var sprig: Sprig = object : Sprig() {}

  fun transactionStart(name: String): String {
    return sprig.transactionStart(name)
  }

  fun transactionStart(name: String, keyName: String, value: String): String {
    return sprig.transactionStart(name, keyName, value)
  }

  /**
   * Returns a reference bound to the Sprig current at call time, so a later bundle does not
   * redirect it. name is unused, and the caller passes the id.
   */
  fun transactionStop(name: String): KFunction<Unit> = sprig::transactionStop
  fun transactionCancel(name: String, errorDetails: String?): KFunction<Unit> = sprig::transactionCancel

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
