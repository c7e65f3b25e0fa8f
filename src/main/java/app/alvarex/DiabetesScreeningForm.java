/*
 * Runs the diabetes screening form for the individual currently open on the patient landing
 * screen. createView binds the widgets, loads the newest personal-history record (type 903) and
 * the newest diabetes screening with its health record, and then either shows the saved values
 * read-only or starts a fresh unsaved screening. Saving follows a fixed chain: validateInput,
 * confirmSave, evaluateResult, saveScreening, prepareTransactions, then saveAll inside one
 * database transaction. The steps share mutable fields: the screening, the health records, the
 * pending history row, several JSON sections and flags such as screeningNeedsSave.
 * prepareTransactions must run before saveAll so that the transaction numbers it registers match
 * the writes saveAll makes.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import app.dialog.AppDialogs;

import time.TimeProvider;

import app.dialog.SnomedMapper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.DebouncedClickListener;
import app.util.FollowUpConstants;
import app.util.SupportedCodeList;
import app.util.Validator;

import app.log.ResponseError;

import individual.utils.ScreeningSorter;

import txn.TxnManager;
import txn.TxnNumbers;

import dates.DayCounter;

public class DiabetesScreeningForm {

    private final Context context;
    private individual individual;
    private Date screeningDate;
    private Date enrollmentDate;


    private RadioGroup existingDiabetesGroup;
    private TextView referredToLabel;
    private RadioGroup underTreatmentGroup;
    private RadioGroup referralGroup;
    private TextView nextScreenLabel;
    private EditText screeningDateField;
    private EditText fastingSugarField;
    private EditText hba1c1Field;
    private EditText remarksField;
    private TextView referredToOtherLabel;
    private EditText referredToOtherValue;
    private Button followUpButton;
    private Button backButton;
    private Button saveButton;
    private Button rescreenButton;
    private RadioButton underTreatmentYes;
    private RadioButton underTreatmentNo;
    private RadioButton referralYes;
    private RadioButton referralNo;
    private Spinner referredToSpinner;
    ArrayAdapter<CharSequence> referredToAdapter;
    private Date screenedDate;
    private NestedScrollView scrollView;
    /**
     * Text shown by the info button. createView replaces it with an eligible-date, rescreen-due or
     * under-treatment message once a screening with referral history is loaded.
     */
    private String nextScreenMessage = MainActivity.getInstance2().getResources().getString(R.string.rescreen_first_time);
    /**
     * Tablet status of the loaded screening's workflow action at load time. prepareTransactions
     * and saveAll compare it with the status after saving to decide whether an extra history row
     * is needed.
     */
    private String previousTabletStatus =  AppHelper.workflowActions.get("Screening Initiated").getTablet_status();
    /**
     * Set by startNewScreening. While true, saveAll writes the pending "Screening Initiated"
     * history row and then a "Screening Completed" row, and prepareTransactions counts two history
     * numbers for them.
     */
    private boolean firstTimeHistoryPending = false;
    /**
     * The "611" section of the loaded diabetes record. prepareTransactions compares it with
     * newTestData, and the health records are written only when the two differ.
     */
    private JSONObject previousTestData = new JSONObject();
    /**
     * The "913" section of the personal-history record, which holds the under-treatment answer
     * "prsnlDibtsUT".
     */
    private JSONObject personalHistoryData = new JSONObject();
    /**
     * Whole JSON of generalHealthRecord. saveScreening puts personalHistoryData back under "913"
     * before it is stored.
     */
    private JSONObject personalHistoryRecordJson = new JSONObject();
    /**
     * Whole JSON of diabetesHealthRecord. saveScreening stores the new test data under "611"
     * before it is written.
     */
    private JSONObject healthRecordJson = new JSONObject();
    /**
     * Filled from the widgets by collectFormData. startNewScreening (through resetForm) replaces
     * it with an empty object.
     */
    private JSONObject newTestData = new JSONObject();
    /**
     * When true, loaded JSON is passed through SnomedMapper.applyCodeMap and outgoing JSON through
     * applyTermMap.
     */
    private boolean ehrEnabled = false;
    /**
     * Holds the replaced screening's id once a rescreen starts. A non-empty value makes saveAll
     * deactivate that screening's follow-ups.
     */
    private String previousScreeningId = "";
    /**
     * A non-empty reason makes startNewScreening request service id 2 instead of 1.
     */
    private String rescreenReason = "";
    private Boolean newScreeningStarted = false ;

    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;

    /**
     * These table names are the keys for the counts registered in prepareTransactions and for each
     * nextTxnNumbers call in saveAll and createFollowUp, so both sides must use the same names.
     */
    String screeningTableName = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTableName = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningHistoryTableName = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTableName = DatabaseTableConfig.extractTableName(follow_up.class);

    /**
     * Screening being edited: either the newest stored diabetes screening or a new one from
     * startNewScreening.
     */
    screening screening;
    health_record generalHealthRecord;
    health_record diabetesHealthRecord;
    /**
     * Pending history row. saveAll writes it and then reassigns the field, so it only reflects the
     * last row written.
     */
    screening_history screeningHistory;
    /**
     * Set by evaluateResult from the stored rule results. atRisk is also read by
     * prepareTransactions and saveAll to choose the follow-up branch.
     */
    boolean referNeeded =  false;
    boolean atRisk = false;
    /**
     * These flags are set during a save: screeningNeedsSave by saveScreening, and the others by
     * prepareTransactions. saveAll reads them to decide which rows to write.
     */
    boolean screeningNeedsSave = false;
    boolean followUpNeeded = false;
    boolean healthRecordNeedsSave = false;
    boolean historyCompletedNeeded = false;

    /**
     * The context must be an Activity, because createView casts it to inflate the layout.
     */
    public DiabetesScreeningForm(Context context) {
        super();
        this.context = context;
    }

    // display screening date picker
    private void showScreeningDatePicker() {
        // The callback is registered before the picker opens, so the chosen date reaches
        // onDateSelected. Today is the latest date allowed. The earliest is the next eligible date
        // (screenedDate), or the enrollment date when there is none or when it lies more than 90
        // days in the past; for example, an eligible date 120 days ago falls back to the
        // enrollment date.
        DateUtils2.setDateListener(this::onDateSelected);
        if (screenedDate != null) {
            // more than 90 days past the eligible date: the enrollment date becomes the earliest allowed date
            if (DayCounter.daysBetween(screenedDate, DayCounter.parseDate(TimeProvider.currentDate(), "dd-MM-yyyy")) > 90) {
                DateUtils2.showDatePicker(MainActivity.getInstance2(), true, screeningDateField, screeningDate, enrollmentDate, new Date());
            } else {
                DateUtils2.showDatePicker(MainActivity.getInstance2(), true, screeningDateField, screeningDate, screenedDate, new Date());
            }
        } else {
            DateUtils2.showDatePicker(MainActivity.getInstance2(), true, screeningDateField, screeningDate, enrollmentDate, new Date());
        }
    }

    private void evaluateResult() {
        // collectFormData runs first. It fills newTestData and passes it to AppHelper.applyRules
        // before any outcome is chosen.
        collectFormData();
        if (!referralYes.isChecked()) {
            // earlier rule results stored for this individual
            Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance()
                    .rawQuery("SELECT data FROM health_record WHERE screening_type_id=10 AND individual_id = ?",
                            new String[]{String.valueOf(individual.getId())});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // Each row holds an object of groups, and each group maps result keys
                            // to numbers. For example,
                            // {"g":{"Diabetes-AtRisk":1,"Diabetes-Count":1}} sets atRisk, while
                            // the Count key is skipped. optInt reads a missing or non-numeric
                            // value as 0.
                            JSONObject ruleData = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                            if (ehrEnabled) {
                                ruleData = SnomedMapper.applyCodeMap(ruleData);
                            }
                            Iterator<String> groupKeys = ruleData.keys();
                            while (groupKeys.hasNext()) {
                                JSONObject group = ruleData.getJSONObject(groupKeys.next());
                                Iterator<String> resultKeys = group.keys();
                                while (resultKeys.hasNext()) {
                                    String resultKey = resultKeys.next();
                                    if (group.optInt(resultKey) == 1 && !resultKey.contains("Count")) {
                                        if (resultKey.equals("Diabetes-Refer")) {
                                            referNeeded = true;
                                        } else if (resultKey.equals("Diabetes-AtRisk")) {
                                            atRisk = true;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed row is reported and skipped, and the remaining rows are
                            // still read.
                            new ResponseError("JSON Exception", e);
                        }
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Under treatment, or a recent screening count that has reached
            // AppHelper.maxScreenCount, also demands a referral even when no rule asked for one.
            if (underTreatmentYes.isChecked() || AppHelper.countRecentScreenings(AppHelper.diseaseCodes.get("Diabetes"), individual.getId()) >= AppHelper.maxScreenCount) {
                referNeeded = true;
            }
            if (referNeeded) {
                // This dialog's OK only closes it and nothing is saved. The user has to mark
                // referral Yes and save again, which then takes the referral branch below.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                builder.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
                builder.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
                builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), DiabetesScreeningForm::onDialogCancel);
                builder.create().show();
            } else if (atRisk) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                builder.setTitle(MainActivity.getInstance2().getString(R.string.recommendation));
                builder.setMessage(MainActivity.getInstance2().getString(R.string.advice_for_lifestyle_modification));
                // The at-risk path saves only after OK is pressed, through onAtRiskConfirmed with
                // the "At Risk" status.
                builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), this::onAtRiskConfirmed);
                builder.create().show();
            } else {
                screening.setAttribute_id(AppHelper.statusCodes.get("Within Normal Range"));
                saveScreening();
            }
        } else {
            // When referral is chosen, the rule results are not read and the status is set
            // straight away.
            screening.setAttribute_id(AppHelper.statusCodes.get("Suspected And Referred"));
            saveScreening();
        }
    }

    /**
     * Clears the inputs and the in-memory JSON, so the next save compares against empty previous
     * data and writes the records. It then re-enables the fields and reloads the under-treatment
     * answer from the personal-history record.
     */
    private void resetForm(){
        screeningDate = null;
        screeningDateField.setText("");
        hba1c1Field.setText("");
        fastingSugarField.setText("");
        referredToOtherValue.setText("");
        remarksField.setText("");
        existingDiabetesGroup.clearCheck();
        underTreatmentGroup.clearCheck();
        referralGroup.clearCheck();
        referredToSpinner.setSelection(0);
        previousTestData = new JSONObject();
        healthRecordJson = new JSONObject();
        newTestData = new JSONObject();
        enableFields();
        loadPersonalHistory();
    }

    /**
     * Used after a saved record is loaded, so its values show read-only. With the fasting field
     * disabled, the save button only returns to the landing screen.
     */
    private void disableFields(){
        screeningDateField.setEnabled(false);
        fastingSugarField.setEnabled(false);
        hba1c1Field.setEnabled(false);
        referredToLabel.setEnabled(false);
        underTreatmentYes.setEnabled(false);
        underTreatmentNo.setEnabled(false);
        referralYes.setEnabled(false);
        referralNo.setEnabled(false);
        referredToSpinner.setEnabled(false);
        referredToOtherLabel.setEnabled(false);
        referredToOtherValue.setEnabled(false);
        remarksField.setEnabled(false);
    }

    /**
     * Locks or unlocks only the referral Yes/No buttons. The spinner follows onReferralChanged.
     */
    private void setRerralEnabled(boolean enable){
        referralYes.setEnabled(enable);
        referralNo.setEnabled(enable);
    }

    /**
     * The referred-to spinner and the "other" field are not enabled here. They follow the referral
     * and spinner listeners.
     */
    private void enableFields() {
        screeningDateField.setEnabled(true);
        fastingSugarField.setEnabled(true);
        hba1c1Field.setEnabled(true);
        underTreatmentYes.setEnabled(true);
        underTreatmentNo.setEnabled(true);
        referralYes.setEnabled(true);
        referralNo.setEnabled(true);
        remarksField.setEnabled(true);
    }

    private void createFollowUp(int type){  //1 for the referral follow-up, anything else for the at-risk follow-up
        // Writes nothing unless prepareTransactions set followUpNeeded, which it does when no
        // active follow-up of the same type exists. The due date counts from screeningDate, so
        // that date must be set: a referral is due 30 days later and an at-risk case 180 days
        // later.
        follow_up followUp = new follow_up();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(screeningDate);

        if (followUpNeeded) {
            if (type == 1) {
                followUp.setType(FollowUpConstants.FollowUpType.S.toString() );
                followUp.setReason("Suspected And Referred");
                calendar.add(Calendar.DATE, 30);
            } else {
                followUp.setType(FollowUpConstants.FollowUpType.R.toString());
                followUp.setReason("At Risk");
                calendar.add(Calendar.DATE, 180);
            }

            // Uses one of the follow-up numbers counted in prepareTransactions.
            TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
            followUp.setId(UUID.randomUUID().toString());
            followUp.setIndividual_id(individual);
            followUp.setScreening_id(screening);
            followUp.setDisease_type("" + AppHelper.diseaseCodes.get("Diabetes"));
            followUp.setCreated_user(AppHelper.getCurrentUser().getId());
            followUp.setCreated_time(new Date());
            followUp.setTxn_time(new Date());
            followUp.setGlobal_txn_num(txn.getGlobalTxnNum());
            followUp.setIndv_txn_num(txn.getIndvTxnNum());
            followUp.setSubcenter_id(AppHelper.getSubcenter());
            followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
            followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());
            followUp.setCompleted(false);
            followUp.setActive(true);
            followUp.setFrom_level(FacilityType.SUBCENTER.getId());
            followUp.setFrom_user(AppHelper.getCurrentUser().getId());
            followUp.setTo_level(FacilityType.SUBCENTER.getId());

            // The due date is stored as yyyy-MM-dd text with an English locale, so the digits do
            // not depend on the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            followUp.setDue_date(dateFormat.format(calendar.getTime()));
            followUpDao.createOrUpdate(followUp);
        }
    }

    private boolean validateInput(){
        // Every rule is checked rather than stopping at the first failure, so each bad field gets
        // the error background at once. Any failure makes the result false.
        boolean result = true;

        String screeningDateFieldVal = screeningDateField.getText().toString();

        if (screeningDateFieldVal  == null || screeningDateField.getText().toString().equalsIgnoreCase("")){
            screeningDateField.setBackgroundResource(R.drawable.textfield_selector_error);
            result =  false;
        }

        if (fastingSugarField.getText().toString()  == null || fastingSugarField.getText().toString().equalsIgnoreCase("")){
            fastingSugarField.setBackgroundResource(R.drawable.textfield_selector_error);
            result =  false;
        }

        // Fasting sugar must lie between 40 and 600 inclusive: 39 fails here and 601 fails below,
        // while 40 and 600 pass.
        if (!TextUtils.isEmpty(fastingSugarField.getText()) && (Integer.parseInt(fastingSugarField.getText().toString()) < 40)) {
            fastingSugarField.setError(MainActivity.getInstance2().getString(R.string.error_common)+" "+MainActivity.getInstance2().getString(R.string.diabetes_fasting_sugar)+" "+MainActivity.getInstance2().getString(R.string.cannot_be_less)+" 40");
            fastingSugarField.setBackgroundResource(R.drawable.textfield_selector_error);
            result = false;
        }
        if (!TextUtils.isEmpty(fastingSugarField.getText()) && (Integer.parseInt(fastingSugarField.getText().toString()) > 600)) {
            fastingSugarField.setError(MainActivity.getInstance2().getString(R.string.error_common)+" "+MainActivity.getInstance2().getString(R.string.diabetes_fasting_sugar)+" "+MainActivity.getInstance2().getString(R.string.cannot_be_more)+" 600");
            fastingSugarField.setBackgroundResource(R.drawable.textfield_selector_error);
            result = false;
        }
        // HbA1c is optional. When it is given, it must lie between 0 and 100.
        if (!hba1c1Field.getText().toString().isEmpty()&&(Float.parseFloat(hba1c1Field.getText().toString())>100 ||  Float.parseFloat(hba1c1Field.getText().toString())<0)){
            hba1c1Field.setError(MainActivity.getInstance2().getString(R.string.error_common)+" "+ MainActivity.getInstance2().getString(R.string.diabetes_hbac_error));
            hba1c1Field.setBackgroundResource(R.drawable.textfield_selector_error);
            result = false;
        }
        // Spinner position 0 counts as no choice, so a referral needs a destination at position 1
        // or above.
        if (referralYes.isChecked() && referredToSpinner.getSelectedItemPosition() == 0){
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common)+" "+ MainActivity.getInstance2().getString(R.string.referred_to)+ " " + MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();

            // Shows the same toast again on each tick and at the finish, which keeps the message
            // up for about two more seconds.
            new CountDownTimer(2000, 1000)
            {
                public void onTick(long millisUntilFinished) {toast.show();}
                public void onFinish() {toast.show();}
            }.start();

            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            result = false;
        }
        return result;
    }

    private void onDateSelected(Date date) {        //	callback date when it is okay
        // The chosen date is what saveAll stores as the screened and form date, and what
        // createFollowUp counts due dates from.
        screeningDate = date;
        screeningDateField.setBackgroundResource(R.drawable.textfield_selector);
    }

    private void onAtRiskConfirmed(DialogInterface dialog, int id) {
        dialog.cancel();
        // The status is set only now, after the at-risk advice is acknowledged.
        screening.setAttribute_id(AppHelper.statusCodes.get("At Risk"));
        saveScreening();
    }

    private static void onPortalScreenedOk(DialogInterface dialog, int id) {
        dialog.cancel();
        // After the portal-screened notice is acknowledged, the follow-up dialog opens, just as
        // createView does directly for earlier stages.
        NcdScreeningFragment.getInstance().showFollowupDialog();
    }

    private static void onDialogCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onRescreenReasonSubmit(RadioButton radioYesButton, RadioButton radioNoButton, Dialog dialog,  View v) {
        // One of Yes or No must be chosen, or only a toast is shown. No closes the dialog without
        // changes.
        if (radioYesButton.isChecked() || radioNoButton.isChecked()) {
            if (radioNoButton.isChecked()){
                dialog.dismiss();
            } else {
                try {
                    // The reason must be set before startNewScreening, which reads it to choose
                    // service id 2. The old id is captured before the screening is replaced.
                    // rescreen_reason is put afterwards because resetForm inside startNewScreening
                    // replaces newTestData.
                    rescreenReason = rescreenReasonSpinner.getSelectedItem().toString();
                    nextScreenLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                    previousScreeningId = screening.getId();
                    startNewScreening();
                    newTestData.put("rescreen_reason", rescreenReason);
                } catch (JSONException e) {
                    new ResponseError("JSON Exception",e);
                }
                dialog.dismiss();
            }
        } else {
            Toast.makeText(MainActivity.getInstance2(),"Please Select Yes/No", Toast.LENGTH_LONG).show();

        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onRescreenReasonChanged(RadioGroup group, int checkedId) {

        // The reason spinner is usable only after Yes, and its item listener is attached each time
        // Yes is picked.
        switch(checkedId){

            case R.id.rb_re_screening_reason_no:
                rescreenReasonSpinner.setEnabled(false);
                break;

            case R.id.rb_re_screening_reason_yes:
                rescreenReasonSpinner.setEnabled(true);
                rescreenReasonSpinner.setOnItemSelectedListener(new RescreenSpinnerListener(this));
                break;
        }
    }

    /**
     * Package-visible so RescreenSpinnerListener can reach it. It is reassigned to the new
     * dialog's spinner each time the reason dialog opens.
     */
    Spinner rescreenReasonSpinner;

    private final RadioGroup.OnCheckedChangeListener rescreenReasonListener = this::onRescreenReasonChanged;

    private void onRescreenClick(View v) {
        // A rescreen needs at least one CBAC record and one personal exam record, and the first of
        // each list is used. CBAC age comes from cbacCurDate in section "911" (dd-MM-yyyy), or
        // else from the record's created time. A CBAC 182 or more days old asks for a new CBAC. A
        // last screening under 182 days old asks for a reason. Otherwise the new screening starts
        // at once.
        try {
            Date dt = new Date();
            List<health_record> cbakRecords = NcdScreeningFragment.getInstance().getCbacRecords();
            List<health_record> historyRecords = NcdScreeningFragment.getInstance().getPersonalExamRecords();
            if (cbakRecords != null && cbakRecords.size() > 0) {
                if (historyRecords != null && historyRecords.size() > 0) {
                    JSONObject cbacRecord = new JSONObject(cbakRecords.get(0).getData());
                    JSONObject records = cbacRecord.getJSONObject("911");

                    long diff,diff2,days, days2;
                    if (records.has(CbacFieldKeys.cbacCurDate)){
                        diff = dt.getTime() - ((new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)).parse(records.optString(CbacFieldKeys.cbacCurDate))).getTime();
                    } else {
                        diff = dt.getTime() - ((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).parse(cbakRecords.get(0).getCreated_time())).getTime();
                    }

                    diff2 = dt.getTime() - screening.getScreened_date().getTime();
                    // Whole days come from integer division by 86,400,000 ms. For example,
                    // 15,724,800,000 ms gives exactly 182, so the CBAC counts as due, while one
                    // millisecond less gives 181.
                    days = diff/ (24 * 60 * 60 *1000);
                    days2 = diff2 / (24 * 60 * 60 * 1000);

                    if (days>=182) {
                        showCbacPendingDialog();
                    } else if (days2<182 ){
                        final Dialog dialog = new Dialog(MainActivity.getInstance2());
                        dialog.setContentView(R.layout.dialog_re_screen_reason);
                        dialog.setTitle(R.string.lbl_confirm_re_screening);
                        dialog.setCancelable(true);

                        Window window = dialog.getWindow();
                        // Fails here, with a clear error, if the dialog has no window.
                        Objects.requireNonNull(window);
                        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        RadioGroup ranScreeningReadingRadioGroup = dialog.findViewById(R.id.rg_rescreening_reason);
                        ranScreeningReadingRadioGroup.setOnCheckedChangeListener(rescreenReasonListener);

                        RadioButton radioNoButton =dialog.findViewById(R.id.rb_re_screening_reason_no);
                        RadioButton radioYesButton =dialog.findViewById(R.id.rb_re_screening_reason_yes);

                        rescreenReasonSpinner = dialog.findViewById(R.id.sp_re_screen_reason);
                        rescreenReasonSpinner.setEnabled(false);
                        ArrayAdapter<String> rescreenReasonSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.rescreenReason));
                        rescreenReasonSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        rescreenReasonSpinner.setAdapter(rescreenReasonSpinnerAdapter);

                        dialog.show();
                        Button btnDialogReScreenYes = dialog.findViewById(R.id.btn_re_screen_reason_submit);
                        // The lambdas capture this dialog's own radio buttons, so the submit
                        // handler reads the current dialog's answer.
                        btnDialogReScreenYes.setOnClickListener(view -> onRescreenReasonSubmit(radioYesButton,radioNoButton, dialog, view));

                        Button btnDialogReScreeN = dialog.findViewById(R.id.btn_re_screen_reason_cancel);
                        btnDialogReScreeN.setOnClickListener(view -> dismissDialog(dialog, view));
                    } else {
                        // The last screening is 182 or more days old, so no reason is asked for
                        // and the rescreen starts directly.
                        nextScreenLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                        previousScreeningId = screening.getId();
                        startNewScreening();
                    }
                } else {
                    AppHelper.showRescreenExamDialog();
                }

            } else {
                showCbacPendingDialog();
            }
        } catch (ParseException | JSONException e) {
            // A date that cannot be parsed or a missing JSON section is reported, and no rescreen
            // starts.
            new ResponseError(e.getMessage());
        }
    }

    private boolean onRemarksTouch(View v, MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left, top,
        // right, bottom. The layout must give the field one there.
        final int DRAWABLE_RIGHT = 2;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if(event.getRawX() >= (remarksField.getRight() - remarksField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                // 1002: request code of the remarks speech input
                AppHelper.startSpeechRecognition(1002, context.getString(R.string.remarks),
                        MainActivity.getInstance2());
                // The touch is consumed only when the finger lifts over the icon. Other touches
                // fall through to normal editing.
                return true;
            }
        }
        return false;
    }

    private void onUnderTreatmentChanged(CompoundButton buttonView, boolean isChecked) {

        // Workflow action ids are compared as parsed integers. From the "SHC Examination
        // Initiated" stage onward, the referral buttons stay locked whatever the answer.
        if (screening != null && Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())){
            setRerralEnabled(false);
        } else {
            if (isChecked) {
                // Being under treatment forces referral Yes and locks it. Unchecking clears the
                // referral and lets the user choose again.
                referralYes.setChecked(true);
                setRerralEnabled(false);

            } else {
                referralGroup.clearCheck();
                setRerralEnabled(true);
            }
        }
    }

    private void onReferralChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            referredToSpinner.setEnabled(true);
            referredToLabel.setEnabled(true);
        } else {
            // Resetting to position 0 means collectFormData, which stores refTo only for positions
            // above 0, does not store a stale destination.
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }

    private static void onCancelClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onInfoClick(View v) {
        Toast.makeText(MainActivity.getInstance2(),nextScreenMessage, Toast.LENGTH_LONG).show();
    }

    private void onDateClick(View v) {
        showScreeningDatePicker();
    }

    private void onFollowUpClick(View v) {
        // Sends a priority follow-up for this individual's diabetes screening.
        AppHelper.sendPriorityFollowUp(MainActivity.getInstance2(),individual.getId(), AppHelper.diseaseCodes.get("Diabetes"));
    }

    private static void onBackClick(View v) {
        // Returns to the landing screen without saving.
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    private Void saveAll(Long start){
        // Runs inside TransactionManager.callInTransaction, so a runtime failure from any DAO
        // rolls back every write below. The screening row is written only before the SHC stage,
        // with the screened and form date both taken from screeningDate.
        if (screeningNeedsSave) {
            TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(screeningTableName, 0, individual.getId());
            screening.setLat_long(MainActivity.getInstance2().getLocationString());
            screening.setSubcenter_id(AppHelper.getSubcenter());
            screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screening.setTxn_time(new Date());
            screening.setGlobal_txn_num(txn.getGlobalTxnNum());
            screening.setIndv_txn_num(txn.getIndvTxnNum());
            screening.setScreened_date(screeningDate);
            screening.setForm_date(screeningDate);
            screeningDao.createOrUpdate(screening);
            new StringBuilder().append("Save Screening--->").append(System.currentTimeMillis() - start);
        }
        if (healthRecordNeedsSave) {
            TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(healthRecordTableName, 0, individual.getId());
            // healthRecordJson already holds the new "611" section, put there by saveScreening.
            diabetesHealthRecord.setData(healthRecordJson.toString());
            diabetesHealthRecord.setTxn_time(new Date());
            diabetesHealthRecord.setGlobal_txn_num(txn.getGlobalTxnNum());
            diabetesHealthRecord.setIndv_txn_num(txn.getIndvTxnNum());
            diabetesHealthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            diabetesHealthRecord.setSubcenter_id(AppHelper.getSubcenter());
            diabetesHealthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            diabetesHealthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            diabetesHealthRecord.setScreening_id(screening);
            healthRecordDao.createOrUpdate(diabetesHealthRecord);
            new StringBuilder().append("Save DM Health Data--->").append(System.currentTimeMillis() - start);

            // The personal-history record gets its own transaction number. It is written only when
            // under-treatment has an answer, which matches the second health-record count in
            // prepareTransactions.
            if (underTreatmentYes.isChecked()||underTreatmentNo.isChecked()){
                TxnNumbers txnPH = TxnManager.getInstance().nextTxnNumbers(healthRecordTableName, 0, individual.getId());
                generalHealthRecord.setData(personalHistoryRecordJson.toString());
                generalHealthRecord.setTxn_time(new Date());
                generalHealthRecord.setGlobal_txn_num(txnPH.getGlobalTxnNum());
                generalHealthRecord.setIndv_txn_num(txnPH.getIndvTxnNum());
                generalHealthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
                generalHealthRecord.setSubcenter_id(AppHelper.getSubcenter());
                generalHealthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                generalHealthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                healthRecordDao.createOrUpdate(generalHealthRecord);
                new StringBuilder().append("Save PH Health Data--->").append(System.currentTimeMillis() - start);
            }
        }
        // A fresh screening writes two rows: the "Screening Initiated" row prepared in
        // startNewScreening, then a new "Screening Completed" row. Clearing the flag stops a
        // second save on this form from repeating them.
        if (firstTimeHistoryPending){
            TxnNumbers redTxn = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTableName, 0, individual.getId());
                        firstTimeHistoryPending =false;
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screeningDate);
            screeningHistory.setForm_date(screeningDate);
            screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(redTxn.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(redTxn.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            // Second number for the completed row. prepareTransactions counted two for this
            // branch.
            TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
            screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
            screeningHistory.setIndividual_id(individual);
            screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
            screeningHistory.setCreated_time(new Date());
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screeningDate);
            screeningHistory.setForm_date(screeningDate);
            screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(txn.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(txn.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save First Time History--->").append(System.currentTimeMillis() - start);
        } else {
            // For an existing screening, one completed row is added only when prepareTransactions
            // found the screening not yet recorded as completed.
            if (historyCompletedNeeded) {
                TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTableName, 0, individual.getId());
                screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID().toString());
                screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
                screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
                screeningHistory.setIndividual_id(individual);
                screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
                screeningHistory.setCreated_time(new Date());
                screeningHistory.setScreening_id(screening);
                screeningHistory.setScreened_date(screeningDate);
                screeningHistory.setForm_date(screeningDate);
                screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
                screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
                screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
                screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
                screeningHistory.setTxn_time(new Date());
                screeningHistory.setGlobal_txn_num(txn.getGlobalTxnNum());
                screeningHistory.setIndv_txn_num(txn.getIndvTxnNum());
                screeningHistoryDao.createOrUpdate(screeningHistory);
                new StringBuilder().append("Save Screening History Completed--->").append(System.currentTimeMillis() - start);
            }
        }
        // An extra history row records the screening's current action when its tablet status
        // changed since load and is not the completed status, for example after a referral action.
        // prepareTransactions applies the same test when counting.
        if (!previousTabletStatus.equals(screening.getWorkflow_action_id().getTablet_status()) && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
            TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
            screeningHistory.setWorkflow_action_id(screening.getWorkflow_action_id());
            screeningHistory.setIndividual_id(individual);
            screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
            screeningHistory.setCreated_time(new Date());
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screeningDate);
            screeningHistory.setForm_date(screeningDate);
            screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(txn.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(txn.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save Screening History--->").append(System.currentTimeMillis() - start);
        }

        // A rescreen deactivates the follow-ups tied to the replaced screening.
        if (!previousScreeningId.isEmpty()) {
            AppHelper.deactivateFollowUps(previousScreeningId);
            new StringBuilder().append("Inactive All WP For Old Screening--->").append(System.currentTimeMillis() - start);
        }

        // A referral at or after the SHC Examination Initiated stage leaves follow-ups untouched.
        // An earlier referral closes the R follow-ups and opens an S follow-up.
        if (referralYes.isChecked()) {
            // From the SHC stage onward screeningNeedsSave is false, so a referral then writes no
            // follow-up changes. Before it, the R follow-ups are updated and createFollowUp(1)
            // adds the S follow-up if one was found missing.
            if (screeningNeedsSave) {
                TxnNumbers txnReturn = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
                AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.R.toString(), AppHelper.diseaseCodes.get("Diabetes"), txnReturn.getGlobalTxnNum(), txnReturn.getIndvTxnNum(), 1);
                new StringBuilder().append("Completed R--->").append(System.currentTimeMillis() - start);
                createFollowUp(1);
                new StringBuilder().append("Save S--->").append(System.currentTimeMillis() - start);
            }
        } else if (atRisk) {
                // Any type other than 1 creates the R follow-up, due after 180 days, and only when
                // no active R follow-up existed.
                createFollowUp(3);
                new StringBuilder().append("Save R--->").append(System.currentTimeMillis() - start);
        } else {
                // A normal result updates the individual's R follow-ups for diabetes.
                TxnNumbers txnReturn = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
                AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.R.toString(), AppHelper.diseaseCodes.get("Diabetes"), txnReturn.getGlobalTxnNum(), txnReturn.getIndvTxnNum(), 1);
                new StringBuilder().append("Complete R--->").append(System.currentTimeMillis() - start);
        }

        // Runs on every save, whatever branch was taken above, and uses the follow-up number from
        // the unconditional count in prepareTransactions.
        TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
        AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.RES.toString(), AppHelper.diseaseCodes.get("Diabetes"), txn.getGlobalTxnNum(), txn.getIndvTxnNum(), 1);
        new StringBuilder().append("Complete RES--->").append(System.currentTimeMillis() - start);


        new StringBuilder().append("DM Save--->").append(System.currentTimeMillis() - start);
        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.diabetes_updated),Toast.LENGTH_SHORT).show();
        // Returns null because the method serves as a Callable<Void> for the transaction.
        return null;
    }

    private void onRescreenConfirmed(String answer) {

        // The answer comes from the confirm dialog, and an empty answer does nothing. An answer
        // equal to the "ok" text moves to step 1. Any other non-empty answer starts the rescreen
        // directly, saving the old id first.
        if (!answer.isEmpty()) {

            if (answer.equalsIgnoreCase(MainActivity.getInstance2().getApplicationContext().getResources().getString(R.string.ok)))
            {
                try {
                    NcdScreeningFragment.getInstance().navigateToStep(1);
                } catch (SQLException e) {
                    // A database error while changing step is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            } else {
                nextScreenLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                previousScreeningId = screening.getId();
                startNewScreening();
            }
        }
    }

    private void showCbacPendingDialog() {
        (new AppDialogs()).showConfirmDialog(MainActivity.getInstance2(),MainActivity.getInstance2().getResources().getString(R.string.cbac_pending_message),MainActivity.getInstance2().getResources().getString(R.string.yes),MainActivity.getInstance2().getResources().getString(R.string.no),this::onRescreenConfirmed);
    }

    private void onReferConfirmed(DialogInterface dialog, int id) {
        // After the referral is confirmed, evaluateResult takes its referral branch and saves with
        // "Suspected And Referred".
        dialog.cancel();
        evaluateResult();
    }

    private void loadPreviousData() { //Load previous screeing data if exist
        // Fills the form from the "611" section. The date is parsed as dd-MM-yyyy; if parsing
        // fails, screeningDate keeps its previous value but the text is still shown. The spinner
        // position is looked up in the key array at the index that matches the display array.
        try {
            healthRecordJson = new JSONObject(diabetesHealthRecord.getData());
            if (healthRecordJson.has("611")) {
                previousTestData = healthRecordJson.getJSONObject("611");
                if (ehrEnabled){
                    previousTestData = SnomedMapper.applyCodeMap(previousTestData);
                }
                String screeningDateFieldVal = previousTestData.optString("date");
                try {
                    screeningDate = (new SimpleDateFormat("dd-MM-yyyy")).parse(screeningDateFieldVal);
                } catch (ParseException e) {
                    new ResponseError("Parse Exception", e);
                }
                screeningDateField.setText( screeningDateFieldVal);
                fastingSugarField.setText(previousTestData.optString("fstngBldSgr"));
                hba1c1Field.setText(previousTestData.optString("hba1c"));
                remarksField.setText(previousTestData.optString("remarks"));
                String referredToActual  = previousTestData.optString("refTo");
                if (referredToActual != null){
                    int potition = AppHelper.indexOfArrayItem(MainActivity.getInstance2(),R.array.referred_to_options_key, referredToActual);
                    AppHelper.getStringArrayItem(MainActivity.getInstance2(),R.array.referred_to_options, potition);
                    referredToSpinner.setSelection(potition);
                }
                referredToOtherValue.setText(previousTestData.optString("refOther"));
                // Only an explicit isRefer of false selects No. A missing key leaves the referral
                // buttons as they were.
                if (previousTestData.has("isRefer")&& !previousTestData.optBoolean("isRefer")){
                    referralNo.setChecked(true);
                    referralYes.setEnabled(true);
                    referralYes.setChecked(false);
                    referredToSpinner.setEnabled(false);
                    referredToOtherValue.setEnabled(false);
                    referredToOtherValue.setFocusable(false);
                }
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception",e);
        }
        //Referral is preset once the SHC examination has been initiated
        referralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()));
        // Runs even when the JSON could not be read, so a loaded screening always opens read-only.
        disableFields();
    }

    private void loadPersonalHistory() {  //Load Personal History if exist
        // Does nothing without stored data. When "prsnlDibtsUT" is present, true checks Yes and
        // false checks No. Checking Yes fires onUnderTreatmentChanged, which can force referral
        // Yes.
        if (generalHealthRecord != null && generalHealthRecord.getData() != null) {
                try {
                    personalHistoryRecordJson = new JSONObject(generalHealthRecord.getData());
                    if (personalHistoryRecordJson.has("913")) {
                        personalHistoryData = personalHistoryRecordJson.getJSONObject("913");
                        if (ehrEnabled) {
                            personalHistoryData = SnomedMapper.applyCodeMap(personalHistoryData);
                        }
                        if (personalHistoryData.has("prsnlDibtsUT")) {
                            if (personalHistoryData.optBoolean("prsnlDibtsUT")) {
                                underTreatmentYes.setChecked(true);
                            } else {
                                underTreatmentNo.setChecked(true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    new ResponseError("JSON Exception",e);
                }
            }

    }

    private void collectFormData() {
        try {
            // Remarks, refTo and refOther are put only when they have a value. isRefer is put only
            // when Yes or No is checked. refTo stores the key at the spinner's position, not the
            // shown label.
            newTestData.put("date", screeningDateField.getText().toString());
            newTestData.put("fstngBldSgr", fastingSugarField.getText().toString());
            newTestData.put("hba1c", hba1c1Field.getText().toString());
            if(!remarksField.getText().toString().isEmpty()){
                newTestData.put("remarks", remarksField.getText().toString());
            } if (referredToSpinner.getSelectedItemPosition()>0){
                newTestData.put("refTo", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key,referredToSpinner.getSelectedItemPosition())));
            } if(!referredToOtherValue.getText().toString().isEmpty()){
                newTestData.put("refOther", referredToOtherValue.getText().toString());
            }
            if (referralYes.isChecked()){
                newTestData.put("isRefer", true);
            } else if (referralNo.isChecked()){
                newTestData.put("isRefer", false);
            }
            // With neither answer checked, this first put leaves the value false. The branches
            // below then set it from whichever button is checked.
            personalHistoryData.put("prsnlDibtsUT",underTreatmentYes.isChecked());
            if (underTreatmentYes.isChecked()) {
                personalHistoryData.put("prsnlDibtsUT", true);
            } else if (underTreatmentNo.isChecked()) {
                personalHistoryData.put("prsnlDibtsUT", false);
            }

            // With EHR enabled, newTestData is replaced by its term-mapped form before the rules
            // run. Both branches then apply the same rules.
            if (ehrEnabled) {
                newTestData = SnomedMapper.applyTermMap(newTestData);
                AppHelper.applyRules(individual, newTestData, "" + AppHelper.diseaseCodes.get("Diabetes"));
            } else {
                AppHelper.applyRules(individual, newTestData, "" + AppHelper.diseaseCodes.get("Diabetes"));
            }

        } catch (JSONException e) {
            new ResponseError("Exception",e);

        }
    }

    private void prepareTransactions(){
        // Counts how many transaction numbers saveAll will use for each of four tables and
        // registers them through updateTxnCounts before any write. It also sets followUpNeeded,
        // healthRecordNeedsSave and historyCompletedNeeded. Example: a fresh screening referred to
        // PHC with no active S follow-up, changed data and under-treatment answered gives
        // screening 1, follow-up 3 (R update, S, RES), health record 2 and history 2, plus 1 more
        // history number if the tablet status check holds.
        LinkedHashMap<String, Integer> txnsTable = new LinkedHashMap<>();
        int screeningCount = screeningNeedsSave ? 1 : 0;
        int followUpCount = 0;
        int healthRecordCount = 0;
        int screeningHistoryCount = 0;

        if (referralYes.isChecked()){
            if (screeningNeedsSave) {
                // One follow-up number for closing the R follow-ups, and one more for the S
                // follow-up that createFollowUp(1) writes when no S follow-up is active.
                followUpCount ++;
                if (!hasFollowUpOfType(FollowUpConstants.FollowUpType.S.toString())) {
                    followUpCount ++;
                    followUpNeeded = true;
                }
            }
        } else {
            if (atRisk) {
                // At risk needs a number only when createFollowUp will write a new R follow-up. A
                // normal result always uses one number for the R update.
                if (!hasFollowUpOfType(FollowUpConstants.FollowUpType.R.toString ())) {
                    followUpCount ++;
                    followUpNeeded = true;
                }
            } else {
                followUpCount ++;
            }
        }

        try {
            // If the comparison throws, neither count nor flag is set, so no health record is
            // written.
            if (!AppHelper.jsonEquals(newTestData , previousTestData)) {
                healthRecordCount ++;
                healthRecordNeedsSave = true;
                if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked()) {
                    healthRecordCount ++;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        // These branches mirror saveAll's history writes: one completed row for an existing but
        // incomplete screening, or two rows for a fresh one.
        if (!this.firstTimeHistoryPending) {
            if (!AppHelper.isScreeningCompleted(screening.getId())){
                screeningHistoryCount ++;
                historyCompletedNeeded = true;
            }
        } else {
            screeningHistoryCount += 2;
        }
        if (!previousTabletStatus.equals(screening.getWorkflow_action_id().getTablet_status()) &&
                !screening.getWorkflow_action_id().getTablet_status().equals
                        (AppHelper.workflowActions.get("Screening Completed").getTablet_status())){
            screeningHistoryCount ++;
        }
        //Complete Result Notifcation

        followUpCount++; //complete res

        txnsTable.put(screeningTableName, screeningCount);
        txnsTable.put(screeningHistoryTableName, screeningHistoryCount);
        txnsTable.put(healthRecordTableName, healthRecordCount);
        txnsTable.put(followUpTableName, followUpCount);
        // Registers the counts for this individual before the transaction starts.
        TxnManager.getInstance().updateTxnCounts(individual.getId(),txnsTable);

    }

    private void confirmSave() {
        // Only a referral before the SHC stage needs confirmation. A note is added when no
        // personal history has been recorded. The Yes button leads to evaluateResult, and No just
        // closes the dialog.
        if (referralYes.isChecked() && Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())){
            String message = MainActivity.getInstance2().getString(R.string.referral_confirmation);
            if (NcdScreeningFragment.getInstance().getPersonalHistoryRecords()== null || NcdScreeningFragment.getInstance().getPersonalHistoryRecords().size()==0 ){
                message = message+"\n"+MainActivity.getInstance2().getString(R.string.personal_history_completion);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance2());
            dialog.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
            dialog.setMessage(message);
            dialog.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), this::onReferConfirmed);
            dialog.setNegativeButton(MainActivity.getInstance2().getString(R.string.no), DiabetesScreeningForm::onCancelClick);
            AlertDialog registered = dialog.create();
            registered.show();
        } else {
            evaluateResult();
        }
    }

    private void startNewScreening() {
        // Builds a new screening in memory with "Screening Initiated" and "Within Normal Range", a
        // new diabetes record of type 601, and a pending history row. Nothing is written until
        // saveAll. previousTabletStatus is reset so the status check compares against the fresh
        // screening.
        newScreeningStarted = true;
        screening  = new screening();
        screening.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
        screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screening.setIndividual_id(individual);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreated_user(AppHelper.getCurrentUser().getId());
        screening.setCreated_time(new Date());
        //If rescreening Screening Service ID Will be 2
        if (TextUtils.isEmpty(rescreenReason)) {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Diabetes"), 1));
        } else {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Diabetes"), 2));
        }
        screening.setAttribute_id(AppHelper.statusCodes.get("Within Normal Range"));
        screening.setLat_long(MainActivity.getInstance2().getLocationString());
        screening.setSubcenter_id(AppHelper.getSubcenter());
        screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
        screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
        screening.setTxn_time(new Date());

        diabetesHealthRecord  = new health_record();
        diabetesHealthRecord.setIndividual_id(individual);
        diabetesHealthRecord.setId(UUID.randomUUID().toString());
        diabetesHealthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
        diabetesHealthRecord.setHealth_record_type_id(601);
        diabetesHealthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        diabetesHealthRecord.setCreated_time(new Date());

        previousTabletStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();

        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
        screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screeningHistory.setIndividual_id(individual);
        screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
        screeningHistory.setCreated_time(new Date());
        // Clears the status text, hides and disables the rescreen button, resets the form, and
        // marks the first-time history rows as pending for the next save.
        NcdScreeningFragment.getInstance().setStatusText("");
        rescreenButton.setVisibility(View.GONE);
        resetForm();
        rescreenButton.setEnabled(false);
        firstTimeHistoryPending = true;

    }

    private void saveScreening() {
        Long start = System.currentTimeMillis();
        // From the SHC stage onward, the screening row itself is not rewritten.
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            screeningNeedsSave = true;
        }

        if (referralYes.isChecked()){
            // Spinner positions 1, 2 and 3 map to PHC, Secondary and DH referral. Any other
            // position, including 0, falls back to PHC.
            if (referredToSpinner.getSelectedItemPosition() == 1) {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
            } else if (referredToSpinner.getSelectedItemPosition()==2) {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("Secondary Referred"));
            } else if (referredToSpinner.getSelectedItemPosition()==3) {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("DH Referred"));
            } else {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
            }
        } else {
            screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
        }

        // Must come after the workflow action is set, since the tablet status and follow-up counts
        // depend on it.
        prepareTransactions();
        new StringBuilder().append("Prepare Txn Numbers--->").append(System.currentTimeMillis() - start);
        try {
            if (ehrEnabled) {
                previousTestData = SnomedMapper.applyTermMap(previousTestData);
                personalHistoryData = SnomedMapper.applyTermMap(personalHistoryData);
            }
            // The sections are put into the full record JSON only now, after prepareTransactions
            // has compared newTestData with previousTestData.
            healthRecordJson.put("611", newTestData);
            personalHistoryRecordJson.put("913", personalHistoryData);
        } catch (JSONException e) {
            new ResponseError("JSON Exception",e);
        }

        try {
            // All writes share one transaction. A SQLException is reported, and the landing screen
            // is refreshed either way.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> DiabetesScreeningForm.this.saveAll(start));
        } catch (SQLException e) {
            new ResponseError(e.getMessage());
        }
        NcdScreeningFragment.getInstance().refreshLanding();

    }

    public View createView(){
        // The EHR flag is read first, so that every load below maps codes consistently.
        ehrEnabled = SnomedMapper.isEhrEnabled();
        View fragment = ((Activity) context).getLayoutInflater().inflate(R.layout.diabetes, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
        enrollmentDate = DayCounter.parseEnrollmentDate(individual.getEnrollment_date());
        bindViews(fragment);
        try {
            // Takes the newest personal-history record (type 903), skipping ind_state 2. Without
            // one, a new unsaved record is prepared for saveAll to create.
            List<health_record> generalHearIndvRecord = healthRecordDao.queryBuilder().orderBy("created_time", false)
                    .where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 903).query();
            if (generalHearIndvRecord != null && generalHearIndvRecord.size() > 0) {
                generalHealthRecord = generalHearIndvRecord.get(0);
                loadPersonalHistory();
            } else {
                generalHealthRecord = new health_record();
                generalHealthRecord.setId(UUID.randomUUID().toString());
                generalHealthRecord.setIndividual_id(individual);
                generalHealthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
                generalHealthRecord.setHealth_record_type_id(903);
                generalHealthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                generalHealthRecord.setCreated_time(new Date());
            }

            // Takes the newest diabetes screening by screened date, again skipping ind_state 2.
            List<screening> dmIndvScreening = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .limit(1L).where().eq("individual_id",individual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Diabetes")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (dmIndvScreening.size() > 0) {
                dmIndvScreening.sort(ScreeningSorter.getComparator());
                screening = dmIndvScreening.get(0);
                // A stored health record for that screening makes the form read-only through
                // loadPreviousData. Without one, a new record is prepared and the referral is
                // preset from the stage.
                List<health_record> diabeticHealthRecord = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId())
                        .and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Diabetes")).query();
                previousTabletStatus = screening.getWorkflow_action_id().getTablet_status();
                if (diabeticHealthRecord != null && diabeticHealthRecord.size() > 0) {
                    diabetesHealthRecord = diabeticHealthRecord.get(0);
                    loadPreviousData();
                } else {
                    diabetesHealthRecord  = new health_record();
                    diabetesHealthRecord.setIndividual_id(individual);
                    diabetesHealthRecord.setId(UUID.randomUUID().toString());
                    diabetesHealthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Diabetes"));
                    diabetesHealthRecord.setHealth_record_type_id(601);
                    diabetesHealthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                    diabetesHealthRecord.setCreated_time(new Date());

                    new StringBuilder().append("getView: ").append(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()));

                    referralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()));
                    if (referralYes.isChecked()) {
                        // The destination comes from thresholds on the action id, matching the
                        // positions saveScreening uses: below 3301 is position 1, below 3401 is 2,
                        // and anything higher is 3. For example, id 3350 selects 2.
                        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3301) {
                            referredToSpinner.setSelection(1);
                        } else if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3401) {
                            referredToSpinner.setSelection(2);
                        } else {
                            referredToSpinner.setSelection(3);
                        }
                        referralNo.setEnabled(false);
                        referralYes.setEnabled(false);
                        referredToSpinner.setEnabled(false);
                        referredToOtherValue.setEnabled(false);
                        referredToOtherValue.setFocusable(false);
                    }
                }
                // A stored screened date is shown and locked.
                screeningDate = screening.getScreened_date();
                if (screeningDate != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    String formattedDate = dateFormat.format(screeningDate);
                    screeningDateField.setText(formattedDate);
                    screeningDateField.setEnabled(false);
                }
                AppHelper.showScreeningStatus(screening);
                if (AppHelper.hasReferralHistory(screening.getIndividual_id().getId(),screening.getScreening_type_id())) {
                    // screenedDate becomes the next eligible date, which is the earliest date
                    // showScreeningDatePicker allows. An action in SupportedCodeList shows the
                    // under-treatment message. Otherwise shouldRescreen decides whether the
                    // rescreen button is enabled, along with the due message.
                    screenedDate = DayCounter.nextEligibleDate(screening.getScreened_date());
                    nextScreenMessage = String.format("%s %s", context.getResources().getString(R.string.next_rescreen_eligible_date), DayCounter.formatNextEligibleDate(screening.getScreened_date()));
                    if (SupportedCodeList.INSTANCE.getCodes().contains(screening.getWorkflow_action_id().getId())) {
                        nextScreenMessage = String.format("%s", context.getResources().getString(R.string.rescreen_under_treatment_message));
                    } else if(AppHelper.shouldRescreen(screening,1))  {
                        rescreenButton.setEnabled(true);
                        nextScreenMessage = String.format("%s %s", context.getResources().getString(R.string.rescreen_due), DayCounter.formatRescreenDueDate(screening.getScreened_date()));
                    }
                } else {
                    nextScreenMessage = MainActivity.getInstance2().getResources().getString(R.string.rescreen_first_time);
                }
            } else {
                // With no diabetes screening stored, a fresh one is prepared.
                startNewScreening();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            new ResponseError("Parse Exception", e);
        }

        // From the SHC stage onward, the portal-screened notice appears first and the follow-up
        // dialog follows its OK. Earlier stages open the follow-up dialog directly.
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
            builder.setMessage(MainActivity.getInstance2().getString(R.string.portal_screened_message));
            builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), DiabetesScreeningForm::onPortalScreenedOk);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            (NcdScreeningFragment.getInstance()).showFollowupDialog();
        }
        // The follow-up button is kept only for screenings already recorded as completed.
        if (!AppHelper.isScreeningCompleted(screening.getId())) {
            followUpButton.setVisibility(View.GONE);
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
        new StringBuilder().append("getView: wf action id: ").append(screening.getWorkflow_action_id().getId());
        // Actions in SupportedCodeList lock under-treatment at Yes. Checking it fires
        // onUnderTreatmentChanged, which can force referral Yes.
        if (SupportedCodeList.INSTANCE.getCodes().contains(screening.getWorkflow_action_id().getId())) {
            underTreatmentYes.setChecked(true);
            underTreatmentYes.setEnabled(false);
            underTreatmentNo.setEnabled(false);
        }
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            setRerralEnabled(false);
        }
        return fragment;
    }

    public void bindViews(View v) {
        scrollView = v.findViewById(R.id.scroll_view_diabetic);
        // A one-shot layout listener scrolls to the top after the first layout and then removes
        // itself, so later layouts keep the user's position.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        nextScreenLabel = v.findViewById(R.id.diabetes_next_screen);
        rescreenButton = v.findViewById(R.id.diabetes_rescreening);
        rescreenButton.setOnClickListener(this::onRescreenClick);
        ImageButton rescreenInfoButton = v.findViewById(R.id.diabetes_rescreen_info);
        rescreenInfoButton.setOnClickListener(this::onInfoClick);
        screeningDateField = v.findViewById(R.id.diabetes_date_value);
        screeningDateField.setFocusable(false);
        screeningDateField.setOnClickListener(this::onDateClick);
        fastingSugarField = v.findViewById(R.id.diabetes_fasting_sugar_value);
        fastingSugarField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // An empty value clears the error. A value outside 40 to 600 gets the error
                // background. A valid value of 200 or more turns red, so 250 shows red and 150
                // black.
                if(fastingSugarField.getText().toString().isEmpty()){
                    fastingSugarField.setBackgroundResource(R.drawable.textfield_selector);
                }else {
                    Integer value = Integer.valueOf(fastingSugarField.getText().toString());
                    if(!Validator.isInRange(40,600,value)){
                        fastingSugarField.setBackgroundResource(R.drawable.textfield_selector_error);
                    }else{
                        fastingSugarField.setBackgroundResource(R.drawable.textfield_selector);
                        if(value >= 200) {
                            fastingSugarField.setTextColor(Color.RED);
                        }else{
                            fastingSugarField.setTextColor(Color.BLACK);
                        }
                    }
                }
            }
        });
        hba1c1Field = v.findViewById(R.id.diabetes_hba1c_value);
        hba1c1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error background left by validateInput.
                hba1c1Field.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        existingDiabetesGroup = v.findViewById(R.id.diabetes_existing_yes_no);
        referredToLabel = v.findViewById(R.id.diabetes_referred_to);
        underTreatmentGroup= v.findViewById(R.id.diabetes_under_treatment_yes_no);
        underTreatmentYes= v.findViewById(R.id.diabetes_under_treatment_yes);
        underTreatmentNo= v.findViewById(R.id.diabetes_under_treatment_no);
        referralGroup= v.findViewById(R.id.diabetes_referral_yes_no);
        referralYes= v.findViewById(R.id.diabetes_referral_yes);
        referralNo= v.findViewById(R.id.diabetes_referral_no);
        referredToSpinner = v.findViewById(R.id.diabetes_referred_to_value);
        referredToAdapter =  ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        referredToSpinner.setEnabled(false);
        referredToOtherLabel= v.findViewById(R.id.diabetes_referred_to_other);
        referredToOtherValue= v.findViewById(R.id.diabetes_referred_to_other_value);
        remarksField = v.findViewById(R.id.diabetes_remarks_value);
        remarksField.setOnTouchListener(this::onRemarksTouch);
        followUpButton = v.findViewById(R.id.diabetes_followup);
        followUpButton.setOnClickListener(this::onFollowUpClick);
        backButton = v.findViewById(R.id.diabetes_back);
        backButton.setOnClickListener(DiabetesScreeningForm::onBackClick);
        saveButton = v.findViewById(R.id.diabetes_save);
        underTreatmentYes.setOnCheckedChangeListener(this::onUnderTreatmentChanged);
        referralYes.setOnCheckedChangeListener(this::onReferralChanged);
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A disabled fasting field means a loaded read-only record, so save just returns
                // to the landing screen. Otherwise the input is validated and confirmSave starts
                // the save chain.
                if (!fastingSugarField.isEnabled()) {
                    NcdScreeningFragment.getInstance().refreshLanding();
                } else{
                    if (!validateInput()){
                        Toast.makeText(context,MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
                    } else {
                        confirmSave();
                    }
                }
            }
            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });


        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the "other" label enables the free-text field. Any other choice disables
                // it and clears its text.
                if (String.valueOf(referredToSpinner.getSelectedItem()).equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
                    referredToOtherValue.setEnabled(true);
                } else {
                    referredToOtherValue.setEnabled(false);
                    referredToOtherValue.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        referredToOtherValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error background.
                referredToOtherValue.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

    }

    public boolean hasFollowUpOfType(String type) {
        // Counts this individual's active diabetes follow-ups of the given type. A query error is
        // printed and the result is false, which lets prepareTransactions plan a new follow-up.
        boolean found = false;
        try {
            long count;
            count = followUpDao.queryBuilder()
                    .where().eq("individual_id", individual.getId())
                    .and().eq("active", true)
                    .and().eq("type", type)
                    .and().eq("disease_type_id", AppHelper.diseaseCodes.get("Diabetes")).countOf();

            if (count > 0) {
                found = true;
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        return found;
    }
}
