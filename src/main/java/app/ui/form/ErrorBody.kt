/*
 * Gson fills this from an HTTP error body; only message is read.
 */
package app.ui.form

open class ErrorBody {
    private var code: Int? = 0

    private var message: String? = null

    fun getMessage(): String? {
        return message
    }
}
