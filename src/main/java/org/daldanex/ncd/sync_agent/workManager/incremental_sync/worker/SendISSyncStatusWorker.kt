/*
 * Hands an ApiClient and the input sync type to SyncResultHandler as a background job, going
 * foreground when a session is available. The handler's result is the job's result.
 */
package org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker

import sync.agent.SyncManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import sync.client.ApiClient
import app.export.SyncResultHandler

class SendISSyncStatusWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    private val syncType = workerParams.inputData.getLong("sync_type", 0L)
    /**
     * Unlike the other workers, this client's context comes from SyncManager.getSyncStatus for
     * this sync type, evaluated at construction.
     */
    private val apiClient: ApiClient =
        ApiClient(SyncManager.getSyncStatus(syncType).context)

    override suspend fun doWork(): Result {
        apiClient.session()?.let { session ->
            setForeground(session)
        }
        val syncResultHandler = SyncResultHandler()
        return syncResultHandler.doWork(apiClient, syncType)
    }
}
