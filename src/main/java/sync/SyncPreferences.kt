package sync

/**
 *  A set of interface methods to store sync related parameters
 */
interface SyncPreferences {
    fun putString(key: String, value: String)
    fun getAll(): Map<String, String>
    fun getConfig(): SyncConfig
    fun reset()
    fun setEnabled(enabled: Boolean)
    /**
     * Takes only a status and key, with no separate value.
     */
    fun setStatus(status: Int, key: String)
    fun setFlag(flag: Boolean, key: String)
}
