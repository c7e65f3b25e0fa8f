/*
 * Records a general complaint visit for the patient currently open in PatientLandingFragment and
 * lists that patient's earlier visits. createView must run first: it reads the EHR flag, loads
 * both DAOs, wires the views, shows up to five earlier records of type 906, prepares a fresh
 * health_record and, if a follow-up disease is pending, asks whether to close that follow-up. The
 * save button checks the date and complaint, packs each filled medicine row into one delimited
 * string and hands it to saveRecord. saveRecord stores the date, complaints, medicine and remarks
 * as JSON under key "910" in the record's data. When EHR mapping is on, the same flag maps saved
 * JSON through applyTermMap and maps history entries through applyCodeMap.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.dialog.SnomedMapper;
import app.help.PatientLandingFragment;
import app.util.AppHelper;
import app.util.DateUtils2;

import app.general.DiseaseNames;
import app.general.MedicineRowView;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import app.resources.ResourceIds;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one screen, because createView sets the DAOs, the view fields and
 * healthRecord that every handler below relies on.
 */
public class GeneralDiseaseScreen {

    /**
     * Must be an Activity, since createView casts it to inflate the layout.
     */
    private Context context;
    /**
     * Taken from the landing fragment in createView and used as the record owner, for the
     * per-individual transaction numbers and as the id passed back by navigateBack.
     */
    private individual individual;
    private LinearLayout medicineLayout,historyLayout;
    private EditText  remarksField, dateField,followUpDateField;
    private TableLayout historyTable;
    private MultiAutoCompleteTextView complaintField;
    /**
     * saveRecord writes the new "910" entry into this object. showHistory parses history records
     * into its own local object, so nothing from them is carried into the saved record.
     */
    private JSONObject data = new JSONObject();
    /**
     * Set in createView and used only by completeFollowUp.
     */
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    /**
     * Reset for each row. If a record fails to parse or has no "910" key, the row shows an empty
     * entry.
     */
    private JSONObject entry = new JSONObject();
    /**
     * The last dates chosen in the pickers, passed back into them when they reopen; saveRecord
     * takes the visit date from dateField's text, not from these.
     */
    private Date date, followUpDate;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Built once per createView with a random id, so a second saveRecord on the same screen would
     * update that same row through createOrUpdate.
     */
    private health_record healthRecord;
    /**
     * Read from SnomedMapper.isEhrEnabled in createView; it picks applyCodeMap for history rows
     * and applyTermMap for saved JSON.
     */
    private boolean encrypted  =   false;

    public GeneralDiseaseScreen(Context context) {
        super();
        this.context = context;
    }

    /**
     * Appends one medicine entry row to medicineLayout; onSaveClick later reads these rows back by
     * their child index.
     */
    private void addMedicineRow() {
        // Check if max medicines are added already.
        if (medicineLayout.getChildCount() > 10) {
            final Toast toast = Toast.makeText(
                    MainActivity.getInstance2(),
                    "Error: Cannot add more than 10 medicines", Toast.LENGTH_SHORT);
            toast.show();
            // Showing the same toast again on each one-second tick and at the end of the
            // two-second span keeps the message up longer than one LENGTH_SHORT display.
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
            return;
        }

        MedicineRowView medicineRowView = new MedicineRowView(context);
        View medicineRow = medicineRowView.createRow();
        medicineLayout.addView(medicineRow);
    }

    /**
     * Rebuilds the history table from scratch, one three-cell row per record: date, shortened
     * complaints and shortened medicine names.
     */
    private void showHistory(List<health_record> healthRecords) {
        historyTable.removeAllViews();
        // The query in createView sorts by created_time descending, so at most the five newest
        // records are shown.
        for (int i = 0; i < healthRecords.size() && i < 5; i++) {
            TableRow row = new TableRow(MainActivity.getInstance2());
            // Each row is 90 pixels high, fills the table width and has a 10-pixel margin at the
            // left, right and bottom.
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    90, 10);
            params.setMargins(10, 0, 10, 10);
            row.setLayoutParams(params);
            entry = new JSONObject();
            try {
                JSONObject data = new JSONObject(healthRecords.get(i).getData());
                if(data.has("910")){
                    entry = data.getJSONObject("910");
                    // With EHR mapping on, the stored entry is passed through applyCodeMap before
                    // its fields are shown.
                    if (encrypted)
                        entry    =   SnomedMapper.applyCodeMap(entry);
                }
            } catch (Exception e) {
                e.getMessage();
            }
            // Add Diagnosed date
            TextView diagnosedDate = new TextView(MainActivity.getInstance2());
            // A width of 0 with weight 1 gives the three cells of a row equal shares of the width.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    0,
                    TableRow.LayoutParams.MATCH_PARENT, 1);
            diagnosedDate.setLayoutParams(layoutParams);
            diagnosedDate.setPadding(5, 0, 5, 0);
            diagnosedDate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            diagnosedDate.setTextSize(15);
            // optString returns an empty string for a missing key, so a record without a date
            // shows a blank cell.
            diagnosedDate.setText(entry.optString("date"));
            diagnosedDate.setTextColor(Color.BLACK);
            row.addView(diagnosedDate);

