package sync.agent

/**
 * Error codes of the incremental sync calls (AppError.ApiException.errorCode); SyncDialogManager
 * shows 3001-3003 as an API exception. ApiType holds the readable names of the same calls.
 */
enum class ApiName(val labels: String) {
    PUSH_API("3001"),
    PUSH_STATUS_API("3002"),
    PULL_API("3003")
}
