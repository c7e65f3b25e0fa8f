/*
 * newInstance stores the follow-up id, contact id and title as arguments. onCreateDialog puts a
 * date picker above a reason field; on OK it formats the picked date as yyyy-MM-dd and passes it,
 * with the typed reason and the stored ids, to the target fragment.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import org.daldanex.ncd.anm.staging.R
import java.util.Locale

/**
 * Asks for the date and reason of a work plan follow-up and hands them, with the follow-up and
 * contact ids it was opened for, to its target fragment (a Listener).
 */
class FollowUpDialog : DialogFragment() {

    interface Listener {
        fun onDateAndReasonSelected(selectedDate: String, selectedText: String, followupId: String?, contactId: String?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when the dialog was not made through newInstance.
        val args = requireArguments()
        val context = requireContext()
        val datePicker = DatePicker(context)
        val reasonText = EditText(context)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(datePicker)
        layout.addView(reasonText)
        // DatePicker months run from 0, hence month + 1: month index 2 with day 5 becomes
        // "-03-05", and Locale.ENGLISH keeps the digits ASCII. If no target fragment is set, or it
        // does not implement Listener, OK just closes the dialog and delivers nothing.
        return AlertDialog.Builder(context)
            .setTitle(args.getString(TITLE))
            .setView(layout)
            .setPositiveButton(R.string.ok) { _, _ ->
                val date = String.format(Locale.ENGLISH, "%04d-%02d-%02d",
                    datePicker.year, datePicker.month + 1, datePicker.dayOfMonth)
                (targetFragment as? Listener)?.onDateAndReasonSelected(
                    date, reasonText.text.toString(), args.getString(FOLLOWUP_ID), args.getString(CONTACT_ID))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        private const val FOLLOWUP_ID = "followup_id"
        private const val CONTACT_ID = "contact_id"
        private const val TITLE = "title"

        @JvmStatic
        fun newInstance(followupId: String?, contactId: String?, title: String?): FollowUpDialog {
            val dialog = FollowUpDialog()
            val args = Bundle()
            args.putString(FOLLOWUP_ID, followupId)
            args.putString(CONTACT_ID, contactId)
            args.putString(TITLE, title)
            dialog.arguments = args
            return dialog
        }
    }
}
