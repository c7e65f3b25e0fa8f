/*
 * Packs the changed rows of the tables into one in-memory zip. collectTableFiles starts from the
 * DAO's push-table map and exports each requested table to a CSV temp file. exportZipBytes then
 * streams each file into its own entry. Any Left short-circuits the either block as an AppError,
 * and a zipping failure carries the data-zipping code and stage.
 */
package app.export

import android.os.Build
import app.result.AppError
import app.sync6.ChangeMarkerDao
import arrow.core.Either
import arrow.core.left
import arrow.core.nonFatalOrThrow
import arrow.core.raise.either
import arrow.core.right
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import sync.agent.SyncErrorCode
import sync.agent.SyncStage

fun exportZipBytes(sd: ChangeMarkerDao, tableNames: List<String>) : Either<AppError, ByteArrayOutputStream> =
    either {
        val outputStream = ByteArrayOutputStream()
        // The constructor that takes a charset exists only from API 24 (N).
        val zipOutputStream = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
                ZipOutputStream(outputStream, StandardCharsets.UTF_8)
            else -> ZipOutputStream(outputStream)
        }
        // Tables mapped to a null file are skipped, and each entry is named after its temp file,
        // which is deleted once written.
        collectTableFiles(sd, tableNames).bind()
            .forEach { (_, file) ->
                file?.apply {
                    // delete runs before bind, so the temp file is removed even when writing the
                    // entry failed.
                    writeCsvEntry(this, zipOutputStream, ZipEntry(name)).also { delete() }.bind()
                }
            }
        // Closing writes the zip central directory; before this the buffer does not hold a
        // complete archive.
        zipOutputStream.close()
        outputStream
    }

private fun writeCsvEntry(csvFile: File, zipOutputStream: ZipOutputStream, zipEntry: ZipEntry): Either<AppError, Unit> {
    return try {
        // Files.newInputStream and toPath need API 26 (O), so older devices read through
        // FileInputStream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            zipOutputStream.putNextEntry(zipEntry)
            FileInputStream(csvFile).use { inputStream ->
                val buffer = ByteArray(1024)
                var len: Int
                // read returns -1 at end of file, and a read of 0 simply writes nothing.
                while (inputStream.read(buffer).also { len = it } >= 0) {
                    zipOutputStream.write(buffer, 0, len)
                }
            }
            zipOutputStream.closeEntry()
        } else Files.newInputStream(csvFile.toPath()).use { inputStream ->
            zipOutputStream.putNextEntry(zipEntry)
            val buffer = ByteArray(1024)
            var len: Int
            while (inputStream.read(buffer).also { len = it } >= 0) {
                zipOutputStream.write(buffer, 0, len)
            }
            zipOutputStream.closeEntry()
        }
        Unit.right()
    } catch (e: Throwable) {
        e.nonFatalOrThrow().left()
    }.mapLeft{
        AppError.DataPreparationException(SyncErrorCode.DATA_ZIPPING.code,
            exceptionDuring = SyncStage.DATA_ZIPPING.label, exceptionMessage = it.message)
    }
}

fun collectTableFiles(sd: ChangeMarkerDao, tableNames: List<String>): Either<AppError, LinkedHashMap<String, File?>> =
    either {
        // Push tables that are not in tableNames keep the file the DAO mapped, and a null file is
        // skipped when zipping.
        val tablesFiles = sd.getPushTables().bind()
        for (table in tableNames) {
            val file = exportTableToCsv(
                table, sd.queryChangedRows(table).bind()
            ).bind()
            tablesFiles[table] = file
        }
        tablesFiles
    }