            String diagonsed = entry.optString("complaints");
			// Complaints longer than 50 characters are cut. A 60-character text becomes its first
			// 50 characters plus ".....", 55 in all.
			if(diagonsed.length()>50)
				diagonsed=diagonsed.substring(0,50)+".....";
             //Add Disease
            TextView disease = new TextView(MainActivity.getInstance2());
            layoutParams = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, 1);
            disease.setLayoutParams(layoutParams);
            disease.setPadding(5, 0, 5, 0);
            disease.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            disease.setTextSize(15);
            disease.setTextColor(Color.BLACK);
            disease.setText(diagonsed);
            row.addView(disease);
            String medicinename = entry.optString("medicine");
            String medicineNames = "";
            if (medicinename != null && !entry.optString("medicine").isEmpty()) {
                // Reverses the format built in onSaveClick and keeps only the first field of each
                // entry. For example, "A;K;5;I;^B;L;3;J;^" splits on '^' into "A;K;5;I;" and
                // "B;L;3;J;", and the list becomes "A,B".
                for (String med : entry.optString("medicine").split("\\^")) {
                    String[] dbFieldsArray = med.split(";");
                    if (dbFieldsArray.length > 0) {
                        medicineNames = !medicineNames.isEmpty() ? medicineNames + "," + dbFieldsArray[0] : dbFieldsArray[0];

                    }
                }
            }
			// The joined names list is cut the same way as the complaints, to 50 characters plus
			// ".....".
			if(medicineNames.length()>50)
				medicineNames=medicineNames.substring(0,50)+".....";
            //Add medicine
            TextView medicine = new TextView(MainActivity.getInstance2());
            layoutParams = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.MATCH_PARENT, 1);
            medicine.setLayoutParams(layoutParams);
            medicine.setPadding(5, 0, 5, 0);
            medicine.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            medicine.setTextSize(15);
            medicine.setTextColor(Color.BLACK);
            medicine.setText(medicineNames);
            row.addView(medicine);
            historyTable.addView(row);
        }
    }

    /**
     * Returns to destination 5 with the individual's id and a flag marking that the return comes
     * from this screen.
     */
    private void navigateBack() {
        Bundle args = new Bundle();
        args.putString("cphm_id", individual.getId());
        args.putBoolean("general_screen",true);
        MainActivity.getInstance2().navigateTo(5, args);
    }

    private void bindViews(View v) {

        dateField = (EditText) v.findViewById(ResourceIds.general_disease_date_value);
        complaintField = (MultiAutoCompleteTextView) v.findViewById(ResourceIds.general_disease_complaint_value);
        // Offers the entries of DiseaseNames.names in their natural order as complaint
        // suggestions.
        ArrayAdapter<String> arrAdapter=new ArrayAdapter<String>(context,android.R.layout.simple_list_item_1, DiseaseNames.names);
        arrAdapter.sort(null);
        complaintField.setAdapter(arrAdapter);
        // A threshold of 1 shows suggestions after the first typed character. The comma tokenizer
        // lets several comma-separated complaints each be completed on their own.
        complaintField.setThreshold(1);
        complaintField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        medicineLayout      =   (LinearLayout) v.findViewById(ResourceIds.general_manage_medicine_layout);
        ImageButton button_addnew   =   (ImageButton) v.findViewById(ResourceIds.button_general_addnew);
        button_addnew.setOnClickListener(this::onAddClick);
        remarksField    =   (EditText) v.findViewById(ResourceIds.general_disease_remarks_value);
        remarksField.setOnTouchListener(this::onRemarksTouch);
        followUpDateField   =   (EditText) v.findViewById(ResourceIds.general_disease_followup_date_value);
        // Not focusable, so a tap goes to the click listener and opens the date picker instead of
        // the keyboard; the same applies to dateField below.
        followUpDateField.setFocusable(false);
        followUpDateField.setOnClickListener(this::onFollowUpDateClick);
        dateField.setFocusable(false);
        dateField.setOnClickListener(this::onDateClick);
        Button save = (Button) v.findViewById(ResourceIds.general_disease_save);
        save.setOnClickListener(this::onSaveClick);
        historyLayout   =   (LinearLayout) v.findViewById(ResourceIds.general_manage_history);
        historyTable  =   (TableLayout) v.findViewById(ResourceIds.general_history_list);
    }

    /**
     * Checks both required fields before returning, so an empty date and an empty complaint are
     * both marked at once.
     */
    private boolean validate() {
        boolean isValidate = true;
        if (!(dateField.getText().toString() != null && !dateField.getText().toString()
                .equalsIgnoreCase(""))) {
            // The error background stays until onDateClick resets it.
            dateField.setBackgroundResource(R.drawable.textfield_selector_error);
            isValidate = false;
        }
        if (!(complaintField.getText().toString() != null && !complaintField.getText().toString()
                .equalsIgnoreCase(""))) {
            // The complaint gets focus and error text built from three string resources, in
            // addition to the error background.
            complaintField.requestFocus();
            complaintField.setError(MainActivity.getInstance2().getResources()
                    .getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources()
                    .getString(R.string.other_complaints) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.is_required));
			complaintField.setBackgroundResource(R.drawable.textfield_selector_error);
            isValidate = false;
        }
        return isValidate;


    }

    /**
     * Positive-button handler of the close-follow-up dialog; it marks the follow-up whose id is in
     * the landing fragment's followKey as completed.
     */
    private void completeFollowUp(DialogInterface dialog, int which){
        try{
            List<follow_up> followUps = followUpDao.queryBuilder().where().eq("id",PatientLandingFragment.getInstance().followKey).query();
            // If no row matches the key, nothing is written, but the key is still cleared and the
            // dialog closed.
            if(followUps!=null && followUps.size()>0){
                follow_up followUp   =   followUps.get(0);
                followUp.setCompleted(true);
                followUp.setTxn_time(new Date());
                followUp.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                // The per-individual transaction number is drawn from the follow_up table name and
                // the individual, current user and subcenter, the same way saveRecord numbers the
                // health record.
                followUp.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                DatabaseTableConfig.extractTableName(follow_up.class),
                        individual.getId(),
                AppHelper.getCurrentUser().getId(),
                AppHelper.getSubcenter(),
                MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(),
                MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao())
                );
                followUp.setSubcenter_id(AppHelper.getSubcenter());
                followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
                followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());
                followUpDao.createOrUpdate(followUp);
            }
        }catch (SQLException e){
            e.getMessage();
            // Turns the checked SQLException into an unchecked one, so the followKey reset and
            // dialog.cancel below are skipped on failure.
            throw new RuntimeException(e);
        }
        PatientLandingFragment.getInstance().followKey   =   "";
        dialog.cancel();
    }

    /**
     * Negative-button handler: it drops the pending follow-up key without changing any follow_up
     * row.
     */
    private  static void  cancelFollowUp(DialogInterface dialog, int which){
        PatientLandingFragment.getInstance().followKey   =   "";
        dialog.cancel();
    }

    /**
     * Starts speech input for the remarks when a finger lifts over the field's right-side
     * drawable, and consumes only that touch.
     */
    private boolean onRemarksTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of getCompoundDrawables is the right drawable. A touch counts when its raw x
            // lies within that drawable's width from the field's right edge.
            if (event.getRawX() >= (remarksField.getRight() - remarksField.getCompoundDrawables()[2].getBounds().width())) {
                // your action for drawable click event
                AppHelper.startSpeechRecognition(1016, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        // Returning false lets all other touches reach the field normally.
        return false;
    }


    /**
     * Date callback for the follow-up picker; it clears any error background and keeps the chosen
     * date.
     */
    private void onFollowUpDateSet(Date date) {
        followUpDateField.setBackgroundResource(R.drawable.textfield_selector);
        this.followUpDate =   date;
    }

    private void onFollowUpDateClick(View v) {
        followUpDateField.setBackgroundResource(R.drawable.textfield_selector);
        // The listener is registered right before the picker opens, so the last picker opened
        // decides which field receives the date.
        DateUtils2.registerDateListener(this::onFollowUpDateSet);
        DateUtils2.showDatePickerWithValue(MainActivity.getInstance2(), true, followUpDateField, followUpDate);
    }

    /**
     * Date callback for the visit date picker; it clears any error background left by validate and
     * stores the choice.
     */
    private void onDateSet(Date date) {
        dateField.setBackgroundResource(R.drawable.textfield_selector);
        this.date =   date;
    }

    private void onDateClick(View v) {
        dateField.setBackgroundResource(R.drawable.textfield_selector);
        DateUtils2.registerDateListener(this::onDateSet);
        DateUtils2.showDatePicker(MainActivity.getInstance2(), true, dateField, date);
    }

    /**
     * Validates the form, then builds the medicine string and saves; any medicine row error shows
     * a toast and returns without saving anything, including earlier valid rows.
     */
    private void onSaveClick(View v) {
        if (validate()) {
            String medicine    =   "";
            Spinner spinner;
            Spinner frequency;
            EditText duration;
            Spinner instruction;
            // Child 0 of the layout is never read. Rows are taken from index 1, and this index is
            // the row number shown in the error toasts.
            for (int i   =   1; i < medicineLayout.getChildCount(); i++) {
                View row  =   medicineLayout.getChildAt(i);
                spinner =   (Spinner) row.findViewById(ResourceIds.general_medicine_name);
                frequency   =   (Spinner) row.findViewById(ResourceIds.general_medicine_frequency);
                duration    =   (EditText) row.findViewById(ResourceIds.general_medicine_duration);
                instruction =   (Spinner) row.findViewById(ResourceIds.general_medicine_instruction);
                // An empty choice or the "--Select--" placeholder counts as no medicine.
                if (!(spinner.getSelectedItem().toString().isEmpty() || spinner.getSelectedItem().toString().equals("--Select--"))) {
                    spinner.setBackgroundResource(R.color.white);
                } else {
                    // Rows without a selected medicine are skipped
                    continue;
                }
                if (!duration.getText().toString().isEmpty()) {
                    duration.setBackgroundResource(R.color.white);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), "Error: Enter  medicine duration at row " + i, Toast.LENGTH_SHORT).show();
                    duration.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                // Position 0 counts as no frequency whatever its text, so only a later item
                // passes.
                if (!(frequency.getSelectedItem().toString().isEmpty()) && frequency.getSelectedItemPosition()>0) {
                    frequency.setBackgroundResource(R.color.white);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), "Error: Select medicine frequency at row " + i, Toast.LENGTH_SHORT).show();
                    frequency.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                if (!(instruction.getSelectedItem().toString().isEmpty() || instruction.getSelectedItem().toString().equals("--Select--"))) {
                    instruction.setBackgroundResource(R.color.white);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), "Error: Select medicine instruction at row " + i, Toast.LENGTH_SHORT).show();
                    instruction.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }

                {
                    // Each row adds "name;frequency;duration;instruction;" followed by "^". For
                    // example, two rows give "A;K;5;I;^B;L;3;J;^", which showHistory parses.
                    if(spinner.getSelectedItem()!=null && spinner.getSelectedItem().toString().length() > 0) {
                        medicine    +=  spinner.getSelectedItem().toString() + ";";
                    }
					if(frequency.getSelectedItemPosition()>0) {
					    // Stores the entry at the same position in medicine_frequency_array_key,
					    // not the displayed frequency text.
					    medicine    +=  AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.medicine_frequency_array_key, frequency.getSelectedItemPosition()) + ";";
					} else{
					    medicine    +=  ";";
					}
					if(!duration.getText().toString().isEmpty() && duration.getText().toString().length() > 0) {
					    medicine    +=  duration.getText().toString() + ";";
					} else{
					    medicine    +=  ";";
					}
					if(instruction.getSelectedItemPosition()>0)  {
					    medicine    +=  instruction.getSelectedItem().toString() + ";";
					} else{
					    medicine    +=  ";";
					}
					medicine    +=  "^";
                }


            }
            // Reached only when every row with a chosen medicine passed its checks; with no such
            // rows the medicine string is empty.
            saveRecord(medicine);
        } else {
            // Shown when validate fails, after it has already marked the bad fields.
            Toast.makeText(context, MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prepares a new, unsaved record for the current individual; saveRecord later fills in its
     * data and transaction fields.
     */
    private void createHealthRecord() {

        healthRecord= new health_record();
          healthRecord.setIndividual_id(individual);
          healthRecord.setId(UUID.randomUUID().toString());
          // The screening type comes from the "General" entry of AppHelper.diseaseCodes.
          healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
          // Type 906 matches the filter of the history query, so saved visits appear in this
          // screen's history.
          healthRecord.setHealth_record_type_id(906);
          healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
          healthRecord.setCreated_time(new Date());
    }

    /**
     * Entry point that builds the view and loads all state the handlers need; individual must be
     * set before createHealthRecord runs.
     */
    public View createView() {
        encrypted   =   SnomedMapper.isEhrEnabled();
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.general_disease, null);
        individual  =   PatientLandingFragment.getInstance().getCurrentIndividual();
        healthRecordDao =   MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        followUpDao =   MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
        bindViews(v);
        List<health_record> healthRecords;
        try{
            // Selects this individual's type 906 records, newest first, leaving out rows whose
            // ind_state is 2 but keeping rows where it is null.
            healthRecords   =   healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id",individual.getId()).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)").and()
                    .eq("health_record_type_id",906).query();
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
        // With no earlier records, the whole history section is hidden instead of showing an empty
        // table.
        if(healthRecords!=null && healthRecords.size()>0){
            showHistory(healthRecords);
        } else{
            historyLayout.setVisibility(View.GONE);
        }
        createHealthRecord();
        // The pending disease flag is cleared before the dialog opens, so recreating the view does
        // not ask again; followKey is cleared by whichever button is pressed.
        if(!PatientLandingFragment.getInstance().followDisease.isEmpty()){
            PatientLandingFragment.getInstance().followDisease   =    "";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
            alertDialogBuilder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
            alertDialogBuilder
                    .setMessage(MainActivity.getInstance2().getResources().getString(R.string.close_followup))
                    .setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes),this::completeFollowUp)
                    .setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no),GeneralDiseaseScreen::cancelFollowUp);
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
        return v;
    }

    /**
     * Saves the visit as JSON under "910" in this object's data, stamps the transaction fields,
     * runs the "General" rules and returns to the patient screen.
     */
    public void saveRecord(String medicine) {
		JSONObject json = new JSONObject();
        JSONObject mapped   =   null;
        try {
            json.put("date",dateField.getText().toString());
            json.put("complaints",complaintField.getText().toString());
            json.put("medicine",medicine);
            json.put("remarks",remarksField.getText().toString());
            if(encrypted) {
                try {
                    mapped = SnomedMapper.applyTermMap(json);
                } catch (Exception e){
                    e.getMessage();
                    // If term mapping fails, the unmapped JSON is stored instead.
                    mapped=json;
                }
            } else{
                mapped=json;
            }
            // Replaces any earlier "910" entry in data, so a repeated save keeps only the latest
            // form contents.
            data.put("910",mapped);
            healthRecord.setData(data.toString());
            healthRecord.setTxn_time(new Date());
            healthRecord.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            // Draws a new per-individual transaction number for the health_record table on each
            // save.
            healthRecord.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                    DatabaseTableConfig.extractTableName(health_record.class),
                    individual.getId(),
                    AppHelper.getCurrentUser().getId(),
                    AppHelper.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao())
            );
            healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            // createOrUpdate inserts the record on the first save and updates it afterwards, since
            // the id set in createHealthRecord does not change.
            healthRecordDao.createOrUpdate(healthRecord);
            // The rules get the same JSON that was stored: the mapped form, or the plain form when
            // mapping is off or failed.
            if(encrypted) {
                AppHelper.applyRules(individual,mapped,"General");
            }
            else
            {
                AppHelper.applyRules(individual,json,"General");
            }

            final Toast toast = Toast.makeText(context, context.getResources().getString(R.string.general_manage_update), Toast.LENGTH_SHORT);
            toast.show();
            // Keeps the saved message visible for about two seconds, as in addMedicineRow.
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
            navigateBack();
        } catch (JSONException e) {
            // A JSONException from the put calls ends the method before the record is written or
            // the screen is left.
            e.getMessage();
        }
    }

    /**
     * Click handler of the add button, bound in bindViews.
     */
    private void onAddClick(View view) {
        addMedicineRow();
    }
}
