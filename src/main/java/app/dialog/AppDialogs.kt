/*
 * Builds and shows two dialogs: a confirmation with two buttons, and a portrait-or-landscape
 * chooser. Each one reports its outcome as a string through a StringCallback. The confirmation
 * reports the app's localized ok or cancel text, and the chooser reports a fixed English word, so
 * callers compare against those values rather than the button labels. The chooser takes its size
 * from the MainActivity display and its preselected button from the "anm_mobile" session
 * preference.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import app.callback.StringCallback
import app.util.SessionUtils

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R

class AppDialogs {
    fun showConfirmDialog(context: Context?, header : String, positiveButtonMessage: String, negativeButtonMessage: String, callback: StringCallback?) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(header)
        builder.setPositiveButton(positiveButtonMessage) { dialog, which ->
            dialog.dismiss()
            // The callback receives the localized R.string.ok text, not positiveButtonMessage, so
            // callers can compare results whatever the button wording is.
            context?.resources?.getString(R.string.ok)?.let { callback?.onResult(it) }
        }
        builder.setNegativeButton(negativeButtonMessage
        ) { dialog, which ->
            dialog.dismiss()
            context?.resources?.getString(R.string.cancel)?.let { callback?.onResult(it) }
        }
        builder.show()
    }

    fun showOrientationDialog(context: Context?, header: String, callbackString: StringCallback?) {
        val dialog = context?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.action_orientation_dialog)
        dialog?.setCancelable(false)
        // The size is 80% of the MainActivity display in each direction, e.g. a 1080-pixel-wide
        // screen gives 864 pixels; the passed context plays no part in this.
        val dialogWidth = MainActivity.getInstance2().resources.displayMetrics.widthPixels * 0.8
        val dialogHeight = MainActivity.getInstance2().resources.displayMetrics.heightPixels * 0.8
        // The !! asserts throw NullPointerException when context is null, because dialog is then
        // null.
        dialog!!.window!!.setLayout(dialogWidth.toInt(), dialogHeight.toInt())
        val txtDialogTitle = dialog.findViewById<TextView>(R.id.txt_action_title)
        txtDialogTitle.text = header
        val btnOK = dialog.findViewById<Button>(R.id.button_action_ok)
        val btnCancel = dialog.findViewById<Button>(R.id.button_action_cancel)
        val rdOrientation = dialog.findViewById<RadioGroup>(R.id.rg_choose_orientation)
        var selection = ""
        // A true anm_mobile preference preselects portrait; otherwise landscape is preselected.
        if(SessionUtils.getBooleanPreference("anm_mobile")) {
            rdOrientation.check(R.id.rd_action_portrait)
        } else {
            rdOrientation.check(R.id.rd_action_landscape)
        }
        rdOrientation.setOnCheckedChangeListener { group, checkedId ->
            if(checkedId == R.id.rd_action_landscape) {
                selection = "Landscape"
            } else
            if(checkedId == R.id.rd_action_portrait) {
                selection = "Portrait"
            } else {
                selection = ""
            }
        }
        btnOK.setOnClickListener {
            dialog.dismiss()
            callbackString?.onResult(selection)
        }
        // Cancel only dismisses: no callback runs, and setCancelable(false) means the back key
        // cannot close the dialog either.
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
