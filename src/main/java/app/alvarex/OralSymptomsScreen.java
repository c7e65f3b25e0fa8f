/*
 * Runs the oral-symptoms screening form for the current individual. createView inflates and binds
 * the layout, pre-fills answers from the "912" flags of the latest type-902 health record, then
 * loads the newest Oral screening and its health record or starts a new screening. Save runs
 * validateAndSave, then saveForm: saveSymptoms builds the "111" payload and notes,
 * recordTransactions sets needs-save flags and reports per-table counts, and saveScreening writes
 * everything in one transaction. checkRescreen and the reason dialog can replace the current
 * screening through startNewScreening. Shared fields carry records, JSON payloads and flags
 * between these steps, and every listener is attached during createView.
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
import android.view.WindowManager;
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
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
import java.util.UUID;
import java.util.concurrent.Callable;

import app.log.ResponseError;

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

import txn.TxnManager;
import txn.TxnNumbers;

import app.dialog.SnomedMapper;

/**
 * Oral cancer symptoms screening screen.
 */
public class OralSymptomsScreen {

    /**
     * One listener shared by the back, save, date, rescreen-info and rescreen views; onViewClick
     * picks the action by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    /**
     * Shared by the overall mouth-issues group and the rescreen dialog's reason group;
     * onGroupChecked routes on the checked button id, so the ids of both groups have to stay
     * distinct.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            onGroupChecked(group, checkedId);
        }
    };


    /**
     * Closes the rescreen dialog from its cancel button; the clicked view is not used.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Makes an already saved answer set read-only; restoreSymptoms calls it last, after every
     * radio has been set. The five symptom labels keep their state.
     */
    private void disableAllInputs() {
        visitDateInput.setEnabled(false);
        anyIssueRemarks.setEnabled(false);
        whiteRedPatchYes.setEnabled(false);
        whiteRedPatchNo.setEnabled(false);
        mouthIssuesYes.setEnabled(false);
        mouthIssuesNo.setEnabled(false);
        spicyFoodYes.setEnabled(false);
        spicyFoodNo.setEnabled(false);
        openingMouthYes.setEnabled(false);
        openingMouthNo.setEnabled(false);
        changeVoiceYes.setEnabled(false);
        changeVoiceNo.setEnabled(false);
        anyYes.setEnabled(false);
        anyNo.setEnabled(false);
    }
    /**
     * Runs when the overall answer becomes No. Clearing the five groups first leaves every symptom
     * button unchecked, so saveSymptoms writes no voice, mouth, ulcer, patch or spicy-food key for
     * them; buttons and labels are then disabled.
     */
    private void clearAndDisableSymptoms() {
        chage_voice_yes_no.clearCheck();
        difficulty_open_mouth_yes_no.clearCheck();
        sour_ulcer_yes_no.clearCheck();
        white_red_patch_yes_no.clearCheck();
        spicy_food_yes_no.clearCheck();

        changeVoiceYes.setEnabled(false);
        changeVoiceNo.setEnabled(false);
        openingMouthYes.setEnabled(false);
        openingMouthNo.setEnabled(false);
        mouthIssuesYes.setEnabled(false);
        mouthIssuesNo.setEnabled(false);
        whiteRedPatchYes.setEnabled(false);
        whiteRedPatchNo.setEnabled(false);
        spicyFoodYes.setEnabled(false);
        spicyFoodNo.setEnabled(false);

        textview_change_in_voice.setEnabled(false);
        textview_difficulty_opening_mouth.setEnabled(false);
        textview_ulceration_mouth.setEnabled(false);
        textview_white_red_patch.setEnabled(false);
        textview_difficulty_tolerate_food.setEnabled(false);
    }
    /**
     * Called from resetForm for a new screening. Checking anyNo fires the group listener when the
     * overall answer was not already No, which clears and disables the symptom groups.
     */
    private void enableBasicInputs() {
        visitDateInput.setEnabled(true);
        anyIssueRemarks.setEnabled(true);
        anyYes.setEnabled(true);
        anyNo.setEnabled(true);
        anyNo.setChecked(true);
    }

    /**
     * Runs when the overall answer becomes Yes; it only enables, so answers already checked, for
     * example by restoreConditionFlags, stay as they are.
     */
    private void enableSymptomInputs() {
        changeVoiceYes.setEnabled(true);
        changeVoiceNo.setEnabled(true);
        openingMouthYes.setEnabled(true);
        openingMouthNo.setEnabled(true);
        mouthIssuesYes.setEnabled(true);
        mouthIssuesNo.setEnabled(true);
        whiteRedPatchYes.setEnabled(true);
        whiteRedPatchNo.setEnabled(true);
        spicyFoodYes.setEnabled(true);
        spicyFoodNo.setEnabled(true);
        textview_change_in_voice.setEnabled(true);
        textview_difficulty_opening_mouth.setEnabled(true);
        textview_ulceration_mouth.setEnabled(true);
        textview_white_red_patch.setEnabled(true);
        textview_difficulty_tolerate_food.setEnabled(true);
    }
    /**
     * Shows the rescreen message once checkRescreen or the reason dialog starts a new screening.
     */
    private TextView nextScreenText;
    private EditText visitDateInput;
    private Button saveButton;
    private Button rescreenButton;
    /**
     * Package-visible because ReasonSpinnerListener sets its selection; it is bound only when
     * checkRescreen builds the reason dialog.
     */
    Spinner reasonSpinner;

    /**
     * Overall mouth-issues answer; its listener enables or clears the five symptom groups below.
     */
    private RadioGroup anyIssueGroup;
    private RadioButton anyYes;
    private RadioButton anyNo;
    private EditText anyIssueRemarks;
    private TextView textview_change_in_voice;
    private TextView textview_difficulty_opening_mouth;
    private TextView textview_ulceration_mouth;
    private TextView textview_white_red_patch;
    private TextView textview_difficulty_tolerate_food;



