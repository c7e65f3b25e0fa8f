/*
 * Declares the Retrofit service the sync tasks call. Each method returns a Call that the caller
 * executes, with all headers passed as one map per call. The endpoints form a full-sync group
 * under fts and an incremental group. The incremental methods also take syncType, syncMode, fts
 * and skipCount as query parameters. Paths start with a slash, so Retrofit resolves them against
 * the base URL's host and drops any path in it.
 */
package sync.api

import app.model.PushResponse
import app.model.PushStatusResponse
import app.model.SyncRequest
import okhttp3.ResponseBody
import org.daldanex.ncd.sync_agent.models.IncrementalSyncPullRequestBody
import org.daldanex.ncd.sync_agent.models.InitiatePreparationRequest
import org.daldanex.ncd.sync_agent.models.InitiatePreparationResponse
import org.daldanex.ncd.sync_agent.models.PreparationCheckResponse
import org.daldanex.ncd.sync_agent.models.SendSyncStatusRequest
import org.daldanex.ncd.sync_agent.models.SendSyncStatusResponse
import org.daldanex.ncd.sync_agent.models.TableDataDownloadRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SyncConductorApi {
    /**
     * Answers with an InitiatePreparationResponse, which InitiatePreparationTask puts into its
     * APIResponse.
     */
    @POST("/tab-cphc/sync-conductor/fts/initiate")
    fun initiatePreparation(
        @HeaderMap headers: Map<String, String>,
        @Body initiatePreparationRequest: InitiatePreparationRequest
    ): Call<InitiatePreparationResponse>

    /**
     * A GET with no body, so the caller supplies its identity only through the header map.
     */
    @GET("/tab-cphc/sync-conductor/fts/isready")
    fun checkPreparationReady(
        @HeaderMap headers: Map<String, String>
    ): Call<PreparationCheckResponse>

    /**
     * Returns the raw body, which MultipleTablesDownload unzips into one entry per table CSV.
     */
    @POST("/tab-cphc/sync-conductor/fts/download")
    fun downloadTables(
        @HeaderMap headers: Map<String, String>, @Body tableDataDownloadRequest: TableDataDownloadRequest
    ): Call<ResponseBody>

    /**
     * Retrofit fills {table_name} from tableName with URL encoding, and the body lists the same
     * single table.
     */
    @POST("/tab-cphc/sync-conductor/fts/download/{table_name}")
    fun downloadTable(
        @Path("table_name") tableName: String, @HeaderMap headers: Map<String, String>, @Body tableDataDownloadRequest: TableDataDownloadRequest
    ): Call<ResponseBody>

    /**
     * The full-sync completion endpoint; its status query is chosen by SendSyncStatusTask from
     * Settings2.label.
     */
    @POST("/tab-cphc/sync-conductor/fts/complete")
    fun sendFtsStatus(
        @HeaderMap headers: Map<String, String>,
        @Body sendSyncStatusRequest: SendSyncStatusRequest,
        @Query("status") status: String // "success" or "failure"
    ): Call<SendSyncStatusResponse>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null syncType sends no
     * syncType at all.
     */
    @POST("/tab-cphc/sync-conductor/incremental/pull")
    fun pullIncremental(
        @HeaderMap headers: Map<String, String>,
        @Body incrementalSyncPullRequestBody: IncrementalSyncPullRequestBody,
        @Query("syncType") syncType: Long?,
        @Query("syncMode") syncMode: String,
        @Query("fts") fts: Boolean,
        @Query("skipCount") skipCount: Int
    ): Call<ResponseBody>

    /**
     * Same query parameters as the pull and push calls, but as a GET with no body.
     */
    @GET("/tab-cphc/sync-conductor/incremental/push/status")
    fun getIncrementalPushStatus(
        @HeaderMap headers: Map<String, String>,
        @Query("syncType") syncType: Long?,
        @Query("syncMode") syncMode: String,
        @Query("fts") fts: Boolean,
        @Query("skipCount") skipCount: Int
    ): Call<PushStatusResponse>

    /**
     * The SyncRequest body is serialized by whatever converter the Retrofit instance was built
     * with.
     */
    @POST("/tab-cphc/sync-conductor/incremental/push")
    fun pushIncremental(
        @HeaderMap headers: Map<String, String>,
        @Body zippedRequest: SyncRequest,
        @Query("syncType") syncType: Long?,
        @Query("syncMode") syncMode: String,
        @Query("fts") fts: Boolean,
        @Query("skipCount") skipCount: Int
    ): Call<PushResponse>

    /**
     * The incremental counterpart of sendFtsStatus, taking the same body and status query.
     */
    @POST("/tab-cphc/sync-conductor/incremental/complete")
    fun completeIncrementalSync(
        @HeaderMap headers: Map<String, String>,
        @Body sendSyncStatusRequest: SendSyncStatusRequest,
        @Query("status") status: String,  // "success" or "failure"
    ): Call<SendSyncStatusResponse>

}
