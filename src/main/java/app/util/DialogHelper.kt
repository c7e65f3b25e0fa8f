package app.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R

/**
 * The app's pop-ups: a layout (generic_pop_up, progress_bar_alert_dialog) shown over
 * MainActivity with the message in its cphm_gen_message_value text. The dialog is shown and
 * returned; the caller then sets its title, icon and buttons. It does not close on back or an
 * outside touch, only through its buttons.
 */
object DialogHelper {

    @JvmField
    val instance: DialogHelper = this

    @JvmField
    val builder: DialogBuilder = DialogBuilder()

    @JvmStatic
    fun create(message: String, layout: Int, isButtonVisible: Boolean): Dialog =
        builder.build(message, layout, isButtonVisible)

    @JvmStatic
    fun showDialog(message: String, layout: Int, isButtonVisible: Boolean): Dialog =
        builder.build(message, layout, isButtonVisible)

    fun createDialog(message: String, layout: Int, isButtonVisible: Boolean): Dialog =
        builder.build(message, layout, isButtonVisible)

    fun showPopup(message: String, layout: Int, isButtonVisible: Boolean): Dialog =
        builder.build(message, layout, isButtonVisible)

    class DialogBuilder {

        /** isButtonVisible true also shows the layout's cancel button; false leaves the layout's own choice. */
        fun build(message: String, layout: Int, isButtonVisible: Boolean): Dialog {
            val dialog = Dialog(MainActivity.getInstance2())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(layout)
            dialog.setCancelable(false)
            dialog.findViewById<TextView>(R.id.cphm_gen_message_value)?.text = message
            if (isButtonVisible) {
                dialog.findViewById<View>(R.id.button_cancel)?.visibility = View.VISIBLE
            }
            dialog.show()
            return dialog
        }

        fun createDialog(message: String, layout: Int, isButtonVisible: Boolean): Dialog =
            build(message, layout, isButtonVisible)

        fun createMessagePopup(message: String, layout: Int, isButtonVisible: Boolean): Dialog =
            build(message, layout, isButtonVisible)

        /** Shows the dialog at widthRatio of the screen's width. */
        fun show(context: Context, dialog: Dialog, widthRatio: Float): Dialog {
            val width = (context.resources.displayMetrics.widthPixels * widthRatio).toInt()
            dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.show()
            return dialog
        }
    }
}
