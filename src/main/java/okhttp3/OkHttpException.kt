/*
 * Wraps an HTTP response as an exception with the message "HTTP <code> <message>", keeping the
 * response and its status code for callers.
 */
package okhttp3

class OkHttpException(response: Response?) : Exception(getMessage(response)) {
    /**
     * Transient keeps the response out of Java serialization, so after deserializing it is null
     * while code survives.
     */
    @Transient
    val response: Response?
    private val code: Int
    private val msg: String?

    init {
        this.response = response
        code = response?.code() ?: 0
        msg = response?.message()
    }

    fun code(): Int {
        return code
    }

    companion object {
        /**
         * Runs before init, so a null response throws here and the 0 and null fallbacks never
         * apply.
         */
        private fun getMessage(response: Response?): String {
            if (response == null) {
                throw NullPointerException("response == null")
            }
            return "HTTP " + response.code() + " " + response.message()
        }
    }
}
