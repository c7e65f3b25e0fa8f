/*
 * Decides when to urge the user to sync and shows that prompt. isSyncPopupDue measures time from
 * the later of the last successful sync and the last popup, and uses the change_marker row count
 * against the configured maxSize and maxDays. showSyncPopup increments a stored warning counter
 * and stamps the popup time, which restarts that clock. Once the counter passes maxWarn, the
 * cancel button is hidden. The sync button dismisses the dialog and triggers a sync.
 */
package app.sync4

import android.app.Dialog
import android.database.Cursor
import android.view.View
import android.widget.Button
import app.help.LandingFragment
import app.util.ConfigApiManager
import app.util.DialogHelper
import app.util.SessionUtils
import java.sql.SQLException
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R

class IncrementalSyncUtils {
    private val tag = "IncrementalSyncUtils"

    private fun showSyncPopup() {
        // The counter is incremented before the check below and is not reset here, so with maxWarn
        // 3 the fourth popup hides cancel.
        val warning_count = SessionUtils.getPreferenceForInteger(SessionUtils.WARNING_COUNT) + 1
        SessionUtils.putIntPreference(SessionUtils.WARNING_COUNT, warning_count)
        // Saving this time makes isSyncPopupDue count from now and not from the last sync.
        SessionUtils.putStringPreference(
            "lastSyncPopupTime",
            System.currentTimeMillis().toString()
        )
        val dialog = DialogHelper.showDialog(
            MainActivity.getInstance().getString(R.string.max_queue_limit_reached_message),
            R.layout.generic_pop_up,
            false
        )
        val cancelBtn = dialog.findViewById<Button>(R.id.button_cancel)
        // Once the warning limit is exceeded the popup can no longer be dismissed without syncing
        if (SessionUtils.getPreferenceForInteger(SessionUtils.WARNING_COUNT) >
            ConfigApiManager.loadConfigResponse().threshold.maxWarn
        ) {
            cancelBtn.setVisibility(View.GONE)
        }
        val syncNowBtn = dialog.findViewById<Button>(R.id.button_ok)
        syncNowBtn.setText(
            MainActivity.getInstance().getResources().getString(R.string.sync_now)
        )
        cancelBtn.setOnClickListener(View.OnClickListener { v: View? -> dismissDialog(dialog, v) })
        dialog.findViewById<Button>(R.id.button_ok)
            .setOnClickListener(View.OnClickListener { v: View? -> dismissAndSync(dialog, v) })
    }

    private fun dismissDialog(dialog: Dialog, view: View?) {
        dialog.dismiss()
    }

    private fun dismissAndSync(dialog: Dialog, view: View?) {
        dialog.dismiss()
        LandingFragment().triggerSync("T")
    }

    private fun getPushQueueSize(): Int {
        var size = 0
        try {
            val sqLiteDatabase = MainActivity.getInstance()
                .getDatabaseHelper().getdbInstance()

            // count(*) yields one row, so the loop just reads that single value. Any exception
            // leaves size at 0, so the queue then counts as under the limit.
            var c: Cursor = sqLiteDatabase.query(
                "change_marker",
                arrayOf("count(*)"),
                null,
                null,
                null,
                null,
                null,
                null
            );
            if (c.moveToFirst()) {
                do {
                    size = c.getInt(0)
                } while (c.moveToNext());
            }
            c.close();

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

    fun checkAndShowSyncPopup() {
        if (isSyncPopupDue()) {
            showSyncPopup()
        }
    }

    fun isSyncPopupDue(): Boolean {
        val lastSyncSuccessTime =
            SessionUtils.getLongPreference("lastSyncSuccessTime")
        val lastPopupTime = SessionUtils.getLongPreference("lastSyncPopupTime")
        // Taking the later time keeps a recently shown popup from reappearing straight away.
        val last = maxOf(lastSyncSuccessTime, lastPopupTime)
        val current = System.currentTimeMillis()
        val maxDays: Int =
            ConfigApiManager.loadConfigResponse().threshold.maxDays

        // With maxDays 7, an over-limit queue re-prompts after more than 86,400,000 ms (one day).
        // Otherwise the wait is 604,800,000 ms. Both comparisons are strict.
        return (isPushQueueOverLimit() && current - last > (1L * 24 * 60 * 60 * 1000)) ||
                (current - last > maxDays * (24 * 60 * 60 * 1000L))
    }

    fun clearUpdatedIndividualSyncs() {
        try {
            MainActivity.getInstance()
                .getDatabaseHelper()
                .updatedIndividualSyncIntegerRuntimeExceptionDao
                .deleteBuilder()
                .delete()
        } catch (e: SQLException) {
            // Rethrows the checked SQLException as unchecked, so callers need no handler.
            throw RuntimeException(e)
        }
    }

    fun isPushQueueOverLimit(): Boolean {
        val configResponse = ConfigApiManager.loadConfigResponse()
        // The comparison is strict, so a queue exactly equal to maxSize is not over the limit.
        // Each call reloads the config and queries the database again.
        val isPushQueueOverLimit = configResponse.threshold.maxSize < getPushQueueSize()
        return isPushQueueOverLimit
    }
}
