/*
 * Shows, fills and saves a patient's personal disease history screen, with a Yes/No answer and a
 * treatment Yes/No answer for each condition. createView loads the current patient and their
 * latest record of type 903, binds the radio buttons and restores answers from the "913" section
 * of that record's JSON. Yes/No listeners enable, disable and clear the matching treatment
 * buttons. The debounced save button validates, then saveForm merges the answers into the loaded
 * section and stores the record only if something changed or the record was renewed. createView
 * must run before anything else, because it sets gender, the DAO, the patient and healthRecord,
 * which every later step reads.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.log.ResponseError;

import app.dialog.SnomedMapper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebouncedClickListener;
import app.util.AppHelper;

import txn.TxnManager;
import txn.TxnNumbers;

/**
 * Not a view itself: it keeps references to the inflated widgets and the record being edited, so
 * one instance serves exactly one inflated screen.
 */
public class PersonalHistoryForm {
    /**
     * Either the newest matching record loaded in createView or a fresh one from createRecord;
     * saveForm fills and persists whichever it holds.
     */
    health_record healthRecord;
    /**
     * Copied from the patient's gender id; every check compares it case-insensitively with "M" to
     * hide, skip loading and skip saving the breast and cervical rows.
     */
    String gender;
    /**
     * Whole JSON document of the record; populateForm replaces it with the stored data, and
     * saveForm puts the "913" section back into it before serialising. For a brand-new record it
     * stays empty, so the saved data holds only "913".
     */
    JSONObject formData = new JSONObject();
    private Context context;
    /**
     * Set from SnomedMapper.isEhrEnabled() in createView; when true, the stored section passes
     * through applyCodeMap on load and applyTermMap on save.
     */
    private boolean encrypted = false;
    /**
     * True only when the latest record is at least 182 days old; it forces saveForm to store a new
     * record even when no answer changed.
     */
    private boolean renewRecord = false;
    private Button backButton;
    private Button saveButton;
    private RadioButton hypertensionYes;
    private RadioButton hypertensionNo;
    private RadioButton diabetesYes;
    private RadioButton diabetesNo;
    private RadioButton heartDiseaseYes;
    private RadioButton heartDiseaseNo;
    private RadioButton strokeYes;
    private RadioButton strokeNo;
    private RadioButton kidneyFailureYes;
    private RadioButton kidneyFailureNo;
    private RadioButton strokeTreatmentYes;
    private RadioButton strokeTreatmentNo;
    private RadioButton kidneyFailureTreatmentYes;
    private RadioButton kidneyFailureTreatmentNo;
    private RadioButton heartDiseaseTreatmentYes;
    private RadioButton heartDiseaseTreatmentNo;
    private RadioButton diabetesTreatmentYes;
    private RadioButton diabetesTreatmentNo;
    private RadioButton hypertensionTreatmentYes;
    private RadioButton hypertensionTreatmentNo;
    private RadioButton nonhealingWoundNo;
    private RadioButton nonhealingWoundTreatmentYes;
    private RadioButton nonhealingWoundTreatmentNo;
    private RadioButton copdYes;
    private RadioButton copdNo;
    private RadioButton copdTreatmentYes;
    private RadioButton copdTreatmentNo;
    private RadioButton asthmaYes;
    private RadioButton asthmaNo;
    private RadioButton asthmaTreatmentYes;
    private RadioButton asthmaTreatmentNo;
    private RadioButton otherYes;
    private RadioButton otherNo;
    private RadioButton otherTreatmentYes;
    private RadioButton otherTreatmentNo;
    private EditText personalHistoryOther;
    private individual patient;
    private RadioButton oralCancerYes;
    private RadioButton oralCancerNo;
    private RadioButton oralCancerTreatmentYes;
    private RadioButton oralCancerTreatmentNo;
    private RadioButton breastCancerYes;
    private RadioButton breastCancerNo;
    private RadioButton breastCancerTreatmentYes;
    private RadioButton breastCancerTreatmentNo;
    private RadioButton cervicalCancerYes;
    private RadioButton cervicalCancerNo;
    private RadioButton cervicalCancerTreatmentYes;
    private RadioButton cervicalCancerTreatmentNo;
    private RadioButton nonhealingWoundYes;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * The "913" section as loaded, after code mapping when encrypted; saveForm writes its answers
     * into this same object. It stays null when there is no record or no "913" key.
     */
    private JSONObject existingData; //For editing
    /**
     * Table name that ORMLite derives from the health_record class; used as the key for both the
     * transaction count map and the transaction number lookup.
     */
    private String tableName = DatabaseTableConfig.extractTableName(health_record.class);

    /**
     * The context must be an Activity, because createView and saveForm cast it to inflate the
     * layout and check isFinishing.
     */
    public PersonalHistoryForm(Context context) {
        this.context = context;
    }

