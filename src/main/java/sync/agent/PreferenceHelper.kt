package sync.agent

import android.content.SharedPreferences

/**
 * Keeps the sync agent's state in the preferences SyncManager holds, under the WorkInfoKey keys.
 */
object PreferenceHelper {

    fun saveWorkInfo(preferences: SharedPreferences, workInfo: String) {
        preferences.edit().putString(WorkInfoKey.WORK_INFO.label, workInfo).apply()
    }

    fun getWorkInfo(preferences: SharedPreferences): String? =
        preferences.getString(WorkInfoKey.WORK_INFO.label, null)

    fun saveIncrementalWorkInfo(preferences: SharedPreferences, workInfo: String) {
        preferences.edit().putString(WorkInfoKey.INCREMENTAL_WORK_INFO.label, workInfo).apply()
    }

    fun getIncrementalWorkInfo(preferences: SharedPreferences): String? =
        preferences.getString(WorkInfoKey.INCREMENTAL_WORK_INFO.label, null)

    /**
     * The last-updated time the server gave when the data was prepared; the incremental pull asks
     * for changes after it.
     */
    fun saveLastUpdatedTime(preferences: SharedPreferences, lastUpdatedTime: String) {
        preferences.edit().putString(WorkInfoKey.LAST_UPDATED_TIME.label, lastUpdatedTime).apply()
    }

    fun getLastUpdatedTime(preferences: SharedPreferences): String? =
        preferences.getString(WorkInfoKey.LAST_UPDATED_TIME.label, null)
}
