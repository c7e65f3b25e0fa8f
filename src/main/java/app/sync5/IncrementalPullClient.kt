/*
 * Builds and sends one page request of an incremental pull. Each instance reads the shared
 * incremental sync config, params and work identifiers from SyncManager when it is built.
 * pullFromServer then sends headers from buildHeaders and a body from buildPullRequestBody through
 * a blocking Retrofit execute. A throw while building or sending becomes an Err ApiException. A
 * reached server, error statuses included, gives Ok with the response and its error body.
 */
package app.sync5

import retrofit2.Response
import app.result.AppError
import arrow.core.Either as Result
import arrow.core.Either.Left as Err
import arrow.core.Either.Right as Ok
import okhttp3.ResponseBody
import okhttp3.ResponseBody as ZipPayload
import org.daldanex.ncd.sync_agent.models.IncrementalSyncPullRequestBody
import sync.agent.ApiName
import sync.agent.ApiType
import sync.agent.PreferenceHelper
import sync.agent.PreferenceKey
import sync.agent.SyncManager

class IncrementalPullClient(
    private val nextPage: String,
) {
    private val pullIncrSyncConfig = SyncManager.incrementalSyncListener.syncConfig
    private val pullInitSyncParams = SyncManager.incrementalSyncListener.syncParams
    private val pullApiService = SyncManager.getApiService(
        pullIncrSyncConfig.retrofitInstance,
        pullIncrSyncConfig.buildConfigFlavor,
        pullIncrSyncConfig.baseUrl
    )
    private val identifiers: HashMap<String, Any?> = SyncManager.getIncrementalWorkInformation()


    /**
     * Null identifiers or null preferences become the text "null" through string templates. A
     * non-numeric nextPage or an empty locationIds list throws here, and because this runs inside
     * pullFromServer's runCatching, that throw becomes Err.
     */
    private fun buildPullRequestBody(
    ) = IncrementalSyncPullRequestBody(
        "${identifiers[PreferenceKey.SYNC_IDENTIFIER.label]}",
        "${identifiers[PreferenceKey.PULL_IDENTIFIER.label]}",
        pullIncrSyncConfig.userName,
        "${pullIncrSyncConfig.locationIds[0].toLong()}",
        "${SyncManager.preferences?.let { PreferenceHelper.getLastUpdatedTime(it) }}",
        nextPage.toInt(),
        syncType = SyncManager.syncTypeIncremental,
        syncMode = pullInitSyncParams.syncMode
    )

    fun pullFromServer(
    ): Result<
            AppError,
            Pair<Response<ZipPayload?>?, ResponseBody?>
            > = Result.runCatching {

        // A null api service skips the call, giving Ok with a null response and a null error body.
        val response = pullApiService?.pullIncremental(
            buildHeaders(),
            buildPullRequestBody(),
            SyncManager.syncTypeIncremental,
            pullInitSyncParams.syncMode,
            pullInitSyncParams.isFts,
            pullInitSyncParams.skipCount
        )?.execute()
        "connectToServer: resp ${response?.body()}".eLog()

        // Retrofit does not throw on error statuses, so the error body is returned beside the
        // response for the caller to read.
        return@runCatching response to response?.errorBody()
    }.fold(
        onSuccess = {
            Ok(it)
        },
        onFailure = {
            Err(
                AppError.ApiException(
                    ApiName.PULL_API.labels, ApiType.PULL_API.label, it.message
                )
            )
        })

    /**
     * The order of puts sets precedence: config headers go first, fixed keys overwrite any
     * same-named config entries, and additionalHeaders come last and overwrite everything. For
     * example, a TXN_USER from the config is replaced by userName.
     */
    fun buildHeaders() = hashMapOf<String, String>().apply {
        putAll(pullIncrSyncConfig.headerParameters)

        put(
            PreferenceKey.SYNC_IDENTIFIER.label,
            "${identifiers[PreferenceKey.SYNC_IDENTIFIER.label]}"
        )
        put(
            PreferenceKey.PULL_IDENTIFIER.label,
            "${identifiers[PreferenceKey.PULL_IDENTIFIER.label]}"
        )
        put(PreferenceKey.TXN_USER.label, pullIncrSyncConfig.userName)
        put(PreferenceKey.LOCATION_ID.label, "${pullIncrSyncConfig.locationIds[0].toLong()}")
        put(PreferenceKey.APP_VERSION.label, pullIncrSyncConfig.versionCode)

        put(
            PreferenceKey.LAST_UPDATED_TIME.label,
            "${SyncManager.preferences?.let { PreferenceHelper.getLastUpdatedTime(it) }}"
        )

        put(PreferenceKey.PAGE_NUMBER.label, nextPage)
        put(
            PreferenceKey.CONTENT_TYPE.label,
            PreferenceKey.APPLICATION_JSON.label
        )
        putAll(SyncManager.incrementalSyncListener.additionalHeaders)
    }
}
