/*
 * Reports the end of a sync to the server. It uses the incremental completion endpoint when
 * syncType equals SyncManager.syncTypeIncremental, and the full-sync completion endpoint
 * otherwise. Settings2.label decides the result: any text means failure and is sent as the
 * message. Config, headers and signature are fetched from SyncManager for the given syncType as
 * properties are initialized.
 */
package sync.api

import app.result.Settings2
import org.daldanex.ncd.sync_agent.models.APIResponse
import org.daldanex.ncd.sync_agent.models.SendSyncStatusRequest
import sync.SyncConfig
import sync.agent.SyncErrorCode
import sync.agent.SyncManager

class SendSyncStatusTask(private var syncType: Long) {

    private val config: SyncConfig = SyncManager.getSyncStatus(syncType)
    private val headers: Map<String, String> = SyncManager.getSyncParams(syncType)
    private val syncSignature: String = SyncManager.getSyncIdentifier2(syncType)
    private val api: SyncConductorApi?

    fun sendSyncStatus(): APIResponse? {
        var apiResponse: APIResponse?
        try {

            // The status query is "failure" whenever Settings2.label holds any text, so an error
            // left by an earlier step marks the whole sync failed.
            val response = if (syncType == SyncManager.syncTypeIncremental) {
                api?.completeIncrementalSync(
                    this.getHeaderParameters(),
                    this.createRequestBody() as SendSyncStatusRequest,
                    if (Settings2.label.isNotEmpty()) "failure" else "success"
                )?.execute()
            } else {
                api?.sendFtsStatus(
                    this.getHeaderParameters(),
                    this.createRequestBody() as SendSyncStatusRequest,
                    if (Settings2.label.isNotEmpty()) "failure" else "success"
                )?.execute()
            }

            apiResponse = if (response != null && response.isSuccessful) {
                if (response.body() != null) {
                    APIResponse(true, response.body())
                } else
                    null
            } else {
                APIResponse(
                    false, SyncManager
                        .extractErrorMessage(response?.errorBody(), syncType)
                )
            }
        } catch (e: Exception) {
            // The sync type is appended after an underscore, so the same failure gets a separate
            // code for each sync type, e.g. code plus "_2" when syncType is 2.
            val errorCode = SyncErrorCode.SEND_SYNC_STATUS_API.code + "_" + syncType
            Settings2.setYear(errorCode)
            apiResponse = APIResponse(false, e.message.toString())
        }
        return apiResponse
    }


    fun createRequestBody(): Any? {
        val errorMessage = Settings2.label
        return SendSyncStatusRequest(
            syncSignature, errorMessage.ifEmpty { "Success" }, config.userName, syncType
        )
    }

    fun getHeaderParameters(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers.putAll(config.headerParameters)
        // Sync-type headers are merged after the config headers and win on shared keys, and no
        // Content-Type is added here.
        headers.putAll(this.headers)
        return headers
    }

    /**
     * Kotlin runs initializers and init blocks in declaration order, and this block comes last, so
     * config is already assigned when it runs.
     */
    init {
        this.api = SyncManager.getApiService(config.retrofitInstance, config.buildConfigFlavor, config.baseUrl)
    }
}
