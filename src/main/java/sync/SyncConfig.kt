/*
 * Bundles what sync setup needs: Android context and lifecycle owner, server base URL with
 * headers, user name and location ids, an SQLCipher database handle, an optional Retrofit instance
 * and build details. The constructor is private, so instances come only from Builder, which takes
 * every value up front and passes each unchanged to SyncConfig in build.
 */
package sync

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import net.sqlcipher.database.SQLiteDatabase
import retrofit2.Retrofit

/**
 * Simple object to hold Sync initialization parameters
 */
class SyncConfig private constructor(
    val context: Context,
    val lifecycleOwner: LifecycleOwner,
    val baseUrl: String,
    val headerParameters: Map<String, String>,
    val userName: String,
    val locationIds: List<Long>,
    val dbInstance: SQLiteDatabase,
    val retrofitInstance: Retrofit?,
    val versionCode: String,
    val buildConfigFlavor: String
) {
    /**
     * Every value is required here, and only retrofitInstance may be null; the builder adds no
     * defaults or checks.
     */
    class Builder(
        private val context: Context,
        private val lifecycleOwner: LifecycleOwner,
        private val baseUrl: String,
        private val headerParameters: Map<String, String>,
        private val userName: String,
        private val locationIds: List<Long>,
        private val dbInstance: SQLiteDatabase,
        private val retrofitInstance: Retrofit?,
        private val versionCode: String,
        private val buildConfigFlavor: String
    ) {
        /**
         * Each call returns a new SyncConfig holding the same stored values.
         */
        fun build() = SyncConfig(
            context,
            lifecycleOwner,
            baseUrl,
            headerParameters,
            userName,
            locationIds,
            dbInstance,
            retrofitInstance,
            versionCode,
            buildConfigFlavor
        )
    }
}
