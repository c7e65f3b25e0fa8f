package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import sync.agent.SyncConfig

/**
 * The state of one full-table download, saved as JSON by SyncManager.saveWorkInformation so that
 * each worker of the chain, and a restarted chain, reads what the earlier ones learnt: the sync
 * identifier, the server's preparation settings, the folder to download from, and how far the
 * download got. A new WorkInformation() is a fresh start.
 */
@Keep
data class WorkInformation(
    var syncIdentifier: String = "",
    var folderSignature: String = "",
    var compression: Boolean = true,
    var waitTime: Long = SyncConfig.WAIT_TIME.value as Long,
    var retryGap: Long = SyncConfig.RETRY_GAP.value as Long,
    var retryNumber: Long = SyncConfig.RETRY_NUMBER.value as Long,
    var metadataBucketSize: Long = (SyncConfig.DEFAULT_NUMBER.value as Int).toLong(),
    var incrementalBucketSize: Long = (SyncConfig.DEFAULT_NUMBER.value as Int).toLong(),
    var websocketSessionId: String = "",
    var latestData: Boolean = false,
    /** Tag of the last stage that reported, and the progress it reported. */
    var workerName: String = "",
    var percentageProgress: Float = 0.0f,
    /** The last table the download worker wrote; "sync_last" once every table is in. */
    var lastDownloadedTable: String = "",
    /** Every table the download worker wrote, comma-separated, so a restart skips them. */
    var downloadedTables: String = "",
    var retrySyncCount: Long = 0L
)
