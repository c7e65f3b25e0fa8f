/*
 * Labels for the two kinds of work information and the last updated time; each label matches its
 * constant's name.
 */
package sync.agent

enum class WorkInfoKey(val label: String) {
    WORK_INFO("WORK_INFO"),
    INCREMENTAL_WORK_INFO("INCREMENTAL_WORK_INFO"),
    LAST_UPDATED_TIME("LAST_UPDATED_TIME")
}
