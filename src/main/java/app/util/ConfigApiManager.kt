/*
 * Decides from the saved config response whether local sync data must be wiped and re-synced, then
 * either asks the user or acts directly. initialize stores the database handle, reads the control
 * flags and posts the matching dialog or action to MainActivity's UI thread. While fts_enforced is
 * set, a yes/no prompt is shown until the stored decline count reaches thresholdForConsent; after
 * that, an OK-only prompt forces the wipe. Each launch method shows one shared spinner, clears
 * preferences and tables on an IO coroutine, then hides the spinner and navigates to destination
 * 0.
 */
package app.util

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.gson.Gson
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.model.ConfigAPIResponse

object ConfigApiManager {

    enum class SyncTrigger {
        LOGIN_SCREEN,
        LOGIN_SCREEN_FIRST_TIME,
        LANDING_SCREEN,
        HOME_FRAGMENT,
        SYNC_DATA_WORKER,
        FIX_TRANSACTION
    }

    /**
     * Set by initialize and used by the table queries and deletes; while it is null those calls do
     * nothing and the name lists come back empty.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Shares the object lock with the table helpers while storing the handle; it only posts
     * dialogs to the UI thread and shows nothing itself.
     */
    @Synchronized
    fun initialize(db: SQLiteDatabase) {
        database = db
        // Requires a saved CONFIG_API_RESPONSE, because loadConfigResponse throws when none is
        // stored.
        val config = loadConfigResponse()
        val ftsEnforced = config.controlFlags.fts_enforced
        val regRequired = config.controlFlags.registration_required
        val vTheshold = config.controlFlags.thresholdForConsent
        if (ftsEnforced) {
            if (regRequired) {
                val threshholdUsedFtsRegKey = "configAPIDeclineThresholdUsedFtsAndReg"
                val thresholdUsed: Int = SessionUtils.getIntPreference(threshholdUsedFtsRegKey)
                // Example: with thresholdForConsent 3 and two earlier declines, 2 < 3 shows the
                // yes/no prompt; a third decline makes the count 3, so the next call shows the
                // OK-only prompt.
                if (thresholdUsed < vTheshold) {
                    MainActivity.getInstance().runOnUiThread {
                        showFtsRegAlert()
                    }
                } else {
                    MainActivity.getInstance().runOnUiThread {
                        showFtsRegThresholdAlert()
                    }
                }
            } else {
                val threshholdUsedFtsNoRegKey = "configAPIDeclineThresholdUsedFtsNoReg"
                val thresholdUsed: Int = SessionUtils.getIntPreference(threshholdUsedFtsNoRegKey)
                if (thresholdUsed < vTheshold) {
                    MainActivity.getInstance().runOnUiThread {
                        showFtsNoRegAlert()
                    }
                } else {
                    MainActivity.getInstance().runOnUiThread {
                        showFtsNoRegThresholdAlert()
                    }
                }
            }
        } else {
            // Without fts_enforced, only registration_required leads to any work, and no prompt is
            // shown; with both flags false nothing happens.
            if (regRequired) {
                MainActivity.getInstance().runOnUiThread {
                    launchNotEnforcedRegSync()
                }
            }
        }
    }

    private fun showFtsRegAlert() {
        val title = MainActivity.getInstance().getString(R.string.alert)
        val message =
            MainActivity.getInstance().getString(R.string.auto_fts_clear_full_db_registration)
        val posBtnText = MainActivity.getInstance().getString(R.string.yes)
        val negBtnText = MainActivity.getInstance().getString(R.string.no)
        showAlertDialog(MainActivity.getInstance(), title, message, posBtnText, {
            launchFtsRegSync()
        }, negBtnText, {
            // Counts this decline under the same key that initialize compares with
            // thresholdForConsent; leaving with Back does not run this, so nothing is added.
            SessionUtils.putIntPreference(
                "configAPIDeclineThresholdUsedFtsAndReg",
                SessionUtils.getIntPreference("configAPIDeclineThresholdUsedFtsAndReg") + 1
            )
        })
    }

    private fun showFtsRegThresholdAlert() {
        val title = MainActivity.getInstance().getString(R.string.alert)
        val message =
            MainActivity.getInstance()
                .getString(R.string.auto_fts_clear_full_db_registration_threshold_reached)
        val posBtnText = MainActivity.getInstance().getString(R.string.ok)
        // Only a positive button is passed, so showAlertDialog makes the dialog non-cancelable and
        // the sync is the only way out.
        showAlertDialog(MainActivity.getInstance(), title, message, posBtnText, {
            launchFtsRegSync()
        }, null, {})
    }

