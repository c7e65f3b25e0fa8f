/*
 * Downloads several tables in one request and passes each unzipped CSV entry to SyncDataProcessor.
 * Settings2.label carries the outcome: an empty label means success, and processing errors, HTTP
 * failures and exceptions all leave text there. The table list given to the constructor goes into
 * the request body. Config, work information and the API service come from SyncManager when the
 * task is built.
 */
package sync.api

import app.result.Settings2
import app.sync6.SyncDataProcessor as DataSyncManager
import org.daldanex.ncd.sync_agent.models.TableDataDownloadRequest
import org.daldanex.ncd.sync_agent.models.WorkInformation
import sync.SyncConfig
import sync.agent.SyncErrorCode
import sync.agent.SyncManager
import app.export.unzipToMap

class MultipleTablesDownload(private val tables: List<String>) {

    private val config: SyncConfig = SyncManager.syncListener.syncConfig

    private val api: SyncConductorApi?

    private val workInfo: WorkInformation = SyncManager.getWorkInformation()


    init {
        this.api = SyncManager.getApiService(config.retrofitInstance, config.buildConfigFlavor, config.baseUrl)
    }

    fun downloadMultipleTables(type: String): Boolean {
        return try {

            val response = api?.downloadTables(this.getHeaderParameters(), createRequestBody() as TableDataDownloadRequest)?.execute()

            if (response != null && response.isSuccessful) {

                // unzipToMap yields file name to content, and each name loses ".csv" to become the
                // table name, e.g. "lc_user.csv" becomes "lc_user".
                val map = unzipToMap(response.body())

                for (tableCsvFile in map.keys) {
                    val data = map[tableCsvFile]

                    if (data != null) {

                        val tableName: String = tableCsvFile.replace(".csv", "")

                        // The label is checked after every table, so processing stops at the first
                        // table that leaves error text and the rest are skipped.
                        val dataSyncManager = DataSyncManager()
                        dataSyncManager.processTableData(tableName, data, type)
                        if (Settings2.label.isNotEmpty())
                            return false

                        // Once lc_user has been stored, the user's lock status is refreshed
                        // against the configured database instance.
                        if (tableName == "lc_user") {
                            SyncManager.updateUserLockStatus(SyncManager.syncListener.syncConfig.userName, SyncManager.syncListener.syncConfig.dbInstance)
                        }
                    }
                }
                // The result is true only if the label is still empty, and a label left over from
                // before this call also makes it false.
                Settings2.label.isEmpty()
            } else {
                // On an HTTP failure, the server's error text becomes the label, so callers see it
                // the same way as processing errors.
                Settings2.label = SyncManager.extractErrorMessage(response?.errorBody(), SyncManager.syncTypeFull)
                false
            }
        } catch (e: Exception) {
            val errorCode = SyncErrorCode.BULK_DATA_DOWNLOAD_API.code

            Settings2.setYear(errorCode)
            Settings2.label = e.message.toString()

            false
        }
    }

    fun createRequestBody(): Any? {
        return TableDataDownloadRequest(
            config.userName,
            workInfo.folderSignature,
            workInfo.syncIdentifier,
            tables,
            workInfo.compression,
            SyncManager.syncTypeFull

        )
    }

    fun getHeaderParameters(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        // Only the first location id is sent. An empty list throws here, inside
        // downloadMultipleTables' try, and counts as a failure.
        headers["locationId"] = config.locationIds[0].toString()
        // Config and auth headers are merged after the fixed keys, so they override Content-Type
        // or locationId if they carry them.
        headers.putAll(config.headerParameters)
        val authParam = SyncManager.syncListener.authHeaders
        headers.putAll(authParam)
        return headers
    }
}
