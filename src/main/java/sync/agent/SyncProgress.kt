/*
 * Progress percentages for sync milestones; two of the milestones share 20 percent.
 */
package sync.agent

enum class SyncProgress(val percentage: Float) {
    REQUEST_INITIATED(10.0f),
    DATA_PREPARED(20.0f),
    META_DATA_DOWNLOAD(20.0f),
    INCREMENTAL_DATA_DOWNLOAD(50.0f),
    SYNC_COMPLETE_PERCENTAGE(100.0f)
}
