/*
 * Acts as one process-wide holder for the sync agent's shared state: the two listeners, the
 * SharedPreferences store and a cached Retrofit API service. The getters that take a syncType
 * choose a branch by comparing it with syncTypeFull, so any other value, including
 * syncTypeIncremental, takes the incremental path. Full-sync work details are kept in preferences
 * as Gson JSON; incremental details are kept as a HashMap's toString text and read back through
 * parseKeyValueString. Errors are reported by writing a code into Settings2.year and a message
 * into Settings2.label. While preferences is null, saves are dropped and reads return empty
 * defaults.
 */
package sync.agent

import android.content.SharedPreferences
import android.util.Base64
import arrow.core.Either
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.result.AppError
import app.result.Settings2
import java.io.ByteArrayOutputStream
import net.sqlcipher.database.SQLiteDatabase
import sync.api.HttpClientFactory
import sync.api.SyncConductorApi
import okhttp3.ResponseBody
import org.daldanex.ncd.sync_agent.models.ErrorResponse
import org.daldanex.ncd.sync_agent.models.WorkInformation
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sync.IncrementalSyncListener
import sync.SyncListener
import sync.SyncConfig as SyncStatus

object SyncManager {

    val syncTypeFull = 1L
    val syncTypeIncremental = 3L
    lateinit var incrementalSyncListener: IncrementalSyncListener
    var preferences: SharedPreferences? = null
    lateinit var syncListener: SyncListener
    var syncInProgress = false
    /**
     * Set by the first getApiService call and returned unchanged by every later call.
     */
    private var apiService: SyncConductorApi? = null
    var syncCompleted: Boolean = false
        private set

