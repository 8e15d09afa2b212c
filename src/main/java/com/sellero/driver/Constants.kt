package com.sellero.driver

object Constants {
    val MINT_API_KEY = "MINT_API_KEY_PLACEHOLDER"

    /**
     * Ends with a slash, so relative paths resolve beneath it rather than replacing the last
     * segment. The system property com.sellero.driver.BASE_URL, read at each use, points the app at
     * another backend (e.g. the stand-in in stubs/backend).
     */
    val BASE_URL: String
        get() = System.getProperty("com.sellero.driver.BASE_URL") ?: "https://portal.example/appservices/alt/driverservicebus/"

    val CHANNEL = "driver_android"

    //Connectivity errors
    val NO_INTERNET_ERROR = "No internet connection."
    val UNREACHABLE_ERROR = "Acme Fleet is Unreachable."
    val FAILED_TO_CONNECT = "Failed to connect."

    //General errors
    val UNEXPECTED_ERROR = "There was an unexpected error."
    val SESSION_EXPIRED_ERROR = "Your session has expired, please log in"

    //How often we insert a date header in a list of messages.
    val DATE_HEADER_INTERVAL_MINUTES = 10L

    /**
     * Message history window, in days.
     */
    val MESSAGE_HISTORY_DAYS: Long = 14
}
