/*
 * Runs the hypertension screening form for the individual open in PatientLandingFragment: it loads
 * that person's screenings, blood-pressure record and personal history through ScreeningViewModel
 * LiveData, then either shows the current screening read-only or starts a new or repeat one. On
 * save, the inputs are validated and collected into JSON, and CBAC answers are checked to choose a
 * result: referred, at risk or within normal range. The rows are then written with ORMLite DAOs
 * inside one database transaction. The save order is fixed by finalizeSave: set the workflow
 * action, reserve transaction numbers per table in prepareTxnNumbers, then draw them in saveAll
 * under the same conditions. The current screening, htRecord, the JSON buffers and the save flags
 * are state shared by the load callbacks, the form handlers and the save path.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.LiveData;

import app.screening.CbacFieldKeys;

import time.TimeProvider;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.dialog.AppDialogs;
import app.dialog.SnomedMapper;

import dates.DayCounter;

import app.log.ResponseError;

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

import app.help.PatientLandingFragment;

import individual.utils.ScreeningSorter;

import txn.TxnManager;
import txn.TxnNumbers;

import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.DebouncedClickListener;
import app.util.FollowUpConstants;
import app.util.SupportedCodeList;
import app.util.Validator;

import screening.viewmodel.ScreeningViewModel;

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
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 */

public class HypertensionScreeningFragment extends Fragment {
    private final String currentUserId = AppHelper.getCurrentUser().getId();
    /**
     * Assigned in initDaos, which getView calls before any load or save; every write in saveAll
     * goes through these DAOs inside one transaction.
     */
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> historyDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    /**
     * Every LiveData here is observed with PatientLandingFragment as lifecycle owner, not this
     * fragment, so callbacks follow that fragment's lifecycle.
     */
    LiveData<List<screening>> screeningsLiveData;
    LiveData<List<health_record>> personalHistoryLiveData;
    LiveData<List<health_record>> htRecordsLiveData;
    private individual individual;
    /**
     * personalHistoryRecord holds record type 903 under the General screening type with its data
     * in section "913"; htRecord holds type 501 with section "511". The load callbacks either take
     * the stored record or create a fresh unsaved one.
     */
    private health_record personalHistoryRecord, htRecord;
    /**
     * The screening being shown or edited; onScreeningsLoaded sets it from the loaded list and
     * startNewScreening replaces it with a new unsaved row.
     */
    private screening screening;
    /**
     * Prepared by startNewScreening without a workflow action; saveAll fills it in, writes it, and
     * then reassigns the field to each further history row it writes.
     */
    private screening_history screeningHistory;
    Spinner reasonSpinner;
    private Button rescreenButton, followUpButton, saveButton;
    private EditText dateField, systolicField, diastolicField, pulseField, remarksField, referredToOtherField;
    private TextView nextScreenText, referredToLabel, referredToOtherLabel;
    private RadioGroup existingYesNoGroup, underTreatmentGroup, referralGroup;
    private RadioButton underTreatmentYes, underTreatmentNo, referralYes, referralNo;
    private Spinner referredToSpinner;
    private ImageView placeIcon;
    /**
     * screenedDate comes from the stored screening or the date picker and is copied into every row
     * saveAll writes; eligibleDate is set only when a referral history exists; enrollmentDate
     * comes from the individual in getView.
     */
    private Date screenedDate, eligibleDate, enrollmentDate;
    private final Context context;
    /**
     * Text the info button shows in a toast; onScreeningsLoaded replaces this first-time message
     * according to referral history and workflow stage.
     */
    private String rescreenMessage = MainActivity.getInstance().getResources().getString(R.string.rescreen_first_time);
    /**
     * Tablet status of the workflow action at load time; saveAll writes an extra history row when
     * the saved action's status differs from this one.
     */
    private String workflowStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();
    private ScreeningViewModel viewModel;
    private boolean isNewScreening = false;
    /**
     * Read in getView from SnomedMapper.isEhrEnabled; when true, stored JSON is read through
     * applyCodeMap and form JSON is written through applyTermMap.
     */
    private boolean isEncoded = false;
    /**
     * Non-empty only after a rescreen replaced the loaded screening; saveAll then deactivates the
     * follow-ups tied to that old screening id.
     */
    private String oldScreeningId = "";
    /**
     * personalBpJson is the "913" section of the personal history; healthRecordJson is the loaded
     * "511" section that the new form is compared against; screeningJson and healthDataJson are
     * the whole data objects these sections are put back into; screeningFormJson collects the
     * current form values.
     */
    private JSONObject personalBpJson = new JSONObject();
    private JSONObject healthRecordJson = new JSONObject();
    private JSONObject screeningJson = new JSONObject();
    private JSONObject healthDataJson = new JSONObject();
    private JSONObject screeningFormJson = new JSONObject();
    /**
     * A non-empty reason makes startNewScreening generate the program id with 2 instead of 1.
     */
    private String rescreenReason = "";
    private Boolean screeningChanged = false;
    /**
     * Table names serve as keys for transaction-number reservation in prepareTxnNumbers and
     * drawing in saveAll and scheduleFollowUp.
     */
    String screeningTableName = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTableName = DatabaseTableConfig.extractTableName(health_record.class);
    String historyTableName = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTableName = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Outcomes of the CBAC evaluation in submitScreening, read later by prepareTxnNumbers and
     * saveAll to decide which follow-ups to write.
     */
    boolean referToPhc = false;
    boolean adviseLifestyle = false;
    /**
     * Set by finalizeSave and prepareTxnNumbers and read by saveAll and scheduleFollowUp;
     * saveFollowUp means no active follow-up of the needed type exists yet.
     */
    boolean saveScreening = false;
    boolean saveFollowUp = false;
    boolean saveHealthRecord = false;
    boolean saveHistoryCompleted = false;
    /**
     * Attached to the rescreen dialog's Yes/No group in onRescreenClicked to enable or disable the
     * reason spinner.
     */
    private final RadioGroup.OnCheckedChangeListener referralCheckedListener =
            this::onReasonGroupChanged;

    /**
     * The context is cast to Activity in inflateView, so it must be an Activity or inflation
     * throws ClassCastException.
     */
    HypertensionScreeningFragment(Context context) {
        this.context = context;
    }

    /**
     * The date-picked callback is registered before the picker opens, so a chosen date lands in
     * onDateSelected and updates screenedDate.
     */
    private void pickScreeningDate() {
        DateUtils2.setOnDateSelected(date -> onDateSelected(date));
        if (eligibleDate != null) {
            // Today's date is read from TimeProvider as a dd-MM-yyyy string and parsed back, so
            // the day count uses the provider's date rather than the device clock.
            Date systemDate = DayCounter.parseDate(TimeProvider.currentDate(), "dd-MM-yyyy");
            long diff = DayCounter.daysBetween(eligibleDate, systemDate);
            // Only an eligible date within 90 days is passed to the picker; for example, an
            // eligibleDate 100 days ago gives diff 100, and enrollmentDate is passed instead, as
            // when no eligible date exists.
            if (diff > 90) {
                DateUtils2.showDatePicker(MainActivity.getInstance(), true, dateField, screenedDate, enrollmentDate, new Date());
            } else {
                DateUtils2.showDatePicker(MainActivity.getInstance(), true, dateField, screenedDate, eligibleDate, new Date());
            }
        } else {
            DateUtils2.showDatePicker(MainActivity.getInstance(), true, dateField, screenedDate, enrollmentDate, new Date());
        }
    }

