/*
 * Names the three sync API kinds, each with a display label.
 */
package sync.agent

enum class ApiType(val label: String) {
    PUSH_API("Push API"),
    PUSH_STATUS_API("Push Status API"),
    PULL_API("Pull API"),
}
