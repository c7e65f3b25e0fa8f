package app.connection

import java.io.IOException

/**
 * Thrown when attempting to connect via a route fails.
 */
class RouteException(firstConnectException: IOException) : RuntimeException(firstConnectException) {
    val firstConnectException: IOException
    var lastConnectException: IOException
        private set

    /** Adds `e` to the list of failures encountered.  */
    fun addConnectException(e: IOException) {
        // Later failures are attached as suppressed to the first one, which is also this
        // exception's cause, so every attempt appears in its stack trace.
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    init {
        this.lastConnectException = firstConnectException
        this.firstConnectException = firstConnectException
    }
}
