/*
 * Drives the breast-symptom screening form for one individual: createView inflates the layout,
 * binds the widgets, loads the newest breast screening, its health record and the newest type 902
 * summary record, then either restores and locks the saved answers or starts a fresh screening.
 * Saving goes through validateAndSave, which runs collectFormData (answers into JSON),
 * updateTransactionCounts (decides which records to write and reports per-table counts to
 * TxnManager) and saveInTransaction (writes them through saveRecords in one ORMLite transaction).
 * These steps share state in instance fields (the JSON objects and the save flags), so they only
 * work in that order. Re-screening is started from onRescreenClicked or the reason dialog; it
 * swaps in new screening, history and health record objects and clears the form.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import app.screening.CbacFieldKeys;

import app.dialog.SnomedMapper;

import logging.ErrorLogger;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtils2;
import app.util.AppHelper;

import txn.TxnNumbers;
import txn.TxnManager;

/**
 * Every piece of form state is an instance field that the UI callbacks below change, so one
 * instance serves one inflated view.
 */
public class BreastSymptomsForm {

    private Button saveButton;

    /**
     * Set in createView from PatientLandingFragment; its id keys every query and every
     * transaction-number request.
     */
    private individual individual;

    private RuntimeExceptionDao<screening, Integer> screeningDao;
    /**
     * The newest breast screening whose ind_state is null or not 2, or the unsaved one made by
     * startNewScreening; saveRecords writes it only when saveScreening is set.
     */
    private screening screening;

    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    /**
     * Only created by startNewScreening, which also sets createHistory, so saveRecords writes it
     * only after a new screening has begun.
     */
    private screening_history screeningHistory;

    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * The type 201 record tied to the current screening; its data holds this form's answers under
     * the key "211", next to any other keys already there.
     */
    private health_record healthRecord;

    /**
     * The newest type 902 record, or null; its "912" object holds the CBAC answers that this form
     * reads and writes back.
     */
    private health_record summaryRecord;

    private EditText visitDateInput;

    private Context context;

    private RadioGroup relatedSymptomsGroup;
    private RadioButton relatedSymptomsYes;
    private RadioButton relatedSymptomsNo;

    private RadioGroup lumpGroup;
    private RadioButton lumpYes;
    private RadioButton lumpNo;

    private RadioGroup sizeChangeGroup;
    private RadioButton sizeChangeYes;
    private RadioButton sizeChangeNo;

    private RadioGroup shapeChangeGroup;
    private RadioButton shapeChangeYes;
    private RadioButton shapeChangeNo;


    private RadioGroup dischargeGroup;
    private RadioButton dischargeYes;
    private RadioButton dischargeNo;


   private RadioGroup constantPainGroup;
    private RadioButton constantPainYes;
    private RadioButton constantPainNo;

    private RadioGroup retractionGroup;
    private RadioButton retractionYes;
    private RadioButton retractionNo;

    private RadioGroup puckeringGroup;
    private RadioButton puckeringYes;
    private RadioButton puckeringNo;

    private RadioGroup swellingGroup;
    private RadioButton swellingYes;
    private RadioButton swellingNo;

    private RadioGroup  rednessGroup;
    private RadioButton redness_yes;
    private RadioButton redness_no;

    private RadioGroup erosionGroup;
    private RadioButton erosionYes;
    private RadioButton erosionNo;

    private EditText remarksInput;

    private ImageButton rescreenInfoButton;

    private Button rescreenButton;

    private TextView nextScreenText;
    /**
     * Last screened date plus 1825 days, passed to the date picker; it stays null when there is no
     * earlier screening or re-screening is not allowed.
     */
    private Date rescreenDueDate;

    private TextView lumpLabel, sizeChangeLabel, nipplePositionLabel, nippleRetractionLabel, dischargeLabel, puckeringLabel,
            swellingLabel, constantPainLabel, rednessLabel, erosionLabel;

    private Date visitDate;
    /**
     * The answers as last saved, decoded on load; updateTransactionCounts compares it with
     * newSymptomsJson to decide whether the health record changed.
     */
    private JSONObject breastSymptomsJson;

    // Id of the screening being replaced when a re-screening is started
    private String previousScreeningId = "";
    /**
     * Read at construction, so MainActivity must already exist; createView replaces it with the
     * not-eligible or due-date text when a screening exists.
     */
    private String rescreenInfoMessage = MainActivity.getInstance().getResources().getString(R.string.rescreen_first_time);
    /**
     * Localized labels of the questions answered Yes, written to the fragment note under "211" by
     * collectFormData.
     */
    private String symptomsSummary = "";
    /**
     * The whole data object of the health record; only its "211" entry is replaced on save, so
     * other keys survive.
     */
    private JSONObject healthRecordData = new JSONObject();
    /**
     * Set only by startNewScreening and never cleared here; it makes saveRecords write
     * screeningHistory and adds one to the history count.
     */
    private boolean createHistory = false;
    /**
     * Used both to show the visit date and to parse the saved "date" string, so both sides use the
     * dd-MM-yyyy pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * CBAC answers read from the summary record; applyCbacSymptoms prefills from it,
     * collectFormData updates the lump, size and discharge entries, and saveRecords stores it back
     * under "912".
     */
    private JSONObject cbacBreastJson = new JSONObject();
    private JSONObject newSymptomsJson = new JSONObject();
    /**
     * Read from SnomedMapper.isEhrEnabled in createView; when true, JSON passes through
     * applyCodeMap on load and applyTermMap before save.
     */
    private boolean encryptionEnabled = false;
    /**
     * The reason picked in the re-screen dialog; a non-empty value makes startNewScreening pass 2
     * instead of 1 to generateScreeningId.
     */
    private String rescreenReason = "";
    Spinner rescreenReasonSpinner;
    /**
     * Table names read from the ORMLite entity classes; they key both the counts map and the
     * nextTxnNumbers calls, so both sides name the same tables.
     */
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    /**
     * Set by updateTransactionCounts and read by saveRecords; nothing here sets them back to
     * false, so once set they stay set for later saves from the same form.
     */
    boolean saveScreening = false;
    boolean saveHealthRecord = false;
    boolean saveSummaryRecord = false;

