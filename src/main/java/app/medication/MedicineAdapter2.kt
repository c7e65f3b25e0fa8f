/*
 * Binds a list of prescribed medicines to editable form rows in a RecyclerView and checks those
 * rows before they are used. setMedicines keeps the caller's list and builds the set of accepted
 * names. onCreateViewHolder captures the parent's context, which bind and validateRows later read
 * for strings and arrays. Each bind wires spinners, an auto-complete field and text watchers that
 * write edits straight back into the bound MedicinesPrescribed, recomputing quantity as duration
 * times frequency position. validateRows walks the row views in a given group, marks bad fields
 * with an error background and returns a message, and the remove icon deletes the row's medicine
 * from the shared list.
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

import app.ui.form.setEnabledRecursive
import app.ui.form.setOnItemSelected
import app.util.AppHelper
import individual.utils.AttachmentHelper

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed

/**
 * Row positions map one-to-one to indexes of medicines, and every row reads and writes its
 * MedicinesPrescribed object in place, so the caller's list reflects edits without a separate save
 * step.
 */
class MedicineAdapter2 : androidx.recyclerview.widget.RecyclerView.Adapter<MedicineAdapter2.MedicineViewHolder>() {

    /**
     * Held by reference, not copied, so removals through removeMedicine also change the list the
     * caller passed to setMedicines; null means no rows.
     */
    private var medicines: MutableList<MedicinesPrescribed>? = null
    /**
     * Null until the first row is created; the string lookups in validateRows and the instruction
     * spinner go through it.
     */
    private var context: Context? = null

    /**
     * Names accepted by validateRows: the AttachmentHelper catalogue plus every non-null name in
     * the list given to setMedicines. It is rebuilt only there, so a name typed into a row later
     * passes only if the catalogue has it.
     */
    private val medicineNames: MutableList<String> = ArrayList()

    /**
     * Position of the row last removed through its remove icon; -1 until then.
     */
    private var selectedPos = -1

    private fun refreshMedicineNames(list: List<MedicinesPrescribed>?) {
        // Cleared first so repeated setMedicines calls do not pile up entries; duplicates between
        // catalogue and list stay, which does not affect the any() lookup.
        medicineNames.clear()
        medicineNames.addAll(AttachmentHelper().getMedicineNames())
        if (list != null) {
            for (mp in list) {
                mp.name?.let { medicineNames.add(it) }
            }
        }
    }

