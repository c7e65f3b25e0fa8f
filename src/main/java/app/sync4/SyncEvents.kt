package app.sync4

/**
 * Event names reported by the incremental sync.
 */
object SyncEvents {
    /** Emitted at the beginning of the incremental sync flow. */
    @JvmField
    var START_EVENT = "INCREMENTAL_SYNC_START"

    /** Emitted after the push phase succeeds. */
    @JvmField
    var PUSH_SUCCESS_EVENT = "INCREMENTAL_SYNC_PUSH_SUCCESS"

    /** Emitted when the entire incremental sync completes successfully. */
    @JvmField
    var SUCCESS_EVENT = "INCREMENTAL_SYNC_SUCCESS"

    /** Emitted when the incremental sync fails. */
    @JvmField
    var FAILURE_EVENT = "INCREMENTAL_SYNC_FAILURE"
}
