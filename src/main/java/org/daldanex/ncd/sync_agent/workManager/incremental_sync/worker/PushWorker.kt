/*
 * Runs an incremental push as a background job. It goes foreground when ApiClient yields a
 * session, builds a PushActionImpl for the input sync type and relays its progress into
 * WorkManager progress data. A Left is reported through SyncReporter and fails the job.
 */
package org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker

import push.action.PushActionImpl
import sync.agent.SyncManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import sync.client.ApiClient
import arrow.core.Either
import progress.ProgressListener
import app.sync2.SyncReporter

class PushWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), ProgressListener {

    /**
     * Read from SyncManager at construction, so the incremental sync config must be set before
     * this worker is created.
     */
    private val apiClient: ApiClient = ApiClient(SyncManager.incrementalSyncListener.syncConfig.context)
    private val syncType: Long = workerParams.inputData.getLong("sync_type", 0L)
    private val errorHandler = SyncReporter()

    private fun handleResult(result: Result?): Result {
        return when (result) {
            Result.failure() -> failureResult()
            null -> failureResult()
            else -> Result.success()
        }
    }

    override suspend fun sendProgress(progressPercentage: Int, errorCode: String?) {
        val data = workDataOf("PROGRESS" to progressPercentage)
        setProgress(data)
    }

    override suspend fun doWork(): Result {
        apiClient.session()?.let { session ->
            setForeground(session)
        }
        // Built fresh on every run with this worker as its second argument, and given the listener
        // before performAction runs.
        val pushAction = PushActionImpl(syncType, this)
        pushAction.setProgressListener(this)
        return when (val rs = pushAction.performAction()) {
            is Either.Right -> handleResult(rs.value)
            is Either.Left -> {
                errorHandler.reportException(rs.value)
                failureResult()
            }
        }
    }

    private fun failureResult(): Result {
        return Result.failure()
    }
}
