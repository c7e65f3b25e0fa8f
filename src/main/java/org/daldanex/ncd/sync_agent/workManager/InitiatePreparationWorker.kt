/*
 * Runs the initiate-preparation step as a WorkManager coroutine worker. It clears the error state,
 * stores a fresh random sync identifier, calls the preparation API and, on success, copies the
 * returned settings into the work information that SyncManager holds and reuses across workers.
 * The response status goes out as output data. An unsuccessful reply or any exception records a
 * label in Settings2 and returns failure.
 */
package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.result.Settings2
import org.daldanex.ncd.sync_agent.models.InitiatePreparationResponse
import sync.agent.SyncManager
import sync.agent.WorkerType
import sync.api.InitiatePreparationTask
import sync.client.ApiClient
import java.util.UUID

class InitiatePreparationWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val apiClient: ApiClient =
        ApiClient(SyncManager.syncListener.syncConfig.context)

    private fun generateSyncIdentifier() {
        val agentWorkInformation = SyncManager.getWorkInformation()
        agentWorkInformation.syncIdentifier = UUID.randomUUID().toString()
        SyncManager.saveWorkInformation(agentWorkInformation)
    }

    /**
     * Any field missing from the response falls back to a default. For example, a null
     * syncRequestConfiguration yields compression true, waitTime 0 and retryGap 0, and a null
     * websocketSessionId is stored as an empty string.
     */
    private fun setConfigurations(agentInitiateResponse: InitiatePreparationResponse) {
        val agentWorkInformation = SyncManager.getWorkInformation()

        agentWorkInformation.compression =
            agentInitiateResponse.syncRequestConfiguration?.compression ?: true
        agentWorkInformation.waitTime =
            agentInitiateResponse.syncRequestConfiguration?.waitTime ?: 0L

        agentWorkInformation.retryGap =
            agentInitiateResponse.syncRequestConfiguration?.retryGap ?: 0L
        agentWorkInformation.metadataBucketSize =
            agentInitiateResponse.metadataBucketSize ?: 0L
        agentWorkInformation.incrementalBucketSize =
            agentInitiateResponse.incrementalBucketSize ?: 0L
        agentWorkInformation.retryNumber =
            agentInitiateResponse.retryNumber ?: 0L
        agentWorkInformation.websocketSessionId =
            agentInitiateResponse.websocketSessionId ?: ""
        SyncManager.saveWorkInformation(agentWorkInformation)
    }

    /**
     * Every exception is caught below, so WorkManager always receives a failure result rather than
     * a crashed worker.
     */
    override suspend fun doWork(): Result = try {
        SyncManager.resetErrorState()

        // Run in the foreground when the client supplies foreground info
        apiClient.session()?.let { setForeground(it) }
        // The new identifier is saved before the request is made, so it is replaced even when the
        // request fails.
        generateSyncIdentifier()
        val apiResponse = InitiatePreparationTask().initiatePreparation()
        when {
            apiResponse != null && apiResponse.isSuccessful -> {

                val apiResponseObject = apiResponse.response
                // A response of any other type throws here and is handled by the catch block as a
                // failure.
                val agentInitiateResponse = apiResponseObject as InitiatePreparationResponse

                setConfigurations(agentInitiateResponse)
                val outputData = Data.Builder()
                // Only the status goes out as output; the other returned values reach later steps
                // through the saved work information.
                outputData.put("INITIATION_RESPONSE", agentInitiateResponse.status)
                Result.success(outputData.build())
            }
            else -> {
                Settings2.label = apiResponse?.response as String
                apiClient.setStatus(true, true)
                Result.failure()
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        // Only this exception path records which worker failed.
        Settings2.year = WorkerType.INITIATE_PREPARATION_WORKER.label
        Settings2.label = ex.message.toString()
        apiClient.setStatus(true, true)
        Result.failure()
    }

}
