/*
 * Sends the sync status for one sync type and turns the outcome into a WorkManager Result. It
 * updates the ApiClient status on every path, and on the exception path records the worker label
 * and message in Settings2.
 */
package app.export

import androidx.work.ListenableWorker.Result
import app.result.Settings2
import sync.client.ApiClient
import sync.agent.WorkerType as SyncWorkerType
import sync.api.SendSyncStatusTask

class SyncResultHandler {

    fun doWork (notification: ApiClient, syncType: Long): Result {
        return try {
            val task = SendSyncStatusTask(syncType).sendSyncStatus()
            StringBuilder().append("doWork: sync status ").append(task)
            // A successful send still passes an error flag when Settings2.label already holds a
            // message from an earlier step.
            if (task != null && task.isSuccessful) {
                notification.setStatus(true, Settings2.label.isNotEmpty())
                Result.success()
            } else {
                notification.setStatus(true, true)
                Settings2.label = task?.response as String
                Result.failure()
            }
        } catch (e: Exception) {
            notification.setStatus(true, true)
            Settings2.year = SyncWorkerType.SEND_SYNC_STATUS_WORKER.label + "_" + syncType
            Settings2.label = e.message.toString()
            Result.failure()
        }
    }
}
