package app.medication

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.form.toMedicine
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed

/**
 * The patient's medication as one row (position 0) holding two lists: the medicines a doctor
 * prescribed (MedicineAdapter2) and, below them, the current medicines (MedicineAdapter), to which
 * the add button appends new rows while the form is editable. Both lists come from the server's
 * current medication.
 */
class ParentAdapter : RecyclerView.Adapter<ParentAdapter.PatientMedicineViewHolder>() {

    /** Set by the screen that shows the medication. */
    interface ParentListener

    private var listener: ParentListener? = null
    private var loaded = false
    private var editable = false
    private val prescribed: MutableList<MedicinesPrescribed> = ArrayList()
    private val current: MutableList<Medicine> = ArrayList()
    private val prescribedAdapter = MedicineAdapter2()
    private val currentAdapter = MedicineAdapter()

    /** Every medicine shown: the prescribed ones first, then the current and added ones. */
    val medicines: List<Medicine>
        get() = prescribed.map { it.toMedicine() } + current

    fun setListener(listener: ParentListener) {
        this.listener = listener
    }

    /** Shows the (still empty) medication row. */
    @SuppressLint("NotifyDataSetChanged")
    fun loadMedicines() {
        loaded = true
        bindLists()
        notifyDataSetChanged()
    }

    /** Replaces both lists with those of the server's responses. */
    @SuppressLint("NotifyDataSetChanged")
    fun setMedicines(responses: List<MedicineListResponse>) {
        prescribed.clear()
        current.clear()
        for (response in responses) {
            response.medicinesPrescribed?.let { prescribed.addAll(it) }
            response.medicines?.let { current.addAll(it) }
        }
        loaded = true
        bindLists()
        notifyDataSetChanged()
    }

    /** Medicines can be added only while the form is editable. */
    @SuppressLint("NotifyDataSetChanged")
    fun setMedicineEditable(editable: Boolean, diabetesChecked: Boolean, hypertensionChecked: Boolean) {
        this.editable = editable && (diabetesChecked || hypertensionChecked)
        notifyDataSetChanged()
    }

    /**
     * Each medicine added here (source type 0) must be for a condition being treated: one whose
     * box is ticked with the health card, or one already under treatment.
     */
    fun validateMedicines(
        diabetesChecked: Boolean,
        hypertensionChecked: Boolean,
        hasDiabetesTreatment: Boolean,
        hasHypertensionTreatment: Boolean,
        healthCardAvailable: Boolean
    ): Boolean {
        val diabetes = hasDiabetesTreatment || diabetesChecked && healthCardAvailable
        val hypertension = hasHypertensionTreatment || hypertensionChecked && healthCardAvailable
        return current.filter { it.medicineSourceType == 0 }.all {
            it.conditn == "Diabetes" && diabetes || it.conditn == "Hypertension" && hypertension
        }
    }

    private fun bindLists() {
        prescribedAdapter.setMedicines(prescribed)
        currentAdapter.setMedicines(current, prescribed.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientMedicineViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.patient_medicine_item, parent, false)
        val prescribedList = view.findViewById<RecyclerView>(R.id.medicine_prescribed_recycler_view)
        prescribedList.layoutManager = LinearLayoutManager(parent.context)
        prescribedList.adapter = prescribedAdapter
        prescribedList.isNestedScrollingEnabled = false
        val currentList = view.findViewById<RecyclerView>(R.id.medicine_recycler_view)
        currentList.layoutManager = LinearLayoutManager(parent.context)
        currentList.adapter = currentAdapter
        currentList.isNestedScrollingEnabled = false
        return PatientMedicineViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: PatientMedicineViewHolder, position: Int) {
        val add = holder.view.findViewById<Button>(R.id.add_medicine_btn)
        add.isEnabled = editable
        add.setOnClickListener { currentAdapter.addMedicine() }
        prescribedAdapter.notifyDataSetChanged()
        currentAdapter.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = if (loaded) 1 else 0

    inner class PatientMedicineViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun currentMedicineAdapter(): MedicineAdapter = currentAdapter

        fun prescribedMedicineAdapter(): MedicineAdapter2 = prescribedAdapter
    }
}
