/*
 * Drives one incremental sync as a WorkManager chain that starts with a PsId check and grows one
 * worker at a time. start() begins the unique work and subscribes to six tag-based LiveData
 * streams; each handler reads the first WorkInfo for its tag and, depending on its state and
 * output flags, appends the next request to the stored continuation. Progress goes to
 * SyncManager.incrementalSyncListener as fixed milestones (10, 20, 40, 90, 100) or as
 * worker-reported values. Failures go through handleFailure, which writes Settings2.label;
 * handleSendStatusResult reads that label later to choose between reporting failure and removing
 * the sync identifier.
 */
package syncstate

import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.daldanex.ncd.sync_agent.models.WorkInformation
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.ChangeMarkerCheckWorker
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.PsIdCheckWorker
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.PullWorker
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.PushStatusWorker
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.PushWorker
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.SendISSyncStatusWorker
import app.result.Settings2
import sync.SyncConfig
import sync.agent.PreferenceKey
import sync.agent.PullEvent
import sync.agent.SyncManager
import sync.agent.WorkTag
import sync.agent.WorkerResultKey
import sync.agent.DownloadStatus

/**
 * Runs one incremental sync as a chain of workers under a single unique work name. Each
 * worker's state is observed through its tagged [LiveData], and the handlers append the
 * next worker to the same [WorkContinuation] that started the chain.
 */
internal class SyncWorkCoordinator {

    /**
     * Read once when the coordinator is built; its context creates the WorkManager and its
     * lifecycleOwner scopes every observer registered in start().
     */
    private val dependencies: SyncConfig = SyncManager.incrementalSyncListener.syncConfig

    private val workManager = WorkManager.getInstance(dependencies.context)

    /**
     * The chain started by [start]; the handlers append the next worker to it with `then(...)`.
     */
    private var pendingOperation: WorkContinuation? = null

    /**
     * Removes every observer tied to the lifecycle owner on all six streams, so a repeated start()
     * does not add a second handler that would enqueue each step twice.
     */
    private fun detachObservers() {
        psIdWorkInfo.removeObservers(dependencies.lifecycleOwner)
        changeMarkerWorkInfo.removeObservers(dependencies.lifecycleOwner)
        pushWorkInfo.removeObservers(dependencies.lifecycleOwner)
        pushStatusWorkInfo.removeObservers(dependencies.lifecycleOwner)
        pullWorkInfo.removeObservers(dependencies.lifecycleOwner)
        sendStatusWorkInfo.removeObservers(dependencies.lifecycleOwner)
    }

    /** Publishes a client-visible progress update for the overall sync operation. */
    private fun publishProgress(percentage: Int, errorCode: String = "") {
        // The event label is always PULL_STARTED, so listeners can tell phases apart only by
        // percentage and errorCode.
        SyncManager.incrementalSyncListener.onProgress(percentage, PullEvent.PULL_STARTED.label, errorCode)
    }

    // Progress milestone: intermediate download phase starts.
    private fun enqueuePull(u: WorkContinuation) {
        publishProgress(40)
        // A missing SYNC_IDENTIFIER entry is passed on as the text "null", because Kotlin's
        // toString on a null value returns that text.
        SyncManager.incrementalSyncListener.isSynced(SyncManager.getIncrementalWorkInformation()[PreferenceKey.SYNC_IDENTIFIER.label].toString())
        // The pull request is made dependent on the stored continuation, the one begun in start(),
        // rather than on the request that just finished.
        u.then(pullRequest).enqueue()
    }

    // Progress milestone: begin change-marker check.
    private fun handlePushResult(v: WorkInfo, u: WorkContinuation) {
        // Reached from the pushStatusWorkInfo observer; SUCCEEDED and FAILED lead to the same
        // step, so a failed worker still moves the sync on to the change-marker check at 10%.
        when {
            (v.state == WorkInfo.State.SUCCEEDED || v.state == WorkInfo.State.FAILED) -> {
                publishProgress(10)
                u.then(changeMarkerRequest).enqueue()
            }

            v.state == WorkInfo.State.RUNNING -> {
                // When the worker has set no PROGRESS value, the default 0 fails the check below,
                // so no update is sent.
                val progress = v.progress.getInt("PROGRESS", 0)
                if (progress > 0) {
                    publishProgress(progress)
                }
            }
        }
    }

    private val changeMarkerRequest =
        OneTimeWorkRequest.Builder(ChangeMarkerCheckWorker::class.java)
            .addTag(WorkTag.CHANGE_MARKER_TAG.label)
            .build()

    private val psIdRequest = OneTimeWorkRequest.Builder(PsIdCheckWorker::class.java)
        .addTag(WorkTag.PS_ID_TAG.label)
        .build()