    private fun showFtsNoRegAlert() {
        val title = MainActivity.getInstance().getString(R.string.alert)
        val message = MainActivity.getInstance().getString(R.string.auto_fts_clear_partial_db_fts)
        val posBtnText = MainActivity.getInstance().getString(R.string.yes)
        val negBtnText = MainActivity.getInstance().getString(R.string.no)
        showAlertDialog(MainActivity.getInstance(), title, message, posBtnText, {
            launchFtsNoRegSync()
        }, negBtnText, {
            // Same decline counting as showFtsRegAlert, under the key read by the no-registration
            // branch of initialize.
            SessionUtils.putIntPreference(
                "configAPIDeclineThresholdUsedFtsNoReg",
                SessionUtils.getIntPreference("configAPIDeclineThresholdUsedFtsNoReg") + 1
            )
        })
    }

    private fun showFtsNoRegThresholdAlert() {
        val title = MainActivity.getInstance().getString(R.string.alert)
        val message =
            MainActivity.getInstance().getString(R.string.auto_fts_clear_partial_db_fts_threshhold_reached)
        val posBtnText = MainActivity.getInstance().getString(R.string.ok)
        showAlertDialog(MainActivity.getInstance(), title, message, posBtnText, {
            launchFtsNoRegSync()
        }, null, {})
    }

    fun parseConfigResponse(json: String): ConfigAPIResponse {
        val jsonParser = Gson()
        val obj = jsonParser.fromJson(json, ConfigAPIResponse::class.java)
        // Falls back to a default-constructed response when Gson yields null; malformed JSON still
        // throws from fromJson.
        return obj ?: ConfigAPIResponse()
    }

    fun saveConfigResponse(json: String) {
        SessionUtils.putStringPreference("CONFIG_API_RESPONSE", json)
    }

    fun clearConfigResponse() {
        SessionUtils.removePreference("CONFIG_API_RESPONSE")
    }

    fun loadConfigResponse(): ConfigAPIResponse {
        val json = SessionUtils.getPreferenceForString("CONFIG_API_RESPONSE")
        // Throws a NullPointerException when no response is stored, including right after
        // clearConfigResponse.
        return parseConfigResponse(json!!)
    }

    fun showAlertDialog(
        context: Context,
        title: String,
        message: String,
        positiveBtnText: String,
        positiveBtnCallback: () -> Unit,
        negativeBtnText: String?,
        negativeBtnCallback: () -> Unit
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveBtnText) { dialog, which -> invokePositiveCallback(positiveBtnCallback, dialog, which)
            }

        // With a negative button the dialog stays cancelable, and cancelling by Back or an outside
        // touch runs neither callback.
        if (negativeBtnText != null) {
            builder.setNegativeButton(negativeBtnText) { dialog, which ->
                invokeNegativeCallback(negativeBtnCallback, dialog, which)
            }
        } else {
            // Without a negative button, Back and outside touches are blocked, so the positive
            // action must be chosen.
            builder.setCancelable(false)
        }

