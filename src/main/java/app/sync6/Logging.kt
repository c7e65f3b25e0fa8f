package app.sync6

import android.util.Log

/** Reading `"...".log` logs the text at debug level under the sync writer's tag. */
internal val String.log: Unit
    get() {
        Log.d("SyncDataWriter", this)
    }
