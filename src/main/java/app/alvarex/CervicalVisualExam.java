/*
 * Builds and runs a cervical visual exam step of a screening flow. createView inflates the layout
 * and wires the widgets. It then finds the newest open cervical screening for the current
 * individual and that screening's health record, and either starts a new record or loads the saved
 * exam as read-only. The via radio buttons add or remove a matching spinner entry, the spinner
 * selection decides which of twelve patch toggles show, and clicked patches build a comma list of
 * labels. Saving checks that list, writes the exam under key "313" into formData and into the
 * fragment's note 3, flags whether it changed, and stores the record in one database transaction.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.log.ResponseError;

import app.dialog.SnomedMapper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SessionUtils;
import app.util.AppHelper;

import txn.TxnManager;
import txn.TxnNumbers;

/**
 * createView must run before any listener fires, because it assigns the widgets, the DAO, the
 * individual and the record that every other method reads.
 */
public class CervicalVisualExam {

    boolean initialized = true;
    /**
     * Maps each of the twelve patch toggles to its label "CPS1" to "CPS12". The same map is used
     * to build via_details on clicks and to turn a saved via_details string back into checked
     * toggles.
     */
    private Map<ToggleButton, String> patchLabels = new HashMap<>();

    /**
     * Holds the whole JSON data of the health record; this exam sits under key "313" and any other
     * keys loaded from the record are kept on save.
     */
    private JSONObject formData = new JSONObject();
    /**
     * Exam section read from a saved record, after code mapping when encrypted; recordTransaction
     * compares the new exam against it to detect a change.
     */
    private JSONObject examData;
    private ToggleButton[] patchButtons;
    private Spinner examSpinner;
    private ArrayAdapter<String> spinnerAdapter;
    private EditText remarksEdit;
    private RadioButton viaYesButton;
    private RadioButton viaNoButton;
    private RadioButton viaSuspiciousButton;
    private TextView viaSelectedValue;

    private screening screeningRecord;
    private Button saveButton;
    private individual currentIndividual;

    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private health_record healthRecord;

    /**
     * True only while loadSavedData runs, so the checked-change listeners fired by its setChecked
     * calls show no toast.
     */
    private boolean loading = false;
    /**
     * Display text written into note 3 under "313"; it is assigned only for the positive and
     * suspicious results.
     */
    private String viaResult = "";
    /**
     * Set from SnomedMapper.isEhrEnabled in createView; when true, exam JSON is term-mapped on
     * save and code-mapped on load.
     */
    boolean encrypted = false;
    private Context context;

    CervicalVisualExam(Context mContext){
        this.context = mContext;
    }

    /**
     * Builds the exam JSON from the widgets and merges it into both formData and note 3, then
     * hands it to recordTransaction for change detection. Example: Suspicious checked with patches
     * 2 and 5 and remarks "ok" gives {"via":2,"via_details":"CPS2,CPS5","remarks":"ok"}.
     */
    private void saveExamData(){
        JSONObject examDatas = new JSONObject();
        try {
            JSONObject local;
            String key = "Visual_Exam_Remarks";
            // Note 3 is parsed and extended, not replaced, so keys written by other steps survive;
            // an unparsable note ends in the catch below.
            if(!NcdScreeningFragment.getInstance().getNote(3).isEmpty())
                local = new JSONObject(NcdScreeningFragment.getInstance().getNote(3));
            else
                local = new JSONObject();

            // Only the positive and suspicious results carry via_details; if no button is checked,
            // "via" is left out entirely.
            if(viaYesButton.isChecked()){
                examDatas.put("via",1);
                examDatas.put("via_details",viaSelectedValue.getText().toString());
                viaResult = MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via_positive);
            } else if(viaNoButton.isChecked()){
                examDatas.put("via",0);
            } else if(viaSuspiciousButton.isChecked()){
                examDatas.put("via",2);
                examDatas.put("via_details",viaSelectedValue.getText().toString());
                viaResult = MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer);
            }

            if(!remarksEdit.getText().toString().isEmpty()){
                examDatas.put("remarks",remarksEdit.getText().toString());
            }

            // Both the exam object and the remarks key are mapped, so the note and formData use
            // the same terms when encrypted.
            if(encrypted){
                examDatas = SnomedMapper.applyTermMap(examDatas);
                key = SnomedMapper.lookupTerm(key);
            }