    fun removeMedicine(position: Int){
        // Removes from the shared list, then notifies only that position; the index must be within
        // the list.
        medicines?.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Returns the empty string when every row passes, otherwise the message of the last failing
     * check, because each check overwrites valMsg. With a bad name in row 1 and an empty duration
     * in row 2, the result is the mandatory_data text. Only children present in the given group
     * are checked.
     */
    fun validateRows(viewGroup: ViewGroup):String{
        val count = viewGroup.childCount
        var valMsg = ""

        for(i in 0 until  count){
            val v  = viewGroup.getChildAt(i)
            // Each child must be a LinearLayout whose first child is the row's ConstraintLayout,
            // or these casts throw ClassCastException.
            val linearlayout = v as LinearLayout
            val childlayout = linearlayout.getChildAt(0) as ConstraintLayout

            val spinnerCon = childlayout.findViewById<Spinner>(R.id.condition_spinner)
            val autocompleteTv = childlayout.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete)
            val durationEt = childlayout.findViewById<EditText>(R.id.duration_et)
            val totalquanEt = childlayout.findViewById<EditText>(R.id.quant_used_et)
            val freqSpinner = childlayout.findViewById<Spinner>(R.id.freq_spinner)

            // Backgrounds are cleared before the checks so that marks from an earlier call vanish
            // from fields that are now valid.
            spinnerCon.background = null
            autocompleteTv.background = null
            durationEt.background = null
            totalquanEt.background = null
            freqSpinner.background = null

            // Checked only while shown, since fixed-text condition rows hide the spinner; position
            // 0 counts as no choice.
            if(spinnerCon.visibility == View.VISIBLE && spinnerCon.selectedItemPosition == 0){
                valMsg = context?.resources?.getString(R.string.mandatory_data).toString()

                spinnerCon.setBackgroundResource(R.drawable.textfield_selector_error)

            }


            // The typed name must equal an accepted name exactly, case included, so "abc" fails
            // where only "Abc" is listed.
            if (!medicineNames.any { c -> c.equals(autocompleteTv.text.toString(), ignoreCase = false) } ||  TextUtils.isEmpty(autocompleteTv.text)) {
                valMsg = context?.resources?.getString(R.string.medicine_error).toString()

                autocompleteTv.setBackgroundResource(R.drawable.textfield_selector_error)
            }

            // Only an empty field or the exact text "0" fails here; "00" passes.
            if(durationEt.text.toString().length == 0 || durationEt.text.toString() == "0"){

                valMsg = context?.resources?.getString(R.string.mandatory_data).toString()

                durationEt.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if(totalquanEt.text.toString().isEmpty() || totalquanEt.text.toString() == "0"){
                valMsg = context?.resources?.getString(R.string.mandatory_data).toString()
                totalquanEt.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            // Position 0 means no frequency chosen; this is checked even when the row is disabled.
            if(freqSpinner.selectedItemPosition == 0){
                valMsg = context?.resources?.getString(R.string.mandatory_data).toString()
                freqSpinner.setBackgroundResource(R.drawable.textfield_selector_error)
            }
        }
        return valMsg
    }


    override fun onBindViewHolder(holder: MedicineViewHolder, position: Int) {
        // medicines is non-null here because getItemCount returns 0 while it is null.
        holder.bind(medicines!![position], position)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicineViewHolder {
        // apply stores the parent's context in the adapter field as a side effect, so it is set
        // before any bind runs.
        return MedicineViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.medications_cho_row_item, parent, false), parent.context.apply { context = this })
    }

    /**
     * @param medicines the medicines to set
     */
    fun setMedicines(medicines: MutableList<MedicinesPrescribed>?) {
        // This method does not notify the RecyclerView; the caller has to trigger a refresh of the
        // rows.
        this.medicines = medicines
        refreshMedicineNames(medicines)
    }

    override fun getItemCount(): Int {
        return medicines?.size ?: 0
    }



    /**
     * bind dereferences this context with !!, so it must be non-null.
     */
    inner class MedicineViewHolder(itemView: View, private val context: Context?) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        // The watchers of the last bind, removed on the next so that only the bound medicine is written.
        private var nameWatcher: TextWatcher? = null
        private var durationWatcher: TextWatcher? = null

        @SuppressLint("SetTextI18n")
        fun bind(medicine: MedicinesPrescribed, pos: Int) {

            val mpno = itemView.findViewById(R.id.medicine_number) as TextView
            // The label uses pos+1, so the first row reads as number 1.
            mpno.text = "${context?.resources?.getString(R.string.medicine)} ${pos +1}"


            // condition spinner
            val conditionAdapter = ArrayAdapter<Any?>(
                context!!.applicationContext,
                R.layout.spinner_background,
                context.resources?.getStringArray(R.array.medicine_condition_array) ?: arrayOf()
            )
            conditionAdapter.setDropDownViewResource(R.layout.spinner_item)
            val conditionSpinner = itemView.findViewById(R.id.condition_spinner) as  Spinner
            // The display array and key array must line up by index: the selection is found in the
            // key array, shown from the display array, and a pick writes back the key at the same
            // index.
            conditionSpinner.setAdapter(conditionAdapter)
            // A recycled row may have been locked for an earlier medicine.
            setEnabledRecursive(itemView.findViewById<ConstraintLayout>(R.id.medicine_row), true)
            // conditn must be non-null. A value containing Hypertension or Diabetes, or an empty
            // value, gets an editable spinner; any other non-empty value is shown as fixed text.
            when {
                medicine.conditn!!.contains("Hypertension") || medicine.conditn!!.contains("Diabetes") -> {
                    val f0 = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.medicine_condition_array_key, medicine.conditn)
                    conditionSpinner.setSelection(f0 )

                    conditionSpinner.setOnItemSelected {

                        medicine.conditn =  context.resources.getStringArray(R.array.medicine_condition_array_key)[it]}
                    itemView.findViewById<TextView>(R.id.condition_tv).visibility = View.GONE
                    conditionSpinner.visibility = View.VISIBLE

                    // In this branch source types 1 and 2 lock only the spinner, leaving the other
                    // fields editable.
                    if(medicine.medicineSourceType == 1 || medicine.medicineSourceType == 2){
                    conditionSpinner.setEnabled(false)
                    }
                }

                medicine.conditn!!.isNotEmpty() -> {

                    val condition = itemView.findViewById<TextView>(R.id.condition_tv).apply {
                        visibility = View.VISIBLE
                        isEnabled = false
                    }
                    conditionSpinner.visibility = View.GONE
                    condition.text = medicine.conditn
                    //read only
                    if(medicine.medicineSourceType == 1 || medicine.medicineSourceType == 2){
                        // Source types 1 and 2 disable the whole row here, which the re-enable
                        // before the when undoes on the next bind of this holder.
                        setEnabledRecursive(itemView.findViewById<ConstraintLayout>(R.id.medicine_row),false)
                    }
                }


                else -> {

                    val f0 = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.medicine_condition_array_key, medicine.conditn)
                    conditionSpinner.setSelection(f0)

                    conditionSpinner.setOnItemSelected {

                        medicine.conditn =  context.resources.getStringArray(R.array.medicine_condition_array_key)[it]}
                    itemView.findViewById<TextView>(R.id.condition_tv).visibility = View.GONE
                    conditionSpinner.visibility = View.VISIBLE

                    if(medicine.medicineSourceType == 1 || medicine.medicineSourceType == 2){
                    conditionSpinner.setEnabled(false)
                    }
                }


                                       }