    /**
     * Chooses the screening result and then saves, or stops at a dialog. The form is collected
     * first because every branch ends in finalizeSave, which reads screeningFormJson.
     */
    private void submitScreening() {
        collectFormData();
        // A referral chosen on the form overrides the CBAC check and marks the screening as
        // suspected and referred at once.
        if (referralYes.isChecked()) {
            screening.setAttribute_id(AppHelper.statusCodes.get("Suspected And Referred"));
            finalizeSave();
        } else {
            try {
                // Reads only the data column of this individual's health records with screening
                // type 10, the CBAC records; the first row found is used.
                List<health_record> cbacHealthRecords = healthRecordDao.queryBuilder().selectColumns("data").where()
                        .eq("individual_id", individual.getId())
                        .and().eq("screening_type_id", 10).query();
                if (cbacHealthRecords !=null && cbacHealthRecords.size() > 0) {
                    String cbacDiabetes = "";
                    JSONObject cbackJson = new JSONObject(cbacHealthRecords.get(0).getData());
                    if(isEncoded) {
                        cbackJson = SnomedMapper.applyCodeMap(cbackJson);
                    }
                    // The CBAC data is an object of sections, each a map from rule keys to flags;
                    // only keys flagged 1 whose names do not contain "Count" are considered.
                    for (Iterator<String> it = cbackJson.keys(); it.hasNext(); ) {
                        String cbcJsonKey = it.next();
                        JSONObject cbcJson = cbackJson.getJSONObject(cbcJsonKey);
                        for (Iterator<String> it1 = cbcJson.keys(); it1.hasNext(); ) {
                            String cbcKey = it1.next();
                           if(cbcJson.optInt(cbcKey) == 1 && !cbcKey.contains("Count")) {
                               // General-section hits build a comma-separated list of display
                               // names. A later hypertension hit in another section sees only the
                               // General entries reached earlier in keys() order.
                               if(cbcJsonKey.equals("General")){
                                   cbacDiabetes += " "+AppHelper.ruleDisplayNames.get(cbcKey)+",";
                               } else {
                                   // A probable-risk hit refers when the General list already
                                   // holds "Existing Diabetes" and otherwise only advises
                                   // lifestyle change; a "Hypertension-Refer" hit always refers.
                                   if(cbcKey.contains("Hypertension-ProbAtRisk/ProbRefer")) {
                                       if(cbacDiabetes.contains("Existing Diabetes")){
                                           referToPhc = true;
                                       } else {
                                           adviseLifestyle = true;
                                       }
                                   } else {
                                       if(cbcKey.contains("Hypertension-Refer")){
                                           referToPhc = true;
                                       }
                                   }
                               }
                           }
                        }
                    }
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
            }
            // Being under treatment, or reaching AppHelper.maxScreenCount hypertension screenings,
            // forces the refer path regardless of the CBAC answers.
            if (underTreatmentYes.isChecked() || AppHelper.countRecentScreenings(AppHelper.diseaseCodes.get("Hypertension"), individual.getId()) >= AppHelper.maxScreenCount) {
                referToPhc = true;
            }
            // On the refer path, the dialog's OK button only closes the dialog; nothing is saved
            // on this path and the form stays open.
            if(referToPhc) {
                AlertDialog.Builder refer = new AlertDialog.Builder(MainActivity.getInstance());
                refer.setTitle(MainActivity.getInstance().getString(R.string.refer_patient));
                refer.setMessage(MainActivity.getInstance().getString(R.string.refer_patient_message));
                refer.setPositiveButton(MainActivity.getInstance().getString(R.string.ok), (dialog, id) -> dismissReferDialog(dialog, id));
                refer.create().show();
            } else {
                // Advice-only outcome: the screening is saved as At Risk once the user presses OK
                // in onRecommendationOk.
                if(adviseLifestyle) {
                    AlertDialog.Builder recommendation = new AlertDialog.Builder(MainActivity.getInstance());
                    recommendation.setTitle("Recommendation");
                    recommendation.setMessage("Advice for Lifestyle Modification - (Stop Smoking,Healthy Diet,Physical Activities)");
                    recommendation.setPositiveButton(MainActivity.getInstance().getString(R.string.ok), (dialog, id) -> onRecommendationOk(dialog, id));
                    recommendation.create().show();
                } else {
                    // With no CBAC hit, no treatment and fewer screenings than the limit, the
                    // screening is saved as within normal range.
                    screening.setAttribute_id(AppHelper.statusCodes.get("Within Normal Range"));
                    finalizeSave();
                }
            }
        }
    }

    private static void dismissReferDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Resets the form for a new screening. The JSON buffers are replaced, so no values from the
     * previous screening reach the next collectFormData.
     */
    private void clearForm() {
        screenedDate = null;
        dateField.setText("");
        systolicField.setText("");
        diastolicField.setText("");
        pulseField.setText("");
        referredToOtherField.setText("");
        remarksField.setText("");

        // Position 0 of the referred-to spinner is the empty choice; validateInputs and
        // collectFormData both treat it as nothing selected.
        referredToSpinner.setSelection(0);

        existingYesNoGroup.clearCheck();
        underTreatmentGroup.clearCheck();
        referralGroup.clearCheck();

        healthRecordJson = new JSONObject();
        healthDataJson = new JSONObject();
        screeningFormJson = new JSONObject();
        // Re-enables the inputs and then refills the under-treatment answer from the stored
        // personal history, which can lock the referral radios again.
        enableForm();
        populatePersonalForm();
    }

    /**
     * Locks the form for a loaded screening; the save button reads a disabled systolic field as
     * "nothing to save" and only goes back to the landing screen.
     */
    private void disableForm() {
        dateField.setEnabled(false);
        systolicField.setEnabled(false);
        diastolicField.setEnabled(false);
        pulseField.setEnabled(false);
        referredToLabel.setEnabled(false);
        underTreatmentYes.setEnabled(false);
        underTreatmentNo.setEnabled(false);
        referralYes.setEnabled(false);
        referralNo.setEnabled(false);
        referredToSpinner.setEnabled(false);
        placeIcon.setVisibility(View.GONE);
        referredToOtherLabel.setVisibility(View.GONE);
        referredToOtherField.setVisibility(View.GONE);
        remarksField.setEnabled(false);
    }

    /**
     * Does not re-enable the referred-to spinner or its label; onReferralChanged enables them when
     * Yes is checked.
     */
    private void enableForm() {
        dateField.setEnabled(true);
        systolicField.setEnabled(true);
        diastolicField.setEnabled(true);
        pulseField.setEnabled(true);
        underTreatmentYes.setEnabled(true);
        underTreatmentNo.setEnabled(true);
        referralYes.setEnabled(true);
        referralNo.setEnabled(true);
        remarksField.setEnabled(true);
    }

    /**
     * Writes one follow-up row only when prepareTxnNumbers set saveFollowUp, which means no active
     * follow-up of the needed type exists. Its transaction number was reserved there.
     */
    private void scheduleFollowUp(int resultCode) {
        follow_up followUp = new follow_up();
        Calendar followUpCalendar = new GregorianCalendar();
        followUpCalendar.setTime(screenedDate);
        if(saveFollowUp) {
            // Result code 1 gives an S follow-up due 30 days after the screened date; any other
            // code, such as the 3 passed for lifestyle advice, gives an R follow-up due after 180
            // days. For example, day D gives a due date of D+30 or D+180.
            if (resultCode == 1) {
                followUp.setType(FollowUpConstants.FollowUpType.S.toString());
                followUp.setReason("Suspected And Referred");
                followUpCalendar.add(Calendar.DATE, 30);
            } else {
                followUp.setType(FollowUpConstants.FollowUpType.R.toString());
                followUp.setReason("At Risk");
                followUpCalendar.add(Calendar.DATE, 180);
            }
            // Drawn from the follow-up count that prepareTxnNumbers reserved; the count includes
            // this row only when saveFollowUp is set.
            TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
            followUp.setId(UUID.randomUUID().toString());
            followUp.setIndividual_id(individual);
            followUp.setScreening_id(screening);
            // The disease type is stored as the decimal string of the Hypertension code.
            followUp.setDisease_type("" + AppHelper.diseaseCodes.get("Hypertension"));
            followUp.setCreated_user(AppHelper.getCurrentUser().getId());
            followUp.setCreated_time(new Date());
            followUp.setTxn_time(new Date());
            followUp.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            followUp.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            followUp.setSubcenter_id(AppHelper.getSubcenter());
            followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
            followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());
            followUp.setCompleted(false);
            followUp.setActive(true);
            followUp.setFrom_level(FacilityType.SUBCENTER.getId());
            followUp.setFrom_user(AppHelper.getCurrentUser().getId());
            followUp.setTo_level(FacilityType.SUBCENTER.getId());
            // The due date is stored as a yyyy-MM-dd string in the English locale, independent of
            // the device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            followUp.setDue_date(df.format(followUpCalendar.getTime()));
            followUpDao.createOrUpdate(followUp);
        }
    }

    /**
     * Loads the individual's health records for the personal-history section;
     * onPersonalHistoryLoaded uses the first record or creates a new one.
     */
    private void observePersonalHistory(ScreeningViewModel viewModel) {
        personalHistoryLiveData = viewModel.loadIndividualHealthRecords(individual);
        personalHistoryLiveData.observe(PatientLandingFragment.getInstance(), this::onPersonalHistoryLoaded);
    }

