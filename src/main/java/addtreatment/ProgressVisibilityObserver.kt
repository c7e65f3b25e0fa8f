/*
 * Callback taking a Boolean: true shows the progress bar found in the view, and false sets it GONE
 * so it gives up its layout space.
 */
package addtreatment

import android.view.View
import android.widget.ProgressBar
import app.resources.ResourceIds

class ProgressVisibilityObserver (private val view: View): (Boolean) -> Unit{
    override fun invoke(isShown: Boolean) {
        if (isShown) view.findViewById<ProgressBar>(ResourceIds.progressbar).visibility = View.VISIBLE
        else view.findViewById<ProgressBar>(ResourceIds.progressbar).visibility = View.GONE
    }
}
