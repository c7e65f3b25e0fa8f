/*
 * createView inflates the examination layout, binds the five checkboxes and the remarks field, and
 * wires the back and save buttons. It then takes the current individual from the patient landing
 * screen and calls load, which needs both the bound views and that individual. load finds the
 * individual's newest oral screening and newest health record that are not in ind_state 2, and
 * fills the form from any stored "112" object. save writes the form back into that same record,
 * stamps the transaction fields and stores the record. It then merges a summary into note slot 1
 * of the screening fragment and moves on to step 3. The screening and healthRecord fields are
 * shared between load and save, so save can only store something after load has found a record.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

import app.help.PatientLandingFragment;
import app.log.ResponseError;
import app.util.AppHelper;
import txn.TxnManager;
import txn.TxnNumbers;

/**
 * Step 2 of oral screening: the examination findings (red or white patch, ulcer, growth, locked
 * jaw) and remarks. They are saved as section "112" of the health record of the individual's
 * latest oral screening (where step 1 saved "111" and the referral saves "113"), summarised into
 * note slot 1 for the referral and summary steps, and the photograph step follows.
 */
public class OralExamView {

    private final Context context;
    /**
     * Set in createView before load runs; load's queries filter on its ID.
     */
    private individual individual;
    private screening screening;
    /**
     * Stays null when load finds no screening or no record; save checks this before writing.
     */
    private health_record healthRecord;
    private CheckBox redPatch, whitePatch, ulcer, growth, lockedJaw;
    private EditText remarksInput;

    public OralExamView(Context context) {
        this.context = context;
    }

    public View createView() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.cancer_oral_examination, null);
        redPatch = view.findViewById(R.id.oral_exam_red_patch);
        whitePatch = view.findViewById(R.id.oral_exam_white_patch);
        ulcer = view.findViewById(R.id.oral_exam_ulcer);
        growth = view.findViewById(R.id.oral_exam_growth);
        lockedJaw = view.findViewById(R.id.oral_exam_locked_jaw);
        remarksInput = view.findViewById(R.id.oral_exam_remarks);
        Button backButton = view.findViewById(R.id.oral_exam_back);
        Button saveButton = view.findViewById(R.id.oral_exam_save);
        // Back returns to step 1 without saving anything typed here.
        backButton.setOnClickListener(v -> NcdScreeningFragment.getInstance().showOralStep(1));
        saveButton.setOnClickListener(v -> save());
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        load();
        return view;
    }

    /** The latest oral screening of the individual and its health record, with any saved "112". */
    private void load() {
        RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        RuntimeExceptionDao<health_record, Integer> healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        try {
            // Sorted by screened_date descending, so index 0 is the newest oral screening. Rows
            // with ind_state 2 are left out.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("screened_date", false).where()
                    .eq("individual_id", individual.getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"))
                    .and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            // Returning here leaves healthRecord null, so a later save only shows the toast.
            if (screenings.isEmpty()) {
                return;
            }
            screening = screenings.get(0);
            // The record must belong to the chosen screening; the newest one by created_time is
            // used.
            List<health_record> records = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", individual.getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("screening_id", screening.getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral")).query();
            if (records.isEmpty()) {
                return;
            }
            healthRecord = records.get(0);
            // A null data column is read as an empty object. optBoolean and optString give false
            // and "" for absent keys, so missing findings leave their boxes unchecked.
            JSONObject data = new JSONObject(healthRecord.getData() == null ? "{}" : healthRecord.getData());
            JSONObject exam = data.optJSONObject("112");
            if (exam != null) {
                redPatch.setChecked(exam.optBoolean("redPatch"));
                whitePatch.setChecked(exam.optBoolean("whitePatch"));
                ulcer.setChecked(exam.optBoolean("ulcer"));
                growth.setChecked(exam.optBoolean("growth"));
                lockedJaw.setChecked(exam.optBoolean("lockedJaw"));
                remarksInput.setText(exam.optString("remarks"));
            }
        } catch (java.sql.SQLException | JSONException e) {
            new ResponseError("Oral examination load", e);
        }
    }

    private void save() {
        // The examination belongs to the screening step 1 started; without it there is nothing to add to.
        if (healthRecord == null) {
            Toast.makeText(context, context.getString(R.string.oral_examination_needs_symptoms), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject exam = new JSONObject();
            exam.put("redPatch", redPatch.isChecked());
            exam.put("whitePatch", whitePatch.isChecked());
            exam.put("ulcer", ulcer.isChecked());
            exam.put("growth", growth.isChecked());
            exam.put("lockedJaw", lockedJaw.isChecked());
            exam.put("remarks", remarksInput.getText().toString());
            // The stored data is parsed again so that the other sections ("111", "113") are kept;
            // only the "112" key is replaced.
            JSONObject data = new JSONObject(healthRecord.getData() == null ? "{}" : healthRecord.getData());
            data.put("112", exam);
            healthRecord.setData(data.toString());
            TxnNumbers txns = TxnManager.getInstance().nextTxnNumbers(
                    DatabaseTableConfig.extractTableName(health_record.class), 0, individual.getId());
            healthRecord.setTxn_time(new Date());
            healthRecord.setGlobal_txn_num(txns.getGlobalTxnNum());
            healthRecord.setIndv_txn_num(txns.getIndvTxnNum());
            healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenter_id(AppHelper.getSubcenter());
            healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
            healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
            // createOrUpdate writes back over the loaded row. This happens before the note is
            // touched, so a note failure below still leaves the record saved.
            MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao().createOrUpdate(healthRecord);

            String note = NcdScreeningFragment.getInstance().getNote(1);
            // An empty note starts a fresh object; otherwise the note is parsed and added to, so
            // keys written by other steps remain. A non-empty note that is not valid JSON ends in
            // the catch below, and the view stays on step 2.
            JSONObject notes = note.isEmpty() ? new JSONObject() : new JSONObject(note);
            notes.put("112", summary());
            notes.put("Exam_Remarks", remarksInput.getText().toString());
            NcdScreeningFragment.getInstance().setNote(notes.toString(), 1);
        } catch (JSONException e) {
            new ResponseError("Oral examination save", e);
            return;
        }
        // Reached only when nothing above threw.
        NcdScreeningFragment.getInstance().showOralStep(3);
    }

    /**
     * Joins the labels of the checked boxes with ", " in the fixed order red patch, white patch,
     * ulcer, growth, locked jaw. With red patch and ulcer checked the result is "<red patch
     * label>, <ulcer label>"; with none checked it is "".
     */
    private String summary() {
        StringBuilder text = new StringBuilder();
        CheckBox[] boxes = {redPatch, whitePatch, ulcer, growth, lockedJaw};
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(box.getText());
            }
        }
        return text.toString();
    }
}
