/*
 * Shows and saves a menstrual-history questionnaire for the individual currently open in
 * PatientLandingFragment. createView must run first: it inflates and binds the views and sets the
 * individual, age, DAO and health record that every later listener and the save path share. On
 * load, the newest matching type-905 record fills the inputs from its "915" JSON section. Yes/no
 * listeners disable and clear answers that conflict with menopause or pregnancy. Saving builds
 * JSON from the answered fields only, writes it back under "915", and persists the record with
 * fresh transaction numbers when the answers changed or the record is stale.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import app.dialog.SnomedMapper;

import static app.dialog.MenstrualKeys.getBleedingClots;
import static app.dialog.MenstrualKeys.getBleedingHeavy;
import static app.dialog.MenstrualKeys.getBleedingNormal;
import static app.dialog.MenstrualKeys.getBleedingPain;
import static app.dialog.MenstrualKeys.getLactating;
import static app.dialog.MenstrualKeys.getLmpDate;
import static app.dialog.MenstrualKeys.getMenarche;
import static app.dialog.MenstrualKeys.getMenopause;
import static app.dialog.MenstrualKeys.getMenstrualRemarks;
import static app.dialog.MenstrualKeys.getMenstruationDuration;
import static app.dialog.MenstrualKeys.getPregnant;
import static app.dialog.MenstrualKeys.getRegularPeriods;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebouncedClickListener;
import app.util.DateUtils2;
import app.util.AppHelper;

import txn.TxnNumbers;
import txn.TxnManager;

public class MenstrualHistoryForm {

    /**
     * Cast to Activity in createView and saveMenstrualHistory, so it must be an Activity context.
     */
    private Context context;

    public MenstrualHistoryForm(Context context){
        this.context = context;
    }

    /**
     * Computed once in createView and used as the upper bound in setMenopauseDuration.
     */
    private int currentAge;
    private individual individual;
    /**
     * Full data JSON of the record. populateFields replaces it with the loaded record's JSON, so
     * saving overwrites only the "915" key and keeps any other sections. With no record it stays
     * an empty object.
     */
    JSONObject dataJson = new JSONObject();

    /**
     * Either the newest loaded record or a fresh unsaved one from createHealthRecord. A stale
     * record is replaced here, but dataJson and savedRecordJson still hold the old record's data,
     * so the new record starts with the old content.
     */
    health_record healthRecord;
    /**
     * Last LMP date, passed to the date picker as its starting value; updateLmpEnabled clears the
     * field's text but not this value.
     */
    private Date lmpDate;

    /**
     * The loaded "915" section, after code mapping when encrypted. It stays null when nothing was
     * loaded, and save compares the new answers against it.
     */
    private JSONObject savedRecordJson;

    /**
     * Set from SnomedMapper.isEhrEnabled in createView; chooses whether the section is code-mapped
     * on load and term-mapped on save.
     */
    private boolean encrypted = false;
    /**
     * Forces a write on save even when the answers match the loaded ones.
     */
    private boolean isStale = false;

    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Table name taken from the ORMLite mapping of health_record; used as the key for transaction
     * counters and numbers.
     */
    private String tableName = DatabaseTableConfig.extractTableName(health_record.class);

    /**
     * Last accepted menopause duration, passed back as the picker's starting value. Both start at
     * 0, and populateFields does not set them.
     */
    int durationYears,durationMonths;

    EditText ageAtMenarcheInput,menopauseDurationInput,lmpDateInput,remarksInput;
    RadioButton menopauseYes,menopauseNo,pregnantYes,pregnantNo,lactatingYes,lactatingNo,regularPeriodsYes,regularPeriodsNo;
    RadioGroup menopauseYesNo,pregnantYesNo,lactatingYesNo,regularPeriodsYesNo,menstrualBleedingGroup;
    RadioButton bleedingNormal, bleedingHeavy;
    CheckBox clotsCheck, painCheck;
    private Button saveButton, backButton;

    /**
     * Entry point: reads the EHR flag, inflates the layout, resolves the individual and age, binds
     * the listeners, then loads or creates the record. The returned view is unattached, because
     * the layout is inflated with a null parent.
     */
    public View createView() {
        encrypted = SnomedMapper.isEhrEnabled();
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.menstrual_history, null);

        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        currentAge = DateUtils2.getAge(individual.getDate_of_birth());

        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();

        bindViews(view);

        try {
            // Newest first by created_time, filtered to this individual, type 905, and ind_state
            // null or not 2; only the first row is used.
            List<health_record> healthRecords = healthRecordDao.queryBuilder().orderBy("created_time", false)
                    .where().eq("individual_id", individual.getId()).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)").and()
                    .eq("health_record_type_id", 905).query();
            if (healthRecords != null && healthRecords.size() > 0) {

                healthRecord = healthRecords.get(0);
                // Fields are filled before the staleness check, so even a stale record's answers
                // appear in the form as defaults.
                JSONObject healthRecordsJson = new JSONObject(healthRecord.getData());
                populateFields(healthRecordsJson);
                // created_time is stored as text in this pattern. The age in days uses integer
                // division: a record 181 days and 23 hours old gives 181 and is not stale, while
                // one 200 days old gives 200 and is stale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
                Date createdTime = dateFormat.parse(healthRecord.getCreated_time());
                Date recentDate = new Date();
                long diff = recentDate.getTime() - createdTime.getTime();
                long diffDays = diff / (24 * 60 * 60 * 1000);
                // a record at least 182 days old is replaced by a new one on save
                if (diffDays >= 182) {
                    isStale = true;
                    createHealthRecord();
                }
            } else {
                // No previous record, so a new one is prepared in memory; it is only written when
                // save passes its change check.
                createHealthRecord();
            }
        } catch (JSONException | SQLException | ParseException e) {
            // Errors are swallowed and the view is still returned. Anything set before the failure
            // stays as it was.
            e.getMessage();
        }

        return view;
    }

    private void bindViews(View view) {
        ageAtMenarcheInput = view.findViewById(R.id.age_at_menarche_input);
        // Checks the menarche age when focus leaves the field. Empty or non-numeric text becomes 0
        // and is rejected as below 6. "50" is rejected as above 45. "12" for a 10-year-old is
        // rejected as above the current age. Every rejection shows an error and empties the field.
        ageAtMenarcheInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                Float years;
                String text = ageAtMenarcheInput.getText().toString();
                try {
                    years = Float.valueOf(text);
                } catch (NumberFormatException e) {
                    years = 0F;
                }
                if (years < 6) {
                    ageAtMenarcheInput.setError(context.getResources().getString(R.string.cancer_general_menstrual_obestric_age_10));
                    ageAtMenarcheInput.setText("");
                } else if (years > 45) {
                    ageAtMenarcheInput.setError(context.getResources().getString(R.string.cancer_general_menstrual_obestric_age_49));
                    ageAtMenarcheInput.setText("");
                } else {
                    int currentAge = DateUtils2.getAge(individual.getDate_of_birth());
                    if (years > currentAge) {
                        ageAtMenarcheInput.setError(context.getResources().getString(R.string.cancer_general_menstrual_obestric_age_current_age));
                        ageAtMenarcheInput.setText("");
                    }
                }
            }
        });

        menopauseYes = view.findViewById(R.id.menopause_yes);
        // Radio-button change listeners fire on both check and uncheck, so a handler also runs
        // when its button is switched off by its sibling.
        menopauseYes.setOnCheckedChangeListener(this::onMenopauseYesChecked);


        menopauseYesNo = view.findViewById(R.id.menopause_yes_no);
        menopauseNo = view.findViewById(R.id.menopause_no);
        menopauseNo.setOnCheckedChangeListener(this::onMenopauseNoChecked);

        menopauseDurationInput = view.findViewById(R.id.menopause_duration_input);
        menopauseDurationInput.setOnClickListener(this::onMenopauseDurationClick);
        pregnantYesNo = view.findViewById(R.id.pregnant_yes_no);

        pregnantYes = view.findViewById(R.id.pregnant_yes);
        pregnantYes.setOnCheckedChangeListener(this::onPregnantYesChecked);

        pregnantNo = view.findViewById(R.id.pregnant_no);
        pregnantNo.setOnCheckedChangeListener(this::onPregnantNoChecked);


        lactatingYesNo = view.findViewById(R.id.lactating_yes_no);
        lactatingYes = view.findViewById(R.id.lactating_yes);
        lactatingYes.setOnCheckedChangeListener(this::onLactatingYesChecked);
        lactatingNo = view.findViewById(R.id.lactating_no);
        regularPeriodsYesNo = view.findViewById(R.id.regulor_periods_yes_no);
        regularPeriodsYes = view.findViewById(R.id.regulor_periods_yes);
        // The regular-periods handler does nothing, so this answer has no effect on the other
        // fields.
        regularPeriodsYes.setOnCheckedChangeListener(this::onRegularPeriodsChanged);
        regularPeriodsNo = view.findViewById(R.id.regulor_periods_no);
        lmpDateInput = view.findViewById(R.id.lmp_date_input);
        lmpDateInput.setOnClickListener(this::onLmpDateClick);

        menstrualBleedingGroup = view.findViewById(R.id.menstrual_bleeding_group);
        bleedingNormal = view.findViewById(R.id.menstrual_history_bleeding_normal);
        bleedingHeavy = view.findViewById(R.id.menstrual_history_bleeding_heavy);
        clotsCheck = view.findViewById(R.id.menstrual_history_bleeding_clots);
        painCheck = view.findViewById(R.id.menstrual_history_bleeding_pain);

        remarksInput = view.findViewById(R.id.menstrual_history_remarks);
        // Lets a tap on the right-hand icon of the remarks field start speech input.
        remarksInput.setOnTouchListener(this::onRemarksTouch);

        backButton = view.findViewById(R.id.menstrual_history_back);
        backButton.setOnClickListener(this::showExitConfirm);

        saveButton = view.findViewById(R.id.menstrual_history_save);
        // Save runs only when getValidationError returns null or empty; after saving, the
        // screening fragment moves to personal history step 2.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                String error = getValidationError();
                if (error == null || error.isEmpty()) {
                    saveMenstrualHistory();
                    NcdScreeningFragment.getInstance().showPersonalHistory(2);
                } else {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(context, context.getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Asks for confirmation before leaving. Yes refreshes the landing screen without saving
     * anything, and No just closes the dialog.
     */
    private void showExitConfirm(View view) {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(context.getResources().getString(R.string.are_you_sure));
        mDialog.setMessage(context.getResources().getString(R.string.change_lang));
        mDialog.setPositiveButton(context.getResources().getString(R.string.yes), MenstrualHistoryForm::onExitConfirmed);
        mDialog.setNegativeButton(context.getResources().getString(R.string.no), MenstrualHistoryForm::onExitCancelled);
        mDialog.show();
    }

    static private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        NcdScreeningFragment.getInstance().refreshLanding();
    }

    static private void onExitCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Menopause Yes clears and disables the pregnancy, lactation, regular-periods and bleeding
     * answers and enables the duration field. updateLmpEnabled runs on both check and uncheck, so
     * choosing No still re-enables the LMP field through this button's uncheck event.
     */
    private void onMenopauseYesChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            pregnantYesNo.clearCheck();
            pregnantYes.setEnabled(false);
            pregnantNo.setEnabled(false);

            lactatingYesNo.clearCheck();
            lactatingYes.setEnabled(false);
            lactatingNo.setEnabled(false);

            regularPeriodsYesNo.clearCheck();
            regularPeriodsYes.setEnabled(false);
            regularPeriodsNo.setEnabled(false);

            menstrualBleedingGroup.clearCheck();
            bleedingNormal.setEnabled(false);
            bleedingHeavy.setEnabled(false);
            clotsCheck.setChecked(false);
            clotsCheck.setEnabled(false);
            painCheck.setChecked(false);
            painCheck.setEnabled(false);

            menopauseDurationInput.setEnabled(true);
        }
        updateLmpEnabled();
    }

    /**
     * Re-enables the answers that Yes disabled but does not restore their cleared values. It
     * empties the duration text but leaves durationYears and durationMonths unchanged.
     */
    private void onMenopauseNoChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            pregnantYes.setEnabled(true);
            pregnantNo.setEnabled(true);
            lactatingYes.setEnabled(true);
            lactatingNo.setEnabled(true);
            regularPeriodsYes.setEnabled(true);
            regularPeriodsNo.setEnabled(true);
            bleedingNormal.setEnabled(true);
            bleedingHeavy.setEnabled(true);
            clotsCheck.setEnabled(true);
            painCheck.setEnabled(true);
            menopauseDurationInput.setEnabled(false);
            menopauseDurationInput.setText("");
        }
    }

    private void onMenopauseDurationClick(View view) {
        // The picker opens with the last accepted values; its result is delivered to
        // setMenopauseDuration through the listener registered with DateUtils2.
        DateUtils2.showDurationPicker(MainActivity.getInstance2(), durationYears, durationMonths);
        DateUtils2.setOnDurationSetListener(this::setMenopauseDuration);
    }

    /**
     * Rejects a duration of at least the current age in whole years. For a 50-year-old, 50 years
     * shows a toast and keeps the old value, while 49 years and any months is accepted and
     * formatted into the field.
     */
    private void setMenopauseDuration(int years, int months) {
        if (years >= currentAge) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_menopause_duration), Toast.LENGTH_SHORT).show();
        } else {
            durationYears = years;
            durationMonths = months;
            menopauseDurationInput.setText(DateUtils2.formatDuration(years, months));
        }
    }

    /**
     * Pregnancy Yes clears and disables menopause, regular periods and bleeding, and disables the
     * duration field without clearing its text. Lactation stays editable.
     */
    private void onPregnantYesChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            menopauseYesNo.clearCheck();
            menopauseYes.setEnabled(false);
            menopauseNo.setEnabled(false);

            regularPeriodsYesNo.clearCheck();
            regularPeriodsYes.setEnabled(false);
            regularPeriodsNo.setEnabled(false);

            menstrualBleedingGroup.clearCheck();
            bleedingNormal.setEnabled(false);
            bleedingHeavy.setEnabled(false);
            clotsCheck.setChecked(false);
            clotsCheck.setEnabled(false);
            painCheck.setChecked(false);
            painCheck.setEnabled(false);

            menopauseDurationInput.setEnabled(false);
        }

        updateLmpEnabled();
    }

    /**
     * Re-enables the answers that Yes disabled and unchecks clots and pain. The duration field
     * stays disabled until menopause Yes is chosen, and LMP is re-evaluated through pregnantYes's
     * uncheck event.
     */
    private void onPregnantNoChecked(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            menopauseYes.setEnabled(true);
            menopauseNo.setEnabled(true);

            regularPeriodsYes.setEnabled(true);
            regularPeriodsNo.setEnabled(true);

            bleedingNormal.setEnabled(true);
            bleedingHeavy.setEnabled(true);
            clotsCheck.setChecked(false);
            clotsCheck.setEnabled(true);
            painCheck.setChecked(false);
            painCheck.setEnabled(true);
        }
    }

    /**
     * Registered only on the Yes button, but it fires on uncheck too, so switching lactation to No
     * re-enables LMP.
     */
    private void onLactatingYesChecked(CompoundButton compoundButton, boolean checked) {
        updateLmpEnabled();
    }

    private void onRegularPeriodsChanged(CompoundButton compoundButton, boolean checked) {
    }

    private void onLmpDateClick(View view) {
        // The result listener is registered before the picker opens. The picker also receives the
        // input field and the current date.
        DateUtils2.setOnDateSetListener(this::setLmpDate);
        DateUtils2.showDatePicker(MainActivity.getInstance2(), true, lmpDateInput, lmpDate);
    }

    /**
     * Keeps the chosen date for the next picker and resets the field background to the normal
     * selector drawable.
     */
    private void setLmpDate(Date date) {
        lmpDate = date;
        lmpDateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    private boolean onRemarksTouch(View view, MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right drawable, in Android's left, top, right,
        // bottom order.
        final int DRAWABLE_RIGHT = 2;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // For example, with the field's right edge at 1000 and an icon 60 wide, a release at x
            // 940 or more counts as an icon tap. It starts speech recognition with request code
            // 1014 and consumes the event; other touches return false so normal editing continues.
            if (event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) { // tap on the right-hand drawable
                AppHelper.startSpeechRecognition(1014, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the "915" section. Each setChecked below fires the same listeners as a tap, so
     * enable and clear effects follow the order of these blocks. Values are still applied to
     * fields that an earlier block disabled.
     */
    private void populateFields(JSONObject healthRecordsJson) {
        try {
            dataJson = healthRecordsJson;
            // When encrypted, the stored section is code-mapped so that its keys match the
            // MenstrualKeys getters used below.
            if (healthRecordsJson.has("915")) {
                savedRecordJson = dataJson.getJSONObject("915");
                if(encrypted){
                    savedRecordJson = SnomedMapper.applyCodeMap(savedRecordJson);
                }

                if (savedRecordJson.has(getMenarche())) {
                    ageAtMenarcheInput.setText(savedRecordJson.optString(getMenarche()));
                }

                if (savedRecordJson.has(getMenopause())) {
                    boolean result = savedRecordJson.optBoolean(getMenopause());
                    if (result) {
                        menopauseYes.setChecked(true);
                    } else {
                        menopauseNo.setChecked(true);
                    }
                }

                if (savedRecordJson.has(getMenstruationDuration())) {
                    menopauseDurationInput.setText(savedRecordJson.optString(getMenstruationDuration()));
                }

                if (savedRecordJson.has(getPregnant())) {
                    boolean result = savedRecordJson.optBoolean(getPregnant());
                    if (result) {
                        pregnantYes.setChecked(true);
                    } else {
                        pregnantNo.setChecked(true);
                    }
                }

                if (savedRecordJson.has(getLactating())) {
                    boolean result = savedRecordJson.optBoolean(getLactating());
                    if (result) {
                        lactatingYes.setChecked(true);
                    } else {
                        lactatingNo.setChecked(true);
                    }
                }

                if (savedRecordJson.has(getRegularPeriods())) {
                    boolean result = savedRecordJson.optBoolean(getRegularPeriods());
                    if (result) {
                        regularPeriodsYes.setChecked(true);
                    } else {
                        regularPeriodsNo.setChecked(true);
                    }
                }

                if (savedRecordJson.has(getLmpDate())) {
                    String result = savedRecordJson.optString(getLmpDate());
                    try {
                        // Parsed as day-month-year in the default locale. If parsing fails,
                        // lmpDate keeps its old value, but the raw text is still shown.
                        lmpDate = new SimpleDateFormat("dd-MM-yyyy").parse(result);
                    } catch (ParseException e) {
                        e.getMessage();
                    }
                    lmpDateInput.setText(result);
                }

                // If both flags are stored, only Normal is checked, since the two share one radio
                // group.
                if (savedRecordJson.has(getBleedingNormal()) && savedRecordJson.optBoolean(getBleedingNormal())) {
                    bleedingNormal.setChecked(true);
                } else if (savedRecordJson.has(getBleedingHeavy()) && savedRecordJson.optBoolean(getBleedingHeavy())) {
                    bleedingHeavy.setChecked(true);
                }

                if (savedRecordJson.has(getBleedingClots()) && savedRecordJson.optBoolean(getBleedingClots())) {
                    clotsCheck.setChecked(true);
                }
                if (savedRecordJson.has(getBleedingPain()) && savedRecordJson.optBoolean(getBleedingPain())) {
                    painCheck.setChecked(true);
                }

                if (savedRecordJson.has(getMenstrualRemarks())) {
                    String result = savedRecordJson.optString(getMenstrualRemarks());
                    remarksInput.setText(result);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * The LMP field is disabled and emptied while menopause, pregnancy or lactation is Yes;
     * otherwise it is enabled with no text restored. Save reads the text, so an emptied date is
     * not stored.
     */
    private void updateLmpEnabled() {
        boolean en = true;
        if (menopauseYes.isChecked() || pregnantYes.isChecked() || lactatingYes.isChecked()) {
            en = false;
        }
        if (!en) {
            lmpDateInput.setEnabled(false);
            lmpDateInput.setText("");
        } else {
            lmpDateInput.setEnabled(true);
        }
    }

    /**
     * Builds the section from answered fields only. Unanswered yes/no questions and empty texts
     * are left out rather than stored as false or empty, and bleeding flags appear only when true.
     */
    private void saveMenstrualHistory() {
        long start = System.currentTimeMillis();
        JSONObject menstrualHistory = new JSONObject();
        try {
            String value = ageAtMenarcheInput.getText().toString();
            if (!value.isEmpty()) {
                menstrualHistory.put(getMenarche(), value);
            }

            if (menopauseYes.isChecked()) {
                menstrualHistory.put(getMenopause(), true);
            } else if (menopauseNo.isChecked()) {
                menstrualHistory.put(getMenopause(), false);
            }

            value = menopauseDurationInput.getText().toString();
            if (!value.isEmpty()) {
                menstrualHistory.put(getMenstruationDuration(), value);
            }

            if (pregnantYes.isChecked()) {
                menstrualHistory.put(getPregnant(), true);
            } else if (pregnantNo.isChecked()) {
                menstrualHistory.put(getPregnant(), false);
            }

            if (lactatingYes.isChecked()) {
                menstrualHistory.put(getLactating(), true);
            } else if (lactatingNo.isChecked()) {
                menstrualHistory.put(getLactating(), false);
            }

            if (regularPeriodsYes.isChecked()) {
                menstrualHistory.put(getRegularPeriods(), true);
            } else if (regularPeriodsNo.isChecked()) {
                menstrualHistory.put(getRegularPeriods(), false);
            }

            value = lmpDateInput.getText().toString();
            if (!value.isEmpty()) {
                menstrualHistory.put(getLmpDate(), value);
            }

            if (bleedingNormal.isChecked()) {
                menstrualHistory.put(getBleedingNormal(), true);
            }
            if (bleedingHeavy.isChecked()) {
                menstrualHistory.put(getBleedingHeavy(), true);
            }
            if (clotsCheck.isChecked()) {
                menstrualHistory.put(getBleedingClots(), true);
            }
            if (painCheck.isChecked()) {
                menstrualHistory.put(getBleedingPain(), true);
            }

            value = remarksInput.getText().toString();
            if (!value.isEmpty()) {
                menstrualHistory.put(getMenstrualRemarks(), value);
            }

        } catch (Exception e) {
            e.getMessage();
        }
        JSONObject menstrualHistoryTerm = menstrualHistory;
        try{
            if(encrypted){
                try {
                    // If term mapping fails, the unmapped answers are stored instead.
                    menstrualHistoryTerm = SnomedMapper.applyTermMap(menstrualHistory);
                }catch (Exception e){
                    menstrualHistoryTerm = menstrualHistory;
                    e.getMessage();
                }

            }else{
                menstrualHistoryTerm = menstrualHistory;
            }
            // Replaces the whole "915" section and leaves other sections of dataJson as they were.
            dataJson.put("915",menstrualHistoryTerm);
        }catch (JSONException e){
           e.getMessage();
        }
        try {
            // Compares the unmapped new answers with the loaded, code-mapped ones. If
            // AppHelper.jsonEquals reports them equal and the record is not stale, nothing is
            // written or re-evaluated.
            if(!AppHelper.jsonEquals(menstrualHistory,savedRecordJson) || isStale){
                // Counters are bumped first, then transaction metadata and new global and
                // per-individual transaction numbers are set, and then the record is inserted or
                // updated.
                markTableUpdated();
                healthRecord.setData(dataJson.toString());
                healthRecord.setTxn_time(new Date());
                healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
                healthRecord.setSubcenter_id(AppHelper.getSubcenter());
                healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
                healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
                TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(tableName, 0, individual.getId());
                healthRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
                healthRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
                healthRecordDao.createOrUpdate(healthRecord);
                if(encrypted){
                    // Rules receive the term-mapped answers when encrypted and the raw answers
                    // otherwise, matching what was written to dataJson.
                    AppHelper.applyRules(individual,menstrualHistoryTerm,"General");
                }else{
                    AppHelper.applyRules(individual, menstrualHistory, "General");
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        long end = System.currentTimeMillis();
        long totalTime = end - start;
        new StringBuilder().append("MH Save--->").append(totalTime);
        // The confirmation appears whether or not a write happened, unless the activity is
        // finishing.
        if (!((Activity) context).isFinishing()) {
            Toast.makeText(context, context.getResources().getString(R.string.menstrual_history_updated), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Records one change to this table for the individual in TxnManager's counts.
     */
    private void markTableUpdated() {
        LinkedHashMap<String, Integer> tableTxnMap = new LinkedHashMap<>();
        tableTxnMap.put(tableName, 1);
        TxnManager.getInstance().updateTxnCounts(individual.getId(), tableTxnMap);
    }

    /**
     * The only rule: menopause Yes requires a duration. It returns "" rather than null when valid,
     * and the save handler accepts both.
     */
    private String getValidationError() {
        if (menopauseYes.isChecked()) {
            String durationText = menopauseDurationInput.getText().toString();
            if (durationText.isEmpty()) {
                return context.getString(R.string.update_menopause_duration);
            }
        }
        return "";
    }

    /**
     * Prepares an in-memory record with a random UUID, type 905, the "General" screening code, and
     * the creating user and time. Transaction fields are filled only at save.
     */
    private void createHealthRecord(){
        healthRecord = new health_record();
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setIndividual_id(individual);
        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
        healthRecord.setHealth_record_type_id(905);
        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
        healthRecord.setCreated_time(new Date());
    }

}
