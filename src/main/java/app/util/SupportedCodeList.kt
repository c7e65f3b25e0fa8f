/*
 * Holds a fixed, read-only list of sixteen code strings.
 */
package app.util

object SupportedCodeList {
    val codes =
        listOf("3106", "3210", "3211", "3212", "3214", "3215", "3257", "3258", "3259", "3260", "3261", "3293", "3244", "3304", "3404", "3504")
}