    /**
     * Precondition: gender is already set, since the row hiding below calls equalsIgnoreCase on
     * it. Every view id must exist in the layout, as setListeners dereferences each looked-up
     * field.
     */
    private void bindViews(View root) {
        hypertensionYes = root.findViewById(R.id.hypertension_yes);
        hypertensionNo = root.findViewById(R.id.hypertension_no);
        hypertensionTreatmentYes = root.findViewById(R.id.hypertension_under_treatment_yes);
        hypertensionTreatmentNo = root.findViewById(R.id.hypertension_under_treatment_no);

        diabetesYes = root.findViewById(R.id.diabeties_yes);
        diabetesNo = root.findViewById(R.id.diabeties_no);
        diabetesTreatmentYes = root.findViewById(R.id.diabeties_under_treatment_yes);
        diabetesTreatmentNo = root.findViewById(R.id.diabeties_under_treatment_no);

        heartDiseaseYes = root.findViewById(R.id.heart_disease_yes);
        heartDiseaseNo = root.findViewById(R.id.heart_disease_no);
        heartDiseaseTreatmentYes = root.findViewById(R.id.heart_disease_under_treatment_yes);
        heartDiseaseTreatmentNo = root.findViewById(R.id.heart_disease_under_treatment_no);

        strokeYes = root.findViewById(R.id.stroke_yes);
        strokeNo = root.findViewById(R.id.stroke_no);
        strokeTreatmentYes = root.findViewById(R.id.stroke_under_treatment_yes);
        strokeTreatmentNo = root.findViewById(R.id.stroke_under_treatment_no);

        kidneyFailureYes = root.findViewById(R.id.kidney_failure_yes);
        kidneyFailureNo = root.findViewById(R.id.kidney_failure_no);
        kidneyFailureTreatmentYes = root.findViewById(R.id.kidney_failure_under_treatment_yes);
        kidneyFailureTreatmentNo = root.findViewById(R.id.kidney_failure_under_treatment_no);

        nonhealingWoundYes = root.findViewById(R.id.nonhealing_wound_yes);
        nonhealingWoundNo = root.findViewById(R.id.nonhealing_wound_no);
        nonhealingWoundTreatmentYes = root.findViewById(R.id.nonhealing_wound_under_treatment_yes);
        nonhealingWoundTreatmentNo = root.findViewById(R.id.nonhealing_wound_under_treatment_no);

        copdYes = root.findViewById(R.id.copd_yes);
        copdNo = root.findViewById(R.id.copd_no);
        copdTreatmentYes = root.findViewById(R.id.copd_under_treatment_yes);
        copdTreatmentNo = root.findViewById(R.id.copd_under_treatment_no);

        asthmaYes = root.findViewById(R.id.asthma_yes);
        asthmaNo = root.findViewById(R.id.asthma_no);
        asthmaTreatmentYes = root.findViewById(R.id.asthma_under_treatment_yes);
        asthmaTreatmentNo = root.findViewById(R.id.asthma_under_treatment_no);

        otherYes = root.findViewById(R.id.other_yes);
        otherNo = root.findViewById(R.id.other_no);
        otherTreatmentYes = root.findViewById(R.id.other_under_treatment_yes);
        otherTreatmentNo = root.findViewById(R.id.other_under_treatment_no);
        personalHistoryOther = root.findViewById(R.id.personal_history_other);

        oralCancerYes = root.findViewById(R.id.oral_cancer_yes);
        oralCancerNo = root.findViewById(R.id.oral_cancer_no);
        oralCancerTreatmentYes = root.findViewById(R.id.oral_cancer_under_treatment_yes);
        oralCancerTreatmentNo = root.findViewById(R.id.oral_cancer_under_treatment_no);

        breastCancerYes = root.findViewById(R.id.breast_cancer_yes);
        breastCancerNo = root.findViewById(R.id.breast_cancer_no);
        breastCancerTreatmentYes = root.findViewById(R.id.breast_cancer_under_treatment_yes);
        breastCancerTreatmentNo = root.findViewById(R.id.breast_cancer_under_treatment_no);

        cervicalCancerYes = root.findViewById(R.id.cervical_cancer_yes);
        cervicalCancerNo = root.findViewById(R.id.cervical_cancer_no);
        cervicalCancerTreatmentYes = root.findViewById(R.id.cervical_cancer_under_treatment_yes);
        cervicalCancerTreatmentNo = root.findViewById(R.id.cervical_cancer_under_treatment_no);

        // Breast and cervical rows are hidden for "M" in either case, matching the gender test
        // elsewhere. gender must be assigned before bindViews runs.
        if (gender.equalsIgnoreCase("M")) {
            // The rows are only hidden; their radio buttons stay bound and listened to, and
            // populateForm and saveForm separately skip their keys for "M".
            root.findViewById(R.id.crvCancerRow).setVisibility(View.GONE);
            root.findViewById(R.id.brstCancerRow).setVisibility(View.GONE);
        }

        backButton = root.findViewById(R.id.personal_history_back);
        // The back button gets its listener here, while the save button's listener is attached in
        // setListeners.
        backButton.setOnClickListener(this::onBackClicked);

        saveButton = root.findViewById(R.id.personal_history_save);

        // Called last, because it dereferences every field assigned above.
        setListeners();
    }