        builder.show()
    }

    // Function to invoke the positive callback
    private fun invokePositiveCallback(
        positiveBtnCallback: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        positiveBtnCallback.invoke()
    }

    // Function to invoke the negative callback
    private fun invokeNegativeCallback(
        negativeBtnCallback: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        negativeBtnCallback.invoke()
    }

    private fun launchNotEnforcedRegSync() {
        // Unlike the fts paths, keeps every table and credential: it only sets its flag and drops
        // cached entities before navigating.
        showProgressDialog()
        CoroutineScope(Dispatchers.IO).launch {
            SessionUtils.putBooleanPreference("CONFIG_API_FTS_NOT_ENFORCED_REG_REQD", true)
            AppHelper.clearCachedEntities()
            // UI work is posted back to the main thread because the coroutine runs on
            // Dispatchers.IO.
            MainActivity.getInstance().runOnUiThread {
                hideProgressDialog()
                MainActivity.getInstance().navigateTo(0, Bundle())
            }
        }
    }

    /**
     * Empties the sync tables and resets sync and search flags, but unlike launchFtsRegSync keeps
     * the stored PIN and password preferences and the cached entities.
     */
    private fun launchFtsNoRegSync() {
        showProgressDialog()
        CoroutineScope(Dispatchers.IO).launch {
            SessionUtils.putBooleanPreference("ftsSyncStatus", false)
            clearConfigResponse()
            SessionUtils.clearSyncStatus(MainActivity.getInstance())
            clearSyncTables()
            SessionUtils.putBooleanPreference("syncStatus", false)
            SessionUtils.putBooleanPreference("syncStatusLogin", false)
            SessionUtils.putBooleanPreference("isFirstTimeRegn", false)
            resetSearchFlags()
            SessionUtils.putBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_NOT_REQD", true)
            MainActivity.getInstance().runOnUiThread {
                hideProgressDialog()
                MainActivity.getInstance().navigateTo(0, Bundle())
            }
        }
    }

    private fun launchFtsRegSync() {
        showProgressDialog()
        CoroutineScope(Dispatchers.IO).launch {
            SessionUtils.putBooleanPreference("ftsSyncStatus", false)
            // Once the response is removed, a later loadConfigResponse throws until a new response
            // is saved.
            clearConfigResponse()
            SessionUtils.clearSyncStatus(MainActivity.getInstance())
            SessionUtils.putBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_REQD", true)
            SessionUtils.putBooleanPreference("syncStatus", false)
            SessionUtils.putBooleanPreference("syncStatusLogin", false)
            SessionUtils.putBooleanPreference("isFirstTimeRegn", false)
            clearSyncTables()
            // Steps beyond the no-registration path: credential preferences and cached entities
            // are also cleared.
            clearSyncPreferences()
            AppHelper.clearCachedEntities()
            MainActivity.getInstance().runOnUiThread {
                hideProgressDialog()
                MainActivity.getInstance().navigateTo(0, Bundle())
            }
        }
    }

    /**
     * Empties three groups of tables in turn: active full-refresh pull tables, push+pull tables
     * listed in sync_table_list, and FollowUpConstants.tableNames; each name is put into the SQL
     * text as read.
     */
    @Synchronized
    private fun clearSyncTables() {
        val pullTables = getPullTableNames()
        for (table in pullTables) {
            database?.rawExecSQL("DELETE FROM $table")
        }

        val incremental = getIncrementalTableNames()
        for (table in incremental) {
            database?.rawExecSQL("DELETE FROM $table")
        }

        for (table in FollowUpConstants.tableNames) {
            database?.rawExecSQL("DELETE FROM $table")
        }
    }

    /**
     * Created once and reused, since hideProgressDialog only hides it; later calls skip the
     * creation block and show the same instance.
     */
    private var progressDialog: ProgressDialog? = null
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog =
                ProgressDialog.show(
                    MainActivity.getInstance(),
                    null,
                    MainActivity.getInstance().resources.getString(R.string.please_wait)
                )
            // Non-cancelable, so the spinner cannot be dismissed while the IO work runs.
            progressDialog?.setCancelable(false)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }
        progressDialog?.show()
    }

    private fun hideProgressDialog() {
        progressDialog?.hide()
    }

    /**
     * Collects column 0 of each matching row; an empty result or a null database gives an empty
     * list, and the cursor is closed in both cases.
     */
    @Synchronized
    private fun getPullTableNames(): List<String> {
        val tablesList: MutableList<String> = ArrayList()
        val cursor: Cursor? =
            database?.rawQuery(
                "select table_name from sync_table_list where sync_direction ='pull' and " +
                        "sync_status = 'active' and sync_refresh_type='full'",
                null
            )
        // moveToFirst is false for an empty result, so the do-while never reads a missing row.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                tablesList.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return tablesList
    }

    @Synchronized
    private fun getIncrementalTableNames(): List<String> {
        val tablesList: MutableList<String> = ArrayList()
        // Matches only rows whose direction is exactly 'push+pull'; status and refresh type are
        // not filtered here.
        val cursor =
            database?.rawQuery(
                "select table_name from " + "SYNC_TABLE_LIST where SYNC_DIRECTION in ('push+pull')",
                null
            )
        if (cursor != null && cursor.moveToFirst()) {
            do {
                tablesList.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return tablesList
    }

    @Synchronized
    private fun clearSyncPreferences() {
        SessionUtils.putBooleanPreference("searchCacheLoaded", false)
        SessionUtils.putBooleanPreference("soundexLoaded", false)
        SessionUtils.removePreference("SCKey")
        SessionUtils.removePreference("userPin")
        SessionUtils.removePreference("userPassword")
        SessionUtils.removePreference("ivuserPin")
        SessionUtils.removePreference("ivuserPassword")
    }

    @Synchronized
    private fun resetSearchFlags() {
        SessionUtils.putBooleanPreference("searchCacheLoaded", false)
        SessionUtils.putBooleanPreference("soundexLoaded", false)
    }
}