            // auto complete text view of medicine names
            val meditext = AttachmentHelper().getMedicineNames()
            // Suggestions come from the catalogue only, not from names already in the list, though
            // validateRows accepts both.
            val meditextArrayAdapter = ArrayAdapter(context.applicationContext, R.layout.spinner_item, meditext)
            val autoTextView = itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete)
            autoTextView.threshold = 0
            autoTextView.setAdapter(meditextArrayAdapter)
            // The old watcher goes before setText so that filling this row cannot write into the
            // medicine it showed last.
            autoTextView.removeTextChangedListener(nameWatcher)
            nameWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                    medicine.name =  itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).text.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            }
            autoTextView.addTextChangedListener(nameWatcher)
            // Runs after the new watcher is attached, so it only writes medicine.name back into
            // the same medicine.
            autoTextView.setText(medicine.name)

            // frequency spinner


            val freqArray = context.resources?.getStringArray(R.array.medicine_frequency_array)
            val freqArrayAdap = ArrayAdapter(context.applicationContext, R.layout.spinner_background, freqArray ?: arrayOf())
            freqArrayAdap.setDropDownViewResource(R.layout.spinner_item)
            val freqspinner = itemView.findViewById<Spinner>(R.id.freq_spinner)
            freqspinner.setAdapter(freqArrayAdap)
            // The key index selects the shown item, so the frequency key and display arrays must
            // line up.
            val f0 = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.medicine_frequency_array_key, medicine.freq)
            freqspinner.setSelection(f0)
            // The position itself is the multiplier: with duratn "10" and position 2, quan becomes
            // 20. When duratn is empty, months times 30 or years times 365 become the day count,
            // so "2" months at position 1 give duratn "60" and quan 60. If all three are empty,
            // quan is left unchanged. Each duration field reached must be non-null and parse as an
            // Int.
            freqspinner.setOnItemSelected { pos ->
                println("frequency position $pos")
                if(medicine.duratn!!.isNotEmpty()){
                    medicine.quan = Integer.parseInt(medicine.duratn!!)  * pos

                }
                else if(medicine.duratnMonths!!.isNotEmpty()){
                    medicine.duratn = (medicine.duratnMonths!!.toInt() * 30).toString()
                    medicine.quan = Integer.parseInt(medicine.duratn!! ) * pos

                }
                else if(medicine.duratnYears!!.isNotEmpty()){

                    medicine.duratn = (medicine.duratnYears!!.toInt() * 365).toString()
                    medicine.quan = Integer.parseInt(medicine.duratn!! ) * pos

                }
                medicine.freq = context.resources.getStringArray(R.array.medicine_frequency_array_key)[pos]
                // Setting the duration text fires the duration watcher, which stores the same day
                // count and product again.
                itemView.findViewById<EditText>(R.id.duration_et).setText(medicine.duratn)
                itemView.findViewById<EditText>(R.id.quant_used_et).setText(medicine.quan.toString())
            }

            // duration edit text
            itemView.findViewById<EditText>(R.id.duration_et).removeTextChangedListener(durationWatcher)
            durationWatcher = object : TextWatcher {
                // Recomputes quan from the text and the spinner's current position: empty text or
                // position 0 give 0, otherwise "7" at position 3 gives 21. The text must parse as
                // an Int.
                override fun afterTextChanged(s: Editable?) {
                    if (itemView.findViewById<EditText>(R.id.duration_et).text.toString().isEmpty()) {
                        medicine.quan = 0
                    } else if (itemView.findViewById<Spinner>(R.id.freq_spinner).selectedItemPosition == 0) {

                        medicine.quan = 0

                    } else {
                        medicine.quan = Integer.parseInt(itemView.findViewById<EditText>(R.id.duration_et).text.toString()) * itemView.findViewById<Spinner>(R.id.freq_spinner).selectedItemPosition

                    }
                    // duratn takes the raw text, so the months and years fallbacks in the
                    // frequency listener apply only while this stays empty.
                    medicine.duratn = itemView.findViewById<EditText>(R.id.duration_et).text.toString()
                    itemView.findViewById<EditText>(R.id.quant_used_et).setText(medicine.quan.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }


            }
            itemView.findViewById<EditText>(R.id.duration_et).addTextChangedListener(durationWatcher)

            // Shows the stored quantity; the frequency listener and the duration watcher keep this
            // field in step afterwards.
            itemView.findViewById<EditText>(R.id.quant_used_et).setText(medicine.quan.toString())

            // medicine instruction (built from the adapter's context)

            val instructionList = this@MedicineAdapter2.context?.resources?.getStringArray(R.array.medicine_instruction_array)
            // Built from the adapter's context, which onCreateViewHolder has set before any bind;
            // if it were null the spinner would get no adapter.
            val instructionAdapter = this@MedicineAdapter2.context?.let {
                ArrayAdapter(it.applicationContext, R.layout.spinner_background, instructionList ?: arrayOf())
            }
            instructionAdapter?.setDropDownViewResource(R.layout.spinner_item)

            val instructionspinner = itemView.findViewById<Spinner>(R.id.spl_instruction_spinner)
            instructionspinner.setAdapter(instructionAdapter)
            val f1 = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.medicine_instruction_array_key, medicine.spInst)
            instructionspinner.setSelection(f1)
            instructionspinner.setOnItemSelected {

                // Position 0 stores an empty instruction rather than the first key.
                medicine.spInst = if(it == 0) "" else context.resources.getStringArray(R.array.medicine_instruction_array_key)[it]
            }
            val removeimage = itemView.findViewById<ImageView>(R.id.remove_iv)
            removeimage.setOnClickListener { v ->

                onRemoveClick(this@MedicineAdapter2,  v)
            }


        }

        private fun onRemoveClick(medicineAdapter2: MedicineAdapter2, v: View?) {
            // adapterPosition is -1 once the row no longer maps to an item, as during its own
            // removal, so a repeated tap does nothing.
            if(adapterPosition > -1){
                medicineAdapter2.selectedPos = adapterPosition
                medicineAdapter2.removeMedicine(adapterPosition)
            }

        }



    }
}
