/*
 * Runs the personal examination form for the patient currently open on the landing screen: it
 * shows visit date, height and weight fields, computes BMI as the user types, and saves the values
 * into a health record. createView must be called first, because it sets the context-dependent
 * state (views, DAO, individual, encrypted flag) and picks the record to edit. That record is the
 * newest type-904 record of this individual whose ind_state is not 2, or a fresh one when none
 * exists or the newest is at least 182 days old. The "914" section of that record's JSON fills the
 * form. On save the section is rebuilt and written only if it changed or a new record is due; in
 * that case transaction counters and numbers are taken, and any open general follow-up is closed.
 * healthRecord, formData, examData, needsNewRecord and hasFollowUp carry state from loading to
 * saving.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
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
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FollowUpConstants.FollowUpType;
import app.util.DebouncedClickListener;
import app.util.DateUtils2;
import app.util.AppHelper;

import txn.TxnNumbers;
import txn.TxnManager;

public class PersonalExamForm {
    private Context context;
    /**
     * Record being edited: either the one loaded in createView or a new unsaved one from
     * createHealthRecord. It is written with createOrUpdate, so the same id is inserted once and
     * updated afterwards.
     */
    health_record healthRecord;
    /**
     * Whole JSON data of the record. Only key "914" is replaced on save, so any other sections
     * loaded from the record are written back unchanged.
     */
    JSONObject formData = new JSONObject();
    private individual individual;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Set from SnomedMapper.isEhrEnabled in createView. When true, the stored section passes
     * through applyCodeMap on load and applyTermMap on save.
     */
    private boolean encrypted = false;
    /**
     * The "914" section as loaded, after the code map. saveExam compares new values with it; it
     * stays null when no section was loaded.
     */
    private JSONObject examData;
    private EditText visitDateInput;
    private EditText heightInput;
    private EditText weightInput;
    private TextView bmiView;
    private Button backButton;
    private Button saveButton;
    /**
     * Current value passed to the date picker. Only the picker listener and a successful parse in
     * loadExamData change it.
     */
    private Date visitDate;
    /**
     * Set when the newest record is 182 or more days old. It forces a write on save even when the
     * values match examData.
     */
    private boolean needsNewRecord = false;
    /**
     * Table names are read from the ORMLite classes and used as keys for transaction counts and
     * numbers.
     */
    private String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    private String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Set by updateTxnCounters and read later in saveExam. Nothing in this class sets it back to
     * false.
     */
    private boolean hasFollowUp = false;

    /**
     * The context must be an Activity: createView and saveExam cast it.
     */
    public PersonalExamForm(Context context){
        this.context = context;
    }

    private void bindViews(View view) {
        visitDateInput = (EditText) view.findViewById(R.id.personal_examination_visit_date_input);
        // Tapping the date field opens a picker rather than relying on typing.
        visitDateInput.setOnClickListener(view1 -> showDatePicker(view1));
        heightInput = (EditText) view.findViewById(R.id.height_input);
        weightInput = (EditText) view.findViewById(R.id.weight_input);
        bmiView = (TextView) view.findViewById(R.id.personal_exam_bmi);
        heightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String height = editable.toString();
                // Values starting with "." or "0", or below 50, leave the BMI as it is, and an
                // empty field clears it. For example, while typing "170" the partial "17" is under
                // 50 and changes nothing; "170" resets the error background and recomputes.
                if (height.isEmpty() || height.startsWith(".") || height.startsWith("0") || Float.parseFloat(height) < 50) {
                    if (height.isEmpty()) {
                        bmiView.setText("");
                    }
                } else {
                    // Restores the normal background in case validateInputs marked the field as an
                    // error.
                    heightInput.setBackgroundResource(R.drawable.textfield_selector);
                    updateBmi();
                }
            }
        });
        weightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String weight = editable.toString();
                // Same gate as height with a floor of 2.5: "2" is ignored, "2.5" triggers
                // updateBmi.
                if (weight.isEmpty() || weight.startsWith(".") || weight.startsWith("0") || Float.parseFloat(weight) < 2.5) {
                    if (weight.isEmpty()) {
                        bmiView.setText("");
                    }
                } else {
                    weightInput.setBackgroundResource(R.drawable.textfield_selector);
                    updateBmi();
                }
            }
        });
        backButton = (Button) view.findViewById(R.id.personal_examination_back);
        backButton.setOnClickListener(view1 -> showExitConfirmation(view1));
        saveButton = (Button) view.findViewById(R.id.personal_examination_save);
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Backgrounds are reset before validating, so only fields failing this attempt
                // show the error style.
                visitDateInput.setBackgroundResource(R.color.white);
                heightInput.setBackgroundResource(R.color.white);
                weightInput.setBackgroundResource(R.color.white);
                if (validateInputs()){
                    saveExam();
                    NcdScreeningFragment.getInstance().refreshLanding();
                    }else {
                        Toast.makeText(context, MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
                    }
            }
            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(context, context.getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks every field without stopping at the first failure, so all bad fields are marked.
     * Focus ends on the last failing one, checked in the order date, height, weight. Accepted
     * ranges are height 50–240 and weight 2.5–240, both inclusive, and a leading "." or "0" is
     * rejected.
     */
    private boolean validateInputs() {
        boolean result = true;
        String visitDate = visitDateInput.getText().toString();
        if(visitDate!=null && !visitDateInput.getText().toString().equalsIgnoreCase("")){
            result= true;
        }else{
            visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
            visitDateInput.requestFocus();
            result= false;
        }
        String height = heightInput.getText().toString();
        if(height.isEmpty() || height.equalsIgnoreCase("")){
            heightInput.setBackgroundResource(R.drawable.textfield_selector_error);
            heightInput.requestFocus();
            result=false;
        }
        if (!height.isEmpty()) {
            // For example, "45" fails here and "250" fails the upper bound below. Either way the
            // field gets the error style.
            if(height.startsWith(".") || height.startsWith("0") || Float.parseFloat(height) < 50){
                heightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                heightInput.requestFocus();
                result=false;
            }
        }
        if (!height.isEmpty()) {
            if(height.startsWith(".") || height.startsWith("0") || Float.parseFloat(height) > 240){
                heightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                heightInput.requestFocus();
                result=false;
            }
        }
        String weight = weightInput.getText().toString();
        if(weight.isEmpty() || weight.equalsIgnoreCase("")){
            weightInput.setBackgroundResource(R.drawable.textfield_selector_error);
            weightInput.requestFocus();
            result=false;
        }

        if (!weight.isEmpty()) {
            // Weight failures show their own toast in addition to the mandatory-data toast shown
            // by the save button.
            if(weight.startsWith(".") || weight.startsWith("0") || Float.parseFloat(weight) < 2.5f){
                weightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                Toast.makeText(context,context.getString(R.string.weight_2_kg), Toast.LENGTH_SHORT).show();
                weightInput.requestFocus();
                result=false;
            }
        }
        if (!weight.isEmpty()) {
            if(weight.startsWith(".") || weight.startsWith("0") || Float.parseFloat(weight) > 240){
                weightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                Toast.makeText(context,context.getString(R.string.weight_240_kg), Toast.LENGTH_SHORT).show();
                weightInput.requestFocus();
                result=false;
            }
        }
        return result;
    }

    private void showDatePicker(View view){
        // The listener only stores the chosen date in visitDate.
        DateUtils2.setDateListener(date -> {
            setVisitDate(date);
        });
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        DateUtils2.showDatePicker(MainActivity.getInstance2(), true, visitDateInput, visitDate, null, null);
    }

    private void showExitConfirmation(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.are_you_sure));
        builder.setMessage(context.getResources().getString(R.string.change_lang));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), (dialogInterface, i) -> onConfirmYes(dialogInterface, i));
        builder.setNegativeButton(context.getResources().getString(R.string.no), (dialogInterface, i) -> onConfirmNo(dialogInterface, i));
        builder.show();
    }

    /**
     * Confirming leaves the form by refreshing the landing screen; the entered values are not
     * saved.
     */
    private static void onConfirmYes(DialogInterface dialogInterface, int i) {
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    private static void onConfirmNo(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Fills the fields from the "914" section and keeps the full object in formData for later
     * saving. If the key is absent, formData is still replaced but the fields stay empty.
     */
    private void loadExamData(JSONObject object) throws JSONException {
        this.formData = object;
        if(formData.has("914")){
            examData = formData.getJSONObject("914");
            if(encrypted){
                // Converts the stored form before keys are read. This must mirror the applyTermMap
                // step in saveExam.
                examData = SnomedMapper.applyCodeMap(examData);
            }
            if(examData.has("prsnlExDate")){
                String date = examData.optString("prsnlExDate");
                // The text is shown as stored even when parsing fails; in that case visitDate
                // keeps its previous value.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                try {
                    this.visitDate = sdf.parse(date);
                } catch (ParseException e) {
                    new ResponseError("Parse Exception occur",e);
                }
                this.visitDateInput.setText(date);
            }
            if(examData.has("height")){
                heightInput.setText(examData.optString("height"));
            }
            if(examData.has("weight")){
                weightInput.setText(examData.optString("weight"));
            }
            if(examData.has("bmi")){
                bmiView.setText(examData.optString("bmi"));
                // Non-numeric BMI text reads as 0 and is shown in black. The 25 threshold matches
                // updateBmi.
                double bmiValue = examData.optDouble("bmi", 0);
                if(bmiValue>=25){
                    bmiView.setTextColor(Color.RED);
                } else {
                    bmiView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Entry point: it must run before any other method, since it sets encrypted, individual,
     * healthRecordDao and the views. It then selects the record to edit.
     */
    public View createView(){
        encrypted = SnomedMapper.isEhrEnabled();
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.personal_examination, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        bindViews(view);
        try {
            // Rows are ordered newest first by created_time and filtered to this individual,
            // ind_state null or not 2, and type 904. Only the first row is used.
            List<health_record> healthRecordList = healthRecordDao.queryBuilder().orderBy("created_time",false).where().eq("individual_id", individual.getId()).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id",904).query();
            if (healthRecordList != null && !healthRecordList.isEmpty()) {
                healthRecord = healthRecordList.get(0);
                loadExamData(new JSONObject(healthRecord.getData()));
                String prevTime = healthRecord.getCreated_time();
                Date currentTime = new Date();
                SimpleDateFormat readdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                // created_time is read as "yyyy-MM-dd HH:mm:ss". Days come from integer division
                // of milliseconds by 86,400,000, so 181.9 days counts as 181 and keeps the record.
                Date pdate = readdf.parse(prevTime);
                long diff = currentTime.getTime() - pdate.getTime();
                long days = diff / (24 * 60 * 60 * 1000);
                // a record at least 182 days old is replaced by a new one on save
                if (days >= 182) {
                    needsNewRecord = true;
                    // A fresh record replaces healthRecord, but formData and examData still hold
                    // the old record's data. The form is therefore prefilled, and the new record
                    // is saved with the old JSON plus the new "914" section.
                    createHealthRecord();
                }
            } else {
                // No earlier record: formData stays the empty object and examData stays null, so
                // any save writes.
                createHealthRecord();
            }
        } catch (SQLException e) {
            // Database errors are rethrown unchecked. Parse and JSON errors go to ResponseError,
            // and the view is still returned.
            throw new RuntimeException(e);
        } catch (ParseException e) {
            new ResponseError("Parse Exception",e);
        } catch (JSONException e) {
            new ResponseError("JSON Exception",e);
        }
        return view;
    }

    /**
     * Counts one change for the health record table. When an active, uncompleted CBAC follow-up
     * exists for the individual under the "General" disease code, it also counts one for the
     * follow-up table and sets hasFollowUp. The counts are then passed to TxnManager.
     */
    private void updateTxnCounters(){
        LinkedHashMap<String,Integer> counts =new LinkedHashMap<String,Integer>();
        counts.put(healthRecordTable,1);
        try {
            QueryBuilder<follow_up,Integer> queryBuilder = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao().queryBuilder();
            long followupCount = queryBuilder.where().eq("individual_id", individual.getId())
                    .and().eq("type", FollowUpType.CBAC.toString())
                    .and().eq("active", Boolean.TRUE)
                    .and().eq("completed", Boolean.FALSE)
                    .and().eq("disease_type_id", AppHelper.diseaseCodes.get("General")).countOf();
            if (followupCount > 0) {
                counts.put(followUpTable, 1);
                hasFollowUp = true;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        TxnManager.getInstance().updateTxnCounts(individual.getId(),counts);
    }

    /**
     * Builds an unsaved type-904 record with a random UUID id. Its data and transaction fields are
     * filled in saveExam.
     */
    private void createHealthRecord() {
        healthRecord = new health_record();
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setIndividual_id(individual);
        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
        healthRecord.setHealth_record_type_id(904);
        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        healthRecord.setCreated_time(new Date());
    }

    /**
     * BMI is weight in kg divided by the square of height in metres, with height entered in cm.
     * For example, 70 kg and 175 cm give 1.75² = 3.0625 and 70 / 3.0625 ≈ 22.857, shown as "22.86"
     * in black. An empty field gives -1 and unparseable text returns early; in both cases the
     * display stays unchanged.
     */
    private void updateBmi() {
        String weightStr = weightInput.getText().toString();
        String heightStr = heightInput.getText().toString();
        float weight = -1, height = -1;
        try {
            if (weightStr != null && weightStr.length() > 0)
                weight = Float.parseFloat(weightStr);
            if (heightStr != null && heightStr.length() > 0)
                height = Float.parseFloat(heightStr);
        } catch (NumberFormatException e) {
            return;
        }
        float tempHeight = 0.0f;
        tempHeight = (float) height / 100;
        float bmiCal;
        float heightcheck;
        heightcheck = tempHeight * tempHeight;
        bmiCal = weight / heightcheck;
        if (weight > 0 && height > 0) {
            // Locale.ENGLISH keeps "." as the decimal point on any device locale. The stored BMI
            // text is read back with optDouble in loadExamData.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
            decimalFormat.setMaximumFractionDigits(2);
            if(bmiCal>=25){
                bmiView.setTextColor(Color.RED);
            }else{
                bmiView.setTextColor(Color.BLACK);
            }
            bmiView.setText(decimalFormat.format(bmiCal));
        }
    }

    /**
     * Rebuilds the "914" section from the current texts, taking BMI from the view as displayed. It
     * writes only when the section differs from examData or a new record is due. The success toast
     * is shown either way.
     */
    private void saveExam(){
        long startTime=System.currentTimeMillis();
        JSONObject currentExamData = new JSONObject();
        JSONObject finalObject=currentExamData;
        try {
            currentExamData.put("prsnlExDate", visitDateInput.getText().toString());
            currentExamData.put("height", heightInput.getText().toString());
            currentExamData.put("weight", weightInput.getText().toString());
            currentExamData.put("bmi", bmiView.getText().toString());
        } catch (JSONException e) {
            new ResponseError("JSON Exception",e);
        }
        try {
            if(encrypted){
                // Unmapped currentExamData is what gets compared with examData below; both are in
                // the code-mapped form because examData was mapped on load.
                finalObject = SnomedMapper.applyTermMap(currentExamData);
            }else{
                finalObject = currentExamData;
            }
            formData.put("914", finalObject);
        } catch (JSONException e) {
            new ResponseError("JSON Exception",e);
        }
        try {
            if(!AppHelper.jsonEquals(currentExamData,examData) || needsNewRecord){
                // Must run before the write, since it sets hasFollowUp, which is checked after
                // createOrUpdate.
                updateTxnCounters();
                healthRecord.setData(formData.toString());
                healthRecord.setTxn_time(new Date());
                healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
                healthRecord.setSubcenter_id(AppHelper.getSubcenter());
                healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                // Transaction numbers are stored on the record before createOrUpdate, so every
                // write carries fresh numbers.
                TxnNumbers txnNumber = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
                healthRecord.setGlobal_txn_num(txnNumber.getGlobalTxnNum());
                healthRecord.setIndv_txn_num(txnNumber.getIndvTxnNum());
                healthRecordDao.createOrUpdate(healthRecord);
                if(hasFollowUp){
                    // Closing the follow-up takes its own transaction numbers for the follow-up
                    // table.
                    TxnNumbers followupNumber = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());
                    AppHelper.updateFollowUpStatus(individual.getId(), FollowUpType.CBAC.toString(), AppHelper.diseaseCodes.get("General"), followupNumber.getGlobalTxnNum(), followupNumber.getIndvTxnNum(), 1);
                }
                // When encryption is on, rules get the term-mapped section that was stored;
                // otherwise they get the plain one.
                if(encrypted){
                    AppHelper.applyRules(individual,finalObject,"General");
                }else{
                    AppHelper.applyRules(individual,currentExamData,"General");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long endTime=System.currentTimeMillis();
        new StringBuilder().append("Personal Exam Save--->").append(endTime-startTime);
        // Skips the toast when the activity is already finishing.
        if (!((Activity) context).isFinishing()) {
            Toast.makeText(context, context.getResources().getString(R.string.personal_examination_updated), Toast.LENGTH_SHORT).show();
        }
    }

    private void setVisitDate(Date date){
        this.visitDate = date;
    }
}
