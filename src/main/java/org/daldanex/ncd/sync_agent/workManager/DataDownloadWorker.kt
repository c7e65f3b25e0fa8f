package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.result.Settings2
import app.sync6.SyncDataProcessor
import sync.agent.SyncManager
import sync.agent.SyncProgress
import sync.agent.WorkTag
import sync.agent.WorkerType
import sync.api.MultipleTablesDownload
import sync.api.SingleTableDownload
import sync.client.ApiClient

/**
 * Downloads the prepared data table by table and writes it into the database: first
 * sync_table_list (it names the other tables), then every pull-only table in one bulk request,
 * then each push+pull table on its own (in partitions), and sync_last last. After each step the
 * last table written is saved, so a restarted chain goes on after it; "sync_last" means the
 * download is complete.
 */
class DataDownloadWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val apiClient: ApiClient = ApiClient(SyncManager.syncListener.syncConfig.context)

    /** The tables downloaded so far in this run or an earlier, interrupted one. */
    private var done = mutableListOf<String>()

    override suspend fun doWork(): Result {
        return try {
            apiClient.session()?.let { setForeground(it) }
            val information = SyncManager.getWorkInformation()
            if (information.workerName == WorkTag.DATA_DOWNLOAD_TAG.tag && information.lastDownloadedTable.isNotEmpty()) {
                done = information.downloadedTables.split(",").filter { it.isNotEmpty() }.toMutableList()
            }
            if (!downloadEach(listOf(SYNC_TABLE_LIST), META_DATA, SyncProgress.DATA_PREPARED.percentage)) return failure()

            val processor = SyncDataProcessor()
            val metadataTables = processor.getMetadataTables() ?: return failure()
            val incrementalTables = processor.getIncrementalTables() ?: return failure()
            val bulk = metadataTables.filter { it != SYNC_TABLE_LIST && it != SYNC_LAST && it !in done }
            if (bulk.isNotEmpty()) {
                if (!MultipleTablesDownload(bulk).downloadMultipleTables(META_DATA)) return failure()
                saveDownloaded(bulk, SyncProgress.DATA_PREPARED.percentage + SyncProgress.META_DATA_DOWNLOAD.percentage)
            }

            val single = incrementalTables.filter { it != SYNC_TABLE_LIST && it != SYNC_LAST }
            single.forEachIndexed { index, table ->
                val progress = SyncProgress.DATA_PREPARED.percentage + SyncProgress.META_DATA_DOWNLOAD.percentage +
                    SyncProgress.INCREMENTAL_DATA_DOWNLOAD.percentage * (index + 1) / single.size
                if (!downloadEach(listOf(table), INCREMENTAL_DATA, progress)) return failure()
            }
            if (!downloadEach(listOf(SYNC_LAST), META_DATA, SyncProgress.DATA_PREPARED.percentage +
                    SyncProgress.META_DATA_DOWNLOAD.percentage + SyncProgress.INCREMENTAL_DATA_DOWNLOAD.percentage)) {
                return failure()
            }
            Result.success()
        } catch (e: Exception) {
            Settings2.year = WorkerType.DATA_DOWNLOAD_WORKER.label
            Settings2.label = e.message.toString()
            failure()
        }
    }

    /** Downloads each table not yet done, one request per table; false once one fails. */
    private suspend fun downloadEach(tables: List<String>, type: String, progress: Float): Boolean {
        for (table in tables) {
            if (table in done) continue
            if (!SingleTableDownload(table).downloadTableData(type)) return false
            saveDownloaded(listOf(table), progress)
        }
        return true
    }

    private suspend fun saveDownloaded(tables: List<String>, progress: Float) {
        done.addAll(tables)
        val information = SyncManager.getWorkInformation()
        information.workerName = WorkTag.DATA_DOWNLOAD_TAG.tag
        information.lastDownloadedTable = tables.last()
        information.percentageProgress = progress
        information.downloadedTables = done.joinToString(",")
        SyncManager.saveWorkInformation(information)
        setProgress(workDataOf("PROGRESS" to progress))
    }

    private fun failure(): Result {
        apiClient.setStatus(true, true)
        return Result.failure()
    }

    private companion object {
        const val SYNC_TABLE_LIST = "sync_table_list"
        const val SYNC_LAST = "sync_last"
        const val META_DATA = "meta data"
        const val INCREMENTAL_DATA = "incremental data"
    }
}
