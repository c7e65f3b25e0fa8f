/*
 * Uploads an already zipped incremental push payload. The client snapshots SyncManager's
 * incremental config, params and work identifiers when built. pushToServer sends headers from
 * buildHeaders and a SyncRequest from buildPushRequest through a blocking Retrofit execute. A
 * throw while building or sending turns into an Err ApiException with the push labels. Otherwise
 * Ok holds the response, which is null if no api service was obtained.
 */
package app.sync5

import retrofit2.Response
import app.model.PushResponse
import app.model.SyncRequest
import app.result.AppError
import arrow.core.Either as Result
import arrow.core.Either.Left as Err
import arrow.core.Either.Right as Ok
import sync.agent.ApiName
import sync.agent.ApiType
import sync.agent.PreferenceKey
import sync.agent.SyncManager

/**
 * zippedRequest is passed unchanged as the request's data field.
 */
class PushSyncClient(
    private val zippedRequest: String,
) {
    private val pushIncrSyncConfig = SyncManager.incrementalSyncListener.syncConfig
    private val pushIncrSyncParams = SyncManager.incrementalSyncListener.syncParams
    private val pushIncrApiService = SyncManager.getApiService(
        pushIncrSyncConfig.retrofitInstance,
        pushIncrSyncConfig.buildConfigFlavor,
        pushIncrSyncConfig.baseUrl
    )
    private val identifiers: HashMap<String, Any?> = SyncManager.getIncrementalWorkInformation()

    fun pushToServer(
    ): Result<
            AppError,
            Response<PushResponse?>?
            > = Result.runCatching {
        val response = pushIncrApiService?.pushIncremental(
            buildHeaders(),
            buildPushRequest(),
            SyncManager.syncTypeIncremental,
            pushIncrSyncParams.syncMode,
            pushIncrSyncParams.isFts,
            pushIncrSyncParams.skipCount
        )?.execute()
        "connectToServer: resp ${response?.body()}".eLog()
        // Retrofit does not throw on non-success HTTP statuses, so those also come back as Ok.
        return@runCatching response
    }.fold(
        onSuccess = {
            Ok(it)
        },
        onFailure = {
            Err(
                AppError.ApiException(
                    ApiName.PUSH_API.labels, ApiType.PUSH_API.label, it.message
                )
            )
        })

    /**
     * Missing identifiers are written as the text "null". An empty locationIds list throws, which
     * pushToServer catches as Err.
     */
    fun buildPushRequest() = SyncRequest(
        data = zippedRequest,
        syncIdentifier = "${identifiers[PreferenceKey.SYNC_IDENTIFIER.label]}",
        pushIdentifier = "${identifiers[PreferenceKey.PUSH_IDENTIFIER.label]}",
        locationId = "${pushIncrSyncConfig.locationIds[0].toLong()}",
        syncType = SyncManager.syncTypeIncremental,
        syncMode = pushIncrSyncParams.syncMode
    )

    /**
     * Config headers are laid down first so the fixed keys override them, and additionalHeaders
     * come last so they override both.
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
        put(PreferenceKey.APP_VERSION.label, pushIncrSyncConfig.versionCode)

        put(
            PreferenceKey.CONTENT_TYPE.label,
            PreferenceKey.APPLICATION_JSON.label
        )
        putAll(SyncManager.incrementalSyncListener.additionalHeaders)
    }
}
