/*
 * Drives a background sync as one unique WorkManager chain: initiation, data preparation, data
 * download, then a status report. The chain starts at initiation, or resumes at download or at the
 * status report from saved work information. LiveData observers keyed by each worker's tag route
 * state changes to handlers, and those handlers extend the same stored continuation. Progress is
 * saved through SyncManager and reported to the sync listener. Errors pass between stages in the
 * shared Settings2 label and year, where a non-empty label sends the chain straight to the status
 * report.
 */
package app.sync

import sync.agent.DownloadStatus
import sync.agent.SyncManager
import sync.agent.SyncProgress
import sync.agent.SyncStatus
import sync.agent.WorkTag
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.RUNNING
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import org.daldanex.ncd.sync_agent.models.WorkInformation
import org.daldanex.ncd.sync_agent.workManager.DataDownloadWorker
import org.daldanex.ncd.sync_agent.workManager.DataPreparationWorker
import org.daldanex.ncd.sync_agent.workManager.InitiatePreparationWorker
import org.daldanex.ncd.sync_agent.workManager.SendSyncStatusWorker
import app.result.Settings2
import tasks.ResetSyncTask

/** Runs the sync workers as one unique WorkManager chain, observes each stage
 *  and reports progress and failures to the sync listener.
 */
class SyncController {

    /** Starts the chain, resuming at the download or status stage when the saved
     *  work information says so, and observes every stage.
     */
    fun startWork() {
        // REPLACE cancels any chain already queued under the unique tag, so only one sync chain
        // exists at a time.
        continuation =
            workManager.beginUniqueWork(WorkTag.UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, initiatePreparationRequest)

        "startWork: workInformation.workerName ${workInformation.workerName}"
        // A saved download stage means an earlier run stopped mid-download. If the last table
        // recorded is "sync_last", only the status report is left to send. Otherwise the download
        // restarts and the saved percentage is shown again first.
        if (WorkTag.DATA_DOWNLOAD_TAG.tag == workInformation.workerName) {
            continuation = if ("sync_last" == workInformation.lastDownloadedTable) {
                workManager.beginUniqueWork(WorkTag.UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, sendSyncStatusRequest)
            } else {
                publishProgress(
                    WorkTag.DATA_DOWNLOAD_TAG.tag,
                    DownloadStatus.DOWNLOADING_DATA.label, workInformation.percentageProgress,
                )
                workManager
                    .beginUniqueWork(WorkTag.UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, dataDownloadRequest)
            }
        }

        // The continuation has always been set above, so this enqueue always runs.
        continuation?.enqueue()

        // Each observer reads only the first WorkInfo for its tag. The `!!` depends on startWork
        // having set the continuation before any state arrives.
        initiationWorkInfo.observe(dependencies.lifecycleOwner) { workInfos ->
            workInfos.takeIf { infos -> infos.isNotEmpty() }?.let { infos -> onInitiationState(infos[0], continuation!!) }
        }

        dataPreparationWorkInfo.observe(dependencies.lifecycleOwner) { workInfos ->
            workInfos.takeIf { infos -> infos.isNotEmpty() }?.let { infos -> onDataPreparationState(infos[0], continuation!!) }
        }

        // Download progress reaches the client through this observer while the worker is running.
        dataDownloadWorkInfo.observe(dependencies.lifecycleOwner) { workInfos ->
            workInfos.takeIf { infos -> infos.isNotEmpty() }?.let { infos -> onDataDownloadState(infos[0], continuation!!) }
        }

        // The status report ends the chain, so its handler needs no continuation.
        sendSyncStatusWorkInfo.observe(dependencies.lifecycleOwner) { workInfos ->
            workInfos.takeIf { infos -> infos.isNotEmpty() }?.let { infos -> onSendStatusState(infos[0]) }
        }
    }

    /**
     * The listener's config supplies the context for WorkManager and the lifecycle owner that
     * every observer binds to.
     */
    private val dependencies = SyncManager.syncListener.syncConfig
    private val workManager: WorkManager = WorkManager.getInstance(dependencies.context)
    private val constraints =
        Constraints.Builder()
            .setRequiresCharging(true)
            .setRequiresDeviceIdle(true)
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /**
     * The handlers append later stages to this continuation, so it must point at the chain that
     * startWork enqueued.
     */
    var continuation: WorkContinuation? = null
        private set

    private val initiatePreparationRequest =
        OneTimeWorkRequest.Builder(InitiatePreparationWorker::class.java)
            .addTag(WorkTag.INITIATE_PREPARATION_TAG.tag)
            .build()

    /**
     * Preparation and status requests both carry the full sync type under "sync_type".
     */
    private val dataPreparationRequest =
        OneTimeWorkRequest.Builder(DataPreparationWorker::class.java)
            .addTag(WorkTag.DATA_PREPARATION_TAG.tag)
            .setInputData(Data.Builder().putLong("sync_type", SyncManager.syncTypeFull).build())
            .build()

    private val dataDownloadRequest =
        OneTimeWorkRequest.Builder(DataDownloadWorker::class.java)
            .addTag(WorkTag.DATA_DOWNLOAD_TAG.tag)
            .build()

