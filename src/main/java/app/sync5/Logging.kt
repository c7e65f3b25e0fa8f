package app.sync5

import android.util.Log

/** Logs this text at error level under the sync clients' tag. */
internal fun String.eLog() {
    Log.e("SyncClient", this)
}
