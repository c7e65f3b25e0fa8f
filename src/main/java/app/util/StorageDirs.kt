package app.util

import android.content.Context
import java.io.File

fun Context.cacheDir(): File = cacheDir
fun Context.externalFilesDir(): File? = getExternalFilesDir(null)

/** Scratch copies (decrypted files for a viewer); the app's cache directory. */
val Context.tempDir: File get() = cacheDir

/** Downloaded help videos, audio and PDFs: the app's external files directory, else its files directory. */
val Context.mediaDir: File get() = getExternalFilesDir(null) ?: filesDir

val Context.downloadDir: File get() = mediaDir

val Context.storageDir: File get() = mediaDir
