package sync.agent

/**
 * Error codes recorded when a sync worker itself throws.
 */
enum class WorkerType(val label: String) {
    INITIATE_PREPARATION_WORKER("2021"),
    DATA_PREPARATION_WORKER("2022"),
    DATA_DOWNLOAD_WORKER("2023"),
    SEND_SYNC_STATUS_WORKER("2024")
}