    /**
     * Each symptom is a Yes/No group: saveSymptoms reads the buttons, restoreSymptoms and
     * restoreConditionFlags set them, and clearAndDisableSymptoms clears the groups.
     */
    private RadioGroup chage_voice_yes_no;
    private RadioButton changeVoiceYes;
    private RadioButton changeVoiceNo;

    private RadioGroup difficulty_open_mouth_yes_no;
    private RadioButton openingMouthYes;
    private RadioButton openingMouthNo;

    /**
     * This group holds the ulcer answer; its buttons are mouthIssuesYes/No, separate from the
     * overall anyYes/anyNo.
     */
    private RadioGroup sour_ulcer_yes_no;
    private RadioButton mouthIssuesYes;
    private RadioButton mouthIssuesNo;
    private RadioGroup white_red_patch_yes_no;
    private RadioButton whiteRedPatchYes;
    private RadioButton whiteRedPatchNo;

    private RadioGroup spicy_food_yes_no;
    private RadioButton spicyFoodYes;
    private RadioButton spicyFoodNo;

    Long startTime = System.currentTimeMillis();
    private Context context;
    /**
     * Text of the rescreen-info toast; when an Oral screening exists, createView replaces this
     * first-time text with a not-eligible message or the due date.
     */
    private String rescreenInfo = MainActivity.getInstance2().getResources()
            .getString(R.string.rescreen_first_time);
    private individual individual;
    /**
     * screenedDate is the visit date written to the screening and history; it comes from the date
     * picker, a restored payload or the stored screening, and resetForm clears it. rescreenDueDate
     * is handed to the date picker.
     */
    private Date screenedDate, rescreenDueDate;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    /**
     * Labels of the Yes answers joined with ", ", stored in note 1 under "111".
     */
    private String symptomText = "";
    /**
     * recordPayload is the health record's whole data object with answers under "111";
     * savedSymptoms is the restored "111" object recordTransactions compares against;
     * conditionFlags are the "912" flags; symptomsPayload holds the answers built for this save.
     */
    private JSONObject recordPayload = new JSONObject();
    private JSONObject savedSymptoms = new JSONObject();
    private JSONObject conditionFlags = new JSONObject();
    /**
     * Latest type-902 health record of the individual, or null; source of conditionFlags and
     * target of the payloadNeedsSave write.
     */
    private health_record previousRecord;
    private JSONObject symptomsPayload = new JSONObject();
    /**
     * Loaded in createView or created by startNewScreening; screeningHistory exists only in the
     * second case and is written only when screeningInitiated is true.
     */
    private screening screening;
    private health_record healthRecord;
    private screening_history screeningHistory;
    private String tabletStatus = "Screened";
    /**
     * Set by startNewScreening; makes saveScreening write the history row and recordTransactions
     * count one for its table.
     */
    private boolean screeningInitiated = false;
    /**
     * Day-month-year with dashes in the default locale; shows the stored screened date and parses
     * a restored "date" answer.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Set from SnomedMapper.isEhrEnabled in createView; when true, payloads are term-mapped before
     * storage and code-mapped after loading.
     */
    boolean encryptionEnabled = false;
    /**
     * Id of the screening a rescreen replaces; when non-empty, saveScreening deactivates its
     * follow-ups inside the transaction.
     */
    private String previousScreeningId = "";
    /**
     * Reason picked in the dialog; a non-empty value makes startNewScreening pass 2 instead of 1
     * to generateScreeningId.
     */
    private String rescreenReason = "";
    /**
     * Table names used as keys both for the counts in recordTransactions and for nextTxnNumbers in
     * saveScreening.
     */
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    /**
     * Set to true by recordTransactions and read by saveScreening to choose which records to
     * write; nothing here sets them back to false.
     */
    boolean screeningNeedsSave = false;
    boolean healthRecordNeedsSave = false;
    boolean payloadNeedsSave = false;
    /**
     * Only stores the context; createView has to run to build the view, bind widgets and load
     * records before any other method is used.
     */
    OralSymptomsScreen(Context context) {
        this.context = context;
    }

