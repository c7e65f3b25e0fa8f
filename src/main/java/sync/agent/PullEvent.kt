/*
 * Display labels for two pull sync events: start and failure.
 */
package sync.agent

enum class PullEvent(val label: String) {
    PULL_STARTED("Pull started"),
    SYNC_OPERATION_FAILED("Sync operation failed")
}
