/*
 * Tag strings for the sync agent's work steps, plus a tag property that returns the same text as
 * label.
 */
package sync.agent

enum class WorkTag(val label: String) {
    PUSH_TAG("PUSH_TAG"),
    PUSH_STATUS_TAG("PUSH_STATUS_TAG"),
    CHANGE_MARKER_TAG("CHANGE_MARKER_TAG"),
    PS_ID_TAG("PS_ID_TAG"),
    PULL_TAG("PULL_TAG"),
    SEND_IS_SYNC_STATUS_TAG("SEND_IS_SYNC_STATUS_TAG"),
    /**
     * This is the only entry whose label differs from its constant's name.
     */
    UNIQUE_WORK_TAG("INCREMENTAL_SYNC_AGENT"),
    INITIATE_PREPARATION_TAG("INITIATE_PREPARATION_TAG"),
    DATA_PREPARATION_TAG("DATA_PREPARATION_TAG"),
    DATA_DOWNLOAD_TAG("DATA_DOWNLOAD_TAG"),
    SEND_SYNC_STATUS_TAG("SEND_SYNC_STATUS_TAG");

    /** The full-table download chain names its tags by this. */
    val tag: String get() = label
}
