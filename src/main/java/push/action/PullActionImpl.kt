package push.action

import androidx.work.ListenableWorker
import androidx.work.workDataOf
import app.result.AppError
import app.result.Settings2
import app.sync2.PullSync
import app.sync5.IncrementalPullClient
import app.sync6.SyncDataWriter
import arrow.core.Either
import arrow.core.raise.either
import com.google.gson.Gson
import progress.ProgressListener
import sync.agent.PreferenceHelper
import sync.agent.PreferenceKey
import sync.agent.SyncConfig
import sync.agent.SyncErrorOperation
import sync.agent.SyncManager

/**
 * The pull of an incremental sync: asks the server page by page for the rows changed since the
 * last-updated time, writes each pulled table through the repository, and keeps the new
 * last-updated time. setProgressListener must be called before performAction.
 */
class PullActionImpl(private val repository: SyncDataWriter, private val syncType: Long) {
    private lateinit var progressListener: ProgressListener
    private val pullState = PullSync()

    fun setProgressListener(listener: ProgressListener) {
        progressListener = listener
    }

    /** Gives this pull a new pull identifier. */
    fun resetState(): Either<AppError, Unit> =
        Either.catch { pullState.storePullId() }.mapLeft {
            AppError.GenericException(SyncErrorOperation.HANDLE_DATA.label, it.message.toString())
        }

    /**
     * Success carries, under "DATA", a JSON map of each pulled table to its row count. A refused
     * pull records the server's message and fails; a table the writer could not store fails too.
     */
    suspend fun performAction(): Either<AppError, ListenableWorker.Result> = either {
        val pulledTables = LinkedHashMap<String, String>()
        var page = SyncConfig.DEFAULT_NUMBER.value.toString()
        while (true) {
            val (response, errorBody) = IncrementalPullClient(page).pullFromServer().bind()
            if (response == null || !response.isSuccessful) {
                Settings2.label = SyncManager.extractErrorMessage(errorBody, syncType)
                return@either ListenableWorker.Result.failure()
            }
            if (response.body() != null) {
                val tables = pullState.extractTables(response).bind()
                for ((tableName, rows) in tables) {
                    if (rows.isEmpty()) continue
                    val params = SyncManager.incrementalSyncListener.syncParams
                    val bucketSize = if (pullState.checkTableState(tableName).bind() == "incremental data")
                        params.incrementalDataBucketSize else params.metaDataBucketSize
                    // As the full download does: the pulled rows are written with the change
                    // triggers off, so they get no change marker and are not pushed back.
                    val oldTriggerFlag = repository.getTriggerControlFlag(syncType)
                    if (oldTriggerFlag == "true") repository.updateTriggerControl("false")
                    repository.insertTableData(tableName, rows[0], rows.drop(1), bucketSize, "0")
                    repository.updateTriggerControl(oldTriggerFlag)
                    if (Settings2.label.isNotEmpty()) return@either ListenableWorker.Result.failure()
                    pulledTables[tableName] = (rows.size - 1).toString()
                }
            }
            val lastUpdatedTime = response.headers()[PreferenceKey.LAST_UPDATED_TIME.label]
            if (!lastUpdatedTime.isNullOrEmpty()) {
                SyncManager.preferences?.let { PreferenceHelper.saveLastUpdatedTime(it, lastUpdatedTime) }
            }
            val nextPage = response.headers()[PreferenceKey.NEXT_PAGE.label]
            if (nextPage.isNullOrEmpty()) break
            // Pages fill the pull's share of the progress, from 50 towards 90.
            progressListener.sendProgress(minOf(89, 50 + 5 * nextPage.toInt()))
            page = nextPage
        }
        ListenableWorker.Result.success(workDataOf("DATA" to Gson().toJson(pulledTables)))
    }
}