    /**
     * Reads the current individual from PatientLandingFragment; getView runs this before anything
     * that needs individual or a DAO.
     */
    private void initDaos() {
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        healthRecordDao = MainActivity.getInstance().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        screeningDao = MainActivity.getInstance().getDatabaseHelper().getScreeningRuntimeDao();
        historyDao = MainActivity.getInstance().getDatabaseHelper().getScreeningHistoryRuntimeDao();
        followUpDao = MainActivity.getInstance().getDatabaseHelper().getFollowupRuntimeDao();
    }

    /**
     * Checks every field before returning, so all invalid fields get the error background at once
     * rather than only the first one.
     */
    private boolean validateInputs() {
        boolean validateStatus = true;
        if (TextUtils.isEmpty(dateField.getText())) {
            dateField.setBackgroundResource(R.drawable.textfield_selector_error);
            validateStatus = false;
        }
        if (TextUtils.isEmpty(systolicField.getText())) {
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            validateStatus = false;
        } else if (!Validator.isInRange(30, 300, Integer.valueOf(systolicField.getText().toString()))) {
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            validateStatus = false;
        }
        if (TextUtils.isEmpty(diastolicField.getText())) {
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            validateStatus = false;
        } else if (!Validator.isInRange(30, 300, Integer.valueOf(diastolicField.getText().toString()))) {
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            validateStatus = false;
        }
        // Also rejects diastolic above systolic: 120 diastolic with 80 systolic is marked as an
        // error even though both values are in range.
        if (!diastolicField.getText().toString().isEmpty() && !systolicField.getText().toString().isEmpty() && Integer.parseInt(diastolicField.getText().toString()) > Integer.parseInt(systolicField.getText().toString())) {
            diastolicField.setError(MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getString(R.string.hyper_tension_dystolic) + " " + MainActivity.getInstance().getString(R.string.cannot_be_more) + " " + MainActivity.getInstance().getString(R.string.hyper_tension_systolic));
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            validateStatus = false;
        }
        if (!pulseField.getText().toString().isEmpty()) {
            if (!Validator.isInRange(40, 215, Integer.valueOf(pulseField.getText().toString()))) {
                pulseField.setBackgroundResource(R.drawable.textfield_selector_error);
                validateStatus = false;
            }
        }

        // With referral Yes, a referred-to choice is mandatory. The toast is shown again on each
        // timer tick and at finish over two seconds, so it stays on screen longer than
        // LENGTH_SHORT alone.
        if (referralYes.isChecked()) {
            if (referredToSpinner.getSelectedItemPosition() == 0) {
                final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getString(R.string.referred_to) + " " + MainActivity.getInstance().getString(R.string.is_required), Toast.LENGTH_SHORT);
                toast.show();
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.show();
                    }
                }.start();
                referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
                validateStatus = false;
            }
        }
        return validateStatus;
    }

    /**
     * Clears a previous error background on the date field once a date is chosen.
     */
    private void onDateSelected(Date date) {
        screenedDate = date;
        dateField.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * Saves the advice-only outcome with the At Risk status after the recommendation dialog is
     * confirmed.
     */
    private void onRecommendationOk(DialogInterface dialog, int id) {
        dialog.cancel();
        screening.setAttribute_id(AppHelper.statusCodes.get("At Risk"));
        finalizeSave();
    }

    /**
     * Reads the value from the LiveData rather than the argument; the first record is used when
     * present, otherwise a new General record of type 903 is prepared and saved only if saveAll
     * writes it.
     */
    private void onPersonalHistoryLoaded(List<health_record> health_records) {
        if (personalHistoryLiveData.getValue() != null && personalHistoryLiveData.getValue().size() > 0) {
            personalHistoryRecord = personalHistoryLiveData.getValue().get(0);
            populatePersonalForm();
        } else {
            personalHistoryRecord = new health_record();
            personalHistoryRecord.setId(UUID.randomUUID().toString());
            personalHistoryRecord.setIndividual_id(individual);
            personalHistoryRecord.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
            personalHistoryRecord.setHealth_record_type_id(903);
            personalHistoryRecord.setCreated_user(AppHelper.getCurrentUser().getId());
            personalHistoryRecord.setCreated_time(new Date());
        }
    }

    /**
     * An existing blood-pressure record is shown and locked by populateHtForm; otherwise a new
     * type-501 record is prepared and the referral answer is preset from the screening's workflow
     * stage.
     */
    private void onHtRecordLoaded(List<health_record> health_records) {
        if (htRecordsLiveData.getValue() != null && htRecordsLiveData.getValue().size() > 0) {
            htRecord = htRecordsLiveData.getValue().get(0);
            populateHtForm();
        } else {
            htRecord = new health_record();
            htRecord.setIndividual_id(individual);
            htRecord.setId(UUID.randomUUID().toString());
            htRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
            htRecord.setHealth_record_type_id(501);
            htRecord.setCreated_user(AppHelper.getCurrentUser().getId());
            htRecord.setCreated_time(new Date());
            // Referral is preset to Yes when the screening's workflow action id is at or past SHC
            // Examination Initiated. The ids are compared as parsed integers.
            referralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()));
            if (referralYes.isChecked()) {
                // The referred-to choice follows the action id: below 3301 selects position 1,
                // below 3401 position 2, otherwise position 3. For example, 3350 selects 2. The
                // referral controls are then locked.
                if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3301){
                    referredToSpinner.setSelection(1);
                } else if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3401) {
                    referredToSpinner.setSelection(2);
                } else {
                    referredToSpinner.setSelection(3);
                }
                referralYes.setEnabled(false);
                referralNo.setEnabled(false);
                referredToSpinner.setEnabled(false);
                placeIcon.setVisibility(View.GONE);
                referredToOtherLabel.setVisibility(View.GONE);
                referredToOtherField.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Sorts the loaded list in place with ScreeningSorter and treats the first entry as the
     * current screening; an empty or missing list starts a new screening instead.
     */
    private void onScreeningsLoaded(List<screening> screenings) {
        if (screeningsLiveData.getValue() != null && screeningsLiveData.getValue().size() > 0) {
            screeningsLiveData.getValue().sort(ScreeningSorter.getComparator());
            screening = screeningsLiveData.getValue().get(0);
            workflowStatus = this.screening.getWorkflow_action_id().getTablet_status();
            // The blood-pressure record is loaded per screening, so it is requested only after the
            // current screening is known.
            htRecordsLiveData = viewModel.loadHealthRecordsForScreening(individual, screening, AppHelper.diseaseCodes.get("Hypertension"));
            htRecordsLiveData.observe(PatientLandingFragment.getInstance(), this::onHtRecordLoaded);

            screenedDate = screening.getScreened_date();
            // A screening that already has a date shows it and locks the date field, so the
            // screened date of a stored screening is not edited here.
            if (screenedDate != null) {
                dateField.setText(new SimpleDateFormat("dd-MM-yyyy").format(screenedDate));
                dateField.setEnabled(false);
            }
            AppHelper.showScreeningStatus(screening);
            try {
                // With a referral history, eligibility is computed from the screened date;
                // workflow ids in SupportedCodeList show the under-treatment message, and others
                // enable rescreening once shouldRescreen allows it.
                if (AppHelper.hasReferralHistory(screening.getIndividual_id().getId(), screening.getScreening_type_id())) {
                    eligibleDate = DayCounter.getEligibleDate(screening.getScreened_date());
                    rescreenMessage = String.format("%s %s", context.getResources().getString(R.string.next_rescreen_eligible_date), DayCounter.formatEligibleDate(screening.getScreened_date()));
                    if (SupportedCodeList.INSTANCE.getCodes().contains(screening.getWorkflow_action_id().getId())) {
                        rescreenMessage = String.format("%s", context.getResources().getString(R.string.rescreen_under_treatment_message));
                    } else {
                        if (AppHelper.shouldRescreen(screening, 1)) {
                            rescreenButton.setEnabled(true);
                            rescreenMessage = String.format("%s %s", context.getResources().getString(R.string.rescreen_due), DayCounter.formatDueDate(screening.getScreened_date()));
                        }
                    }
                } else {
                    rescreenMessage = MainActivity.getInstance().getResources().getString(R.string.rescreen_first_time);
                }
            } catch (SQLException throwables) {
                throw new RuntimeException(throwables);
            } catch (ParseException e) {
                new ResponseError("Parse Exception", e);
            }

            // Screenings at or past the SHC Examination Initiated stage first show the portal
            // notice; its OK then opens the follow-up dialog, which other screenings get directly.
            if (Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
                AlertDialog.Builder refer = new AlertDialog.Builder(MainActivity.getInstance());
                refer.setMessage(MainActivity.getInstance().getString(R.string.portal_screened_message));
                refer.setPositiveButton(MainActivity.getInstance().getString(R.string.ok), (dialog, id) -> onPortalOk(dialog, id));
                refer.create().show();
            } else {
                NcdScreeningFragment.getInstance().showFollowupDialog();
            }
            // The follow-up button stays visible only for completed screenings.
            if (!AppHelper.isScreeningCompleted(screening.getId())) {
                followUpButton.setVisibility(View.GONE);
            }
        } else {
            startNewScreening();
        }
    }

    /**
     * Static because it uses only the NcdScreeningFragment instance.
     */
    private static void onPortalOk(DialogInterface dialog, int id) {
        dialog.cancel();
        NcdScreeningFragment.getInstance().showFollowupDialog();
    }

    /**
     * Before the SHC stage, under treatment Yes forces referral Yes and locks it; unchecking
     * clears the referral answer and unlocks it. At or past that stage, the referral radios stay
     * locked either way.
     */
    private void onUnderTreatmentChanged(CompoundButton buttonView, boolean isChecked) {
        if (screening != null && Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            setReferralEnabled(false);
        } else {
            if (isChecked) {
                referralYes.setChecked(true);
                setReferralEnabled(false);
            } else {
                referralGroup.clearCheck();
                setReferralEnabled(true);
            }
        }
    }

    /**
     * Unchecking referral resets the spinner to the empty position 0, so collectFormData then
     * stores no refTo value.
     */
    private void onReferralChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            referredToSpinner.setEnabled(true);
            referredToLabel.setEnabled(true);
        } else {
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable. A touch released at or beyond
     * the field's right edge minus that drawable's width starts speech input with request code
     * 1001.
     */
    private boolean onRemarksTouch(View view, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (remarksField.getRight() - remarksField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                AppHelper.startSpeechRecognition(1001, context.getString(R.string.remarks), MainActivity.getInstance());
                return true;
            }
        }
        return false;
    }

    /**
     * Both radios unchecked shows a prompt and keeps the dialog open, No only closes it, and Yes
     * starts a repeat screening carrying the selected reason.
     */
    private void onRescreenReasonSubmit(RadioButton yesButton, RadioButton noButton, Dialog dialog, View v) {
        if (!yesButton.isChecked() && !noButton.isChecked()) {
            Toast.makeText(MainActivity.getInstance(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
        } else {
            if (noButton.isChecked()) {
                dialog.dismiss();
            } else {
                // The reason is stored before startNewScreening, because that method reads
                // rescreenReason to choose program id variant 2.
                rescreenReason = reasonSpinner.getSelectedItem().toString();
                nextScreenText.setText(MainActivity.getInstance().getResources().getString(R.string.rescreen_message));
                // Remembers the replaced screening so saveAll can deactivate its follow-ups.
                oldScreeningId = screening.getId();
                startNewScreening();
                // After startNewScreening, whose clearForm replaces screeningFormJson.
                try {
                    screeningFormJson.put("rescreen_reason", rescreenReason);
                } catch (JSONException err) {
                    Log.e("rescreen_reason", err.getMessage());
                }
                dialog.dismiss();
            }
        }
    }

    /**
     * Requires both CBAC and personal exam records. The CBAC age comes from the current date
     * stored in its "911" section, or from the record's creation time when that key is missing.
     */
    private void onRescreenClicked(View v) {
        try {
            Date currentDate = new Date();
            List<health_record> cbacHealthRecord
                    = NcdScreeningFragment.getInstance().getCbacRecords();
            List<health_record> pHistoryRecord = NcdScreeningFragment.getInstance().getPersonalExamRecords();
            if (cbacHealthRecord != null && cbacHealthRecord.size() > 0) {
                if (pHistoryRecord != null && pHistoryRecord.size() > 0) {
                    JSONObject cbacObject = new JSONObject(cbacHealthRecord.get(0).getData()).getJSONObject("911");
                    long diff;
                    if (cbacObject.has(CbacFieldKeys.cbacCurDate)) {
                        diff = currentDate.getTime() - new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(cbacObject.optString(CbacFieldKeys.cbacCurDate)).getTime();
                    } else {
                        diff = currentDate.getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(cbacHealthRecord.get(0).getCreated_time()).getTime();
                    }
                    // A CBAC 182 or more days old asks for a new CBAC first. Otherwise a screening
                    // under 182 days old asks for a reason; for example, a CBAC 30 days old and a
                    // screening 200 days old start a new screening without the dialog.
                    long diffScreenedDate = currentDate.getTime() - screening.getScreened_date().getTime();
                    if (TimeUnit.MILLISECONDS.toDays(diff) >= 182) {
                        showCbacPending();
                    } else {
                        if ((TimeUnit.MILLISECONDS.toDays(diffScreenedDate)) < 182) {
                            //re_screen_confirmation_dialog
                            Dialog rescreenReasonDialog = new Dialog(MainActivity.getInstance());
                            rescreenReasonDialog.setContentView(R.layout.dialog_re_screen_reason);
                            rescreenReasonDialog.setTitle(R.string.lbl_confirm_re_screening);
                            rescreenReasonDialog.setCancelable(true);
                            Objects.requireNonNull(rescreenReasonDialog.getWindow()).setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            RadioGroup rescreenReasonGroup = rescreenReasonDialog.findViewById(R.id.rg_rescreening_reason);
                            // The reason spinner starts disabled; the group listener enables it
                            // only when Yes is chosen.
                            rescreenReasonGroup.setOnCheckedChangeListener(referralCheckedListener);
                            RadioButton noButton = rescreenReasonDialog.findViewById(R.id.rb_re_screening_reason_no);
                            RadioButton yesButton = rescreenReasonDialog.findViewById(R.id.rb_re_screening_reason_yes);
                            reasonSpinner = rescreenReasonDialog.findViewById(R.id.sp_re_screen_reason);
                            reasonSpinner.setEnabled(false);
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.rescreenReason));
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            reasonSpinner.setAdapter(arrayAdapter);
                            rescreenReasonDialog.show();

                            Button submitButton = rescreenReasonDialog.findViewById(R.id.btn_re_screen_reason_submit);
                            // Both buttons are wired after show(); the submit handler receives the
                            // dialog's own radios and the dialog so it can dismiss it.
                            submitButton.setOnClickListener(v1 -> onRescreenReasonSubmit(yesButton, noButton, rescreenReasonDialog, v1));
                            Button cancelButton = rescreenReasonDialog.findViewById(R.id.btn_re_screen_reason_cancel);
                            cancelButton.setOnClickListener(v12 -> dismissDialog(rescreenReasonDialog, v12));
                        } else {
                            // A screening 182 or more days old is replaced directly, with no
                            // reason recorded.
                            nextScreenText.setText(MainActivity.getInstance().getResources().getString(R.string.rescreen_message));
                            oldScreeningId = screening.getId();
                            startNewScreening();
                        }
                    }
                } else {
                    AppHelper.showRescreenExamDialog();
                }
            } else {
                showCbacPending();
            }
        } catch (ParseException | JSONException e) {
            Log.e("Rescreening Error", e.getMessage());
        }
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Shows whatever message onScreeningsLoaded last set, or the first-time message if no
     * screening loaded.
     */
    private void showRescreenInfo(View v) {
        Toast.makeText(MainActivity.getInstance(), rescreenMessage, Toast.LENGTH_LONG).show();
    }

    private void openDatePicker(View v) {
        pickScreeningDate();
    }

    /**
     * Requests a priority follow-up for this individual under the Hypertension disease code.
     */
    private void openFollowUp(View v) {
        AppHelper.sendPriorityFollowUp(MainActivity.getInstance(), individual.getId(), AppHelper.diseaseCodes.get("Hypertension"));
    }

    /**
     * Static: it only refreshes the landing view of NcdScreeningFragment.
     */
    private static void goBack(View v) {
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    /**
     * Each time Yes is chosen, a new sync listener is attached to the current reasonSpinner.
     */
    private void onReasonGroupChanged(RadioGroup radioGroup, int i) {
        switch (i) {
            case R.id.rb_re_screening_reason_no:
                reasonSpinner.setEnabled(false);
                break;
            case R.id.rb_re_screening_reason_yes:
                reasonSpinner.setEnabled(true);
                reasonSpinner.setOnItemSelectedListener(new ReasonSpinnerSyncListener(this));
                break;
        }
    }

    /**
     * An empty result does nothing; a result equal to the ok string opens step 1 of the screening
     * flow; any other result starts a repeat screening of the current one.
     */
    private void onCbacResult(String result) {
        if (!result.isEmpty()) {
            if (result.equalsIgnoreCase(MainActivity.getInstance().getApplicationContext().getResources().getString(R.string.ok))) {
                try {
                    NcdScreeningFragment.getInstance().navigateToStep(1);
                } catch (SQLException throwables) {
                    throw new RuntimeException(throwables);
                }
            } else {
                nextScreenText.setText(MainActivity.getInstance().getResources().getString(R.string.rescreen_message));
                oldScreeningId = screening.getId();
                startNewScreening();
            }
        }
    }

    /**
     * Both button labels and onCbacResult as the callback go to a shared confirm dialog helper.
     */
    private void showCbacPending() {
        AppDialogs app = new AppDialogs();
        app.showConfirmDialog(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.cbac_pending_message), MainActivity.getInstance().getResources().getString(R.string.yes), MainActivity.getInstance().getResources().getString(R.string.no), this::onCbacResult);
    }

    /**
     * The referral confirmation's Yes continues into the normal submit path.
     */
    private void onReferConfirmed(DialogInterface dialog, int id) {
        dialog.cancel();
        submitScreening();
    }

    /**
     * Finds every view, attaches listeners and sets the initial state; getView calls it before
     * registering the LiveData observers whose callbacks fill these views.
     */
    public void bindViews(View contentView) {
        nextScreenText = contentView.findViewById(R.id.hypertension_next_screen);
        rescreenButton = contentView.findViewById(R.id.hypertension_rescreening);
        rescreenButton.setOnClickListener(view -> onRescreenClicked(view));
        ImageButton rescreenInfo = contentView.findViewById(R.id.hypertension_rescreen_info);
        rescreenInfo.setOnClickListener(view -> showRescreenInfo(view));
        dateField = contentView.findViewById(R.id.hypertension_date_value);
        // Not focusable, so the date can be entered only through the picker opened on click.
        dateField.setFocusable(false);
        dateField.setOnClickListener(view -> openDatePicker(view));
        systolicField = contentView.findViewById(R.id.hypertension_systolic_value);
        systolicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Range errors mark the background, and in-range values are coloured: systolic is
            // black only from 91 to 139, so 140 shows red.
            @Override
            public void afterTextChanged(Editable editable) {
                if (systolicField.getText().toString().isEmpty()) {
                    systolicField.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Integer inputSystolicValue = Integer.valueOf(systolicField.getText().toString());
                    if (!Validator.isInRange(30, 300, inputSystolicValue)) {
                        systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
                    } else {
                        systolicField.setBackgroundResource(R.drawable.textfield_selector);
                        if (inputSystolicValue > 90 && inputSystolicValue < 140) {
                            systolicField.setTextColor(Color.BLACK);
                        } else {
                            systolicField.setTextColor(Color.RED);
                        }
                    }
                }
            }
        });
        diastolicField = contentView.findViewById(R.id.hypertension_diastolic_value);
        diastolicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (diastolicField.getText().toString().isEmpty()) {
                    diastolicField.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Integer inputDiastolicValue = Integer.valueOf(diastolicField.getText().toString());
                    if (!Validator.isInRange(30, 300, inputDiastolicValue)) {
                        diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
                    } else {
                        diastolicField.setBackgroundResource(R.drawable.textfield_selector);
                        // Diastolic is black only from 61 to 89; for example, 90 shows red and 29
                        // shows the error background.
                        if (inputDiastolicValue > 60 && inputDiastolicValue < 90) {
                            diastolicField.setTextColor(Color.BLACK);
                        } else {
                            diastolicField.setTextColor(Color.RED);
                        }
                    }
                }
            }
        });
        pulseField = contentView.findViewById(R.id.hypertension_pulse_rate_value);
        pulseField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (pulseField.getText().toString().isEmpty()) {
                    pulseField.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Integer inputPulseValue = Integer.valueOf(pulseField.getText().toString());
                    // The pulse gets only a range check against 40 to 215, with no colouring.
                    if (!Validator.isInRange(40, 215, inputPulseValue)) {
                        pulseField.setBackgroundResource(R.drawable.textfield_selector_error);
                    } else {
                        pulseField.setBackgroundResource(R.drawable.textfield_selector);
                    }
                }
            }
        });
        existingYesNoGroup = contentView.findViewById(R.id.hypertension_existing_yes_no);
        referredToLabel = contentView.findViewById(R.id.hypertension_referred_to);
        underTreatmentGroup = contentView.findViewById(R.id.hypertension_under_treatment_yes_no);
        underTreatmentYes = contentView.findViewById(R.id.hypertension_under_treatment_yes);
        underTreatmentNo = contentView.findViewById(R.id.hypertension_under_treatment_no);
        referralGroup = contentView.findViewById(R.id.hypertension_referral_yes_no);
        referralYes = contentView.findViewById(R.id.hypertension_referral_yes);
        referralNo = contentView.findViewById(R.id.hypertension_referral_no);
        referredToSpinner = contentView.findViewById(R.id.hypertension_referred_to_value);
        // Entries come from referred_to_options; collectFormData maps the same positions into
        // referred_to_options_key to store a key.
        ArrayAdapter<CharSequence> referredToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        // Disabled until referral Yes is checked.
        referredToSpinner.setEnabled(false);
        placeIcon = contentView.findViewById(R.id.iv_place);
        referredToOtherLabel = contentView.findViewById(R.id.hypertension_referred_to_other);
        referredToOtherField = contentView.findViewById(R.id.hypertension_referred_to_other_value);
        remarksField = contentView.findViewById(R.id.hypertension_remarks_value);

        followUpButton = contentView.findViewById(R.id.hypertension_followup);
        followUpButton.setOnClickListener(view -> openFollowUp(view));

        Button back = contentView.findViewById(R.id.hypertension_back);
        back.setOnClickListener(view -> goBack(view));

        saveButton = contentView.findViewById(R.id.hypertension_save);
        // DebouncedClickListener separates a single click from a double click, and only a single
        // click can save.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A disabled systolic field means the form shows a stored, locked screening, so
                // save only returns to the landing screen.
                if (!systolicField.isEnabled()) {
                    NcdScreeningFragment.getInstance().refreshLanding();
                } else if (validateInputs()) {
                    confirmSave();
                } else {
                    Toast.makeText(context, MainActivity.getInstance().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });

        // These listeners also fire on programmatic setChecked calls, for example from
        // populatePersonalForm and onHtRecordLoaded.
        underTreatmentYes.setOnCheckedChangeListener((buttonView, isChecked) -> onUnderTreatmentChanged(buttonView, isChecked));
        referralYes.setOnCheckedChangeListener((buttonView, isChecked) -> onReferralChanged(buttonView, isChecked));

        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the Other entry reveals the free-text field and its icon; any other
                // choice clears the text and hides both.
                if (String.valueOf(referredToSpinner.getSelectedItem()).equalsIgnoreCase(MainActivity.getInstance().getString(R.string.other))) {
                    placeIcon.setVisibility(View.VISIBLE);
                    referredToOtherLabel.setVisibility(View.VISIBLE);
                    referredToOtherField.setVisibility(View.VISIBLE);
                } else {
                    referredToOtherField.setText("");
                    placeIcon.setVisibility(View.GONE);
                    referredToOtherLabel.setVisibility(View.GONE);
                    referredToOtherField.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        referredToOtherField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing clears the error background on the Other field.
                referredToOtherField.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        // The touch handler returns true only for taps on the right-hand drawable, consuming them;
        // other touches pass through to normal editing.
        remarksField.setOnTouchListener((view, event) -> onRemarksTouch(view, event));
    }

    /**
     * Counts active follow-ups of the given type for this individual and the Hypertension disease;
     * a query error is printed and reported as none.
     */
    public boolean hasActiveFollowUp(String followUpType) {
        try {
            long cnt = followUpDao.queryBuilder().where()
                    .eq("individual_id", individual.getId())
                    .and().eq("active", true)
                    .and().eq("type", followUpType)
                    .and().eq("disease_type_id", AppHelper.diseaseCodes.get("Hypertension")).countOf();
            if (cnt > 0) {
                return true;
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a new view on each call. The order matters: isEncoded before any form fill, DAOs and
     * individual before the ViewModel loads, and views bound before the observers can call back
     * into them.
     */
    @Override
    public View getView() {
        isEncoded = SnomedMapper.isEhrEnabled();
        View contentView = inflateView();
        initDaos();
        initViewModel();
        enrollmentDate = DayCounter.toDate(individual.getEnrollment_date());
        bindViews(contentView);
        observePersonalHistory(viewModel);
        // The screenings are loaded last; onScreeningsLoaded can start a new screening, which
        // relies on the bound views and the DAOs.
        screeningsLiveData = screeningsLiveDataFor(viewModel, individual, AppHelper.diseaseCodes.get("Hypertension"));
        screeningsLiveData.observe(PatientLandingFragment.getInstance(), this::onScreeningsLoaded);
        saveButton.setText(MainActivity.getInstance().getString(R.string.save_finsih_button));
        Log.i("getView", "getView: wf action id: " + screening.getWorkflow_action_id().getId());
        // Workflow ids in SupportedCodeList fix the under-treatment answer to Yes and lock it.
        if (SupportedCodeList.INSTANCE.getCodes().contains(screening.getWorkflow_action_id().getId())) {
            underTreatmentYes.setChecked(true);
            underTreatmentYes.setEnabled(false);
            underTreatmentNo.setEnabled(false);
        }
        // At or past the SHC Examination Initiated stage, the referral radios are locked.
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            setReferralEnabled(false);
        }
        return contentView;
    }

    /**
     * Loads this individual's screenings of the given screening type code.
     */
    private LiveData<List<screening>> screeningsLiveDataFor(ScreeningViewModel viewModel, individual individual, Integer sctId) {
        return viewModel.loadIndividualScreenings(individual, sctId);
    }

    /**
     * Changes only the two referral radios, not the spinner or its label.
     */
    private void setReferralEnabled(boolean enabled) {
        referralYes.setEnabled(enabled);
        referralNo.setEnabled(enabled);
    }

    /**
     * Inflated with a null parent, so no parent layout parameters apply to the root.
     */
    private View inflateView() {
        return ((Activity) context).getLayoutInflater().inflate(R.layout.hypertension, null);
    }

    /**
     * Scoped to PatientLandingFragment, so the ViewModel is shared with that fragment.
     */
    private void initViewModel() {
        viewModel = ViewModelProviders.of(PatientLandingFragment.getInstance()).get(ScreeningViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the screening, health records, screening history and follow-ups
     * using the transaction numbers reserved in prepareTxnNumbers.
     */
    private Void saveAll(Long startTime) {
        // Runs inside callInTransaction. Each block draws transaction numbers from the counts that
        // prepareTxnNumbers reserved under the same flags and conditions.
        if (saveScreening) {
            // The screening row is written only below the SHC stage; its screened and form dates
            // both take screenedDate.
            TxnNumbers scrTxnNums = TxnManager.getInstance().nextTxnNumbers(screeningTableName, 0, individual.getId());
            screening.setLat_long(MainActivity.getInstance().getLocationString());
            screening.setSubcenter_id(AppHelper.getSubcenter());
            screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screening.setTxn_time(new Date());
            screening.setGlobal_txn_num(scrTxnNums.getGlobalTxnNum());
            screening.setIndv_txn_num(scrTxnNums.getIndvTxnNum());
            screening.setScreened_date(screenedDate);
            screening.setForm_date(screenedDate);
            screeningDao.createOrUpdate(screening);
            Log.i("Save Time", "Save Screening--->" + (System.currentTimeMillis() - startTime));
        }

        // Set only when the form differs from the stored "511" section. The personal history is
        // written too when either under-treatment radio is checked.
        if (saveHealthRecord) {
            TxnNumbers htrTxnNums = TxnManager.getInstance().nextTxnNumbers(healthRecordTableName, 0, individual.getId());
            htRecord.setScreening_id(screening);
            htRecord.setData(healthDataJson.toString());
            htRecord.setTxn_time(new Date());
            htRecord.setGlobal_txn_num(htrTxnNums.getGlobalTxnNum());
            htRecord.setIndv_txn_num(htrTxnNums.getIndvTxnNum());
            htRecord.setLat_long(MainActivity.getInstance().getLocationString());
            htRecord.setSubcenter_id(AppHelper.getSubcenter());
            htRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            htRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(htRecord);
            Log.i("Save Time", "Save HT Health Data--->" + (System.currentTimeMillis() - startTime));

            // personalHistoryRecord holds screeningJson, into which finalizeSave already put the
            // updated "913" section.
            if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked()) {
                TxnNumbers phrTxnNums = TxnManager.getInstance().nextTxnNumbers(healthRecordTableName, 0, individual.getId());
                personalHistoryRecord.setData(screeningJson.toString());
                personalHistoryRecord.setTxn_time(new Date());
                personalHistoryRecord.setGlobal_txn_num(phrTxnNums.getGlobalTxnNum());
                personalHistoryRecord.setIndv_txn_num(phrTxnNums.getIndvTxnNum());
                personalHistoryRecord.setLat_long(MainActivity.getInstance().getLocationString());
                personalHistoryRecord.setSubcenter_id(AppHelper.getSubcenter());
                personalHistoryRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                personalHistoryRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                healthRecordDao.createOrUpdate(personalHistoryRecord);
                Log.i("Save Time", "Save PH Health Data--->" + (System.currentTimeMillis() - startTime));
            }

        }
        // A new screening writes two history rows: the Screening Initiated row prepared in
        // startNewScreening, then a new Screening Completed row.
        if (isNewScreening) {
            TxnNumbers historyTxnNums = TxnManager.getInstance().nextTxnNumbers(historyTableName, 0, individual.getId());
            // Cleared here, so a second save of the same screening takes the existing-screening
            // path.
            isNewScreening = false;
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screenedDate);
            screeningHistory.setForm_date(screenedDate);
            screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
            screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(historyTxnNums.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(historyTxnNums.getIndvTxnNum());
            historyDao.createOrUpdate(screeningHistory);

            // Drawn from the same history reservation of two that prepareTxnNumbers made for a new
            // screening.
            TxnNumbers historyCompletedTxnNums = TxnManager.getInstance().nextTxnNumbers(historyTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
            screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
            screeningHistory.setIndividual_id(individual);
            screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
            screeningHistory.setCreated_time(new Date());
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screenedDate);
            screeningHistory.setForm_date(screenedDate);
            screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(historyCompletedTxnNums.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(historyCompletedTxnNums.getIndvTxnNum());
            historyDao.createOrUpdate(screeningHistory);

            Log.i("Save Time", "Save First Time History--->" + (System.currentTimeMillis() - startTime));
        } else {
            // An existing screening that is not yet completed gets one Screening Completed history
            // row.
            if(saveHistoryCompleted) {
                TxnNumbers historyCompletedTxnNums = TxnManager.getInstance().nextTxnNumbers(historyTableName, 0, individual.getId());
                screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID().toString());
                screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
                screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
                screeningHistory.setIndividual_id(individual);
                screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
                screeningHistory.setCreated_time(new Date());
                screeningHistory.setScreening_id(screening);
                screeningHistory.setScreened_date(screenedDate);
                screeningHistory.setForm_date(screenedDate);
                screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
                screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
                screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
                screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
                screeningHistory.setTxn_time(new Date());
                screeningHistory.setGlobal_txn_num(historyCompletedTxnNums.getGlobalTxnNum());
                screeningHistory.setIndv_txn_num(historyCompletedTxnNums.getIndvTxnNum());
                historyDao.createOrUpdate(screeningHistory);
                Log.i("Save Time", "Save Screening History Completed--->" + (System.currentTimeMillis() - startTime));
            }
        }
        // The workflow change also gets its own history row when its tablet status differs from
        // the status at load and is not the completed one. For example, an action loaded as
        // Initiated and saved as PHC Referred writes one.
        if (!(workflowStatus.equals(screening.getWorkflow_action_id().getTablet_status())) && !(screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status()))) {
            TxnNumbers historyTxnNums = TxnManager.getInstance().nextTxnNumbers(historyTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
            screeningHistory.setWorkflow_action_id(screening.getWorkflow_action_id());
            screeningHistory.setIndividual_id(individual);
            screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
            screeningHistory.setCreated_time(new Date());
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screenedDate);
            screeningHistory.setForm_date(screenedDate);
            screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(historyTxnNums.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(historyTxnNums.getIndvTxnNum());
            historyDao.createOrUpdate(screeningHistory);
            Log.i("Save Time", "Save Screening History--->" + (System.currentTimeMillis() - startTime));
        }

        // After a rescreen, the old screening's follow-ups are deactivated.
        if (!oldScreeningId.isEmpty()) {
            AppHelper.deactivateFollowUps(oldScreeningId);
            Log.i("Save Time", "Inactive All WP For Old Screening--->" + (System.currentTimeMillis() - startTime));
        }

        if (referralYes.isChecked()) {
            // A screening at or after the SHC Examination Initiated stage writes no R completion
            // and no new S follow-up.
            if(saveScreening) {
                // Below the SHC stage, the open R follow-up is updated with status value 1, logged
                // as completed, and scheduleFollowUp adds an S follow-up when none is active.
                TxnNumbers followUpTxnNums = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
                AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.R.toString(), AppHelper.diseaseCodes.get("Hypertension"), followUpTxnNums.getGlobalTxnNum(), followUpTxnNums.getIndvTxnNum(), 1);
                Log.i("Save Time", "Completed R--->" + (System.currentTimeMillis() - startTime));

                scheduleFollowUp(1);
                Log.i("Save Time", "Save S--->" + (System.currentTimeMillis() - startTime));
            }
        } else {
            // Lifestyle advice adds an R follow-up when none is active; otherwise the open R
            // follow-up is updated as completed.
            if (adviseLifestyle) {
                scheduleFollowUp(3);
                Log.i("Save Time", "Save R--->" + (System.currentTimeMillis() - startTime));
            } else {
                TxnNumbers followUpTxnNums = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
                AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.R.toString(), AppHelper.diseaseCodes.get("Hypertension"), followUpTxnNums.getGlobalTxnNum(), followUpTxnNums.getIndvTxnNum(), 1);
                Log.i("Save Time", "Complete R--->" + (System.currentTimeMillis() - startTime));
            }
        }
        // The RES follow-up is updated in every save, matching the one follow-up number
        // prepareTxnNumbers always reserves.
        TxnNumbers reTxnNums = TxnManager.getInstance().nextTxnNumbers(followUpTableName, 0, individual.getId());
        AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.RES.toString(), AppHelper.diseaseCodes.get("Hypertension"), reTxnNums.getGlobalTxnNum(), reTxnNums.getIndvTxnNum(), 1);
        Log.i("Save Time", "Complete RES--->" + (System.currentTimeMillis() - startTime));

        Log.i("Save Time", "HT Save--->" + (System.currentTimeMillis() - startTime));
        // The toast shows inside the transaction callable, before the commit finishes.
        Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.hyper_tension_updated), Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Only a new referral below the SHC stage asks for confirmation; any other case goes straight
     * to submitScreening.
     */
    private void confirmSave() {
        if (referralYes.isChecked() && Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            String referralMessage = MainActivity.getInstance().getString(R.string.referral_confirmation);
            // When no personal history records exist, the confirmation text adds a note about
            // completing the personal history.
            if (NcdScreeningFragment.getInstance().getPersonalHistoryRecords() == null || NcdScreeningFragment.getInstance().getPersonalHistoryRecords().size() == 0) {
                referralMessage += "\n" + MainActivity.getInstance().getString(R.string.personal_history_completion);
            }
            AlertDialog.Builder refer = new AlertDialog.Builder(MainActivity.getInstance());
            refer.setTitle(MainActivity.getInstance().getString(R.string.are_you_sure));
            refer.setMessage(referralMessage);
            refer.setPositiveButton(MainActivity.getInstance().getString(R.string.yes), (dialog, id) -> onReferConfirmed(dialog, id));
            refer.setNegativeButton(MainActivity.getInstance().getString(R.string.no), (dialog, id) -> dismissConfirmDialog(dialog, id));
            refer.create().show();
        } else {
            submitScreening();
        }
    }

    private static void dismissConfirmDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Sets the workflow action first, because prepareTxnNumbers and saveAll compare its tablet
     * status with workflowStatus.
     */
    private void finalizeSave() {
        Long startTime = System.currentTimeMillis();
        // saveScreening is set only below the SHC Examination Initiated stage; past it, the
        // screening row itself is not rewritten.
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId())) {
            saveScreening = true;
        }
        // Spinner position 1 maps to PHC, 2 to Secondary and 3 to DH referral; position 0 or any
        // other falls back to PHC Referred.
        if (referralYes.isChecked()) {
            if (referredToSpinner.getSelectedItemPosition() == 1) {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
            } else if (referredToSpinner.getSelectedItemPosition() == 2) {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("Secondary Referred"));
            } else if (referredToSpinner.getSelectedItemPosition() == 3) {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("DH Referred"));
            } else {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
            }
        } else {
            screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
        }


        // Reserves the numbers before the transaction; saveAll must then take exactly as many per
        // table as reserved here.
        prepareTxnNumbers();
        Log.i("Save Time", "Prepare Txn Numbers--->" + (System.currentTimeMillis() - startTime));
        try {
            // Mapping errors are logged, and the unmapped JSON is used.
            if(isEncoded) {
                try {
                    healthRecordJson = SnomedMapper.applyTermMap(healthRecordJson);
                    personalBpJson = SnomedMapper.applyTermMap(personalBpJson);
                } catch (Exception e) {
                    Log.e("Json Exception", e.getMessage());
                }
            }
            // The form JSON goes back under section "511" and the personal blood-pressure JSON
            // under "913", which are the sections populateHtForm and populatePersonalForm read.
            healthDataJson.put("511", screeningFormJson);
            screeningJson.put("913", personalBpJson);
        } catch (JSONException e) {
            Log.e("Json Exception", e.getMessage());
        }
        try {
            // callInTransaction runs saveAll in one transaction, and an SQLException rolls it
            // back. The landing view is refreshed whether or not the save succeeded.
            TransactionManager.callInTransaction(MainActivity.getInstance().getDatabaseHelper().getConnectionSource(), () -> saveAll(startTime));
        } catch (SQLException e) {
            new ResponseError(e.getMessage());
        }
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    /**
     * Fills the form from a stored blood-pressure record and then locks it, so stored screenings
     * are shown read-only.
     */
    private void populateHtForm() {
        try {
            healthDataJson = new JSONObject(htRecord.getData());
            // The stored "511" section becomes healthRecordJson, which prepareTxnNumbers compares
            // with the new form JSON to decide whether to save.
            if (healthDataJson.has("511")) {
                healthRecordJson = healthDataJson.getJSONObject("511");
                if(isEncoded) {
                    try {
                        healthRecordJson = SnomedMapper.applyCodeMap(healthRecordJson);
                    } catch (Exception e) {
                        Log.e("getDecodeSnomedNew", e.getMessage());
                    }
                }
                String date = healthRecordJson.optString("date");
                dateField.setText(date);
                systolicField.setText(healthRecordJson.optString("systlc"));
                diastolicField.setText(healthRecordJson.optString("dystlc"));
                pulseField.setText(healthRecordJson.optString("pulse"));
                remarksField.setText(healthRecordJson.optString("remarks"));
                String refTo = healthRecordJson.optString("refTo");
                if (refTo != null) {
                    // The stored refTo key is looked up in referred_to_options_key, and its index
                    // selects the same position in the spinner.
                    int resOffset = AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.referred_to_options_key, refTo);
                    AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.referred_to_options, resOffset);
                    referredToSpinner.setSelection(resOffset);
                }
                referredToOtherField.setText(healthRecordJson.optString("refOther"));
                // A stored isRefer of false checks No and disables the referred-to controls; a
                // true value or a missing key changes nothing here.
                if (healthRecordJson.has("isRefer")) {
                    if (!healthRecordJson.optBoolean("isRefer")) {
                        referralNo.setChecked(true);
                        referralYes.setEnabled(true);
                        referralYes.setChecked(false);
                        referredToSpinner.setEnabled(false);
                        referredToOtherField.setEnabled(false);
                        referredToOtherField.setFocusable(false);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("populateHtForm", e.getMessage());
        }
        // Referral Yes is then reset from the workflow stage, overriding any stored isRefer,
        // before disableForm locks the form.
        referralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()));
        disableForm();
    }

    /**
     * Does nothing until a personal history record with data exists. The "913" section gives the
     * under-treatment answer, and checking Yes triggers onUnderTreatmentChanged.
     */
    private void populatePersonalForm() {
        if (personalHistoryRecord != null && personalHistoryRecord.getData() != null) {
            try {
                screeningJson = new JSONObject(personalHistoryRecord.getData());
                if (screeningJson.has("913")) {
                    personalBpJson = screeningJson.getJSONObject("913");
                    if (isEncoded) {
                        try {
                            personalBpJson = SnomedMapper.applyCodeMap(personalBpJson);
                        } catch (Exception e) {
                            Log.e("getDecodeSnomedNew", e.getMessage());
                        }
                    }
                    if (personalBpJson.has("prsnlBpUT")) {
                        if (personalBpJson.optBoolean("prsnlBpUT")) {
                            underTreatmentYes.setChecked(true);
                        } else {
                            underTreatmentNo.setChecked(true);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("populateHtForm", e.getMessage());
            }
        }
    }

    /**
     * Copies the form into screeningFormJson. Remarks, refTo, refOther and isRefer are stored only
     * when given, so the comparison in prepareTxnNumbers sees no empty keys for them.
     */
    private void collectFormData() {
        try {
            screeningFormJson.put("date", dateField.getText().toString());
            screeningFormJson.put("systlc", systolicField.getText().toString());
            screeningFormJson.put("dystlc", diastolicField.getText().toString());
            screeningFormJson.put("pulse", pulseField.getText().toString());
            if (!remarksField.getText().toString().isEmpty())
                screeningFormJson.put("remarks", remarksField.getText().toString());
            // Stores the key from referred_to_options_key at the spinner position rather than the
            // displayed text.
            if (referredToSpinner.getSelectedItemPosition() > 0) {
                screeningFormJson.put("refTo", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));
            }
            if (!referredToOtherField.getText().toString().isEmpty())
                screeningFormJson.put("refOther", referredToOtherField.getText().toString());
            // When neither referral radio is checked, isRefer is left out.
            if (referralYes.isChecked()) {
                screeningFormJson.put("isRefer", true);
            } else if (referralNo.isChecked()) {
                screeningFormJson.put("isRefer", false);
            }
            // prsnlBpUT is first set from Yes; No or no answer both give false unless No
            // explicitly sets it again.
            personalBpJson.put("prsnlBpUT", underTreatmentYes.isChecked());
            if (underTreatmentYes.isChecked()) {
                personalBpJson.put("prsnlBpUT", true);
            } else if (underTreatmentNo.isChecked()) {
                personalBpJson.put("prsnlBpUT", false);
            }
            // With encoding on, the form is term-mapped and the rules run under "General";
            // otherwise the rules run under the Hypertension code as a string.
            if(isEncoded) {
                screeningFormJson = SnomedMapper.applyTermMap(screeningFormJson);
                AppHelper.applyRules(individual, screeningFormJson, "General");
            } else {
                AppHelper.applyRules(individual, screeningFormJson, "" + AppHelper.diseaseCodes.get("Hypertension"));
            }
        } catch (Exception e) {
            Log.e("JSON", e.getMessage());
        }
    }

    /**
     * Counts the rows saveAll will write per table and registers the counts with TxnManager. Each
     * count mirrors a nextTxnNumbers call under the same condition, so a change on one side must
     * be made on the other.
     */
    private void prepareTxnNumbers() {
        LinkedHashMap<String, Integer> txnCountForTableNames = new LinkedHashMap<>();

        int scrTranCount = 0, phrTranCount = 0, htrTranCount = 0, fTranCOunt = 0, sHTranCount = 0;
        if (saveScreening) {
            scrTranCount = 1;
        }
        // The follow-up count starts at 1 for the RES update that saveAll makes in every save.
        fTranCOunt = 1; //this is for RES.
        if (referralYes.isChecked()) {
            if(saveScreening) {
                fTranCOunt = fTranCOunt + 1; //This is for R.
                // On the referral path below the SHC stage, one more number is for the R update,
                // plus one for a new S follow-up when none is active.
                if (!hasActiveFollowUp(FollowUpConstants.FollowUpType.S.toString())) {
                    fTranCOunt = fTranCOunt + 1; //This is for S.
                    saveFollowUp = true;
                }
            }
        } else {
            if (adviseLifestyle) {
                // Lifestyle advice reserves one more only when no R follow-up is active; the plain
                // normal path always reserves one for the R update.
                if (!hasActiveFollowUp(FollowUpConstants.FollowUpType.R.toString())) {
                    fTranCOunt = fTranCOunt + 1; //this is for R.
                    saveFollowUp = true;
                }
            } else {
                fTranCOunt = fTranCOunt + 1; //this is for R.
            }
        }


        try {
            // A changed form reserves one health-record number, plus one for the personal history
            // when the under-treatment question is answered, as saveAll writes both.
            if (!AppHelper.jsonEquals(screeningFormJson, healthRecordJson)) {
                htrTranCount = htrTranCount + 1;
                saveHealthRecord = true;
                if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked()) {
                    phrTranCount = phrTranCount + 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new screening needs two history rows; an existing, not-yet-completed one needs one.
        if (isNewScreening) {
            sHTranCount = sHTranCount + 2;
        } else {
            if(!AppHelper.isScreeningCompleted(screening.getId())) {
                saveHistoryCompleted = true;
                sHTranCount = sHTranCount + 1;
            }
        }
        // One more history number is reserved for a workflow status change, using the same test
        // saveAll uses.
        if (!(workflowStatus.equals(screening.getWorkflow_action_id().getTablet_status())) && !(screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status()))) {
            sHTranCount = sHTranCount + 1;
        }

        txnCountForTableNames.put(screeningTableName, scrTranCount);
        txnCountForTableNames.put(historyTableName, sHTranCount);
        txnCountForTableNames.put(healthRecordTableName, htrTranCount + phrTranCount);
        txnCountForTableNames.put(followUpTableName, fTranCOunt);

        // TxnManager receives the counts in the order screening, history, health record,
        // follow-up, as kept by the LinkedHashMap.
        TxnManager.getInstance().updateTxnCounts(individual.getId(), txnCountForTableNames);
    }

    /**
     * Replaces the current screening, blood-pressure record and history row with new unsaved
     * objects carrying fresh UUIDs; nothing is written until saveAll.
     */
    private void startNewScreening() {
        screeningChanged = true;
        screening = new screening();
        screening.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
        screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Initiated"));
        screening.setIndividual_id(individual);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreated_user(AppHelper.getCurrentUser().getId());
        screening.setCreated_time(new Date());
        // A non-empty rescreen reason makes generateScreeningId use variant 2; a first screening
        // uses variant 1.
        if (!TextUtils.isEmpty(rescreenReason)) {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Hypertension"), 2));
        } else {
            screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("Hypertension"), 1));
        }
        // New screenings start as within normal range; submitScreening overwrites this with the
        // chosen result.
        screening.setAttribute_id(AppHelper.statusCodes.get("Within Normal Range"));
        screening.setLat_long(MainActivity.getInstance().getLocationString());
        screening.setSubcenter_id(AppHelper.getSubcenter());
        screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
        screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
        screening.setTxn_time(new Date());

        htRecord = new health_record();
        htRecord.setIndividual_id(individual);
        htRecord.setId(UUID.randomUUID().toString());
        htRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
        htRecord.setHealth_record_type_id(501);
        htRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        htRecord.setCreated_time(new Date());

        // Resetting the status at load makes a later referral count as a workflow change in
        // prepareTxnNumbers and saveAll.
        workflowStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();
        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Hypertension"));
        screeningHistory.setIndividual_id(individual);
        screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
        screeningHistory.setCreated_time(new Date());

        NcdScreeningFragment.getInstance().setStatusText("");
        followUpButton.setVisibility(View.GONE);
        // clearForm runs before isNewScreening is set and replaces screeningFormJson, so callers
        // add rescreen_reason after this method returns.
        clearForm();
        rescreenButton.setEnabled(false);
        isNewScreening = true;
    }


}
