/*
 * Turns sync error codes into titled error dialogs, shows a progress dialog during sync, and
 * records sync lifecycle flags in shared preferences, taking every string, color and context from
 * MainActivity.getInstance(). showSyncError picks a title and message from the code's leading
 * digit and then its exact value, and always ends in showErrorDialog. showErrorDialog builds its
 * dialog once and rebinds the views on each call. showProgress must run before updateProgress,
 * because it fills the view fields that updateProgress dereferences with !!. updateSyncStatus runs
 * separately from the dialogs and only writes preference keys for the event it receives.
 */
package app.sync4

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import app.util.DialogHelper
import app.util.SessionUtils

/**
 * Each instance owns at most one error dialog and one progress dialog, so separate instances do
 * not share them.
 */
class SyncDialogManager() {
    /**
     * Built lazily by the first showErrorDialog call and never set back to null, so every later
     * call reuses it.
     */
    private var errorDialog: Dialog? = null
    /**
     * Set by showProgress and cleared by dismissProgress, so null means no progress dialog is
     * currently held.
     */
    private var progressDialog: Dialog? = null
    /**
     * These three views are looked up from the progress dialog in showProgress and stay null until
     * it has run.
     */
    private var progressBar: ProgressBar? = null
    private var messageView: TextView? = null
    private var progressTextView: TextView? = null
    /**
     * Used only by the OK listener for action type 3, to check the push queue limit and possibly
     * show the sync popup.
     */
    private val warnings = IncrementalSyncUtils()


