/*
 * Sync timing and retry constants, typed Any, so readers must cast them.
 */
package sync.agent

enum class SyncConfig(val value: Any) {
    WAIT_TIME(1000L * 60),
    RETRY_GAP(1000L * 30),
    RETRY_NUMBER(3L),
    DEFAULT_NUMBER(1)
}
