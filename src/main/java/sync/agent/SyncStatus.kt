package sync.agent

/**
 * Status words the sync-conductor sends back: label for the full-table preparation
 * (initiate, isready), value for the incremental push status.
 */
enum class SyncStatus(val label: String, val value: String) {
    FAILED("FAILED", "FAILED"),
    ERROR("ERROR", "ERROR"),
    SUCCESS("SUCCESS", "SUCCESS"),
    SUCCESS_STATUS("SUCCESS", "SUCCESS"),
    PROGRESS("PROGRESS", "PROGRESS"),
    READY("READY", "READY")
}
