/*
 * Builds a treatment-entry form for one patient's hypertension and diabetes, checks the input, and
 * writes the result to the local database in one ORMLite transaction. getView wires DAOs and the
 * medicine view model, binds views and listeners, loads medicine lists when online, then reads the
 * latest screening per disease to lock conditions already "Under Treatment" or to build new
 * in-memory screenings. Check listeners enable or clear fields from the health-card choice and the
 * condition boxes, and picked attachments arrive through handleIntent into FileAdapter. Saving
 * runs SaveTreatmentTask, whose saveTreatment first records expected row counts with TxnManager
 * and sets the follow-up flags that the transaction then reads. State passes only through fragment
 * fields, so examDate must be set and updateFollowUpCounts must run before the transaction.
 */
package addtreatment

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fasterxml.jackson.databind.ObjectMapper
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.misc.TransactionManager
import com.j256.ormlite.table.DatabaseTableConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable

import net.sqlcipher.database.SQLiteDatabase

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.App
import org.daldanex.ncd.choaddtreatment.model.AddTreatmentOperation
import org.daldanex.ncd.choaddtreatment.model.BPVitals
import org.daldanex.ncd.choaddtreatment.model.DiabetesDiagnosisModel
import org.daldanex.ncd.choaddtreatment.model.DiabetesExaminationModel
import org.daldanex.ncd.choaddtreatment.model.DiabetesTreatmentModel
import org.daldanex.ncd.choaddtreatment.model.HypertensionDiagnosisModel
import org.daldanex.ncd.choaddtreatment.model.HypertensionExaminationModel
import org.daldanex.ncd.choaddtreatment.model.HypertensionTreatment
import org.daldanex.ncd.choaddtreatment.model.MedicineModel
import org.daldanex.ncd.choaddtreatment.model.PatientHistory
import org.daldanex.ncd.choaddtreatment.model.ScreeningAttributeHistory
import org.daldanex.ncd.choaddtreatment.model.SugarVitals
import org.daldanex.ncd.choaddtreatment.model.TreatmentFiles
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import org.daldanex.ncd.choaddtreatment.server.MedicineListResponseToServer
import org.daldanex.ncd.common.ormlite.FacilityType
import org.daldanex.ncd.common.ormlite.follow_up
import org.daldanex.ncd.common.ormlite.health_record
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.portal_health_record
import org.daldanex.ncd.common.ormlite.portal_health_record_history
import org.daldanex.ncd.common.ormlite.screening
import org.daldanex.ncd.common.ormlite.screening_history
import org.daldanex.ncd.common.ormlite.tele_consult_proofs
import org.daldanex.ncd.common.ormlite.workflow_action

import app.help.PatientLandingFragment as PatientLandingScreen
import app.help.LandingFragment
import app.medication.FileAdapter
import app.medication.ParentAdapter
import app.network.MedicineRepository
import txn.TxnManager
import app.ui.form.isMedicineChangeAllowed
import app.ui.form.markRequired
import app.ui.form.toMedicine
import app.util.AppHelper
import app.util.DateUtils2
import app.util.DialogHelper
import app.util.FollowUpConstants
import app.util.FollowUpConstants.FollowUpType
import app.util.IntentListener
import app.util.Validator
import individual.utils.AttachmentHelper
import individual.utils.getComparator
import screening.viewmodel.ScreeningViewModel
import viewmodel.ProfileViewModel
import viewmodel.ProfileViewModelHolder

/**
 * State lives in fields shared by the check listeners, the validators and the background save
 * task. The constructor's context is used for inflation, resources and toasts. The fragment
 * listens to its own check boxes and radio buttons, gets medicine-row callbacks through
 * ParentAdapter.ParentListener, and takes picker results through IntentListener.
 */