    /**
     * Routes the overall mouth-issues group and the reason group. A reason Yes enables the spinner
     * and attaches a ReasonSpinnerListener; No disables it but keeps its selection. Other ids have
     * no effect.
     */
    private void onGroupChecked(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mouth_issues_yes:
                enableSymptomInputs();
                break;
            case R.id.mouth_issues_no:
                clearAndDisableSymptoms();
                break;
            case R.id.rb_re_screening_reason_yes:
                reasonSpinner.setEnabled(true);
                reasonSpinner.setOnItemSelectedListener(new ReasonSpinnerListener(this));
                break;
            case R.id.rb_re_screening_reason_no:
                reasonSpinner.setEnabled(false);
                break;
        }
    }

    /**
     * Back returns to the screening landing without saving; the date field opens a picker because
     * it is not focusable.
     */
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.oral_symptoms_back:
                NcdScreeningFragment.getInstance().refreshLanding();
                break;
            case R.id.oral_symptoms_save:
                validateAndSave();
                break;
            case R.id.oral_rescreen_info:
                Toast.makeText(MainActivity.getInstance2(), rescreenInfo, Toast.LENGTH_LONG).show();
                break;
            case R.id.oral_symptom_visit_date_input:
                showVisitDatePicker();
                break;
            case R.id.oral_rescreening:
                checkRescreen();
                break;
        }
    }

    /**
     * Builds a fresh screening, type-101 health record and screening history, each with a random
     * UUID id, linked to the individual and marked Screening Initiated. The form is then reset and
     * the rescreen button disabled, so rescreen cannot be pressed again on this view. Nothing is
     * stored until saveScreening.
     */
    private void startNewScreening() {
        screening = new screening();
        screening.setScreening_type_id(AppHelper.diseaseCodes.get("Oral"));
        screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screening.setIndividual_id(individual);
        if (!TextUtils.isEmpty(rescreenReason)) {
            // A non-empty rescreen reason gives 2 as the last generateScreeningId argument; an
            // empty one gives 1.
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Oral"), 2));
        } else {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Oral"), 1));
        }
        // With -1, createView shows an empty status, since it looks up a status only for attribute
        // ids of 0 or more.
        screening.setAttribute_id(-1);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreated_user(AppHelper.getCurrentUser().getId());
        screening.setCreated_time(new Date());
        screening.setLat_long(MainActivity.getInstance2().getLocationString());
        screening.setSubcenter_id(AppHelper.getSubcenter());
        screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
        screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
        screening.setTxn_time(new Date());

        tabletStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();

        healthRecord = new health_record();
        healthRecord.setIndividual_id(individual);
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Oral"));
        healthRecord.setHealth_record_type_id(101);
        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        healthRecord.setCreated_time(new Date());

        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Oral"));
        screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screeningHistory.setIndividual_id(individual);
        screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
        screeningHistory.setCreated_time(new Date());

        // Reset comes after the new objects exist: it clears answers and payloads, then re-applies
        // the type-902 flags.
        resetForm();
        rescreenButton.setEnabled(false);
        screeningInitiated = true;
    }

    /**
     * Decide whether the screening can be started
     */
    private void checkRescreen() {
        // Checks run in order: no CBAC record, no personal exam, CBAC age, age of the current
        // screening, and otherwise the reason dialog.
        try {
            Date today = new Date();

            // Get the latest screening information
            List<health_record> cbacRecords = NcdScreeningFragment.getInstance().getCbacRecords();
            List<health_record> examRecords = NcdScreeningFragment.getInstance().getPersonalExamRecords();
            if (cbacRecords == null || cbacRecords.size() < 1) {
                // CBAC case check
                AppHelper.showRescreenCbacDialog();
            } else if (examRecords == null || examRecords.size() < 1) {
                // personal exam check
                AppHelper.showRescreenExamDialog();
            } else {
                // The first CBAC record from the fragment is used; its "911" object holds the CBAC
                // date when one was recorded.
                JSONObject recordData = new JSONObject(cbacRecords.get(0).getData()).getJSONObject("911");
                long latestScreenedDate = today.getTime();
                long daysSinceScreening = 0;
                // The CBAC date is dd-MM-yyyy; without it the record's created_time, in yyyy-MM-dd
                // HH:mm:ss, is used instead.
                if (recordData.has(CbacFieldKeys.cbacCurDate)) {
                    daysSinceScreening = latestScreenedDate - (new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(recordData.optString(CbacFieldKeys.cbacCurDate)).getTime());
                } else {
                    daysSinceScreening = latestScreenedDate - (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(cbacRecords.get(0).getCreated_time()).getTime());
                }
                // Milliseconds become whole days by integer division by 86,400,000, so 100.9 days
                // of difference gives 100.
                daysSinceScreening /= (1000 * 60 * 60 * 24);
                // Uses the screened date of the screening loaded or created in createView.
                long daysSinceFirstScreening = today.getTime() - screening.getScreened_date().getTime();
                daysSinceFirstScreening /= (1000 * 60 * 60 * 24);
                // Example: CBAC 30 days ago and screening 2,000 days ago starts a new screening
                // with no reason asked; at 181 and 1,824 days the reason dialog opens.
                if (daysSinceScreening >= 182) {
                    // Ask to complete CBAC if not completed in the past 6 months
                    AppHelper.showRescreenCbacDialog();
                } else if (daysSinceFirstScreening >= 1825) {
                    // Screen again if last 'Screened' was more than 5 years ago
                    nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                    previousScreeningId = screening.getId();
                    startNewScreening();
                } else {
                    // A rescreen within five years needs an explicit Yes and a reason; the
                    // dialog's group shares checkedChangeListener, so onGroupChecked enables the
                    // spinner on Yes.
                    final Dialog rescreenDialog = new Dialog(MainActivity.getInstance2());
                    rescreenDialog.setContentView(R.layout.dialog_re_screen_reason);
                    rescreenDialog.setTitle(R.string.lbl_confirm_re_screening);
                    rescreenDialog.setCancelable(true);
                    rescreenDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    RadioGroup rg_rescreening_reason = (RadioGroup) rescreenDialog.findViewById(R.id.rg_rescreening_reason);
                    rg_rescreening_reason.setOnCheckedChangeListener(checkedChangeListener);
                    RadioButton rb_rescreening_reason_yes = (RadioButton) rescreenDialog.findViewById(R.id.rb_re_screening_reason_yes);
                    RadioButton rb_rescreening_reason_no = (RadioButton) rescreenDialog.findViewById(R.id.rb_re_screening_reason_no);
                    // Kept in the field so onGroupChecked, onRescreenReasonSubmit and
                    // ReasonSpinnerListener can reach it; disabled until Yes is picked.
                    reasonSpinner = (Spinner) rescreenDialog.findViewById(R.id.sp_re_screen_reason);
                    reasonSpinner.setEnabled(false);

                    // Reasons come from the rescreenReason string array of the context's
                    // resources.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                            context.getResources().getStringArray(R.array.rescreenReason));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    reasonSpinner.setAdapter(adapter);
                    rescreenDialog.show();
                    // Submit user's response to the Re-screen dialog
                    rescreenDialog.findViewById(R.id.btn_re_screen_reason_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRescreenReasonSubmit(rb_rescreening_reason_yes, rb_rescreening_reason_no, rescreenDialog, view);
                        }
                    });
                    // Cancel the rescreening dialog
                    rescreenDialog.findViewById(R.id.btn_re_screen_reason_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissDialog(rescreenDialog, view);
                        }
                    });


                    }
            }
        } catch (ParseException | JSONException e) {
            // Parse or JSON failures go to ResponseError; no dialog opens and the current
            // screening is kept.
            new ResponseError(e.getMessage());
        }
    }

    /**
     * Neither button checked keeps the dialog open with a toast; No closes it with no change; Yes
     * takes the spinner's current item as the reason and starts a new screening.
     */
    private void onRescreenReasonSubmit(RadioButton rb_rescreening_reason_yes, RadioButton rb_rescreening_reason_no, Dialog rescreenDialog, View view) {
        if ((!rb_rescreening_reason_yes.isChecked() && !rb_rescreening_reason_no.isChecked())) {
            Toast.makeText(MainActivity.getInstance2(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
        } else {
            if (rb_rescreening_reason_no.isChecked()) {
                rescreenDialog.dismiss();
            } else {
                // Read before startNewScreening because a non-empty reason changes the generated
                // program id.
                rescreenReason = reasonSpinner.getSelectedItem().toString();
                nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                    // Remembers the replaced screening so saveScreening deactivates its
                    // follow-ups.
                    previousScreeningId = screening.getId();
                    startNewScreening();
                // Put after startNewScreening because resetForm inside it replaces symptomsPayload
                // with an empty object; put earlier, the reason would be lost.
                try {
                    symptomsPayload.put("rescreen_reason", rescreenReason);
                } catch (JSONException e) {
                    new ResponseError("JSON Exception", e);
                }
                    rescreenDialog.dismiss();
                }
            }
    }

    /**
     * Closes the portal-screened notice; the id is not used.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Only the visit date is required; an empty field shows a toast built from three strings and
     * the error background, and nothing is saved.
     */
    private void validateAndSave() {
        if (visitDateInput.getText().toString().isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(),
                            MainActivity.getInstance2().getString(R.string.error_common)+ " " +
                            MainActivity.getInstance2().getString(R.string.date)+ " " +
                            MainActivity.getInstance2()
                                    .getString(R.string.mandatory_common),
                    Toast.LENGTH_LONG).show();
            visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
        } else {
            saveForm();
        }
    }
    /**
     * Order matters: saveSymptoms builds symptomsPayload and conditionFlags, recordTransactions
     * compares and counts them, and only then saveScreening writes. A failed transaction returns
     * before the toast.
     */
    private void saveForm(){
        startTime = System.currentTimeMillis();
        saveSymptoms();
        recordTransactions();
        if (!saveScreening()) {
            return;
        }
        Toast.makeText(MainActivity.getInstance2(),MainActivity.getInstance2().getResources().getString(R.string.oral_symptoms_register_updated),Toast.LENGTH_SHORT).show();
        // Moves on to the next step after the toast, once the transaction has succeeded.
        NcdScreeningFragment.getInstance().showOralStep(2);
    }

    /**
     * Show the date picker
     */
    private void showVisitDatePicker() {
        // Clears the error background set by validateAndSave. The date listener is registered
        // before the picker is shown so the picked date reaches onDateSelected.
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        DateUtils2.setDateListener(this::onDateSelected);
        DateUtils2.showDatePicker(MainActivity.getInstance2(), visitDateInput, screenedDate, rescreenDueDate);
    }

    /**
     * Only sets screenedDate, which saveScreening writes; visitDateInput itself is handed to
     * DateUtils2.showDatePicker, and validateAndSave checks that field's text.
     */
    private void onDateSelected(Date pickedDate) {
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        screenedDate = pickedDate;
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * Used by startNewScreening. With fresh JSON objects, recordTransactions compares the new
     * answers against an empty savedSymptoms.
     */
    private void resetForm() {
        screenedDate = null;
        visitDateInput.setText("");
        anyIssueRemarks.setText("");
        anyIssueGroup.clearCheck();
        chage_voice_yes_no.clearCheck();
        difficulty_open_mouth_yes_no.clearCheck();
        spicy_food_yes_no.clearCheck();
        sour_ulcer_yes_no.clearCheck();
        white_red_patch_yes_no.clearCheck();

        recordPayload = new JSONObject();
        savedSymptoms = new JSONObject();
        conditionFlags = new JSONObject();
        symptomsPayload = new JSONObject();

        // Clears the status text and note slot 1 so the replaced screening's notes are not merged
        // by saveSymptoms, which reads note 1.
        NcdScreeningFragment.getInstance().setStatusText("");
        NcdScreeningFragment.getInstance().setNote("", 1);
        // enableBasicInputs runs before restoreConditionFlags, so the flags are applied after the
        // No default has cleared the symptom groups.
        enableBasicInputs();
        restoreConditionFlags();
    }


    /**
     * Looks up every widget in the inflated layout and attaches the shared listeners; every method
     * that touches these fields depends on it having run.
     */
    private void bindViews(View view){
        nextScreenText=(TextView)view.findViewById(R.id.oral_next_screen);
        ImageButton rescreenInfoButton = (ImageButton) view.findViewById(R.id.oral_rescreen_info);
        rescreenButton = (Button) view.findViewById(R.id.oral_rescreening);
        visitDateInput = (EditText) view.findViewById(R.id.oral_symptom_visit_date_input);
        // Not focusable, so a tap fires the click listener and opens the picker instead of a
        // keyboard.
        visitDateInput.setFocusable(false);
        Button backButton = (Button) view.findViewById(R.id.oral_symptoms_back);
        this.saveButton = (Button) view.findViewById(R.id.oral_symptoms_save);
        this.anyIssueGroup = (RadioGroup) view.findViewById(R.id.mouth_issues_yes_no);
        this.anyIssueGroup.setOnCheckedChangeListener(checkedChangeListener);
        anyYes = (RadioButton) view.findViewById(R.id.mouth_issues_yes);
        anyNo = (RadioButton) view.findViewById(R.id.mouth_issues_no);
        this.anyIssueRemarks = (EditText) view.findViewById(R.id.oral_remarks);

        textview_change_in_voice = (TextView) view.findViewById(R.id.textview_change_in_voice);
        textview_difficulty_opening_mouth = (TextView) view.findViewById(R.id.textview_difficulty_opening_mouth);
        textview_ulceration_mouth = (TextView) view.findViewById(R.id.textview_ulceration_mouth);
        textview_white_red_patch = (TextView) view.findViewById(R.id.textview_white_red_patch);
        textview_difficulty_tolerate_food = (TextView) view.findViewById(R.id.textview_difficulty_tolerate_food);

        chage_voice_yes_no = (RadioGroup) view.findViewById(R.id.chage_voice_yes_no);
        changeVoiceYes = (RadioButton) view.findViewById(R.id.chage_voice_yes);
        changeVoiceNo = (RadioButton) view.findViewById(R.id.chage_voice_no);

        difficulty_open_mouth_yes_no = (RadioGroup) view.findViewById(R.id.difficulty_open_mouth_yes_no);
        openingMouthYes = (RadioButton) view.findViewById(R.id.difficulty_open_mouth_yes);
        openingMouthNo = (RadioButton) view.findViewById(R.id.difficulty_open_mouth_no);

        sour_ulcer_yes_no = (RadioGroup) view.findViewById(R.id.sour_ulcer_yes_no);
        mouthIssuesYes = (RadioButton) view.findViewById(R.id.sour_ulcer_yes);
        mouthIssuesNo = (RadioButton) view.findViewById(R.id.sour_ulcer_no);

        white_red_patch_yes_no = (RadioGroup) view.findViewById(R.id.white_red_patch_yes_no);
        whiteRedPatchYes = (RadioButton) view.findViewById(R.id.white_red_patch_yes);
        whiteRedPatchNo = (RadioButton) view.findViewById(R.id.white_red_patch_no);

        spicy_food_yes_no = (RadioGroup) view.findViewById(R.id.spicy_food_yes_no);
        spicyFoodYes = (RadioButton) view.findViewById(R.id.spicy_food_yes);
        spicyFoodNo = (RadioButton) view.findViewById(R.id.spicy_food_no);

        anyIssueRemarks.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch on the right-hand drawable starts voice input for the remarks
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Compound drawable index 2 is the right-hand one; a release within its width
                    // of the field's right edge starts speech recognition with request code 1004
                    // and consumes the touch. Other touches return false and reach the EditText.
                    if (event.getRawX() >= (anyIssueRemarks.getRight() - anyIssueRemarks.getCompoundDrawables()[2].getBounds().width())) {
                        AppHelper.startSpeechRecognition(1004,context.getString(R.string.remarks),MainActivity.getInstance2());
                        return true;
                    }
                }
                return false;
            }
        });
        // All five click targets share clickListener.
        backButton.setOnClickListener(clickListener);
        this.saveButton.setOnClickListener(clickListener);
        visitDateInput.setOnClickListener(clickListener);
        rescreenInfoButton.setOnClickListener(clickListener);
        rescreenButton.setOnClickListener(clickListener);
    }

    /**
     * Builds symptomsPayload from the checked buttons, merges symptomText and remarks into note 1
     * of the fragment, and stores the payload under "111" in healthRecord's data. A pair with
     * neither button checked writes no key.
     */
    private void saveSymptoms() {
        try {
            JSONObject notes;
            // Note 1 is kept as JSON text; its other keys survive, while "111" and the remarks key
            // are overwritten.
            if (!NcdScreeningFragment.getInstance().getNote(1).isEmpty()) {
                notes = new JSONObject(NcdScreeningFragment.getInstance().getNote(1));
            } else {
                notes = new JSONObject();
            }
            // Taken from the field text in the dd-MM-yyyy form that restoreSymptoms parses back.
            symptomsPayload.put("date", visitDateInput.getText().toString());
            // An overall No writes false for the four CBAC symptom keys in conditionFlags. An
            // overall Yes leaves them to the individual answers.
            if (anyYes.isChecked()) {
                symptomsPayload.put("anyIss", true);
            } else if (anyNo.isChecked()) {
                symptomsPayload.put("anyIss", false);
                conditionFlags.put(CbacFieldKeys.toneOfVoice, false);
                conditionFlags.put(CbacFieldKeys.diffOpeningMouth, false);
                conditionFlags.put(CbacFieldKeys.oralUlcer, false);
                conditionFlags.put(CbacFieldKeys.oralPatch, false);

            }

            // A voice Yes assigns symptomText; the later Yes answers append their label and ", ".
            // With voice and ulcer Yes the text is the voice label, ", ", the ulcer label, ", ".
            if (changeVoiceYes.isChecked()) {
                symptomsPayload.put("voice", true);
                symptomText = MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_change_voice) + ", ";
                conditionFlags.put(CbacFieldKeys.toneOfVoice, true);
            } else if (changeVoiceNo.isChecked()) {
                symptomsPayload.put("voice", false);
                conditionFlags.put(CbacFieldKeys.toneOfVoice, false);
            }
            if (openingMouthYes.isChecked()) {
                // This answer uses the CBAC key itself as its payload key, unlike voice, ulcer and
                // redPatch.
                symptomsPayload.put(CbacFieldKeys.diffOpeningMouth, true);
                symptomText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_difficulty_open_mouth) + ", ";
                conditionFlags.put(CbacFieldKeys.diffOpeningMouth, true);
            } else if (openingMouthNo.isChecked()) {
                symptomsPayload.put(CbacFieldKeys.diffOpeningMouth, false);
                conditionFlags.put(CbacFieldKeys.diffOpeningMouth, false);
            }
            if (mouthIssuesYes.isChecked()) {
                symptomsPayload.put("ulcer", true);
                symptomText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_sour_ulcer) + ", ";
                conditionFlags.put(CbacFieldKeys.oralUlcer, true);
            } else if (mouthIssuesNo.isChecked()) {
                symptomsPayload.put("ulcer", false);
                conditionFlags.put(CbacFieldKeys.oralUlcer, false);

            }
            if (whiteRedPatchYes.isChecked()) {
                symptomsPayload.put("redPatch", true);
                symptomText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_white_redpatch) + ", ";
                conditionFlags.put(CbacFieldKeys.oralPatch, true);
            } else if (whiteRedPatchNo.isChecked()) {
                symptomsPayload.put("redPatch", false);
                conditionFlags.put(CbacFieldKeys.oralPatch, false);
            }
            if (spicyFoodYes.isChecked()) {
                symptomsPayload.put("spicyFood", true);
                // Spicy food is last and adds no separator. It has no CBAC key, so conditionFlags
                // does not get it.
                symptomText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_spicy_food);
            } else if (spicyFoodNo.isChecked()) {
                symptomsPayload.put("spicyFood", false);
            }

            // The remarks note key is term-mapped together with the payload when
            // encryptionEnabled.
            String remarksKey = "Symptoms_Remarks";
            if (!anyIssueRemarks.getText().toString().isEmpty()) {
                // Empty remarks write no "remarks" key.
                symptomsPayload.put("remarks", anyIssueRemarks.getText().toString());
            }
            // Mapping runs after every answer is put, so the payload stored and later compared in
            // recordTransactions is in term form.
            if (encryptionEnabled) {
                symptomsPayload = SnomedMapper.applyTermMap(symptomsPayload);
                remarksKey = SnomedMapper.lookupTerm(remarksKey);
            }
            // recordPayload keeps any other keys of a restored record's data; only "111" is
            // replaced.
            recordPayload.put("111", symptomsPayload);
            notes.put("111", symptomText);
            notes.put(remarksKey, anyIssueRemarks.getText().toString());
            NcdScreeningFragment.getInstance().setNote(notes.toString(), 1);
        } catch (JSONException e) {
            new ResponseError("JSON Exception", e);
        }
        // Outside the try, so it also runs after a JSON failure and stores whatever recordPayload
        // holds then.
        healthRecord.setData(recordPayload.toString());
    }


    /**
     * Writes every pending record in one ORMLite transaction, so an SQLException rolls back all of
     * them. Each write takes its transaction numbers from TxnManager for its own table. False
     * tells the caller that the transaction failed.
     */
    private boolean saveScreening() {
        try {
            ConnectionSource connection = MainActivity.getInstance2().getDatabaseHelper().getConnectionSource();
            TransactionManager.callInTransaction(connection, new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    // Persist records
                    if (screeningNeedsSave) {
                        // Skipped for screenings at or past PHC Referred By ASHA, for which
                        // recordTransactions leaves screeningNeedsSave unset. Screened and form
                        // dates both come from screenedDate.
                        TxnNumbers txns = TxnManager.getInstance().nextTxnNumbers(screeningTable, 0, individual.getId());
                        screening.setScreened_date(screenedDate);
                        screening.setForm_date(screenedDate);
                        screening.setLat_long(MainActivity.getInstance2().getLocationString());
                        screening.setSubcenter_id(AppHelper.getSubcenter());
                        screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
                        screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
                        screening.setTxn_time(new Date());
                        screening.setGlobal_txn_num(txns.getGlobalTxnNum());
                        screening.setIndv_txn_num(txns.getIndvTxnNum());
                        screeningDao.createOrUpdate(screening);
                    }
                    // Written after the screening because it takes that screening as its
                    // screening_id.
                    if(screeningInitiated){
                        TxnNumbers txns = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());
                        screeningHistory.setScreening_id(screening);
                        screeningHistory.setScreened_date(screenedDate);
                        screeningHistory.setForm_date(screenedDate);
                        screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
                        screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
                        screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
                        screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
                        screeningHistory.setTxn_time(new Date());
                        screeningHistory.setGlobal_txn_num(txns.getGlobalTxnNum());
                        screeningHistory.setIndv_txn_num(txns.getIndvTxnNum());
                        screeningHistoryDao.createOrUpdate(screeningHistory);
                    }
                    // Also linked to the screening; its data was set by saveSymptoms.
                    if (healthRecordNeedsSave) {
                        TxnNumbers txns = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
                        healthRecord.setTxn_time(new Date());
                        healthRecord.setGlobal_txn_num(txns.getGlobalTxnNum());
                        healthRecord.setIndv_txn_num(txns.getIndvTxnNum());
                        healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
                        healthRecord.setSubcenter_id(AppHelper.getSubcenter());
                        healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                        healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                        healthRecord.setScreening_id(screening);
                        healthRecordDao.createOrUpdate(healthRecord);
                    }
                    // previousRecord's data is replaced by oralPayload, whose only key is "912";
                    // it takes its own numbers from the health_record table after healthRecord's.
                    if(payloadNeedsSave){
                        TxnNumbers txns = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
                        previousRecord.setData(oralPayload.toString());
                        previousRecord.setTxn_time(new Date());
                        previousRecord.setGlobal_txn_num(txns.getGlobalTxnNum());
                        previousRecord.setIndv_txn_num(txns.getIndvTxnNum());
                        previousRecord.setLat_long(MainActivity.getInstance2().getLocationString());
                        previousRecord.setSubcenter_id(AppHelper.getSubcenter());
                        previousRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                        previousRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                        healthRecordDao.createOrUpdate(previousRecord);
                    }
                    // Runs inside the transaction, after the new records, only when a rescreen set
                    // previousScreeningId.
                    if (!previousScreeningId.isEmpty()) {
                        AppHelper.deactivateFollowUps(previousScreeningId);
                    }
                    return null;
                }
            });

        } catch (SQLException e) {
           // The error is logged and the caller stops before the success toast.
           new ResponseError("Error", e);
           return false;
        }
        return true;
    }

    /**
     * Binds widgets, gets the three DAOs, loads the type-902 record and the newest Oral screening,
     * and either restores its data or starts a new screening. Every query excludes rows with
     * ind_state 2.
     */
    public View createView() {
        long startTime = System.currentTimeMillis();
        encryptionEnabled = SnomedMapper.isEhrEnabled();
        Activity activity = (Activity) context;
        View view = activity.getLayoutInflater().
                inflate(R.layout.cancer_oral_symptoms,null);
        // All queries filter on this individual's id.
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        bindViews(view);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao();
        try {

            // Populating the previous screening record
            QueryBuilder<health_record, Integer> recordQueryBuilder = healthRecordDao.queryBuilder();
            // Newest first, so queryForFirst returns the latest type-902 record.
            recordQueryBuilder.orderBy("created_time", false);
            Where<health_record, Integer> whereRecord = recordQueryBuilder.where();
            whereRecord.eq("individual_id", individual.getId());
            whereRecord.and().raw("( ind_state IS NULL OR ind_state != 2)");
            whereRecord.and().eq("health_record_type_id", 902);
            // Null when there is none yet: no answers are pre-filled and saveScreening writes no
            // flags back.
            previousRecord = recordQueryBuilder.queryForFirst();
            // Applied before the screening is loaded; restoreSymptoms later overwrites these
            // answers when a saved "111" exists.
            restoreConditionFlags();

            QueryBuilder<screening, Integer>
                    screeningQueryBuilder = screeningDao.queryBuilder();
            Where<screening, Integer> whereScreening = screeningQueryBuilder.where();
            // Sorted by screened_date descending, so get(0) is the latest screening.
            screeningQueryBuilder.orderBy("screened_date", false);
            whereScreening.eq("individual_id", individual.getId());
            whereScreening.and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"));
            whereScreening.and().raw("( ind_state IS NULL OR ind_state != 2)");
            List<screening> screenings = screeningQueryBuilder.query();
            if (screenings != null && screenings.size() > 0) {
                // Get Latest screening record
                screening = screenings.get(0);
                tabletStatus = screening.getWorkflow_action_id().getTablet_status() == null ? "" : screening.getWorkflow_action_id().getTablet_status();
                screenedDate = screening.getScreened_date();
                // An existing screening fixes the visit date: the field shows it and is disabled.
                visitDateInput.setText(simpleDateFormat.format(screenedDate));
                visitDateInput.setEnabled(false);
                // Get data from most recent health_record of relevant type, if it exists
                QueryBuilder<health_record, Integer> healthRecordQuery = healthRecordDao.queryBuilder();
                healthRecordQuery.orderBy("created_time", false);
                Where<health_record, Integer> where = healthRecordQuery.where();
                where.eq("individual_id", individual.getId());
                where.and().raw("( ind_state IS NULL OR ind_state != 2)");
                where.and().eq("screening_id", screening.getId());
                where.and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"));
                List<health_record> healthRecords = healthRecordQuery.query();
                // Only the newest matching record is used; finding one means its answers are
                // restored and locked.
                if (healthRecords != null && healthRecords.size() > 0) {
                    // Health record exists
                    healthRecord = healthRecords.get(0);
                    restoreSymptoms();
                } else {
                    // Create a new health_record for this screening
                    healthRecord = new health_record();
                    healthRecord.setIndividual_id(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Oral"));
                    healthRecord.setHealth_record_type_id(101);
                    healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                    healthRecord.setCreated_time(new Date());
                }
                // Workflow ids compare as integers: below PHC Referred By ASHA the status comes
                // from attribute_id, none for negative ids; at or above it, from the action's
                // tablet status.
                if(Integer.parseInt(screening.getWorkflow_action_id().getId())<Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if(screening.getAttribute_id()>=0) {
                        NcdScreeningFragment.getInstance().setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, screening.getAttribute_id()));
                    }else{
                        NcdScreeningFragment.getInstance().setStatusText("");
                    }
                }else{
                    NcdScreeningFragment.getInstance().setStatusText(screening.getWorkflow_action_id().getTablet_status());
                }
                // shouldRescreen with 2 decides eligibility; when eligible, the due date is 1825
                // days after the screened date and appears in the info toast.
                if (!AppHelper.shouldRescreen(screening, 2)) {
                    rescreenButton.setEnabled(false);
                    rescreenInfo = context.getResources().getString(R.string.rescreen_non_eligible);
                } else {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(screening.getScreened_date());
                    calendar.add(Calendar.DAY_OF_MONTH, 1825);
                    rescreenDueDate = calendar.getTime();
                    rescreenInfo = String.format("%s %s",
                            context.getResources().getString(R.string.rescreen_due),
                            new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()));
                }
            } else {
                // No Oral screening yet: a new one is prepared here and stored later by
                // saveScreening.
                startNewScreening();
            }
        } catch (SQLException e) {
            // Database errors stop view creation by rethrowing unchecked.
            throw new RuntimeException(e);
        } catch (ParseException e) {
          new ResponseError("Parse Exception", e);
        }
        // Applies to loaded and new screenings alike; at or past PHC Referred By ASHA a notice is
        // shown, and recordTransactions will not write the screening.
        if(Integer.parseInt(screening.getWorkflow_action_id().getId())>=Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
            builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.portal_screened_message));
            builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    OralSymptomsScreen.cancelDialog(dialog, id);
                }
            });
            builder.create().show();
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return view;
    }

    /**
     * Carries the "912" flags that saveScreening writes into previousRecord; filled by
     * recordTransactions.
     */
    JSONObject oralPayload = new JSONObject();
    /**
     * Reads "111" from healthRecord's data, maps codes back to terms when encryptionEnabled, fills
     * date, remarks and every stored answer, then locks the form. savedSymptoms keeps the decoded
     * object for the change check in recordTransactions.
     */
    private  void restoreSymptoms(){
        try{
            recordPayload = new JSONObject(healthRecord.getData());
            if (recordPayload.has("111")) {
                savedSymptoms = recordPayload.getJSONObject("111");
                if (encryptionEnabled) {
                    savedSymptoms = SnomedMapper.applyCodeMap(savedSymptoms);
                }
                String date = savedSymptoms.optString("date");
                // An empty or malformed date makes parse throw, which skips the remaining answers
                // and the lock.
                screenedDate = simpleDateFormat.parse(date);
                visitDateInput.setText(date);
                String remarks = savedSymptoms.optString("remarks");
                anyIssueRemarks.setText(remarks);
                // Restored before the symptoms: checking No fires the listener that clears the
                // symptom groups, so answers set earlier would be wiped.
                if (savedSymptoms.has("anyIss")) {
                    if (savedSymptoms.optBoolean("anyIss")) {
                        anyYes.setChecked(true);
                    } else {
                        anyNo.setChecked(true);
                    }
                }
                if (savedSymptoms.has("voice")) {
                    if (savedSymptoms.optBoolean("voice")) {
                        changeVoiceYes.setChecked(true);
                    } else {
                        changeVoiceNo.setChecked(true);
                    }
                }
                if (savedSymptoms.has(CbacFieldKeys.diffOpeningMouth)) {
                    if (savedSymptoms.optBoolean(CbacFieldKeys.diffOpeningMouth)) {
                        openingMouthYes.setChecked(true);
                    } else {
                        openingMouthNo.setChecked(true);
                    }
                }
                if (savedSymptoms.has("ulcer")) {
                    if (savedSymptoms.optBoolean("ulcer")) {
                        mouthIssuesYes.setChecked(true);
                    } else {
                        mouthIssuesNo.setChecked(true);
                    }
                }
                if (savedSymptoms.has("redPatch")) {
                    if (savedSymptoms.optBoolean("redPatch")) {
                        whiteRedPatchYes.setChecked(true);
                    } else {
                        whiteRedPatchNo.setChecked(true);
                    }
                }
                if (savedSymptoms.has("spicyFood")) {
                    if (savedSymptoms.optBoolean("spicyFood")) {
                        spicyFoodYes.setChecked(true);
                    } else {
                        spicyFoodNo.setChecked(true);
                    }
                }
                disableAllInputs();
            }
        }catch (JSONException | ParseException je){
            new ResponseError("Exception",je);
        }
    }
    /**
     * Copies the type-902 record's "912" flags into the symptom buttons, then sets the overall
     * answer. Returns at once when no such record exists, leaving conditionFlags as it was.
     */
    private void restoreConditionFlags(){
        if (previousRecord == null) {
            return;
        }
        try{
            // conditionFlags is replaced by the stored object, so saveSymptoms later updates these
            // same flags and recordTransactions writes them back.
            conditionFlags = new JSONObject(previousRecord.getData()).getJSONObject("912");
            if (encryptionEnabled) {
                conditionFlags = SnomedMapper.applyCodeMap(conditionFlags);
            }
            if (conditionFlags.has(CbacFieldKeys.diffOpeningMouth)) {
                if (conditionFlags.optBoolean(CbacFieldKeys.diffOpeningMouth)) {
                    openingMouthYes.setChecked(true);
                }else{
                    openingMouthNo.setChecked(true);
                }
            }
            // Both ulcerOrPatch and oralUlcer set the ulcer pair; oralUlcer is applied second, so
            // it wins when both are present.
            if(conditionFlags.has(CbacFieldKeys.ulcerOrPatch)){
                if(conditionFlags.optBoolean(CbacFieldKeys.ulcerOrPatch)){
                    mouthIssuesYes.setChecked(true);
                }else{
                    mouthIssuesNo.setChecked(true);
                }
            }
            if(conditionFlags.has(CbacFieldKeys.oralUlcer)){
                if(conditionFlags.optBoolean(CbacFieldKeys.oralUlcer)){
                    mouthIssuesYes.setChecked(true);
                }else{
                    mouthIssuesNo.setChecked(true);
                }
            }
            if(conditionFlags.has(CbacFieldKeys.oralPatch)){
                if(conditionFlags.optBoolean(CbacFieldKeys.oralPatch)){
                    whiteRedPatchYes.setChecked(true);
                }else{
                    whiteRedPatchNo.setChecked(true);
                }
            }
            if(conditionFlags.has(CbacFieldKeys.toneOfVoice)){
                if(conditionFlags.optBoolean(CbacFieldKeys.toneOfVoice)){
                    changeVoiceYes.setChecked(true);
                }else{
                    changeVoiceNo.setChecked(true);
                }
            }
            // Spicy food has no flag and is not considered. Checking anyYes fires the listener
            // that enables the symptom inputs; anyNo clears the groups if the overall answer was
            // not already No.
            if(openingMouthYes.isChecked() || mouthIssuesYes.isChecked() || whiteRedPatchYes.isChecked() || changeVoiceYes.isChecked()){
                anyYes.setChecked(true);
            }else{
                anyNo.setChecked(true);
            }

        }catch (JSONException je){
            new ResponseError("JSON Exception",je);
        }
    }
    /**
     * Decides which records saveScreening writes and reports per-table write counts to TxnManager
     * before any numbers are taken. Example: a new screening below PHC Referred By ASHA, changed
     * answers and an existing type-902 record give screening 1, history 1, health_record 2.
     */
    private void recordTransactions(){
        LinkedHashMap<String,Integer> transactionCounts = new LinkedHashMap<>();
        int oralWorkflow = Integer.parseInt(screening.getWorkflow_action_id().getId());
        int phcSamoWorkflow = Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId());
        // Below PHC Referred By ASHA the screening is writable; otherwise it is counted 0 and left
        // alone.
        if(oralWorkflow<phcSamoWorkflow){
            screeningNeedsSave = true;
            transactionCounts.put(screeningTable,1);
        }else{
            transactionCounts.put(screeningTable,0);
        }
        int hrCount = 0;
        int historyCount = screeningInitiated?1:0;
        try{
            // savedSymptoms is term-mapped to match symptomsPayload, which saveSymptoms already
            // mapped, so both sides are compared in the same form.
            if(encryptionEnabled){
                savedSymptoms = SnomedMapper.applyTermMap(savedSymptoms);
            }
            // Unchanged answers leave the health record neither written nor counted.
            if(!AppHelper.jsonEquals(symptomsPayload,savedSymptoms)){
                healthRecordNeedsSave = true;
                hrCount++;
            }
        }catch (JSONException je){
            new ResponseError("JSON Exception",je);
        }
        try{
            if(encryptionEnabled){
                // Mapped back to term form because restoreConditionFlags decoded it.
                conditionFlags = SnomedMapper.applyTermMap(conditionFlags);
            }
            // Counted and saved whenever a type-902 record exists and the put succeeds, even when
            // the flags did not change.
            if (previousRecord != null) {
                oralPayload.put("912", conditionFlags);
                payloadNeedsSave = true;
                hrCount++;
            }
        }catch (JSONException je){
            new ResponseError("JSON Exception",je);
        }
        // Keys are inserted in the order screening, screening_history, health_record.
        transactionCounts.put(screeningHistoryTable,historyCount);
        transactionCounts.put(healthRecordTable,hrCount);
        TxnManager.getInstance().updateTxnCounts(individual.getId(),transactionCounts);
    }
}
