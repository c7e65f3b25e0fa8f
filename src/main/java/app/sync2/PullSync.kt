/*
 * Handles the pull side of a sync. extractTables unpacks a zipped response body in which each
 * entry holds one table's pipe-separated rows. It returns an insertion-ordered map from table name
 * to rows, and any failure becomes an UnzipException tagged with the UNZIP stage. The store
 * methods write a fresh pull identifier or websocket session through SyncReporter. checkTableState
 * classifies a table by the sync direction that SyncDataWriter reports.
 */
package app.sync2

import app.result.AppError
import app.sync6.SyncDataWriter
import arrow.core.Either
import arrow.core.raise.either
import okhttp3.ResponseBody
import retrofit2.Response
import sync.agent.PreferenceKey
import sync.agent.SyncManager
import sync.agent.SyncStage
import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class PullSync {
    private val reporter = SyncReporter()
    private val syncer = run {
        val listener = SyncManager.incrementalSyncListener
        SyncDataWriter(listener.syncConfig.dbInstance, SyncManager.syncTypeIncremental)
    }

    fun extractTables(response: Response<*>?): Either<AppError, LinkedHashMap<String, MutableList<MutableList<String>>>> =
        Either.catch {
            val dataZip = LinkedHashMap<String, MutableList<MutableList<String>>>()
            // A null response or a body that is not a ResponseBody throws here, and Either.catch
            // turns that into an UnzipException.
            val inputStream = (response?.body() as ResponseBody).byteStream()
            val zipInputStream = ZipInputStream(inputStream.buffered())
            zipInputStream.use { _ ->
            var zipEntry = ZipEntry("")
            // nextEntry returns null after the last entry, which ends the loop. zipEntry keeps the
            // last non-null entry.
            while (zipInputStream.nextEntry.also { zipEntry = it ?: zipEntry } != null) {
                // The name is cut at its first dot: "orders.csv" gives "orders" and "a.b.csv"
                // gives "a". Entries sharing that prefix overwrite each other in dataZip.
                val tableName = zipEntry.name.split(".")[0]

                "extractData: table name $tableName"

                val zipBuffer = ByteArray(4096)
                val tableDataList = mutableListOf<MutableList<String>>()
                var arr = ByteArray(0)
                var len: Int
                // read returns -1 at the end of the current entry, not the whole archive. A
                // 10000-byte entry is read in chunks of 4096, 4096 and 1808 bytes.
                while (zipInputStream.read(zipBuffer).also { len = it } != -1) {
                    arr = arr + zipBuffer.copyOfRange(0, len)
                }

                val dataInputStream = ByteArrayInputStream(arr)
                // Pipe-separated rows without quote or escape characters
                val format = CSVParserBuilder().withSeparator('|').withEscapeChar('\u0000').withQuoteChar('\u0000').build()
                // readAll yields one String array per row, copied into mutable lists. An empty
                // entry maps to an empty list.
                CSVReaderBuilder(InputStreamReader(dataInputStream)).withCSVParser(format).build().use { reader ->
                    val line = reader.readAll()
                    line.forEach {
                        tableDataList.add(it.toMutableList())
                    }
                }
                dataZip[tableName] = tableDataList
                zipInputStream.closeEntry()

                tableDataList.size
            }

            zipInputStream.close()
            }
            dataZip
        }.mapLeft {
            AppError.UnzipException(
                SyncStage.UNZIP.label,
                it.message
            )
        }

    fun storePullId() {
        val pullId = HashMap<String, Any?>()
        pullId[PreferenceKey.PULL_IDENTIFIER.label] = UUID.randomUUID().toString()
        reporter.storeValues(pullId)
    }

    fun checkTableState(tableName: String): Either<AppError, String> = either {
        // Only the exact text "push+pull" counts as incremental data, and "pull" gives "meta
        // data". A lookup error propagates through bind.
        if (syncer.getSyncDirection(tableName).bind() == "push+pull") {
            "incremental data"
        } else {
            "meta data"
        }
    }

    fun storePullSession(session: String?) {
        val sessionId = HashMap<String, Any?>()

        // A null session is stored as an empty string.
        sessionId[PreferenceKey.PULL_WEBSOCKET_SESSION_ID.label] = session ?: ""

        reporter.storeValues(sessionId)
    }
}