class AddTreatmentFragment(mContext: Context) : Fragment(), IntentListener,
    ParentAdapter.ParentListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Readable from outside but set only by the constructor; getView inflates with it rather than
     * with the host fragment's context.
     */
    var mContext: Context = mContext
        private set
    private val TAG = "AddTreatmentFragment"
    /**
     * Holds the attachments picked in this session; its file list sets the upload limit, supplies
     * upload ids for cleanup on cancel, and is tied to the new encounters on save.
     */
    private val fileAdapter = FileAdapter()
    /**
     * Shows current and prescribed medicines in the first row of the medication list; its
     * medicines property is what saveTreatment stores and what hasValidAttestation compares
     * against medicineList.
     */
    private val medicineAdapter = ParentAdapter()
    /**
     * ORMLite table names are read from the entity annotations, so the same strings key the
     * TxnManager count map and are passed to every AddTreatmentOperation save call.
     */
    private val screeningTableName =
        DatabaseTableConfig.extractTableName(screening::class.java)
    private val screeningHistoryTableName =
        DatabaseTableConfig.extractTableName(screening_history::class.java)
    private val phrTableName =
        DatabaseTableConfig.extractTableName(portal_health_record::class.java)
    private val phrhTableName =
        DatabaseTableConfig.extractTableName(portal_health_record_history::class.java)
    private val followUpTableName =
        DatabaseTableConfig.extractTableName(follow_up::class.java)
    /**
     * Baseline of medicines received from the server, filled by observeMedicineList;
     * hasValidAttestation compares it with the adapter's medicines to decide whether an undeclared
     * save is allowed.
     */
    var medicineList: MutableList<Medicine> = ArrayList()
        private set
    /**
     * One listener for every clickable view; onViewClick dispatches on the view id.
     */
    private val onClickListener = View.OnClickListener { view -> onViewClick(view) }

    /**
     * The DAOs stay null until initDependencies runs; the !! calls in loadScreeningStatus and
     * showCbacPendingAlert rely on getView calling initDependencies first.
     */
    private var screeningDao: RuntimeExceptionDao<screening, Int>? = null
    private var screeningHistoryDao: RuntimeExceptionDao<screening_history, Int>? = null
    private var portalHealthRecordDao: RuntimeExceptionDao<portal_health_record, Int>? = null
    private var portalHealthRecordHistoryDao: RuntimeExceptionDao<portal_health_record_history, Int>? =
        null
    private var followUpDao: RuntimeExceptionDao<follow_up, Int>? = null
    internal var teleConsultProofDao: RuntimeExceptionDao<tele_consult_proofs, Int>? = null
    private var healthRecordDao: RuntimeExceptionDao<health_record, Int>? = null
    private var workflowActionDao: RuntimeExceptionDao<workflow_action, Int>? = null
    /**
     * Each holds either the latest stored screening for that disease or a new unsaved one built by
     * the create methods; saveTreatment writes it back and links follow-ups to it.
     */
    private var screeningRegisterDiabetes: screening? = null
    private var screeningRegisterHypertension: screening? = null
    /**
     * Earliest "Under Treatment" history date across both diseases, passed to the date picker
     * along with examDate; it stays null when neither disease has such history.
     */
    private var oldestScreeningDate: Date? = null
    /**
     * Set only through the date picker callback and cleared when the form is disabled;
     * onSaveClicked refuses to save while it is null, and every saved record takes its date from
     * it.
     */
    private var examDate: Date? = null

    /**
     * True when loadScreeningStatus found no stored screening and built one; each adds two
     * expected follow-up rows, sets screened_date, and triggers monthly follow-up creation on
     * save.
     */
    private var newHypertensionScreening = false
    private var newDiabetesScreening = false
    /**
     * Set only inside updateFollowUpCounts when open follow-ups exist, and read by the transaction
     * to decide which follow-ups to close, so the counts must be computed first.
     */
    private var hasHypertensionRiskFollowUp = false
    private var hasDiabetesRiskFollowUp = false
    private var hasHypertensionMonthlyFollowUp = false
    private var hasDiabetesMonthlyFollowUp = false
    /**
     * True when the latest screening is "Under Treatment"; such a condition stays checked and
     * locked, and it forces its section to be saved whatever the health-card answer is.
     */
    private var hasHypertensionTreatment = false
    private var hasDiabetesTreatment = false
    /**
     * Keeps a second compulsory-prescription dialog from opening while one is up, for example when
     * both condition boxes are unchecked in one pass; reset by the dialog's OK button.
     */
    private var compulsoryPrescriptionShown = false

    /**
     * Name of the last picked attachment, compared against names already in fileAdapter to reject
     * duplicates.
     */
    internal var selectedFileName: String? = null
    /**
     * Set by the file-type spinner's selection listener; handleIntent reads it, so a file must not
     * arrive before the spinner has reported a selection.
     */
    internal lateinit var selectedFileType: String

    /**
     * These models are rebuilt for each save inside the transaction and serialised to JSON;
     * reading them before saveTreatment assigns them throws.
     */
    private lateinit var examinationObjectHT: HypertensionExaminationModel
    private lateinit var diagnosisObjectHT: HypertensionDiagnosisModel
    private lateinit var treatmentObjectHT: HypertensionTreatment
    private lateinit var examinationObjectDM: DiabetesExaminationModel
    private lateinit var diagnosisObjectDM: DiabetesDiagnosisModel
    private lateinit var treatmentObjectDM: DiabetesTreatmentModel

    private lateinit var viewModel: ScreeningViewModel
    private lateinit var mPatientMedicineViewModel: ProfileViewModel
    /**
     * Current individual from the landing screen, used as owner of new screenings and as the
     * filter of every follow-up query.
     */
    internal var patient: individual? = null

    private lateinit var editTextDate: EditText
    private lateinit var checkBoxHypertension: CheckBox
    private lateinit var checkBoxDiabetes: CheckBox
    private lateinit var healthCardRadioGroup: RadioGroup
    private lateinit var radioButtonHealthCardYes: RadioButton
    private lateinit var radioButtonHealthCardNo: RadioButton
    private lateinit var textViewShowHistory: TextView
    private lateinit var editTextSystolic: EditText
    private lateinit var editTextDiastolic: EditText
    private lateinit var editTextPulseRate: EditText
    private lateinit var editTextRBS: EditText
    private lateinit var patientMedicationRecyclerViewList: RecyclerView
    private lateinit var checkBoxDeclaration: CheckBox
    private lateinit var textViewAttestationError: TextView
    private lateinit var editTextDocName: EditText
    private lateinit var editTextDocRefNum: EditText
    private lateinit var spinnerDocFacility: Spinner
    private lateinit var textViewDateTime: TextView
    private lateinit var editTextDoctorFacility: EditText
    private lateinit var spinnerFileType: Spinner
    private lateinit var buttonUpload: Button
    private lateinit var recyclerViewDocumentList: RecyclerView
    internal lateinit var textViewFilesUploaded: TextView
    private lateinit var buttonCancel: Button
    private lateinit var buttonSave: Button
    private lateinit var textViewSystolic: TextView
    private lateinit var textViewDiastolic: TextView
    private lateinit var textViewPulseRate: TextView
    private lateinit var textViewRBS: TextView
    private lateinit var textViewDocName: TextView
    private lateinit var textViewDocRefNum: TextView
    private lateinit var textViewDocFacility: TextView
    private lateinit var textViewFileFormat: TextView
    private lateinit var textViewDeclaration: TextView
    /**
     * Holds the last result of the check in showCbacPendingAlert.
     */
    private var healthRecordList: List<health_record>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // Inflates the same layout as getView, but the fields below are bound only to the copy
        // that getView builds.
        return inflater.inflate(R.layout.cho_edt, container, false)
    }

    // Inflates a fresh form view each time it is requested
    override fun getView(): View
    {
        // Each call inflates a new view and re-runs all wiring and queries, so the lateinit view
        // fields always point at the most recently built copy.
        val view = LayoutInflater.from(mContext).inflate(R.layout.cho_edt, null).also { view ->
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Order matters: bindViews needs the medicine view model and DAOs from initDependencies,
        // and loadScreeningStatus changes check boxes whose listeners bindViews attaches.
        initDependencies()
        bindViews(view)
        // The medicine request is sent only when the network helper reports a connection; offline,
        // the medication list keeps whatever the adapter loaded locally.
        loadPatientMedicinesIfOnline()
        // Runs last so that its check-box changes reach onCheckedChanged and the form fields it
        // enables already exist.
        loadScreeningStatus()
        return view
    }

    override fun handleIntent(data: Intent?)
    {
        // The document list gets its adapter here, on the first picker result, rather than when
        // the views are bound.
        recyclerViewDocumentList.adapter = fileAdapter
        recyclerViewDocumentList.isNestedScrollingEnabled = false
        // The name is stored in a field so that the background block below uses the same value for
        // the duplicate check and the added row.
        selectedFileName = AttachmentHelper().getFileName(mContext, data).toString()
        val attachment = AttachmentHelper().encodeAttachment(mContext, data)
        // Files above 100 as reported by getFileSizeKb are refused with a toast; the attachment
        // was already encoded above, but nothing is stored.
        if (AttachmentHelper().getFileSizeKb(mContext, data) > 100) {
            Toast.makeText(
                MainActivity.getInstance(),
                mContext.resources.getString(R.string.file_size_error_message),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // The check runs before the add, so once three files are held a further pick is
            // refused; for example 3 > 2 shows the limit toast.
            if (fileAdapter.files!!.size > 2) {
                Toast.makeText(
                    MainActivity.getInstance(),
                    mContext.resources.getString(R.string.max_file_limit_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Names are compared exactly, so picking the same file again is refused while a
                // file with another name and the same content is accepted.
                var fileExists = false
                val files = fileAdapter.files!!
                // loop through list and check if file name exist
                for (file in files) {
                    if (file.fileName == selectedFileName) {
                        fileExists = true
                        Toast.makeText(
                            MainActivity.getInstance(),
                            mContext.resources.getString(R.string.file_already_existing),
                            Toast.LENGTH_SHORT
                        ).show()
                        break //No need to continue the loop once the file is found
                    }
                }
                if (!fileExists) {
                    // Storing the attachment runs on the IO dispatcher so the database write stays
                    // off the main thread.
                    CoroutineScope(Dispatchers.IO).launch {

                        // The async result is awaited at once, so the file row is added only after
                        // saveTeleConsultFiles has returned its code.
                        val saveCodeResult =
                            async { this@AddTreatmentFragment.saveTeleConsultFiles(attachment) }
                        val saveCode = saveCodeResult.await()
                        // The code returned by the save is handed to the adapter together with the
                        // name and the selected type.
                        fileAdapter.addFile(selectedFileName, saveCode, selectedFileType)
                        // Switches to the main thread because showUploadText changes views.
                        withContext(Dispatchers.Main) {
                            this@AddTreatmentFragment.showUploadText()
                        }
                    }
                }
            }
        }
    } //handleIntent

    //onCheckChanged function for checkbox and radio buttons
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        // Check if the view that triggered the change is a checkbox
        if (button is CheckBox && button.isChecked) {
            // Enable form fields when a checkbox is checked
            enableFormFields()
            //----condition for radio buttons----//
        } else if (button is RadioButton) {
            // Check if the view that triggered the change is a radio button
            if (button.id == R.id.health_card_available_no && !button.isChecked ||
                button.id == R.id.health_card_available_yes && button.isChecked
            ) {
                // Enable form fields when "No" gets unchecked or "Yes" gets checked
                enableFormFields()
            } else {
                // Handle any other radio button changes
                onHealthCardOrConditionChanged()
            }
        } else {
            // Handle any other cases
            onHealthCardOrConditionChanged()
        }
    }

    /**
     * Before leaving, deletes the tele_consult_proofs rows for the files attached in this session,
     * so a cancelled form leaves no stored attachments behind; with no files it only closes the
     * dialog and navigates.
     */
    private fun onCancelConfirmClicked(dialog: Dialog, view: View) {

        if (fileAdapter.files != null && fileAdapter.files!!.size > 0) {
            val uploadIds = ArrayList<String>()
            val files = fileAdapter.files
            if (files != null) {
                for (file in files) {
                    uploadIds.add(file.uploadId)
                }
            }

            // Deletes every row whose id is one of the adapter files' upload ids, using an SQL IN
            // clause.
            val deleteBuilder = MainActivity.getInstance().databaseHelper.teleConsultProofRuntimeDao.deleteBuilder()
            deleteBuilder?.where()?.`in`("id", uploadIds)
            deleteBuilder?.delete()
        }
        dialog.dismiss()
        // Dismissing first and then navigating returns to the patient's screening screen.
        navigateToScreening()
    }

    private fun onCancelDismissClicked(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Looks for health records of screening type 900 for the current individual, newest first,
     * excluding rows whose ind_state is 2; when none exist it raises an informational one-button
     * dialog.
     */
    private fun showCbacPendingAlert()
    {
        // The raw clause keeps rows with a NULL ind_state, which a plain not-equal test would drop
        // under SQL's NULL rules.
        healthRecordList = healthRecordDao!!.queryBuilder()
            .orderBy("created_time", false)
            .where()
            .eq("individual_id", PatientLandingScreen.getInstance().currentIndividual.id)
            .and()
            .raw("( ind_state IS NULL OR ind_state != 2)")
            .and()
            .eq("screening_type_id", 900)
            .query()

        // Only an empty result raises the alert; one matching record is enough to suppress it.
        if (healthRecordList!!.size == 0) {
            val message = MainActivity.getInstance().getString(R.string.cbac_pending_alert)
            val dialog = DialogHelper.create(message, R.layout.generic_pop_up, false)
            val cancelButton = dialog.findViewById<Button>(R.id.button_cancel)
            cancelButton.visibility = View.GONE
            val okButton = dialog.findViewById<Button>(R.id.button_ok)
            // The OK button only closes the dialog; the form stays usable.
            okButton.setOnClickListener { view -> dismissDialogOnClick(dialog, view) }
        }
    }

    private fun dismissDialogOnClick(dialog: Dialog, view: View) {
        dialog.dismiss()
    }
    /**
     * Opens the picker seeded with the current examDate and the oldest treatment date, and routes
     * the chosen date to onDateSelected.
     */
    private fun showDatePicker()
    {
        // Resetting the background clears the error highlight that onSaveClicked sets when no date
        // was chosen.
        editTextDate.setBackgroundResource(R.drawable.textfield_selector)
        // The callback is registered on a shared helper, so it must be set again each time before
        // the dialog opens.
        DateUtils2.setOnDateSelected { date -> onDateSelected(date) }
        DateUtils2.showDatePickerDialog(
            MainActivity.getInstance(),
            editTextDate,
            examDate,
            oldestScreeningDate
        )
    } //showDatePicker

    /**
     * Only this callback sets examDate; the text field itself is filled by the date helper, which
     * receives editTextDate.
     */
    private fun onDateSelected(date: Date)
    {
        editTextDate.setBackgroundResource(R.drawable.textfield_selector)
        examDate = date
    }

    /**
     * Needs the medication list's first row to be bound as a PatientMedicineViewHolder; otherwise
     * the cast throws. Removes rows for one condition, "Diabetes" or "Hypertension".
     */
    private fun clearMedicinesByCondition(condition: String)
    {
        val viewHolder =
            patientMedicationRecyclerViewList.findViewHolderForAdapterPosition(0) as ParentAdapter.PatientMedicineViewHolder
        viewHolder.currentMedicineAdapter().removeMedicinesByCondition(condition)
    }

    /**
     * With "No" selected, conditions that are not under treatment cannot stay checked, so they are
     * unchecked and the prescription alert is shown. When no condition remains open for entry, the
     * whole form is disabled and cleared; vitals and medicines of any unchecked condition are
     * always cleared.
     */
    private fun onHealthCardOrConditionChanged()
    {
        // Conditions already under treatment are exempt, because their boxes are locked checked by
        // loadScreeningStatus.
        if (radioButtonHealthCardNo.isChecked) {
            if (!hasHypertensionTreatment) {
                if (checkBoxHypertension.isChecked) {
                    // Setting isChecked fires onCheckedChanged again, which re-enters this method;
                    // compulsoryPrescriptionShown keeps the nested pass from opening a second
                    // alert.
                    checkBoxHypertension.isChecked = false
                    showCompulsoryPrescriptionAlert()
                }
            }
            if (!hasDiabetesTreatment) {
                if (checkBoxDiabetes.isChecked) {
                    checkBoxDiabetes.isChecked = false
                    showCompulsoryPrescriptionAlert()
                }
            }
        }
        // True only when the health card is not "No" and at least one condition is checked; for
        // example "Yes" with diabetes checked gives true and keeps the form enabled.
        val conditionChanged =
            !radioButtonHealthCardNo.isChecked && (checkBoxDiabetes.isChecked || checkBoxHypertension.isChecked)
        // Treatment flags override: a patient already under treatment keeps the form enabled even
        // when the health card is "No".
        if (!conditionChanged && !hasHypertensionTreatment && !hasDiabetesTreatment) {
            medicineAdapter.setMedicineEditable(
                false,
                checkBoxDiabetes.isChecked,
                checkBoxHypertension.isChecked
            )
            // Clearing examDate together with the text makes onSaveClicked flag the date again if
            // the form is re-enabled.
            editTextDate.text.clear()
            examDate = null
            textViewShowHistory.isEnabled = false
            checkBoxDeclaration.isChecked = false
            checkBoxDeclaration.isEnabled = false
            spinnerFileType.setSelection(0)
            spinnerFileType.isEnabled = false
            buttonUpload.isEnabled = false
            textViewFileFormat.isEnabled = false
            disableRbsFields()
            disableBpFields()
        }
        // Runs whatever the branch above decided, so unchecking diabetes alone drops its reading
        // and medicines while keeping hypertension data.
        if (!checkBoxDiabetes.isChecked) {
            editTextRBS.text.clear()
            clearMedicinesByCondition("Diabetes")
        }
        // Blood pressure and pulse are cleared together so no half-filled reading is left for the
        // pair check in onSaveClicked.
        if (!checkBoxHypertension.isChecked) {
            editTextSystolic.text.clear()
            editTextDiastolic.text.clear()
            editTextPulseRate.text.clear()
            clearMedicinesByCondition("Hypertension")
        }
    }

    /**
     * Called when the declaration is unchecked; it empties the doctor details and the timestamp,
     * so an undeclared save carries empty attestation text and facility position 0.
     */
    private fun disableDocumentFields() {
        textViewDeclaration.isEnabled = false
        textViewDocName.isEnabled = false
        textViewDocRefNum.isEnabled = false
        textViewDocFacility.isEnabled = false
        editTextDocName.text.clear()
        editTextDocName.isEnabled = false
        editTextDocRefNum.text.clear()
        editTextDocRefNum.isEnabled = false
        spinnerDocFacility.setSelection(0)
        spinnerDocFacility.isEnabled = false
        textViewDateTime.text = ""
    }

    /**
     * Clears the glucose reading as well as disabling it, so hidden input never reaches
     * saveTreatment.
     */
    private fun disableRbsFields() {
        textViewRBS.isEnabled = false
        editTextRBS.text.clear()
        editTextRBS.isEnabled = false
    }

    /**
     * Clears all three blood-pressure inputs so the pair and range checks in onSaveClicked see no
     * stale values.
     */
    private fun disableBpFields() {
        textViewSystolic.isEnabled = false
        textViewDiastolic.isEnabled = false
        textViewPulseRate.isEnabled = false
        editTextSystolic.text.clear()
        editTextSystolic.isEnabled = false
        editTextDiastolic.text.clear()
        editTextDiastolic.isEnabled = false
        editTextPulseRate.text.clear()
        editTextPulseRate.isEnabled = false
    }


    //alert pop up when user unchecks HT or DM checkbox registered with HealthCard
    private fun showCompulsoryPrescriptionAlert()
    {
        // Shows the alert at most once until its OK button resets the flag.
        if(compulsoryPrescriptionShown==false)
        {
            compulsoryPrescriptionShown = true
            val message = MainActivity.getInstance().getString(R.string.compulsory_prescription)
            val dialog = DialogHelper.create(message, R.layout.generic_pop_up, false)
            val cancelButton = dialog.findViewById<Button>(R.id.button_cancel)
            cancelButton.visibility = View.GONE
            val okButton = dialog.findViewById<Button>(R.id.button_ok)
            okButton.setOnClickListener { view -> onCompulsoryAlertOk(dialog, view) }
        }
    }

    /**
     * Resetting the flag allows the alert to appear again on the next uncheck.
     */
    private fun onCompulsoryAlertOk(dialog: Dialog, view: View)
    {

        compulsoryPrescriptionShown = false
        dialog.dismiss()

    }

    /**
     * Opens the vitals, medicines, declaration and upload controls when "Yes" is chosen with a
     * condition checked, or when either disease is already under treatment. It never disables
     * anything; onHealthCardOrConditionChanged does that.
     */
    private fun enableFormFields()
    {
        // For example, "Yes" with only hypertension checked gives true; "No" gives false unless a
        // treatment flag is set.
        val conditionChanged =
            radioButtonHealthCardYes.isChecked && (checkBoxHypertension.isChecked || checkBoxDiabetes.isChecked)
        if (conditionChanged || hasHypertensionTreatment || hasDiabetesTreatment) {
            medicineAdapter.setMedicineEditable(
                true,
                checkBoxDiabetes.isChecked,
                checkBoxHypertension.isChecked
            )
            textViewShowHistory.isEnabled = true
            checkBoxDeclaration.isEnabled = true
            spinnerFileType.isEnabled = true
            buttonUpload.isEnabled = true
            textViewRBS.isEnabled = true
            editTextRBS.isEnabled = true
            textViewSystolic.isEnabled = true
            textViewDiastolic.isEnabled = true
            textViewPulseRate.isEnabled = true
            editTextSystolic.isEnabled = true
            editTextDiastolic.isEnabled = true
            editTextPulseRate.isEnabled = true
            textViewFileFormat.isEnabled = true
        }
    }

    /**
     * Turns on the doctor details and stamps the moment the declaration was ticked.
     */
    private fun enableDocumentFields() {
        textViewDeclaration.isEnabled = true
        textViewDocName.isEnabled = true
        textViewDocRefNum.isEnabled = true
        textViewDocFacility.isEnabled = true
        editTextDocName.isEnabled = true
        editTextDocRefNum.isEnabled = true
        spinnerDocFacility.isEnabled = true
        // Twelve-hour clock with an AM/PM marker; Locale.US keeps the marker and digits in English
        // whatever the device language.
        val dateFormat: DateFormat =
            SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US)
        val currentTime: Date =
            Calendar.getInstance().time
        textViewDateTime.text = dateFormat.format(currentTime)
    }

    /**
     * Requests the current individual's medicines; the results arrive through the observers set up
     * in setupListeners.
     */
    private fun loadPatientMedicines() {
        mPatientMedicineViewModel.loadMedicines(PatientLandingScreen.getInstance().currentIndividual.id)
    }

    /**
     * Returns the earliest form date, or creation time when form_date is NULL, among the
     * screening's history rows whose workflow action has tablet status "Under Treatment", or null
     * when there is none.
     */
    private fun getOldestTreatmentDate(screeningId: String): Date? {
        // Earliest form (or creation) date of the screening's "Under Treatment" history
        val query = "select min(COALESCE(sh.form_date, sh.created_time)) as oldestDate from screening_history sh "+
                "where sh.screening_id = ? and " +
                "sh.workflow_action_id in (select id from workflow_action where tablet_status = 'Under Treatment') "


        // A raw query through the SQLCipher handle is used because the nested sub-select and MIN
        // aggregate are written directly in SQL.
        val db: SQLiteDatabase = MainActivity.getInstance().databaseHelper.getdbInstance()

        var result: Date? = null
        // The screening id is bound as a parameter instead of being concatenated into the SQL.
        val c: Cursor? = db.rawQuery(query, arrayOf(screeningId))
        if (c != null) {
            if (c.moveToFirst()) {
                // An aggregate query always returns one row, so with no matching history the
                // column is NULL and the result stays null.
                val current = c.getString(c.getColumnIndexOrThrow("oldestDate"))
                if (current != null && current.isNotEmpty()) {
                    // parse reads only the leading yyyy-MM-dd part of the text, so a stored value
                    // with a time after the date still yields that day at midnight.
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    result = sdf.parse(current)
                }
            }
            c.close()
        }

        return result
    } //getOldestTreatmentDate

    /**
     * Counts active, uncompleted type-M follow-ups of the current patient for one disease whose
     * due date lies in a 28-day window around today, from 21 days back to 7 days ahead, both ends
     * included.
     */
    private fun countDueFollowUps(diseaseTypeId: Int): Int {
        val currentDate = Date()
        val calendar: Calendar = GregorianCalendar()
        calendar.time = currentDate
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // First moves today forward 7 days to get the end of the window.
        calendar.add(Calendar.DATE, 7)
        val endDate = simpleDateFormat.format(calendar.time)
        // Then moves back 28 days from that end, so the start is 21 days before today; the window
        // is 28 days wide.
        calendar.add(Calendar.DATE, -28)
        val startDate = simpleDateFormat.format(calendar.time)
        // Both bounds are yyyy-MM-dd strings, the same form SQLite's DATE() returns, so the text
        // comparison follows calendar order.
        val count: Long? = followUpDao?.queryBuilder()?.where()
            ?.eq("individual_id", patient?.id)?.and()
            ?.eq("type", FollowUpType.M)?.and()
            ?.eq("active", true)?.and()
            ?.eq("completed", false)?.and()
            ?.raw("DATE(due_date) >= '$startDate'")?.and()
            ?.raw("DATE(due_date) <= '$endDate'")?.and()
            ?.eq("disease_type_id", diseaseTypeId)?.countOf()

        // Needs followUpDao from initDependencies; with a null DAO the chain yields null and this
        // throws.
        return count!!.toInt()

    } //countDueFollowUps

    /**
     * Opens the history dialog for the current individual on the activity's fragment manager.
     */
    private fun showPatientHistory() {
        val id = PatientLandingScreen.getInstance().currentIndividual.id
        val historyPopUpFragment =
            HistoryPopUpFragment.newInstance(id)
        historyPopUpFragment.show(
            MainActivity.getInstance().supportFragmentManager,
            "PatientHistoryListViewDialog"
        )
    } //showPatientHistory

    /**
     * Returns to the screening view for the same patient and family; cancel, successful save and
     * the save error dialog all end here.
     */
    private fun navigateToScreening()
    {

        val bundle = Bundle()
        bundle.putString("cphm_id", patient?.id)
        bundle.putString("family_id", patient?.family_id?.id)
        bundle.putString("to_screen", "screening")
        // The target index 5 and the bundle keys are read by MainActivity.navigateTo.
        MainActivity.getInstance().navigateTo(5, bundle)
    } //navigateToScreening

    /**
     * Binds this fragment to the landing screen's view model and the shared database helper; must
     * run before bindViews and loadScreeningStatus, which use what it assigns.
     */
    private fun initDependencies()
    {
        // The view model is scoped to the landing screen, so it is shared with that screen rather
        // than owned by this fragment.
        viewModel = ViewModelProviders.of(PatientLandingScreen.getInstance())
            .get(ScreeningViewModel::class.java)
        val apiClient = App.getApiClient()
        val medicineRepository = MedicineRepository(apiClient)
        // The medicine view model comes from a holder built on a repository around the app's API
        // client.
        mPatientMedicineViewModel =
            ProfileViewModelHolder(medicineRepository).profileViewModel
        patient = PatientLandingScreen.getInstance().currentIndividual
        screeningDao =
            MainActivity.getInstance().databaseHelper.screeningRuntimeDao
        screeningHistoryDao =
            MainActivity.getInstance().databaseHelper.screeningHistoryRuntimeDao
        portalHealthRecordDao =
            MainActivity.getInstance().databaseHelper.portalHealthRecordRuntimeDao
        portalHealthRecordHistoryDao =
            MainActivity.getInstance().databaseHelper
                .portalHealthRecordHistoryRuntimeDao
        followUpDao =
            MainActivity.getInstance().databaseHelper.followupRuntimeDao
        teleConsultProofDao =
            MainActivity.getInstance().databaseHelper.teleConsultProofRuntimeDao
        // This DAO reads the health_record table queried in showCbacPendingAlert.
        healthRecordDao =
            MainActivity.getInstance().databaseHelper.getHEALTH_RECORD_REGISTER_RegisterRuntimeDao()
        workflowActionDao =
            MainActivity.getInstance().databaseHelper.workflowActionRuntimeDao
    }

    /**
     * Skips the request entirely when offline, so no error toast is shown for that case.
     */
    private fun loadPatientMedicinesIfOnline() {
        if (AppHelper.isNetworkAvailable(mContext)) {
            loadPatientMedicines()
        }
    }

    /**
     * Caches every widget of the freshly inflated view in lateinit fields; any method that touches
     * the form needs this to have run for the current view.
     */
    private fun bindViews(view: View) {
        editTextDate = view.findViewById(R.id.date_tv)
        checkBoxHypertension = view.findViewById(R.id.hypertension_cb)
        checkBoxDiabetes = view.findViewById(R.id.diabetes_cb)
        healthCardRadioGroup = view.findViewById(R.id.health_card_available_rg)
        radioButtonHealthCardYes = view.findViewById(R.id.health_card_available_yes)
        radioButtonHealthCardNo = view.findViewById(R.id.health_card_available_no)
        textViewShowHistory = view.findViewById(R.id.show_history_tv_with_click_action)
        editTextSystolic = view.findViewById(R.id.systolic_et)
        editTextDiastolic = view.findViewById(R.id.diastolic_et)
        editTextPulseRate = view.findViewById(R.id.heart_rate_et)
        editTextRBS = view.findViewById(R.id.blood_sugar_et)
        patientMedicationRecyclerViewList = view.findViewById(R.id.current_medication_list)
        checkBoxDeclaration = view.findViewById(R.id.declaration_cb)
        textViewAttestationError = view.findViewById(R.id.attestation_error)
        editTextDocName = view.findViewById(R.id.doctor_name_et)
        editTextDocRefNum = view.findViewById(R.id.ref_num_et)
        spinnerDocFacility = view.findViewById(R.id.doctor_facility_spinner)
        textViewDateTime = view.findViewById(R.id.date_time)
        editTextDoctorFacility = view.findViewById(R.id.enter_the_name_et)
        spinnerFileType = view.findViewById(R.id.document_spinner)
        buttonUpload = view.findViewById(R.id.upload_button)
        recyclerViewDocumentList = view.findViewById(R.id.file_name_with_cancel_list)
        textViewFilesUploaded = view.findViewById(R.id.files_uploaded_tv)
        buttonCancel = view.findViewById(R.id.cancel_btn)
        buttonSave = view.findViewById(R.id.save_btn)
        textViewSystolic = view.findViewById(R.id.systolic_tv)
        textViewDiastolic = view.findViewById(R.id.diastolic_tv)
        textViewPulseRate = view.findViewById(R.id.heart_rate_tv)
        textViewRBS = view.findViewById(R.id.blood_sugar_tv)
        textViewDocName = view.findViewById(R.id.doctor_consulted_tv)
        textViewDocRefNum = view.findViewById(R.id.ref_num_tv)
        textViewDocFacility = view.findViewById(R.id.doctor_facility_tv)
        textViewFileFormat = view.findViewById(R.id.file_format_tv)
        textViewDeclaration = view.findViewById(R.id.textViewDeclaration)

        // Systolic, diastolic and glucose are shown as required, matching the checks in
        // onSaveClicked; the pulse rate is optional.
        markRequired(textViewSystolic, true)
        markRequired(textViewDiastolic, true)
        markRequired(textViewRBS, true)
        // Listeners are attached only after all fields are bound, because the watchers and check
        // handlers touch several fields.
        setupListeners(view)
    }

    private fun setupListeners(view: View) {

        // Live feedback only: an empty field resets the border, a value outside 30 to 300 gets the
        // error border, and an in-range value turns red outside the 91 to 139 band.
        editTextSystolic.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Reading the field directly instead of the Editable argument gives the same text,
                // since the watcher belongs to this field.
                if (editTextSystolic.text.toString().length == 0) editTextSystolic.setBackgroundResource(
                    R.drawable.textfield_selector
                ) else {
                    // toInt throws on text that is not a whole number, so this relies on the field
                    // only accepting digits.
                    val systolic = editTextSystolic.text.toString().toInt()
                    if (!Validator.isInRange(30, 300, systolic)) {
                        editTextSystolic.setBackgroundResource(R.drawable.textfield_selector_error)
                    } else {
                        editTextSystolic.setBackgroundResource(R.drawable.textfield_selector)
                        // Strict bounds: 139 shows black, while 140 and 90 show red.
                        if (systolic > 90 && systolic < 140) {
                            editTextSystolic.setTextColor(Color.BLACK)
                        } else {
                            editTextSystolic.setTextColor(Color.RED)
                        }
                    }
                }
            }
        })

        // Same scheme as systolic, with 30 to 300 as the valid range and 61 to 89 as the black
        // band.
        editTextDiastolic.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (editTextDiastolic.text.toString().length == 0) editTextDiastolic.setBackgroundResource(
                    R.drawable.textfield_selector
                ) else {
                    val dystolic = editTextDiastolic.text.toString().toInt()
                    if (!Validator.isInRange(30, 300, dystolic)) {
                        editTextDiastolic.setBackgroundResource(R.drawable.textfield_selector_error)
                    } else {
                        editTextDiastolic.setBackgroundResource(R.drawable.textfield_selector)
                        // For example 80 shows black, while 90 and 60 show red.
                        if (dystolic > 60 && dystolic < 90) {
                            editTextDiastolic.setTextColor(Color.BLACK)
                        } else {
                            editTextDiastolic.setTextColor(Color.RED)
                        }
                    }
                }
            }
        })

        // The glucose reading is valid from 40 to 600; invalid values get both the error border
        // and red text.
        editTextRBS.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (editTextRBS.text.toString().length == 0) editTextRBS.setBackgroundResource(
                    R.drawable.textfield_selector
                ) else {
                    val rbs = editTextRBS.text.toString().toInt()
                    // Unlike the blood-pressure watchers, an out-of-range value also turns the
                    // text red here.
                    if (!Validator.isInRange(40, 600, rbs)) {
                        editTextRBS.setBackgroundResource(R.drawable.textfield_selector_error)
                        editTextRBS.setTextColor(Color.RED)
                    } else {
                        editTextRBS.setBackgroundResource(R.drawable.textfield_selector)
                        // Values from the valid range below 200 show black; 200 or more show red.
                        if (rbs < 200) {
                            editTextRBS.setTextColor(Color.BLACK)
                        } else {
                            editTextRBS.setTextColor(Color.RED)
                        }
                    }
                }
            }
        })

        // Pulse only gets the border check against 40 to 215; its text colour never changes.
        editTextPulseRate.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (editTextPulseRate.text.toString().length == 0) editTextPulseRate.setBackgroundResource(
                    R.drawable.textfield_selector
                ) else {
                    val pulseRate = editTextPulseRate.text.toString().toInt()
                    if (!Validator.isInRange(40, 215, pulseRate)) {
                        editTextPulseRate.setBackgroundResource(R.drawable.textfield_selector_error)
                    } else {
                        editTextPulseRate.setBackgroundResource(R.drawable.textfield_selector)
                    }
                }
            }
        })

        // The facility spinner's positions are mapped to facility ids in the fill methods: 1, 2
        // and 3 give PHC, SECONDARY and TERTIARY.
        val facilityAdapter = ArrayAdapter(
            MainActivity.getInstance().applicationContext,
            R.layout.spinner_background,
            PatientLandingScreen.getInstance().resources.getStringArray(R.array.doctor_facility_spinner)
        )
        facilityAdapter.setDropDownViewResource(R.layout.spinner_item)
        spinnerDocFacility.adapter = facilityAdapter
        // Stays disabled until the declaration is ticked and enableDocumentFields runs.
        spinnerDocFacility.isEnabled = false

        // Labels come from supporting_docs, while the value kept is taken from supporting_docs_key
        // at the same position, so both arrays must stay the same length and order.
        val supportingDocsAdapter = ArrayAdapter(
            MainActivity.getInstance().applicationContext,
            R.layout.spinner_background,
            PatientLandingScreen.getInstance().resources.getStringArray(R.array.supporting_docs)
        )
        supportingDocsAdapter.setDropDownViewResource(R.layout.spinner_item)
        spinnerFileType.adapter = supportingDocsAdapter
        spinnerFileType.isEnabled = false

        // All four go through onCheckedChanged, whose branches decide between enabling the form
        // and running the health-card rules.
        checkBoxDiabetes.setOnCheckedChangeListener(this)
        checkBoxHypertension.setOnCheckedChangeListener(this)
        radioButtonHealthCardYes.setOnCheckedChangeListener(this)
        radioButtonHealthCardNo.setOnCheckedChangeListener(this)

        // The declaration has its own handler because it switches only the doctor details, not the
        // rest of the form.
        checkBoxDeclaration.setOnCheckedChangeListener { button, isChecked ->
            onDeclarationChecked(
                button,
                isChecked
            )
        }
        spinnerFileType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
               // The key at the chosen position is stored; handleIntent passes it to the file
               // adapter with each new attachment.
               val fileTypeValue = PatientLandingScreen.getInstance()
                   .resources
                   .getStringArray(R.array.supporting_docs_key)[position]
               selectedFileType = fileTypeValue
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Do nothing
            }
        }

        // All clicks go through onClickListener and are dispatched by view id in onViewClick.
        editTextDate.setOnClickListener(onClickListener)
        textViewShowHistory.setOnClickListener(onClickListener)
        buttonUpload.setOnClickListener(onClickListener)
        buttonCancel.setOnClickListener(onClickListener)
        buttonSave.setOnClickListener(onClickListener)
        patientMedicationRecyclerViewList.layoutManager =
            LinearLayoutManager(patientMedicationRecyclerViewList.context, LinearLayoutManager.VERTICAL, false)
        // The medication list has one row whose view holder contains the current and prescribed
        // medicine lists read by the validation methods.
        patientMedicationRecyclerViewList.adapter = medicineAdapter
        patientMedicationRecyclerViewList.isNestedScrollingEnabled = false
        // Observers are registered only on the medicine view model obtained in initDependencies.
        val viewModel = mPatientMedicineViewModel
        observeProgress(view, viewModel)
        observeNoMedicine(viewModel)
        observeMedicineList(viewModel)
        observeErrors(viewModel)
        // The adapter reports row events back to this fragment as ParentListener.
        medicineAdapter.setListener(this)
        medicineAdapter.loadMedicines()
        // Registers this fragment as the landing screen's result callback; handleIntent is this
        // class's IntentListener entry point for picker results.
        PatientLandingScreen.getInstance().setResultCallback(this)
    }

    /**
     * Ticking the declaration enables and timestamps the doctor fields; unticking clears them.
     */
    private fun onDeclarationChecked(buttonView: CompoundButton, isChecked: Boolean)
    {
        if (isChecked) {
            enableDocumentFields()
        } else {
            disableDocumentFields()
        }
    } //onDeclarationChecked

    /**
     * Returns the current-medicine list's row validation message, or null or empty when all rows
     * pass; needs the first medication row to be bound.
     */
    private fun getCurrentMedicineError(): String? {
        val childHolder =
            patientMedicationRecyclerViewList.findViewHolderForAdapterPosition(0) as ParentAdapter.PatientMedicineViewHolder
        val adapter = childHolder.currentMedicineAdapter()
        val recyclerView = childHolder.view.findViewById<RecyclerView>(R.id.medicine_recycler_view)
        return adapter.validateRows(recyclerView)
    }

    /**
     * Same check for the prescribed-medicine list inside the same view holder.
     */
    private fun getPrescribedMedicineError(): String? {
        val childHolder =
            patientMedicationRecyclerViewList.findViewHolderForAdapterPosition(0) as ParentAdapter.PatientMedicineViewHolder
        val adapter = childHolder.prescribedMedicineAdapter()
        val recyclerView = childHolder.view.findViewById<RecyclerView>(R.id.medicine_prescribed_recycler_view)
        return adapter.validateRows(recyclerView)
    }

    /**
     * Builds fresh diabetes examination, diagnosis and treatment models for one encounter, copying
     * examDate, the glucose reading, the chosen medicines, the attestation fields and the attached
     * files.
     */
    private fun fillDiabetesTreatmentModels(
        encounterId: String,
        selectedMedicineCourse: List<MedicineModel>,
        fileList: List<TreatmentFiles.TeleconFile>)
    {
        // These objects replace the ones saveTreatment assigned just before calling this method.
        examinationObjectDM = DiabetesExaminationModel()
        examinationObjectDM.encounterId = encounterId
        examinationObjectDM.diabetesExamination.examDate = examDate
        // The glucose text must be a number; onSaveClicked requires it whenever the diabetes
        // section is saved.
        examinationObjectDM.diabetesExamination.randomBloodGlucose = editTextRBS.text.toString().toInt()
        diagnosisObjectDM = DiabetesDiagnosisModel()
        diagnosisObjectDM.encounterId = encounterId
        diagnosisObjectDM.date = examDate
        // Upper-casing uses the device locale, so the stored text depends on the locale's case
        // rules.
        diagnosisObjectDM.selectedDiagnosis = "Confirmed".uppercase(Locale.getDefault())
        diagnosisObjectDM.prescriptionAvailable = true
        treatmentObjectDM = DiabetesTreatmentModel()
        treatmentObjectDM.encounterId = encounterId
        val diabetesTreatment = treatmentObjectDM.diabetesTreatment.diabetesTreatmentItem
        diabetesTreatment.isProtocolOverriden = false
        diabetesTreatment.facility = FacilityType.SUBCENTER.facility
        diabetesTreatment.treatDate = examDate
        diabetesTreatment.randomBloodGlucose = editTextRBS.text.toString().toInt()
        // The treatment date is the chosen exam date, while this stamp records the moment of
        // saving.
        diabetesTreatment.treatDateWithTimeStamp = Date()
        diabetesTreatment.diabetesDiagnosisModel = diagnosisObjectDM
        diabetesTreatment.selectedMedicinesCourse = selectedMedicineCourse
        val treatmentAttestation = treatmentObjectDM.treatmentAttestation
        treatmentAttestation.declaration = checkBoxDeclaration.isChecked
        treatmentAttestation.doctorConsulted = editTextDocName.text.toString()
        treatmentAttestation.referenceNumber = editTextDocRefNum.text.toString()
        // Position 0 or any other unmapped position stores 0 as the facility id.
        val selectedDocFacility: Int = when (spinnerDocFacility.selectedItemPosition) {
            1 -> {
                FacilityType.PHC.id
            }
            2 -> {
                FacilityType.SECONDARY.id
            }
            3 -> {
                FacilityType.TERTIARY.id
            }
            else -> {
                0
            }
        }
        treatmentObjectDM.treatmentAttestation.doctorFacility = selectedDocFacility
        // The same file list is attached to both diseases' models when both are saved.
        treatmentObjectDM.treatmentFiles.teleconFiles = fileList
    }

    /**
     * Fills the hypertension models with examDate, the blood-pressure readings, the chosen
     * medicines, the attestation fields and the files. Unlike the diabetes version it does not
     * create the models, so saveTreatment must assign them first.
     */
    private fun fillHypertensionTreatmentModels(
        encounterId: String,
        selectedMedicineCourse: List<MedicineModel>,
        fileList: List<TreatmentFiles.TeleconFile>)
    {
        // The diagnosis model gets no encounter id here, unlike the examination and treatment
        // models.
        examinationObjectHT.encounterId = encounterId
        examinationObjectHT.isVitalsEdited = true
        examinationObjectHT.hypertensionExamination.assessmentDate = examDate
        examinationObjectHT.hypertensionExamination.systolic =
            editTextSystolic.text.toString().toInt()
        examinationObjectHT.hypertensionExamination.diastolic =
            editTextDiastolic.text.toString().toInt()
        // Pulse is optional: an empty field leaves heartRate unset, and the examination keeps it
        // as text.
        if (!(editTextPulseRate.text.toString().isEmpty())) {
            examinationObjectHT.hypertensionExamination.heartRate =
                editTextPulseRate.text.toString()
        }
        diagnosisObjectHT.assessmentDate = examDate
        diagnosisObjectHT.selectedDiagnosis = "CONFIRMED_STAGE_1"
        diagnosisObjectHT.prescriptionAvailable = true
        treatmentObjectHT.encounterId = encounterId
        treatmentObjectHT.hypertensionTreatmentItem.facility =
            FacilityType.SUBCENTER.facility
        treatmentObjectHT.hypertensionTreatmentItem.treatDate = examDate
        treatmentObjectHT.hypertensionTreatmentItem.systolic =
            editTextSystolic.text.toString().toInt()
        treatmentObjectHT.hypertensionTreatmentItem.diastolic =
            editTextDiastolic.text.toString().toInt()

        if (!(editTextPulseRate.text.toString().isEmpty())) {
            // The treatment item keeps the pulse as an integer, unlike the examination model
            // above.
            treatmentObjectHT.hypertensionTreatmentItem.heartRate =
                editTextPulseRate.text.toString().toInt()
        }
        // Stored as epoch milliseconds, whereas the diabetes treatment keeps a Date object for the
        // same stamp.
        treatmentObjectHT.hypertensionTreatmentItem.treatDateWithTimeStamp = Date().time
        treatmentObjectHT.hypertensionTreatmentItem.hypertensionDiagnosis.date = examDate
        treatmentObjectHT.hypertensionTreatmentItem.hypertensionDiagnosis.diagnosisResult =
            "Confirmed"
        treatmentObjectHT.hypertensionTreatmentItem.selectedMedicinesCourse =
            selectedMedicineCourse
        val treatmentAttestation = treatmentObjectHT.treatmentAttestation
        treatmentAttestation.declaration = checkBoxDeclaration.isChecked
        treatmentAttestation.doctorConsulted = editTextDocName.text.toString()
        treatmentAttestation.referenceNumber = editTextDocRefNum.text.toString()
        val selectedDocFacility: Int = when (spinnerDocFacility.selectedItemPosition) {
            1 -> {
                FacilityType.PHC.id
            }
            2 -> {
                FacilityType.SECONDARY.id
            }
            3 -> {
                FacilityType.TERTIARY.id
            }
            else -> {
                0
            }
        }
        treatmentObjectHT.treatmentAttestation.doctorFacility = selectedDocFacility
        treatmentObjectHT.treatmentFiles.teleconFiles = fileList
    }

    /**
     * Ids with no branch are ignored.
     */
    private fun onViewClick(view: View)
    {
        when (view.id) {
            R.id.date_tv -> {
                showDatePicker()
            }
            R.id.show_history_tv_with_click_action -> {
                showPatientHistory()
            }
            R.id.upload_button -> {
                onUploadClicked()
            }
            R.id.save_btn -> {
                onSaveClicked()
            }
            R.id.cancel_btn -> {
                showCancelConfirmation()
            }
        }
    }

    // Expected number of rows per table for the transaction counters
    private fun updateFollowUpCounts() {
        // Each key is a table name and each value an expected row count, so TxnManager receives
        // one entry per table even when a count is zero.
        val followCountMap = LinkedHashMap<String, Int>()

        var followUpCount = 0
        var healthRecordCount = 0
        var healthRecordHistoryCount = 0
        var screeningHistoryCount = 0
        var screeningCount = 0
        var followupCount: Long?

        //HT
        if ((checkBoxHypertension.isChecked && radioButtonHealthCardYes.isChecked) || hasHypertensionTreatment) {
            // Assigns rather than adds, so this hypertension block must stay ahead of the diabetes
            // block, which adds to the same counters.
            followUpCount = if (newHypertensionScreening) 2 else 0

            //HT MQ Follow up
            if (checkBoxDeclaration.isChecked) {
                // One row for the new MQ follow-up, plus one for each open MQ follow-up found
                // below, since the transaction closes those.
                followUpCount++
                followupCount = followUpDao?.queryBuilder()?.where()
                    ?.eq("individual_id", patient?.id)?.and()
                    ?.eq("type", FollowUpType.MQ.toString())?.and()
                    ?.eq("active", true)?.and()
                    ?.eq("completed", false)?.and()
                    ?.eq("disease_type_id", AppHelper.diseaseCodes["Hypertension"])?.countOf()

                // A null count, from a missing DAO, adds nothing.
                if (followupCount != null && followupCount > 0) {
                    followUpCount += followupCount.toInt()
                }
            }

            //If BP vitals are entered
            if (!editTextSystolic.text.toString().isEmpty() && !editTextDiastolic.text.toString().isEmpty()) {
                // Entered blood pressure adds one row to the health record and history tables: 5
                // instead of 4.
                healthRecordCount = 5
                healthRecordHistoryCount = 5
            } else {
                healthRecordCount = 4
                healthRecordHistoryCount = 4
            }

            //If there is Follow-up for RISK for this patient and disease (HT) - close risk follow-ups for disease
            followupCount = followUpDao?.queryBuilder()?.where()
                ?.eq("individual_id", patient?.id)?.and()
                ?.eq("type", FollowUpType.R.toString())?.and()
                ?.eq("active", true)?.and()
                ?.eq("completed", false)?.and()
                ?.eq("disease_type_id", AppHelper.diseaseCodes["Hypertension"])?.countOf()

            // Finding open R follow-ups both adds their rows and sets the flag that makes the
            // transaction close them.
            if (followupCount != null && followupCount > 0) {
                hasHypertensionRiskFollowUp = true
                followUpCount += followupCount.toInt()
            }

            //If there are monthly follow-ups pending
            followupCount = countDueFollowUps(AppHelper.diseaseCodes["Hypertension"]!!).toLong()
            // Same pattern for type-M follow-ups in the window computed by countDueFollowUps.
            if (followupCount > 0) {
                hasHypertensionMonthlyFollowUp = true
                followUpCount += followupCount.toInt()
            }

            // Four history rows match the four saveScreeningHistoryRegister calls per disease in
            // saveTreatment, and one screening row is written per disease.
            screeningHistoryCount = 4
            screeningCount = 1
        } //HT

        //DM
        if ((checkBoxDiabetes.isChecked && radioButtonHealthCardYes.isChecked) || hasDiabetesTreatment) {
            // Diabetes adds to the hypertension figures, so with both diseases the counts hold 2
            // screenings and 8 screening history rows.
            screeningCount++
            screeningHistoryCount += 4
            healthRecordCount += 4
            healthRecordHistoryCount += 4

            //New screening registration
            if (newDiabetesScreening) {
                // A new diabetes screening adds 2 follow-up rows, the same as a new hypertension
                // screening above.
                followUpCount += 2
            }

            //DM MQ Follow up
            if (checkBoxDeclaration.isChecked) {
                followUpCount++
                followupCount = followUpDao?.queryBuilder()?.where()
                    ?.eq("individual_id", patient?.id)?.and()
                    ?.eq("type", FollowUpType.MQ.toString())?.and()
                    ?.eq("active", true)?.and()
                    ?.eq("completed", false)?.and()
                    ?.eq("disease_type_id", AppHelper.diseaseCodes["Diabetes"])?.countOf()
                if (followupCount != null && followupCount > 0) {
                    followUpCount += followupCount.toInt()
                }
            }

            //Diabetes Vitals saved
            if (!editTextRBS.text.toString().isEmpty()) {
                // A glucose reading adds one row to each health record table.
                healthRecordCount++
                healthRecordHistoryCount++
            }

            //If there is Follow-up for RISK for this patient and disease (DM) - close risk follow-ups for disease
            followupCount = followUpDao?.queryBuilder()?.where()
                ?.eq("individual_id", patient?.id)?.and()
                ?.eq("type", FollowUpType.R.toString())?.and()
                ?.eq("active", true)?.and()
                ?.eq("completed", false)?.and()
                ?.eq("disease_type_id", AppHelper.diseaseCodes["Diabetes"])?.countOf()
            if (followupCount != null && followupCount > 0) {
                hasDiabetesRiskFollowUp = true
                followUpCount += followupCount.toInt()
            }

            //If there are monthly follow-ups pending
            followupCount = countDueFollowUps(AppHelper.diseaseCodes["Diabetes"]!!).toLong()
            if (followupCount > 0) {
                hasDiabetesMonthlyFollowUp = true
                followUpCount += followupCount.toInt()
            }
        } //DM

        //Common to DM & HT
        if (checkBoxDiabetes.isChecked || checkBoxHypertension.isChecked) {
            // One more row when any condition is checked. Trace for hypertension alone, new
            // screening, declaration ticked, blood pressure entered and no open follow-ups:
            // screening 1, screening history 4, health record 5 + 1 = 6, history 6, follow-up 2 +
            // 1 = 3.
            healthRecordCount++
            healthRecordHistoryCount++
        }

        // Insertion into a LinkedHashMap keeps this table order when the map is iterated.
        followCountMap[screeningTableName] = screeningCount
        followCountMap[screeningHistoryTableName] = screeningHistoryCount
        followCountMap[phrTableName] = healthRecordCount
        followCountMap[phrhTableName] = healthRecordHistoryCount
        followCountMap[followUpTableName] = followUpCount

        // Hands the expected counts to the transaction manager under the patient's id before any
        // row is written.
        TxnManager.getInstance().updateTxnCounts(patient?.id, followCountMap)
    }

    /**
     * Builds a new diabetes screening in memory with a fresh id, the current user and a
     * normal-range status; nothing is stored until saveTreatment writes it.
     */
    private fun createDiabetesScreening() {
        newDiabetesScreening = true
        screeningRegisterDiabetes = screening()
        screeningRegisterDiabetes!!.id = UUID.randomUUID().toString()
        screeningRegisterDiabetes!!.screening_type_id = AppHelper.diseaseCodes["Diabetes"]!!
        screeningRegisterDiabetes!!.individual_id = patient
        screeningRegisterDiabetes!!.created_user = AppHelper.getCurrentUser().id
        screeningRegisterDiabetes!!.setCreated_time(Date())
        // The program id comes from AppHelper.generateScreeningId with the patient id, the disease
        // code and the value 1.
        screeningRegisterDiabetes!!.program_id =
            AppHelper.generateScreeningId(
                patient!!.id,
                AppHelper.diseaseCodes["Diabetes"]!!,
                1
            )
        // A new screening starts with the "Within Normal Range" status code.
        screeningRegisterDiabetes!!.attribute_id = AppHelper.statusCodes["Within Normal Range"]!!
    } //createDiabetesScreening

    /**
     * Hypertension counterpart of createDiabetesScreening; it also sets the new-screening flag
     * that affects counts, screened_date and monthly follow-ups.
     */
    private fun createHypertensionScreening() {
        newHypertensionScreening = true
        screeningRegisterHypertension = screening()
        screeningRegisterHypertension!!.id = UUID.randomUUID().toString()
        screeningRegisterHypertension!!.screening_type_id =
            AppHelper.diseaseCodes["Hypertension"]!!
        screeningRegisterHypertension!!.individual_id = patient
        screeningRegisterHypertension!!.created_user = AppHelper.getCurrentUser().id
        screeningRegisterHypertension!!.setCreated_time(Date())
        screeningRegisterHypertension!!.program_id =
            AppHelper.generateScreeningId(
                patient!!.id,
                AppHelper.diseaseCodes["Hypertension"]!!,
                1
            )
        screeningRegisterHypertension!!.attribute_id =
            AppHelper.statusCodes["Within Normal Range"]!!
    } //createHypertensionScreening

    /**
     * For each disease, loads the newest screening excluding ind_state 2; if it is "Under
     * Treatment", locks its box checked and enables the form, otherwise a missing screening is
     * created in memory. Then it records the oldest treatment date, checks for the pending
     * type-900 record and checks the attachment limit.
     */
    private fun loadScreeningStatus()
    {
        // Sorted by screened_date newest first and limited to one row, so the list holds at most
        // one screening.
        val hypertension_array_list =
            screeningDao!!.queryBuilder()
                .orderBy("screened_date", false)
                .limit(1)
                .where()
                .eq("individual_id", patient?.id)
                .and()
                .eq("screening_type_id", AppHelper.diseaseCodes["Hypertension"]!!)
                .and()
                .raw("( ind_state IS NULL OR ind_state != 2)")
                .query()

        if (hypertension_array_list != null && hypertension_array_list.size > 0) {
            // Sorting is applied with the shared comparator from individual.utils before the first
            // entry is taken.
            hypertension_array_list.sortWith(getComparator())
            screeningRegisterHypertension = hypertension_array_list[0]
            // Setting isChecked fires onCheckedChanged, and enableFormFields is called again
            // explicitly now that hasHypertensionTreatment is set.
            if (screeningRegisterHypertension!!.workflow_action_id.tablet_status.equals("Under Treatment")) {
                checkBoxHypertension.isChecked = true
                checkBoxHypertension.isEnabled = false
                hasHypertensionTreatment = true
                enableFormFields()
            }
            // Taken for any stored screening, under treatment or not; a null result leaves
            // oldestScreeningDate unchanged.
            val oldestDate =
                getOldestTreatmentDate(screeningRegisterHypertension!!.id)
            if (oldestDate != null) oldestScreeningDate = oldestDate
        } else {
            createHypertensionScreening()
        }

        val diabetes_array_list =
            screeningDao!!.queryBuilder()
                .orderBy("screened_date", false)
                .limit(1)
                .where()
                .eq("individual_id", patient?.id)
                .and()
                .eq("screening_type_id", AppHelper.diseaseCodes["Diabetes"]!!)
                .and()
                .raw("( ind_state IS NULL OR ind_state != 2)")
                .query()

        if (diabetes_array_list != null && diabetes_array_list.size > 0) {
            diabetes_array_list.sortWith(getComparator())
            screeningRegisterDiabetes = diabetes_array_list[0]
            if (screeningRegisterDiabetes!!.workflow_action_id.tablet_status.equals("Under Treatment")) {
                checkBoxDiabetes.isChecked = true
                checkBoxDiabetes.isEnabled = false
                hasDiabetesTreatment = true
                // Locks both health-card buttons only when both diseases are under treatment; this
                // relies on the hypertension block above having run first.
                if (hasHypertensionTreatment) {
                    radioButtonHealthCardYes.isEnabled = false
                    radioButtonHealthCardNo.isEnabled = false
                }
                enableFormFields()
            }
            val oldestDate =
                getOldestTreatmentDate(screeningRegisterDiabetes!!.id)
            // Keeps the earlier of the two diseases' dates; for example, when diabetes history
            // starts before hypertension's, the diabetes date wins.
            if (oldestDate != null && (oldestScreeningDate == null || oldestDate.compareTo(
                    oldestScreeningDate!!
                ) < 0)
            ) oldestScreeningDate = oldestDate
        } else {
            createDiabetesScreening()
        }

        // Runs on every build of the view, after both screenings are known.
        showCbacPendingAlert()

        // Counts every row in tele_consult_proofs, not only this patient's, against
        // FollowUpConstants.maxFiles.
        val count =
            teleConsultProofDao?.queryBuilder()?.countOf()
        // Reaching the limit offers a sync, but the form stays open.
        if (count!! >= FollowUpConstants.maxFiles) {
            showMaxLimitDialog()
        }

    } //loadScreeningStatus

    /**
     * Runs on the AsyncTask's worker thread. It collects medicines and files, records expected
     * counts, initialises AddTreatmentOperation and then writes everything in one ORMLite
     * transaction, so a throw anywhere rolls all rows back and reaches doInBackground.
     */
    private fun saveTreatment() {

        val startTime = System.currentTimeMillis()
        val mapper = ObjectMapper()
        val medicineHypertensionListSaveList = MedicineListResponseToServer()
        val medicineDiabetesListSaveList = MedicineListResponseToServer()
        // Medicines are read from the adapter, the on-screen list, rather than from the server
        // baseline in medicineList.
        val medList = medicineAdapter.medicines
        medicineHypertensionListSaveList.assesDate = editTextDate.text.toString()
        medicineDiabetesListSaveList.assesDate = editTextDate.text.toString()
        val selectedMedicineCourse: MutableList<MedicineModel> = mutableListOf()
        // Each adapter row becomes a MedicineModel; the condition text decides below which disease
        // it is saved under.
        if (medList.isNotEmpty()) {
            for (i in medList.indices) {
                val medData = MedicineModel()
                medData.condition = medList[i].conditn
                medData.name = medList[i].name
                medData.quantity = medList[i].quan
                medData.frequency = medList[i].freq
                // A missing duration stays null instead of failing.
                medData.duration = medList[i].duratn?.toInt()
                medData.specialInstructions = medList[i].spInst
                selectedMedicineCourse.add(medData)
            }
        }
        // Rows are matched by the exact strings "Hypertension" and "Diabetes"; rows with any other
        // condition text are stored with neither disease.
        val medListHt = medList.filter { it.conditn == "Hypertension" }
        val medListDm = medList.filter { it.conditn == "Diabetes" }
        medicineHypertensionListSaveList.medicines = medListHt.toMutableList()
        medicineDiabetesListSaveList.medicines = medListDm.toMutableList()
        val hypertensionMedicineModelList = selectedMedicineCourse.filter { it.condition == "Hypertension" }
        val diabetesMedicineModelList = selectedMedicineCourse.filter { it.condition == "Diabetes" }
        // Can be null here; the !! in each disease section throws inside the transaction, which
        // rolls it back.
        val fileList = fileAdapter.files

        //Get all the expected transaction numbers
        updateFollowUpCounts()

        //Initialize AddTreatmentOperation
        AddTreatmentOperation.initializeAllObjects(
            patient!!,
            screeningDao,
            screeningHistoryDao,
            portalHealthRecordDao,
            portalHealthRecordHistoryDao,
            followUpDao,
            examDate!!,
            TxnManager.getInstance()
        )

        //Save all data to database
        TransactionManager.callInTransaction(
            MainActivity.getInstance().databaseHelper.connectionSource,
            Callable {

                // Save Hypertension information
                if (checkBoxHypertension.isChecked && radioButtonHealthCardYes.isChecked || hasHypertensionTreatment) {
                    // Each disease section gets its own encounter id, used for the examination,
                    // treatment, file links and health record rows.
                    val encounterIdHT = UUID.randomUUID().toString()
                    //Fill models to convert to JSON
                    examinationObjectHT = HypertensionExaminationModel()
                    // The models are created fresh for each save, because
                    // fillHypertensionTreatmentModels only fills them.
                    diagnosisObjectHT = HypertensionDiagnosisModel()
                    treatmentObjectHT = HypertensionTreatment()

                    //Save Files
                    AddTreatmentOperation.updateEncounterIdForTeleConsultFiles(
                        teleConsultProofDao,
                        fileList,
                        encounterIdHT
                    )

                    // A mutable copy of the hypertension medicines is attached to the treatment
                    // model.
                    val selectedMedicineCourseHtList = hypertensionMedicineModelList.toMutableList()
                    fillHypertensionTreatmentModels(
                        encounterIdHT,
                        selectedMedicineCourseHtList,
                        fileList!!
                    )

                    //Save the medication information in Screening table
                    val attributeHistory = ScreeningAttributeHistory()
                    // The screening row carries the hypertension medicines as JSON in
                    // attribute_history, with protocol use false and diagnosis stage 1.
                    attributeHistory.isTreatmentOnProtocol = false
                    attributeHistory.diagnosisStage = 1
                    attributeHistory.setMedicineModels(hypertensionMedicineModelList)
                    // Jackson serialises the object with its getters; the same mapper is reused
                    // for every JSON value in this save.
                    screeningRegisterHypertension?.attribute_history =
                        mapper.writeValueAsString(attributeHistory)

                    //update date of screening with the selected date
                    if (newHypertensionScreening) screeningRegisterHypertension?.screened_date =
                        examDate

                    //Save Screening table
                    AddTreatmentOperation.saveScreeningRegister(
                        screeningRegisterHypertension!!, screeningTableName
                    )

                    //HT History
                    val shr =
                        AddTreatmentOperation.getCommonScreeningHistoryRegister(
                            "Hypertension",
                            screeningRegisterHypertension!!
                        )

                    // The four statuses are written in this order, the same order used for
                    // diabetes, which is why updateFollowUpCounts expects four history rows per
                    // disease.
                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Examination Initiated",
                        screeningHistoryTableName
                    )
                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Examined",
                        screeningHistoryTableName
                    )
                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Confirmed",
                        screeningHistoryTableName
                    )

                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Under Treatment",
                        screeningHistoryTableName
                    )

                    // Stores the examination, diagnosis and treatment JSON for this encounter
                    // under code 500 in the health record tables and their history.
                    AddTreatmentOperation.saveEDTAndHistory(
                        encounterIdHT,
                        screeningRegisterHypertension!!,
                        500,
                        mapper.writeValueAsString(
                            examinationObjectHT
                        ),
                        mapper.writeValueAsString(
                            diagnosisObjectHT
                        ),
                        mapper.writeValueAsString(
                            treatmentObjectHT
                        ),
                        phrTableName,
                        phrhTableName
                    )

                    //Save information into PHR and PHRH
                    AddTreatmentOperation.saveVitalsAndHistory(
                        mapper.writeValueAsString(
                            medicineHypertensionListSaveList
                        ),
                        949,
                        null,
                        phrTableName,
                        phrhTableName
                    )

                    //Close any existing RISK follow-ups for disease HT
                    if (hasHypertensionRiskFollowUp) {
                        // Runs only when updateFollowUpCounts found open R follow-ups; the value 2
                        // is passed as it stands to AddTreatmentOperation.closeFollowUp.
                        AddTreatmentOperation.closeFollowUp(
                            "Hypertension",
                            FollowUpType.R.toString(),
                            2,
                            followUpTableName
                        )
                    }

                    //Close any existing Monthly follow-ups for disease HT
                    if (hasHypertensionMonthlyFollowUp)
                    {
                        // Runs only when countDueFollowUps found type-M follow-ups in the window.
                        AddTreatmentOperation.closeMonthlyFollowUp(
                            "Hypertension",
                            followUpTableName
                        )
                    }

                    //Create MQ follow-up for HT
                    if (checkBoxDeclaration.isChecked) {
                        // Any open MQ follow-up is closed before the new one is saved, so each
                        // disease ends with one open MQ follow-up.
                        AddTreatmentOperation.closeFollowUp(
                            "Hypertension",
                            FollowUpType.MQ.toString(),
                            1,
                            followUpTableName
                        )
                        val followUp =
                            AddTreatmentOperation.getCommonFollowUpRegister(
                                screeningRegisterHypertension!!
                            )
                        // The due date is 90 calendar days after examDate; an exam date ten days
                        // back gives a due date 80 days from today.
                        val calendar: Calendar = GregorianCalendar()
                        calendar.time = examDate
                        calendar.add(Calendar.DATE, 90)
                        followUp.due_date = SimpleDateFormat(
                            "yyyy-MM-dd", Locale.ENGLISH
                        ).format(calendar.time)
                        // The duration string and the reason are stored as they stand with the
                        // follow-up.
                        followUp.duration = "0;0;3"
                        followUp.reason = "Teleconsultation"
                        AddTreatmentOperation.saveFollowUp(
                            FollowUpType.MQ.toString(), AppHelper.diseaseCodes
                                .get("Hypertension")!!.toString(),
                            FacilityType.PHC.id, followUp, followUpTableName
                        )
                    } //MQ-FOLLOW UP

                    //Save M (One month time) & M-ASHA (Current month) follow-up & for HT
                    if (newHypertensionScreening) {
                        // Only a screening created in this session gets monthly follow-ups here,
                        // matching the 2 extra rows counted for it.
                        AddTreatmentOperation.createMonthlyFollowUp(
                            AppHelper.diseaseCodes
                                .get("Hypertension")!!,
                            screeningRegisterHypertension!!,
                            followUpTableName
                        )
                    }
                }

                //SAVE DIABETES Information
                if (checkBoxDiabetes.isChecked && radioButtonHealthCardYes.isChecked || hasDiabetesTreatment) {
                    // Mirrors the hypertension section with diabetes codes; for a patient with
                    // both, both sections run, in this order.
                    val encounterIdDM = UUID.randomUUID().toString()
                    //Fill models to convert to JSON
                    examinationObjectDM = DiabetesExaminationModel()
                    diagnosisObjectDM = DiabetesDiagnosisModel()
                    treatmentObjectDM = DiabetesTreatmentModel()

                    //Save Files
                    AddTreatmentOperation.updateEncounterIdForTeleConsultFiles(
                        teleConsultProofDao, fileList, encounterIdDM
                    )

                    // A mutable copy of the diabetes medicines is attached to the treatment model.
                    val selectedMedicineCourseDmList = diabetesMedicineModelList.toMutableList()
                    fillDiabetesTreatmentModels(
                        encounterIdDM,
                        selectedMedicineCourseDmList,
                        fileList!!
                    )

                    //Save the medication information in Screening table
                    val attributeHistory = ScreeningAttributeHistory()
                    // Unlike hypertension, no diagnosis stage is set on the diabetes attribute
                    // history.
                    attributeHistory.isTreatmentOnProtocol = false
                    attributeHistory.setMedicineModels(diabetesMedicineModelList)
                    screeningRegisterDiabetes?.attribute_history =
                        mapper.writeValueAsString(attributeHistory)
                    //update date of screening with the selected date
                    if (newDiabetesScreening) screeningRegisterDiabetes?.screened_date =
                        examDate

                    //Save screening table
                    AddTreatmentOperation.saveScreeningRegister(
                        screeningRegisterDiabetes!!, screeningTableName
                    )

                    //DM History
                    val shr =
                        AddTreatmentOperation.getCommonScreeningHistoryRegister(
                            "Diabetes",
                            screeningRegisterDiabetes!!
                        )


                    // Same four statuses, in the same order, as the hypertension history.
                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Examination Initiated",
                        screeningHistoryTableName
                    )
                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Examined",
                        screeningHistoryTableName
                    )

                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Confirmed",
                        screeningHistoryTableName
                    )

                    AddTreatmentOperation.saveScreeningHistoryRegister(
                        shr,
                        "SHC Under Treatment",
                        screeningHistoryTableName
                    )

                    //Save information into PHR and PHRH
                    AddTreatmentOperation.saveEDTAndHistory(
                        encounterIdDM,
                        screeningRegisterDiabetes!!,
                        600,
                        mapper.writeValueAsString(
                            examinationObjectDM
                        ),
                        mapper.writeValueAsString(
                            diagnosisObjectDM
                        ),
                        mapper.writeValueAsString(
                            treatmentObjectDM
                        ),
                        phrTableName, phrhTableName
                    )

                    //Save information into PHR
                    AddTreatmentOperation.saveVitalsAndHistory(
                        mapper.writeValueAsString(
                            medicineDiabetesListSaveList
                        ),
                        950,
                        null,
                        phrTableName,
                        phrhTableName
                    )

                    //Close any existing follow-ups for Diabetes
                    if (hasDiabetesRiskFollowUp) {
                        // Closes open diabetes R follow-ups found by updateFollowUpCounts.
                        AddTreatmentOperation.closeFollowUp(
                            "Diabetes",
                            FollowUpType.R.toString(),
                            2,
                            followUpTableName
                        )
                    }

                    //Close any existing Monthly follow-ups for diabetes
                    if (hasDiabetesMonthlyFollowUp)
                    {
                        AddTreatmentOperation.closeMonthlyFollowUp(
                            "Diabetes",
                            followUpTableName
                        )
                    }

                    //Create MQ follow-up
                    if (checkBoxDeclaration.isChecked) {
                        // The diabetes MQ follow-up follows the same close-then-create rule and
                        // 90-day due date as hypertension.
                        AddTreatmentOperation.closeFollowUp(
                            "Diabetes",
                            FollowUpType.MQ.toString(),
                            1,
                            followUpTableName
                        )

                        val followUp =
                            AddTreatmentOperation.getCommonFollowUpRegister(
                                screeningRegisterDiabetes!!
                            )

                        val calendar: Calendar = GregorianCalendar()
                        calendar.time = examDate
                        calendar.add(Calendar.DATE, 90)
                        followUp.due_date = SimpleDateFormat(
                            "yyyy-MM-dd", Locale.ENGLISH
                        ).format(calendar.time)
                        followUp.duration = "0;0;3"
                        followUp.reason = "Teleconsultation"
                        AddTreatmentOperation.saveFollowUp(
                            FollowUpType.MQ.toString(), AppHelper.diseaseCodes
                                .get("Diabetes")!!.toString(),
                            FacilityType.PHC.id, followUp, followUpTableName
                        )
                    }
                    //MQ-FOLLOW UP

                    //Save M (One month time) & M-ASHA (Current month) follow-up & for DM
                    if (newDiabetesScreening) {
                        // Monthly follow-ups are created only for a diabetes screening created in
                        // this session.
                        AddTreatmentOperation.createMonthlyFollowUp(
                            AppHelper.diseaseCodes
                                .get("Diabetes")!!,
                            screeningRegisterDiabetes!!,
                            followUpTableName
                        )
                    }
                }

                //Save history save
                val patientHistory = PatientHistory()
                // Written on every save, even with no condition checked; each checked box adds a
                // flag with source SYSTEM_CONFIRMED.
                if (checkBoxDiabetes.isChecked) {
                    patientHistory.setDiabetes(true)
                    patientHistory.setDiabetesHistorySource("SYSTEM_CONFIRMED")
                }
                if (checkBoxHypertension.isChecked) {
                    patientHistory.setHypertension(true)
                    patientHistory.setHypertensionHistorySource("SYSTEM_CONFIRMED")
                }

                val json =
                    mapper.writeValueAsString(patientHistory)
                // Stored under code 921 in the health record tables and their history.
                AddTreatmentOperation.saveVitalsAndHistory(
                    json,
                    921,
                    null, phrTableName, phrhTableName
                )

                //BP Vitals save
                if (!editTextSystolic.text.toString().isEmpty() && !editTextDiastolic.text.toString().isEmpty()) {
                    // Saved only when both readings are present, the same pair rule as
                    // onSaveClicked; pulse is added only when entered.
                    val bpVitals = BPVitals()
                    bpVitals.assessmentDate = examDate
                    // The empty-text branch cannot run, because the enclosing check already
                    // requires both fields to hold text.
                    bpVitals.systolic =
                        if (editTextSystolic.text.toString() == "")
                        {
                            0
                        }
                        else
                        {
                            editTextSystolic.text.toString().toInt()
                        }
                    bpVitals.diastolic =
                        if (editTextDiastolic.text.toString() == "")
                        {
                            0
                        }
                        else
                        {
                            editTextDiastolic.text.toString().toInt()
                        }
                    if (!(editTextPulseRate.text.toString().isEmpty())) {
                        bpVitals.heartRate = editTextPulseRate.text.toString().toInt()
                    }
                    val bpVitalsStr = mapper.writeValueAsString(bpVitals)
                    AddTreatmentOperation.saveVitalsAndHistory(
                        bpVitalsStr,
                        941,
                        null,
                        phrTableName,
                        phrhTableName
                    )
                }

                //RBS Vitals save
                if (!editTextRBS.text.toString().isEmpty()) {
                    // The glucose reading is stored whenever entered, whether or not the diabetes
                    // section ran.
                    val sugarVitals = SugarVitals()
                    sugarVitals.assessmentDate = examDate
                    sugarVitals.randomBloodGlucose =
                        if (editTextRBS.text.toString() == "")
                        {
                            0
                        }
                        else
                        {
                            editTextRBS.text.toString().toInt()
                        }
                    val sugarVitalsStr = mapper.writeValueAsString(sugarVitals)
                    AddTreatmentOperation.saveVitalsAndHistory(
                        sugarVitalsStr,
                        940,
                        null,
                        phrTableName,
                        phrhTableName
                    )
                }
                // Returning normally commits the transaction; callInTransaction rolls it back if
                // any call above throws.
                Unit
            }
        )

    } //saveTreatment()

    /**
     * Offers a sync when the stored attachment count has reached the limit; only the relabelled OK
     * button is shown.
     */
    @SuppressLint("ResourceType")
    private fun showMaxLimitDialog() {
        val message = MainActivity.getInstance().getString(R.string.max_limit_sync)
        val dialog = DialogHelper.create(message, R.layout.generic_pop_up, false)
        val okButton = dialog.findViewById<Button>(R.id.button_ok)
        okButton.text = mContext.resources.getString(R.string.sync_now)
        val cancelButton = dialog.findViewById<Button>(R.id.button_cancel)
        cancelButton.visibility = View.GONE
        okButton.setOnClickListener { view -> onSyncNowClicked(dialog, view) }
    }

    /**
     * Starts a sync of type "M" on a new LandingFragment instance when online; otherwise only a
     * toast explains the failure.
     */
    private fun onSyncNowClicked(dialog: Dialog, view: View) {
        dialog.dismiss()
        if (AppHelper.isNetworkAvailable(MainActivity.getInstance().applicationContext)) {
            LandingFragment().triggerSync("M")
        } else {
            Toast.makeText(
                MainActivity.getInstance(),
                MainActivity.getInstance()
                    .getString(R.string.internet_connection_not_found),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Refuses to open the picker while the file-type spinner still shows its prompt item, marking
     * the spinner instead.
     */
    private fun onUploadClicked() {
        if ( spinnerFileType.visibility== View.VISIBLE) {
            // Compares the displayed label with the prompt string, so the prompt must stay the
            // text of the spinner's first entry.
            if ( spinnerFileType.getSelectedItem().toString() == MainActivity.getInstance()
                    .getString(R.string.select_supporting_doc)) {
                spinnerFileType.setBackgroundResource(R.drawable.textfield_selector_error)
                return
            }
        }
        // request code for the file picker result
        PatientLandingScreen.getInstance()
            .launchFilePicker(65373)
    }

    /**
     * Passes when the declaration is ticked; without it, passes only when a condition is checked
     * and isMedicineChangeAllowed accepts the change from the server medicines to the on-screen
     * ones.
     */
    private fun hasValidAttestation(): Boolean {
        if (checkBoxDeclaration.isChecked) {
            return true
        }

        // For example, declaration unticked, hypertension checked and the medicine check true
        // gives a valid attestation.
        return if ((checkBoxHypertension.isChecked || checkBoxDiabetes.isChecked) &&
            isMedicineChangeAllowed(
                medicineList,
                medicineAdapter.medicines,
                checkBoxDiabetes.isEnabled,
                checkBoxHypertension.isEnabled
            )
        ) {
            true
        } else false
    }

    /**
     * Runs all field checks first, marking each failure, then reports only the first failing
     * group: missing data, current-medicine rows, prescribed rows, diastolic above systolic,
     * medicine-condition rules, then attestation. Only when everything passes does it start
     * SaveTreatmentTask.
     */
    private fun onSaveClicked() {
        //Validation for examination date
        var validated = true
        // The date is judged by examDate, not by the text in the field.
        if (examDate == null) {
            editTextDate.setBackgroundResource(R.drawable.textfield_selector_error)
            validated = false
        }

        //Need data, if Diabetes checkbox is in disable state --- only for validation
        if (hasDiabetesTreatment || checkBoxDiabetes.isChecked && radioButtonHealthCardYes.isChecked) {
            // Glucose is required, and must lie from 40 to 600, whenever the diabetes section will
            // be saved.
            if ( editTextRBS.text.toString().isEmpty()) {
                editTextRBS.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            } else if (!Validator.isInRange(
                    40,
                    600,
                    editTextRBS.text.toString().toInt()
                )
            ) {
                editTextRBS.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            }
        }
        // Both readings are required and range-checked, 30 to 300, whenever the hypertension
        // section will be saved.
        if (hasHypertensionTreatment || checkBoxHypertension.isChecked && radioButtonHealthCardYes.isChecked) {
            if (editTextSystolic.text.toString().isEmpty()) {
                editTextSystolic.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            } else if (!Validator.isInRange(
                    30,
                    300,
                    editTextSystolic.text.toString().toInt()
                )
            ) {
                editTextSystolic.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            }
            if (editTextDiastolic.text.toString().isEmpty())
            {
                editTextDiastolic.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            }
            else if (!Validator.isInRange(
                    30,
                    300,
                    editTextDiastolic.text.toString().toInt()
                )
            )
            {
                editTextDiastolic.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            }
        }
        // The typed facility is required only while its field is visible.
        if (editTextDoctorFacility.visibility == View.VISIBLE) {
            if (editTextDoctorFacility.text.isEmpty()) {
                editTextDoctorFacility.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            }
        }
        //Systolic and diastolic must be entered together
        if (editTextSystolic.text.toString().isNotEmpty() && editTextDiastolic.text.toString().isEmpty() ||
            editTextSystolic.text.toString().isEmpty() && editTextDiastolic.text.toString().isNotEmpty()) {
            editTextSystolic.setBackgroundResource(R.drawable.textfield_selector_error)
            editTextDiastolic.setBackgroundResource(R.drawable.textfield_selector_error)
            validated = false
        }
        // An entered pulse must lie from 40 to 215; an empty pulse passes.
        if (editTextPulseRate.text.toString().isNotEmpty())
        {
            if (!Validator.isInRange(
                    40,
                    215,
                    editTextPulseRate.text.toString().toInt()
                )
            )
            {
                editTextPulseRate.setBackgroundResource(R.drawable.textfield_selector_error)
                validated = false
            }
        }
        // Both medicine checks run even when validation has already failed, because they are
        // evaluated before the chain below.
        val currentMedicineError: String? = getCurrentMedicineError()
        val prescribedMedicineError: String? = getPrescribedMedicineError()
        // Only the first failing branch shows a message; later problems appear on the next
        // attempt.
        if (!validated) {
            Toast.makeText(
                mContext,
                mContext.resources.getString(R.string.mandatory_data),
                Toast.LENGTH_LONG
            ).show()
        } else if (!TextUtils.isEmpty(currentMedicineError)) {
            // The early return has the same effect as the remaining branches, which all end the
            // method.
            Toast.makeText(mContext, currentMedicineError, Toast.LENGTH_LONG).show()
            return
        } else if (!TextUtils.isEmpty(prescribedMedicineError)) {
            Toast.makeText(mContext, prescribedMedicineError, Toast.LENGTH_LONG).show()
        } else if (!editTextDiastolic.text.toString().isEmpty() && !editTextSystolic.text.toString().isEmpty() &&
            editTextDiastolic.text.toString().toInt() > editTextSystolic.text.toString().toInt()) {
            // For example, systolic 120 with diastolic 130 stops the save here and marks the
            // diastolic field.
            Toast.makeText(
                mContext,
                mContext.resources.getString(R.string.hyper_tension_dystolic) + " " +
                        mContext.getString(R.string.cannot_be_more) + " " +
                        mContext.getString(R.string.hyper_tension_systolic),
                Toast.LENGTH_LONG
            ).show()
            editTextDiastolic.setBackgroundResource(R.drawable.textfield_selector_error)
        } else if (!medicineAdapter.validateMedicines(
                checkBoxDiabetes.isChecked,
                checkBoxHypertension.isChecked,
                hasDiabetesTreatment,
                hasHypertensionTreatment,
                radioButtonHealthCardYes.isChecked
            )
        ) {
            Toast.makeText(
                mContext,
                mContext.resources.getString(R.string.validation_on_condition_of_medicine),
                Toast.LENGTH_LONG
            ).show()
        } else if (!hasValidAttestation()) {
            // A missing attestation turns the declaration box red and shows the error text; no
            // toast is shown.
            CompoundButtonCompat.setButtonTintList(
                checkBoxDeclaration,
                ColorStateList.valueOf(Color.RED)
            )
            textViewAttestationError.visibility = View.VISIBLE
        } else {
            // Starts the background save; the task's progress dialog blocks the form until it
            // finishes.
            SaveTreatmentTask().execute()
        }
    }

    /**
     * Asks for confirmation with yes and no buttons; yes discards the session's attachments and
     * leaves the form.
     */
    private fun showCancelConfirmation() {
        val dialogBoxMessage = mContext.resources.getString(R.string.cancel_treatment_error_message)
        val alertDialog = DialogHelper.create(dialogBoxMessage, R.layout.generic_pop_up, false)
        val okButton = alertDialog.findViewById<Button>(R.id.button_ok)
        val noButton = alertDialog.findViewById<Button>(R.id.button_cancel)
        okButton.text = mContext.resources.getString(R.string.yes)
        noButton.text = mContext.resources.getString(R.string.no)
        // Yes goes through onCancelConfirmClicked; no only closes the dialog.
        okButton.setOnClickListener { view -> onCancelConfirmClicked(alertDialog, view) }
        noButton.setOnClickListener { view -> onCancelDismissClicked(alertDialog, view) }
    } //showCancelConfirmation

    /**
     * Observers use the landing screen's view lifecycle, so they stop with that screen's view
     * rather than this form's.
     */
    private fun observeErrors(viewModel: ProfileViewModel) {
        viewModel.getErrorEvent().observe(
            PatientLandingScreen.getInstance().viewLifecycleOwner
        ) { s: String ->
            Toast.makeText(
                mContext,
                mContext.resources.getString(R.string.error_common) + " " + s,
                Toast.LENGTH_SHORT
            ).show()
        }
    } //observeErrors

    /**
     * Progress visibility is driven by ProgressVisibilityObserver on the given form view.
     */
    private fun observeProgress(view: View, viewModel: ProfileViewModel) {
        val observer = ProgressVisibilityObserver(view)
        viewModel.getLoadEvent().observe(
            PatientLandingScreen.getInstance().viewLifecycleOwner,
            observer
        )
    } //observeProgress

    /**
     * Adds every prescribed medicine, converted with toMedicine, and every listed medicine to
     * medicineList, then passes the response, wrapped in a one-item list, to the adapter.
     */
    private fun observeMedicineList(viewModel: ProfileViewModel) {
        viewModel.getMedicineListEvent().observe(
            PatientLandingScreen.getInstance().viewLifecycleOwner
        ) { prescribedMedicineData ->
            val list = ArrayList<MedicineListResponse>()
            // The list always holds exactly this one response, so the outer loop runs once.
            list.add(prescribedMedicineData)
            for (i in list.indices) {
                // The !! throws if the response lacks either list.
                for (i1 in list[i].medicinesPrescribed!!.indices) {
                    val medicinePrescribedLocal = list[i].medicinesPrescribed?.get(i1)
                    val medicine: Medicine? = medicinePrescribedLocal?.let { it.toMedicine() }
                    // Each emission appends to medicineList without clearing it first.
                    medicineList.add(medicine!!)
                }
                for (i1 in list[i].medicines!!.indices) {
                    val medicine = list[i].medicines?.get(i1)
                    medicineList.add(medicine!!)
                }
            }
            // The adapter gets the whole response; medicineList keeps only the flattened baseline
            // used by hasValidAttestation.
            medicineAdapter.setMedicines(list)
        }
    } //observeMedicineList

    /**
     * Shows a toast only when the view model reports true.
     */
    private fun observeNoMedicine(viewModel: ProfileViewModel) {
        viewModel.getNoMedicineEvent().observe(PatientLandingScreen.getInstance().viewLifecycleOwner) { noMedicine: Boolean ->
            if (noMedicine) Toast.makeText(mContext, "no medicine found", Toast.LENGTH_SHORT).show()
        }
    } //observeNoMedicine

    /**
     * Inner task so that it can call saveTreatment and navigateToScreening on this fragment.
     */
    @SuppressLint("StaticFieldLeak")
    inner class SaveTreatmentTask : AsyncTask<Void?, Void?, String?>()
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; null before and after.
         */
        private var progressDialog: ProgressDialog? = null
        private val startTime = System.currentTimeMillis()

        /**
         * Returns the fixed success text, or the exception's message; onPostExecute tells them
         * apart by comparing with that text.
         */
        override fun doInBackground(vararg params: Void?): String? {
            return try {
                saveTreatment()
                "Saved Successfully"
            } catch (e: Exception) {
                // A null message becomes the text "null", which is then shown as the error.
                e.message.toString()
            }
        } //doInBackground

        /**
         * Runs on the main thread: closes the progress dialog, then either shows the error with an
         * OK that returns to screening, or returns to screening at once.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog != null) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
            // Any text other than the success string counts as a failure.
            if (result != null && result != "Saved Successfully") {
                val dialogBoxMessage = result
                val alertDialog =
                    DialogHelper.create(dialogBoxMessage, R.layout.generic_pop_up, false)
                val cancelButton = alertDialog.findViewById<Button>(R.id.button_cancel)
                cancelButton.visibility = View.GONE
                val okButton = alertDialog.findViewById<Button>(R.id.button_ok)
                okButton.setOnClickListener { view -> onErrorDialogOkClicked(alertDialog, view) }
            } else {
                navigateToScreening()
            }
        } //onPostExecute

        override fun onPreExecute() {
            super.onPreExecute()

            // Built on the activity, not on mContext.
            progressDialog = ProgressDialog(MainActivity.getInstance())

            progressDialog!!.setTitle(
    MainActivity.getInstance().resources.getString(R.string.saving_data)
            )
            progressDialog?.setMessage(
    MainActivity.getInstance().resources.getString(R.string.please_wait)
            )
            progressDialog?.isIndeterminate = true
            progressDialog?.progress
            // Not cancelable, so the user cannot leave while the transaction is running.
            progressDialog?.setCancelable(false)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog?.show()
        } //onPreExecute

        /**
         * Even after a failed save, closing the error returns to the screening screen; the
         * rolled-back data is not kept in the form.
         */
        private fun onErrorDialogOkClicked(dialog: Dialog, view: View) {
            dialog.dismiss()
            navigateToScreening()
        } //onErrorDialogOkClicked
    } //SaveTreatmentTask
} //class
