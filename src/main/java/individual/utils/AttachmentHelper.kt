/*
 * Groups helpers that work on the Intent returned with an attachment, plus one database query. The
 * attachment methods go through the ContentResolver to read the data Uri's content for Base64
 * encoding, or to read the display name and size the provider reports. getMedicineNames instead
 * runs raw SQL on the database reached through MainActivity, filtered by the district's state.
 */
package individual.utils

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64

import app.util.AppHelper

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.medicine_general

import java.io.ByteArrayOutputStream

class AttachmentHelper {
    /**
     * Reads the whole content behind the uri into memory, copying through a 1024-byte buffer until
     * read returns -1, then closes the stream.
     */
    private fun readUriBytes(uri: Uri?, context: Context): ByteArray {
        val iBytes = uri?.let { context.contentResolver.openInputStream(uri) }
        val bytesBufferOutputStream = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int? = 0
        while (run {
                    len = iBytes?.read(buffer)
                    len
                } != -1) {
            // Only the len bytes filled by this read are written, so a short final chunk adds no
            // leftover bytes from the previous read.
            len?.let { bytesBufferOutputStream.write(buffer, 0, it) }
        }
        iBytes?.close()
        return bytesBufferOutputStream.toByteArray()
    }

    /**
     * The content type is matched by exact string, or by its "image/" prefix for an image. For any
     * other type, the initial 1024-byte array is encoded unchanged. NO_WRAP yields a single line
     * without line breaks.
     */
    fun encodeAttachment(context: Context, returnIntent: Intent?): String {
        var bytes1 = ByteArray(1024)
        val uri: Uri? = returnIntent?.data
        val type = uri?.let { context.contentResolver.getType(it) }
        run {
            // Kotlin's equals on a nullable String is null-safe, so a null type matches no branch
            // and the initial array is encoded.
            if (type.equals("application/pdf") ||
                    type.equals("application/msword") ||
                    type.equals("text/plain")
            )
                bytes1 = readUriBytes(uri, context)
            else if (type?.startsWith("image/") == true)
                bytes1 = readUriBytes(uri, context)
        }
        return Base64.encodeToString(bytes1, Base64.NO_WRAP)
    }

    /**
     * Keeps medicines whose state_id equals the current district's state id, is 0, or is NULL. One
     * medicine_general object is reused for every row, and each name is added to the list in
     * cursor order.
     */
    fun getMedicineNames(): ArrayList<String> {
        val medicines = arrayListOf<String>()
        val medicineGeneral = medicine_general()
        val selectsql =
                "Select medicine_name from medicine_general where state_id = " + AppHelper.getDistrict().state_id.id + " OR state_id = 0 OR state_id IS NULL"
        val getMedNames = MainActivity.getInstance2().getDatabaseHelper().getdbInstance()
                .rawQuery(selectsql, null)
        getMedNames.run {
            if (moveToFirst()) {
                do {
                    medicineGeneral.medicine_name = getString(getColumnIndex("medicine_name"))
                    medicines.add(medicineGeneral.medicine_name)
                } while (moveToNext())
            }
        }
        getMedNames?.close()

        return medicines
    }

    /**
     * Only content-scheme Intents are handled. The result is the provider's DISPLAY_NAME from the
     * first row, and any exception is swallowed, so the caller gets null.
     */
    fun getFileName(mContext: Context, data: Intent?): String? {
        var result: String? = null
        try {
            if (data?.scheme.equals("content")) {
                val cursor: Cursor? =
                        data?.data?.let { mContext.contentResolver.query(it, null, null, null, null

                        , null) }
                cursor.use { c ->
                    if (c != null && c.moveToFirst()) {
                        val nameIndex: Int = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        result = c.getString(nameIndex)
                    }
                }
                // Falls back to the text after the last '/' in the uri path, e.g.
                // "/docs/report.pdf" gives lastIndexOf 5 and substring(6) "report.pdf".
                if (result == null) {
                    val index: Int? =
                            data?.data?.path?.lastIndexOf('/')
                    if (index != -1) {
                        result = data?.data?.path?.substring((index ?: -1) + 1)
                    }
                }
            }

        } catch (e: Exception) {
        }
        return result

    }

    fun getFileSizeKb(
            mContext: Context, data: Intent?
    ): Int {
        var result = 0
        if (data?.scheme.equals("content")) {
            val cursor: Cursor? =
                    data?.data?.let { mContext.contentResolver.query(it, null, null, null, null, null) }
            cursor.use { c ->
                if (c != null && c.moveToFirst()) {
                    val fileSizeIndex: Int = c.getColumnIndex(OpenableColumns.SIZE)
                    result = c.getInt(fileSizeIndex)
                }
            }
        }
        // Integer division in kilobytes: 1536 bytes gives 1 and anything under 1024 gives 0. A
        // non-content scheme or an empty cursor also gives 0.
        return result / (1024)
    }
}
