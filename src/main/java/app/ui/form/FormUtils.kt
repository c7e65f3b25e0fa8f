/*
 * Helpers for Android form screens: recursive enabling, spinner callbacks, required-field markers,
 * error highlighting, and a rule for which prescription edits are allowed. The file-level JvmName
 * exposes these top-level functions to Java as static methods of FormUtils.
 */
@file:JvmName("FormUtils")

package app.ui.form

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed

/**
 * Walks the view tree depth-first, so disabling a layout also disables every nested input.
 */
fun setEnabledRecursive(view: View, enabled: Boolean) {
    view.isEnabled = enabled
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            setEnabledRecursive(child, enabled)
        }
    }
}

/**
 * Wraps the two-method listener so callers only supply the position; clearing the selection does
 * nothing.
 */
fun Spinner.setOnItemSelected(action: (Int) -> Unit) {
    this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            action(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}

/**
 * Returns true when medicines were only added for enabled conditions, or when the list is
 * unchanged in the compared fields.
 */
fun isMedicineChangeAllowed(
    initialList: List<Medicine>,
    finalList: List<Medicine>,
    dbEnabled: Boolean,
    htEnabled: Boolean
): Boolean {
    if (finalList.size > initialList.size) {
        val newMedicines = ArrayList(finalList)
        // removeAll uses Medicine's equals, so an edited existing entry also counts as new.
        // Example: initial [A], final [A, B] where B is "Diabetes" and dbEnabled is false gives
        // false.
        newMedicines.removeAll(initialList.toSet())
        for (medicine in newMedicines) {
            if ((medicine.conditn == "Diabetes" && !dbEnabled) || (medicine.conditn == "Hypertension" && !htEnabled)) {
                return false
            }
        }
    } else if (finalList.size == initialList.size) {
            // Equal lengths compare entries by position, ignoring case. Reordering, or changing
            // condition, name, frequency, duration or instructions, is rejected; date and quantity
            // are not compared.
            for (i in initialList.indices) {
                if (!initialList[i].conditn.equals(finalList[i].conditn, true) ||
                    !initialList[i].name.equals(finalList[i].name, true) ||
                    !initialList[i].freq.equals(finalList[i].freq, true) ||
                    !initialList[i].duratn.equals(finalList[i].duratn, true) ||
                    !initialList[i].spInst.equals(finalList[i].spInst, true)){
                    return false
                }
            }
        } else {
            // A shorter final list means a removal, which is always rejected.
            return false
        }
    return true
}
fun markRequired(textView: TextView, required: Boolean) {
    // Reads the current text, so a second call appends a second asterisk; the asterisk is red only
    // when required.
    val text = SpannableStringBuilder(textView.text.toString() + "*")
    if (required) {
        text.setSpan(
            ForegroundColorSpan(Color.RED),
            text.length - 1,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    textView.text = text
}

fun showError(view: View, error: String) {
    // The message goes to a toast rather than the view itself, so it works for any view type.
    Toast.makeText(MainActivity.getInstance2(), error, Toast.LENGTH_SHORT).show()
    view.setBackgroundResource(R.drawable.textfield_selector_error)
    view.requestFocus()
}

fun showEditTextError(view: EditText, error: String) {
    view.error = error
    view.requestFocus()
    view.setBackgroundResource(R.drawable.textfield_selector_error)
}

/**
 * toString() turns any null source field into the text "null", not an empty string.
 */
fun MedicinesPrescribed.toMedicine(): Medicine {
    return Medicine(
        date = this.date.toString(),
        conditn = this.conditn.toString(),
        name = this.name.toString(),
        freq = this.freq.toString(),
        duratn = this.duratn.toString(),
        quan = this.quan,
        spInst = this.spInst.toString(),
        medicineSourceType = this.medicineSourceType,
        lastUpdatedBy = this.lastUpdatedBy.toString(),
        lastUpdatedFacility = this.lastUpdatedFacility.toString()
    )
}
/**
 * Takes View.VISIBLE, INVISIBLE or GONE.
 */
fun View.setViewVisibility(visibility: Int) {
    this.visibility = visibility
}
