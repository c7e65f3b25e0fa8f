/*
 * Drives the oral screening referral step. createView inflates the layout, loads the individual's
 * latest oral screening and its health record, and fills the form from any saved referral before
 * showing a findings dialog. On save, onSaveClick checks the input and builds the referral JSON.
 * It may then ask for confirmation, and updateSyncCounts sets the screening's new workflow action,
 * raises the change flags and registers the expected transaction counts. saveReferral then writes
 * every flagged record inside one database transaction, so createView must run before any click
 * handler and updateSyncCounts before saveRecords.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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

import app.log.ResponseError;
import app.util.AppHelper;
import app.util.FollowUpConstants;

import txn.TxnManager;
import txn.TxnNumbers;

public class OralReferralForm {

    /**
     * Cast to Activity in createView to get the layout inflater, and used for the remarks prompt
     * string.
     */
    private Context context;

    public OralReferralForm(Context context) {this.context = context;}

    private RadioButton cancerReferralYes;
    private RadioButton cancerReferralNo;

    private Spinner referredToSpinner;
    /**
     * Position 0 of this adapter counts as "nothing chosen": onSaveClick rejects it when referral
     * is Yes, and collectFormData skips it.
     */
    ArrayAdapter<CharSequence> referredToAdapter;

    private TextView referredToLabel;
    private TextView referredToOtherLabel;

    private EditText referredToOtherInput;
    private EditText remarksInput;


    private Button followUpButton;
    private Button saveButton;
    private Button backButton;

    /**
     * Latest non-deleted oral screening for the individual, set in createView; updateSyncCounts
     * replaces its workflow action before saving.
     */
    screening screening;
    /**
     * The saved referral block (key "113") read back from the health record.
     */
    private JSONObject referralJson;
    /**
     * Tablet status of the screening as loaded in createView, kept unchanged afterwards; it is
     * compared with the screening's new status to decide which history rows to write.
     */
    private String workflowStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();
    /**
     * The whole health record JSON; loadExistingReferral replaces it with the stored data, so
     * rewriting "113" keeps the record's other keys.
     */
    private JSONObject formData = new JSONObject();


    private individual individual;
    screening_history screeningHistory;
    health_record healthRecord;
    follow_up followUp;

    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;



    /**
     * Table names double as keys for TxnManager counts and transaction numbers.
     */
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);

    /**
     * Set by updateSyncCounts and onConfirmYes, read by saveRecords to decide which rows to write.
     */
    boolean screeningUpdated = false;
    boolean suspectedReferred = false;
    boolean healthRecordUpdated = false;
    boolean historyUpdated = false;
    Long startTime = System.currentTimeMillis();
    /**
     * Set by showResultDialog when any finding is shown; onSaveClick then requires a referral
     * instead of saving a plain No.
     */
    boolean hasFindings = false;

    /**
     * Looks up the form widgets and attaches their listeners; the referral destination controls
     * stay disabled until Yes is checked.
     */
    private void bindViews(View v) {
        cancerReferralYes = v.findViewById(R.id.cancer_referral_yes);
        cancerReferralNo = v.findViewById(R.id.cancer_referral_no);

        referredToLabel = v.findViewById(R.id.hypertension_referred_to);
        referredToSpinner = v.findViewById(R.id.referred_to_value);
        // createFromResource is typed on a wildcard CharSequence, hence the cast to the field's
        // type.
        referredToAdapter = (ArrayAdapter<CharSequence>) ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                R.array.referred_to_options,
                R.layout.spinner_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        referredToSpinner.setEnabled(false);

        referredToOtherLabel = v.findViewById(R.id.cancer_referred_to_other);
        referredToOtherInput = v.findViewById(R.id.cancer_referred_to_other_value);

        remarksInput = v.findViewById(R.id.oral_remarks_input);
        remarksInput.setOnTouchListener((touched_view, event) -> onRemarksTouch(touched_view, event));


        followUpButton = v.findViewById(R.id.referral_followup);
        followUpButton.setOnClickListener(view -> onFollowUpClick(view));

        backButton = v.findViewById(R.id.referral_back);

        backButton.setOnClickListener(view -> onBackClick(view));

        saveButton = v.findViewById(R.id.referral_save);
        saveButton.setOnClickListener(view -> onSaveClick(view));

        cancerReferralYes.setOnCheckedChangeListener((compoundButton, chkd) -> onReferralChecked(compoundButton, chkd));

        // Only the "Other" choice enables the free-text box; any other choice disables and clears
        // it, so refOther is stored only alongside "Other".
        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String item = String.valueOf(referredToSpinner.getSelectedItem());

                if (item.equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
                    referredToOtherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
                    referredToOtherInput.setEnabled(true);
                } else {
                    referredToOtherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.background));
                    referredToOtherInput.setEnabled(false);
                    referredToOtherInput.setText("");

                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        referredToOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit restores the normal grey field background.
                referredToOtherInput.setBackgroundResource(R.drawable.textfield_selector_grey_bg);
            }
        });
    }

    /**
     * Index 2 is the right-hand entry of getCompoundDrawables (left, top, right, bottom). A finger
     * lifted over the area of that icon starts speech recognition with request code 1006 and
     * consumes the event. Every other touch returns false, so normal text editing goes on.
     */
    private boolean onRemarksTouch(View v, MotionEvent event) {
        final int drawableRight = 2;

        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[drawableRight].getBounds().width())) {
                AppHelper.startSpeechRecognition(1006,context.getString(R.string.remarks),MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }
    /**
     * Sends a priority follow-up for the current individual under the Oral disease code.
     */
    private void onFollowUpClick(View view) {
        AppHelper.sendPriorityFollowUp(MainActivity.getInstance2(), this.individual.getId(), AppHelper.diseaseCodes.get("Oral"));
    }

    /**
     * Returns the screening flow to oral step 3.
     */
    private static void onBackClick(View view) {
        NcdScreeningFragment.getInstance().showOralStep(3);
    }
    /**
     * Validates, collects the form, then chooses between a confirmation dialog, a refer-patient
     * warning and a direct save, based on the screening's current workflow action.
     */
    private void onSaveClick(View view) {
        if ((cancerReferralYes.isChecked()) && (referredToSpinner.getSelectedItemPosition() == 0)) {
            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.referred_to) + " " + MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();

            // Re-shows the same toast on each tick and at finish, so the error stays on screen
            // longer than one LENGTH_SHORT.
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();

            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Runs before any branch, so formData carries the current "113" block whichever path
        // saves.
        collectFormData();
        // The check below reads the screening's workflow action as loaded, before updateSyncCounts
        // changes it.
        int loadedAction = Integer.parseInt(screening.getWorkflow_action_id().getId());
        // An action id below "PHC Referred By ASHA" means the screening has not been referred yet,
        // so the answer here decides the outcome; otherwise the form was locked by
        // loadExistingReferral and is saved as is.
        if (loadedAction < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
            if (cancerReferralYes.isChecked()) {
                String alertMessage = MainActivity.getInstance2().getString(R.string.referral_confirmation);
                // Adds a reminder to the message when no personal history records exist yet.
                if (NcdScreeningFragment.getInstance().getPersonalHistoryRecords() == null || NcdScreeningFragment.getInstance().getPersonalHistoryRecords().size() == 0) {
                    alertMessage += "\n" + MainActivity.getInstance2().getString(R.string.personal_history_completion);
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                alertDialog.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
                alertDialog.setMessage(alertMessage);
                alertDialog.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes),
                        (dialog, which) -> onConfirmYes(dialog, which));

                alertDialog.setNegativeButton(MainActivity.getInstance2().getString(R.string.no),
                        (dialog, which) -> onNegativeClick(dialog, which));

                AlertDialog alert = alertDialog.create();
                alert.show();
            } else {

                // A No answer is refused when findings were shown or when countRecentScreenings
                // reaches AppHelper.maxScreenCount. The dialog only informs, and nothing is saved
                // until the user changes the answer to Yes.
                if (hasFindings || (AppHelper.countRecentScreenings(AppHelper.diseaseCodes.get("Oral"), individual.getId())) >= AppHelper.maxScreenCount) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                    alertDialog.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
                    alertDialog.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));

                    alertDialog.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok),
                            (dialog, which) -> onOkClick(dialog, which));
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else {
                    // Attribute is set before updateSyncCounts, which moves the workflow action to
                    // "Screening Completed" on this path.
                    screening.setAttribute_id(AppHelper.statusCodes.get("No Visible Symptoms"));
                    updateSyncCounts();
                    saveReferral();
                }

            }
        } else {
            // Already-referred screenings keep their workflow action; the health record is still
            // rewritten, and history rows follow the flags updateSyncCounts raises.
            updateSyncCounts();
            saveReferral();
        }
    }

    /**
     * Cancelling leaves every field and flag untouched, so nothing is counted or saved.
     */
    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Closes the refer-patient warning without saving.
     */
    private static void onOkClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * updateSyncCounts runs while suspectedReferred is still false. The referral follow-up is
     * already counted there through count = 1 for a Yes answer, so the follow-up total still
     * matches what saveRecords writes.
     */
    private void onConfirmYes(DialogInterface dialog, int which) {
        updateSyncCounts();
        screening.setAttribute_id(AppHelper.statusCodes.get("Suspected And Referred"));
        suspectedReferred = true;
        saveReferral();
    }

    /**
     * ORMLite rolls back the transaction when the callable throws, so all rows from saveRecords
     * commit together or not at all. On failure the error is logged, and neither the success toast
     * nor the landing refresh happens.
     */
    private void saveReferral() {
        try {
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
                    () -> saveRecords());

        } catch (SQLException e) {
            new ResponseError(e.getMessage());
            return;
        }
        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.oral_cencer_referal_register_updated), Toast.LENGTH_SHORT).show();
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    /**
     * Returns Void so it can serve as the transaction's Callable. Each written row draws fresh
     * per-individual transaction numbers from TxnManager, and the number of draws per table
     * matches what updateSyncCounts registered.
     */
    private Void saveRecords() {

        // Stores the full formData, including the new "113" block, along with location, subcenter
        // and user stamps.
        if (healthRecordUpdated) {
            TxnNumbers txnNums = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
            healthRecord.setData(formData.toString());
            healthRecord.setTxn_time(new Date());
            healthRecord.setGlobal_txn_num(txnNums.getGlobalTxnNum());
            healthRecord.setIndv_txn_num(txnNums.getIndvTxnNum());

            healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(healthRecord);
        }

        // Only written when updateSyncCounts changed the workflow action, that is, for a screening
        // not yet referred.
        if (screeningUpdated) {
            TxnNumbers txnNums = TxnManager.getInstance().nextTxnNumbers(screeningTable, 0, individual.getId());
            screening.setGlobal_txn_num(txnNums.getGlobalTxnNum());
            screening.setIndv_txn_num(txnNums.getIndvTxnNum());
            screeningDao.createOrUpdate(screening);
        }

        // The first history row records "Screening Completed" when the loaded status was
        // "Screening Initiated" and the new action is something else, or when AppHelper reports
        // the screening is not yet completed.
        if (historyUpdated) {
            TxnNumbers txnNums = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Oral"));
            if (workflowStatus.equals(AppHelper.workflowActions.get("Screening Initiated").getTablet_status())
                    && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
                screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
            } else {
                if (!AppHelper.isScreeningCompleted(screening.getId())) {
                    screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
                }
            }
            screeningHistory.setIndividual_id(individual);
            screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
            screeningHistory.setCreated_time(new Date());
            screeningHistory.setScreening_id(screening);
            screeningHistory.setScreened_date(screening.getScreened_date());
            screeningHistory.setForm_date(screening.getForm_date());

            screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
            screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screeningHistory.setTxn_time(new Date());
            screeningHistory.setGlobal_txn_num(txnNums.getGlobalTxnNum());
            screeningHistory.setIndv_txn_num(txnNums.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);


            // A second history row records the new workflow action itself when it differs from the
            // loaded status and is not "Screening Completed". For example, a screening loaded as
            // "Screening Initiated" and saved with Yes and spinner position 2 gets a "Screening
            // Completed" row and then a "Secondary Referred" row.
            if (!(workflowStatus.equals(screening.getWorkflow_action_id().getTablet_status()) || screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status()))) {
                TxnNumbers txnNums2 = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());
                // This local variable shadows the field, so the screeningHistory field keeps the
                // first row.
                screening_history screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID().toString());
                screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Oral"));
                screeningHistory.setWorkflow_action_id(screening.getWorkflow_action_id());
                screeningHistory.setIndividual_id(individual);
                screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
                screeningHistory.setCreated_time(new Date());
                screeningHistory.setScreening_id(screening);
                screeningHistory.setScreened_date(screening.getScreened_date());
                screeningHistory.setForm_date(screening.getForm_date());

                screeningHistory.setLat_long(MainActivity.getInstance2().getLocationString());
                screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
                screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
                screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
                screeningHistory.setTxn_time(new Date());
                screeningHistory.setGlobal_txn_num(txnNums2.getGlobalTxnNum());
                screeningHistory.setIndv_txn_num(txnNums2.getIndvTxnNum());

                screeningHistoryDao.createOrUpdate(screeningHistory);
            }
        }
        if (suspectedReferred) {
            // 1 = suspected and referred
            createFollowUp(1);
        }

        // Runs on every save and takes one follow-up transaction number pair; updateSyncCounts
        // always adds 1 to the follow-up count for it.
        TxnNumbers nums = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());
        AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.RES.toString(), AppHelper.diseaseCodes.get("Oral"), nums.getGlobalTxnNum(), nums.getIndvTxnNum(), 1);
        return null;
    }

    /**
     * Registers, per table, how many transaction numbers saveRecords will take, and sets the flags
     * that drive those writes. The conditions here mirror those in saveRecords, so changing one
     * side without the other makes the counts disagree with the rows written.
     */
    private void updateSyncCounts() {
        LinkedHashMap<String, Integer> syncCounts = new LinkedHashMap<>();
        int count = 0;
        int histCount = 0;
        int heathCount = 0;
        int screeningCount = 0;
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
            if (cancerReferralYes.isChecked()) {
                count = 1;
                // Spinner positions 1, 2 and 3 map to PHC, Secondary and DH referral; any other
                // position falls back to PHC.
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
            screeningUpdated = true;
            // heathCount is the screening table's count and is raised together with
            // screeningUpdated.
            heathCount =  1;
        }
        // The health record is rewritten on every save.
        healthRecordUpdated = true;

        // Same conditions as the first history row in saveRecords; each one that holds adds one
        // screening_history transaction.
        if (workflowStatus.equals(AppHelper.workflowActions.get("Screening Initiated").getTablet_status()) && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
            historyUpdated = true;
            screeningCount = 1;
        } else if (!AppHelper.isScreeningCompleted(screening.getId())) {
            historyUpdated = true;
            screeningCount = 1;
        }

        // Matches the second history row in saveRecords, so this can bring the history count to 2.
        if (!(workflowStatus.equals(screening.getWorkflow_action_id().getTablet_status()) || screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status()))) {
            historyUpdated = true;
            screeningCount += 1;
        }

        // Follow-up count: 1 for a new referral follow-up plus 1 for the status update in
        // saveRecords. So a fresh Yes gives 2, and a No or an already-referred save gives 1.
        if( suspectedReferred){
            count += 1;
        }
        count += 1;


        // The health record table always gets 1 here because saveRecords always writes that row
        // once.
        syncCounts.put(healthRecordTable, 1);
        syncCounts.put(screeningTable, heathCount);
        syncCounts.put(screeningHistoryTable, screeningCount);
        syncCounts.put(followUpTable, count);

        TxnManager.getInstance().updateTxnCounts(individual.getId(), syncCounts);

    }

    /**
     * Builds the "113" block from the inputs. Empty remarks or other-text fields and an unselected
     * destination are left out, and isRefer is left out when neither radio is checked. refTo
     * stores the entry of the key array at the selected position rather than the display label,
     * which loadExistingReferral maps back through indexOfArrayItem.
     */
    private void collectFormData() {
        JSONObject additionalObj = new JSONObject();

        try {
            if (!remarksInput.getText().toString().isEmpty()) {
                additionalObj.put("remarks", remarksInput.getText().toString());
            }

            if (referredToSpinner.getSelectedItemPosition() > 0) {
                additionalObj.put("refTo", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));
            }

            if (!referredToOtherInput.getText().toString().isEmpty()) {
                additionalObj.put("refOther", referredToOtherInput.getText().toString());
            }

        } catch (JSONException exc) {
            new ResponseError("Exception", exc);
        }

        try {
            if (cancerReferralYes.isChecked()) {
                additionalObj.put("isRefer", true);
            } else if (cancerReferralNo.isChecked()) {
                additionalObj.put("isRefer", false);
            }

            // Replaces any earlier "113" block while keeping the other keys loaded into formData.
            formData.put("113", additionalObj);

        } catch (JSONException exc) {
            new ResponseError("JSON Exception", exc);
        }
    }

    /**
     * The OK button closes the findings dialog and moves on to the follow-up dialog, the same next
     * step as when there are no findings.
     */
    private static void closeDialog(Dialog dialog, View view) {
        dialog.cancel();
        NcdScreeningFragment.getInstance().showFollowupDialog();
    }

    /**
     * Shows the findings from note 1 in a non-cancellable dialog sized to 85% of the screen, and
     * sets hasFindings as a side effect. Keys "111" and "112" hold comma lists turned into
     * bullets, and the two remarks keys are shown verbatim. Empty keys stay hidden.
     */
    private void showResultDialog() {
        Dialog resultDialog = new Dialog(MainActivity.getInstance2());
        resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resultDialog.setContentView(R.layout.cancer_result_dialog);

        int width = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().widthPixels * 0.85);
        int height = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().heightPixels * 0.85);
        resultDialog.getWindow().setLayout(width, height);
        resultDialog.setCancelable(false);

        TextView title1 = (TextView) resultDialog.findViewById(R.id.title1);
        TextView title2 = (TextView) resultDialog.findViewById(R.id.title2);
        TextView title3 = (TextView) resultDialog.findViewById(R.id.title3);
        TextView title4 = (TextView) resultDialog.findViewById(R.id.title4);

        TextView values1 = (TextView) resultDialog.findViewById(R.id.values1);
        TextView values2 = (TextView) resultDialog.findViewById(R.id.values2);
        TextView values3 = (TextView) resultDialog.findViewById(R.id.values3);
        TextView values4 = (TextView) resultDialog.findViewById(R.id.values4);

        try{
            JSONObject noteJson = new JSONObject(NcdScreeningFragment.getInstance().getNote(1));

            if (!noteJson.optString("111").isEmpty()) {
                title1.setText(MainActivity.getInstance2().getString(R.string.symptoms));
                String val = noteJson.optString("111").replaceAll("\n","").trim();
                val = val.endsWith(",") ? val.substring(0, val.length()-1) : val;
                val =  "\u2022" + '\u00A0' + val.replaceAll(",", "\n" + "\u2022");
                values1.setText(val);
                title1.setVisibility(View.VISIBLE);
                values1.setVisibility(View.VISIBLE);
                hasFindings = true;
            }

            if (!noteJson.optString("Symptoms_Remarks").isEmpty()) {
                title2.setText(MainActivity.getInstance2().getString(R.string.symptoms_remarks));
                String val = noteJson.optString("Symptoms_Remarks");
                values2.setText(val);
                title2.setVisibility(View.VISIBLE);
                values2.setVisibility(View.VISIBLE);
                hasFindings = true;
            }

            if (!noteJson.optString("112").isEmpty()) {
                title3.setText(MainActivity.getInstance2().getString(R.string.oral_examination));
                String val = noteJson.optString("112").replaceAll("\n","").trim();
                val = val.endsWith(",") ? val.substring(0, val.length()-1) : val;
                val =  "\u2022" + '\u00A0' + val.replaceAll(",", "\n" + "\u2022");
                values3.setText(val);
                title3.setVisibility(View.VISIBLE);
                values3.setVisibility(View.VISIBLE);
                hasFindings = true;
            }

            if (!noteJson.optString("Exam_Remarks").isEmpty()) {
                title4.setText(MainActivity.getInstance2().getString(R.string.oral_examination_remarks));
                String val = noteJson.optString("Exam_Remarks");
                values4.setText(val);
                title4.setVisibility(View.VISIBLE);
                values4.setVisibility(View.VISIBLE);
                hasFindings = true;
            }
        } catch (JSONException exc) {
            new ResponseError("JSON Exception", exc);
        }

        Button btnOK = (Button) resultDialog.findViewById(R.id.btnOk);
        btnOK.setOnClickListener(view -> closeDialog(resultDialog, view));

        if (hasFindings) {
            resultDialog.show();
        } else {
            NcdScreeningFragment.getInstance().showFollowupDialog();
        }
    }

    /**
     * Unchecking resets the spinner to position 0, so collectFormData drops refTo and onSaveClick
     * no longer asks for a destination.
     */
    private void onReferralChecked(CompoundButton compoundButton, boolean chkd) {
        if (chkd) {
            referredToSpinner.setEnabled(true);
            referredToLabel.setEnabled(true);
        } else {
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }

    /**
     * Restores a previous answer: Yes is checked once the action id reaches "PHC Referred By
     * ASHA", and then the inputs are locked. A stored "113" block refills the fields and locks
     * them in every case.
     */
    private void loadExistingReferral() {
        cancerReferralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()));
        if (cancerReferralYes.isChecked()) {
            disableInputs();
        }
        try {
            formData = new JSONObject(healthRecord.getData());

            if (formData.has("113")) {
                referralJson = formData.getJSONObject("113");

                remarksInput.setText(referralJson.optString("remarks"));

                String ref_to = referralJson.optString("refTo");
                if (ref_to != null) {
                    int ref_index = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, ref_to);
                    AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.referred_to_options, ref_index);

                    referredToSpinner.setSelection(ref_index);
                }

                referredToOtherInput.setText(referralJson.optString("refOther"));

                disableInputs();
            } else if (cancerReferralYes.isChecked()) {
                if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3301) {
                    referredToSpinner.setSelection(1);
                } else if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3401) {
                    referredToSpinner.setSelection(2);
                } else {
                    referredToSpinner.setSelection(3);
                }
            }
        } catch (JSONException exc) {
            new ResponseError("JSON Exception", exc);
        }
    }

    /**
     * Locks the answer fields only; the save, back and follow-up buttons stay active, so saving a
     * locked form takes the already-referred path.
     */
    private void disableInputs() {
        cancerReferralYes.setEnabled(false);
        cancerReferralNo.setEnabled(false);

        referredToSpinner.setEnabled(false);
        referredToOtherInput.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Creates an active, incomplete follow-up from subcenter to subcenter for this screening. Its
     * transaction numbers are always drawn, but a row is written only for reason 1.
     */
    private void createFollowUp(int reason) {
        startTime = System.currentTimeMillis();

        TxnNumbers txnNums = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(screening.getScreened_date());
        followUp = new follow_up();
        followUp.setId(UUID.randomUUID().toString());
        followUp.setIndividual_id(individual);
        followUp.setScreening_id(screening);
        followUp.setDisease_type("" + AppHelper.diseaseCodes.get("Oral"));
        followUp.setCreated_user(AppHelper.getCurrentUser().getId());
        followUp.setCreated_time(new Date());
        followUp.setTxn_time(new Date());
        followUp.setGlobal_txn_num(txnNums.getGlobalTxnNum());
        followUp.setIndv_txn_num(txnNums.getIndvTxnNum());

        followUp.setSubcenter_id(AppHelper.getSubcenter());
        followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
        followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());

        followUp.setCompleted(false);
        followUp.setActive(true);
        followUp.setFrom_level(FacilityType.SUBCENTER.getId());
        followUp.setFrom_user(AppHelper.getCurrentUser().getId());
        followUp.setTo_level(FacilityType.SUBCENTER.getId());

        // Due date is the screened date plus 30 calendar days, formatted as yyyy-MM-dd in an
        // English locale; Calendar.add rolls the month and year as needed.
        DateFormat dueDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

        if (reason == 1) {
            AppHelper.updateFollowUps(AppHelper.diseaseCodes.get("Oral"), FollowUpConstants.FollowUpType.SR.toString(), PatientLandingFragment.getInstance().getCurrentIndividual().getId(), 2);
            followUp.setType(FollowUpConstants.FollowUpType.S.toString());
            followUp.setReason("Suspected And Referred");
            calendar.add(Calendar.DATE, 30);
            followUp.setDue_date(dueDateFormat.format(calendar.getTime()));
            followUpDao.createOrUpdate(followUp);
        }
    }

    /**
     * Loads the DAOs and the individual before querying. The screening query sorts by created_time
     * descending, so the first result is the newest, and rows with ind_state 2 are excluded. The
     * health record must match that same screening.
     */
    public View createView() {
        LayoutInflater oralReferralFormLayoutInflater  = ((Activity)context).getLayoutInflater();
        View root;
        root = oralReferralFormLayoutInflater.inflate(R.layout.cancer_referal, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        bindViews(root);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        try {
            List<screening> allScreenings = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (allScreenings != null && allScreenings.size() > 0) {
                screening = allScreenings.get(0);
                workflowStatus = screening.getWorkflow_action_id().getTablet_status();
                List<health_record> healthRecords = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral")).query();
                if (healthRecords != null && healthRecords.size() > 0) {
                    healthRecord = healthRecords.get(0);
                    loadExistingReferral();
                }

                // Before referral the status text is the name of the screening's attribute code,
                // or blank when the attribute is negative; after referral it is the workflow
                // action's tablet status.
                if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttribute_id() >= 0) {
                        NcdScreeningFragment.getInstance().setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, screening.getAttribute_id()));
                    } else {
                        NcdScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    NcdScreeningFragment.getInstance().setStatusText(screening.getWorkflow_action_id().getTablet_status());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Runs after the stored referral is loaded, and sets hasFindings before any save click can
        // read it.
        showResultDialog();
        // The follow-up button is hidden until AppHelper reports the screening as completed.
        if (!AppHelper.isScreeningCompleted(screening.getId())) {
            followUpButton.setVisibility(View.GONE);
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
        return root;
    }
}
