/*
 * Shows a message box that cannot be cancelled and closes only through its single OK button. With
 * a null context, nothing is shown.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import org.daldanex.ncd.anm.staging.R

object MessageDialogs {
    fun showMessage(context: Context?, message: String) {
        val alertDialogBuilder = context?.let { AlertDialog.Builder(it) }
        alertDialogBuilder?.setMessage(message)?.setCancelable(false)
            ?.setPositiveButton(context?.resources?.getString(R.string.ok)) { dialog, which ->
                cancelDialog(
                    dialog,
                    which
                )
            }
        val alertDialog = alertDialogBuilder?.create()
        alertDialog?.show()
    }

    /**
     * Cancels rather than dismisses, which would also notify any cancel listener; none is set
     * here.
     */
    private fun cancelDialog(dialog: DialogInterface, position: Int) {
        dialog.cancel()
    }
}
