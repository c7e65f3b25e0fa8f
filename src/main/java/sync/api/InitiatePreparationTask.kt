/*
 * Calls the preparation-initiate endpoint once and wraps the outcome in an APIResponse. Config,
 * work information and the API service are taken from SyncManager when the task is built, so
 * SyncManager's listener and work information must be set first. initiatePreparation builds
 * headers and body, runs the call synchronously on the calling thread, and turns success, HTTP
 * error and exception into different results.
 */
package sync.api

import app.result.Settings2
import org.daldanex.ncd.sync_agent.models.APIResponse
import org.daldanex.ncd.sync_agent.models.InitiatePreparationRequest
import org.daldanex.ncd.sync_agent.models.WorkInformation
import sync.SyncConfig
import sync.agent.SyncErrorCode
import sync.agent.SyncManager

class InitiatePreparationTask {
    private val config: SyncConfig = SyncManager.syncListener.syncConfig
    private val api: SyncConductorApi?
    private val workInfo: WorkInformation = SyncManager.getWorkInformation()

    init {
        this.api = SyncManager.getApiService(
            config.retrofitInstance, config.buildConfigFlavor, config.baseUrl
        )
    }

    fun initiatePreparation(): APIResponse? {
        var apiResponse: APIResponse?
        try {

            // If api is null, the safe calls leave response null, which falls into the error
            // branch with a null error body.
            val response = api?.initiatePreparation(getHeaderParameters(), createRequestBody() as InitiatePreparationRequest)?.execute()
            // A successful response with a null body gives a null result rather than an
            // APIResponse, so callers must handle null.
            apiResponse = if (response != null && response.isSuccessful) {
                if (response.body() != null) {
                    APIResponse(true, response.body())
                } else null
            } else {
                APIResponse(false, SyncManager.extractErrorMessage(response?.errorBody(), SyncManager.syncTypeFull))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val errorCode = SyncErrorCode.INITIATE_PREPARATION_API.code
            // The error code is stored through Settings2.setYear, and the exception message
            // becomes the failure text.
            Settings2.setYear(errorCode)

            apiResponse = APIResponse(false, e.message.toString())
        }
        return apiResponse
    }


    /**
     * The return type is Any?, but it always builds an InitiatePreparationRequest, which
     * initiatePreparation casts back.
     */
    fun createRequestBody(): Any? {
        return InitiatePreparationRequest(
            workInfo.compression, SyncManager.syncInProgress,
            config.locationIds,
            workInfo.syncIdentifier, SyncManager.syncTypeFull,
            config.userName
        )
    }

    fun getHeaderParameters(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers.putAll(config.headerParameters)
        val authParam = SyncManager.syncListener.authHeaders
        headers.putAll(authParam)
        // These two keys are written after both maps are merged, so they override same-named keys
        // from config or auth headers.
        headers["Content-Type"] = "application/json"
        headers["appVersion"] = config.versionCode

        return headers
    }
}
