package org.daldanex.ncd.base_asha.autosync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.util.SessionUtils
import org.daldanex.ncd.choaddtreatment.model.AutoSync
import java.util.concurrent.TimeUnit

/**
 * Schedules the background SyncDataWorker as the server's configuration says: its auto-sync
 * frequency (minutes) becomes the cut-off time that the worker and the home screens check, and the
 * worker runs periodically, no more often than WorkManager allows. A frequency of 0 or less turns
 * auto sync off.
 */
object AutoSyncScheduler {
    private const val WORK_NAME = "SyncDataWorker"

    @JvmStatic
    fun schedule(context: Context, autoSync: AutoSync) {
        SessionUtils.putIntPreference("state_auto_sync_cut_off_time", autoSync.frequency)
        val workManager = WorkManager.getInstance(context)
        if (autoSync.frequency > 0) {
            val interval = maxOf(autoSync.frequency.toLong(), PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS / 60000)
            val request = PeriodicWorkRequest.Builder(SyncDataWorker::class.java, interval, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        } else {
            workManager.cancelUniqueWork(WORK_NAME)
        }
    }
}
