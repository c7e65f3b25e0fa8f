/*
 * Asks the server for the status of an incremental push. The client snapshots SyncManager's
 * incremental config, params and work identifiers when built. fetchPushStatus sends buildHeaders'
 * map plus sync type, mode, fts flag and skip count through a blocking execute. Any throwable
 * becomes an Err ApiException tagged with the push-status labels. Otherwise Ok wraps the response,
 * which is null when no api service was obtained.
 */
package app.sync5

import retrofit2.Response
import app.model.PushStatusResponse
import app.result.AppError
import arrow.core.Either as Result
import arrow.core.Either.Left as Err
import arrow.core.Either.Right as Ok
import sync.agent.ApiName
import sync.agent.ApiType
import sync.agent.PreferenceKey
import sync.agent.SyncManager

class PushStatusClient {
    private val pushIncrSyncConfig = SyncManager.incrementalSyncListener.syncConfig
    private val pushIncrSyncParams = SyncManager.incrementalSyncListener.syncParams
    private val pushIncrStatusApiService = SyncManager.getApiService(
        pushIncrSyncConfig.retrofitInstance,
        pushIncrSyncConfig.buildConfigFlavor,
        pushIncrSyncConfig.baseUrl
    )
    private val identifiers = SyncManager.getIncrementalWorkInformation()


    fun fetchPushStatus(): Result<AppError, Response<PushStatusResponse?>?> = Result.runCatching {
        val response = pushIncrStatusApiService?.getIncrementalPushStatus(
            buildHeaders(),
            syncType = SyncManager.syncTypeIncremental,
            syncMode = pushIncrSyncParams.syncMode,
            fts = pushIncrSyncParams.isFts,
            skipCount = pushIncrSyncParams.skipCount
        )?.execute()
        "connectToServer: resp ${response?.body()}".eLog()
        // Error statuses still arrive here as a Response, so callers must check the response
        // rather than rely on Err.
        return@runCatching response
    }.fold(onSuccess = {
        Ok(it)
    }, onFailure = {
        Err(
            AppError.ApiException(
                ApiName.PUSH_STATUS_API.labels, ApiType.PUSH_STATUS_API.label, it.message
            )
        )
    })

    /**
     * Unlike the push headers, no app version is sent. Later puts overwrite same-named config
     * headers, and additionalHeaders overwrite everything.
     */
    fun buildHeaders() = hashMapOf<String, String>().apply {
        putAll(pushIncrSyncConfig.headerParameters)

        put(
            PreferenceKey.SYNC_IDENTIFIER.label,
            "${identifiers[PreferenceKey.SYNC_IDENTIFIER.label]}"
        )
        put(
            PreferenceKey.PUSH_IDENTIFIER.label,
            "${identifiers[PreferenceKey.PUSH_IDENTIFIER.label]}"
        )
        put(PreferenceKey.TXN_USER.label, pushIncrSyncConfig.userName)
        put(PreferenceKey.LOCATION_ID.label, "${pushIncrSyncConfig.locationIds[0].toLong()}")

        put(
            PreferenceKey.CONTENT_TYPE.label,
            PreferenceKey.APPLICATION_JSON.label
        )
        putAll(SyncManager.incrementalSyncListener.additionalHeaders)
    }
}
