/*
 * Runs the full-table sync against a StubServer over HTTP in three calls under
 * /tab-cphc/sync-conductor/: initiate, isready and download. The local call helper adds the same
 * Date and hmac Authorization headers to each call and posts JSON only when a body is given. The
 * isready reply must be READY and supplies the folderSignature that the download body echoes back,
 * together with the same syncIdentifier s1. The download body goes to unzipToMap, and the
 * resulting table files are checked by name, row count and subcenter column.
 */
package app.export

import com.google.gson.JsonParser
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.StubServer

/**
 * The first login's full-table download: what the back end prepares for the user's subcenter
 * comes out of the app's own zip reader as one "|"-separated table file per table asked for,
 * a header of column names and then the subcenter's rows only.
 */
class FullTableDownloadTest {

    @Test
    fun downloadReadsAsTheSubcentersTableFiles() {
        // Port 0 is passed, so every request builds its address from server.url() rather than a
        // fixed port.
        val server = StubServer.start(0, Paths.get("stubs/server/seed.json"))
        try {
            val http = OkHttpClient()
            val json = "application/json".toMediaType()
            // The pattern has no zone field, so " GMT" is appended by hand; Locale.ENGLISH keeps
            // day and month names in English whatever the JVM locale is.
            val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date()) + " GMT"
            // A null body leaves the request a GET; the extra header pairs are added after Date
            // and Authorization.
            fun call(path: String, body: String?, vararg headers: Pair<String, String>) =
                http.newCall(Request.Builder().url(server.url() + "/tab-cphc/sync-conductor/" + path)
                    .header("Date", date)
                    .header("Authorization", "hmac username=\"29-700001\", algorithm=\"hmac-sha256\", headers=\"date\", signature=\"s\"")
                    .apply { headers.forEach { header(it.first, it.second) } }
                    .apply { if (body != null) post(body.toRequestBody(json)) }
                    .build()).execute()

            // Only the response is closed; the initiate reply itself is not inspected.
            call("fts/initiate", """{"compression":true,"forceSync":false,"locationIds":[5001],"syncIdentifier":"s1","syncType":1,"userId":"29-700001"}""").close()
            // On this GET, syncIdentifier travels as a header, matching the s1 sent in initiate.
            val ready = JsonParser.parseString(call("fts/isready", null, "syncIdentifier" to "s1").body!!.string()).asJsonObject
            assertEquals("READY", ready["status"].asString)
            val download = call("fts/download",
                """{"userId":"29-700001","folderSignature":"${ready["folderSignature"].asString}","syncIdentifier":"s1","tables":["village","lc_user"],"compression":true,"syncType":1}""")

            val tables = unzipToMap(download.body)
            assertEquals(setOf("village.csv", "lc_user.csv"), tables.keys)
            val villages = tables.getValue("village.csv").trim().split("\n")
            // Four lines: the header plus three village rows.
            assertEquals(4, villages.size)
            // The column is found by name in the header, so the check does not depend on column
            // order.
            val subcenter = villages[0].split("|").indexOf("subcenter_id")
            assertTrue(villages.drop(1).all { it.split("|")[subcenter] == "5001" })
            assertTrue(tables.getValue("lc_user.csv").contains("29-700002"))
        } finally {
            // Stopped in finally so a failed assertion still shuts the stub down.
            server.stop()
        }
    }
}
