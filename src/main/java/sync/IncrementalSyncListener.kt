package sync

/**
 * What the incremental sync agent (sync.agent.SyncManager.incrementalSyncListener) asks of the
 * app: the app's SyncStateStore, read under the names the agent uses.
 */
interface IncrementalSyncListener : SyncStateStore {
    val syncConfig: SyncConfig get() = getConfig()

    val syncParams: SyncParams get() = getParams()

    /** The HMAC Authorization and Date headers the app supplies through getAll(). */
    val additionalHeaders: Map<String, String> get() = getAll()

    /** Progress of the sync chain in percent, with the event and an error code ("" for none). */
    fun onProgress(percentage: Int, event: String, errorCode: String) = setStatus(percentage, event, errorCode)
}
