/*
 * Drives the cervical-cancer symptom step of an individual's screening. createView inflates the
 * layout, binds the widgets, fetches the ORMLite DAOs and calls processExistingRecords. That
 * method pre-fills answers from the newest CBAC record, then either loads the latest cervical
 * screening with its symptom record or builds a fresh one in memory. Radio changes flow through
 * one shared listener that enables, disables and clears dependent questions. Saving runs
 * validateAndSave, collectSymptomsData, recordTransactionCounts and saveAndFinish, which writes
 * each flagged row in one database transaction and moves the parent fragment to the next cervical
 * step. The JSON objects, change flags and current records are instance fields shared by all these
 * calls, so they must be loaded before a save or rescreen.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.util.concurrent.Callable;

import app.log.ResponseError;

import app.dialog.HomeDialogs;

import app.dialog.SnomedMapper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtils2;
import app.util.SessionUtils;
import app.resources.ResourceIds;
import app.util.AppHelper;

import txn.TxnManager;
import txn.TxnNumbers;

/**
 * Form class with functions of Cervical Symptom UI.
 */
public class CervicalSymptomsForm
{
    /**
     * Holds cbacData under key "912" once recordTransactionCounts finds a CBAC record;
     * saveAllRecords then stores its text as cbacRecord's whole data.
     */
    JSONObject cbacUpdate;
    /**
     * One checked-change listener serves the related-symptoms group, the postmenopausal group and
     * the rescreen-reason group in the dialog; onSymptomRadioChecked tells them apart by the
     * checked button id alone.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener;
    /**
     * Shared by the rescreen and save buttons; onButtonClick dispatches on the view id.
     */
    private View.OnClickListener clickListener;
    /**
     * Must be an Activity, because createView casts it to get the layout inflater; it is also used
     * for strings and the spinner adapter.
     */
    private Context context;

    // UI Members
    private EditText visitDateInput, remarksInput;
    /**
     * Question labels that are enabled and disabled together with their Yes/No buttons.
     */
    private TextView excessiveBleedingLabel, bleedingBetweenPeriodLabel, bleedingAfterIntercourseLabel,
            foulSmellingLabel, postMenopausalBleedingLabel;
    private Button rescreenButton, saveButton;
    /**
     * relatedSymptomsGroup is the master question: No clears and disables the five detail groups,
     * Yes enables them.
     */
    private RadioGroup relatedSymptomsGroup, excessiveBleedingGroup, postMenopausalGroup, intercourseBleedingGroup,
            foulSmellGroup, bleedingBetweenPeriodGroup;
    private RadioButton relatedSymptomsYes, relatedSymptomsNo, excessiveBleedingYes, excessiveBleedingNo,
            postMenopausalYes, postMenopausalNo, intercourseBleedingYes, intercourseBleedingNo, foulSmellYes,
            foulSmellNo, bleedingBetweenPeriodYes, bleedingBetweenPeriodNo;
    /**
     * Assigned only when onRescreenClick builds the reason dialog, so it stays null until then;
     * onRescreenReasonSubmit and the reason-radio cases of onSymptomRadioChecked read it.
     */
    Spinner reasonSpinner;


    /**
     * Writes both the symptom record and the CBAC record, which live in the same health_record
     * table.
     */
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Symptom record (type 301) tied to currentScreening; its data JSON keeps the answers under
     * key "311".
     */
    private health_record healthRecord;
    /**
     * Newest CBAC health record (type 902) for the individual, or null when there is none; a null
     * value skips every CBAC write.
     */
    private health_record cbacRecord;
    private individual currentIndividual;
    private screening currentScreening;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    /**
     * Built only by startNewScreening; saveAllRecords writes it just when newScreeningCreated is
     * true.
     */
    private screening_history screeningHistory;
    private TextView nextScreenText;
    /**
     * Id of the screening being replaced by a rescreen; empty means no rescreen, and a non-empty
     * value makes saveAllRecords deactivate that screening's follow-ups.
     */
    private String previousScreeningId = "";
    /**
     * Text shown by the info button. This initializer calls MainActivity.getInstance2(), so the
     * activity instance must exist before the form is constructed. processExistingRecords replaces
     * the text when a screening exists.
     */
    private String rescreenInfo = MainActivity
            .getInstance2().getResources().getString(R.string.rescreen_first_time);
    /**
     * screenedDate is the visit date written to the screening and its history row; rescreenDueDate
     * is screenedDate plus 1825 days. Both are handed to the date picker.
     */
    private Date rescreenDueDate, screenedDate;
    /**
     * Built in collectSymptomsData from the labels of the Yes answers, each followed by ", ", and
     * stored in note 3 under "311".
     */
    private String symptomsSummary = "";
    /**
     * ehrEnabled makes loading pass JSON through SnomedMapper.applyCodeMap and saving through
     * applyTermMap. newScreeningCreated is set by startNewScreening and makes saveAllRecords write
     * the screening history row.
     */
    private boolean ehrEnabled = false, newScreeningCreated = false;

    /**
     * savedSymptoms is the "311" object as loaded and serves as the baseline for change detection;
     * symptomsData is the whole data JSON of healthRecord, whose other keys are kept when "311" is
     * replaced.
     */
    private JSONObject savedSymptoms, symptomsData = new JSONObject();

    /**
     * Day-month-year with dashes; used to parse the stored symptom date and to show the screening
     * date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

    /**
     * The CBAC answers object (key "912" of cbacRecord's data); restoreRadioStates reads four
     * booleans from it and collectSymptomsData writes them back from the radio buttons.
     */
    private JSONObject cbacData = new JSONObject();
    /**
     * The symptom answers being built for save; onRescreenReasonSubmit also puts the rescreen
     * reason here.
     */
    private JSONObject symptomsJson = new JSONObject();
    /**
     * Spinner text chosen in the rescreen dialog; a non-empty value makes startNewScreening pass 2
     * instead of 1 to generateScreeningId.
     */
    private String rescreenReason = "";

