/*
 * Makes the fragment's uploaded-files text view visible; nothing here hides it again.
 */
package addtreatment

import android.view.View

fun AddTreatmentFragment.showUploadText()
{
    textViewFilesUploaded.visibility = View.VISIBLE
}