    /**
     * The context must be an Activity, because createView casts it to inflate the layout.
     */
    BreastSymptomsForm(Context context) {
        this.context = context;
    }

    /**
     * One listener serves both the form's related-symptoms group and the re-screen reason group in
     * the dialog; onRelatedChanged tells them apart by the checked id.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = (radioGroup, checkedId) -> onRelatedChanged(radioGroup, checkedId);

    private View.OnTouchListener remarksTouchListener = (view, motionEvent) -> onRemarksTouch(view, motionEvent);

    private View.OnClickListener clickListener = view -> onClick(view);
    /**
     * Built in updateTransactionCounts with only the "912" entry, so the summary data saved by
     * saveRecords holds just that key.
     */
    JSONObject rootJson = new JSONObject();

    /**
     * Runs inside callInTransaction and returns null only to fit the Callable it is passed as.
     * Each write draws fresh transaction numbers for its table after updateTransactionCounts has
     * reported the counts. Order: health record, screening, follow-up deactivation, history,
     * summary; if any step throws, ORMLite rolls the whole transaction back.
     */
    private Void saveRecords() {
        if (saveHealthRecord) {
            // The health record and the summary both draw from healthRecordTable, which is why
            // updateTransactionCounts can count two health-record writes for one save.
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
            healthRecord.setData(healthRecordData.toString());
            // Links the record to the current screening object; after a re-screening this is the
            // new screening, whose id startNewScreening set.
            healthRecord.setScreening_id(screening);
            healthRecord.setTxn_time(new Date());
            healthRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            healthRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            healthRecord.setLat_long(MainActivity.getInstance().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(healthRecord);
        }
        if (saveScreening) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(screeningTable, 0, individual.getId());
            screening.setScreened_date(visitDate);
            screening.setForm_date(visitDate);
            screening.setLat_long(MainActivity.getInstance().getLocationString());
            screening.setSubcenter_id(AppHelper.getSubcenter());
            screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screening.setTxn_time(new Date());
            screening.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            screening.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            screeningDao.createOrUpdate(screening);
        }
        // Non-empty only after a re-screening started; the follow-ups of the replaced screening
        // are deactivated in the same transaction as the new records.
        if (!previousScreeningId.isEmpty()) {
            AppHelper.deactivateFollowUps(previousScreeningId);
        }
        // screeningHistory exists whenever createHistory is true, because startNewScreening sets
        // both.
        if (createHistory) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(visitDate);
            screeningHistory.setForm_date(visitDate);
            screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
        }
        // saveSummaryRecord is only set when summaryRecord was found, so this branch never runs
        // with a null record.
        if (saveSummaryRecord) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
            summaryRecord.setData(rootJson.toString());
            summaryRecord.setTxn_time(new Date());
            summaryRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            summaryRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            summaryRecord.setLat_long(MainActivity.getInstance().getLocationString());
            summaryRecord.setSubcenter_id(AppHelper.getSubcenter());
            summaryRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            summaryRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(summaryRecord);
        }
        return null;
    }

    /**
     * Callback from DateUtils2 once a date is picked; it clears the error background that
     * validateAndSave sets when the date is empty.
     */
    private void onVisitDateSet(Date date) {
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        this.visitDate = date;
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    // Pre-fills the answers already given in the CBAC form
    private void applyCbacSymptoms() {
        // Each of the three shared questions is only set when its CBAC key is present; a missing
        // key leaves that question as it was.
        if (cbacBreastJson.has(CbacFieldKeys.lmpBreast)) {
            if (cbacBreastJson.optBoolean(CbacFieldKeys.lmpBreast)) {
                lumpYes.setChecked(true);
            } else {
                lumpNo.setChecked(true);
            }
        }
        if (cbacBreastJson.has(CbacFieldKeys.bloodStrainedNipple)) {
            if (cbacBreastJson.optBoolean(CbacFieldKeys.bloodStrainedNipple)) {
                dischargeYes.setChecked(true);
            } else {
                dischargeNo.setChecked(true);
            }
        }
        if (cbacBreastJson.has(CbacFieldKeys.sizeOfBreast)) {
            if (cbacBreastJson.optBoolean(CbacFieldKeys.sizeOfBreast)) {
                sizeChangeYes.setChecked(true);
            } else {
                sizeChangeNo.setChecked(true);
            }
        }
        // The related-symptoms answer follows the three shared questions: Yes if any of them is
        // Yes. Example: CBAC lump true, size and discharge false checks lumpYes, so
        // relatedSymptomsYes is checked and its listener enables the questions; with all three
        // false, checking No (when that changes the group) clears and disables every question.
        if (!lumpYes.isChecked() && !dischargeYes.isChecked() && !sizeChangeYes.isChecked()) {
            relatedSymptomsNo.setChecked(true);
        } else {
            relatedSymptomsYes.setChecked(true);
        }
    }

    /**
     * Restores the saved answers from the health record; with no "211" entry it returns and the
     * form stays editable. A missing or unparseable "date" throws ParseException, which skips
     * every later step, the disableForm call included.
     */
    private void loadSavedSymptoms() {
        try {
            healthRecordData = new JSONObject(healthRecord.getData());
            if (!healthRecordData.has("211")) {
                return;
            }
            breastSymptomsJson = healthRecordData.getJSONObject("211");
            // Saved JSON holds mapped terms when the feature is on, so it is decoded back to the
            // plain keys read below.
            if (encryptionEnabled) {
                try {
                    breastSymptomsJson = SnomedMapper.applyCodeMap(breastSymptomsJson);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            String date = breastSymptomsJson.optString("date");
            visitDate = dateFormat.parse(date);
            visitDateInput.setText(date);
            String remarks = breastSymptomsJson.optString("remarks");
            remarksInput.setText(remarks);
            // The related answer is restored first: its listener clears or enables the questions,
            // and doing it after the per-question answers would wipe them when it is No.
            if (breastSymptomsJson.has("anyIss")) {
                if (breastSymptomsJson.optBoolean("anyIss")) {
                    relatedSymptomsYes.setChecked(true);
                } else {
                    relatedSymptomsNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("lump")) {
                if (breastSymptomsJson.optBoolean("lump")) {
                    lumpYes.setChecked(true);
                } else {
                    lumpNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("size")) {
                if (breastSymptomsJson.optBoolean("size")) {
                    sizeChangeYes.setChecked(true);
                } else {
                    sizeChangeNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("shape")) {
                if (breastSymptomsJson.optBoolean("shape")) {
                    shapeChangeYes.setChecked(true);
                } else {
                    shapeChangeNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("discharge")) {
                if (breastSymptomsJson.optBoolean("discharge")) {
                    dischargeYes.setChecked(true);
                } else {
                    dischargeNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("pain")) {
                if (breastSymptomsJson.optBoolean("pain")) {
                    constantPainYes.setChecked(true);
                } else {
                    constantPainNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("retraction")) {
                if (breastSymptomsJson.optBoolean("retraction")) {
                    retractionYes.setChecked(true);
                } else {
                    retractionNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("puckering")) {
                if (breastSymptomsJson.optBoolean("puckering")) {
                    puckeringYes.setChecked(true);
                } else {
                    puckeringNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("swell")) {
                if (breastSymptomsJson.optBoolean("swell")) {
                    swellingYes.setChecked(true);
                } else {
                    swellingNo.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("redness")) {
                if (breastSymptomsJson.optBoolean("redness")) {
                    redness_yes.setChecked(true);
                } else {
                    redness_no.setChecked(true);
                }
            }
            if (breastSymptomsJson.has("erosion")) {
                if (breastSymptomsJson.optBoolean("erosion")) {
                    erosionYes.setChecked(true);
                } else {
                    erosionNo.setChecked(true);
                }
            }
            // A saved form is view-only; only a new screening, through resetForm and
            // enableRelatedSymptoms, opens it again.
            disableForm();
        } catch (JSONException | ParseException e) {
            e.getMessage();
        }
    }

    /**
     * Reads every radio group into newSymptomsJson, keeps cbacBreastJson in step for lump, size
     * and discharge, builds the Yes-label summary, and stores the result in healthRecordData and
     * in note slot 2 of NcdScreeningFragment. A group with neither button checked writes no key at
     * all.
     */
    private void collectFormData() {
        JSONObject formData;
        try {
            // Note slot 2 holds earlier form JSON as text; an empty note starts a new object, and
            // a parse failure leaves formData null.
            if (!NcdScreeningFragment.getInstance().getNote(2).isEmpty()) {
                formData = new JSONObject(NcdScreeningFragment.getInstance().getNote(2));
            } else {
                formData = new JSONObject();
            }
        } catch (JSONException e) {
            e.getMessage();
            formData = null;
        }
        String remarksKey;
        try {
            newSymptomsJson.put("date", visitDateInput.getText().toString());
            if (relatedSymptomsYes.isChecked()) {
                newSymptomsJson.put("anyIss", true);
            } else if (relatedSymptomsNo.isChecked()) {
                newSymptomsJson.put("anyIss", false);
                cbacBreastJson.put(CbacFieldKeys.lmpBreast, false);
                cbacBreastJson.put(CbacFieldKeys.sizeOfBreast, false);
                cbacBreastJson.put(CbacFieldKeys.bloodStrainedNipple, false);
            }
            if (lumpYes.isChecked()) {
                newSymptomsJson.put("lump", true);
                // Plain assignment, not append: a Yes for lump restarts the summary from this
                // label, while every later Yes is added after it, e.g. lump and size Yes give
                // "<lump label>, <size label>, ".
                symptomsSummary = MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_lump_breast) + ", ";
                cbacBreastJson.put(CbacFieldKeys.lmpBreast, true);
            } else if (lumpNo.isChecked()) {
                newSymptomsJson.put("lump", false);
                cbacBreastJson.put(CbacFieldKeys.lmpBreast, false);
            }
            if (sizeChangeYes.isChecked()) {
                newSymptomsJson.put("size", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_change_size) + ", ";
                cbacBreastJson.put(CbacFieldKeys.sizeOfBreast, true);
            } else if (sizeChangeNo.isChecked()) {
                newSymptomsJson.put("size", false);
                cbacBreastJson.put(CbacFieldKeys.sizeOfBreast, false);
            }
            if (shapeChangeYes.isChecked()) {
                newSymptomsJson.put("shape", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_change_nipple_shape_position)
                        + ", ";
            } else if (shapeChangeNo.isChecked()) {
                newSymptomsJson.put("shape", false);
            }
            if (dischargeYes.isChecked()) {
                newSymptomsJson.put("discharge", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_discharge) + ", ";
                cbacBreastJson.put(CbacFieldKeys.bloodStrainedNipple, true);
            } else if (dischargeNo.isChecked()) {
                newSymptomsJson.put("discharge", false);
                cbacBreastJson.put(CbacFieldKeys.bloodStrainedNipple, false);
            }
            if (constantPainYes.isChecked()) {
                newSymptomsJson.put("pain", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_constant_pain) + ", ";
            } else if (constantPainNo.isChecked()) {
                newSymptomsJson.put("pain", false);
            }
            if (retractionYes.isChecked()) {
                newSymptomsJson.put("retraction", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_retraction_nipple)
                        + ", ";
            } else if (retractionNo.isChecked()) {
                newSymptomsJson.put("retraction", false);
            }
            if (puckeringYes.isChecked()) {
                newSymptomsJson.put("puckering", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_puckering) + ", ";
            } else if (puckeringNo.isChecked()) {
                newSymptomsJson.put("puckering", false);
            }
            if (swellingYes.isChecked()) {
                newSymptomsJson.put("swell", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_swelling);
            } else if (swellingNo.isChecked()) {
                newSymptomsJson.put("swell", false);
            }
            if (redness_yes.isChecked()) {
                newSymptomsJson.put("redness", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_redness);
            } else if (redness_no.isChecked()) {
                newSymptomsJson.put("redness", false);
            }
            if (erosionYes.isChecked()) {
                newSymptomsJson.put("erosion", true);
                symptomsSummary = symptomsSummary + MainActivity.getInstance()
                        .getString(R.string.cancer_breast_symptoms_erosion);
            } else if (erosionNo.isChecked()) {
                newSymptomsJson.put("erosion", false);
            }
            // Remarks go into the symptom JSON only when non-empty, so a blank field leaves the
            // key absent.
            if (!remarksInput.getText().toString().isEmpty()) {
                newSymptomsJson.put("remarks", remarksInput.getText().toString());
            }
            // The note key for remarks is plain unless mapping is on, when SnomedMapper supplies
            // the mapped key.
            remarksKey = "Symptoms_Remarks";
            if (encryptionEnabled) {
                try {
                    newSymptomsJson = SnomedMapper.applyTermMap(newSymptomsJson);
                } catch (Exception e) {
                    e.getMessage();
                }
                remarksKey = SnomedMapper.lookupTerm("Symptoms_Remarks");
                try {
                    // breastSymptomsJson was decoded on load, so it is mapped back here too;
                    // updateTransactionCounts then compares two objects in the same form.
                    breastSymptomsJson = SnomedMapper.applyTermMap(breastSymptomsJson);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        } catch (JSONException e) {
            e.getMessage();
            return;
        }
        try {
            // Replaces only the "211" entry; the remarks always go to the note, even when empty.
            healthRecordData.put("211", newSymptomsJson);
            formData.put("211", symptomsSummary);
            formData.put(remarksKey, remarksInput.getText().toString());
            NcdScreeningFragment.getInstance().setNote(formData.toString(), 2);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Decides what saveRecords writes and reports how many rows each table gets. The screening is
     * saved only while its workflow action id, parsed as an integer, is below that of "PHC
     * Referred By ASHA"; the health record only when the new answers differ from the saved ones.
     * Example: unchanged answers, an unreferred screening and a summary record give health 1,
     * screening 1, history 0.
     */
    private void updateTransactionCounts() {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        int workflowActionId = Integer.parseInt(screening.getWorkflow_action_id().getId());
        int referredActionId = Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId());
        int healthRecordCount = 0;
        int screeningCount;
        if (workflowActionId < referredActionId) {
            saveScreening = true;
            screeningCount = 1;
        } else {
            screeningCount = 0;
        }
        try {
            // A JSONException from the comparison leaves saveHealthRecord as it was, so
            // unchanged-looking data is then not written.
            if (!AppHelper.jsonEquals(newSymptomsJson, breastSymptomsJson)) {
                saveHealthRecord = true;
                healthRecordCount = 1;
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        int historyCount = this.createHistory ? 1 : 0;
        try {
            if (encryptionEnabled) {
                try {
                    // Mapped here, after collectFormData has updated the shared answers, so the
                    // summary is stored in the same form as the symptom JSON.
                    cbacBreastJson = SnomedMapper.applyTermMap(cbacBreastJson);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            // With a type 902 record, the CBAC summary is saved and counted on every save, whether
            // or not its values changed. healthRecordCount is therefore 1 when the symptoms are
            // unchanged and 2 when they changed.
            if (summaryRecord != null) {
                rootJson.put("912", cbacBreastJson);
                saveSummaryRecord = true;
                healthRecordCount++;
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        counts.put(healthRecordTable, healthRecordCount);
        counts.put(screeningTable, screeningCount);
        counts.put(screeningHistoryTable, historyCount);
        // Runs before saveInTransaction, which then draws the numbers counted here one write at a
        // time.
        TxnManager.getInstance().updateTxnCounts(individual.getId(), counts);
    }

    /**
     * Replaces the screening, history and health record with new unsaved objects carrying fresh
     * UUIDs, then clears the form; nothing reaches the database until the next save. The program
     * id suffix is 2 only when a re-screen reason was chosen, otherwise 1, as for a first
     * screening or a re-screen after five years.
     */
    private void startNewScreening() {
        screening = new screening();
        screening.setScreening_type_id(AppHelper.diseaseCodes.get("Breast").intValue());
        screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screening.setIndividual_id(individual);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreated_user(AppHelper.getCurrentUser().getId());
        screening.setCreated_time(new Date());
        if (!TextUtils.isEmpty(rescreenReason)) {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Breast").intValue(), 2));
        } else {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Breast").intValue(), 1));
        }
        // A negative attribute id makes createView show an empty status instead of looking up a
        // status code.
        screening.setAttribute_id(-1);
        screening.setLat_long(MainActivity.getInstance().getLocationString());
        screening.setSubcenter_id(AppHelper.getSubcenter());
        screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
        screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
        screening.setTxn_time(new Date());
        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Breast").intValue());
        screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screeningHistory.setIndividual_id(individual);
        screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
        screeningHistory.setCreated_time(new Date());
        healthRecord = new health_record();
        healthRecord.setIndividual_id(individual);
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Breast").intValue());
        healthRecord.setHealth_record_type_id(201);
        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        healthRecord.setCreated_time(new Date());
        // Makes the next save write a history row and count it in updateTransactionCounts.
        createHistory = true;
        // Disabled so a second re-screening can't start before this one is saved.
        rescreenButton.setEnabled(false);
        // Runs last so that applyCbacSymptoms refills the shared questions from CBAC data into the
        // cleared form.
        resetForm();
    }

    /**
     * Re-screening needs at least one CBAC record and one personal exam record; otherwise a dialog
     * asks for them. A CBAC at least 182 days old asks for a new CBAC; a screening less than 1825
     * days old opens the reason dialog; an older one starts the new screening at once.
     */
    private void onRescreenClicked() {
        Date now = new Date();
        try {
            Date today = new Date();
            List<health_record> cbacRecords = NcdScreeningFragment.getInstance().getCbacRecords();
            List<health_record> healthRecords = NcdScreeningFragment.getInstance().getPersonalExamRecords();
            if (cbacRecords != null && cbacRecords.size() > 0) {
                if (healthRecords != null && healthRecords.size() > 0) {
                    // Only the first CBAC record is read; a missing "911" object throws
                    // JSONException, which the catch below logs.
                    JSONObject cbacJson = new JSONObject(cbacRecords.get(0).getData()).getJSONObject("911");
                    // The CBAC age uses its own date field in dd-MM-yyyy when present, else the
                    // record's created_time in yyyy-MM-dd HH:mm:ss.
                    long sinceCbac = cbacJson.has(CbacFieldKeys.cbacCurDate)
                            ? today.getTime() - new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                            .parse(cbacJson.optString(CbacFieldKeys.cbacCurDate)).getTime()
                            : today.getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                            .parse(cbacRecords.get(0).getCreated_time()).getTime();
                    long sinceScreening = now.getTime() - screening.getScreened_date().getTime();
                    // Integer division by the milliseconds in a day gives whole days. Example: a
                    // CBAC 200 days old gives 200 >= 182 and asks for a new CBAC; one 30 days old
                    // with a screening 400 days old gives 400 < 1825 and opens the reason dialog.
                    if (sinceCbac / 86400000L >= 182L) {
                        AppHelper.showRescreenCbacDialog();
                    } else if (sinceScreening / 86400000L < 1825L) {
                        // Screened within the last five years: ask for a reason before re-screening
                        Dialog dialog = new Dialog(MainActivity.getInstance());
                        dialog.setContentView(R.layout.dialog_re_screen_reason);
                        dialog.setTitle(R.string.lbl_confirm_re_screening);
                        dialog.setCancelable(true);
                        Window window = dialog.getWindow();
                        // Throws NullPointerException if the dialog has no window, before any of
                        // its views are set up.
                        Objects.requireNonNull(window);
                        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ((RadioGroup) dialog.findViewById(R.id.rg_rescreening_reason))
                                .setOnCheckedChangeListener(checkedChangeListener);
                        RadioButton reasonNo = (RadioButton) dialog.findViewById(R.id.rb_re_screening_reason_no);
                        RadioButton reasonYes = (RadioButton) dialog.findViewById(R.id.rb_re_screening_reason_yes);
                        rescreenReasonSpinner = (Spinner) dialog.findViewById(R.id.sp_re_screen_reason);
                        // Stays disabled until Yes is checked in the reason group, which
                        // onRelatedChanged handles through the shared listener.
                        rescreenReasonSpinner.setEnabled(false);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                                context.getResources().getStringArray(R.array.rescreenReason));
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        rescreenReasonSpinner.setAdapter(adapter);
                        dialog.show();
                        ((Button) dialog.findViewById(R.id.btn_re_screen_reason_submit))
                                .setOnClickListener(view -> onRescreenSubmit(reasonYes, reasonNo, dialog, view));
                        ((Button) dialog.findViewById(R.id.btn_re_screen_reason_cancel))
                                .setOnClickListener(view -> onRescreenCancel(dialog, view));
                    } else {
                        nextScreenText.setText(MainActivity.getInstance().getResources()
                                .getString(R.string.rescreen_message));
                        // Taken before startNewScreening replaces screening, so saveRecords can
                        // deactivate the old screening's follow-ups.
                        previousScreeningId = screening.getId();
                        startNewScreening();
                    }
                } else {
                    AppHelper.showRescreenExamDialog();
                }
            } else {
                AppHelper.showRescreenCbacDialog();
            }
        } catch (ParseException e) {
            new ErrorLogger.ErrorReport("Parse Exception ", e);
        } catch (JSONException e) {
            new ErrorLogger.ErrorReport("JSON Exception ", e);
        }
    }

    /**
     * On failure the error is logged and the user stays on this form with no toast; on success a
     * toast is shown and the fragment moves to breast step 2.
     */
    private void saveInTransaction() {
        try {
            // callInTransaction reports a failure in saveRecords as SQLException after rolling
            // back, so no partial save is left behind.
            TransactionManager.callInTransaction(MainActivity.getInstance().getDatabaseHelper().getConnectionSource(), () -> saveRecords());
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport(e.getMessage(), e);
            return;
        }
        Toast.makeText(MainActivity.getInstance(),
                MainActivity.getInstance().getResources()
                .getString(R.string.breast_cancer_symptoms_register_updated), Toast.LENGTH_SHORT).show();
        NcdScreeningFragment.getInstance().showBreastStep(2);
    }

    /**
     * The visit date is the only required field; without it nothing is collected, counted or
     * written and the field turns red.
     */
    private void validateAndSave() {
        if (visitDateInput.getText().toString().isEmpty()) {
            Toast.makeText(MainActivity.getInstance(),
                    MainActivity.getInstance().getString(R.string.error_common) + " "
                    + MainActivity.getInstance().getString(R.string.date) + " "
                    + MainActivity.getInstance().getString(R.string.mandatory_common), Toast.LENGTH_LONG).show();
            visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        // Order matters: updateTransactionCounts compares the JSON that collectFormData built, and
        // saveRecords uses the flags that updateTransactionCounts set.
        collectFormData();
        updateTransactionCounts();
        saveInTransaction();
    }

    /**
     * Registers the callback before showing the picker so the chosen date reaches onVisitDateSet;
     * visitDate and rescreenDueDate are handed to DateUtils2.
     */
    private void showDatePicker() {
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        DateUtils2.setDateListener(date -> onVisitDateSet(date));
        DateUtils2.showDatePicker(MainActivity.getInstance(), visitDateInput, visitDate, rescreenDueDate);
    }

    /**
     * Clears every answer and the JSON state, empties note slot 1 and the status text, then opens
     * the form again. enableRelatedSymptoms checks No first, which clears the questions;
     * applyCbacSymptoms then sets CBAC Yes answers, which switch the related answer to Yes.
     */
    private void resetForm() {
        visitDateInput.setText("");
        remarksInput.setText("");
        visitDate = null;
        relatedSymptomsGroup.clearCheck();
        erosionGroup.clearCheck();
        rednessGroup.clearCheck();
        swellingGroup.clearCheck();
        puckeringGroup.clearCheck();
        retractionGroup.clearCheck();
        dischargeGroup.clearCheck();
        constantPainGroup.clearCheck();
        shapeChangeGroup.clearCheck();
        lumpGroup.clearCheck();
        sizeChangeGroup.clearCheck();
        visitDateInput.setEnabled(true);
        NcdScreeningFragment.getInstance().setStatusText("");
        NcdScreeningFragment.getInstance().setNote("", 1);
        breastSymptomsJson = new JSONObject();
        healthRecordData = new JSONObject();
        newSymptomsJson = new JSONObject();
        enableRelatedSymptoms();
        applyCbacSymptoms();
    }

    /**
     * Locks every answer plus the date and remarks; enableRelatedSymptoms opens only the related
     * group, date and remarks again, and the questions return through the related listener.
     */
    private void disableForm() {
        relatedSymptomsYes.setEnabled(false);
        relatedSymptomsNo.setEnabled(false);
        dischargeYes.setEnabled(false);
        dischargeNo.setEnabled(false);
        erosionYes.setEnabled(false);
        erosionNo.setEnabled(false);
        lumpYes.setEnabled(false);
        lumpNo.setEnabled(false);
        constantPainYes.setEnabled(false);
        constantPainNo.setEnabled(false);
        puckeringYes.setEnabled(false);
        puckeringNo.setEnabled(false);
        sizeChangeYes.setEnabled(false);
        sizeChangeNo.setEnabled(false);
        shapeChangeYes.setEnabled(false);
        shapeChangeNo.setEnabled(false);
        retractionYes.setEnabled(false);
        retractionNo.setEnabled(false);
        swellingYes.setEnabled(false);
        swellingNo.setEnabled(false);
        redness_yes.setEnabled(false);
        redness_no.setEnabled(false);
        visitDateInput.setEnabled(false);
        visitDateInput.setClickable(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Unchecks before disabling, so after a related answer of No every question is unanswered and
     * collectFormData writes none of their keys.
     */
    private void disableSymptomQuestions() {
        lumpLabel.setEnabled(false);
        sizeChangeLabel.setEnabled(false);
        nipplePositionLabel.setEnabled(false);
        nippleRetractionLabel.setEnabled(false);
        dischargeLabel.setEnabled(false);
        puckeringLabel.setEnabled(false);
        swellingLabel.setEnabled(false);
        constantPainLabel.setEnabled(false);
        rednessLabel.setEnabled(false);
        erosionLabel.setEnabled(false);
        lumpYes.setChecked(false);
        lumpNo.setChecked(false);
        sizeChangeYes.setChecked(false);
        sizeChangeNo.setChecked(false);
        shapeChangeYes.setChecked(false);
        shapeChangeNo.setChecked(false);
        dischargeYes.setChecked(false);
        dischargeNo.setChecked(false);
        constantPainYes.setChecked(false);
        constantPainNo.setChecked(false);
        retractionYes.setChecked(false);
        retractionNo.setChecked(false);
        puckeringYes.setChecked(false);
        puckeringNo.setChecked(false);
        swellingYes.setChecked(false);
        swellingNo.setChecked(false);
        redness_yes.setChecked(false);
        redness_no.setChecked(false);
        erosionYes.setChecked(false);
        erosionNo.setChecked(false);
        lumpYes.setEnabled(false);
        lumpNo.setEnabled(false);
        sizeChangeYes.setEnabled(false);
        sizeChangeNo.setEnabled(false);
        shapeChangeYes.setEnabled(false);
        shapeChangeNo.setEnabled(false);
        dischargeYes.setEnabled(false);
        dischargeNo.setEnabled(false);
        constantPainYes.setEnabled(false);
        constantPainNo.setEnabled(false);
        retractionYes.setEnabled(false);
        retractionNo.setEnabled(false);
        puckeringYes.setEnabled(false);
        puckeringNo.setEnabled(false);
        swellingYes.setEnabled(false);
        swellingNo.setEnabled(false);
        redness_yes.setEnabled(false);
        redness_no.setEnabled(false);
        erosionYes.setEnabled(false);
        erosionNo.setEnabled(false);
    }

    /**
     * Checks No as the default, which through the listener clears and disables the questions until
     * Yes is chosen.
     */
    private void enableRelatedSymptoms() {
        relatedSymptomsYes.setEnabled(true);
        relatedSymptomsNo.setEnabled(true);
        relatedSymptomsNo.setChecked(true);
        visitDateInput.setEnabled(true);
        visitDateInput.setClickable(true);
        remarksInput.setEnabled(true);
    }

    /**
     * Only enables the labels and buttons; no answer is checked, so each question stays unanswered
     * until picked.
     */
    private void enableSymptomQuestions() {
        lumpLabel.setEnabled(true);
        sizeChangeLabel.setEnabled(true);
        nipplePositionLabel.setEnabled(true);
        nippleRetractionLabel.setEnabled(true);
        dischargeLabel.setEnabled(true);
        puckeringLabel.setEnabled(true);
        swellingLabel.setEnabled(true);
        constantPainLabel.setEnabled(true);
        rednessLabel.setEnabled(true);
        erosionLabel.setEnabled(true);
        lumpYes.setEnabled(true);
        lumpNo.setEnabled(true);
        sizeChangeYes.setEnabled(true);
        sizeChangeNo.setEnabled(true);
        shapeChangeYes.setEnabled(true);
        shapeChangeNo.setEnabled(true);
        dischargeYes.setEnabled(true);
        dischargeNo.setEnabled(true);
        constantPainYes.setEnabled(true);
        constantPainNo.setEnabled(true);
        retractionYes.setEnabled(true);
        retractionNo.setEnabled(true);
        puckeringYes.setEnabled(true);
        puckeringNo.setEnabled(true);
        swellingYes.setEnabled(true);
        swellingNo.setEnabled(true);
        redness_yes.setEnabled(true);
        redness_no.setEnabled(true);
        erosionYes.setEnabled(true);
        erosionNo.setEnabled(true);
    }

    /**
     * Looks up every widget in the inflated layout and attaches the shared listeners; createView
     * calls it before any other method touches the fields.
     */
    private void bindViews(View view) {
        rescreenButton = (Button) view.findViewById(R.id.btn_breast_rescreening);
        nextScreenText = (TextView) view.findViewById(R.id.txt_breast_next_screen);
        visitDateInput = (EditText) view.findViewById(R.id.breast_symptom_visit_date_input);
        // Not focusable, so a tap reaches the click listener and opens the date picker instead of
        // the keyboard.
        visitDateInput.setFocusable(false);
        relatedSymptomsGroup = (RadioGroup) view.findViewById(R.id.related_symptoms_yes_no);
        relatedSymptomsGroup.setOnCheckedChangeListener(checkedChangeListener);
        relatedSymptomsYes = (RadioButton) view.findViewById(R.id.related_symptoms_yes);
        relatedSymptomsNo = (RadioButton) view.findViewById(R.id.related_symptoms_no);
        rescreenInfoButton = (ImageButton) view.findViewById(R.id.breast_rescreen_info);
        rescreenInfoButton.setOnClickListener(infoView -> onRescreenInfoClick(infoView));
        lumpLabel = (TextView) view.findViewById(R.id.lump_in_breast);
        sizeChangeLabel = (TextView) view.findViewById(R.id.change_in_size_breast);
        nipplePositionLabel = (TextView) view.findViewById(R.id.change_in_nipple_position);
        nippleRetractionLabel = (TextView) view.findViewById(R.id.nipple_retraction);
        dischargeLabel = (TextView) view.findViewById(R.id.discharge_from_nipple);
        puckeringLabel = (TextView) view.findViewById(R.id.puckering_or_dimpling);
        swellingLabel = (TextView) view.findViewById(R.id.swelling_or_lump_armpit);
        constantPainLabel = (TextView) view.findViewById(R.id.constant_pain_armpit);
        rednessLabel = (TextView) view.findViewById(R.id.redness_of_skin);
        erosionLabel = (TextView) view.findViewById(R.id.erosion_nipple);
        lumpGroup = (RadioGroup) view.findViewById(R.id.lump_yes_no);
        lumpYes = (RadioButton) view.findViewById(R.id.lump_yes);
        lumpNo = (RadioButton) view.findViewById(R.id.lump_no);
        sizeChangeGroup = (RadioGroup) view.findViewById(R.id.size_change_yes_no);
        sizeChangeYes = (RadioButton) view.findViewById(R.id.size_change_yes);
        sizeChangeNo = (RadioButton) view.findViewById(R.id.size_change_no);
        shapeChangeGroup = (RadioGroup) view.findViewById(R.id.chage_shape_yes_no);
        shapeChangeYes = (RadioButton) view.findViewById(R.id.chage_shape_yes);
        shapeChangeNo = (RadioButton) view.findViewById(R.id.chage_shape_no);
        dischargeGroup = (RadioGroup) view.findViewById(R.id.discharge_yes_no);
        dischargeYes = (RadioButton) view.findViewById(R.id.discharge_yes);
        dischargeNo = (RadioButton) view.findViewById(R.id.discharge_no);
        constantPainGroup = (RadioGroup) view.findViewById(R.id.constant_pain_yes_no);
        constantPainYes = (RadioButton) view.findViewById(R.id.constant_pain_yes);
        constantPainNo = (RadioButton) view.findViewById(R.id.constant_pain_no);
        retractionGroup = (RadioGroup) view.findViewById(R.id.retraction_nipple_yes_no);
        retractionYes = (RadioButton) view.findViewById(R.id.retraction_nipple_yes);
        retractionNo = (RadioButton) view.findViewById(R.id.retraction_nipple_no);
        puckeringGroup = (RadioGroup) view.findViewById(R.id.puckering_yes_no);
        puckeringYes = (RadioButton) view.findViewById(R.id.puckering_yes);
        puckeringNo = (RadioButton) view.findViewById(R.id.puckering_no);
        swellingGroup = (RadioGroup) view.findViewById(R.id.swelling_yes_no);
        swellingYes = (RadioButton) view.findViewById(R.id.swelling_yes);
        swellingNo = (RadioButton) view.findViewById(R.id.swelling_no);
        rednessGroup = (RadioGroup) view.findViewById(R.id.redness_yes_no);
        redness_yes = (RadioButton) view.findViewById(R.id.redness_yes);
        redness_no = (RadioButton) view.findViewById(R.id.redness_no);
        erosionGroup = (RadioGroup) view.findViewById(R.id.erosion_yes_no);
        erosionYes = (RadioButton) view.findViewById(R.id.erosion_yes);
        erosionNo = (RadioButton) view.findViewById(R.id.erosion_no);
        remarksInput = (EditText) view.findViewById(R.id.breast_remarks);
        remarksInput.setOnTouchListener(remarksTouchListener);
        Button backButton = (Button) view.findViewById(R.id.cancer_breast_symptoms_back);
        saveButton = (Button) view.findViewById(R.id.cancer_breast_symptoms_save);
        backButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        rescreenButton.setOnClickListener(clickListener);
        visitDateInput.setOnClickListener(clickListener);
    }

    /**
     * Handles both groups that use checkedChangeListener. The reason-dialog ids toggle the spinner
     * and attach RescreenReasonListener on Yes; the form ids open or clear the symptom questions.
     */
    private void onRelatedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.rb_re_screening_reason_no:
                rescreenReasonSpinner.setEnabled(false);
                break;
            case R.id.rb_re_screening_reason_yes:
                rescreenReasonSpinner.setEnabled(true);
                rescreenReasonSpinner.setOnItemSelectedListener(new RescreenReasonListener(this));
                break;
            case R.id.related_symptoms_no:
                onNoSymptoms();
                break;
            case R.id.related_symptoms_yes:
                onSymptomsPresent();
                break;
            default:
                break;
        }
    }

    // A tap on the right-hand drawable of the remarks field starts speech input
    private boolean onRemarksTouch(View view, MotionEvent motionEvent) {
        // The compound drawables come in left, top, right, bottom order, so index 2 is the right
        // one; a release within its width of the right edge counts as a tap on it and is consumed
        // by returning true.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                && motionEvent.getRawX() >= remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width()) {
            AppHelper.startSpeechRecognition(1007, context.getString(R.string.remarks), MainActivity.getInstance());
            return true;
        }
        return false;
    }

    /**
     * One listener serves the date field and the rescreen, back and save buttons; it dispatches on
     * the view id.
     */
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.breast_symptom_visit_date_input:
                showDatePicker();
                break;
            case R.id.btn_breast_rescreening:
                onRescreenClicked();
                break;
            case R.id.cancer_breast_symptoms_back:
                NcdScreeningFragment.getInstance().refreshLanding();
                break;
            case R.id.cancer_breast_symptoms_save:
                validateAndSave();
                break;
            default:
                break;
        }
    }

    /**
     * Yes or No must be chosen first. No only closes the dialog and keeps the current screening;
     * Yes takes the spinner's current item as the reason and starts the new screening.
     */
    private void onRescreenSubmit(RadioButton reasonYes, RadioButton reasonNo, Dialog dialog, View view) {
        if (!reasonYes.isChecked() && !reasonNo.isChecked()) {
            Toast.makeText(MainActivity.getInstance(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
            return;
        }
        if (reasonNo.isChecked()) {
            dialog.dismiss();
        } else {
            try {
                rescreenReason = rescreenReasonSpinner.getSelectedItem().toString();
                nextScreenText.setText(MainActivity.getInstance().getResources().getString(R.string.rescreen_message));
                previousScreeningId = screening.getId();
                startNewScreening();
                // Must come after startNewScreening, because resetForm replaces newSymptomsJson;
                // collectFormData later adds the answers to this same object, so the reason is
                // saved with them.
                newSymptomsJson.put("rescreen_reason", rescreenReason);
            } catch (JSONException e) {
                new ErrorLogger.ErrorReport("Error", e);
            }
            dialog.dismiss();
        }
    }

    /**
     * Builds the view and loads all state. Order matters: the mapping flag is read first, CBAC
     * answers are applied before saved answers so the saved ones win, and with no earlier
     * screening a new one is started. SQLException is rethrown unchecked, while JSON and parse
     * errors are logged and the view is still returned.
     */
    public View createView() {
        encryptionEnabled = SnomedMapper.isEhrEnabled();
        View view = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.cancer_breast_symptoms, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        bindViews(view);
        healthRecordDao = MainActivity.getInstance().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        screeningDao = MainActivity.getInstance().getDatabaseHelper().getScreeningRuntimeDao();
        screeningHistoryDao = MainActivity.getInstance().getDatabaseHelper().getScreeningHistoryRuntimeDao();
        try {
            // Newest first by screened_date, leaving out rows with ind_state 2; the first row is
            // treated as the current screening.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("screened_date", false).where()
                    .eq("individual_id", individual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast"))
                    .and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            // The newest type 902 record, or null when the individual has none yet: then nothing
            // is pre-filled and saveRecords writes no summary.
            summaryRecord = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("health_record_type_id", 902).queryForFirst();
            if (summaryRecord != null) {
                // A summary without a "912" object throws JSONException, which skips the remaining
                // loading below.
                cbacBreastJson = new JSONObject(summaryRecord.getData()).getJSONObject("912");
            }
            if (encryptionEnabled) {
                try {
                    cbacBreastJson = SnomedMapper.applyCodeMap(cbacBreastJson);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            applyCbacSymptoms();
            if (screenings != null && screenings.size() > 0) {
                screening = screenings.get(0);
                visitDate = screening.getScreened_date();
                // An existing screening keeps its date, shown and locked; only a new screening
                // lets the user pick one.
                visitDateInput.setText(dateFormat.format(visitDate));
                visitDateInput.setEnabled(false);
                List<health_record> records = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId()).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId())
                        .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).query();
                // With no health record for this screening, a new type 201 record is prepared but
                // only written if the answers differ on save.
                if (records != null && records.size() > 0) {
                    healthRecord = records.get(0);
                    loadSavedSymptoms();
                } else {
                    healthRecord = new health_record();
                    healthRecord.setIndividual_id(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Breast").intValue());
                    healthRecord.setHealth_record_type_id(201);
                    healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                    healthRecord.setCreated_time(new Date());
                }
                if (!AppHelper.shouldRescreen(screening, 2)) {
                    rescreenButton.setEnabled(false);
                    rescreenInfoMessage = context.getResources().getString(R.string.rescreen_non_eligible);
                } else {
                    // Re-screening falls due five years after the last screening
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(screening.getScreened_date());
                    // Adds 1825 days to the screened date; the result bounds the picker and is
                    // shown in the info message.
                    calendar.add(Calendar.DATE, 1825);
                    rescreenDueDate = calendar.getTime();
                    rescreenInfoMessage = String.format("%s %s",
                            context.getResources().getString(R.string.rescreen_due),
                            new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()));
                }
                // Before referral the status comes from the screening's attribute id in
                // statusCodes; from referral on it is the workflow action's tablet status.
                if (Integer.parseInt(screening.getWorkflow_action_id().getId())
                        < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttribute_id() >= 0) {
                        NcdScreeningFragment.getInstance().setStatusText(
                                AppHelper.getKeyForValue(AppHelper.statusCodes, screening.getAttribute_id()));
                    } else {
                        NcdScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    NcdScreeningFragment.getInstance().setStatusText(screening.getWorkflow_action_id().getTablet_status());
                }
            } else {
                startNewScreening();
            }
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        } catch (JSONException | ParseException e) {
            e.getMessage();
            new ErrorLogger.ErrorReport("JSON Exception", e);
        }
        // Guarded for null because the JSON catch above can leave screening unset; from referral
        // on, an alert tells the user.
        if (screening != null && Integer.parseInt(screening.getWorkflow_action_id().getId())
                >= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            builder.setMessage(MainActivity.getInstance().getResources()
                    .getString(R.string.portal_screened_message));
            builder.setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.ok),
                    (dialogInterface, which) -> onPortalDialogOk(dialogInterface, which));
            builder.create().show();
        }
        saveButton.setText(MainActivity.getInstance().getString(R.string.save_next_button));
        return view;
    }

    /**
     * Runs when the form's related-symptoms answer becomes No.
     */
    private void onNoSymptoms() {
        disableSymptomQuestions();
    }

    /**
     * Runs when the form's related-symptoms answer becomes Yes.
     */
    private void onSymptomsPresent() {
        enableSymptomQuestions();
    }

    private static void onPortalDialogOk(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * Shows the first-time message unless createView set the not-eligible or due-date text.
     */
    private void onRescreenInfoClick(View view) {
        Toast.makeText(MainActivity.getInstance(), rescreenInfoMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the reason dialog without changing the screening or the reason.
     */
    private static void onRescreenCancel(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
