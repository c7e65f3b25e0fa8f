package org.daldanex.ncd.common.ormlite

import android.util.Log

/**
 * Writes a debug line to the Android log under the tag TriggerOperations, its caller.
 */
internal fun debug(message: String) {
    Log.d("TriggerOperations", message)
}
