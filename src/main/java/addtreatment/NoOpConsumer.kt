package addtreatment

/**
 * Accepts and drops each value, so nothing is done with received messages.
 */
object NoOpConsumer {
    fun accept(ignored: String?) {
        // Method intentionally empty
    }
}
