package runner

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.sync2.SyncReporter
import download.DataDownloader
import sync.IncrementalSyncListener
import sync.SyncStateStore
import sync.agent.SyncManager
import syncstate.SyncWorkCoordinator

/**
 * Runs one incremental sync through the sync-conductor: hands the caller's SyncStateStore to the
 * sync agent, tells it the sync starts (reset) and starts the worker chain (ps id check, change
 * markers, push, push status, pull, send status). The chain is observed through LiveData, so it is
 * started on the main thread.
 */
class SyncRunner(private val syncStateStore: SyncStateStore) {

    fun execute() {
        val listener = object : IncrementalSyncListener, SyncStateStore by syncStateStore {}
        SyncManager.incrementalSyncListener = listener
        val start = Runnable {
            if (SyncManager.preferences == null) {
                SyncManager.preferences = listener.syncConfig.context
                    .getSharedPreferences(DataDownloader.PREFERENCES_NAME, Context.MODE_PRIVATE)
            }
            // A new run: a fresh sync identifier, and no error left over from an earlier run.
            SyncManager.resetErrorState()
            SyncReporter().storeSyncId()
            syncStateStore.reset()
            SyncWorkCoordinator().start()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) start.run()
        else Handler(Looper.getMainLooper()).post(start)
    }
}