    /**
     * Routes on the change-marker worker's boolean output: false (also the default when the key is
     * absent) appends the push request at 20%, true goes straight to pull at 40%.
     */
    private fun handleChangeMarkerResult(v: WorkInfo, u: WorkContinuation) {
        if (v.state == WorkInfo.State.SUCCEEDED) {
            val changeMarkerDataAvailable = v.outputData.getBoolean(
                WorkerResultKey.CHANGE_MARKER_WORKER_RESULT.label, false
            )
            if (!changeMarkerDataAvailable) {
                publishProgress(20)
                u.then(pushRequest).enqueue()
            } else {
                enqueuePull(u)
            }
        } else if (v.state == WorkInfo.State.FAILED) {
            handleFailure(u)
        }
    }

    /**
     * Every request object is built once, when the coordinator is constructed, so sync_type holds
     * the value of SyncManager.syncTypeIncremental at that moment.
     */
    private val pushRequest = OneTimeWorkRequest.Builder(PushWorker::class.java)
        .addTag(WorkTag.PUSH_TAG.label)
        .setInputData(
            Data.Builder().putLong(
                "sync_type",
                SyncManager.syncTypeIncremental
            ).build()
        )
        .build()

    private fun handleFailure(u: WorkContinuation) {
        // Setting a non-empty label marks this run as failed; handleSendStatusResult later sees it
        // and reports failure even if the status send succeeds.
        if (Settings2.label.isEmpty()) {
            Settings2.label = DownloadStatus.UNEXPECTED_SYNC_FAILURE.label
        }
        // For example, a year value of "2023" contains "2", so the status worker still runs
        // (progress 90); a value with neither digit reports SYNC_OPERATION_FAILED at once and
        // appends nothing more.
        if (Settings2.year.contains("2") || Settings2.year.contains("3")) {
            enqueueSendStatus(u)
        } else {
            SyncManager.incrementalSyncListener.putString(
                PullEvent.SYNC_OPERATION_FAILED.label,
                Settings2.year
            )
        }
    }

    private val pushStatusRequest =
        OneTimeWorkRequest.Builder(PushStatusWorker::class.java)
            .addTag(WorkTag.PUSH_STATUS_TAG.label)
            .setInputData(
                Data.Builder().putLong(
                    "sync_type",
                    SyncManager.syncTypeIncremental
                ).build()
            )
            .build()

    private val pullRequest =
        OneTimeWorkRequest.Builder(PullWorker::class.java)
            .addTag(WorkTag.PULL_TAG.label)
            .setInputData(
                Data.Builder().putLong(
                    "sync_type",
                    SyncManager.syncTypeIncremental
                ).build()
            )
            .build()

    private val sendStatusRequest =
        OneTimeWorkRequest.Builder(SendISSyncStatusWorker::class.java)
            .addTag(WorkTag.SEND_IS_SYNC_STATUS_TAG.label)
            .setInputData(
                Data.Builder().putLong(
                    "sync_type",
                    SyncManager.syncTypeIncremental
                ).build()
            )
            .build()

    private val syncInfo: WorkInformation = SyncManager.getWorkInformation()

    /**
     * Reached from the pushWorkInfo observer: success moves to pull, failure goes to
     * handleFailure, and a running worker's positive PROGRESS value is forwarded.
     */
    private fun handlePushStatusResult(v: WorkInfo, u: WorkContinuation) {
        when {
            v.state == WorkInfo.State.SUCCEEDED -> {
                enqueuePull(u)
            }

            (v.state == WorkInfo.State.FAILED) -> {
                handleFailure(u)
            }

            v.state == WorkInfo.State.RUNNING -> {
                val progress =
                    v.progress.getInt(
                        "PROGRESS",
                        0
                    )
                if (progress > 0)
                    publishProgress(progress)
            }
        }
    }

    // Progress milestone: send the sync status.
    private fun enqueueSendStatus(u: WorkContinuation) {
        publishProgress(90)
        u.then(sendStatusRequest).enqueue()
    }

    /**
     * A true PS_ID_WORKER_RESULT skips the change-marker check and appends the push-status
     * request; false, or a missing key, appends the change-marker request.
     */
    private fun handlePsIdResult(v: WorkInfo, u: WorkContinuation) {
        if (v.state == WorkInfo.State.SUCCEEDED) {
            val isPsIdDataAvailable = v.outputData.getBoolean(
                WorkerResultKey.PS_ID_WORKER_RESULT.label, false
            )
            if (isPsIdDataAvailable) {
                u.then(pushStatusRequest).enqueue()
            } else {
                u.then(changeMarkerRequest).enqueue()
            }
        } else if (v.state == WorkInfo.State.FAILED) {
            handleFailure(u)
        }
    }

    // Live data will check sync status for ps id check
    private val psIdWorkInfo = workManager
        .getWorkInfosByTagLiveData(WorkTag.PS_ID_TAG.label)

    // Live data will check sync status for check change marker
    private val changeMarkerWorkInfo = workManager
        .getWorkInfosByTagLiveData(WorkTag.CHANGE_MARKER_TAG.label)

