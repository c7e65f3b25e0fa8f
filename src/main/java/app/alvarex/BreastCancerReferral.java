/*
 * Runs the referral step of a breast screening form and saves its result. createView inflates the
 * layout, loads the individual's newest breast screening and its health record, fills the inputs
 * from the stored JSON and shows a findings dialog. On save, onSaveClicked gathers the inputs into
 * formData under "213" and may ask for confirmation first. updateWorkflowState then picks the
 * screening's workflow action, sets the modified flags and records transaction counts.
 * saveTransaction runs persistRecords, which writes whatever those flags select. createView must
 * run before any handler, because it assigns the DAOs, views, individual and records that every
 * other method uses.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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

import app.util.AppHelper;
import app.util.FollowUpConstants;

import txn.TxnManager;
import txn.TxnNumbers;

public class BreastCancerReferral
{
    private RadioButton referralYes;
    private RadioButton referralNo;
    private TextView referredToLabel;
    private Spinner referredToSpinner;
    private TextView referredToOtherLabel;
    private EditText referredToOtherInput;
    private EditText remarksInput;
    private Button followupButton;
    private Button saveButton;
    private Context context;
    private screening screening;
    private health_record healthRecord;
    private JSONObject referralData;
    private JSONObject formData;

    private individual individual;
    /**
     * Set to true by showResultDialog when any note field is shown. onSaveClicked reads it to
     * decide whether a "no referral" answer may be saved without asking to refer.
     */
    private boolean hasSymptoms = false;

    /**
     * The initializer runs at construction, so AppHelper.workflowActions must already hold
     * "Screening Initiated" by then. createView replaces this with the loaded screening's status,
     * and the history conditions compare the current status against it.
     */
    private String initialTabletStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Only the context and an empty formData are set here. Views, DAOs and records stay null until
     * createView.
     */
    BreastCancerReferral(Context context) {
        this.context = context;
        this.formData = new JSONObject();
    }
    /**
     * Closing the findings dialog leads on to the follow-up dialog, the same step showResultDialog
     * takes directly when there is nothing to show.
     */
    private static void dismissDialog(Dialog v, View view) {
        v.cancel();
        NcdScreeningFragment.getInstance().showFollowupDialog();

    }
    private void loadReferralData(){
        // Yes is checked once the workflow action id is at or past the id of "PHC Referred By
        // ASHA". The ids are compared as parsed integers, so a non-numeric id throws
        // NumberFormatException.
        referralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()));
        // setChecked above fires onReferralToggled, because bindViews ran first, and that enables
        // the spinner. These lines disable it again so an existing referral cannot be changed.
        // Remarks stay editable unless stored referral data exist.
        if (referralYes.isChecked()) {
            referralNo.setEnabled(false);
            referralYes.setEnabled(false);
            referredToSpinner.setEnabled(false);
            referredToOtherInput.setEnabled(false);
            referredToOtherInput.setFocusable(false);
        }
        try {
            // The whole stored record replaces the constructor's empty object. Keys other than
            // "213" therefore survive a save, since collectFormData replaces only that key.
            formData = new JSONObject(healthRecord.getData());
            // When a referral section was already saved, its values are shown and every input,
            // remarks included, is locked.
            if(formData.has("213")) {
                referralData = formData.getJSONObject("213");
                remarksInput.setText(referralData.optString("remarks"));
                String selectedRefTo = referralData.optString("refTo");
                if (selectedRefTo != null){
                    // The stored refTo is a key from referred_to_options_key, and its index there
                    // is used as the spinner position in referred_to_options. The two arrays must
                    // therefore list their entries in the same order.
                    int selectedIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, selectedRefTo);
                    AppHelper.getStringArrayItem(MainActivity.getInstance2(),R.array.referred_to_options,selectedIndex);
                    referredToSpinner.setSelection(selectedIndex);
                }
                referredToOtherInput.setText(referralData.optString("refOther"));
                disableInputs();
            } else if (referralYes.isChecked()) {
                if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3301) {
                    referredToSpinner.setSelection(1);
                } else if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3401) {
                    referredToSpinner.setSelection(2);
                } else {
                    referredToSpinner.setSelection(3);
                }
            }
    } catch (JSONException e) {
        // If parsing fails, formData keeps the empty object from the constructor, so a later save
        // writes only the "213" section.
        new ResponseError("Error", e);
    }
    }
    /**
     * Builds a fresh referral object from the inputs and leaves out empty fields. Spinner position
     * 0 counts as no choice. refTo is stored as the key at the same position in
     * referred_to_options_key, not as the displayed text.
     */
    private void collectFormData(){
        JSONObject referral = new JSONObject();

        try {
            if(!remarksInput.getText().toString().isEmpty()) {
                referral.put("remarks", remarksInput.getText().toString());
            }
            if (referredToSpinner.getSelectedItemPosition() > 0) {
                    referral.put("refTo", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));

            }
            if(!referredToOtherInput.getText().toString().isEmpty()) {
                referral.put("refOther", referredToOtherInput.getText().toString());
            }
        }
        catch (Exception e) {
            new ResponseError("Error", e);
        }
        // isRefer is written only when one of the radio buttons is checked; with neither checked
        // the key is absent. The whole "213" value is then replaced, so earlier fields not set
        // again are dropped.
        try{
            if(referralYes.isChecked()){
                referral.put("isRefer",true);
            }
            else if(referralNo.isChecked()) {
                referral.put("isRefer",false);
            }
            formData.put("213", referral);
        }
        catch (JSONException e) {
            new ResponseError("Error", e);
        }
    }
    /**
     * updateWorkflowState and onConfirmReferral set these flags, and persistRecords reads them.
     * Nothing clears them, so a flag once set stays set for later saves through the same instance.
     */
    private boolean screeningModified = false;
    private boolean attributeChanged = false;
    private boolean healthRecordModified = false;
    private boolean historyModified = false;
    // Updates the workflow state and records the transaction count per table
    private void updateWorkflowState(){
        LinkedHashMap<String, Integer> txnCount = new LinkedHashMap<>();
        int newVisitTxnCount=0;
        int assesstxncount=0;
        int screeningHistoryTxnCount = 0;
        int followUpTxnCount=0;
        // Only screenings still before the "PHC Referred By ASHA" step get a new workflow action.
        // Yes maps spinner positions 1, 2 and 3 to PHC, Secondary and DH Referred, and any other
        // position to PHC Referred. No maps to "Screening Completed". Either way the screening row
        // is written and counted once.
        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
            if (referralYes.isChecked()) {
                if(referredToSpinner.getSelectedItemPosition() == 1){
                    screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
                }
                else if(referredToSpinner.getSelectedItemPosition() == 2){
                    screening.setWorkflow_action_id(AppHelper.workflowActions.get("Secondary Referred"));
                }
                else if(referredToSpinner.getSelectedItemPosition() == 3){
                    screening.setWorkflow_action_id(AppHelper.workflowActions.get("DH Referred"));
                } else {
                    screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
                }
                // A referral adds one follow-up transaction. followUpTxnCount below adds one more
                // for the status update persistRecords always makes. For example, a confirmed Yes
                // gives newVisitTxnCount 1 and followUpTxnCount 2.
                newVisitTxnCount++;
            } else {
                screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
            }
            screeningModified = true;
            assesstxncount++;
        }
            // The health record is written on every save, which matches the fixed count of 1 put
            // for its table below.
            healthRecordModified = true;
            // This uses the same condition persistRecords uses for firstRowNeeded, so the count
            // matches the first history row it writes.
            if ((initialTabletStatus.equals(AppHelper.workflowActions.get("Screening Initiated").getTablet_status())
                    && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status()))
                    || !AppHelper.isScreeningCompleted(screening.getId())) {
                historyModified = true;
                screeningHistoryTxnCount++;
            }
            // This matches the second history row in persistRecords: the status differs from the
            // one loaded and is not the completed status. When both conditions hold, the history
            // count is 2.
            if (!initialTabletStatus.equals(screening.getWorkflow_action_id().getTablet_status())
                    && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
                historyModified = true;
                screeningHistoryTxnCount++;
            }
        if(attributeChanged){
            newVisitTxnCount++;
        }
            followUpTxnCount = newVisitTxnCount + 1;
        txnCount.put(healthRecordTable, 1);
        txnCount.put(screeningTable,  assesstxncount);
        txnCount.put(screeningHistoryTable, screeningHistoryTxnCount);
        txnCount.put(followUpTable,  followUpTxnCount);
        // The counts are keyed by ORMLite table name for this individual. They are recorded before
        // saveTransaction performs the writes.
        TxnManager.getInstance().updateTxnCounts(individual.getId(), txnCount);
    }
    /**
     * One ORMLite transaction covers the health record, screening, history and follow-up writes,
     * so they commit or roll back together. The toast and refresh run after the call returns,
     * but not when the SQLException branch was taken.
     */
    private void  saveTransaction(){
    try {
        // persistRecords returns Void so the method reference fits the Callable that
        // callInTransaction expects.
        TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> persistRecords());
    } catch (SQLException e) {
        new ResponseError(e.getMessage());
        return;
    }
        Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.breast_cancer_referral_register_updated), Toast.LENGTH_SHORT);
        toast.show();
        NcdScreeningFragment.getInstance().refreshLanding();
}
    /**
     * Shows findings from the note returned by getNote(2) in a dialog sized to 85% of the screen.
     * Each non-empty field fills its own title and value pair. For the comma lists, "Lump,Pain,\n"
     * loses the newline and trailing comma to become "Lump,Pain", and is then shown as "• Lump"
     * with "•Pain" on the next line.
     */
    private void showResultDialog() {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cancer_result_dialog);
        int width = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().widthPixels * 0.85);
        int height = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().heightPixels * 0.85);
        dialog.getWindow().setLayout(width, height);
        // The dialog cannot be cancelled, so only the OK button closes it, and that button leads
        // on to the follow-up dialog.
        dialog.setCancelable(false);

        try {
            JSONObject note = new JSONObject(NcdScreeningFragment.getInstance().getNote(2));
            if(!note.optString("211").isEmpty()){
                TextView title1 = (TextView) dialog.findViewById(R.id.title1);
                TextView values1 = (TextView) dialog.findViewById(R.id.values1);
                title1.setText(MainActivity.getInstance2().getString(R.string.symptoms));
                String symptoms = note.optString("211");
                symptoms = symptoms.replaceAll("\n","").trim();
                if(symptoms.endsWith(","))
                    symptoms = symptoms.substring(0,symptoms.length()-1);

                symptoms = symptoms.replaceAll(",","\n\u2022");
                values1.setText("\u2022\u00A0"+symptoms);
                title1.setVisibility(View.VISIBLE);
                values1.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
            if(!note.optString("Symptoms_Remarks").isEmpty()){
                TextView title2 = (TextView) dialog.findViewById(R.id.title2);
                TextView values2 = (TextView) dialog.findViewById(R.id.values2);
                title2.setText(MainActivity.getInstance2().getString(R.string.symptoms_remarks));
                values2.setText(note.optString("Symptoms_Remarks"));
                title2.setVisibility(View.VISIBLE);
                values2.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
            if(!note.optString("212").isEmpty()){
                TextView title3 = (TextView) dialog.findViewById(R.id.title3);
                TextView values3 = (TextView) dialog.findViewById(R.id.values3);
                title3.setText(MainActivity.getInstance2().getString(R.string.cancer_breast_cancer_breast_examination));
                String symptoms = note.optString("212");
                symptoms = symptoms.replaceAll("\n","").trim();
                if(symptoms.endsWith(","))
                    symptoms = symptoms.substring(0,symptoms.length()-1);

                symptoms = symptoms.replaceAll(",","\n\u2022");
                values3.setText("\u2022\u00A0"+symptoms);
                title3.setVisibility(View.VISIBLE);
                values3.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
            if(!note.optString("Exam_Remarks").isEmpty()){
                TextView title4 = (TextView) dialog.findViewById(R.id.title4);
                TextView values4 = (TextView) dialog.findViewById(R.id.values4);
                title4.setText(MainActivity.getInstance2().getString(R.string.oral_examination_remarks));
                values4.setText(note.optString("Exam_Remarks"));
                title4.setVisibility(View.VISIBLE);
                values4.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
    } catch (JSONException e) {
        new ResponseError("Error", e);
    }
        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
        dialogButton.setOnClickListener((v) -> {
            dismissDialog(dialog,v);
        });
        // When no field had content, the dialog is never shown and the flow goes straight to the
        // follow-up dialog.
        if(hasSymptoms)
            dialog.show();
        else
            NcdScreeningFragment.getInstance().showFollowupDialog();
    }

    /**
     * Unlike the lock in loadReferralData, this also disables remarks. It does not change
     * focusability.
     */
    private void disableInputs(){
        referralYes.setEnabled(false);
        referralNo.setEnabled(false);
        referredToSpinner.setEnabled(false);
        referredToOtherInput.setEnabled(false);
        remarksInput.setEnabled(false);
    }
    /**
     * Only type 1 persists anything. Any other type still draws follow-up transaction numbers and
     * builds an unsaved object. For type 1, the existing SR follow-ups are updated first, then a
     * new S follow-up is saved, due 30 days after the screened date and formatted as yyyy-MM-dd.
     */
    private void createFollowUp(int type)  {
        Calendar myCal = new GregorianCalendar();
        myCal.setTime(screening.getScreened_date());
        // These numbers are drawn before the type check, so they are taken even when nothing is
        // saved.
        TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());
        follow_up followup = new follow_up();
        followup.setId(UUID.randomUUID().toString());
        followup.setIndividual_id(individual);
        followup.setScreening_id(screening);
        followup.setDisease_type(AppHelper.diseaseCodes.get("Breast")+"");
        followup.setCreated_user(AppHelper.getCurrentUser().getId());
        followup.setCreated_time(new Date());
        followup.setTxn_time(new Date());
        followup.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
        followup.setIndv_txn_num(txnNumbers.getIndvTxnNum());
        followup.setSubcenter_id(AppHelper.getSubcenter());
        followup.setTxn_sub_center(AppHelper.getSubcenter().getId());
        followup.setTxn_user_id(AppHelper.getCurrentUser().getId());
        followup.setCompleted(false);
        followup.setActive(true);
        followup.setFrom_level(FacilityType.SUBCENTER.getId());
        followup.setFrom_user(AppHelper.getCurrentUser().getId());
        followup.setTo_level(FacilityType.SUBCENTER.getId());
        SimpleDateFormat sdfRecordDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (type == 1) {
            AppHelper.updateFollowUps(AppHelper.diseaseCodes.get("Breast"), FollowUpConstants.FollowUpType.SR.toString(), PatientLandingFragment.getInstance().getCurrentIndividual().getId(),2);
            followup.setType(FollowUpConstants.FollowUpType.S.toString());
            followup.setReason("Suspected And Referred");
            myCal.add(Calendar.DATE, 30);
            followup.setDue_date(sdfRecordDate.format(myCal.getTime()));
            followUpDao.createOrUpdate(followup);
        }
          }

    /**
     * Looks up the views, fills the spinner from referred_to_options and wires the handlers as
     * method references. It must run before loadReferralData, which relies on these fields and on
     * the toggle listener.
     */
    private void bindViews(View view) {
        referralYes = (RadioButton) view.findViewById(R.id.cancer_referral_yes);
        referralNo = (RadioButton) view.findViewById(R.id.cancer_referral_no);
        referredToLabel = (TextView) view.findViewById(R.id.hypertension_referred_to);
        referredToSpinner = (Spinner) view.findViewById(R.id.referred_to_value);
        ArrayAdapter<CharSequence> referredToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        // The spinner starts disabled and is enabled only through onReferralToggled when Yes
        // becomes checked.
        referredToSpinner.setEnabled(false);
        referredToOtherLabel = (TextView) view.findViewById(R.id.cancer_referred_to_other);
        referredToOtherInput = (EditText) view.findViewById(R.id.cancer_referred_to_other_value);
        BreastCancerReferral ob = this;
        remarksInput = (EditText) view.findViewById(R.id.oral_remarks_input);
        remarksInput.setOnTouchListener(ob::onRemarksTouch);
        followupButton = (Button) view.findViewById(R.id.referral_followup);
        followupButton.setOnClickListener(ob::onFollowupClicked);
        Button referralBackButton = (Button) view.findViewById(R.id.referral_back);
        referralBackButton.setOnClickListener(BreastCancerReferral::onBackClicked);
        saveButton = (Button) view.findViewById(R.id.referral_save);
        saveButton.setOnClickListener(ob::onSaveClicked);
        referralYes.setOnCheckedChangeListener(ob::onReferralToggled);
        referredToSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // "Other" is detected by comparing the displayed text, ignoring case, with
                // R.string.other. Any other choice disables the free-text field and clears it, so
                // collectFormData then omits refOther.
                if(String.valueOf(referredToSpinner.getSelectedItem()).equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))){
                    referredToOtherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
                    referredToOtherInput.setEnabled(true);
                }else{
                    referredToOtherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.background));
                    referredToOtherInput.setEnabled(false);
                    referredToOtherInput.setText("");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        referredToOtherInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit resets the field's background from the error style to the normal grey
                // one.
                referredToOtherInput.setBackgroundResource(R.drawable.textfield_selector_grey_bg);
            }
        });
    }

    // A touch released on the right-hand drawable of the remarks field starts voice input
    private boolean onRemarksTouch(View view, MotionEvent event) {
        // getCompoundDrawables()[2] is the right-hand drawable, so the layout must give the
        // remarks field one.
        if(event.getAction() == MotionEvent.ACTION_UP && event.getRawX()>=(remarksInput.getRight()-remarksInput.getCompoundDrawables()[2].getBounds().width())) {
            AppHelper.startSpeechRecognition(1009, context.getString(R.string.remarks),MainActivity.getInstance2());
            return true;
        }
        return false;
    }

    private  static void onCancelDialog(DialogInterface dialog, int option) {
        dialog.cancel();
    }
    private  static void onOkDialog(DialogInterface dialog, int option) {
        dialog.cancel();
    }
    /**
     * attributeChanged is set after updateWorkflowState has computed the counts but before
     * persistRecords reads it, so this save creates the suspected-and-referred follow-up.
     */
    private void onConfirmReferral(DialogInterface dialog, int option){
        screening.setAttribute_id(AppHelper.statusCodes.get("Suspected And Referred"));
        updateWorkflowState();
        attributeChanged = true;
        saveTransaction();
    }

    /**
     * Validates, gathers the form data, then picks one of three paths: confirm a referral, save a
     * non-referral directly or ask to refer, or save an already referred screening as it is.
     */
    private void onSaveClicked(View view) {
        if(referralYes.isChecked() && referredToSpinner.getSelectedItemPosition() == 0) {
            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.referred_to) + " " + MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();
            // The countdown shows the toast again on each 1000 ms tick over 2000 ms, so the
            // message stays up longer.
            new ToastCountdown(this, 2000, 1000, toast).start();
            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
            // formData is updated before any branch, so it holds the new values even on paths that
            // end in a dialog.
            collectFormData();
            int loadedAction = Integer.parseInt(screening.getWorkflow_action_id().getId());
            // This reads the workflow action as loaded. updateWorkflowState runs only on the
            // paths that save, so formData in memory holds the new values even on paths that
            // show a dialog instead of saving, but the screening does not.
            if(loadedAction < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())){
            // Yes asks for confirmation first, and only the positive button saves, through
            // onConfirmReferral. The message gets an extra line when there are no personal history
            // records, whether the result is null or empty.
            if(referralYes.isChecked()){
                String message = MainActivity.getInstance2().getString(R.string.referral_confirmation);
                if(NcdScreeningFragment.getInstance().getPersonalHistoryRecords() == null || NcdScreeningFragment.getInstance().getPersonalHistoryRecords().size() == 0){
                    message = message +"\n"+ MainActivity.getInstance2().getString(R.string.personal_history_completion);
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance2());
                dialog.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
                dialog.setMessage(message);
                dialog.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), this::onConfirmReferral);
                dialog.setNegativeButton(MainActivity.getInstance2().getString(R.string.no), (d,o) -> onCancelDialog(d,o));

                dialog.create().show();
            } else {
                // No referral is saved directly only when the findings dialog showed nothing and
                // the count of recent breast screenings is below AppHelper.maxScreenCount.
                // Otherwise a refer-patient dialog appears and nothing is saved.
                if (!hasSymptoms && AppHelper.countRecentScreenings(AppHelper.diseaseCodes.get("Breast"),individual.getId()) < AppHelper.maxScreenCount) {
                    screening.setAttribute_id(AppHelper.statusCodes.get("No Visible Symptoms"));
                    updateWorkflowState();
                    saveTransaction();
                    }
                else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance2());
                    dialog.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
                    dialog.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
                    dialog.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), BreastCancerReferral::onOkDialog);
                    dialog.create().show();
                }
            }
    } else {
            // Past "PHC Referred By ASHA" the workflow action is left unchanged, but the health
            // record, any history rows and the follow-up status are still saved.
            updateWorkflowState();
            saveTransaction();
    }
    }

    /**
     * Unchecking Yes resets the spinner to position 0, so collectFormData then omits refTo.
     */
    private void onReferralToggled(CompoundButton compoundButton, boolean isChecked){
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
     * Table names come from the ORMLite annotations on each entity. They serve as keys for
     * TxnManager counts and for nextTxnNumbers.
     */
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Runs inside the transaction. Each table written draws a fresh global and individual
     * transaction pair just before its write. The health record stores the serialized formData.
     * The closing follow-up status update runs on every call.
     */
    private Void persistRecords() {
        if(healthRecordModified) {
            TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
            healthRecord.setData(formData.toString());
            healthRecord.setTxn_time(new Date());
            healthRecord.setGlobal_txn_num(txn.getGlobalTxnNum());
            healthRecord.setIndv_txn_num(txn.getIndvTxnNum());
            healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(healthRecord);
        }
            if(screeningModified) {
                TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(screeningTable, 0, individual.getId());
                screening.setGlobal_txn_num(txn.getGlobalTxnNum());
                screening.setIndv_txn_num(txn.getIndvTxnNum());
                screeningDao.createOrUpdate(screening);
            }
            if(historyModified) {
                TxnNumbers txn = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());
                screening_history screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID().toString());
                screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Breast"));
                // The first history row records "Screening Completed" under the same conditions
                // updateWorkflowState counted. When neither holds, the row is built but not saved.
                boolean firstRowNeeded = true;
                if ((initialTabletStatus.equals(AppHelper.workflowActions.get("Screening Initiated").getTablet_status())
                        && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status()))) {
                    screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
                } else if (!AppHelper.isScreeningCompleted(screening.getId())) {
                    screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
                } else {
                    firstRowNeeded = false;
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
                screeningHistory.setGlobal_txn_num(txn.getGlobalTxnNum());
                screeningHistory.setIndv_txn_num(txn.getIndvTxnNum());
                if (firstRowNeeded) {
                    screeningHistoryDao.createOrUpdate(screeningHistory);
                }
                // The second history row records the screening's current workflow action, such as
                // a referral level.
                if (!initialTabletStatus.equals(screening.getWorkflow_action_id().getTablet_status())
                        && !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
                    screeningHistory = new screening_history();
                    screeningHistory.setId(UUID.randomUUID().toString());
                    screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Breast"));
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
                    // This second history row draws its own pair when the first row was saved,
                    // and otherwise uses the pair drawn above.
                    if (firstRowNeeded) {
                        txn = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());
                    }
                    screeningHistory.setGlobal_txn_num(txn.getGlobalTxnNum());
                    screeningHistory.setIndv_txn_num(txn.getIndvTxnNum());
                    screeningHistoryDao.createOrUpdate(screeningHistory);
                }
            }

            // Only a confirmed referral creates the suspected follow-up row.
            if(attributeChanged){
                createFollowUp(1);
            }
        // This always draws a follow-up pair, matching the extra one added to followUpTxnCount.
        TxnNumbers txnf = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());
        AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.RES.toString(), AppHelper.diseaseCodes.get("Breast"),txnf.getGlobalTxnNum(),txnf.getIndvTxnNum(),1);
        return null;
    }

    /**
     * The individual and the DAOs are assigned before bindViews and the queries that need them. If
     * no screening is found, screening and healthRecord stay null and no saved data is loaded.
     */
    public View createView() {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.cancer_referal, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        bindViews(view);
        try {
            // Takes the newest breast screening by created_time among rows whose ind_state is null
            // or not 2.
            List<screening> screeningList = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screeningList != null && screeningList.size() > 0) {
                screening = screeningList.get(0);
                // The loaded status becomes the baseline that the history conditions compare the
                // saved status against.
                initialTabletStatus = screening.getWorkflow_action_id().getTablet_status();
                List<health_record> healthRecordList = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).query();
                if (healthRecordList != null && healthRecordList.size() > 0) {
                    healthRecord = healthRecordList.get(0);
                    loadReferralData();
                } else {
                    // A new record gets a fresh UUID and creation fields here, but it is written
                    // only when the user saves.
                    healthRecord = new health_record();
                    healthRecord.setIndividual_id(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Breast"));
                    healthRecord.setHealth_record_type_id(201);
                    healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                    healthRecord.setCreated_time(new Date());

                }
                // Before the ASHA referral step, the status text is the statusCodes key whose
                // value is the screening's attribute, or blank when the attribute is negative.
                // After it, the text is the workflow action's tablet status.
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
            new ResponseError("Error", e);
        }
        // The findings dialog is built even when no screening was found.
        showResultDialog();
        // The null check comes first, so getId is never called on a missing screening. The
        // follow-up button stays only for a screening AppHelper reports as completed.
        if(screening == null || !AppHelper.isScreeningCompleted(screening.getId())) {
            followupButton.setVisibility(View.GONE);
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
        return view;
    }



    private void onFollowupClicked(View view) {
        AppHelper.sendPriorityFollowUp(MainActivity.getInstance2(), individual.getId(), AppHelper.diseaseCodes.get("Breast"));
    }

    private static void onBackClicked(View view) {
            NcdScreeningFragment.getInstance().showBreastStep(2);
    }


}
