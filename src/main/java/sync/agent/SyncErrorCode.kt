package sync.agent

/**
 * Codes recorded (Settings2.year) when a step of the sync fails. 2xxx codes belong to the
 * full-table download, 3xxx to the incremental sync; SyncDialogManager.showSyncError maps them
 * to messages (3011-3013: the data could not be prepared).
 */
enum class SyncErrorCode(val code: String) {
    INITIATE_PREPARATION_API("2001"),
    DATA_PREPARATION_API("2002"),
    BULK_DATA_DOWNLOAD_API("2003"),
    DATA_DOWNLOAD_API("2004"),
    SEND_SYNC_STATUS_API("2005"),
    CSV_GENERATION("3011"),
    DATA_ZIPPING("3012"),
    BASE_64_CONVERSION("3013")
}