    private val sendSyncStatusRequest =
        OneTimeWorkRequest.Builder(SendSyncStatusWorker::class.java)
            .addTag(WorkTag.SEND_SYNC_STATUS_TAG.tag)
            .setInputData(Data.Builder().putLong("sync_type", SyncManager.syncTypeFull).build())
            .build()

    /**
     * This is a snapshot taken at construction and used only by startWork. The handlers re-read it
     * through getWorkInformation so they see saved updates.
     */
    private val workInformation = SyncManager.getWorkInformation()
    private val initiationWorkInfo = workManager.getWorkInfosByTagLiveData(WorkTag.INITIATE_PREPARATION_TAG.tag)
    private val dataPreparationWorkInfo = workManager.getWorkInfosByTagLiveData(WorkTag.DATA_PREPARATION_TAG.tag)
    private val dataDownloadWorkInfo = workManager.getWorkInfosByTagLiveData(WorkTag.DATA_DOWNLOAD_TAG.tag)
    private val sendSyncStatusWorkInfo = workManager.getWorkInfosByTagLiveData(WorkTag.SEND_SYNC_STATUS_TAG.tag)

    private fun onDataDownloadState(workInfo: WorkInfo, continuation: WorkContinuation) {
        // Other states, such as ENQUEUED or BLOCKED, change nothing.
        when (workInfo.state) {
            SUCCEEDED -> {
                // On success the reported value is the sum of the prepared, metadata and
                // incremental percentages. Because this uses the download tag,
                // updateWorkInformation does not persist it.
                publishProgress(
                    WorkTag.DATA_DOWNLOAD_TAG.tag,
                    DownloadStatus.DOWNLOADING_DATA.label,
                    SyncProgress.DATA_PREPARED.percentage +
                        SyncProgress.META_DATA_DOWNLOAD.percentage + SyncProgress.INCREMENTAL_DATA_DOWNLOAD.percentage,
                )
                enqueueSendStatus(continuation)
            }

            FAILED -> handleWorkFailure(continuation)

            RUNNING -> {
                // The worker reports a float under "PROGRESS". A missing value reads as 0.0, and 0
                // is never published, so the client's percentage is not reset to zero.
                val progress = workInfo.progress.getFloat("PROGRESS", 0.0f)
                if (progress > 0.0f) {
                    publishProgress(WorkTag.DATA_DOWNLOAD_TAG.tag, DownloadStatus.DOWNLOADING_DATA.label, progress)
                }
            }

            else -> "observeDataDownloadWorker: work state ${workInfo.state}"
        }
    }

