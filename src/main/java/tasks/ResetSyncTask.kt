package tasks

import android.os.Handler
import android.os.Looper
import app.sync.SyncController
import sync.SyncListener

/**
 * Starts the full-table download chain afresh for the listener: tells it a download is starting
 * (reset) and runs a new SyncController. The controller observes LiveData, so this runs on the
 * main thread.
 */
class ResetSyncTask(private val syncListener: SyncListener) {

    fun execute() {
        val start = Runnable {
            syncListener.reset()
            SyncController().startWork()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) start.run()
        else Handler(Looper.getMainLooper()).post(start)
    }
}