            formData.put("313",examDatas);
            local.put("313",viaResult);
            local.put(key,remarksEdit.getText().toString());

            NcdScreeningFragment.getInstance().setNote(local.toString(), 3);
        } catch (JSONException e) {
            // A JSON failure is only reported, and recordTransaction still runs with whatever
            // examDatas holds at that point.
            new ResponseError("JSON Exception ", e);
        }

        recordTransaction(examDatas,examData);
    }

    /**
     * Called after a saved exam is loaded, which leaves the loaded exam view-only; the patch
     * toggles stay clickable.
     */
    private void disableInputs(){
        viaYesButton.setEnabled(false);
        viaNoButton.setEnabled(false);
        viaSuspiciousButton.setEnabled(false);
        examSpinner.setEnabled(false);
        remarksEdit.setEnabled(false);
    }

    private void setupViews(View view) {
        viaSelectedValue = view.findViewById(R.id.cancer_cervix_exam_via_selected_value);
        viaSelectedValue.setText("");
        // Toggle order matters: index i holds patch_(i+1), matching the labels put into
        // patchLabels below.
        ToggleButton[] patches = {
                view.findViewById(R.id.patch_1),
                view.findViewById(R.id.patch_2),
                view.findViewById(R.id.patch_3),
                view.findViewById(R.id.patch_4),
                view.findViewById(R.id.patch_5),
                view.findViewById(R.id.patch_6),
                view.findViewById(R.id.patch_7),
                view.findViewById(R.id.patch_8),
                view.findViewById(R.id.patch_9),
                view.findViewById(R.id.patch_10),
                view.findViewById(R.id.patch_11),
                view.findViewById(R.id.patch_12)
        };
        patchButtons = patches;
        examSpinner = view.findViewById(R.id.cancer_cervix_examination_spinner);
        examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "--Select--" placeholder, so choosing it hides every patch;
                // any other entry shows the patches and re-checks them for that entry.
                if (position == 0) {
                    for (ToggleButton btn : patches)
                        btn.setVisibility(View.INVISIBLE);
                } else {
                    String selectedItem = parent.getItemAtPosition(position).toString();
                    updatePatchesFor(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter is backed by a mutable list because the via listeners add, remove and sort
        // entries at run time.
        spinnerAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview_grey, new ArrayList<>());
        spinnerAdapter.add("--Select--");
        examSpinner.setAdapter(spinnerAdapter);
        viaYesButton = view.findViewById(R.id.cancer_cervix_exam_via_yes);
        viaNoButton = view.findViewById(R.id.cancer_cervix_exam_via_no);
        viaSuspiciousButton = view.findViewById(R.id.cancer_cervix_exam_via_suspecious);
        // viaNoButton gets no listener; it adds no spinner entry and leaves the patches as they
        // are.
        viaYesButton.setOnCheckedChangeListener(this::onViaYesChanged);
        viaSuspiciousButton.setOnCheckedChangeListener(this::onViaSuspiciousChanged);
        remarksEdit = view.findViewById(R.id.cervical_remarks);
        remarksEdit.setOnTouchListener(this::onRemarksTouch);
        patchLabels.put(view.findViewById(R.id.patch_1),"CPS1");
        patchLabels.put(view.findViewById(R.id.patch_2),"CPS2");
        patchLabels.put(view.findViewById(R.id.patch_3),"CPS3");
        patchLabels.put(view.findViewById(R.id.patch_4),"CPS4");
        patchLabels.put(view.findViewById(R.id.patch_5),"CPS5");
        patchLabels.put(view.findViewById(R.id.patch_6),"CPS6");
        patchLabels.put(view.findViewById(R.id.patch_7),"CPS7");
        patchLabels.put(view.findViewById(R.id.patch_8),"CPS8");
        patchLabels.put(view.findViewById(R.id.patch_9),"CPS9");
        patchLabels.put(view.findViewById(R.id.patch_10),"CPS10");
        patchLabels.put(view.findViewById(R.id.patch_11),"CPS11");
        patchLabels.put(view.findViewById(R.id.patch_12),"CPS12");
        // Each lambda captures its own patch, so a click always reports the toggle that was
        // tapped.
        for (int i = 0; i < 12; i++) {
            ToggleButton patch = patches[i];
            patch.setOnClickListener((v)-> onPatchClicked(patch, v));
        }
        Button backBtn = view.findViewById(R.id.cancer_visual_exam_back);
        // Back needs no instance state, so a static method reference is enough.
        backBtn.setOnClickListener(CervicalVisualExam::onBackClicked);
        saveButton = view.findViewById(R.id.cancer_visual_exam_save);
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    /**
     * Checking adds the positive option to the spinner, sorts it behind the placeholder, selects
     * it and re-checks the patches from viaSelectedValue. Unchecking removes the option and clears
     * the patch list. Example: with ["--Select--", positive] selected on positive, unchecking
     * leaves ["--Select--"] and selection 0.
     */
    private void onViaYesChanged(CompoundButton buttonView, boolean isChecked) {
        String yesOption = MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive);
        if (isChecked) {
            spinnerAdapter.add(yesOption);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            examSpinner.setSelection(spinnerAdapter.getPosition(yesOption));
            if(!loading)
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive), Toast.LENGTH_SHORT).show();
            updatePatchesFor(yesOption);
        } else {
            // The current item is read before removal because removing an entry can shift
            // positions; a surviving entry is found again by text, not by index.
            String currentSelection = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(yesOption);
            spinnerAdapter.notifyDataSetChanged();
            viaSelectedValue.setText("");
            if (currentSelection.equalsIgnoreCase(yesOption)) {
                examSpinner.setSelection(0);
            } else {
                examSpinner.setSelection(spinnerAdapter.getPosition(currentSelection));
            }
        }
    }

    /**
     * Mirrors onViaYesChanged for the suspicious option, including the clearing of
     * viaSelectedValue on uncheck.
     */
    private void onViaSuspiciousChanged(CompoundButton buttonView, boolean isChecked) {
        String susOption = MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer);
        if (isChecked) {
            spinnerAdapter.add(susOption);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            examSpinner.setSelection(spinnerAdapter.getPosition(susOption));
            if(!loading)
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer), Toast.LENGTH_SHORT).show();
            updatePatchesFor(susOption);
        } else {
            String currentSelection = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(susOption);
            spinnerAdapter.notifyDataSetChanged();
            viaSelectedValue.setText("");
            if (currentSelection.equalsIgnoreCase(susOption)) {
                examSpinner.setSelection(0);
            } else {
                examSpinner.setSelection(spinnerAdapter.getPosition(currentSelection));
            }
        }
    }

    // A tap on the right-hand drawable of the remarks field starts voice input.
    private boolean onRemarksTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of getCompoundDrawables is the right-hand drawable; its width is subtracted
            // from the field's right edge to get the tap zone.
            int drawableRightEdge = remarksEdit.getRight() - remarksEdit.getCompoundDrawables()[2].getBounds().width();
            if (event.getRawX() >= drawableRightEdge) {
                AppHelper.startSpeechRecognition(1012, this.context.getString(R.string.remarks), MainActivity.getInstance2());
                // Returning true consumes the touch so the field does not also handle it; other
                // taps return false and are handled normally.
                return true;
            }
        }
        return false;
    }

    /**
     * A ToggleButton has already flipped its state when onClick runs, so isChecked here is the new
     * state. The label list changes only while the spinner shows the positive or suspicious entry.
     * Example: "CPS1,CPS3", then checking patch 5 gives "CPS1,CPS3,CPS5".
     */
    private void onPatchClicked(ToggleButton patch, View view) {
        if (patch.isChecked()) {
            if (examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive)) || examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer))) {
                viaSelectedValue.setText(!viaSelectedValue.getText().toString().isEmpty() ?
                        viaSelectedValue.getText().toString() + "," + patchLabels.get(patch) : patchLabels.get(patch));
            }
        } else {
            if (examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive)) || examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer))) {
                viaSelectedValue.setText(removeLabel(viaSelectedValue.getText().toString(), patchLabels.get(patch)));
            }
        }
    }

    /**
     * Splits on commas and drops empty items and every exact match of label. Exact matching keeps
     * "CPS12" when "CPS1" is removed: "CPS1,CPS12,CPS2" becomes "CPS12,CPS2". An empty input
     * returns "".
     */
    private static String removeLabel(String values, String label) {
        List<String> kept = new ArrayList<>();
        for (String item : values.split(",")) {
            if (!item.isEmpty() && !item.equals(label)) {
                kept.add(item);
            }
        }
        return TextUtils.join(",", kept);
    }

    /**
     * A positive or suspicious result must name at least one patch; otherwise a toast names the
     * result and nothing is saved. saveExamData must run before finishSave because it fills
     * formData and sets saveFailed, which saveRecord reads.
     */
    private void onSaveClicked(View view) {
        if (viaYesButton.isChecked() && viaSelectedValue.getText().toString().equals("")) {
            Toast.makeText(context, MainActivity.getInstance2().getString(R.string.cancer_patch) + " " + MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via_positive), Toast.LENGTH_SHORT).show();
            return;
        }
        if (viaSuspiciousButton.isChecked() && viaSelectedValue.getText().toString().equals("")) {
            Toast.makeText(context, MainActivity.getInstance2().getString(R.string.cancer_patch) + " " + MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer), Toast.LENGTH_SHORT).show();
            return;
        }
        saveExamData();
        finishSave();
    }

    /**
     * Set true by recordTransaction when the exam differs from the loaded one; saveRecord writes
     * the record only when it is true.
     */
    boolean saveFailed = false;

    /**
     * Table name taken from the ORMLite config of health_record; it keys both the transaction
     * numbers and the change counts.
     */
    String tableName = DatabaseTableConfig.extractTableName(health_record.class);

    /**
     * Returns Void so it can serve as the Callable for TransactionManager.callInTransaction.
     * createOrUpdate inserts a new record or updates one with the same id, so one path covers both
     * fresh and loaded records.
     */
    private Void saveRecord() {
        TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(tableName, 0, currentIndividual.getId());
        if (saveFailed) {
            healthRecord.setData(formData.toString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_time(new Date());
            healthRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
            healthRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
            healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            healthRecord.setScreening_id(screeningRecord);
            healthRecordDao.createOrUpdate(healthRecord);
        }
        return null;
    }

    private static void onBackClicked(View view) {
        // Returns the flow to cervical step 2 without saving anything.
        NcdScreeningFragment.getInstance().showCervicalStep(2);
    }

    private void sortSpinner() {
        spinnerAdapter.sort(CervicalVisualExam::compareSpinnerItems);
    }

    // Keeps the "--Select--" placeholder ahead of all other items.
    private static int compareSpinnerItems(String itemOne, String itemTwo) {
        if (itemOne.equalsIgnoreCase("--Select--")) {
            return -1;
        } else if (itemTwo.equalsIgnoreCase("--Select--")) {
            return 1;
        } else {
            // Items other than the placeholder are ordered by case-sensitive String.compareTo.
            return itemOne.compareTo(itemTwo);
        }
    }

    /**
     * Every patch is first shown and unchecked, then re-checked from the source list. setChecked
     * does not run the click listener, so viaSelectedValue keeps its labels through the reset. For
     * the positive or suspicious entry, the source is viaSelectedValue. For any other entry, the
     * entry text itself is split as a label list.
     */
    private void updatePatchesFor(String selection) {
        for (ToggleButton btn : patchButtons) {
            btn.setVisibility(View.VISIBLE);
            btn.setChecked(false);
        }
        if (selection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive)) || selection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer))) {
            checkPatches(viaSelectedValue.getText().toString());
        } else {
            checkPatches(selection);
        }
    }

    /**
     * setupViews must have run, since this fills its widgets; the via listeners fire from
     * setChecked while loading is true. Example: {"via":2,"via_details":"CPS4"} checks Suspicious
     * and sets "CPS4". A missing "via" leaves every radio button unchecked, and any value other
     * than 1 or 2 checks No.
     */
    private void loadSavedData(){
        loading = true;

        try {
            formData = new JSONObject(healthRecord.getData());

            if(formData.has("313")) {
                examData = formData.getJSONObject("313");

                if(encrypted)
                    examData = SnomedMapper.applyCodeMap(examData);

                if(examData.has("via")){
                    if(examData.optInt("via") == 1){
                        viaYesButton.setChecked(true);
                        viaSelectedValue.setText(examData.optString("via_details"));
                    }  else if(examData.optInt("via") == 2){
                        viaSuspiciousButton.setChecked(true);
                        viaSelectedValue.setText(examData.optString("via_details"));
                    }else {
                        viaNoButton.setChecked(true);
                    }
                }

                remarksEdit.setText(examData.optString("remarks"));

                // Inputs are disabled only when a "313" section exists, so a record without this
                // exam stays editable.
                disableInputs();
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }

        loading = false;
    }

    /**
     * Null or empty input checks nothing; labels that yield no button are skipped.
     */
    private void checkPatches(String values) {
        String[] patchc;
        if (values != null && !values.isEmpty()) {
            patchc = values.split(",");
            for (String patchValue : patchc) {
                ToggleButton patch = AppHelper.findToggleButtonByValue(patchLabels, patchValue);
                if (patch != null) {
                    patch.setChecked(true);
                }
            }
        }
    }

    public View createView(){
        // encrypted must be set before loadSavedData runs below, since loading decides on code
        // mapping from it.
        encrypted = SnomedMapper.isEhrEnabled();
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.cancer_cervix_visual_exam, null);
        currentIndividual = PatientLandingFragment.getInstance().getCurrentIndividual();
        setupViews(view);

        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();

        RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();

        try {
            // Picks the newest cervical screening of this individual whose ind_state is null or
            // not 2, ordered by created_time descending.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false)
                    .where().eq("individual_id", currentIndividual.getId())
                    .and()
                    .eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"))
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();

            if (screenings != null && screenings.size() > 0) {
                screeningRecord = screenings.get(0);

                RuntimeExceptionDao<health_record, Integer> hrDao = healthRecordDao;
                List<health_record> healthRecords = hrDao.queryBuilder().where().eq("individual_id", currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", this.screeningRecord.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical")).query();
                // With no matching record, a new one gets a random UUID, health record type 301
                // and creator data. It is stored in the database only when finishSave runs.
                if (healthRecords == null || healthRecords.size() <= 0) {
                    healthRecord = new health_record();
                    healthRecord.setIndividual_id(currentIndividual);
                    healthRecord.setId(UUID.randomUUID().toString());

                    healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
                    healthRecord.setHealth_record_type_id(301);
                    healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                    healthRecord.setCreated_time(new Date());
                } else {
                    this.healthRecord = healthRecords.get(0);
                    loadSavedData();
                }
                // Workflow action ids are strings compared numerically. Below the "PHC Referred By
                // ASHA" action, the status comes from the attribute id via statusCodes. At or
                // above it, the workflow action's tablet status is shown.
                if (Integer.parseInt(screeningRecord.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screeningRecord.getAttribute_id() >= 0) {
                        String screeningStatus = AppHelper.getKeyForValue(AppHelper.statusCodes, screeningRecord.getAttribute_id());

                        // For a user whose isVIATrained preference is false, "Suspected And
                        // Referred" is shown as "referred_for_screening" instead.
                        if(screeningStatus.equals("Suspected And Referred") && !SessionUtils.getBooleanPreference("isVIATrained")){
                            screeningStatus = "referred_for_screening";
                        }

                        NcdScreeningFragment.getInstance().setStatusText(screeningStatus);
                    } else {
                        NcdScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    NcdScreeningFragment.getInstance().setStatusText(this.screeningRecord.getWorkflow_action_id().getTablet_status());
                }
            }
        } catch (SQLException e) {
            // Query failures are rethrown unchecked, so createView returns no view at all.
            throw new RuntimeException(e);
        }

        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));

        return view;
    }

    /**
     * Puts 1 for this table when the new exam differs from the loaded one and 0 otherwise, and
     * passes that to TxnManager for the individual. When encrypted, the loaded exam is term-mapped
     * first so that both sides are compared in the same form.
     */
    private void recordTransaction(JSONObject examDatas, JSONObject examData){
        LinkedHashMap<String, Integer> stateChange = new LinkedHashMap<>();
        int stateChanged = 0;

        try {
            if (!AppHelper.jsonEquals(examDatas, encrypted ? SnomedMapper.applyTermMap(this.examData) : examData)) {
                saveFailed = true;
                stateChanged = 1;
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }

        stateChange.put(tableName, stateChanged);

        TxnManager.getInstance().updateTxnCounts(currentIndividual.getId(), stateChange);
    }

    private void finishSave(){
        try {
            // saveRecord runs inside one transaction on the helper's connection source, so its
            // record write commits or fails as a whole.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), this::saveRecord);

        } catch (SQLException e) {
            // On failure the error is reported and the method returns, leaving the user on this
            // step.
            new ResponseError(e.getMessage());
            return;
        }

        // The toast and the move to step 4 happen only when the transaction succeeds.
        Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.cervical_visual_exam_register_updated), Toast.LENGTH_SHORT).show();

        NcdScreeningFragment.getInstance().showCervicalStep(4);
    }
}