    private fun createRetrofit(
        retrofitInstance: Retrofit?,
        buildConfigFlavor: String,
        baseUrl: String
    ): Retrofit {
        // A Retrofit passed in by the caller is returned as is, so buildConfigFlavor and baseUrl
        // are then ignored.
        retrofitInstance?.let { return it }
        val gson = GsonBuilder().setLenient().create()
        // The scalars converter is added before Gson. Retrofit tries converters in order, so
        // String and primitive bodies go to the scalars converter and all other types go to the
        // lenient Gson converter.
        return Retrofit.Builder()
            .client(HttpClientFactory.createHttpClient(buildConfigFlavor))
            .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
            .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson)).baseUrl(baseUrl).build()
    }

    /**
     * For a full sync the id comes from the JSON work info. Otherwise, pushPull equal to exactly
     * "push" selects the push key, and any other value selects the pull key. A missing map entry
     * comes back as the text "null" through toString.
     */
    fun getWebsocketSessionId2(syncType: Long, pushPull: String): String {
        return if (syncType == syncTypeFull)
            getWorkInformation().websocketSessionId.toString()
        else if (pushPull == "push")
            getIncrementalWorkInformation().get(PreferenceKey.PUSH_WEBSOCKET_SESSION_ID.label)
                .toString()
        else
            getIncrementalWorkInformation().get(PreferenceKey.PULL_WEBSOCKET_SESSION_ID.label)
                .toString()
    }


    fun setError(errorCode: String, errorMessage: String) {
        Settings2.year = errorCode
        Settings2.label = errorMessage
    }

    /**
     * Clears the message and restores "2000", the same fallback code that extractErrorMessage
     * writes when no status is parsed.
     */
    fun resetErrorState() {
        Settings2.label = ""
        Settings2.year = "2000"
    }


    /**
     * Reads the body once, because string() consumes it, and returns the message to show while
     * also storing a code in Settings2.year. Settings2.label is set only when the body is null.
     * Example: the body {"status":500,"message":"Timeout"} with syncType 3 stores "500_3" and
     * returns "Timeout".
     */
    fun extractErrorMessage(errorBody: ResponseBody?, syncType: Long): String {
        var message = "Server didn't respond"

        if (errorBody != null) {
            try {

                val errorResponse = Gson().fromJson(
                    errorBody.string(),
                    ErrorResponse::class.java
                )
                // A missing status falls back to "2000", giving for example "2000_3".
                Settings2.year =
                    "${errorResponse?.status ?: "2000"}_" + syncType
                Settings2.year.toString()

                message = errorResponse?.message ?: "Server didn't respond"
            } catch (e: Exception) {
                // Any failure while reading or parsing the body ends here, including a body that
                // is not JSON.
                Settings2.year = "2095_$syncType"
                message = "EXCEPTION_WHILE_PARSING_ERROR_RESPONSE"
            }

        } else {
            setError("2000_$syncType", "Server didn't respond")

        }
        return message
    }

    fun buildErrorKey(
        errorCode: String,
        syncType: Long,
        tableDetails: String,
        pageNumber: String,
        bucketNumber: String
    ): String {
        // Joins the five parts with underscores: ("500", 3, "users", "2", "1") gives
        // "500_3_users_2_1". Empty parts still keep their underscores.
        return "${errorCode}_${syncType}_${tableDetails}_${pageNumber}_${bucketNumber}"
    }

    // Reads back a map stored in its toString() form, e.g. "{a=1, b=2}"
    private fun parseKeyValueString(syncIdentifier: String?): HashMap<String, Any?> {
        val myMap: HashMap<String, Any?> = HashMap<String, Any?>()
        // Values come back as Strings with braces stripped; a pair with no "=" is skipped.
        val pairs = syncIdentifier?.split(Regex(", (?=[^=, ]+=)"))
        // The split happens only at a comma-space followed by a key and "=". So "{a=1, b=x, y,
        // c=3}" gives a→"1", b→"x, y" and c→"3".
        pairs?.forEach { pair ->
            val keyValue = pair.replace("{", "").replace("}", "").split("=", limit = 2)
            if (keyValue.size < 2) return@forEach
            myMap[keyValue[0]] = keyValue[1]
        }

        return myMap
    }

    /**
     * Casts the listener returned by getListener to the type that syncType implies. Both listeners
     * are lateinit, so calling this before the matching one is assigned throws.
     */
    fun getSyncStatus(syncType: Long): SyncStatus {

        return if (syncType == syncTypeFull) {
            (getListener(syncType) as SyncListener).getConfig()
        } else {
            (getListener(syncType) as IncrementalSyncListener).getConfig()
        }
    }

    /**
     * Pads a single digit with a leading zero: 7 gives "07", while 12 stays "12".
     */
    fun formatTwoDigits(number: Int): String {
        return if (number < 10) {
            "0$number"
        } else {
            number.toString()
        }
    }

    /**
     * Sets locked to '0' on the row whose id matches loggedInUser, then to '1' on every other row.
     * Any exception is caught and recorded in Settings2 as code 2092 together with its message.
     */
    fun updateUserLockStatus(
        loggedInUser: String?,
        dbInstance: SQLiteDatabase
    ) {
        try {
            dbInstance.execSQL("update lc_user set locked = '0' where id=?", arrayOf(loggedInUser))
            dbInstance.execSQL("update lc_user set locked = '1' where id<>?", arrayOf(loggedInUser))

        } catch (e: Exception) {
            e.printStackTrace()
            Settings2.year = "2092"
            Settings2.label = e.message.toString()
        }
    }

    /**
     * The full-sync path reads syncListener directly instead of going through getListener; both
     * paths return that listener's getAll map.
     */
    fun getSyncParams(syncType: Long): Map<String, String> {
        return if (syncType == syncTypeFull) {
            (syncListener).getAll()
        } else {
            (getListener(syncType) as IncrementalSyncListener).getAll()
        }
    }

    /**
     * Same split as getWebsocketSessionId2: the JSON work info for a full sync, otherwise the
     * SYNC_IDENTIFIER entry of the incremental map, where a missing entry becomes "null".
     */
    fun getSyncIdentifier2(syncType: Long): String {
        return if (syncType == syncTypeFull)
            getWorkInformation().syncIdentifier.toString()
        else
            getIncrementalWorkInformation().get(PreferenceKey.SYNC_IDENTIFIER.label).toString()
    }

    /**
     * Stored as Gson JSON so that getWorkInformation can read it back.
     */
    fun saveWorkInformation(workInformation: WorkInformation) {
        var workerInfo = Gson().toJson(workInformation)
        preferences?.let { PreferenceHelper.saveWorkInfo(it, workerInfo) }
    }

    fun getWorkInformation(): WorkInformation {
        var workInformation = Gson().fromJson(
            preferences?.let { PreferenceHelper.getWorkInfo(it) },
            WorkInformation::class.java
        )
        // When preferences is null or nothing is stored, Gson returns null, and a fresh default
        // WorkInformation is returned instead.
        workInformation?.let { return workInformation }
        return WorkInformation().apply { }
    }

    /**
     * Stored in HashMap toString form, such as "{a=1, b=2}". parseKeyValueString turns this back
     * into a map, but all its values come back as Strings.
     */
    fun saveIncrementalWorkInformation(incrementalWorkInformation: HashMap<String, Any?>) {
        var workerInfo = incrementalWorkInformation.toString()
        preferences?.let { PreferenceHelper.saveIncrementalWorkInfo(it, workerInfo) }
    }

    fun getIncrementalWorkInformation(): HashMap<String, Any?> {
        var workInformation = preferences?.let { PreferenceHelper.getIncrementalWorkInfo(it) }
        // An empty stored string counts as no data and yields an empty map.
        workInformation?.let { if (it.length > 0) return parseKeyValueString(it) }
        return HashMap<String, Any?>()
    }

    private fun getListener(syncType: Long): Any? {
        return if (syncType == syncTypeFull) syncListener else incrementalSyncListener
    }

    /**
     * Returns the cached service if one exists. Only the first call builds it, so arguments passed
     * to later calls have no effect.
     */
    fun getApiService(
        retrofitInstance: Retrofit?,
        buildConfigFlavor: String,
        baseUrl: String
    ): SyncConductorApi {
        return apiService ?: createRetrofit(retrofitInstance, buildConfigFlavor, baseUrl).create(
            SyncConductorApi::class.java
        )
            .also { apiService = it }
    }

    /**
     * Takes bytes already written to the stream and Base64-encodes them with NO_WRAP, producing
     * one line with no breaks. Any thrown error becomes a DataPreparationException tagged with the
     * Base64 conversion code and stage label.
     */
    fun zipCsvsToBase64(byteArrayOutputStream: ByteArrayOutputStream): Either<AppError, String> =
        Either.catch {
            val byteArray = byteArrayOutputStream.toByteArray()
            "zipCSVs: byteArray " + byteArray.contentToString()
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        }.mapLeft { throwable ->
            AppError.DataPreparationException(
                SyncErrorCode.BASE_64_CONVERSION.code,
                SyncStage.BASE_64_CONVERSION.label,
                throwable.message
            )
        }

    fun logLongString(str: String?) {
        if (str != null) {
            val size = 1000
            // Walks the string in 1000-character slices: a length of 2500 gives [0,1000),
            // [1000,2000) and [2000,2500). When the length is an exact multiple of 1000, the last
            // slice is empty.
            for (i in 0..str.length / size) {
                val start = i * size
                var end = (i + 1) * size
                if (end > str.length) {
                    end = str.length
                }
                "zipped data long string " + str.substring(start, end)
            }
        }
    }
}
