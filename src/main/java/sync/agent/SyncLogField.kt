/*
 * Field names used as labels in sync log entries, covering PS ids, tables, change markers, null
 * records and direction.
 */
package sync.agent

enum class SyncLogField(val label: String) {
    PS_ID("PSId"),
    TABLES_FROM_CHANGE_MARKER("Tables From Change Marker"),
    PUSH_TABLES("Push Tables"),
    PRIMARY_KEY_OF_THE_TABLE("Primary Key of the Table"),
    COUNT_OF_NULL_RECORDS("count of null records"),
    NULL_RECORDS("Null records"),
    CHANGE_MARKER("Change Marker"),
    SYNC_DIRECTION("Sync Direction")
}
