/*
 * Switches between a progress bar and a no-history text on a dialog view according to a loading
 * flag. After an update, at most one of the two is visible. The handler keeps the view it was
 * given and looks both widgets up again on every call.
 */
package addtreatment

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.form.setViewVisibility
import org.daldanex.ncd.anm.staging.R

internal class LoadingVisibilityHandler(parentView: View?) {
    private val view: View?

    init {
        this.view = parentView
    }

    /**
     * A null flag counts as not loading. If the view or the progress bar is missing, the call
     * returns without changing anything.
     */
    fun updateProgress(loading: Boolean?) {
        if (view == null) return
        val progressBar = view.findViewById<ProgressBar?>(R.id.progress)
        if (progressBar == null) return

        val visibility: Int
        if (loading == true) {
            view.findViewById<TextView>(R.id.tvNoHistoryFound).setVisibility(View.GONE)
            visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.tvNoHistoryFound).setVisibility(View.VISIBLE)
            visibility = View.GONE
        }

        progressBar.setViewVisibility(visibility)
    }
}
