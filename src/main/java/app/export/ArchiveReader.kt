/*
 * Decompresses HTTP response bodies into text. A zip archive becomes a map from entry name to
 * UTF-8 content, and a single gzip stream becomes one string. On most failures both functions log
 * the stack trace, set Settings2.year to a fixed value and Settings2.label to the exception
 * message, and return whatever was read so far. Both close the response body in finally.
 */
package app.export

import app.result.Settings2
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import okhttp3.ResponseBody

fun unzipToMap(zippedData: ResponseBody?): Map<String, String> {
    val map = HashMap<String, String>()
    if (zippedData != null) {
        try {
            val zipInputStream = ZipInputStream(BufferedInputStream(zippedData.byteStream()))
            var zipEntry = ZipEntry("")
            var entry: ZipEntry?
            val buff = ByteArray(1024)
            // Entries are read in archive order, and a later entry with a duplicate name
            // overwrites the earlier one in the map.
            while (zipInputStream.nextEntry.also { entry = it } != null) {
                entry?.let {
                    zipEntry = it
                }
                val outputStream = ByteArrayOutputStream()
                val tableName = zipEntry.name
                var remainingByte: Int

                // Here read returns -1 at the end of the current entry, not of the archive, so
                // each entry's bytes are gathered separately.
                while (zipInputStream.read(buff).also { remainingByte = it } != -1) {
                    outputStream.write(buff, 0, remainingByte)
                }
                val data = outputStream.toByteArray()
                map[tableName] = String(data, StandardCharsets.UTF_8)

                zipInputStream.closeEntry()
            }
            zipInputStream.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Settings2.year = "2093"
            Settings2.label = ex.message.toString()
        } finally {
            zippedData.close()
        }
    }
    return map
}

fun unzipToString(zippedData: ResponseBody?): String {

    val outputStream = ByteArrayOutputStream()
    var zipInputStream: GZIPInputStream? = null
    try {
        val inputStream = zippedData?.byteStream()
        zipInputStream = GZIPInputStream(inputStream)
        val buff = ByteArray(1024)
        var size: Int
        while (zipInputStream.read(buff).also { size = it } > 0) {
            outputStream.write(buff, 0, size)
        }
    } catch (ex: EOFException) {
        StringBuilder().append("unzipData: EOFException ").append(ex.message)
        return ""
    } catch (ex: Exception) {
        ex.printStackTrace()
        Settings2.year = "2093"
        Settings2.label = ex.message.toString()
    } finally {
        zipInputStream?.close()
        zippedData?.close()
    }
    val data = outputStream.toByteArray()
    return String(data, StandardCharsets.UTF_8)
}
