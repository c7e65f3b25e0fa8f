package org.daldanex.ncd.sync_agent.workManager

import android.util.Log

/** Logs this text at debug level under the sync agent's tag. */
internal fun String.d() {
    Log.d("SyncAgent", this)
}
