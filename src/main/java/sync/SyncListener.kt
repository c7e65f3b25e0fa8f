package sync

/**
 * What the full-table download agent (sync.agent.SyncManager.syncListener) asks of the app: the
 * app's SyncPreferences, read under the names the agent uses.
 */
interface SyncListener : SyncPreferences {
    val syncConfig: SyncConfig get() = getConfig()

    /** The HMAC Authorization and Date headers the app supplies through getAll(). */
    val authHeaders: Map<String, String> get() = getAll()
}
