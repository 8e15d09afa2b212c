/*
 * Wraps a push token string sent as the registration request body.
 */
package com.sellero.driver.notifications

class FCMToken(private val token: String)
