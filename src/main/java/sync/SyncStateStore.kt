package sync

/**
 *  A set of interface methods to store sync related parameters
 */
interface SyncStateStore {
    fun putString(key: String, value: String)
    fun getAll(): Map<String, String>
    fun remove(key: String)
    fun putAll(map: Map<String, String>)
    fun getConfig(): SyncConfig
    fun getParams(): SyncParams
    fun isSynced(syncIdentifier: String): Boolean
    fun reset()
    /**
     * Unlike setStatus in SyncPreferences, this takes a value besides the key.
     */
    fun setStatus(status: Int, key: String, value: String)
}
