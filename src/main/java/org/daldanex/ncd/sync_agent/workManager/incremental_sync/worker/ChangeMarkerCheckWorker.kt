/*
 * Asks ChangeMarkerDao whether the change marker is empty and reports that as the worker's
 * outcome. A Right value is passed through unchanged in the output data under the
 * CHANGE_MARKER_WORKER_RESULT key, for use by later steps. A Left error goes to SyncReporter, and
 * the worker then fails with no output data.
 */
package org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.sync2.SyncReporter
import app.sync6.ChangeMarkerDao
import sync.agent.SyncManager
import sync.agent.WorkerResultKey
import sync.client.ApiClient

class ChangeMarkerCheckWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val apiClient: ApiClient

    init {
        apiClient =
            ApiClient(SyncManager.incrementalSyncListener.syncConfig.context)
    }

    private val dbCommunicator = ChangeMarkerDao()

    private val syncReporter = SyncReporter()

    override suspend fun doWork(): Result {
        // Run in the foreground when the client supplies foreground info
        apiClient.session()?.let { setForeground(it) }
        // The DAO returns an Either instead of throwing, so errors are handled by the when below,
        // not by a try block.
        val result = dbCommunicator.isChangeMarkerEmpty()
        return when (result) {
            is arrow.core.Either.Right -> {
                val isNotEmpty = result.value
                val data = Data.Builder()
                data.put(WorkerResultKey.CHANGE_MARKER_WORKER_RESULT.label, isNotEmpty)
                Result.success(data.build())
            }
            is arrow.core.Either.Left -> {
                syncReporter.reportException(result.value)
                Result.failure()
            }
        }
    }
}
