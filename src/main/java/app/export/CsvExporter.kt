/*
 * Dumps every remaining row of a SQLCipher cursor into a pipe-separated temp file, with the column
 * names as the first row. It returns the file, or a DataPreparationException tagged with the CSV
 * generation code and stage. The cursor is closed in finally, whether writing succeeds or not.
 */
package app.export

import android.util.Base64
import app.result.AppError
import arrow.core.Either
import arrow.core.left
import arrow.core.nonFatalOrThrow
import arrow.core.right
import com.opencsv.CSVWriter
import com.opencsv.ICSVWriter
import java.io.File
import java.io.FileWriter
import net.sqlcipher.Cursor
import sync.agent.SyncErrorCode
import sync.agent.SyncStage

fun exportTableToCsv(table: String, dataCursor: Cursor) : Either<AppError, File> {
    return try {
        // createTempFile adds a random part and the default .tmp suffix to the prefix, so the file
        // is not named exactly table.csv.
        val file = File.createTempFile("$table.csv", null)

        // With no quote character and a NUL escape character, fields are written exactly as they
        // are, with no quoting or escaping.
        val csvWriter = CSVWriter(
            FileWriter(file), '|', ICSVWriter.NO_QUOTE_CHARACTER, '\u0000',
            ICSVWriter.DEFAULT_LINE_END
        )

        try {
            // Write the column headings (Names of the columns)
            csvWriter.writeNext(dataCursor.columnNames)
            StringBuilder().append("onClick: cols written ").append(table)

            while (dataCursor.moveToNext()) {
                val arrStrVals: MutableList<String> = mutableListOf()
                for (i in 0 until dataCursor.columnNames.size) {
                    // Blobs become Base64 with NO_WRAP, so each value stays on one line; a SQL
                    // NULL in either branch becomes the literal [NULL].
                    when (Cursor.FIELD_TYPE_BLOB) {
                        dataCursor.getType(i) -> {
                            when (val data: ByteArray? = dataCursor.getBlob(i)) {
                                null -> arrStrVals.add("[NULL]")
                                else -> {
                                    val imageBase64 =
                                        Base64.encodeToString(data, Base64.NO_WRAP)
                                    arrStrVals.add(imageBase64)
                                }
                            }
                        }

                        else -> {
                            when (dataCursor.getString(i)) {
                                null -> arrStrVals.add("[NULL]")
                                else -> arrStrVals.add(dataCursor.getString(i))
                            }
                        }
                    }
                }
                StringBuilder().append("generateCSV: arrStr ").append(arrStrVals)
                csvWriter.writeNext(arrStrVals.toTypedArray())
            }
        } finally {
            csvWriter.close()
        }
        file.right()
    } catch (thrown: Throwable) {
        // nonFatalOrThrow rethrows fatal errors, and any other throwable becomes a Left that
        // mapLeft turns into the AppError below.
        thrown.nonFatalOrThrow().left()
    } finally {
        dataCursor.close()
    }.mapLeft {
        AppError.DataPreparationException(SyncErrorCode.CSV_GENERATION.code,
            exceptionDuring = SyncStage.CSV_GENERATION.label, exceptionMessage = it.message)
    }
}
