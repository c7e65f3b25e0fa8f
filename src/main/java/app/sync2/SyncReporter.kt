/*
 * Records sync errors and stored identifiers. reportResponse and fetchAndReport write an error
 * message and code into Settings2. reportException maps each listed AppError kind to
 * SyncManager.setError, with a message built from its fields. storeValues merges entries into the
 * incremental work information and saves it, and the other sync classes persist their ids and
 * sessions through it.
 */
package app.sync2

import app.model.ErrorDetails
import app.result.AppError
import app.result.Settings2
import com.google.gson.Gson
import sync.agent.PreferenceKey
import sync.agent.SyncManager
import java.util.UUID

class SyncReporter {

    fun reportResponse(errorDetails: ErrorDetails?) {
        Settings2.label = errorDetails?.errorMessage ?: "Server didn't respond"
        // A missing code falls back to 2000, so the stored year becomes "2000".
        Settings2.year = (errorDetails?.errorCode ?: "2000".toInt()).toString()
    }

    fun fetchAndReport(json: String?, detail: Long) {
        try {
            // When Gson cannot parse the JSON, only the year is set, to "2095_" plus detail
            // (detail 5 gives "2095_5"), and the label stays unchanged.
            val errorResponse = Gson().fromJson(json, ErrorDetails::class.java)
            reportResponse(errorResponse)

        } catch (e: Exception) {
            Settings2.year = "2095_${detail}"
        }
    }

    fun storeSyncId() {
        val syncId = HashMap<String, Any?>()
        syncId[PreferenceKey.SYNC_IDENTIFIER.label] = UUID.randomUUID().toString()
        storeValues(syncId)
    }

    /**
     * AppError kinds not listed here are ignored and set no error.
     */
    fun reportException(syncException: AppError) {
        when (syncException) {
            is AppError.GenericException -> {
                SyncManager.setError(syncException.errorCode, syncException.errorMessage)
            }

            is AppError.ApiException -> {
                SyncManager.setError(syncException.errorCode, "${syncException.exceptionDuring}: ${syncException.exceptionMessage}")
            }

            is AppError.DBError -> {
                SyncManager.setError(
                    syncException.errorCode,
                    "${syncException.exceptionAt}: ${syncException.exceptionDuring}: ${syncException.exceptionMessage}"
                )
            }

            is AppError.DataPreparationException -> {
                SyncManager.setError(syncException.errorCode, "${syncException.exceptionDuring}: ${syncException.exceptionMessage}")
            }

            is AppError.UnzipException -> {
                // A null exception message is recorded as an empty string.
                SyncManager.setError(syncException.errorCode, syncException.exceptionMessage ?: "")
            }
            else -> {}
        }
    }

    fun storeValues(hashmap: HashMap<String, Any?>) {
        // Read-modify-write: matching keys are overwritten, other stored keys are kept, and the
        // whole map is saved back.
        val map = SyncManager.getIncrementalWorkInformation()
        hashmap.forEach {
            "storeInSharedPrefs: ${it.key} ${it.value}"
            map[it.key] = it.value
        }
        SyncManager.saveIncrementalWorkInformation(map)
    }
}