    /**
     * For example, "1007" gives server_error with parallel_threshold_reach_exception, and an
     * unlisted "1999" falls to contact_admin. "2000", an empty string or any code starting with
     * another digit reaches the outer else branch and shows server_application_error.
     */
    fun showSyncError(errorCode: String, desiredActionType: Int) {
        when {
            errorCode.startsWith("1") -> {
                when (errorCode) {
                    "1000" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.default_server_error),errorCode,desiredActionType)
                    "1001" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.user_not_eligible_exception),errorCode,desiredActionType)
                    "1002" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.app_version_not_supported),errorCode,desiredActionType)
                    "1003" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.call_to_security_service_failed),errorCode,desiredActionType)
                    "1004" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.error_occurred_server),errorCode,desiredActionType)
                    "1005" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.default_server_error),errorCode,desiredActionType)
                    "1006" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.error_occurred_server),errorCode,desiredActionType)
                    "1007" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.parallel_threshold_reach_exception),errorCode,desiredActionType)
                    "1008" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.invalid_sync_identifier),errorCode,desiredActionType)
                    "1009" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.user_not_found_exception),errorCode,desiredActionType)
                    "1010" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.io_exception),errorCode,desiredActionType)
                    "1030" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.data_mismatch_error_occurred_please_contact_the_administrator),errorCode,desiredActionType)
                    "1035" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.exception_occurred_during_data_insertion_please_contact_the_administrator),errorCode,desiredActionType)
                    "1031" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error), MainActivity.getInstance().getString(R.string.unable_to_parse_the_data_during_sync_please_contact_the_administrator),errorCode,desiredActionType)
                    "1037", "1038", "1039" -> return showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error), MainActivity.getInstance().resources.getString(R.string.an_unexpected_error_occurred_please_try_again),errorCode,desiredActionType)
                    else -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.contact_admin),errorCode,desiredActionType)
                }
            }

            // && binds tighter than ||, so this reads as (starts with "2" and is not "2000") or
            // starts with "3". An unlisted "3000" therefore gets application_error with
            // error_occurred_application, and "2094" is the only case titled sync_status.
            errorCode.startsWith("2") && errorCode != "2000" || errorCode.startsWith("3")-> {
                when (errorCode) {
                    "2094" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.sync_status)
                        , MainActivity.getInstance().resources.getString(R.string.server_busy),errorCode,desiredActionType)
                    "3031" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error),MainActivity.getInstance().resources.getString(R.string.error_occured_during_pull),errorCode,desiredActionType)
                    "2096" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.server_error),MainActivity.getInstance().resources.getString(R.string.default_server_error),errorCode,desiredActionType)
                    "2095" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error)
                        , MainActivity.getInstance().resources.getString(R.string.an_unexpected_error_occurred_please_try_again),errorCode,desiredActionType)
                    "3091" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error), MainActivity.getInstance().getString(R.string.unexpected_error_occurred),errorCode,desiredActionType)
                    "3092" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error), MainActivity.getInstance().resources.getString(R.string.sync_interrupted),errorCode,desiredActionType)
                    "3021", "3022", "3023", "3024", "3025" -> return showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error),
                        MainActivity.getInstance().resources.getString(
                            R.string.internal_application_error_please_contact_the_administrator
                        ),errorCode,desiredActionType)
                    "3011", "3012", "3013" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error),
                        MainActivity.getInstance().resources.getString(R.string.exception_while_preparing_the_data),errorCode,desiredActionType)
                    "3001", "3002", "3003" -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error),
                        MainActivity.getInstance().resources.getString(R.string.api_exception),errorCode,desiredActionType)
                    else -> return  showErrorDialog(MainActivity.getInstance().resources.getString(R.string.application_error),
                        MainActivity.getInstance().resources.getString(R.string.error_occurred_application),errorCode,desiredActionType)
                }
            }
            else -> return  showErrorDialog(
                MainActivity.getInstance().resources.getString(R.string.server_application_error), MainActivity.getInstance().resources.getString(
                    R.string.error_occurred_server_application
                ),errorCode,desiredActionType)
        }

    }

    /**
     * Only "3093" produces a toast. Every other code, including those that showSyncError handles,
     * does nothing here.
     */
    fun showErrorToast(errorCode: String) {
        when (errorCode) {
            "3093" -> {
                Toast.makeText(
                    MainActivity.getInstance(),
                    MainActivity.getInstance().resources.getString(R.string.an_unexpected_error_occurred),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Requires showProgress to have run first, otherwise the !! dereferences throw. The same
     * progress value sets the bar and fills the progress_percentage format, so 45 is written both
     * as the bar position and as that string's argument.
     */
    fun updateProgress(progressMessage: String, progress: Int) {

        messageView!!.text = progressMessage
        progressTextView!!.text = MainActivity.getInstance().resources
            .getString(R.string.progress_percentage, progress)
        progressBar!!.progress = progress!!

    }

    /**
     * Compares the given value with the SyncEvents constants, and a value matching none of them
     * writes nothing. A failure only clears someProcessRunning, so syncStatus keeps the false that
     * the start or push-success branch wrote.
     */
    fun updateSyncStatus(syncStatus: String) {
        //Store the sync status values in shared preferences
        if (syncStatus == SyncEvents.START_EVENT) {
            //sync started
            SessionUtils.putBooleanPreference("someProcessRunning", true)
            // Marking syncStatus false at start means an interrupted sync never leaves a stale
            // success flag behind.
            SessionUtils.putBooleanPreference("syncStatus", false)
            SessionUtils.putStringPreference("lastSyncTime", System.currentTimeMillis().toString())
        } else if (syncStatus == SyncEvents.PUSH_SUCCESS_EVENT) {
            //push success
            SessionUtils.putStringPreference("syncStartTime", System.currentTimeMillis().toString())
            // The push-success branch records syncStartTime here, not in the start branch, and
            // still leaves syncStatus false until full success.
            SessionUtils.putBooleanPreference("syncStatus", false)
            SessionUtils.putStringPreference("lastSyncTime", System.currentTimeMillis().toString())

        } else if (syncStatus == SyncEvents.SUCCESS_EVENT) {
            //sync full success
            SessionUtils.putStringPreference(
                "lastSyncSuccessTime",
                System.currentTimeMillis().toString()
            )

            // Full success clears the running flag, sets both status flags and clears
            // isFirstTimeRegn. It also zeroes warning_count, the same key that the error dialog's
            // OK listener may reset.
            SessionUtils.putBooleanPreference("someProcessRunning", false)
            SessionUtils.putBooleanPreference("syncStatus", true)
            SessionUtils.putBooleanPreference("syncStatusLogin", true)
            SessionUtils.putBooleanPreference("isFirstTimeRegn", false)
            SessionUtils.putStringPreference("lastSyncTime", System.currentTimeMillis().toString())
            SessionUtils.putIntPreference("warning_count", 0)

        } else if (syncStatus == SyncEvents.FAILURE_EVENT) {
            //sync failure

            SessionUtils.putBooleanPreference("someProcessRunning", false)
        }
    }

    /**
     * Does nothing when no dialog is held. Nulling the reference lets the next showProgress assign
     * a fresh one, and the three view fields are left as they were.
     */
    fun dismissProgress(){
            progressDialog?.let {dialog->
                dialog.dismiss()
                progressDialog=null
            }
    }

    fun showErrorDialog(title: String, message: String, errorCode: String, desiredActionType: Int) {
        // The dialog is built once and reused across calls. The title, message, icon, error code
        // and OK listener are set again on every call.
        if(errorDialog==null)
            // The message passed to build only affects this first construction. Later calls depend
            // on the explicit text assignment to the message view below.
            errorDialog=DialogHelper.builder.build(
                message = message,
                layout = R.layout.generic_pop_up,
                isButtonVisible = false
            )

        val errorIcon = errorDialog!!.findViewById<ImageView>(R.id.error_icon)
        val tvTitle = errorDialog!!.findViewById<TextView>(R.id.cphm_gen_title)
        val errorCodeTV = errorDialog!!.findViewById<TextView>(R.id.error_code)
        // This lookup uses a safe call, so a layout without that view skips the message silently.
        // The icon, title and code lookups are used directly, so those views must exist in
        // generic_pop_up.
        errorDialog!!.findViewById<TextView?>(R.id.cphm_gen_message_value)?.text = message
        errorIcon.visibility = View.VISIBLE
        tvTitle.visibility = View.VISIBLE
        // The code view is shown for a non-empty code and hidden for an empty one.
        if (errorCode!!.isNotEmpty())
            errorCodeTV.visibility = View.VISIBLE
        else
            errorCodeTV.visibility = View.GONE
        // Icon, title color and visibility are reset on every call because the same dialog
        // instance is shared by all errors.
        errorIcon.setImageResource(R.drawable.error_icon)
        tvTitle.setTextColor(
            MainActivity.getInstance().resources.getColor(
                R.color.generic_title,
                null
            )
        )
        tvTitle.text = title
        // The code text is formatted from the error_code label and the raw code, and it is set
        // even when the view was just hidden for an empty code.
        errorCodeTV.text = MainActivity.getInstance().resources.getString(
            R.string.error_code_msg,
            MainActivity.getInstance().getString(R.string.error_code),
            errorCode
        )

        // Only the OK button stays visible, so it is the single path that triggers the action-type
        // handling.
        val cancelButton = errorDialog!!.findViewById<View>(R.id.button_cancel)
        cancelButton.visibility = View.GONE
        val okButton = errorDialog!!.findViewById<View>(R.id.button_ok)
        // A new listener replaces the old one on each call, so it captures this call's
        // desiredActionType. It dismisses the dialog before any preference work.
        okButton.setOnClickListener { view ->
            errorDialog!!.dismiss()
            // Action type 3: reset the warning count unless the push queue is over its limit
            if(desiredActionType == 3){
                if (!warnings.isPushQueueOverLimit()) {
                    SessionUtils.putIntPreference(
                        "warning_count",
                        0
                    )
                }
                // Runs for every action-type-3 dismissal, whether or not the warning count was
                // reset above.
                warnings.checkAndShowSyncPopup()
            }
        }
        // show is called on every invocation, including when the reused dialog was already
        // visible, so its content is simply rebound.
        errorDialog!!.show()

    }

    /**
     * Each call builds and shows a new dialog and assigns it to progressDialog, then repopulates
     * the view fields from it.
     */
    fun showProgress(){

        progressDialog=DialogHelper.builder.show(
            MainActivity.getInstance().applicationContext,
            DialogHelper.builder.build(
                message = MainActivity.getInstance().resources.getString(R.string.please_wait),
                layout = R.layout.progress_bar_alert_dialog,
                isButtonVisible = false
            )
            ,0.7f
        )
        // Safe calls leave these fields null if no dialog was returned, and updateProgress would
        // then fail on its !! dereferences.
        progressBar = progressDialog?.findViewById<ProgressBar>(R.id.progressbar)
        messageView = progressDialog?.findViewById<TextView>(R.id.cphm_gen_message_value)
        progressTextView = progressDialog?.findViewById(R.id.progress_text_view)
    }
}