    /**
     * Table names read from the ORMLite annotations of each entity; they key the per-table
     * transaction numbers and counts handed to TxnManager.
     */
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);

    /**
     * Set to true by recordTransactionCounts and read by saveAllRecords to choose which rows to
     * write.
     */
    boolean healthRecordChanged = false, screeningChanged = false, cbacChanged = false;

    /**
     * Stores the context and builds the listeners; no view is bound until createView runs.
     */
    CervicalSymptomsForm(Context context)
    {
        cbacUpdate = new JSONObject();
        checkedChangeListener = (group, i) -> onSymptomRadioChecked(group, i);
        clickListener = view -> onButtonClick(view);
        this.context = context;
    }

    /**
     * Resets a possible error background from validateAndSave, registers onDateSelected as the
     * callback, then opens the picker with the input, screenedDate and rescreenDueDate.
     */
    private void openDatePicker(View view) {
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        DateUtils2.setOnDateSetListener(date -> onDateSelected(date));
        DateUtils2.showDatePicker(MainActivity.getInstance2(), visitDateInput, screenedDate, rescreenDueDate);
    }

    /**
     * Handles a finger lift on the remarks box. When its raw X lies within the width of the
     * right-hand drawable from the box's right edge, speech recognition starts with request code
     * 1010 and the event is consumed. Example: a right edge of 700 and a drawable width of 48 mean
     * touches at X 652 or more start it. Index 2 of getCompoundDrawables is the right drawable, so
     * the layout must supply one.
     */
    private boolean onRemarksTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width())) {
                AppHelper.startSpeechRecognition(1010, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    /**
     * Routes on the newly checked button id. clearCheck reports id -1, which matches no case, so
     * clearing a group changes nothing here. Postmenopausal Yes disables and clears the
     * excessive-bleeding and between-period questions, and No re-enables them. The rescreen-reason
     * cases enable the spinner only for Yes.
     */
    private void onSymptomRadioChecked(RadioGroup group, int i) {
        switch (i) {
            case ResourceIds.cervix_symptoms_related_symptoms_no:
                disableSymptomFields();
                break;
            case ResourceIds.cervix_symptoms_related_symptoms_yes:
                enableSymptomFields();
                break;
            case ResourceIds.postmenopausal_bleeding_no:
                enableBleedingOptions();
                break;
            case ResourceIds.postmenopausal_bleeding_yes:
                disableBleedingOptions();
                break;
            case ResourceIds.rb_re_screening_reason_no:
                reasonSpinner.setEnabled(false);
                break;
            case ResourceIds.rb_re_screening_reason_yes:
                reasonSpinner.setEnabled(true);
                // A new ReasonSpinnerListener is attached each time Yes is checked, replacing the
                // previous one.
                reasonSpinner.setOnItemSelectedListener(new ReasonSpinnerListener(this));
                break;
        }
    }

    /**
     * Only the rescreen and save buttons are registered with this listener.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case ResourceIds.btn_cervical_rescreening:
                onRescreenClick();
                break;
            case ResourceIds.cancer_cervix_symptoms_save:
                validateAndSave();
                break;
        }
    }

    /**
     * Submit handler of the rescreen dialog. With neither option checked it shows a toast and
     * keeps the dialog open, and No just closes it. Yes takes the spinner text as the reason,
     * records the current screening id and starts a new screening.
     */
    private void onRescreenReasonSubmit(RadioButton yesButton, RadioButton noButton, Dialog dialog, View view) {
        if (!yesButton.isChecked() && !noButton.isChecked()) {
            Toast.makeText(MainActivity.getInstance2(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
        } else if (noButton.isChecked()) {
            dialog.dismiss();
        } else {
            // Set before startNewScreening so the new screening's program id is generated with 2.
            rescreenReason = reasonSpinner.getSelectedItem().toString();
            nextScreenText.setText(MainActivity.getInstance2().getResources()
                    .getString(R.string.rescreen_message));
            // Captured before startNewScreening replaces currentScreening, so the old id is still
            // at hand for deactivating follow-ups at save.
            previousScreeningId = currentScreening.getId();
            startNewScreening();
            try {
                // Must come after startNewScreening: resetForm replaces symptomsJson with a new
                // object, which would drop a reason put in earlier.
                symptomsJson.put("rescreen_reason", rescreenReason);
            } catch (JSONException e) {
                new ResponseError("JSON Exception ", e);
            }
            dialog.dismiss();
        }
    }

    /**
     * Runs as the Callable inside saveAndFinish's transaction and writes up to four rows. Each
     * block takes fresh transaction numbers for its table and individual, stamps location,
     * subcenter, user and time, and calls createOrUpdate, so a new id inserts and an existing one
     * updates. Returns null because Callable<Void> needs a value.
     */
    private Void saveAllRecords() {
        if (healthRecordChanged) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, currentIndividual.getId());
            healthRecord.setData(symptomsData.toString());
            healthRecord.setTxn_time(new Date());
            // Points the symptom record at currentScreening, which after a rescreen is the new
            // screening written in the next block.
            healthRecord.setScreening_id(currentScreening);
            healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            healthRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            healthRecordDao.createOrUpdate(healthRecord);

        }
        if (screeningChanged) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(screeningTable, 0, currentIndividual.getId());
            // Screened and form dates both take the date picked on the form.
            currentScreening.setScreened_date(screenedDate);
            currentScreening.setForm_date(screenedDate);
            currentScreening.setLat_long(MainActivity.getInstance2().getLocationString());
            currentScreening.setSubcenter_id(AppHelper.getSubcenter());
            currentScreening.setTxn_sub_center(AppHelper.getSubcenter().getId());
            currentScreening.setTxn_user_id(AppHelper.getCurrentUser().getId());
            currentScreening.setTxn_time(new Date());
            currentScreening.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            currentScreening.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            screeningDao.createOrUpdate(currentScreening);
        }

        // The history row is written for a screening created in this session; it copies the
        // screening's date and stamps.
        if (newScreeningCreated) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, currentIndividual.getId());
            screeningHistory.setScreening_id(currentScreening);
            screeningHistory.setScreened_date(screenedDate);
            screeningHistory.setForm_date(screenedDate);
            screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
        }
        // The CBAC record shares the health_record table, so it draws numbers from
        // healthRecordTable just as the symptom record does; its data becomes the "912" wrapper
        // built in cbacUpdate.
        if (cbacChanged) {
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, currentIndividual.getId());
            cbacRecord.setData(cbacUpdate.toString());
            cbacRecord.setTxn_time(new Date());
            cbacRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            cbacRecord.setSubcenter_id(AppHelper.getSubcenter());
            cbacRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            cbacRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            cbacRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            cbacRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            healthRecordDao.createOrUpdate(cbacRecord);
        }


        // After a rescreen, follow-ups of the replaced screening are deactivated, called from
        // inside the transaction callable.
        if (!previousScreeningId.isEmpty()) {

            AppHelper.deactivateFollowUps(previousScreeningId);
        }
        return null;
    }

    /**
     * Copies the four CBAC booleans into their radio pairs; a missing key leaves the pair as it
     * is, and optBoolean reads a non-boolean value as false. The master question is then set to
     * Yes if any of the four Yes buttons is checked, else to No. When that changes the selection
     * to No, the listener clears and disables the detail groups, so CBAC "No" answers are not left
     * showing. Example: CBAC with foulSmellVaginal true checks foulSmellYes and then
     * relatedSymptomsYes, which enables all detail questions.
     */
    private void restoreRadioStates() {
        if (cbacData.has(CbacFieldKeys.bloodDuringPeriod)) {
            if (cbacData.optBoolean(CbacFieldKeys.bloodDuringPeriod))
                bleedingBetweenPeriodYes.setChecked(true);
            else
                bleedingBetweenPeriodNo.setChecked(true);
        }

        if (cbacData.has(CbacFieldKeys.bloodAfterMenopause)) {
            if (cbacData.optBoolean(CbacFieldKeys.bloodAfterMenopause))
                postMenopausalYes.setChecked(true);
            else
                postMenopausalNo.setChecked(true);
        }

        if (cbacData.has(CbacFieldKeys.bloodAfterIntercourse)) {
            if (cbacData.optBoolean(CbacFieldKeys.bloodAfterIntercourse))
                intercourseBleedingYes.setChecked(true);
            else
                intercourseBleedingNo.setChecked(true);
        }

        if (cbacData.has(CbacFieldKeys.foulSmellVaginal)) {
            if (cbacData.optBoolean(CbacFieldKeys.foulSmellVaginal))
                foulSmellYes.setChecked(true);
            else
                foulSmellNo.setChecked(true);
        }
        if (!bleedingBetweenPeriodYes.isChecked() && !postMenopausalYes.isChecked()
                && !intercourseBleedingYes.isChecked() && !foulSmellYes.isChecked()) {
            relatedSymptomsNo.setChecked(true);
        } else {
            relatedSymptomsYes.setChecked(true);
        }
    }

    /**
     * Restores a saved symptom record. It parses healthRecord's data into symptomsData and, if
     * that holds "311", fills the date, remarks and radio answers from it. It then locks all
     * fields so a saved visit is read-only. Without "311" the form stays editable and symptomsData
     * keeps the parsed object.
     */
    private void loadSavedSymptoms() {
        try {
            symptomsData = new JSONObject(healthRecord.getData());
            if (symptomsData.has("311")) {
                savedSymptoms = symptomsData.getJSONObject("311");
                if (ehrEnabled) {
                    savedSymptoms = SnomedMapper.applyCodeMap(savedSymptoms);
                }

                // optString gives "" for a missing date, which makes parse throw ParseException;
                // the catch logs it and the remaining fields are not restored.
                String date = savedSymptoms.optString("date");
                screenedDate = dateFormat.parse(date);
                visitDateInput.setText(date);
                String remarks = savedSymptoms.optString("remarks");
                remarksInput.setText(remarks);
                savedSymptoms.optString("other");

                // Setting these buttons goes through the shared listener, so the master answer is
                // restored first and decides which detail questions are enabled; a postmenopausal
                // Yes also clears the excessive-bleeding and between-period groups at that point.
                if (savedSymptoms.has("anyIss")) {
                    if (savedSymptoms.optBoolean("anyIss")) {
                        relatedSymptomsYes.setChecked(true);
                    } else {
                        relatedSymptomsNo.setChecked(true);
                    }
                }

                if (savedSymptoms.has("excessive")) {
                    if (savedSymptoms.optBoolean("excessive")) {
                        excessiveBleedingYes.setChecked(true);
                    } else {
                        excessiveBleedingNo.setChecked(true);
                    }
                }

                if (savedSymptoms.has("postMeno")) {
                    if (savedSymptoms.optBoolean("postMeno")) {
                        postMenopausalYes.setChecked(true);
                    } else {
                        postMenopausalNo.setChecked(true);
                    }
                }

                if (savedSymptoms.has("intercourse")) {
                    if (savedSymptoms.optBoolean("intercourse")) {
                        intercourseBleedingYes.setChecked(true);
                    } else {
                        intercourseBleedingNo.setChecked(true);
                    }
                }

                if (savedSymptoms.has("foulSmell")) {
                    if (savedSymptoms.optBoolean("foulSmell")) {
                        foulSmellYes.setChecked(true);
                    } else {
                        foulSmellNo.setChecked(true);
                    }
                }

                if (savedSymptoms.has("bwPeriod")) {
                    if (savedSymptoms.optBoolean("bwPeriod")) {
                        bleedingBetweenPeriodYes.setChecked(true);
                    } else {
                        bleedingBetweenPeriodNo.setChecked(true);
                    }
                }

                // Locks every input, including the master question and the date, so the shown
                // record can't be edited here.
                disableAllFields();
            }
        } catch (JSONException | ParseException e) {
            new ResponseError("Exception ", e);
        }
    }


    /**
     * Decides which rows the save will write and registers the per-table counts with TxnManager
     * for the individual. The screening counts while its workflow action id is below that of "PHC
     * Referred By ASHA". The symptom record counts when the new answers differ from the saved
     * ones, the history row counts for a new screening, and the CBAC record counts whenever one
     * exists. Example: an early-stage screening, unchanged answers and a CBAC record give
     * health_record 1, screening 1 and history 0.
     */
    private void recordTransactionCounts(JSONObject newData, JSONObject oldData) {
        LinkedHashMap<String, Integer> modifiedTables = new LinkedHashMap<>();
        int healthRecordCount = 0, screeningCount = 0, screeningHistoryCount = 0;


        // Both ids are parsed as integers, so they must be numeric, and the "PHC Referred By ASHA"
        // entry must exist in workflowActions.
        int actionId = Integer.parseInt(currentScreening.getWorkflow_action_id().getId());
        int referredByAsha = Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId());


        if(actionId < referredByAsha)
        {
            screeningCount++;
            screeningChanged = true;
        }

        try {
            // A difference between the answers being saved and savedSymptoms is what makes the
            // symptom record get written.
            if (!AppHelper.jsonEquals(newData, oldData)) {
                healthRecordCount++;
                healthRecordChanged = true;
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception", e);
        }

        // saveAllRecords reads newScreeningCreated directly, so only the count is added here.
        if (newScreeningCreated) {
            screeningHistoryCount++;
        }

        try {
            if (ehrEnabled) {
                // The save path maps CBAC answers with applyTermMap, while processExistingRecords
                // used applyCodeMap when loading them.
                cbacData = SnomedMapper.applyTermMap(cbacData);
            }
            // Once a CBAC record exists it is rewritten on every save, whether or not its answers
            // changed, and counts as a second health_record row.
            if (cbacRecord != null) {
                cbacUpdate.put("912", cbacData);
                healthRecordCount++;
                cbacChanged = true;
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception", e);
        }

        // All three tables are reported, including those with a count of zero.
        modifiedTables.put(healthRecordTable, healthRecordCount);
        modifiedTables.put(screeningTable, screeningCount);
        modifiedTables.put(screeningHistoryTable, screeningHistoryCount);
        TxnManager.getInstance().updateTxnCounts(currentIndividual.getId(), modifiedTables);
    }

    /**
     * Builds a new cervical screening at "Screening Initiated", a new type-301 symptom record and
     * a history row, all in memory with random UUID ids; nothing is written until saveAllRecords.
     * It then sets newScreeningCreated, disables the rescreen button and resets the form.
     */
    private void startNewScreening() {
        currentScreening = new screening();
        currentScreening.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
        currentScreening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        currentScreening.setIndividual_id(currentIndividual);
        currentScreening.setId(UUID.randomUUID().toString());
        currentScreening.setCreated_user(AppHelper.getCurrentUser().getId());
        currentScreening.setCreated_time(new Date());
        if (!TextUtils.isEmpty(rescreenReason)) {
            currentScreening.setProgram_id(AppHelper
                    .generateScreeningId(currentIndividual.getId(), AppHelper.diseaseCodes.get("Cervical"), 2));

        } else {
            currentScreening.setProgram_id(AppHelper
                    .generateScreeningId(currentIndividual.getId(), AppHelper.diseaseCodes.get("Cervical"), 1));

        }
        // -1 marks no status: processExistingRecords shows an empty status text for attribute ids
        // below 0.
        currentScreening.setAttribute_id(-1);
        currentScreening.setLat_long(MainActivity.getInstance2().getLocationString());
        currentScreening.setSubcenter_id(AppHelper.getSubcenter());
        currentScreening.setTxn_sub_center(AppHelper.getSubcenter().getId());
        currentScreening.setTxn_user_id(AppHelper.getCurrentUser().getId());
        currentScreening.setTxn_time(new Date());

        healthRecord = new health_record();
        healthRecord.setIndividual_id(currentIndividual);
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
        // 301 is the symptom record type also used by processExistingRecords; the CBAC record uses
        // 902.
        healthRecord.setHealth_record_type_id(301);
        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        healthRecord.setCreated_time(new Date());

        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
        screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screeningHistory.setIndividual_id(currentIndividual);
        screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
        screeningHistory.setCreated_time(new Date());

        newScreeningCreated = true;
        rescreenButton.setEnabled(false);
        // Clears the inputs and JSON state left from the previous screening and re-applies the
        // CBAC answers.
        resetForm();
    }

    /**
     * Gate for a rescreen. Without CBAC records, or without personal-exam records, AppHelper shows
     * a prompt instead. Otherwise a newest CBAC aged 182 days or more also gets the CBAC prompt.
     * Below that, a current screening under 1825 days old opens the reason dialog, and one 1825
     * days or older is replaced at once. Example: a CBAC 100 days old with a screening 400 days
     * old opens the dialog; with a screening 2000 days old it rescreens directly.
     */
    private void onRescreenClick() {
        Date currentDate = new Date();
        try {
            Date latestDate = new Date();
            List<health_record> hr = NcdScreeningFragment.getInstance().getCbacRecords();
            List<health_record> personalHR = NcdScreeningFragment.getInstance().getPersonalExamRecords();
            long currentDateLong = latestDate.getTime();
            long lastScreeningDateLong;
            if (hr == null || hr.size() <= 0) {
                AppHelper.showRescreenCbacDialog();
            } else {
                if (personalHR == null || personalHR.size() <= 0) {
                    AppHelper.showRescreenExamDialog();
                } else {
                    // CBAC answers of the first listed record are read from key "911". Their
                    // cbacCurDate string, in day-month-year form, is the CBAC date when present;
                    // otherwise the record's created_time string is used.
                    JSONObject obj = new JSONObject(hr.get(0)
                            .getData());
                    JSONObject cbacJson = obj.getJSONObject("911");
                    if (cbacJson.has(CbacFieldKeys.cbacCurDate)) {
                        lastScreeningDateLong = currentDateLong -
                                new SimpleDateFormat("dd-MM-yyyy",
                                        Locale.ENGLISH)
                                        .parse(cbacJson.optString(CbacFieldKeys.cbacCurDate))
                                        .getTime();
                    } else {
                        lastScreeningDateLong = currentDateLong -
                                new SimpleDateFormat("yyyy-MM-dd" +
                                        " HH:mm:ss", Locale.ENGLISH)
                                        .parse(hr.get(0)
                                                .getCreated_time())
                                        .getTime();
                    }

                    // Needs a screened date on currentScreening; the value holds milliseconds
                    // since that date until it is converted below.
                    long currentScreenDateLong = currentDate.getTime() - currentScreening.getScreened_date().getTime();

                    // Integer division by 86,400,000 ms truncates to whole days, so 181.9 days
                    // counts as 181 and stays under the 182 limit.
                    lastScreeningDateLong = lastScreeningDateLong /
                            (24 * 60 * 60 * 1000);
                    if (lastScreeningDateLong >= 182) {
                        AppHelper.showRescreenCbacDialog();
                    } else {
                        currentScreenDateLong = currentScreenDateLong / (24 * 60 * 60 * 1000);
                        if (currentScreenDateLong < 1825) {
                            Dialog dialog = new Dialog(MainActivity.getInstance2());
                            dialog.setContentView(R.layout.dialog_re_screen_reason);
                            dialog.setTitle(R.string.lbl_confirm_re_screening);
                            dialog.setCancelable(true);
                            // Sizes the window to its content; requireNonNull throws if the dialog
                            // has no window.
                            Objects.requireNonNull(dialog.getWindow()).setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            RadioGroup radioGroup = dialog.findViewById(ResourceIds.rg_rescreening_reason);
                            // Uses the shared listener, so the Yes/No reason buttons reach
                            // onSymptomRadioChecked and toggle the spinner.
                            radioGroup.setOnCheckedChangeListener(checkedChangeListener);

                            RadioButton rbNo = dialog.findViewById(ResourceIds.rb_re_screening_reason_no);
                            RadioButton rbYes = dialog.findViewById(ResourceIds.rb_re_screening_reason_yes);

                            // Stored in the field so onRescreenReasonSubmit reads the choice from
                            // this dialog's spinner; it stays disabled until Yes is checked.
                            reasonSpinner = dialog.findViewById(ResourceIds.sp_re_screen_reason);
                            reasonSpinner.setEnabled(false);

                            // Reason choices come from the rescreenReason string array.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                                    android.R.layout.simple_spinner_item, context.getResources()
                                    .getStringArray(R.array.rescreenReason));

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            reasonSpinner.setAdapter(adapter);

                            dialog.show();

                            Button yes = dialog.findViewById(ResourceIds.btn_re_screen_reason_submit);

                            // Submit keeps the dialog open until a valid choice is made; cancel
                            // just dismisses it.
                            yes.setOnClickListener(v -> onRescreenReasonSubmit(rbYes, rbNo, dialog, v));

                            Button no = dialog.findViewById(ResourceIds.btn_re_screen_reason_cancel);

                            no.setOnClickListener(v -> dismissDialog(dialog, v));
                        } else {

                            // Past 1825 days no reason is asked for, so rescreenReason keeps its
                            // current value and the same steps as a Yes submission run.
                            nextScreenText.setText(MainActivity.getInstance2().getResources()
                                    .getString(R.string.rescreen_message));
                            previousScreeningId = currentScreening.getId();
                            startNewScreening();
                        }

                    }

                }

            }
        } catch (ParseException | JSONException e) {
            // Parse and JSON errors end the check with only a log entry, and no rescreen happens.
            new ResponseError(e.getMessage());
        }
    }

    /**
     * Runs saveAllRecords inside one ORMLite transaction, which is rolled back if the callable
     * throws, so the rows are written all or none. On SQLException the error is logged and the
     * method returns before the toast and navigation. On success the fragment shows cervical step
     * 2 for a VIA-trained user and step 4 otherwise.
     */
    private void saveAndFinish() {
        try {
            Callable<Void> caller = () -> saveAllRecords();
            TransactionManager.callInTransaction(MainActivity.getInstance2()
                    .getDatabaseHelper().getConnectionSource(), caller);
        } catch (SQLException e) {
            new ResponseError(e.getMessage());
            return;
        }
        Toast.makeText(MainActivity.getInstance2(),
                MainActivity.getInstance2().getResources()
                        .getString(R.string.cervical_symptoms_register_updated),
                Toast.LENGTH_SHORT).show();
        if (SessionUtils.getBooleanPreference("isVIATrained"))
            NcdScreeningFragment.getInstance().showCervicalStep(2);
        else
            NcdScreeningFragment.getInstance().showCervicalStep(4);
    }

    /**
     * Only the visit date is required. When it is empty the field gets an error background, which
     * openDatePicker and onDateSelected reset, and nothing is saved.
     */
    private void validateAndSave() {
        if (visitDateInput.getText().toString().isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(),
                    MainActivity.getInstance2().getString(R.string.error_common) + " "
                            + MainActivity.getInstance2().getString(R.string.date) + " "
                            + MainActivity.getInstance2().getString(R.string.mandatory_common),
                    Toast.LENGTH_LONG).show();
            visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
        } else {
            collectSymptomsData();
            saveAndFinish();
        }
    }

    /**
     * Turns the form into JSON before saving. It builds symptomsJson from the checked buttons,
     * mirrors four answers into cbacData and appends the labels of Yes answers to symptomsSummary.
     * It puts symptomsJson under "311" in symptomsData and updates note 3 of the fragment with the
     * summary and remarks. recordTransactionCounts then runs even if a JSON error cut the build
     * short.
     */
    private void collectSymptomsData() {

        try {
            JSONObject existingData;
            // Note 3 is parsed as JSON when non-empty, so earlier keys in it are kept and only
            // "311" and the remarks key are replaced.
            if (!NcdScreeningFragment.getInstance().getNote(3).isEmpty())
                existingData = new JSONObject(NcdScreeningFragment.getInstance()
                        .getNote(3));
            else
                existingData = new JSONObject();

            symptomsJson.put("date", visitDateInput.getText().toString());

            // A button pair with neither side checked adds no key, so an unanswered question is
            // absent rather than false.
            if (relatedSymptomsYes.isChecked()) {
                symptomsJson.put("anyIss", true);
            } else if (relatedSymptomsNo.isChecked()) {
                symptomsJson.put("anyIss", !true);
                // Master No clears the detail groups, so the four CBAC answers are set to false
                // here; otherwise they would keep whatever value they had.
                cbacData.put(CbacFieldKeys.bloodAfterMenopause, false);
                cbacData.put(CbacFieldKeys.bloodAfterIntercourse, false);
                cbacData.put(CbacFieldKeys.foulSmellVaginal, false);
                cbacData.put(CbacFieldKeys.bloodDuringPeriod, false);
            }

            // Excessive bleeding has no CBAC counterpart; the other four answers are mirrored into
            // cbacData.
            if (excessiveBleedingYes.isChecked()) {
                symptomsJson.put("excessive", true);
                symptomsSummary = MainActivity
                        .getInstance2().getString(R.string.cancer_cervix_symptoms_excessive_bleeding_period) + ", ";
            } else if (excessiveBleedingNo.isChecked()) {
                symptomsJson.put("excessive", !true);
            }


            if (postMenopausalYes.isChecked()) {
                symptomsJson.put("postMeno", true);
                symptomsSummary += MainActivity
                        .getInstance2().getString(R.string.cancer_cervix_symptoms_postmenopausal_bleeding) + ", ";
                cbacData.put(CbacFieldKeys.bloodAfterMenopause, true);
            } else if (postMenopausalNo.isChecked()) {
                symptomsJson.put("postMeno", !true);
                cbacData.put(CbacFieldKeys.bloodAfterMenopause, false);
            }

            if (intercourseBleedingYes.isChecked()) {
                symptomsJson.put("intercourse", true);
                symptomsSummary += MainActivity
                        .getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_after_intercourse) + ", ";
                cbacData.put(CbacFieldKeys.bloodAfterIntercourse, true);
            } else if (intercourseBleedingNo.isChecked()) {
                symptomsJson.put("intercourse", !true);
                cbacData.put(CbacFieldKeys.bloodAfterIntercourse, false);
            }

            if (foulSmellYes.isChecked()) {
                symptomsJson.put("foulSmell", true);
                symptomsSummary += MainActivity.getInstance2()
                        .getString(R.string.cancer_cervix_symptoms_foul_smelling_discharge) + ", ";
                cbacData.put(CbacFieldKeys.foulSmellVaginal, true);
            } else if (foulSmellNo.isChecked()) {
                symptomsJson.put("foulSmell", !true);
                cbacData.put(CbacFieldKeys.foulSmellVaginal, false);
            }

            if (bleedingBetweenPeriodYes.isChecked()) {
                symptomsJson.put("bwPeriod", true);
                symptomsSummary += MainActivity.getInstance2()
                        .getString(R.string.cancer_cervix_symptoms_bleeding_between_period) + ", ";
                cbacData.put(CbacFieldKeys.bloodDuringPeriod, true);
            } else if (bleedingBetweenPeriodNo.isChecked()) {
                symptomsJson.put("bwPeriod", !true);
                cbacData.put(CbacFieldKeys.bloodDuringPeriod, false);
            }

            // Remarks go into symptomsJson only when non-empty, but note 3 always gets the remarks
            // text, even an empty one.
            if (!remarksInput.getText().toString().isEmpty())
                symptomsJson.put("remarks", remarksInput.getText().toString());

            String remarks = "Symptoms_Remarks";
            // With EHR enabled, the new and the saved answers are both mapped with applyTermMap,
            // so recordTransactionCounts compares them in the same form; the note key for remarks
            // is looked up as well.
            if (ehrEnabled) {
                symptomsJson = SnomedMapper.applyTermMap(symptomsJson);
                savedSymptoms = SnomedMapper.applyTermMap(savedSymptoms);
                remarks = SnomedMapper.lookupTerm("Symptoms_Remarks");
            }
            symptomsData.put("311", symptomsJson);
            // In the note, "311" holds the summary text, not the JSON answers.
            existingData.put("311", symptomsSummary);
            existingData.put(remarks, remarksInput.getText().toString());

            NcdScreeningFragment.getInstance().setNote(existingData.toString(), 3);

        } catch (JSONException e) {
            new ResponseError("JSON Exception", e);
        }
        // Compares the answers being saved with savedSymptoms to set the change flags and counts
        // used by saveAllRecords.
        recordTransactionCounts(symptomsJson, savedSymptoms);
    }

    /**
     * Clears the form for a new screening: date, remarks, all six radio groups, the status text,
     * note 1 and the JSON state. enableBasicFields then checks master No, which disables the
     * details. restoreRadioStates re-applies the CBAC answers, so a new screening starts from
     * them.
     */
    private void resetForm() {
        // With the date cleared, validateAndSave demands a new visit date before saving.
        screenedDate = null;
        visitDateInput.setText("");
        remarksInput.setText("");
        relatedSymptomsGroup.clearCheck();
        postMenopausalGroup.clearCheck();
        excessiveBleedingGroup.clearCheck();
        foulSmellGroup.clearCheck();
        bleedingBetweenPeriodGroup.clearCheck();
        intercourseBleedingGroup.clearCheck();
        NcdScreeningFragment.getInstance().setStatusText("");
        NcdScreeningFragment.getInstance().setNote("", 1);
        savedSymptoms = new JSONObject();
        symptomsData = new JSONObject();
        symptomsJson = new JSONObject();
        enableBasicFields();
        restoreRadioStates();
    }

    /**
     * Makes a restored record read-only: date, remarks, master question, detail buttons and
     * labels. The rescreen and save buttons are not touched.
     */
    private void disableAllFields() {
        visitDateInput.setEnabled(false);
        relatedSymptomsYes.setEnabled(false);
        relatedSymptomsNo.setEnabled(false);
        excessiveBleedingYes.setEnabled(false);
        excessiveBleedingNo.setEnabled(false);
        postMenopausalYes.setEnabled(false);
        postMenopausalNo.setEnabled(false);
        intercourseBleedingYes.setEnabled(false);
        intercourseBleedingNo.setEnabled(false);
        foulSmellYes.setEnabled(false);
        foulSmellNo.setEnabled(false);
        bleedingBetweenPeriodYes.setEnabled(false);
        bleedingBetweenPeriodNo.setEnabled(false);
        remarksInput.setEnabled(false);

        excessiveBleedingLabel.setEnabled(false);
        bleedingBetweenPeriodLabel.setEnabled(false);
        bleedingAfterIntercourseLabel.setEnabled(false);
        foulSmellingLabel.setEnabled(false);
        postMenopausalBleedingLabel.setEnabled(false);
    }

    /**
     * Re-enables the two questions disabled by a postmenopausal Yes; their earlier answers were
     * cleared and are not restored.
     */
    private void enableBleedingOptions() {
        excessiveBleedingYes.setEnabled(true);
        excessiveBleedingNo.setEnabled(true);
        excessiveBleedingLabel.setEnabled(true);
        bleedingBetweenPeriodYes.setEnabled(true);
        bleedingBetweenPeriodNo.setEnabled(true);
        bleedingBetweenPeriodLabel.setEnabled(true);
    }

    /**
     * Runs when the master answer is No. It clears the five detail groups, then disables their
     * labels, buttons and the remarks box. The clears come back through the listener with id -1
     * and do nothing there.
     */
    private void disableSymptomFields() {
        postMenopausalGroup.clearCheck();
        excessiveBleedingGroup.clearCheck();
        foulSmellGroup.clearCheck();
        bleedingBetweenPeriodGroup.clearCheck();
        intercourseBleedingGroup.clearCheck();
        excessiveBleedingLabel.setEnabled(false);
        bleedingAfterIntercourseLabel.setEnabled(false);
        bleedingBetweenPeriodLabel.setEnabled(false);
        foulSmellingLabel.setEnabled(false);
        postMenopausalBleedingLabel.setEnabled(false);

        excessiveBleedingYes.setEnabled(false);
        excessiveBleedingNo.setEnabled(false);
        intercourseBleedingYes.setEnabled(false);
        intercourseBleedingNo.setEnabled(false);
        postMenopausalYes.setEnabled(false);
        postMenopausalNo.setEnabled(false);
        foulSmellYes.setEnabled(false);
        foulSmellNo.setEnabled(false);
        bleedingBetweenPeriodYes.setEnabled(false);
        bleedingBetweenPeriodNo.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Shown when SessionUtils reports the user as not VIA-trained; OK just closes it.
     */
    private void showViaTrainingAlert() {
        if (!SessionUtils.getBooleanPreference("isVIATrained")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity
                    .getInstance2());
            builder.setMessage(MainActivity
                    .getInstance2().getString(R.string.no_via_alert));
            builder.setPositiveButton(MainActivity
                            .getInstance2().getResources()
                            .getString(R.string.ok),
                    (dialog, which) -> onViaAlertOk(dialog, which));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Re-enables the master question, date and remarks. Checking No afterwards fires the listener,
     * which keeps the detail questions disabled until Yes is chosen.
     */
    private void enableBasicFields() {
        relatedSymptomsYes.setEnabled(true);
        relatedSymptomsNo.setEnabled(true);
        visitDateInput.setEnabled(true);
        remarksInput.setEnabled(true);
        relatedSymptomsNo.setChecked(true);
    }


    /**
     * Runs on postmenopausal Yes: clears and disables the excessive-bleeding and between-period
     * questions.
     */
    private void disableBleedingOptions() {
        excessiveBleedingGroup.clearCheck();
        excessiveBleedingYes.setEnabled(false);
        excessiveBleedingNo.setEnabled(false);
        excessiveBleedingLabel.setEnabled(false);
        bleedingBetweenPeriodGroup.clearCheck();
        bleedingBetweenPeriodYes.setEnabled(false);
        bleedingBetweenPeriodNo.setEnabled(false);
        bleedingBetweenPeriodLabel.setEnabled(false);
    }

    /**
     * Enables all detail labels, buttons and remarks without touching their answers.
     */
    private void enableSymptomFields() {
        excessiveBleedingLabel.setEnabled(true);
        bleedingAfterIntercourseLabel.setEnabled(true);
        bleedingBetweenPeriodLabel.setEnabled(true);
        foulSmellingLabel.setEnabled(true);
        postMenopausalBleedingLabel.setEnabled(true);
        excessiveBleedingYes.setEnabled(true);
        excessiveBleedingNo.setEnabled(true);
        intercourseBleedingYes.setEnabled(true);
        intercourseBleedingNo.setEnabled(true);
        postMenopausalYes.setEnabled(true);
        postMenopausalNo.setEnabled(true);
        foulSmellYes.setEnabled(true);
        foulSmellNo.setEnabled(true);
        bleedingBetweenPeriodYes.setEnabled(true);
        bleedingBetweenPeriodNo.setEnabled(true);
        remarksInput.setEnabled(true);
    }

    /**
     * Binds every widget and attaches the listeners, so it must run before any method that reads
     * these fields. Only the related-symptoms and postmenopausal groups get the checked-change
     * listener, because no other group toggles any fields.
     */
    private void bindViews(View view)
    {
        visitDateInput = view.findViewById(ResourceIds.cervix_symptom_visit_date_input);
        // Non-focusable, so tapping opens the picker instead of a keyboard.
        visitDateInput.setFocusable(false);
        visitDateInput.setOnClickListener(view1 -> openDatePicker(view1));

        nextScreenText = view.findViewById(ResourceIds.txt_cervical_next_screen);
        rescreenButton = view.findViewById(ResourceIds.btn_cervical_rescreening);
        ImageButton rescreen_info = view.findViewById(ResourceIds.cervical_rescreen_info);
        rescreen_info.setOnClickListener(view1 -> showRescreenInfo(view1));

        // Bind symptom labels
        excessiveBleedingLabel = view.findViewById(ResourceIds.excessive_bleeding_during_period);
        bleedingBetweenPeriodLabel = view.findViewById(ResourceIds.bleeding_between_period);
        bleedingAfterIntercourseLabel = view.findViewById(ResourceIds.bleeding_after_intercourse);
        foulSmellingLabel = view.findViewById(ResourceIds.excessive_foul_smelling);
        postMenopausalBleedingLabel = view.findViewById(ResourceIds.post_menopausal_bleeding);

        relatedSymptomsGroup = view.findViewById(ResourceIds.cervix_symptoms_related_symptoms_yes_no);
        relatedSymptomsGroup.setOnCheckedChangeListener(checkedChangeListener);


        relatedSymptomsYes = view.findViewById(ResourceIds.cervix_symptoms_related_symptoms_yes);
        relatedSymptomsNo = view.findViewById(ResourceIds.cervix_symptoms_related_symptoms_no);


        // Bind others
        excessiveBleedingGroup = view.findViewById(ResourceIds.excessive_bleeding_period_yes_no);
        excessiveBleedingYes = view.findViewById(ResourceIds.excessive_bleeding_period_yes);
        excessiveBleedingNo = view.findViewById(ResourceIds.excessive_bleeding_period_no);


        postMenopausalGroup = view.findViewById(ResourceIds.postmenopausal_bleeding_yes_no);
        postMenopausalGroup.setOnCheckedChangeListener(checkedChangeListener);
        postMenopausalYes = view.findViewById(ResourceIds.postmenopausal_bleeding_yes);
        postMenopausalNo = view.findViewById(ResourceIds.postmenopausal_bleeding_no);

        intercourseBleedingGroup = view.findViewById(ResourceIds.bleeding_after_intercourse_yes_no);
        intercourseBleedingYes = view.findViewById(ResourceIds.bleeding_after_intercourse_yes);
        intercourseBleedingNo = view.findViewById(ResourceIds.bleeding_after_intercourse_no);

        foulSmellGroup = view.findViewById(ResourceIds.foul_smelling_discharge_yes_no);
        foulSmellYes = view.findViewById(ResourceIds.foul_smelling_discharge_yes);
        foulSmellNo = view.findViewById(ResourceIds.foul_smelling_discharge_no);

        bleedingBetweenPeriodGroup = view.findViewById(ResourceIds.bleeding_between_period_yes_no);
        bleedingBetweenPeriodYes = view.findViewById(ResourceIds.bleeding_between_period_yes);
        bleedingBetweenPeriodNo = view.findViewById(ResourceIds.bleeding_between_period_no);

        remarksInput = view.findViewById(ResourceIds.cervical_symptoms_remarks);
        remarksInput.setOnTouchListener((view1, event) -> onRemarksTouch(view1, event));

        Button back = view.findViewById(ResourceIds.cancer_cervix_symptoms_back);
        back.setOnClickListener(view1 -> onBackClicked(view1));

        saveButton = view.findViewById(ResourceIds.cancer_cervix_symptoms_save);

        rescreenButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    /**
     * Stores the picked Date as screenedDate and clears the error background; it does not write
     * the input's text.
     */
    private void onDateSelected(Date date) {
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        screenedDate = date;
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * The newest CBAC record of type 902 by TXN_TIME pre-fills the answers; rows with ind_state 2
     * are ignored. With none, cbacRecord stays null, nothing is pre-filled and none is written.
     */
    private void processExistingRecords() {
        try {
            cbacRecord = healthRecordDao.queryBuilder().orderBy("TXN_TIME", false).where()
                    .eq("individual_id", currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 902).queryForFirst();

            if (cbacRecord != null) {
                cbacData = new JSONObject(cbacRecord.getData())
                        .getJSONObject("912");
            }

            // The code map is applied even when no CBAC record was found, in which case cbacData
            // is the empty object.
            if (ehrEnabled) {
                cbacData = SnomedMapper.applyCodeMap(cbacData);
            }
            // CBAC answers go in before the screening lookup, so loadSavedSymptoms can overwrite
            // them with the saved symptom answers.
            restoreRadioStates();
            // Latest cervical screening for the individual by screened_date, newest first,
            // skipping rows with ind_state 2.
            List<screening> currentScreeningList = screeningDao.queryBuilder().orderBy("screened_date",
                    false).where()
                    .eq("individual_id", currentIndividual.getId()).
                            and().eq("screening_type_id",
                            AppHelper.diseaseCodes.get("Cervical")).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();
            if (currentScreeningList != null && currentScreeningList.size() > 0) {
                currentScreening = currentScreeningList.get(0);
                // Symptom records of that screening; the first one returned is used, and the query
                // sets no order.
                List<health_record> hr = healthRecordDao
                        .queryBuilder().where()
                        .eq("individual_id", currentIndividual.getId()).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)")
                        .and()
                        .eq("screening_id", currentScreening.getId()).and()
                        .eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical")).query();

                // The screening's own date is shown and locked.
                screenedDate = currentScreening.getScreened_date();
                visitDateInput.setText(dateFormat.format(screenedDate));

                visitDateInput.setEnabled(false);
                // With a record, its answers are loaded. Otherwise a new type-301 record is
                // prepared in memory and is written at save when the answers differ.
                if (hr != null && !hr.isEmpty()) {
                    healthRecord = hr.get(0);
                    loadSavedSymptoms();
                } else {
                    healthRecord = new health_record();
                    healthRecord.setIndividual_id(currentIndividual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
                    healthRecord.setHealth_record_type_id(301);
                    healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                    healthRecord.setCreated_time(new Date());
                }

                // When not eligible, the button is disabled and the info text says so; otherwise
                // the due date is the screened date plus 1825 days.
                if (!AppHelper.shouldRescreen(currentScreening, 2)) {
                    rescreenButton.setEnabled(false);
                    rescreenInfo = context.getResources().getString(R.string.rescreen_non_eligible);
                } else {
                    Calendar c = new GregorianCalendar();
                    c.setTime(currentScreening.getScreened_date());
                    c.add(Calendar.DAY_OF_MONTH, 1825);
                    rescreenDueDate = c.getTime();
                    // This SimpleDateFormat has no Locale, so it uses the device's default locale,
                    // unlike dateFormat.
                    rescreenInfo = String.format("%s %s",
                            context.getResources().getString(R.string.rescreen_due),
                            new SimpleDateFormat("dd-MM-yyyy").format(c.getTime()));
                }
                // Before the "PHC Referred By ASHA" stage, the status comes from attribute_id
                // through a reverse lookup in statusCodes. "Suspected And Referred" is shown as
                // "referred_for_screening" to a user who is not VIA-trained. From that stage on,
                // the workflow action's tablet status is shown.
                int actionId = Integer.parseInt(currentScreening.getWorkflow_action_id().getId());
                int referredByAsha = Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId());
                if (actionId < referredByAsha)
                {
                    if (currentScreening.getAttribute_id() >= 0) {
                        String status = AppHelper.getKeyForValue(AppHelper.statusCodes, currentScreening.getAttribute_id());
                        if (status.equals("Suspected And Referred")) {
                            if (!SessionUtils.getBooleanPreference("isVIATrained")) {
                                status = "referred_for_screening";
                            }
                        }
                        NcdScreeningFragment.getInstance().setStatusText(status);
                    } else {
                        NcdScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    NcdScreeningFragment.getInstance().setStatusText(currentScreening.getWorkflow_action_id().getTablet_status());
                }
            } else {
                // No cervical screening yet: a new one is prepared, and the form starts from the
                // CBAC answers.
                startNewScreening();
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        } catch (ParseException e) {
            new ResponseError("Parse Exception", e);
        } catch (SQLException e) {
            // An SQLException is rethrown unchecked, while JSON and parse errors are only logged.
            throw new RuntimeException(e);
        }
    }
    /**
     * Builds the form's view. ehrEnabled is read first, and the widgets and DAOs are set up before
     * processExistingRecords, which needs all of them. When the isVIATrained preference has never
     * been stored, the VIA popup is shown. Otherwise a notice appears for screenings at or past
     * the "PHC Referred By ASHA" stage, followed by the VIA training alert.
     */
    public View createView()
    {
        ehrEnabled = SnomedMapper.isEhrEnabled();

        View v = ((Activity) context).getLayoutInflater().inflate(R.layout
                .cancer_cervix_symptoms, null);

        currentIndividual = PatientLandingFragment.getInstance().getCurrentIndividual();

        bindViews(v);
        healthRecordDao = MainActivity
                .getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();

        screeningDao = MainActivity
                .getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        screeningHistoryDao = MainActivity
                .getInstance2().getDatabaseHelper()
                .getScreeningHistoryRuntimeDao();

        processExistingRecords();

        if (!PreferenceManager.getDefaultSharedPreferences(MainActivity
                .getInstance2()).contains("isVIATrained")) {
            HomeDialogs.showVIAPopup();
        } else {
            // Relies on processExistingRecords having set currentScreening, which it does unless
            // an exception stopped it.
            int actionId = Integer.parseInt(currentScreening.getWorkflow_action_id().getId());
        int referredByAsha = Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId());
        if(actionId >= referredByAsha)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
            builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.portal_screened_message));
            builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok),
                    (dialog, which) -> onPortalAlertOk(dialog, which));
            AlertDialog alert = builder.create();
            alert.show();
        }
            showViaTrainingAlert();
        }

        saveButton.setText(MainActivity
                .getInstance2().getString(R.string.save_next_button));

        return v;
    }

    /**
     * Shows rescreenInfo, which processExistingRecords sets from the screening's eligibility and
     * due date.
     */
    private void showRescreenInfo(View view) {
        Toast.makeText(MainActivity.getInstance2(), rescreenInfo, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns to the landing view without saving anything.
     */
    private static void onBackClicked(View view) {
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void onViaAlertOk(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onPortalAlertOk(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
