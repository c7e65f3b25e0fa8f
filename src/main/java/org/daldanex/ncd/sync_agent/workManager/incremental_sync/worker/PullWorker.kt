/*
 * Runs one incremental pull as a background job. It goes foreground when a session is available,
 * reports 50 percent, clears SyncManager's error state, then resets and runs a PullActionImpl that
 * writes through SyncDataWriter. A Left from the pull is reported via SyncReporter and ends in
 * failure.
 */
package org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker

import push.action.PullActionImpl
import sync.agent.SyncManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import sync.client.ApiClient
import arrow.core.Either
import arrow.core.raise.either
import progress.ProgressListener
import app.sync2.SyncReporter
import app.result.AppError
import app.sync6.SyncDataWriter
import timber.log.Timber

class PullWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params),
    ProgressListener {

    /**
     * These fields read SyncManager at construction, so its incremental sync config must exist
     * before WorkManager creates this worker.
     */
    private val apiClient = ApiClient(SyncManager.incrementalSyncListener.syncConfig.context)
    /**
     * Defaults to 0 when the input data has no sync_type, and the pull action receives that value.
     */
    private val syncType = params.inputData.getLong("sync_type", 0)
    private val errorHandler = SyncReporter()
    private val database = SyncManager.incrementalSyncListener.syncConfig.dbInstance
    private val repository =
        SyncDataWriter(database, SyncManager.syncTypeIncremental)
    private val puller: PullActionImpl =
        PullActionImpl(repository, syncType)

    private fun handleResult(result: Result?): Result {
        Timber.d("handleResult: res $result")
        // Null or a bare failure becomes a failure, while success or retry passes through
        // unchanged.
        return if (result == null || result == Result.failure())
            failureResult()
        else
            result
    }

    private suspend fun pullData(): Either<AppError, Result> = either {
        // If resetState yields a Left, bind stops here and performAction never runs.
        puller.resetState().bind()
        puller.performAction().bind()
            .also { Timber.d("pullData: $it") }
    }

    override suspend fun sendProgress(progressPercentage: Int, errorCode: String?) {
        Timber.d("sendProgress: $progressPercentage $errorCode")
        val data = workDataOf("PROGRESS" to progressPercentage, "ERROR_CODE" to errorCode)
        // Unlike the push workers, this also publishes ERROR_CODE and does not wait for the
        // progress update to be stored.
        setProgressAsync(data)
    }

    override suspend fun doWork(): Result {
        apiClient.session()?.let { session ->
            setForeground(session)
        }
        sendProgress(50)
        SyncManager.resetErrorState()
        // Registered before pulling so that progress from the action reaches sendProgress.
        puller.setProgressListener(this)
        return when (val result = pullData()) {
            is Either.Right -> handleResult(result.value)
            is Either.Left -> {
                errorHandler.reportException(result.value)
                failureResult()
            }
        }
    }

    private fun failureResult(): Result {
        return Result.failure()
    }
}
