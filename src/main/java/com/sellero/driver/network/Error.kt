/*
 * Data holder for a single error string, which may be null.
 */
package com.sellero.driver.network

data class Error (val error: String?)
