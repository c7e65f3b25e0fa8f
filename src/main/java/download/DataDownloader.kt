package download

import android.content.Context
import sync.SyncListener
import sync.SyncPreferences
import sync.agent.SyncManager
import tasks.ResetSyncTask

/**
 * The first full-table download after login: hands the screen's SyncPreferences to the sync agent
 * and starts the download chain (initiate, prepare, download, send status). A download that was
 * interrupted goes on where it stopped.
 */
class DataDownloader(private val syncPreferences: SyncPreferences) {

    fun start() {
        val listener = object : SyncListener, SyncPreferences by syncPreferences {}
        SyncManager.syncListener = listener
        if (SyncManager.preferences == null) {
            SyncManager.preferences = listener.syncConfig.context
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        }
        ResetSyncTask(listener).execute()
    }

    companion object {
        /** Where the sync agent keeps its work information. */
        const val PREFERENCES_NAME = "sync_agent"
    }
}
