package app.util

import android.content.Context
import java.io.File

fun Context.cacheDir(): File = cacheDir
fun Context.externalFilesDir(): File? = getExternalFilesDir(null)