    /**
     * Last step of every successful route; both outcomes publish 100 before the result is
     * reported.
     */
    private fun handleSendStatusResult(v: WorkInfo) {
        when {
            v.state == WorkInfo.State.SUCCEEDED -> {
                publishProgress(100)
                // A non-empty label means an earlier step failed through handleFailure, so the run
                // is reported as failed; only a clean run removes its sync identifier from the
                // listener.
                if (Settings2.label.isNotEmpty()) {
                    SyncManager.incrementalSyncListener.putString(
                        PullEvent.SYNC_OPERATION_FAILED.label,
                        Settings2.year
                    )
                } else {
                    SyncManager.incrementalSyncListener.remove(
                        SyncManager.getIncrementalWorkInformation()[PreferenceKey.SYNC_IDENTIFIER.label].toString()
                    )
                }
            }

            v.state == WorkInfo.State.FAILED -> {
                publishProgress(100)
                SyncManager.incrementalSyncListener.putString(
                    PullEvent.SYNC_OPERATION_FAILED.label,
                    Settings2.year
                )
            }
        }
    }

    // Live data will check sync status for push
    private val pushWorkInfo: LiveData<List<WorkInfo>> = workManager
        .getWorkInfosByTagLiveData(WorkTag.PUSH_TAG.label)

    // Live data will check sync status for push status
    private val pushStatusWorkInfo: LiveData<List<WorkInfo>> = workManager
        .getWorkInfosByTagLiveData(WorkTag.PUSH_STATUS_TAG.label)

    // Live data will check sync status for pull
    private val pullWorkInfo: LiveData<List<WorkInfo>> = workManager
        .getWorkInfosByTagLiveData(WorkTag.PULL_TAG.label)

    // Live data will check sync status for send sync status
    private val sendStatusWorkInfo: LiveData<List<WorkInfo>> = workManager
        .getWorkInfosByTagLiveData(WorkTag.SEND_IS_SYNC_STATUS_TAG.label)

    private fun handlePullResult(v: WorkInfo, u: WorkContinuation) {
        when {
            v.state == WorkInfo.State.SUCCEEDED -> {
                // The pull worker's DATA output is expected to be a JSON object of string pairs,
                // which is parsed and handed to the listener as one map before the status step.
                val resultToSend = v.outputData.keyValueMap["DATA"].toString()
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                val hashMap: HashMap<String, String> = Gson().fromJson(resultToSend, type)
                SyncManager.incrementalSyncListener.putAll(hashMap)
                enqueueSendStatus(u)
            }

            (v.state == WorkInfo.State.FAILED) -> {
                handleFailure(u)
            }

            v.state == WorkInfo.State.RUNNING -> {
                // This default is 50, not 0, so a running pull with no PROGRESS value still
                // reports 50%.
                val progress =
                    v.progress.getInt(
                        "PROGRESS",
                        50
                    )
                // An absent ERROR_CODE becomes an empty string, the same as publishProgress's
                // default.
                val error = v.progress.getString("ERROR_CODE") ?: ""
                if (progress > 0)
                    publishProgress(progress, error)            }
        }
    }

    fun start() {
        // Stops any run still in progress under the same unique name before the new chain replaces
        // it.
        workManager.cancelUniqueWork(WorkTag.UNIQUE_WORK_TAG.label)
        // Drop observers left from an earlier run.
        detachObservers()
        // Only the PsId request is enqueued here; each later worker is added by the handlers as
        // earlier results arrive.
        pendingOperation = workManager.beginUniqueWork(
            WorkTag.UNIQUE_WORK_TAG.label,
            ExistingWorkPolicy.REPLACE,
            psIdRequest
        )
        pendingOperation?.enqueue()
        // Each observer handles only the first WorkInfo in the list for its tag; pendingOperation
        // is always set by this point because it is assigned just above.
        psIdWorkInfo.observe(dependencies.lifecycleOwner) { v ->
            if (v.isNotEmpty()) handlePsIdResult(v[0], pendingOperation!!)
        }
        changeMarkerWorkInfo.observe(dependencies.lifecycleOwner) { v ->
            if (v.isNotEmpty()) handleChangeMarkerResult(v[0], pendingOperation!!)
        }
        // The push tag's updates go to handlePushStatusResult, and the push-status tag's updates
        // go to handlePushResult below.
        pushWorkInfo.observe(dependencies.lifecycleOwner) { v ->
            if (v.isNotEmpty()) handlePushStatusResult(v[0], pendingOperation!!)
        }
        pushStatusWorkInfo.observe(dependencies.lifecycleOwner) { v ->
            if (v.isNotEmpty()) handlePushResult(v[0], pendingOperation!!)
        }
        pullWorkInfo.observe(dependencies.lifecycleOwner) { v ->
            if (v.isNotEmpty()) handlePullResult(v[0], pendingOperation!!)
        }
        sendStatusWorkInfo.observe(dependencies.lifecycleOwner) { v ->
            if (v.isNotEmpty()) handleSendStatusResult(v[0])
        }
    }


}