    private fun onDataPreparationState(workInfo: WorkInfo, continuation: WorkContinuation) {
        "observeDataPreparationWorker: error msg ${Settings2.label}"
        // Preparation success does not enqueue the download, because handleInitiationSuccess
        // already chained download after preparation.
        if (workInfo.state == SUCCEEDED) {
            // A label that is already set means an error was recorded, so the chain goes straight
            // to the status report.
            if (Settings2.label.isNotEmpty()) {
                enqueueSendStatus(continuation)
            } else {
                "observeDataPreparationWorker: ws ${
                    workInfo.outputData.getBoolean(
                        "IS_RESPONSE_RECEIVED_FROM_API",
                        true,
                    )
                }"
                // A missing flag defaults to true, so the listener is disabled unless the worker
                // reports that no API response came back.
                SyncManager.syncListener.setEnabled(
                    !workInfo.outputData.getBoolean("IS_RESPONSE_RECEIVED_FROM_API", true),
                )
                publishProgress(
                    WorkTag.DATA_PREPARATION_TAG.tag,
                    DownloadStatus.DATA_PREPARED.label,
                    SyncProgress.DATA_PREPARED.percentage,
                )
            }
        } else if (workInfo.state == FAILED) {
            handleWorkFailure(continuation)
        }
    }

    /**
     * Only terminal states act here. Running or enqueued states are ignored.
     */
    private fun onInitiationState(workInfo: WorkInfo, continuation: WorkContinuation) {
        if (workInfo.state == SUCCEEDED) {
            handleInitiationSuccess(workInfo, continuation)
        } else if (workInfo.state == FAILED) {
            handleWorkFailure(continuation)
        }
    }

    private fun onSendStatusState(workInfo: WorkInfo) {
        if (workInfo.state == SUCCEEDED) {
            "observeSendSyncStatusWorker: succeeded ${Settings2.label}"
            // A success with a recorded error still ends the sync with that error passed to the
            // listener.
            if (Settings2.label.isNotEmpty()) {
                SyncManager.syncListener.putString(Settings2.label, Settings2.year)
            } else {
                // On a clean finish the completion percentage is saved first. The flag then
                // receives the latest data and sync identifier read fresh from storage.
                updateWorkInformation(WorkTag.SEND_SYNC_STATUS_TAG.tag, SyncProgress.SYNC_COMPLETE_PERCENTAGE.percentage)
                with(
                    SyncManager,
                ) {
                    syncListener.setFlag(getWorkInformation().latestData, getWorkInformation().syncIdentifier)
                }
            }
        } else if (workInfo.state == FAILED) {
            "observeSendSyncStatusWorker: failed ${Settings2.label}"
            // A failed status report passes the recorded error label and code to the listener.
            SyncManager.syncListener.putString(Settings2.label, Settings2.year)
        }
    }

    /**
     * The value is persisted before the listener is told. The listener gets it truncated, so 42.9
     * is shown as 42.
     */
    private fun publishProgress(tag: String, status: String, progress: Float) {
        "publishProgressToClient: $tag $status $progress"
        updateWorkInformation(tag, progress)
        SyncManager.syncListener.setStatus(progress.toInt(), status)
    }

    /**
     * Observers are removed before a reset so that state changes from the cancelled chain do not
     * reach the handlers again.
     */
    private fun removeObservers() {
        initiationWorkInfo.removeObservers(dependencies.lifecycleOwner)
        dataPreparationWorkInfo.removeObservers(dependencies.lifecycleOwner)
        dataDownloadWorkInfo.removeObservers(dependencies.lifecycleOwner)
        sendSyncStatusWorkInfo.removeObservers(dependencies.lifecycleOwner)
    }

    private fun updateWorkInformation(tag: String, progress: Float) {
        // Download progress is never persisted. A resumed sync therefore keeps the percentage
        // saved by an earlier stage.
        if (tag != WorkTag.DATA_DOWNLOAD_TAG.tag) {
            with(SyncManager) {
                with(getWorkInformation()) {
                    workerName = tag
                    percentageProgress = progress
                    SyncManager.saveWorkInformation(this)
                }
            }
        }
    }

    /**
     * If no error label was recorded, the generic unexpected-failure label is filled in so every
     * later report carries one.
     */
    private fun handleWorkFailure(continuation: WorkContinuation) {
        "workFailure: ${Settings2.year}"
        if (Settings2.label.isEmpty()) {
            Settings2.label = DownloadStatus.UNEXPECTED_SYNC_FAILURE.label
        }
        // The error code picks a reset, a limited retry, the status report or a failure callback.
        when {
            // A code containing "1008" discards all saved work information, cancels the chain and
            // runs a full reset.
            Settings2.year.contains("1008") -> {
                with(SyncManager) {
                    saveWorkInformation(WorkInformation())
                    workManager.cancelUniqueWork(WorkTag.UNIQUE_WORK_TAG.tag)
                    removeObservers()
                    ResetSyncTask(syncListener).execute()
                }
            }

            Settings2.year.contains("1010") -> {
                with(SyncManager) {
                    with(getWorkInformation()) {
                        // With retrySyncCount 0 and retryNumber 3, the count becomes 1 and a reset
                        // runs. Once the count reaches 3, the server-timeout message is reported
                        // instead.
                        if (retrySyncCount < retryNumber) {
                            val retrySyncCount = retrySyncCount + 1
                            // The new WorkInformation sets only the retry count, so all other
                            // saved fields go back to their defaults.
                            saveWorkInformation(WorkInformation(retrySyncCount = retrySyncCount))
                            syncInProgress = true
                            workManager.cancelUniqueWork(WorkTag.UNIQUE_WORK_TAG.tag)
                            removeObservers()
                            ResetSyncTask(syncListener).execute()
                        } else {
                            syncListener.putString("Server didn't respond", Settings2.year)
                        }
                    }
                }
            }

            // Codes starting with "2" are not treated as fatal, and the status report is still
            // sent.
            Settings2.year.startsWith("2") -> {
                enqueueSendStatus(continuation)
            }

            else -> {
                with(SyncManager) {
                    syncListener.putString(Settings2.label, Settings2.year)
                }
            }
        }
    }

    private fun handleInitiationSuccess(workInfo: WorkInfo, continuation: WorkContinuation) {
        when {
            Settings2.label.isNotEmpty() -> {
                enqueueSendStatus(continuation)
            }

            else -> {
                // A response matching none of the listed statuses, including a missing one, leaves
                // the chain where it is.
                val response = workInfo.outputData.getString("INITIATION_RESPONSE")
                when {
                    response == SyncStatus.FAILED.label || response == SyncStatus.ERROR.label ->
                        enqueueSendStatus(continuation)
                    response == SyncStatus.SUCCESS.label || response == SyncStatus.PROGRESS.label ||
                        response == SyncStatus.READY.label -> {
                        publishProgress(
                            WorkTag.INITIATE_PREPARATION_TAG.tag,
                            DownloadStatus.REQUEST_INITIATED.label,
                            SyncProgress.REQUEST_INITIATED.percentage,
                        )
                        // Preparation and download are appended in order, so download runs only
                        // after preparation succeeds.
                        continuation.then(dataPreparationRequest).then(dataDownloadRequest).enqueue()
                    }
                }
            }
        }
    }

    /**
     * The status worker is appended after whatever the continuation currently ends with.
     */
    private fun enqueueSendStatus(continuation: WorkContinuation) {
        continuation.then(sendSyncStatusRequest).enqueue()
    }
}
