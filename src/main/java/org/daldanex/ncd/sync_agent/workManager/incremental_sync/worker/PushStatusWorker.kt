/*
 * Runs a PushStatusAction as a background job. It goes foreground when ApiClient yields a session
 * and relays the action's progress into WorkManager progress data. A Left from the action is
 * reported through SyncReporter and fails the job, and any other non-null, non-failure result
 * becomes success.
 */
package org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker

import push.action.PushStatusAction
import sync.agent.SyncManager
import sync.agent.WorkTag
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import sync.client.ApiClient
import arrow.core.Either
import progress.ProgressListener
import app.sync2.SyncReporter

class PushStatusWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), ProgressListener {

    private val apiClient: ApiClient = ApiClient(SyncManager.incrementalSyncListener.syncConfig.context)
    /**
     * Defaults to 0 when the input data has no sync_type.
     */
    private val syncType: Long = workerParams.inputData.getLong("sync_type", 0L)
    private val errorHandler = SyncReporter()
    private val statusSync: PushStatusAction =
        PushStatusAction(0L, syncType = syncType, invokedFrom = WorkTag.PUSH_STATUS_TAG.label)

    private fun handleResult(result: Result?): Result {
        // Any result other than null or a failure equal to Result.failure(), retry included, is
        // reduced to a bare success with no output data.
        return when (result) {
            Result.failure() -> failureResult()
            null -> failureResult()
            else -> Result.success()
        }
    }

    override suspend fun sendProgress(progressPercentage: Int, errorCode: String?) {
        // errorCode is dropped, so only the percentage is published, and setProgress suspends
        // until it is stored.
        val data = workDataOf("PROGRESS" to progressPercentage)
        setProgress(data)
    }

    override suspend fun doWork(): Result {
        apiClient.session()?.let { session ->
            setForeground(session)
        }

        statusSync.setProgressListener(this)
        return when (val rs = statusSync.performAction()) {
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
