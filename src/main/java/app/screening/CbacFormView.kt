/*
 * Builds the CBAC form view and ties loading its risk assessment to window attachment. Loading
 * starts at once on the main thread, is cancelled on detach and restarts on reattach.
 */
package app.screening

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.help.PatientLandingFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.daldanex.ncd.anm.staging.R

class CbacFormView (private val context: Context){


    fun createRootView() :View{
        // Throws ClassCastException if the context is not an Activity.
        val inflater: LayoutInflater = (context as Activity).layoutInflater
        val view = inflater.inflate(R.layout.fragment_cbac_form, null)
        // This is read only once, so any reload uses the same individual.
        val individualData = PatientLandingFragment.getInstance().currentIndividual

        val scope = CoroutineScope(Dispatchers.Main)
        var job = scope.launch {
            CbacForm.loadRiskAssessment(view,individualData,context,0)
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Only a load interrupted by detaching counts as cancelled. A job that finished
                // before detach stays uncancelled, so the form is not reloaded.
                if (job.isCancelled) {
                    job = scope.launch {
                        CbacForm.loadRiskAssessment(view,individualData,context,0)
                    }
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                job.cancel()
            }
        })
        return view
    }
}
