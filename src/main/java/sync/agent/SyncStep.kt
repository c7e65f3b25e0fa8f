/*
 * Short labels naming the steps of a sync pass.
 */
package sync.agent

enum class SyncStep(val label: String) {
    PS_ID_UPDATION("Updation"),
    GET_DATA("Get"),
    HANDLE_DATA("handle"),
    VALIDATE_DATA("Validate"),
    CLEAR_DATA("Clear"),
}
