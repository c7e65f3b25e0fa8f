package sync.agent

/**
 * Error codes of the database operations of the incremental sync (AppError.DBError.errorCode);
 * SyncDialogManager shows 3021-3025 as an internal application error.
 */
enum class SyncErrorOperation(val label: String) {
    GET_DATA("3021"),
    VALIDATE_DATA("3022"),
    CLEAR_DATA("3023"),
    PS_ID_UPDATION("3024"),
    HANDLE_DATA("3025")
}
