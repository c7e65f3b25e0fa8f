/*
 * Drives a RecyclerView of editable medicine rows, each bound to one Medicine from the list handed
 * in by setMedicines. Each row writes edits straight back into its Medicine through spinner
 * listeners and text watchers, so the list itself holds the form's state. addMedicine,
 * removeMedicine and removeMedicinesByCondition change that list and notify the view.
 * onCreateViewHolder stores the parent context in the adapter, and validateRows and the
 * instruction spinner in bind read it from there. validateRows reads the inflated row views rather
 * than the Medicine objects, and marks every field it rejects.
 */
package app.medication

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.resources.ResourceIds
import app.ui.form.setEnabledRecursive
import app.ui.form.setOnItemSelected
import app.util.AppHelper

import individual.utils.AttachmentHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.common.ormlite.FacilityType

class MedicineAdapter : RecyclerView.Adapter<MedicineAdapter.MedicineViewHolder>() {

    /**
     * Backing list, shared by reference with the caller of setMedicines; null until a list is set
     * or a row is added.
     */
    private var medicines: MutableList<Medicine>? = null
    /**
     * Added to each row's position so that row labels can continue numbering from rows shown
     * elsewhere.
     */
    private var rowOffset: Int = 0
    /**
     * Set only in onCreateViewHolder, so it stays null until the first row is inflated.
     */
    private var context: Context? = null
    /**
     * Position of the last row deleted through its delete button.
     */
    private var selectedPosition: Int = RecyclerView.NO_POSITION

    /**
     * Appends an empty Medicine and notifies its position. After the add the list holds at least
     * one item, so the index is size minus one, the new last row; for an empty list, the new row
     * is notified at index 0.
     */
    fun addMedicine() {
        if (medicines == null) {
            medicines = ArrayList<Medicine>()
        }
        medicines!!.add(Medicine())
        var index = medicines!!.size
        if (index > 0) {
            index--
        }
        notifyItemInserted(index)
    }

    /**
     * The list change and the notification use the same index, so the view's positions stay in
     * step with the list.
     */
    fun removeMedicine(index: Int) {
        medicines?.removeAt(index)
        notifyItemRemoved(index)
    }