    /**
     * Only the condition Yes/No buttons get change listeners; the treatment buttons have none, and
     * their state is read only when saving.
     */
    private void setListeners() {
        hypertensionYes.setOnCheckedChangeListener(this::onHypertensionYesChecked);
        hypertensionNo.setOnCheckedChangeListener(this::onHypertensionNoChecked);
        diabetesYes.setOnCheckedChangeListener(this::onDiabetesYesChecked);
        diabetesNo.setOnCheckedChangeListener(this::onDiabetesNoChecked);
        heartDiseaseYes.setOnCheckedChangeListener(this::onHeartDiseaseYesChecked);
        heartDiseaseNo.setOnCheckedChangeListener(this::onHeartDiseaseNoChecked);
        strokeYes.setOnCheckedChangeListener(this::onStrokeYesChecked);
        strokeNo.setOnCheckedChangeListener(this::onStrokeNoChecked);
        kidneyFailureYes.setOnCheckedChangeListener(this::onKidneyYesChecked);
        kidneyFailureNo.setOnCheckedChangeListener(this::onKidneyNoChecked);
        nonhealingWoundYes.setOnCheckedChangeListener(this::onNonhealingWoundYesChecked);
        nonhealingWoundNo.setOnCheckedChangeListener(this::onNonhealingWoundNoChecked);
        copdYes.setOnCheckedChangeListener(this::onCopdYesChecked);
        copdNo.setOnCheckedChangeListener(this::onCopdNoChecked);
        asthmaYes.setOnCheckedChangeListener(this::onAsthmaYesChecked);
        asthmaNo.setOnCheckedChangeListener(this::onAsthmaNoChecked);
        otherYes.setOnCheckedChangeListener(this::onOtherYesChecked);
        otherNo.setOnCheckedChangeListener(this::onOtherNoChecked);
        personalHistoryOther.setOnTouchListener(this::onRemarksTouched);
        oralCancerYes.setOnCheckedChangeListener(this::onOralCancerYesChecked);
        oralCancerNo.setOnCheckedChangeListener(this::onOralCancerNoChecked);
        breastCancerYes.setOnCheckedChangeListener(this::onBreastCancerYesChecked);
        breastCancerNo.setOnCheckedChangeListener(this::onBreastCancerNoChecked);
        cervicalCancerYes.setOnCheckedChangeListener(this::onCervicalCancerYesChecked);
        cervicalCancerNo.setOnCheckedChangeListener(this::onCervicalCancerNoChecked);
        // The save logic lives only in onSingleClick; onDoubleClick just shows a warning toast and
        // saves nothing.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View arg0) {
                // A null or empty message means valid. Because this blocks "other = Yes with empty
                // details", the matching check inside saveForm is never reached from this button.
                String alertMsgs = validateOtherDetails();
                if (alertMsgs == null || alertMsgs.isEmpty()) {
                    saveForm();
                    // Runs right after saveForm returns, whether or not saveForm actually wrote a
                    // record.
                    NcdScreeningFragment.getInstance().refreshLanding();
                } else {
                    Toast.makeText(context, alertMsgs, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDoubleClick(View arg0) {
                Toast.makeText(context, context.getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Positive action of the back dialog. For "M" it goes straight back to the landing screen; for
     * any other gender value it calls showPersonalHistory with 1. Nothing is saved on this path.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        if (gender.equalsIgnoreCase("M")) {
            NcdScreeningFragment.getInstance().refreshLanding();
        } else {
            NcdScreeningFragment.getInstance().showPersonalHistory(1);
        }
    }

    /**
     * Asks for confirmation before leaving. The message comes from the change_lang string
     * resource, and the "no" answer only cancels the dialog.
     */
    private void onBackClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.are_you_sure));
        builder.setMessage(context.getResources().getString(R.string.change_lang));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), this::onExitConfirmed);
        builder.setNegativeButton(context.getResources().getString(R.string.no), PersonalHistoryForm::onExitCancelled);
        builder.show();
    }

    /**
     * The No handlers run only when their button becomes checked, because the listener also fires
     * when the button is unchecked. Disabling and unchecking both treatment buttons means a No
     * answer can never carry a treatment answer, which matches saveForm writing the treatment key
     * as false for No.
     */
    private void onStrokeNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            strokeTreatmentYes.setEnabled(false);
            strokeTreatmentNo.setEnabled(false);
            strokeTreatmentYes.setChecked(false);
            strokeTreatmentNo.setChecked(false);
        }
    }

    /**
     * The Yes handlers only re-enable the treatment pair. An earlier treatment choice cleared by
     * No is not restored, so the user must pick it again.
     */
    private void onKidneyYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            kidneyFailureTreatmentYes.setEnabled(true);
            kidneyFailureTreatmentNo.setEnabled(true);
        }
    }

    private void onKidneyNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            kidneyFailureTreatmentYes.setEnabled(false);
            kidneyFailureTreatmentNo.setEnabled(false);
            kidneyFailureTreatmentYes.setChecked(false);
            kidneyFailureTreatmentNo.setChecked(false);
        }
    }

    private void onNonhealingWoundYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            nonhealingWoundTreatmentYes.setEnabled(true);
            nonhealingWoundTreatmentNo.setEnabled(true);
        }
    }

    private void onNonhealingWoundNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            nonhealingWoundTreatmentYes.setEnabled(false);
            nonhealingWoundTreatmentNo.setEnabled(false);
            nonhealingWoundTreatmentYes.setChecked(false);
            nonhealingWoundTreatmentNo.setChecked(false);
        }
    }

    private void onCopdYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            copdTreatmentYes.setEnabled(true);
            copdTreatmentNo.setEnabled(true);
        }
    }

    private void onCopdNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            copdTreatmentYes.setEnabled(false);
            copdTreatmentNo.setEnabled(false);
            copdTreatmentYes.setChecked(false);
            copdTreatmentNo.setChecked(false);
        }
    }

    private void onAsthmaYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            asthmaTreatmentYes.setEnabled(true);
            asthmaTreatmentNo.setEnabled(true);
        }
    }

    private void onAsthmaNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            asthmaTreatmentYes.setEnabled(false);
            asthmaTreatmentNo.setEnabled(false);
            asthmaTreatmentYes.setChecked(false);
            asthmaTreatmentNo.setChecked(false);
        }
    }

    /**
     * Besides the treatment pair, "other" also enables the free-text details field.
     */
    private void onOtherYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            otherTreatmentYes.setEnabled(true);
            otherTreatmentNo.setEnabled(true);
            personalHistoryOther.setEnabled(true);
        }
    }

    /**
     * Clearing the text means that switching back to Yes starts with an empty field, and
     * validateOtherDetails then requires new details before saving.
     */
    private void onOtherNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            otherTreatmentYes.setEnabled(false);
            otherTreatmentNo.setEnabled(false);
            personalHistoryOther.setEnabled(false);
            otherTreatmentYes.setChecked(false);
            otherTreatmentNo.setChecked(false);
            personalHistoryOther.setText("");
        }
    }

    /**
     * Treats a finger lift over the field's right-hand compound drawable as a voice-input request.
     * Index 2 of getCompoundDrawables is the right drawable. For example, with a right edge of
     * 1000 px and a 64 px drawable, any lift at raw X of 936 or more starts speech recognition.
     * Returning true consumes that touch, and false leaves all other touches to the EditText.
     */
    private boolean onRemarksTouched(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // touch on the right-hand drawable starts voice input
            if (event.getRawX() >= personalHistoryOther.getRight() - personalHistoryOther.getCompoundDrawables()[2].getBounds().width()) {
                // Speech recognition is started through the activity from
                // MainActivity.getInstance2(), with request code 1015 and the remarks string as
                // its prompt.
                AppHelper.startSpeechRecognition(1015, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    private void onOralCancerYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            oralCancerTreatmentYes.setEnabled(true);
            oralCancerTreatmentNo.setEnabled(true);
        }
    }

    private void onOralCancerNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            oralCancerTreatmentYes.setEnabled(false);
            oralCancerTreatmentNo.setEnabled(false);
            oralCancerTreatmentYes.setChecked(false);
            oralCancerTreatmentNo.setChecked(false);
        }
    }

    private void onBreastCancerYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            breastCancerTreatmentYes.setEnabled(true);
            breastCancerTreatmentNo.setEnabled(true);
        }
    }

    private void onBreastCancerNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            breastCancerTreatmentYes.setEnabled(false);
            breastCancerTreatmentNo.setEnabled(false);
            breastCancerTreatmentYes.setChecked(false);
            breastCancerTreatmentNo.setChecked(false);
        }
    }

    private void onCervicalCancerYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            cervicalCancerTreatmentYes.setEnabled(true);
            cervicalCancerTreatmentNo.setEnabled(true);
        }
    }

    private void onCervicalCancerNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            cervicalCancerTreatmentYes.setEnabled(false);
            cervicalCancerTreatmentNo.setEnabled(false);
            cervicalCancerTreatmentYes.setChecked(false);
            cervicalCancerTreatmentNo.setChecked(false);
        }
    }

    /**
     * Same enable/clear pattern as the other conditions; populateForm relies on this Yes handler
     * enabling the treatment pair when it restores a saved Yes.
     */
    private void onHypertensionYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            hypertensionTreatmentYes.setEnabled(true);
            hypertensionTreatmentNo.setEnabled(true);
        }
    }

    private void onHypertensionNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            hypertensionTreatmentYes.setEnabled(false);
            hypertensionTreatmentNo.setEnabled(false);
            hypertensionTreatmentYes.setChecked(false);
            hypertensionTreatmentNo.setChecked(false);
        }
    }

    private void onDiabetesYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            diabetesTreatmentYes.setEnabled(true);
            diabetesTreatmentNo.setEnabled(true);
        }
    }

    private void onDiabetesNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            diabetesTreatmentYes.setEnabled(false);
            diabetesTreatmentNo.setEnabled(false);
            diabetesTreatmentYes.setChecked(false);
            diabetesTreatmentNo.setChecked(false);
        }
    }

    private void onHeartDiseaseYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            heartDiseaseTreatmentYes.setEnabled(true);
            heartDiseaseTreatmentNo.setEnabled(true);
        }
    }

    private void onHeartDiseaseNoChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            heartDiseaseTreatmentYes.setEnabled(false);
            heartDiseaseTreatmentNo.setEnabled(false);
            heartDiseaseTreatmentYes.setChecked(false);
            heartDiseaseTreatmentNo.setChecked(false);
        }
    }

    /**
     * Stroke's Yes handler sits apart from its No handler but behaves like every other Yes
     * handler.
     */
    private void onStrokeYesChecked(CompoundButton b, boolean value) {
        if (b.isChecked()) {
            strokeTreatmentYes.setEnabled(true);
            strokeTreatmentNo.setEnabled(true);
        }
    }


    /**
     * Static because it needs only the dialog; cancelling it leaves the form exactly as it was.
     */
    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * For each condition key present, it checks Yes or No. The treatment key is consulted only
     * when the condition is true, and an absent key leaves both buttons unchecked. Checking Yes
     * fires the Yes listener, which enables the treatment pair before the stored treatment answer
     * is applied, so the restored answer stays editable.
     */
    private void populateForm(JSONObject jsonObject) throws JSONException {
        // The whole record document is kept, so saveForm can write "913" back without losing any
        // other sections the record holds.
        this.formData = jsonObject;
        if (formData.has("913")) {
            existingData = formData.getJSONObject("913");
            if (encrypted) {
                // Stored sections may hold mapped codes; applyCodeMap returns the form the keys
                // below are read in, and saveForm later reverses this with applyTermMap.
                existingData = SnomedMapper.applyCodeMap(existingData);
            }
            // optBoolean yields true only for a boolean true or the string "true" in any case. Any
            // other value under a present key selects No.
            if (existingData.has("prsnlBp")) {
                if (existingData.optBoolean("prsnlBp")) {
                    hypertensionYes.setChecked(true);
                    if (existingData.has("prsnlBpUT")) {
                        if (existingData.optBoolean("prsnlBpUT")) {
                            hypertensionTreatmentYes.setChecked(true);
                        } else {
                            hypertensionTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    hypertensionNo.setChecked(true);
                }
            }
            if (existingData.has("prsnlDibts")) {
                if (existingData.optBoolean("prsnlDibts")) {
                    diabetesYes.setChecked(true);
                    if (existingData.has("prsnlDibtsUT")) {
                        if (existingData.optBoolean("prsnlDibtsUT")) {
                            diabetesTreatmentYes.setChecked(true);
                        } else {
                            diabetesTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    diabetesNo.setChecked(true);
                }
            }
            if (existingData.has("prsnlHeartDis")) {
                if (existingData.optBoolean("prsnlHeartDis")) {
                    heartDiseaseYes.setChecked(true);
                    if (existingData.has("prsnlHeartDisUT")) {
                        if (existingData.optBoolean("prsnlHeartDisUT")) {
                            heartDiseaseTreatmentYes.setChecked(true);
                        } else {
                            heartDiseaseTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    heartDiseaseNo.setChecked(true);
                }
            }
            if (existingData.has("prsnlStr")) {
                if (existingData.optBoolean("prsnlStr")) {
                    strokeYes.setChecked(true);
                    if (existingData.has("prsnlStrUT")) {
                        if (existingData.optBoolean("prsnlStrUT")) {
                            strokeTreatmentYes.setChecked(true);
                        } else {
                            strokeTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    strokeNo.setChecked(true);
                }
            }
            if (existingData.has("prsnlKdny")) {
                if (existingData.optBoolean("prsnlKdny")) {
                    kidneyFailureYes.setChecked(true);
                    if (existingData.has("prsnlKdnyUT")) {
                        if (existingData.optBoolean("prsnlKdnyUT")) {
                            kidneyFailureTreatmentYes.setChecked(true);
                        } else {
                            kidneyFailureTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    kidneyFailureNo.setChecked(true);
                }
            }
            if (existingData.has("nonHlWnd")) {
                if (existingData.optBoolean("nonHlWnd")) {
                    nonhealingWoundYes.setChecked(true);
                    if (existingData.has("nonHlWndUT")) {
                        if (existingData.optBoolean("nonHlWndUT")) {
                            nonhealingWoundTreatmentYes.setChecked(true);
                        } else {
                            nonhealingWoundTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    nonhealingWoundNo.setChecked(true);
                }
            }
            if (existingData.has("prsnlCpd")) {
                if (existingData.optBoolean("prsnlCpd")) {
                    copdYes.setChecked(true);
                    if (existingData.has("prsnlCpdUT")) {
                        if (existingData.optBoolean("prsnlCpdUT")) {
                            copdTreatmentYes.setChecked(true);
                        } else {
                            copdTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    copdNo.setChecked(true);
                }
            }
            if (existingData.has("prsnlAsthm")) {
                if (existingData.optBoolean("prsnlAsthm")) {
                    asthmaYes.setChecked(true);
                    if (existingData.has("prsnlAsthmUT")) {
                        if (existingData.optBoolean("prsnlAsthmUT")) {
                            asthmaTreatmentYes.setChecked(true);
                        } else {
                            asthmaTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    asthmaNo.setChecked(true);
                }
            }
            if (existingData.has("orlCancr")) {
                if (existingData.optBoolean("orlCancr")) {
                    oralCancerYes.setChecked(true);
                    if (existingData.has("orlCancrUT")) {
                        if (existingData.optBoolean("orlCancrUT")) {
                            oralCancerTreatmentYes.setChecked(true);
                        } else {
                            oralCancerTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    oralCancerNo.setChecked(true);
                }
            }
            // For "M" these keys are not read; any stored values stay in existingData and are
            // saved back unchanged.
            if (!gender.equalsIgnoreCase("M")) {
                if (existingData.has("brstCancr")) {
                    if (existingData.optBoolean("brstCancr")) {
                        breastCancerYes.setChecked(true);
                        if (existingData.has("brstCancrUT")) {
                            if (existingData.optBoolean("brstCancrUT")) {
                                breastCancerTreatmentYes.setChecked(true);
                            } else {
                                breastCancerTreatmentNo.setChecked(true);
                            }
                        }
                    } else {
                        breastCancerNo.setChecked(true);
                    }
                }
                if (existingData.has("crvCancr")) {
                    if (existingData.optBoolean("crvCancr")) {
                        cervicalCancerYes.setChecked(true);
                        if (existingData.has("crvCancrUT")) {
                            if (existingData.optBoolean("crvCancrUT")) {
                                cervicalCancerTreatmentYes.setChecked(true);
                            } else {
                                cervicalCancerTreatmentNo.setChecked(true);
                            }
                        }
                    } else {
                        cervicalCancerNo.setChecked(true);
                    }
                }
            }
            // Details are restored before the "other" radio. If "othr" is false, checking No fires
            // onOtherNoChecked, which clears the text just set, so details show only when "othr"
            // is true.
            if (existingData.has("othrDtls")) {
                personalHistoryOther.setText(existingData.optString("othrDtls"));
            }

            if (existingData.has("othr")) {
                if (existingData.optBoolean("othr")) {
                    otherYes.setChecked(true);
                    if (existingData.has("othrUT")) {
                        if (existingData.optBoolean("othrUT")) {
                            otherTreatmentYes.setChecked(true);
                        } else {
                            otherTreatmentNo.setChecked(true);
                        }
                    }
                } else {
                    otherNo.setChecked(true);
                }
            }
        }
    }

    /**
     * Reports one screening for this table against the patient by passing a single-entry map of
     * table name to 1 to the transaction manager.
     */
    private void logScreening() {
        LinkedHashMap<String, Integer> screeningMap = new LinkedHashMap<>();
        screeningMap.put(tableName, 1);
        TxnManager.getInstance().updateTxnCounts(patient.getId(), screeningMap);
    }

    /**
     * Builds a new unsaved record with a random UUID id, type 903, the "General" screening code,
     * and the current user and time. It does not touch formData, so a renewed record inherits the
     * old record's loaded answers.
     */
    private void createRecord() {
        healthRecord = new health_record();
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setIndividual_id(patient);
        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
        healthRecord.setHealth_record_type_id(903);
        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        healthRecord.setCreated_time(new Date());
    }

    /**
     * Merges the widget state into the section. Yes sets the condition key true; No sets both the
     * condition key and its treatment key false; when neither is checked, the keys are left as
     * loaded. A checked treatment button then overrides the treatment key. Example: hypertension
     * Yes with treatment No gives prsnlBp true and prsnlBpUT false, while hypertension No gives
     * both false.
     */
    private void saveForm() {
        Long startTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        // For a new record this snapshot is the empty object's text, so any answered question
        // counts as a change.
        String existingFormData = jsonObject.toString();
        if (existingData != null) {
            existingFormData = existingData.toString();
            // jsonObject now is existingData itself, so every put below edits the loaded section.
            // The string snapshot taken just before is what preserves the prior state for change
            // detection.
            jsonObject = existingData;
        }
        try {
            if (hypertensionYes.isChecked()) {
                jsonObject.put("prsnlBp", true);
            } else {
                if (hypertensionNo.isChecked()) {
                    jsonObject.put("prsnlBp", false);
                    jsonObject.put("prsnlBpUT", false);
                }
            }

            if (hypertensionTreatmentYes.isChecked()) {
                jsonObject.put("prsnlBpUT", true);
            } else {
                if (hypertensionTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlBpUT", false);
                }
            }

            if (diabetesYes.isChecked()) {
                jsonObject.put("prsnlDibts", true);
            } else {
                if (diabetesNo.isChecked()) {
                    jsonObject.put("prsnlDibts", false);
                    jsonObject.put("prsnlDibtsUT", false);
                }
            }

            if (diabetesTreatmentYes.isChecked()) {
                jsonObject.put("prsnlDibtsUT", true);
            } else {
                if (diabetesTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlDibtsUT", false);
                }
            }

            if (heartDiseaseYes.isChecked()) {
                jsonObject.put("prsnlHeartDis", true);
            } else {
                if (heartDiseaseNo.isChecked()) {
                    jsonObject.put("prsnlHeartDis", false);
                    jsonObject.put("prsnlHeartDisUT", false);
                }
            }

            if (heartDiseaseTreatmentYes.isChecked()) {
                jsonObject.put("prsnlHeartDisUT", true);
            } else {
                if (heartDiseaseTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlHeartDisUT", false);
                }
            }

            if (strokeYes.isChecked()) {
                jsonObject.put("prsnlStr", true);
            } else {
                if (strokeNo.isChecked()) {
                    jsonObject.put("prsnlStr", false);
                    jsonObject.put("prsnlStrUT", false);
                }
            }

            if (strokeTreatmentYes.isChecked()) {
                jsonObject.put("prsnlStrUT", true);
            } else {
                if (strokeTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlStrUT", false);
                }
            }

            if (kidneyFailureYes.isChecked()) {
                jsonObject.put("prsnlKdny", true);
            } else {
                if (kidneyFailureNo.isChecked()) {
                    jsonObject.put("prsnlKdny", false);
                    jsonObject.put("prsnlKdnyUT", false);
                }
            }

            if (kidneyFailureTreatmentYes.isChecked()) {
                jsonObject.put("prsnlKdnyUT", true);
            } else {
                if (kidneyFailureTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlKdnyUT", false);
                }
            }

            if (nonhealingWoundYes.isChecked()) {
                jsonObject.put("nonHlWnd", true);
            } else {
                if (nonhealingWoundNo.isChecked()) {
                    jsonObject.put("nonHlWnd", false);
                    jsonObject.put("nonHlWndUT", false);
                }
            }

            if (nonhealingWoundTreatmentYes.isChecked()) {
                jsonObject.put("nonHlWndUT", true);
            } else {
                if (nonhealingWoundTreatmentNo.isChecked()) {
                    jsonObject.put("nonHlWndUT", false);
                }
            }

            if (copdYes.isChecked()) {
                jsonObject.put("prsnlCpd", true);
            } else {
                if (copdNo.isChecked()) {
                    jsonObject.put("prsnlCpd", false);
                    jsonObject.put("prsnlCpdUT", false);
                }
            }

            if (copdTreatmentYes.isChecked()) {
                jsonObject.put("prsnlCpdUT", true);
            } else {
                if (copdTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlCpdUT", false);
                }
            }

            if (asthmaYes.isChecked()) {
                jsonObject.put("prsnlAsthm", true);
            } else {
                if (asthmaNo.isChecked()) {
                    jsonObject.put("prsnlAsthm", false);
                    jsonObject.put("prsnlAsthmUT", false);
                }
            }

            if (asthmaTreatmentYes.isChecked()) {
                jsonObject.put("prsnlAsthmUT", true);
            } else {
                if (asthmaTreatmentNo.isChecked()) {
                    jsonObject.put("prsnlAsthmUT", false);
                }
            }

            if (oralCancerYes.isChecked()) {
                jsonObject.put("orlCancr", true);
            } else {
                if (oralCancerNo.isChecked()) {
                    jsonObject.put("orlCancr", false);
                    jsonObject.put("orlCancrUT", false);
                }
            }

            if (oralCancerTreatmentYes.isChecked()) {
                jsonObject.put("orlCancrUT", true);
            } else {
                if (oralCancerTreatmentNo.isChecked()) {
                    jsonObject.put("orlCancrUT", false);
                }
            }

            // For "M" the breast and cervical keys are neither added nor changed.
            if (!gender.equalsIgnoreCase("M")) {
                if (breastCancerYes.isChecked()) {
                    jsonObject.put("brstCancr", true);
                } else {
                    if (breastCancerNo.isChecked()) {
                        jsonObject.put("brstCancr", false);
                        jsonObject.put("brstCancrUT", false);
                    }
                }
                if (breastCancerTreatmentYes.isChecked()) {
                    jsonObject.put("brstCancrUT", true);
                } else {
                    if (breastCancerTreatmentNo.isChecked()) {
                        jsonObject.put("brstCancrUT", false);
                    }
                }
                if (cervicalCancerYes.isChecked()) {
                    jsonObject.put("crvCancr", true);
                } else {
                    if (cervicalCancerNo.isChecked()) {
                        jsonObject.put("crvCancr", false);
                        jsonObject.put("crvCancrUT", false);
                    }
                }


                if (cervicalCancerTreatmentYes.isChecked()) {
                    jsonObject.put("crvCancrUT", true);
                } else {
                    if (cervicalCancerTreatmentNo.isChecked()) {
                        jsonObject.put("crvCancrUT", false);
                    }
                }
            }

            if (otherYes.isChecked()) {
                jsonObject.put("othr", true);
                // Reached only if saveForm is called without validateOtherDetails. It shows the
                // error and returns before storing, though earlier puts have already changed
                // jsonObject in memory.
                if (personalHistoryOther.getText().toString().isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.error_common) + " " + context.getResources().getString(R.string.other_details)
                            + " " + context.getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    jsonObject.put("othrDtls", personalHistoryOther.getText());
                }
            } else {
                if (otherNo.isChecked()) {
                    jsonObject.put("othr", false);
                    jsonObject.put("othrUT", false);
                }
            }

            if (otherTreatmentYes.isChecked()) {
                jsonObject.put("othrUT", true);
            } else {
                if (otherTreatmentNo.isChecked()) {
                    jsonObject.put("othrUT", false);
                }
            }

        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }
        // Change detection and rule evaluation keep using the code-form jsonObject, while the
        // record stores the term-mapped copy when encrypted is true.
        JSONObject termJson = jsonObject;
        try {
            if (encrypted) {
                termJson = SnomedMapper.applyTermMap(jsonObject);
            } else {
                termJson = jsonObject;
            }
            formData.put("913", termJson);
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }
        try {
            // Stores only when the section differs from its loaded snapshot or the record is being
            // renewed. Example: reopening a 10-day-old record and pressing save without edits
            // writes nothing, while a 200-day-old record is stored as a new record even unchanged.
            // Both forms are code-form, so the comparison is like for like.
            if (!AppHelper.jsonEquals(jsonObject, new JSONObject(existingFormData)) || renewRecord) {
                // Logged before the transaction numbers are fetched, and only on the paths that
                // actually store.
                logScreening();
                // formData is the whole document; for a renewed record it still carries everything
                // from the old record, plus this save's "913" section.
                healthRecord.setData(formData.toString());
                healthRecord.setTxn_time(new Date());
                healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
                healthRecord.setSubcenter_id(AppHelper.getSubcenter());
                healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                // Fresh global and per-patient transaction numbers are taken for every stored save
                // and copied onto the record before writing.
                TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(tableName, 0, patient.getId());
                healthRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
                healthRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
                // ORMLite's createOrUpdate inserts when no row has this id and updates otherwise.
                // A renewed record has a new UUID, so it is inserted beside the old row, which
                // remains.
                healthRecordDao.createOrUpdate(healthRecord);
                if (encrypted) {
                    // Rules receive the same form that was stored: the term-mapped section when
                    // encrypted, the plain one otherwise.
                    AppHelper.applyRules(patient, termJson, "General");
                } else {
                    AppHelper.applyRules(patient, jsonObject, "General");
                }
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }

        Long stopTime = System.currentTimeMillis();
        String saveDuration = "PH Save--->" + (stopTime - startTime);
        // Shown whenever the activity is still alive, even when nothing changed and nothing was
        // stored.
        if (!((Activity) context).isFinishing()) {
            Toast.makeText(context, context.getResources().getString(R.string.personal_history_updated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the form may be saved. The only failing case is "other = Yes" with empty
     * details, which also switches the field to its error background; this method never switches
     * it back.
     */
    private String validateOtherDetails() {
        String validateMsg = null;
        if (otherYes.isChecked() && personalHistoryOther.getText().toString().isEmpty()) {
            validateMsg = context.getResources().getString(R.string.error_common) + " " +
                    context.getString(R.string.other_details) + " " + context.getString(R.string.is_required);
            personalHistoryOther.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        return validateMsg;
    }

    /**
     * Order matters here. encrypted is set before populateForm needs it, gender before bindViews
     * hides rows, and bindViews before populateForm checks buttons. The returned root is not
     * attached to a parent, so the caller must add it to the screen.
     */
    public View createView() {
        encrypted = SnomedMapper.isEhrEnabled();
        View root = ((Activity) context).getLayoutInflater().inflate(R.layout.personal_history, null);

        patient = PatientLandingFragment.getInstance().getCurrentIndividual();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper()
                .getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        gender = patient.getGender_id();
        bindViews(root);
        try {
            // Newest first by created_time, limited to this patient, type 903 and an ind_state
            // that is null or not 2; only the first row is used.
            List<health_record> existingRecord = healthRecordDao
                    .queryBuilder().orderBy("created_time", false).where().eq("individual_id", patient.getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 903).query();
            if (existingRecord != null && existingRecord.size() > 0) {
                healthRecord = existingRecord.get(0);
                JSONObject jsonObject = new JSONObject(healthRecord.getData());
                populateForm(jsonObject);
                Date curDate = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                // created_time is parsed as "yyyy-MM-dd HH:mm:ss" in English locale. If parsing
                // fails, the ParseException is logged, renewRecord stays false and the loaded
                // record is edited in place.
                Date recordDt = simpleDateFormat.parse(healthRecord.getCreated_time());
                // Dividing milliseconds by 86,400,000 gives whole elapsed days, truncated, despite
                // the variable name. Example: a gap of 15,724,800,000 ms is exactly 182 days and
                // triggers renewal, while 181.9 days truncates to 181 and keeps the record.
                long minutesDiff = (curDate.getTime() - recordDt.getTime()) / (1000 * 60 * 60 * 24);
                // records older than 182 days are replaced by a new one
                if (minutesDiff >= 182L) {
                    // The form and formData already show the old answers, so the replacement
                    // record starts from them, and renewRecord guarantees it is stored even if the
                    // user edits nothing.
                    renewRecord = true;
                    createRecord();
                }
            } else {
                // No prior record: saveForm starts from an empty section and an empty formData.
                createRecord();
            }

        } catch (SQLException e) {
            // Database failures are rethrown unchecked and abort view creation, whereas parse and
            // JSON failures below are only logged and the view is still returned.
            throw new RuntimeException(e);
        } catch (ParseException pe) {
            new ResponseError("Parse Exception", pe);
        } catch (JSONException je) {
            new ResponseError("JSON Exception", je);
        }
        return root;
    }
}
