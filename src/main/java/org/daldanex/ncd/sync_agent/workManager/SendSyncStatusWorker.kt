/*
 * Passes a sync type from the input data, together with an ApiClient built for that type's
 * context, to SyncResultHandler, and returns its result as the worker's own.
 */
package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.export.SyncResultHandler
import sync.agent.SyncManager
import sync.client.ApiClient

class SendSyncStatusWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val apiClient: ApiClient

    /**
     * Must stay above the init block, since initializers run in source order and init reads this
     * value; missing input gives 0.
     */
    private val syncType: Long = inputData.getLong("sync_type", 0)


    init {
        apiClient =
            ApiClient(SyncManager.getSyncStatus(syncType).context)
    }

    override suspend fun doWork(): Result {
        // Run in the foreground when the client supplies foreground info
        apiClient.session()?.let { setForeground(it) }
        return SyncResultHandler().doWork(apiClient, syncType)
    }
}