    /**
     * Remove medicines based on unchecked diseases
     */
    fun removeMedicinesByCondition(diseaseUnchecked: String) {
        // The loop runs over the original list and removes only from a copy, so the list is never
        // changed while it is being iterated.
        if (medicines == null || medicines!!.size <= 0) return
        val medicines_copy = ArrayList(medicines!!)
        for (med in medicines!!) {
            // Only rows whose medicineSourceType is 0 are considered; rows of any other source
            // type are always kept.
            if (med.medicineSourceType != 0) continue
            val disease = med.conditn
            // conditn must be non-null here. A row goes if its condition contains the unchecked
            // name, or still starts with the "Select" placeholder.
            if (disease!!.contains(diseaseUnchecked) || disease.startsWith("Select")) {
                medicines_copy.remove(med)
            }
        }
        // The copy is written back into the same list object rather than replacing it, so the
        // caller's reference still sees the result.
        medicines!!.clear()
        medicines!!.addAll(medicines_copy)
        // Several positions may have changed at once, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    /**
     * Returns the text of the last error found across all rows, or an empty string when every row
     * passes. Each check overwrites the message, so only one message comes back even when many
     * fields fail. Each child must be a LinearLayout whose first child is a ConstraintLayout, or
     * the casts throw.
     */
    fun validateRows(viewGroup: ViewGroup): String {
        var message = ""
        for (i in 0..<viewGroup.childCount) {
            val dynamicView = viewGroup.getChildAt(i) as LinearLayout
            val viewGroupCL = dynamicView.getChildAt(0) as ConstraintLayout

            val mSpinnerCondition = viewGroupCL.findViewById<Spinner>(R.id.condition_spinner)
            val mAcMedicine = viewGroupCL.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete)
            val mEtDuration = viewGroupCL.findViewById<EditText>(R.id.duration_et)
            val mEtQuantity = viewGroupCL.findViewById<EditText>(R.id.quant_used_et)
            val mSpinnerFrequency = viewGroupCL.findViewById<Spinner>(R.id.freq_spinner)
            // Clears any error marks from an earlier run, so only the fields failing this run end
            // up marked.
            mSpinnerCondition.background = null
            mAcMedicine.background = null
            mEtDuration.background = null
            mEtQuantity.background = null
            mSpinnerFrequency.background = null

            // The condition spinner is checked only when shown; bind hides it and shows a fixed
            // label for conditions other than hypertension or diabetes.
            if (mSpinnerCondition.visibility == View.VISIBLE && mSpinnerCondition.selectedItemPosition == 0) {
                message = context?.resources?.getString(R.string.mandatory_data).toString()
                mSpinnerCondition.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            var found = false

            val attachmentHelper = AttachmentHelper()
            // The typed name must match an entry exactly, case included, so free text not in the
            // list fails.
            for (name in attachmentHelper.getMedicineNames().toList()) {
                if (name.equals(mAcMedicine.getText().toString(), ignoreCase = false)) {
                    found = true
                    break
                }
            }
            if (!found) {
                message = context?.resources?.getString(R.string.medicine_error).toString()
                mAcMedicine.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if (TextUtils.isEmpty(mAcMedicine.getText())) {
                message = context?.resources?.getString(R.string.medicine_error).toString()
                mAcMedicine.setBackgroundResource(R.drawable.textfield_selector_error)
            }

            // Duration and quantity fail when empty or exactly "0".
            if (mEtDuration.getText().toString().isEmpty() || mEtDuration.getText().toString() == "0") {
                message = context?.resources?.getString(R.string.mandatory_data).toString()
                mEtDuration.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if (mEtQuantity.getText().toString().isEmpty() || mEtQuantity.getText().toString() == "0") {
                message = context?.resources?.getString(R.string.mandatory_data).toString()
                mEtQuantity.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if (mSpinnerFrequency.selectedItemPosition == 0) {
                message = context?.resources?.getString(R.string.mandatory_data).toString()
                mSpinnerFrequency.setBackgroundResource(R.drawable.textfield_selector_error)
            }
        }
        return message
    }

    override fun onBindViewHolder(holder: MedicineViewHolder, position: Int) {
        // getItemCount returns 0 while the list is null, so the list is non-null whenever a
        // position is bound.
        val medicine: Medicine? = medicines!!.get(position)
        holder.bind(medicine!!, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicineViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.medications_cho_row_item, parent, false)
        // Kept for validateRows and the instruction spinner in bind, which read the adapter's
        // context rather than the holder's.
        context = parent.context
        return MedicineViewHolder(view, context)
    }

    /**
     * Does not notify the view; the new list and offset show only after a later notify or rebind.
     */
    fun setMedicines(medicines: MutableList<Medicine>?, rowOffset: Int) {
        this.medicines = medicines
        this.rowOffset = rowOffset
    }

    override fun getItemCount(): Int {
        var itemCount = 0
        if (medicines != null) {
            itemCount += medicines!!.size
        }
        return itemCount
    }

    inner class MedicineViewHolder(itemView: View, private val mContext: Context?) : RecyclerView.ViewHolder(itemView) {

        // The watchers of the last bind, removed on the next so that only the bound medicine is written.
        private var nameWatcher: TextWatcher? = null
        private var durationWatcher: TextWatcher? = null

        // if delete button clicked for any row in the list
        private fun onDeleteClick(view: View) {
            // Ignores clicks while the holder has no adapter position, as happens during a removal
            // animation.
            if (this.adapterPosition > -1) {
                selectedPosition = this.adapterPosition
                removeMedicine(this.adapterPosition)
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(infoItem: Medicine, position: Int) {
            val medicineLabel = itemView.findViewById<TextView>(ResourceIds.medicine_label)
            val label = mContext?.resources?.getString(R.string.medicine)
            medicineLabel.text = "$label ${position + rowOffset + 1}"

            val conditionAdapter = ArrayAdapter<String>(
                mContext!!.applicationContext,
                R.layout.spinner_background,
                mContext.resources?.getStringArray(R.array.medicine_condition_array) ?: arrayOf()
            )
            conditionAdapter.setDropDownViewResource(R.layout.spinner_item)
            val conditionSpinner = itemView.findViewById<Spinner>(ResourceIds.condition_spinner)
            conditionSpinner.adapter = conditionAdapter

            val conditionLabel = itemView.findViewById<TextView>(ResourceIds.condition_label)
            // conditn must be non-null when bound.
            val condition = infoItem.conditn!!

            val hypertension = "Hypertension"
            val diabetes = "Diabetes"
            // A recycled row may have been locked for an earlier medicine.
            setEnabledRecursive(itemView.findViewById<ConstraintLayout>(ResourceIds.medicine_row), true)
            // A non-empty condition that names neither hypertension nor diabetes is shown as fixed
            // text. When its source type is 1 or 2, the whole row is also locked.
            if (!condition.contains(hypertension) && !condition.contains(diabetes) && !condition.isEmpty()) {
                conditionLabel.visibility = View.VISIBLE
                conditionLabel.isEnabled = false
                conditionSpinner.visibility = View.GONE
                conditionLabel.text = condition
                if (infoItem.medicineSourceType == 1
                    || infoItem.medicineSourceType == 2
                ) {
                    setEnabledRecursive(
                        itemView.findViewById<ConstraintLayout>(ResourceIds.medicine_row),
                        false
                    )
                }
            } else {
                // The stored key is mapped to a spinner position through the parallel key array,
                // and a selection writes the key at that position back.
                conditionSpinner.setSelection(
                    AppHelper.indexOfArrayItem(
                        MainActivity.getInstance2(),
                        R.array.medicine_condition_array_key,
                        infoItem.conditn
                    )
                )
                conditionSpinner.setOnItemSelected({ infoItem.conditn = mContext!!.resources.getStringArray(R.array.medicine_condition_array_key)[it] })
                conditionLabel.visibility = View.GONE
                conditionSpinner.visibility = View.VISIBLE
                // Source type 1 locks only the condition spinner here; the other fields stay
                // editable.
                if (infoItem.medicineSourceType == 1) {
                    conditionSpinner.isEnabled = false
                }
            }

            val attachmentHelper = AttachmentHelper()

            val medAdapter = ArrayAdapter(mContext.applicationContext, R.layout.spinner_item, attachmentHelper.getMedicineNames())

            val acMedicines = itemView.findViewById<AutoCompleteTextView>(ResourceIds.medicine_auto_complete)
            acMedicines.setThreshold(0)
            acMedicines.setAdapter(medAdapter)
            // Detaching the previous watcher keeps a recycled row from writing typed names into
            // the medicine it showed before.
            acMedicines.removeTextChangedListener(nameWatcher)
            nameWatcher = object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    infoItem.name = acMedicines.getText().toString()
                }
            }
            acMedicines.addTextChangedListener(nameWatcher)
            // Set after the new watcher is attached, so this also writes the current name back
            // into infoItem.
            acMedicines.setText(infoItem.name)

            val spinnerAdapter = ArrayAdapter<String>(
                mContext.applicationContext,
                R.layout.spinner_background,
                mContext.resources?.getStringArray(R.array.medicine_frequency_array) ?: arrayOf()
            )
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item)
            val spnFrequency = itemView.findViewById<Spinner>(ResourceIds.freq_spinner)
            spnFrequency.adapter = spinnerAdapter
            spnFrequency.setSelection(
                AppHelper.indexOfArrayItem(
                    MainActivity.getInstance2(),
                    R.array.medicine_frequency_array_key,
                    infoItem.freq
                )
            )

            val etDuration = itemView.findViewById<EditText>(ResourceIds.duration_et)
            val etQuantity = itemView.findViewById<EditText>(ResourceIds.quant_used_et)


            // Quantity is the duration in days times the selected frequency position. Days come
            // from duratn first, else from months times 30, else from years times 365, which are
            // then also stored as duratn. For example, 2 months at position 3 gives duratn "60"
            // and quantity 180. The field that is used must be non-null.
            spnFrequency.setOnItemSelected({
                println("frequency position $it")
                val duration_days = infoItem.duratn
                val duration_months = infoItem.duratnMonths
                val duration_years = infoItem.duratnYears

                if (duration_days!!.isNotEmpty()) {
                    val quantityy = duration_days.toInt() * it
                    infoItem.quan = quantityy
                } else if (duration_months!!.isNotEmpty()) {
                    val days = (duration_months.toInt() * 30).toString()
                    infoItem.duratn = days
                    val quantityy = days.toInt() * it
                    infoItem.quan = quantityy
                } else if (duration_years!!.isNotEmpty()) {
                    val days = (Integer.parseInt(duration_years) * 365).toString()
                    infoItem.duratn = days
                    val quantityy = days.toInt() * it
                    infoItem.quan = quantityy
                }
                infoItem.freq = mContext!!.resources.getStringArray(R.array.medicine_frequency_array_key)[it]
                // Setting the duration text fires the duration watcher, which stores duratn again
                // and recomputes the quantity from that text and the selected frequency.
                etDuration.setText(infoItem.duratn)
                etQuantity.setText(infoItem.quan.toString())
            })

            // Removed first for the same reason as the name watcher, so only the bound medicine is
            // updated.
            etDuration.removeTextChangedListener(durationWatcher)
            durationWatcher = object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                // Quantity is 0 when the duration is empty or no frequency is selected (position
                // 0); otherwise it is days times position, so "7" at position 3 gives 21.
                override fun afterTextChanged(editable: Editable?) {
                    val length = etDuration.getText().toString().length
                    if (length == 0) {
                        infoItem.quan = 0
                    } else if (spnFrequency.selectedItemPosition == 0) {
                        infoItem.quan = 0
                    } else {
                        val quantity = Integer.parseInt(etDuration.getText().toString()) * spnFrequency.selectedItemPosition
                        infoItem.quan = quantity
                    }
                    infoItem.duratn = etDuration.getText().toString()
                    etQuantity.setText(infoItem.quan.toString())
                }
            }
            etDuration.addTextChangedListener(durationWatcher)

            // Shows the stored quantity, since the watchers update it only when the duration or
            // frequency changes.
            etQuantity.setText(infoItem.quan.toString())

            // Special instruction spinner
            val instructions = this@MedicineAdapter.context?.resources?.getStringArray(R.array.medicine_instruction_array)
            val spAdapter = this@MedicineAdapter.context?.let {
                ArrayAdapter<String>(it.applicationContext, R.layout.spinner_background, instructions ?: arrayOf())
            }
            spAdapter?.setDropDownViewResource(R.layout.spinner_item)
            val splInstructionSpinner = itemView.findViewById<Spinner>(ResourceIds.spl_instruction_spinner)
            splInstructionSpinner.adapter = spAdapter
            splInstructionSpinner.setSelection(AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.medicine_instruction_array_key, infoItem.spInst))

            // Position 0 is stored as an empty string instead of a key.
            splInstructionSpinner.setOnItemSelected({ infoItem.spInst = if (it == 0) "" else mContext!!.resources.getStringArray(R.array.medicine_instruction_array_key)[it] })

            // Binding alone stamps the medicine with the current user, the subcenter facility id
            // and today's date in day-month-year form, even when nothing is edited.
            val currentUser = AppHelper.getCurrentUser()
            val lastUserId = currentUser.id
            infoItem.lastUpdatedBy = lastUserId
            infoItem.lastUpdatedFacility = FacilityType.SUBCENTER.id.toString()
            val currentDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
            infoItem.date = currentDate

            // ListItem Delete Button
            val deleteBtn = itemView.findViewById<ImageView>(ResourceIds.delete_button)
            // The handler is replaced on each bind and reads the holder's current position when
            // clicked, so it deletes whatever row the holder shows at that moment.
            deleteBtn.setOnClickListener(View.OnClickListener {
                onDeleteClick(it)
            })
        }
    }
}
