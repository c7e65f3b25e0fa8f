/*
 * Downloads one table, possibly in several partitions, and passes each chunk with its partition
 * index to SyncDataProcessor. A response may carry a nextPartition header. Its value is kept in
 * partitionIndex and sent back as a request header on the next call, which downloadTableData makes
 * by calling itself. Settings2.label carries errors and decides the Boolean result.
 */
package sync.api

import app.result.Settings2
import app.sync6.SyncDataProcessor as DataSyncManager
import org.daldanex.ncd.sync_agent.models.TableDataDownloadRequest
import org.daldanex.ncd.sync_agent.models.WorkInformation
import sync.SyncConfig
import sync.agent.SyncErrorCode
import sync.agent.SyncManager
import app.export.unzipToString

class SingleTableDownload(private val tableName: String) {

    private val config: SyncConfig = SyncManager.syncListener.syncConfig

    private val api = config.let {
        SyncManager.getApiService(
            it.retrofitInstance, it.buildConfigFlavor, it.baseUrl)
    }

    private val workInfo: WorkInformation = SyncManager.getWorkInformation()
    /**
     * Empty for the first page, so no partitionIndex header is sent then. It is never reset, so
     * after the last page it keeps the final partition's value.
     */
    private var partitionIndex = ""

    fun downloadTableData(type: String): Boolean {
        return try {

            val response = api?.downloadTable(tableName, this.getHeaderParameters(), createRequestBody() as TableDataDownloadRequest)?.execute()
            if (response != null && response.isSuccessful) {

                val headers = response.headers()
                var data: String? = null

                // OkHttp header lookup ignores case. A content-encoding containing gzip is
                // unzipped; any other body is read as plain text.
                if (headers["content-encoding"] != null && headers["content-encoding"].toString().contains("gzip")) {

                    data = unzipToString(response.body())
                } else {
                    if (response.body() != null) {
                        // string() consumes the body, so it is read only once per response.
                        data = response.body()!!.string()
                    }
                }

                if (data != null && data.isNotEmpty()) {
                    val dataSyncManager = DataSyncManager()
                    // The first page is processed with an empty partition index, and later pages
                    // with the value the server sent.
                    dataSyncManager.processTableData(this.tableName, data, type, partitionIndex)

                    // The server signals further partitions of this table through this header
                    if (headers["nextPartition"] != null) {
                        partitionIndex = headers["nextPartition"].toString()
                        // Each partition adds one level of recursion, and a label set by an
                        // earlier page does not stop the next request; only the final return
                        // checks the label.
                        return downloadTableData(type)
                    } else {
                        return Settings2.label.isEmpty()
                    }
                } else {
                    // response body null or empty
                    return Settings2.label.isEmpty()
                }
            } else {
                // An HTTP failure on any page, including a later partition, sets the label and
                // returns false through every recursion level.
                Settings2.label = SyncManager.extractErrorMessage(response?.errorBody(), SyncManager.syncTypeFull)
                false
            }
        } catch (e: Exception) {
            val errorCode = SyncErrorCode.DATA_DOWNLOAD_API.code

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
            listOf(tableName),
            workInfo.compression,
            SyncManager.syncTypeFull

        )
    }

    fun getHeaderParameters(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["locationId"] = config.locationIds[0].toString()
        // The header is added only after the server has named a next partition.
        if (partitionIndex.isNotEmpty())
            headers["partitionIndex"] = partitionIndex
        // Config and auth headers are merged last and override the fixed keys if they repeat them.
        headers.putAll(config.headerParameters)
        val authParam = SyncManager.syncListener.authHeaders
        headers.putAll(authParam)
        return headers
    }
}
