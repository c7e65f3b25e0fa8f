/*
 * Result keys for the change-marker and PS id workers; each label equals its constant's name.
 */
package sync.agent

enum class WorkerResultKey(val label: String) {
    CHANGE_MARKER_WORKER_RESULT("CHANGE_MARKER_WORKER_RESULT"),
    PS_ID_WORKER_RESULT("PS_ID_WORKER_RESULT")
}
