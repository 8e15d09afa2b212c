/*
 * Holds an SDK API key string with an integer id defaulting to 0.
 */
package com.sellero.driver.dalladex

data class DallaDexApiKey(
    val key: String,
    val id: Int = 0
)
