/*
 * Runs an Android enrolment form that creates or edits one individual, together with their family
 * record, identity numbers and photograph, all stored through OrmLite DAOs. getView inflates the
 * layout and calls initViews to bind widgets and listeners. The current family and individual held
 * by PatientLandingFragment then decide between a new enrolment, which gets fresh UUIDs, and an
 * edit, which fills the form from the records and their additional_details JSON. Pressing save
 * runs validateForm, then checkDuplicatesAndSave, which for new enrolments runs a soundex
 * duplicate search and may show a dialog, then saveEnrolment, which copies the form into the
 * records, writes them in one database transaction and navigates on. The idMgmtByType map, the
 * rows of extraIdLayout and the static duplicate fields carry state between these steps.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.ExternalIDBean;
import org.daldanex.ncd.common.ormlite.constant;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.id_data_dump;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.village;
import org.daldanex.ncd.common.utils.MultiSelectionSpinner;
import org.json.JSONException;
import org.json.JSONObject;

import app.events.TelemetryEncoder;
import app.ui.form.FormUtils;
import analytics.Analytics;
import widgets.ExtraIdRowFactory;

import app.util.DebouncedClickListener;
import app.util.DateUtils2;
import app.util.SessionUtils;
import app.util.IndividualQueries;
import app.util.AppHelper;
import app.util.Validator;

import txn.TxnManager;
import txn.TxnNumbers;

/**
 * Holds the form's widgets and the records being built as instance fields. Nothing reaches the
 * database until saveEnrolment runs, apart from the follow-up update inside validateForm.
 */
public class EnrolmentFragment extends Fragment{

    /**
     * The record being enrolled or edited. initViews creates an empty one, and getView replaces it
     * with the landing fragment's current individual when editing.
     */
    private individual individual;
    /**
     * Family the individual belongs to. It is new unless PatientLandingFragment supplies a current
     * family, in which case it is reused and rewritten on save.
     */
    private family familyRecord;
    /**
     * Working reference for saveIdNumber. After a save it points at the last id_mgmt row written.
     */
    private id_mgmt currentIdMgmt;
    /**
     * Photograph row of type 1 for this individual, loaded in getView when editing.
     * saveEnrolmentRecords swaps in a new row on a new enrolment.
     */
    photograph currentPhotograph;
    private RuntimeExceptionDao<village, Integer> villageDao;
    private Button saveButton;
    ArrayAdapter<CharSequence> villageAdapter;
    /**
     * id_type values of saved ID rows the user deleted. On an edit, saveEnrolmentRecords passes
     * each one to clearIdNumber.
     */
    private ArrayList<Integer> removedIdTypes = new ArrayList<>();
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<family, Integer> familyDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao;
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    private RuntimeExceptionDao<constant, Integer> constantDao;
    private EditText enrollmentDateText;
    private LinearLayout familyLayout;
    private Switch familySwitch;
    private Spinner idDumpTypeSpinner;
    ArrayAdapter<String> idDumpTypeAdapter;
    ArrayAdapter<String> idDumpAdapter;
    private EditText headNameText, otherIdTypeText, anyStateIdValueText, contactText, addressText, landmarkText,
            voterIdText, villageOtherText, rationCardText;
    private EditText houseTypeOtherText, toiletOtherText, waterOtherText, electricityOtherText, vehicleOtherText,
            fuelOtherText;
    private EditText nameText, fatherNameText, dobText, approxAgeText, mobileText, singleNameText, surnameText;
    private Spinner maritalStatusSpinner, villageSpinner, houseOwnershipSpinner, incomeSpinner, mobileOwnerSpinner,
            educationSpinner, residenceSpinner, insuranceSpinner;
    private Spinner religionSpinner, casteSpinner;
    private TextView idDumpLabel, religionLabel, casteLabel;
    private EditText religionOtherText, casteOtherText;
    private AutoCompleteTextView idDumpSearchText;
    private TextView houseTypeOtherLabel, toiletOtherLabel, waterOtherLabel, electricityOtherLabel, vehicleOtherLabel, villageOtherLabel, fuelOtherLabel;
    private RadioButton maleRadio, femaleRadio, otherGenderRadio, healthSchemeYesRadio, aplRadio, bplRadio;
    private RadioGroup genderGroup;
    private ImageView photoView;
    private MultiSelectionSpinner houseTypeSpinner, toiletTypeSpinner, waterTypeSpinner, electricitySpinner, vehicleSpinner, fuelSpinner;
    private LinearLayout extraIdLayout, singleNameLayout, twoNameLayout;
    private Button addIdButton;
    ArrayAdapter<CharSequence> houseOwnershipAdapter, incomeAdapter, mobileOwnerAdapter, maritalStatusAdapter,
                               insuranceAdapter, religionAdapter, casteAdapter, educationAdapter, residenceAdapter;
    String[] extraIdTypes;
    /**
     * Maps id_type to the existing id_mgmt row. initViews seeds the fixed keys with null, getView
     * fills them from the database when editing, and saveIdNumber reuses the row found here
     * instead of creating a new one.
     */
    HashMap<Integer, id_mgmt> idMgmtByType = new HashMap<>();
    /**
     * JSON stored as additional_details. On an edit they are parsed from the records, and
     * saveEnrolment only puts non-empty values, so keys the form leaves empty keep their stored
     * value.
     */
    private JSONObject individualDetails, familyDetails;
    /**
     * validateRequiredFields stores the selected village display text in villageId. saveEnrolment
     * finds the village by that name, and saveEnrolmentRecords passes it to
     * SessionUtils.generateTxnId. cphmId is the individual id passed to the next screen.
     */
    String villageId = "", cphmId = "";
    private List<id_mgmt> idMgmtList;
    /**
     * isNewEnrolment stays true until getView finds an existing individual or saveEnrolmentRecords
     * writes a new one. It controls duplicate checking, transaction counts and the ID-clearing
     * path. photoChanged decides whether the photograph row is written.
     */
    boolean isNewEnrolment = true, photoChanged = false;
    /**
     * Copied from PatientLandingFragment in getView when editing. validateForm uses them to
     * complete a follow-up row.
     */
    private boolean hasFollowUp = false;
    private String followUpId = "";
    /**
     * Static so the static DuplicateListAdapter can read the latest search results. Each duplicate
     * check overwrites it.
     */
    static List<photograph> duplicateMatches;
    /**
     * Filled by LoadIdDumpTask. onPreExecute installs a fresh list, so an adapter built from an
     * earlier list keeps its own contents.
     */
    ArrayList<String> idDumpRegistrationNos = new ArrayList<>();
    /**
     * Created with the current activity each time duplicates are shown. Static because the
     * static DuplicateListAdapter cancels it.
     */
    static Dialog duplicateDialog;
    /**
     * Table names taken from the OrmLite annotations. They serve as keys for transaction counts
     * and for TxnManager numbering.
     */
    String familyTableName = DatabaseTableConfig.extractTableName(family.class);
    String individualTableName = DatabaseTableConfig.extractTableName(individual.class);
    String idMgmtTableName = DatabaseTableConfig.extractTableName(id_mgmt.class);
    String photographTableName = DatabaseTableConfig.extractTableName(photograph.class);
    /**
     * Last date picked for the enrolment date, handed back as the picker's starting value.
     * saveEnrolment parses the text field, not this field.
     */
    private Date formDate;
    /**
     * Date used for age checks and for the duplicate search. It is set by the DOB picker, by
     * validateDob from an approximate age, or from the record when editing, and it starts null.
     */
    private Date dateOfBirth;
    /**
     * Raw image bytes shown in photoView and copied into the photograph row on save.
     */
    private byte[] photoBytes;
    /**
     * The locked ID row added for a registration number picked from the dump list, kept so
     * resetIdDumpFields can take it out again.
     */
    View extraIdRowView;
    /**
     * Lets the type spinner's first selection callback load the dump list without clearing the
     * form. getView sets it back to true before each rebuild.
     */
    boolean idDumpTypeInitial = true;
    private Context context;
    /**
     * Becomes true when the constant of type enrNameType holds 1. It switches the form between one
     * combined name field and separate name and surname fields.
     */
    private boolean useSingleName = false;
    /**
     * Once a photo exists, tapping the photo shows it through showPhotoDialog instead of opening
     * the camera again.
     */
    boolean photoTaken = false;

    /**
     * The context must be an Activity, because getView casts it to get a LayoutInflater.
     * bindFamilyViews and the Other checks also read resources from it.
     */
    public EnrolmentFragment(Context context) {
        this.context = context;
    }

    /**
     * Fetches the DAOs, creates empty records, seeds idMgmtByType and binds every widget. getView
     * calls it before deciding between new and edit, so the edit path overwrites the empty records
     * made here.
     */
    private void initViews(View rootView) {

        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao();
        villageDao = MainActivity.getInstance2().getDatabaseHelper().getVillageRuntimeExcetionDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        constantDao = MainActivity.getInstance2().getDatabaseHelper().getConstantTableRuntimeExcetionDao();

        individual = new individual();
        familyRecord = new family();
        currentIdMgmt = new id_mgmt();
        currentPhotograph = new photograph();

        // A key present with a null value marks a known type with no saved row.
        // populateIndividualFields tests these keys, and saveIdNumber creates a row when it finds
        // null.
        idMgmtByType.put(52, null);
        idMgmtByType.put(55, null);
        idMgmtByType.put(54, null);
        idMgmtByType.put(53, null);
        idMgmtByType.put(56, null);
        idMgmtByType.put(57, null);
        idMgmtByType.put(59, null);
        //Enrollment Date Field
        enrollmentDateText = (EditText) rootView.findViewById(R.id.edit_text_enrollment_form_date);

        // This local shadows the field and reads the landing fragment directly. enrollment_date is
        // parsed as yyyy-MM-dd and created_time as yyyy-MM-dd HH:mm:ss, and both are shown as
        // dd-MM-yyyy.
        individual individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        if(individual != null) {
            if (individual.getEnrollment_date() != null) {
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                try {
                    enrollmentDateText.setText(format.format(f.parse(individual.getEnrollment_date())));
                } catch (ParseException e) {
                    // On a parse failure the field stays empty, and validateForm will then flag it
                    // as missing.
                    e.printStackTrace();
                }
            }
            else if (individual.getCreated_time() != null) {
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                try {
                    enrollmentDateText.setText(format.format(f.parse(individual.getCreated_time())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // The lambda captures the local record. When that record has an enrolment or creation
        // date, onEnrolmentDateClicked never opens the picker, so the shown date cannot be
        // changed.
        enrollmentDateText.setOnClickListener(v -> onEnrolmentDateClicked(individual, v));

        familyLayout = rootView.findViewById(R.id.family_layout);
        familySwitch = rootView.findViewById(R.id.enrollment_family_switch);
        idDumpTypeSpinner = rootView.findViewById(R.id.id_dump_type_list);
        idDumpSearchText = rootView.findViewById(R.id.search_id_dump_data);
        idDumpLabel = rootView.findViewById(R.id.id_from_dump_label);

        // These must run before setupListeners, which attaches listeners to the fields bound here.
        // A listener set on an unbound field would throw a NullPointerException.
        bindFamilyViews(rootView);
        bindIndividualViews(rootView);

        voterIdText = rootView.findViewById(R.id.enrollment_individual_voter_id);
        extraIdLayout = rootView.findViewById(R.id.layout_extra_id);
        addIdButton = rootView.findViewById(R.id.image_button_quick_enrolment_add_id);
        addIdButton.setOnClickListener(v -> onAddIdClicked(v));

        saveButton = rootView.findViewById(R.id.image_button_quick_enrolment_save);

        // setupIdDumpTypes needs the dump spinner, search box and label bound above.
        // setupListeners needs saveButton and voterIdText.
        setupIdDumpTypes();
        setupListeners();
    }

    /**
     * Most TextWatchers below only restore the normal background after validateForm painted the
     * error drawable, so typing in a field clears its red state.
     */
    private void setupListeners() {
        familySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFamilySwitchToggled(buttonView, isChecked));

        headNameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                headNameText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        rationCardText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                rationCardText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        contactText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                contactText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Each multi-select spinner enables its Other text box only while its selection includes
        // the other string, and clears the box otherwise.
        houseTypeSpinner.setOnClickMultiSelectListener(view -> updateHouseTypeOther(view));
        houseTypeOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                houseTypeOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        toiletTypeSpinner.setOnClickMultiSelectListener(view -> updateToiletOther(view));
        toiletOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                toiletOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        waterTypeSpinner.setOnClickMultiSelectListener(view -> updateWaterOther(view));
        waterOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                waterOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        electricitySpinner.setOnClickMultiSelectListener(view -> updateElectricityOther(view));
        electricityOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                electricityOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        vehicleSpinner.setOnClickMultiSelectListener(view -> updateVehicleOther(view));
        vehicleOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                vehicleOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        fuelSpinner.setOnClickMultiSelectListener(view -> updateFuelOther(view));
        fuelOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                fuelOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Compares the displayed village name with Other, ignoring case. Choosing any other
        // village empties the free-text box.
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (String.valueOf(villageSpinner.getSelectedItem()).equalsIgnoreCase("Other")) {
                    villageOtherLabel.setEnabled(true);
                    villageOtherText.setEnabled(true);
                } else {
                    villageOtherLabel.setEnabled(false);
                    villageOtherText.setEnabled(false);
                    villageOtherText.setText("");
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        villageOtherText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                villageOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        photoView.setOnClickListener(v -> onPhotoClicked(v));
        dobText.setOnClickListener(v -> showDobPicker(v));
        // Name fields only reset their background here. The empty check happens in validateForm
        // and validateRequiredFields.
        nameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                nameText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        singleNameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                singleNameText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        voterIdText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                voterIdText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Tapping or focusing the approximate age box empties the date of birth. This makes the
        // age the source that validateForm hands to validateDob.
        approxAgeText.setOnClickListener(v -> onDobClearClicked(v));
        approxAgeText.setOnFocusChangeListener((v, hasFocus) -> onDobFocusChanged(v, hasFocus));
        // The error background is cleared only once some age text exists. Clearing the box does
        // not reset it.
        approxAgeText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (!approxAgeText.getText().toString().isEmpty()){
                    approxAgeText.setBackgroundResource(R.drawable.textfield_selector);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The number is checked with Validator.validateMobileField on every change, while the
        // length and reserved-number rules run again in validateForm.
        mobileText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                mobileText.setBackgroundResource(R.drawable.textfield_selector);
            }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Validator.validateMobileField(mobileText, MainActivity.getInstance2());
            }
        });

        // Enables the insurance spinner only while Yes is checked; see onHealthSchemeToggled.
        healthSchemeYesRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onHealthSchemeToggled(buttonView, isChecked));

        // Tests the entry at the same position in relegion_type_key, not the displayed text,
        // against Other, so the label shown does not affect the check.
        religionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.relegion_type_key, religionSpinner.getSelectedItemPosition())).equalsIgnoreCase("Other")) {
                    religionLabel.setEnabled(true);
                    religionOtherText.setEnabled(true);
                } else {
                    religionLabel.setEnabled(false);
                    religionOtherText.setEnabled(false);
                    religionOtherText.setText("");
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Same rule as religion, using caste_type_key at the selected position.
        casteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.caste_type_key, casteSpinner.getSelectedItemPosition())).equalsIgnoreCase("Other")) {
                    casteLabel.setEnabled(true);
                    casteOtherText.setEnabled(true);
                } else {
                    casteLabel.setEnabled(false);
                    casteOtherText.setEnabled(false);
                    casteOtherText.setText("");
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Any selection, including the first placeholder, resets the error background set by
        // validateRequiredFields.
        insuranceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                insuranceSpinner.setBackgroundResource(R.drawable.drop_down_selector);
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // DebouncedClickListener separates single and repeated taps. Only a single tap validates,
        // and a repeated tap just shows a warning toast.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The telemetry event is sent after checkDuplicatesAndSave returns, and by then
                // the form may already have been saved and navigated away.
                if ( validateForm()){
                    checkDuplicatesAndSave();
                    Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Enrollment", "Button Pressed ", "Mandatory field check ", "Mandatory field completed"));
                    return;
                }
                Toast.makeText(context, MainActivity.getInstance2().getString(R.string.mandatory_data),Toast.LENGTH_LONG).show();
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Enrollment", "Button Pressed ", "Mandatory field check ", "Mandatory field missing"));
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds the family section. Each multi-select spinner loads its display array, and its Other
     * label and box start disabled and empty until a selection containing other enables them.
     */
    private void bindFamilyViews(View rootView) {
        headNameText = rootView.findViewById(R.id.enrollment_family_head_name);
        rationCardText = rootView.findViewById(R.id.enrollment_individual_ration_card);
        otherIdTypeText = rootView.findViewById(R.id.enrollment_family_other_id_type);
        anyStateIdValueText = rootView.findViewById(R.id.enrollment_family_any_state_id_value);

        houseTypeSpinner = rootView.findViewById(R.id.enrollment_family_house_type);
        String[] houseTypes = context.getResources().getStringArray(R.array.house_type);
        houseTypeSpinner.setItems(houseTypes, false);

        houseTypeOtherLabel = rootView.findViewById(R.id.enrollment_family_house_type_other_label);
        houseTypeOtherText = rootView.findViewById(R.id.enrollment_family_house_type_other);

        houseTypeOtherLabel.setEnabled(false);
        houseTypeOtherText.setEnabled(false);
        houseTypeOtherText.setText("");

        toiletTypeSpinner = rootView.findViewById(R.id.enrollment_family_toilet_type);
        String[] toiletTypes = context.getResources().getStringArray(R.array.toilet_type);
        toiletTypeSpinner.setItems(toiletTypes, false);

        toiletOtherLabel = rootView.findViewById(R.id.enrollment_family_toilet_type_other_label);
        toiletOtherText = rootView.findViewById(R.id.enrollment_family_toilet_type_other);

        toiletOtherLabel.setEnabled(false);
        toiletOtherText.setEnabled(false);
        toiletOtherText.setText("");

        waterTypeSpinner = rootView.findViewById(R.id.enrollment_family_drinking_water_type);
        String[] waterTypes = context.getResources().getStringArray(R.array.drinking_water_type);
        waterTypeSpinner.setItems(waterTypes, false);

        waterOtherLabel = rootView.findViewById(R.id.enrollment_family_drinking_water_type_other_label);
        waterOtherText = rootView.findViewById(R.id.enrollment_family_drinking_water_type_other);

        waterOtherLabel.setEnabled(false);
        waterOtherText.setEnabled(false);
        waterOtherText.setText("");

        electricitySpinner = rootView.findViewById(R.id.enrollment_family_electricity_type);
        String[] electricityTypes = context.getResources().getStringArray(R.array.electricity_type);
        electricitySpinner.setItems(electricityTypes, false);

        electricityOtherLabel = rootView.findViewById(R.id.enrollment_family_electricity_type_other_label);
        electricityOtherText = rootView.findViewById(R.id.enrollment_family_electricity_type_other);

        electricityOtherLabel.setEnabled(false);
        electricityOtherText.setEnabled(false);
        electricityOtherText.setText("");

        vehicleSpinner = rootView.findViewById(R.id.enrollment_family_vehicle_type);
        String[] vehicleTypes = context.getResources().getStringArray(R.array.vehicle_type);
        vehicleSpinner.setItems(vehicleTypes, false);

        vehicleOtherLabel = rootView.findViewById(R.id.enrollment_family_vehicle_type_other_label);
        vehicleOtherText = rootView.findViewById(R.id.enrollment_family_vehicle_type_other);

        vehicleOtherLabel.setEnabled(false);
        vehicleOtherText.setEnabled(false);
        vehicleOtherText.setText("");

        fuelSpinner = rootView.findViewById(R.id.enrollment_family_fuel_type);
        String[] fuels = context.getResources().getStringArray(R.array.fuel_type);
        fuelSpinner.setItems(fuels, false);

        fuelOtherLabel = rootView.findViewById(R.id.enrollment_family_fuel_type_other_label);
        fuelOtherText = rootView.findViewById(R.id.enrollment_family_fuel_type_other);

        fuelOtherLabel.setEnabled(false);
        fuelOtherText.setEnabled(false);
        fuelOtherText.setText("");

        contactText = rootView.findViewById(R.id.enrollment_family_contact_details);
        addressText = rootView.findViewById(R.id.enrollment_family_address);
        landmarkText = rootView.findViewById(R.id.enrollment_family_landmark);
        villageSpinner = rootView.findViewById(R.id.enrollment_family_village);
        // Position 0 of this list counts as no village, so validateRequiredFields rejects it.
        String[] villages = AppHelper.getVillageNames(false);
        villageAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview, villages);
        villageSpinner.setAdapter(villageAdapter);

        villageOtherLabel = rootView.findViewById(R.id.enrollment_family_village_other_label);
        villageOtherText = rootView.findViewById(R.id.enrollment_family_village_other);
        villageOtherLabel.setEnabled(false);
        villageOtherText.setEnabled(false);
        villageOtherText.setText("");

        houseOwnershipSpinner = rootView.findViewById(R.id.enrollment_family_house_ownership);
        // Adapters are built from display arrays. Saved values are the entries at the same index
        // in the matching _key arrays, so each display array and its key array must stay aligned.
        houseOwnershipAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_home_ownership,
                R.layout.spinner_textview);
        houseOwnershipSpinner.setAdapter(houseOwnershipAdapter);

        incomeSpinner = rootView.findViewById(R.id.enrollment_family_income);
        incomeAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_income,
                R.layout.spinner_textview);
        incomeSpinner.setAdapter(incomeAdapter);

        aplRadio = rootView.findViewById(R.id.enrollment_family_apl);
        bplRadio = rootView.findViewById(R.id.enrollment_family_bpl);
    }

    /**
     * Binds the individual section and sets the starting enabled state of dependent fields.
     */
    private void bindIndividualViews(View rootView) {
        singleNameLayout = rootView.findViewById(R.id.individual_name_as_one);
        twoNameLayout = rootView.findViewById(R.id.individual_name_as_two);
        singleNameText = rootView.findViewById(R.id.enrollment_individual_name_single);
        nameText = rootView.findViewById(R.id.enrollment_individual_name);
        surnameText = rootView.findViewById(R.id.enrollment_individual_surname);
        photoView = rootView.findViewById(R.id.enrollment_individual_photo);

        genderGroup = rootView.findViewById(R.id.enrolment_gender_group);
        maleRadio = rootView.findViewById(R.id.enrolment_gender_male);
        femaleRadio = rootView.findViewById(R.id.enrolment_gender_female);
        otherGenderRadio = rootView.findViewById(R.id.enrolment_gender_other);

        maritalStatusSpinner = rootView.findViewById(R.id.enrollment_individual_marital_status);
        maritalStatusAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.maritalStatus,
                R.layout.spinner_textview);
        maritalStatusSpinner.setAdapter(maritalStatusAdapter);

        dobText = rootView.findViewById(R.id.enrollment_individual_dob);
        dobText.setPadding(10, 0, 0, 0);
        approxAgeText = rootView.findViewById(R.id.enrollment_individual_approx_age);
        // Routes each edit of the age box through ageInputFilter, which drops input that would
        // make the text an invalid age.
        InputFilter ageInputFilter = (source, sourceStart, sourceEnd, destination, destStart, destEnd)
                -> ageInputFilter(source, sourceStart, sourceEnd, destination, destStart, destEnd);
        approxAgeText.setFilters(new InputFilter[] { ageInputFilter });

        fatherNameText = rootView.findViewById(R.id.enrollment_individual_father_name);
        mobileText = rootView.findViewById(R.id.enrollment_individual_mobile_number);

        mobileOwnerSpinner = rootView.findViewById(R.id.enrollment_individual_mobile_owner);
        mobileOwnerAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_mobile_owner,
                R.layout.spinner_textview);
        mobileOwnerSpinner.setAdapter(mobileOwnerAdapter);

        residenceSpinner = rootView.findViewById(R.id.enrollment_individual_residence_status);
        residenceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_residence,
                R.layout.spinner_textview);
        residenceSpinner.setAdapter(residenceAdapter);

        educationSpinner = rootView.findViewById(R.id.enrollment_individual_education);
        educationAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_education,
                R.layout.spinner_textview);
        educationSpinner.setAdapter(educationAdapter);

        healthSchemeYesRadio = rootView.findViewById(R.id.enrollment_individual_health_scheme_yes);

        insuranceSpinner = rootView.findViewById(R.id.enrollment_individual_insurance_details);
        insuranceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_insurance_detail,
                R.layout.spinner_textview);
        insuranceSpinner.setAdapter(insuranceAdapter);
        // Disabled until the health scheme Yes button is checked.
        insuranceSpinner.setEnabled(false);

        religionSpinner = rootView.findViewById(R.id.enrollment_individual_relegion_type);
        religionAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.relegion_type,
                R.layout.spinner_textview);
        religionSpinner.setAdapter(religionAdapter);

        religionLabel = rootView.findViewById(R.id.enrollment_individual_relegion);
        religionOtherText = rootView.findViewById(R.id.enrollment_individual_relegion_other);

        // Religion and caste Other fields start disabled. The spinner listeners, or
        // populateIndividualFields when editing, enable them.
        religionLabel.setEnabled(false);
        religionOtherText.setEnabled(false);

        casteSpinner = rootView.findViewById(R.id.enrollment_individual_caste_type);
        casteAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.caste_type,
                R.layout.spinner_textview);
        casteSpinner.setAdapter(casteAdapter);

        casteLabel = rootView.findViewById(R.id.enrollment_individual_caste);
        casteOtherText = rootView.findViewById(R.id.enrollment_individual_caste_other);

        casteLabel.setEnabled(false);
        casteOtherText.setEnabled(false);
    }

    /**
     * Builds the whole form each time it is called. It inflates a new layout from the Activity and
     * rebuilds every field and listener, so widget state from an earlier call is not carried over.
     */
    @Override
    public View getView() {
        View rootView = ((Activity) context).getLayoutInflater().inflate(R.layout.enrolment, null);
        // Reset before initViews so the dump type spinner's first callback after this rebuild does
        // not clear the form.
        idDumpTypeInitial = true;

        initViews(rootView);
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Enrollment", "Button Pressed ", "Screen shown", ""));

        // Single-name mode is on only when the first enrNameType constant parses to 1. With no
        // row, the two-field layout stays, and a non-numeric value throws NumberFormatException.
        try {
            List<constant> constantsList = constantDao.queryBuilder().where().eq("type", "enrNameType").query();
            if (constantsList != null && constantsList.size() > 0) {
                if (Integer.parseInt(constantsList.get(0).getValue()) == 1) {
                    useSingleName = true;
                }
            }
        } catch (SQLException e) {
            // Database errors here are rethrown unchecked, so the form is never shown
            // half-initialised.
            e.getMessage();
            throw new RuntimeException(e);
        }

        // Three cases: family and individual both present means an edit; a family alone means a
        // new member of an existing family; neither means a new family and a new individual.
        if( PatientLandingFragment.getInstance().getCurrentFamily()!=null) {//EDIT
            individualDetails = new JSONObject();
            familyRecord = PatientLandingFragment.getInstance().getCurrentFamily();

            if( PatientLandingFragment.getInstance().getCurrentIndividual()!= null){//EDIT
                isNewEnrolment = false;

                individual = PatientLandingFragment.getInstance().getCurrentIndividual();

                cphmId = individual.getId();
                hasFollowUp = PatientLandingFragment.getInstance().isFromServer();
                followUpId = PatientLandingFragment.getInstance().getFollowKey();

                //Populate ID
                try {
                    // Loads the individual's ID rows except id_type 51 and rows with ind_state 2.
                    // The raw clause keeps NULL states, because in SQL a comparison with NULL is
                    // never true, so ind_state != 2 on its own would drop them.
                    idMgmtList = idMgmtDao.queryBuilder().where().eq("individual_id", individual.getId())
                            .and().ne("id_type", 51).and()
                            .raw("( ind_state IS NULL OR ind_state != 2)").query();

                    for (id_mgmt idRecord : idMgmtList) {
                        // Rows of type 60 are kept out of the map. saveEnrolmentRecords handles
                        // them with a bulk update instead of per-type rows.
                        if(idRecord.getId_type() != 60) {
                            idMgmtByType.put(idRecord.getId_type(), idRecord);
                        }
                    }

                    // Takes the first active type 1 photograph, if any, as the photo being edited.
                    List<photograph> photographs = photographDao.queryBuilder().where()
                            .eq("individual_id", individual.getId())
                            .and().raw("( ind_state IS NULL OR ind_state != 2)")
                            .and().eq("type", 1).query();
                    if (photographs != null && photographs.size() > 0) {
                        currentPhotograph = photographs.get(0);
                    }
                } catch (SQLException e) {
                    e.getMessage();
                    throw new RuntimeException(e);
                }

                // Picking from the dump list only applies to new individuals, so the search
                // controls are hidden when editing.
                idDumpLabel.setVisibility(View.GONE);
                idDumpSearchText.setVisibility(View.GONE);
                idDumpTypeSpinner.setVisibility(View.GONE );

                populateIndividualFields();
            }
            else {
                // New member of an existing family: only the individual gets a new id and creator,
                // and familyRecord keeps the stored family.
                individual.setId(UUID.randomUUID().toString());
                individual.setCreated_user(AppHelper.getCurrentUser().getId());
                individual.setCreated_time(new Date());
            }
            // Runs for both edit cases, after the individual fields, and ends by collapsing the
            // family section.
            populateFamilyFields();
        }
        else{
            familyDetails = new JSONObject();
            individualDetails = new JSONObject();
            familyRecord.setId(UUID.randomUUID().toString());
            familyRecord.setCreated_user(AppHelper.getCurrentUser().getId());
            familyRecord.setCreated_time(new Date());
            individual.setId(UUID.randomUUID().toString());
            individual.setCreated_user(AppHelper.getCurrentUser().getId());
            individual.setCreated_time(new Date());
        }

        // Only the layout switches here. populateIndividualFields has already written into the
        // field that matches useSingleName.
        if (useSingleName) {
            twoNameLayout.setVisibility(View.GONE);
            singleNameLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Copies familyRecord into the family widgets. Stored JSON values are mapped to display
     * strings through paired key and display arrays before they are selected, and the section is
     * collapsed at the end because the family already exists.
     */
    private void populateFamilyFields() {
        String family_Address = null;

        if (familyRecord.getVillage_id() != null)
            family_Address = familyRecord.getVillage_id().getName();

        if (family_Address != null) {
            // ArrayAdapter.getPosition returns -1 when the stored village name is not in the
            // current list.
            villageSpinner.setSelection(villageAdapter.getPosition(family_Address));
        }

        if(family_Address != null && family_Address.equalsIgnoreCase("Other")){
            villageOtherText.setText(familyRecord.getVillage_other()==null ? "" : familyRecord.getVillage_other());
        }

        headNameText.setText(familyRecord.getHead_name());

        if (familyRecord.getAdditional_details() != null) {
            try {
                familyDetails = new JSONObject(familyRecord.getAdditional_details());

                // Each key is read only when present. The Other free text is restored even when
                // the matching selection lacks Other, but in that case its box stays disabled.
                if(familyDetails.has("hOther"))
                    houseTypeOtherText.setText(familyDetails.optString("hOther"));
                if(familyDetails.has("house")) {
                    String house = familyDetails.optString("house");
                    // The stored string is handed to AppHelper.setSpinnerValues together with the
                    // key and display arrays to tick the matching items.
                    AppHelper.setSpinnerValues(MainActivity.getInstance2(), house, houseTypeSpinner, R.array.house_type_key, R.array.house_type);
                    if(house.contains("Other")) {
                        houseTypeOtherLabel.setEnabled(true);
                        houseTypeOtherText.setEnabled(true);
                    }
                }
                if(familyDetails.has("tOther"))
                    toiletOtherText.setText(familyDetails.optString("tOther"));
                if(familyDetails.has("toilet")) {
                    String toilet = familyDetails.optString("toilet");
                    AppHelper.setSpinnerValues(MainActivity.getInstance2(), toilet, toiletTypeSpinner, R.array.toilet_type_key, R.array.toilet_type);
                    if(toilet.contains("Other")) {
                        toiletOtherLabel.setEnabled(true);
                        toiletOtherText.setEnabled(true);
                    }
                }
                if(familyDetails.has("wOther"))
                    waterOtherText.setText(familyDetails.optString("wOther"));
                if(familyDetails.has("water")) {
                    String water = familyDetails.optString("water");
                    AppHelper.setSpinnerValues(MainActivity.getInstance2(), water, waterTypeSpinner, R.array.drinking_water_type_key, R.array.drinking_water_type);
                    if(water.contains("Other")) {
                        waterOtherLabel.setEnabled(true);
                        waterOtherText.setEnabled(true);
                    }
                }
                if(familyDetails.has("eOther"))
                    electricityOtherText.setText(familyDetails.optString("eOther"));
                if(familyDetails.has("electricity")) {
                    String electricity = familyDetails.optString("electricity");
                    AppHelper.setSpinnerValues(MainActivity.getInstance2(), electricity, electricitySpinner, R.array.electricity_type_key, R.array.electricity_type);
                    if(electricity.contains("Other")) {
                        electricityOtherLabel.setEnabled(true);
                        electricityOtherText.setEnabled(true);
                    }
                }
                if(familyDetails.has("vOther"))
                    vehicleOtherText.setText(familyDetails.optString("vOther"));
                if(familyDetails.has("vehicle")) {
                    String vehicle = familyDetails.optString("vehicle");
                    AppHelper.setSpinnerValues(MainActivity.getInstance2(), vehicle, vehicleSpinner, R.array.vehicle_type_key, R.array.vehicle_type);
                    if(vehicle.contains("Other")) {
                        vehicleOtherLabel.setEnabled(true);
                        vehicleOtherText.setEnabled(true);
                    }
                }
                if(familyDetails.has("fOther"))
                    fuelOtherText.setText(familyDetails.optString("fOther"));
                if(familyDetails.has("fuel")) {
                    String fuel = familyDetails.optString("fuel");
                    AppHelper.setSpinnerValues(MainActivity.getInstance2(), fuel, fuelSpinner, R.array.fuel_type_key, R.array.fuel_type);
                    if(fuel.contains("Other")) {
                        fuelOtherLabel.setEnabled(true);
                        fuelOtherText.setEnabled(true);
                    }
                }

                // A stored true checks APL and a stored false checks BPL. With no key, neither
                // radio button is checked.
                if(familyDetails.has("apl")) {
                    if (familyDetails.optBoolean("apl")) {
                        aplRadio.setChecked(true);
                    } else {
                        bplRadio.setChecked(true);
                    }
                }

                // The stored key's index in the key array selects the display item at that index,
                // which is then found in the adapter. For example, a key at index 2 selects
                // display item 2.
                if(familyDetails.has("hsOwner")) {
                    int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.individual_home_ownership_key,
                            familyDetails.optString("hsOwner"));
                    String hsOwner = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.individual_home_ownership, itemIndex);
                    houseOwnershipSpinner.setSelection(houseOwnershipAdapter.getPosition(hsOwner));
                }

                if(familyDetails.has("income")) {
                    int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.individual_income_key,
                            familyDetails.optString("income"));
                    String income = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.individual_income, itemIndex);
                    incomeSpinner.setSelection(incomeAdapter.getPosition(income));
                }
                if(familyDetails.has("ration"))
                    rationCardText.setText(familyDetails.optString("ration"));

                if(familyDetails.has("idOther")) {
                    otherIdTypeText.setText(familyDetails.optString("idOther"));
                }

                if(familyDetails.has("idOtherVal")) {
                    anyStateIdValueText.setText(familyDetails.optString("idOtherVal"));
                }

            } catch (JSONException e) {
                e.getMessage();
            }
        }
        else {
            familyDetails = new JSONObject();
        }

        contactText.setText(familyRecord.getContact_detail());
        addressText.setText(familyRecord.getAddress_details());
        landmarkText.setText(familyRecord.getLandmark());

        // Existing families start collapsed. validateForm reopens the section if a required field
        // inside it is missing.
        familyLayout.setVisibility(View.GONE);
        familySwitch.setChecked(false);
    }


    /**
     * Copies the individual, its ID rows and its photo into the widgets. Codes stored as keys are
     * mapped back to display strings through the paired arrays.
     */
    private void populateIndividualFields() {

        if(useSingleName){
            // Joins name and surname with a space into the single field. Name A with surname B
            // shows "A B", and a null surname shows "A " with a trailing space.
            singleNameText.setText(individual.getName()+" "+(individual.getSurname()==null ? "" : individual.getSurname()));
        }
        else {
            nameText.setText(individual.getName());
            surnameText.setText(individual.getSurname());
        }

        fatherNameText.setText(individual.getFather_name());
        // An approximate_age of 0 or less means an exact date was given, so only then is the date
        // field filled. Otherwise the date field stays empty and validateForm treats the age as
        // the source.
        dateOfBirth = individual.getDate_of_birth();
        if (individual.getApproximate_age() <= 0) {
            DateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            dobText.setText(format.format(individual.getDate_of_birth()));
        }
        // The age box is always filled, computed from the stored date of birth.
        approxAgeText.setText(DateUtils2.getAge(dateOfBirth) + "");
        mobileText.setText(individual.getMobile_number());

        // Codes M, F and O check the matching button. Any other code leaves the group unchecked.
        String gender_id = individual.getGender_id();
        if (gender_id != null) {
            switch (gender_id) {
                case "M":
                    maleRadio.setChecked(true);
                    break;
                case "F":
                    femaleRadio.setChecked(true);
                    break;
                case "O":
                    otherGenderRadio.setChecked(true);
                    break;
            }
        }

        String marital_status = individual.getMarital_status();
        if(marital_status != null) {
            int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.maritalStatus_key, marital_status);
            String maritalStatus = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.maritalStatus, itemIndex);
            maritalStatusSpinner.setSelection(maritalStatusAdapter.getPosition(maritalStatus));
        } else {
            // A null marital status selects position 0, the placeholder, which saveEnrolment does
            // not store.
            maritalStatusSpinner.setSelection(0);
        }

        if(individual.getHealth_insurance()!= null)
            healthSchemeYesRadio.setChecked(individual.getHealth_insurance());

        String insuranceDetail = individual.getHealth_insurance_details();
        if(insuranceDetail != null) {
            int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.individual_insurance_detail_key, insuranceDetail);
            String individualInsuranceDetail = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.individual_insurance_detail, itemIndex);
            insuranceSpinner.setSelection(insuranceAdapter.getPosition(individualInsuranceDetail));
        }

        // A photo is shown only when it holds more than one byte, so empty or single-byte values
        // leave the default image.
        photoBytes = currentPhotograph.getPhoto();
        if (photoBytes != null && photoBytes.length > 1) {
            showPhoto();
        }

        // Rows are added in a fixed order: 55, then 52 into the voter box, then 54, 53, 56 and 59.
        // Rows whose id_no is null or empty are skipped for these types.
        if(idMgmtByType.get(55) != null && idMgmtByType.get(55).getId_no() != null && !idMgmtByType.get(55).getId_no().isEmpty()){
            extraIdLayout.addView(createExtraIdRow(idMgmtByType.get(55)));
        }

        if(idMgmtByType.get(52) != null) {
            voterIdText.setText(idMgmtByType.get(52).getId_no());
        }

        if(idMgmtByType.get(54) != null && idMgmtByType.get(54).getId_no() != null && !idMgmtByType.get(54).getId_no().isEmpty()){
            extraIdLayout.addView(createExtraIdRow(idMgmtByType.get(54)));
        }

        if(idMgmtByType.get(53) != null && idMgmtByType.get(53).getId_no() != null && !idMgmtByType.get(53).getId_no().isEmpty()){
            extraIdLayout.addView(createExtraIdRow(idMgmtByType.get(53)));
        }

        if(idMgmtByType.get(56) != null && idMgmtByType.get(56).getId_no() != null && !idMgmtByType.get(56).getId_no().isEmpty()){
            extraIdLayout.addView(createExtraIdRow(idMgmtByType.get(56)));
        }

        if(idMgmtByType.get(59) != null && idMgmtByType.get(59).getId_no() != null && !idMgmtByType.get(59).getId_no().isEmpty()){
            extraIdLayout.addView(createExtraIdRow(idMgmtByType.get(59)));
        }

        // Adds a row for every external ID type from AppHelper.extIdNames that has a key in
        // idMgmtByType.
        Iterator<Integer> iterator = AppHelper.extIdNames.keySet().iterator();
        if(iterator != null) {
            while (iterator.hasNext()) {
                Integer key = iterator.next();
                if (idMgmtByType.containsKey(key)) {
                    extraIdLayout.addView(createExtraIdRow(idMgmtByType.get(key)));
                }
            }
        }

        // The same key-to-display mapping as the family fields, applied to the individual's JSON.
        // Religion and caste enable their Other box when the stored key contains Other.
        if (individual.getAdditional_details() != null) {
            try {
                individualDetails = new JSONObject(individual.getAdditional_details());
                if(individualDetails.has("resStat")) {
                    int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.individual_residence_key,
                            individualDetails.optString("resStat"));
                    String residence = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.individual_residence, itemIndex);
                    residenceSpinner.setSelection(residenceAdapter.getPosition(residence));
                }
                if(individualDetails.has("educatn")) {
                    int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.individual_education_key,
                            individualDetails.optString("educatn"));
                    String education = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.individual_education, itemIndex);
                    educationSpinner.setSelection(educationAdapter.getPosition(education));
                }
                if(individualDetails.has("mobileOwnr")) {
                    int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.individual_mobile_owner_key,
                            individualDetails.optString("mobileOwnr"));
                    String mobileOwner = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.individual_mobile_owner, itemIndex);
                    mobileOwnerSpinner.setSelection(mobileOwnerAdapter.getPosition(mobileOwner));
                }
                if(individualDetails.has("releOther")) {
                    religionOtherText.setText(individualDetails.optString("releOther"));
                }
                if(individualDetails.has("relegion")) {
                    String relegion = individualDetails.optString("relegion");
                    if(relegion != null){
                        int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.relegion_type_key, relegion);
                        String rel = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.relegion_type, itemIndex);
                        religionSpinner.setSelection(religionAdapter.getPosition(rel));
                        if(relegion.contains("Other")){
                            religionLabel.setEnabled(true);
                            religionOtherText.setEnabled(true);
                        }
                    }
                }
                if(individualDetails.has("casteOther")) {
                    casteOtherText.setText(individualDetails.optString("casteOther"));
                }
                if(individualDetails.has("caste")) {
                    String caste = individualDetails.optString("caste");
                    if(caste != null){
                        int itemIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.caste_type_key, caste);
                        String cast = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.caste_type, itemIndex);
                        casteSpinner.setSelection(casteAdapter.getPosition(cast));
                        if(caste.contains("Other")){
                            casteLabel.setEnabled(true);
                            casteOtherText.setEnabled(true);
                        }
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        else {
            individualDetails = new JSONObject();
        }
    }


    // Number of rows changed per table for this individual
    private void updateTransactionCounts() {
        // Insertion order is kept: individual, family, then ID and photo tables when they are
        // counted.
        LinkedHashMap<String, Integer> txnCounts = new LinkedHashMap<>();
        // A new enrolment starts with one ID for the row saveEnrolmentRecords writes with type 57.
        // photosChanged is 1 for a new enrolment or after a photo was taken.
        int idsChanged = isNewEnrolment ? 1 : 0, individualsChanged = 1, familiesChanged = 1, photosChanged = isNewEnrolment ? 1 : photoChanged ? 1 : 0;

        if(isNewEnrolment) {
            if(!voterIdText.getText().toString().isEmpty()) idsChanged += 1;
        } else {
            if(!voterIdText.getText().toString().isEmpty()) idsChanged += 1;
        }
        //for extra id.
        idsChanged += extraIdLayout.getChildCount()-1;

        txnCounts.put(individualTableName, individualsChanged);
        txnCounts.put(familyTableName, familiesChanged);
        // Tables with nothing changed are left out of the map.
        if(idsChanged > 0)
            txnCounts.put(idMgmtTableName, idsChanged);
        if(photosChanged > 0)
            txnCounts.put(photographTableName, photosChanged);
        // Counts are recorded under the individual's id before saveEnrolmentRecords draws numbers
        // for the writes.
        TxnManager.getInstance().updateTxnCounts(individual.getId(), txnCounts);
    }

    /**
     * Decodes photoBytes and scales the result to a fixed 240 by 320 regardless of its aspect
     * ratio.
     */
    private void showPhoto() {
        Bitmap md = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        Bitmap bmScaled = Bitmap.createScaledBitmap(md, 240, 320, true);
        BitmapDrawable ob = new BitmapDrawable(bmScaled);
        photoView.setImageDrawable(ob);
    }

    /**
     * Copies the keys of AppHelper.extIdTypes into extraIdTypes in iteration order. The spinner
     * uses that same order, and addPrefilledIdRow relies on it to offset the selection. With no
     * types, all dump controls are disabled.
     */
    private void setupIdDumpTypes() {
        Set<String> keys = AppHelper.extIdTypes.keySet();
        if(AppHelper.extIdTypes.size() > 0 ) {
            int i = 0;
            extraIdTypes = new String[AppHelper.extIdTypes.size()];
            Iterator<String> iterator = keys.iterator();
            // The loop reads before it tests hasNext, which works only because the size check
            // above guarantees at least one key.
            while(true) {
                String key = iterator.next();
                extraIdTypes[i++] = key;
                if(!iterator.hasNext())
                    break;
            }
            idDumpTypeAdapter = new ArrayAdapter<String>(MainActivity.getInstance2(), R.layout.spinner_textview, extraIdTypes);
            idDumpTypeSpinner.setAdapter(idDumpTypeAdapter);
            idDumpTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Every selection after the first clears what the previous dump entry filled
                    // in before loading the new type's numbers.
                    if(!idDumpTypeInitial) {
                        resetIdDumpFields();
                    }
                    idDumpTypeInitial = false;
                    // Passes the numeric type id for the chosen name. Each selection starts a new
                    // task.
                    new LoadIdDumpTask().execute(AppHelper.extIdTypes.get(idDumpTypeAdapter.getItem(i)));
                }
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            idDumpSearchText.setOnItemClickListener((parent, view, position, id) -> onIdDumpItemSelected(parent, view, position, id));
            idDumpSearchText.setOnClickListener(v -> onIdDumpClicked(v));
        }
        else{
            idDumpTypeSpinner.setEnabled(false);
            idDumpSearchText.setEnabled(false);
            idDumpLabel.setEnabled(false);
        }
    }

    /**
     * Tapping the search box clears the previous pick, so a new entry starts from an empty form.
     */
    private void onIdDumpClicked(View v) {
        resetIdDumpFields();
    }

    /**
     * Loads, off the UI thread, the distinct registration numbers of one type for the current
     * subcenter that are not already used as an id_no in id_mgmt. onPostExecute then attaches them
     * to the autocomplete box.
     */
    private class LoadIdDumpTask extends AsyncTask<Integer, Void, Void> {

        ProgressDialog progressDialog;
        @Override
        protected Void doInBackground(Integer... params) {
            Cursor cursor = null;
            try{
                // The type id and subcenter id are concatenated as numbers. The subquery's
                // subcenter is bound through the selection argument.
                String query = "select distinct(Registration_no) from id_data_dump r where r.type_id = " + params[0]
                        + " and r.subcenter_id = " + AppHelper.getSubcenter().getId()
                        + " and r.Registration_no not in (select i.id_no from id_mgmt i where i.id_no is not null and i.subcenter_id = ?)";
                cursor =  MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, new String[]{String.valueOf(AppHelper.getSubcenter().getId())});

                // On an empty result moveToFirst fails, so the loop also tests getCount before
                // reading.
                cursor.moveToFirst();

                while (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                    idDumpRegistrationNos.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }catch(Exception e){
                e.getMessage();
            } finally{
                if(cursor != null)
                    cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Suggestions appear after three typed characters. An empty list disables the search
            // box and its label.
            if(idDumpRegistrationNos.size() > 0) {
                idDumpAdapter = new ArrayAdapter<String>(MainActivity.getInstance2(),
                        R.layout.spinner_textview, idDumpRegistrationNos);
                idDumpAdapter.setNotifyOnChange(true);
                idDumpAdapter.notifyDataSetChanged();
                idDumpSearchText.setAdapter(idDumpAdapter);
                idDumpSearchText.setThreshold(3);
                idDumpSearchText.setEnabled(true);
            } else {
                idDumpSearchText.setEnabled(false);
                idDumpLabel.setEnabled(false);
            }
            if(progressDialog != null)
                progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can be cancelled by the user, which only hides it and leaves the task
            // running.
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Runs on the UI thread before doInBackground, so the background loop appends to a new
            // list.
            idDumpRegistrationNos = new ArrayList<>();
        }
    }

    /**
     * Clears the fields onIdDumpItemSelected fills. Address, APL/BPL, father name and village are
     * cleared only when the family has no village, so an existing family's data is kept. The
     * previous prefilled ID row is removed.
     */
    private void resetIdDumpFields() {
        idDumpSearchText.setText("");
        idDumpLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.id_from_dump_label));
        nameText.setText("");
        singleNameText.setText("");
        genderGroup.clearCheck();
        dobText.setText("");
        religionSpinner.setSelection(0);
        casteSpinner.setSelection(0);
        if(familyRecord.getVillage_id()==null) {
            addressText.setText("");
            aplRadio.setChecked(false);
            bplRadio.setChecked(false);
            fatherNameText.setText("");
            villageSpinner.setSelection(0);
        }

        if(extraIdRowView != null)
            extraIdLayout.removeView(extraIdRowView);
    }

    /**
     * Fills the form from the first id_data_dump row with the chosen registration number, read
     * through ExternalIDBean, then adds a locked ID row for that number. Inner try blocks keep one
     * bad value from stopping the rest, and the outer catch stops everything that follows a
     * failure.
     */
    private void onIdDumpItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            idDumpLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.id_dump_data_shown));

            RuntimeExceptionDao<id_data_dump, Integer> idDataDumpDao = MainActivity.getInstance2().getDatabaseHelper()
                    .getIDDumpTableRuntimeExcetionDao();

            List<id_data_dump> idDataDumps = idDataDumpDao.queryBuilder().where().eq("Registration_no", idDumpAdapter.getItem(position))
                    .query();

            // An empty result list makes get(0) throw. The outer catch then skips every fill and
            // the prefilled row.
            if (idDataDumps != null) {
                id_data_dump idDataDump = idDataDumps.get(0);
                ExternalIDBean externalIDBean = new ExternalIDBean(idDataDump);

                if(useSingleName) {
                    singleNameText.setText(externalIDBean.Name_wife);
                }
                else {
                    nameText.setText(externalIDBean.Name_wife);
                }

                // A null Gender makes the switch throw. The outer catch absorbs it, leaving the
                // fields after it unfilled.
                String gender = externalIDBean.Gender;
                switch (gender) {
                    case "M":
                        maleRadio.setChecked(true);
                        break;
                    case "F":
                        femaleRadio.setChecked(true);
                        break;
                    case "O":
                        otherGenderRadio.setChecked(true);
                        break;
                }

                // Expects yyyy-MM-dd by character position. Characters 5 to 6 hold the month, and
                // 1 is subtracted because Calendar months start at 0, so month 07 becomes index 6.
                String dob = externalIDBean.Date_Of_Birth;

                if (dob != null) {
                    Calendar c = Calendar.getInstance();
                    try {
                        c.set(Integer.parseInt(dob.substring(0, 4)), Integer.parseInt(dob.substring(5, 7)) - 1, Integer.parseInt(dob.substring(8, 10)));
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

                        dobText.setText(sdf.format(c.getTime()));
                        approxAgeText.setText(DateUtils2.getAge(c.getTime()) + "");
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }

                addressText.setText(externalIDBean.Beneficiary_Address);
                // The value's index in the key array is used directly as the spinner position,
                // which holds as long as key and display arrays are aligned.
                try {
                    religionSpinner.setSelection(AppHelper.indexOfValue(MainActivity.getInstance2().getResources().getStringArray(R.array.relegion_type_key),
                            externalIDBean.Religion));
                } catch (Exception e) {
                    e.getMessage();
                }

                try {
                    casteSpinner.setSelection(AppHelper.indexOfValue(MainActivity.getInstance2().getResources().getStringArray(R.array.caste_type_key),
                            externalIDBean.Caste));
                } catch (Exception e) {
                    e.getMessage();
                }

                fatherNameText.setText(externalIDBean.Name_husband);
                addressText.setText(externalIDBean.Beneficiary_Address);
                String economicStatus = externalIDBean.Economic_Status;
                if (economicStatus != null) {
                    // Only APL or BPL, ignoring case, check a radio button. Other values leave the
                    // previous choice.
                    if (economicStatus.equalsIgnoreCase("APL")) {
                        aplRadio.setChecked(true);
                    } else if (economicStatus.equalsIgnoreCase("BPL")) {
                        bplRadio.setChecked(true);
                    }
                }

                // This local shadows the field, so the field set by validateRequiredFields is
                // untouched. The village is found by id, then selected by its name in the village
                // name list.
                String villageId = externalIDBean.Village_ID;
                if (villageId != null) {
                    List<village> villages = villageDao.queryBuilder().where().eq("id", villageId).query();
                    if (villages != null) {
                        try {
                            villageSpinner.setSelection(AppHelper.indexOfValue(AppHelper.getVillageNames(false), villages.get(0).getName()));
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                }

            }
            // Uses the type spinner's position and the search box text, which now holds the chosen
            // number.
            extraIdRowView = addPrefilledIdRow(idDumpTypeSpinner.getSelectedItemPosition(), idDumpSearchText.getText().toString());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Goes through addEmptyIdRow, so it obeys the same row limit and incomplete-row check and
     * returns null when refused. The type list is extra_id_types, then extraIdTypes, then
     * any_other_id. For example, with five fixed entries and dump position 1, index 6 is selected.
     */
    private View addPrefilledIdRow(int selectedItemPosition, String id) {
        View rowView = addEmptyIdRow();
        if(rowView != null) {
            Spinner spinnerType = rowView.findViewById(R.id.enrollment_extra_id_type);
            if(extraIdTypes != null && extraIdTypes.length > 0  ) {
                List<String> idTypesList = new ArrayList<>();
                String idTypes[] = MainActivity.getInstance2().getResources().getStringArray(R.array.extra_id_types);
                idTypesList.addAll(Arrays.asList(idTypes));
                idTypesList.addAll(Arrays.asList(extraIdTypes));
                idTypesList.add(MainActivity.getInstance2().getString(R.string.any_other_id));

                ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(MainActivity.getInstance2(), R.layout.spinner_textview, idTypesList.toArray(new String[idTypesList.size()]));
                spinnerType.setAdapter(typeAdapter);
                spinnerType.setSelection(idTypes.length+selectedItemPosition);
                // Type and value are locked and the delete button is hidden, so only
                // resetIdDumpFields removes this row.
                spinnerType.setEnabled(false);

                EditText textValue = rowView.findViewById(R.id.enrolment_extra_id_value);
                textValue.setText(id);
                textValue.setEnabled(false);

                ImageButton deleteButton = rowView.findViewById(R.id.delete_row_id);
                deleteButton.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    /**
     * Refuses a new row while an existing row, counted from child 1, still has no type selected,
     * or when the layout already has more than four children. It returns the new row, or null when
     * refused.
     */
    private View addEmptyIdRow() {
        for(int i=1; i<extraIdLayout.getChildCount(); i++) {
            Spinner idSpinnerType = (Spinner) extraIdLayout.getChildAt(i).findViewById(R.id.enrollment_extra_id_type);
            if(idSpinnerType.getSelectedItemPosition() == 0) {
                Toast.makeText(MainActivity.getInstance2(), "Enter Id Type & Number At Row "+i, Toast.LENGTH_LONG).show();
                return null;
            }
        }

        // Child 0 plus four ID rows makes five children, so a fifth ID row is refused.
        if(extraIdLayout.getChildCount() > 4) {
            Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Cannot add more than 4 Ids", Toast.LENGTH_SHORT);
            toast.show();
            // keep re-showing the toast while the timer runs
            new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long l) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            }.start();

            return null;
        }

        // Rows added here have no saved record, so their delete button only removes the view after
        // confirmation.
        ExtraIdRowFactory rowFactory = new ExtraIdRowFactory(context);
        View rowView = rowFactory.create();

        ImageButton deleteButton = rowView.findViewById(R.id.delete_row_id);
        deleteButton.setOnClickListener(v -> confirmDeleteRow(rowView, v));
        extraIdLayout.addView(rowView);
        return rowView;
    }

    /**
     * Builds a row showing a saved id_mgmt record with its type locked. count holds the full type
     * list size so the last entry, any_other_id, gets the 15-character limit.
     */
    private View createExtraIdRow(id_mgmt idRecord) {
        ArrayAdapter<String> adapter;
        int count = 0;
        if(extraIdTypes != null && extraIdTypes.length > 0 ) {
            List<String> idTypesList = new ArrayList<>();
            String idTypes[] = MainActivity.getInstance2().getResources().getStringArray(R.array.extra_id_types);
            idTypesList.addAll(Arrays.asList(idTypes));
            idTypesList.addAll(Arrays.asList(extraIdTypes));
            idTypesList.add(MainActivity.getInstance2().getString(R.string.any_other_id));

            adapter = new ArrayAdapter<String>(MainActivity.getInstance2(), R.layout.spinner_textview, idTypesList.toArray(new String[idTypesList.size()]));
            count = idTypesList.size();
        }
        else {
            adapter = new ArrayAdapter<String>(MainActivity.getInstance2(), R.layout.spinner_textview, MainActivity.getInstance2().getResources().getStringArray(R.array.extra_id_types));
        }

        ExtraIdRowFactory rowFactory = new ExtraIdRowFactory(context);
        View rowView = rowFactory.create();

        final Spinner spinnerExtraIdType = rowView.findViewById(R.id.enrollment_extra_id_type);
        spinnerExtraIdType.setAdapter(adapter);

        final TextView idValueLabel = rowView.findViewById(R.id.id_value_text);
        final EditText idValueText = rowView.findViewById(R.id.enrolment_extra_id_value);

        int totalCount = count;
        // The position decides the length limit: 1 gives 10 characters, 2, 4 and the last entry
        // give 15, and 3 gives 28. For example, 5 fixed, 2 external and any_other_id make 8
        // entries, so position 7 gets 15. Position 0 disables and clears the value.
        spinnerExtraIdType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    idValueLabel.setEnabled(true);
                    idValueText.setEnabled(true);
                    if (i == 1) {
                        InputFilter[] fArray = new InputFilter[1];
                        fArray[0] = new InputFilter.LengthFilter(10);
                        idValueText.setFilters(fArray);
                    } else if (i == 2 || i == 4 || i == (totalCount-1)) {
                        InputFilter[] fArray = new InputFilter[1];
                        fArray[0] = new InputFilter.LengthFilter(15);
                        idValueText.setFilters(fArray);
                    } else if(i == 3) {
                        InputFilter[] fArray = new InputFilter[1];
                        fArray[0] = new InputFilter.LengthFilter(28);
                        idValueText.setFilters(fArray);
                    }
                } else {
                    idValueLabel.setEnabled(false);
                    idValueText.setText("");
                    idValueText.setEnabled(false);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                idValueLabel.setEnabled(false);
                idValueText.setText("");
                idValueText.setEnabled(false);
            }
        });

        // Maps the stored type to its display name: 55 pan, 54 license, 53 secc, 56 npr, 59
        // any_other_id, and any other type through AppHelper.extIdNames.
        spinnerExtraIdType.setSelection(adapter.getPosition(
                (idRecord.getId_type() == 55) ? MainActivity.getInstance2().getString(R.string.pan) :
                        (idRecord.getId_type() == 54) ? MainActivity.getInstance2().getString(R.string.license) :
                                (idRecord.getId_type() == 53) ? MainActivity.getInstance2().getString(R.string.secc) :
                                        (idRecord.getId_type() == 56) ? MainActivity.getInstance2().getString(R.string.npr) :
                                                (idRecord.getId_type() == 59) ? MainActivity.getInstance2().getString(R.string.any_other_id) : AppHelper.extIdNames.get(idRecord.getId_type())));
        // The type cannot be changed on a saved row. Only the number can be edited.
        spinnerExtraIdType.setEnabled(false);
        spinnerExtraIdType.setFocusable(false);
        idValueText.setText(idRecord.getId_no());

        ImageButton deleteButton = rowView.findViewById(R.id.delete_row_id);
        // Deleting a saved row records its type so saveEnrolmentRecords clears the stored number.
        deleteButton.setOnClickListener(v -> confirmRemoveIdRow(idRecord, rowView, v));
        return rowView;
    }

    /**
     * Used for unsaved rows. Confirming only removes the view, and no database change follows.
     */
    private void confirmDeleteRow(View rowView, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.delete_record));

        builder.setPositiveButton(
                MainActivity.getInstance2().getResources().getString(R.string.yes),
                (dialog, which) -> removeIdRowView(rowView, dialog, which));

        builder.setNegativeButton(
                MainActivity.getInstance2().getResources().getString(R.string.no),
                (dialog, which) -> onDialogCancel(dialog, which));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void removeIdRowView(View rowView, DialogInterface dialog, int which) {
        extraIdLayout.removeView(rowView);
    }

    /**
     * Used for saved rows. Confirming records the type in removedIdTypes and removes the view.
     */
    private void confirmRemoveIdRow(id_mgmt idRecord, final View rowView, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.delete_record));

        builder.setPositiveButton(
                MainActivity.getInstance2().getResources().getString(R.string.yes),
                (dialog, which) -> onRemoveIdConfirmed(idRecord, rowView, dialog, which));

        builder.setNegativeButton(
                MainActivity.getInstance2().getResources().getString(R.string.no),
                (dialog, which) -> onDialogNo(dialog, which));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void onRemoveIdConfirmed(id_mgmt idRecord, View rowView, DialogInterface dialog, int which) {
        removedIdTypes.add(idRecord.getId_type());
        extraIdLayout.removeView(rowView);
    }

    /**
     * The returned row is ignored. Refusals are reported by addEmptyIdRow's own toasts.
     */
    private void onAddIdClicked(View v) {
        addEmptyIdRow();
    }

    /**
     * Runs every check even after one fails, so all problem fields get marked, and returns false
     * if any failed. The helper methods return the label of the first missing required field, or
     * null or empty when none is missing.
     */
    private boolean validateForm() {
        boolean status = true;

        if(enrollmentDateText.getText().toString().isEmpty()){
            enrollmentDateText.setError(MainActivity.getInstance2().getString(R.string.error_common)+
                    " "+MainActivity.getInstance2().getResources().getString(R.string.form_date)+" "+
                    MainActivity.getInstance2().getResources().getString(R.string.empty_common));
            enrollmentDateText.requestFocus();
            enrollmentDateText.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }
        else {
            enrollmentDateText.setError(null);
            enrollmentDateText.setBackgroundResource(R.drawable.white);
        }

        String dobVal;
        // With no date of birth the age is the source: validateDob derives dateOfBirth and then
        // runs validateRequiredFields. Otherwise validateRequiredFields runs directly.
        if(dobText.getText().toString().isEmpty()){
            dobVal = validateDob(true);
        }
        else {
            dobVal = validateRequiredFields();
        }

        // Some required fields, such as the village, sit in the family section, so it is opened to
        // show them.
        if (dobVal != null && !dobVal.equals("")) {
            familySwitch.setChecked(true);
            familyLayout.setVisibility(View.VISIBLE);
            status = false;
        }

        if (useSingleName) {
            if (singleNameText.getText().toString().trim().length() > 0) {
                singleNameText.setBackgroundResource(R.drawable.textfield_selector);
            } else {
                singleNameText.setError(MainActivity.getInstance2().getString(R.string.error_common) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.individualNameWithoutStar) +
                        " " +
                        MainActivity.getInstance2().getResources().getString(R.string.empty_common));
                singleNameText.setBackgroundResource(R.drawable.textfield_selector_error);
                singleNameText.setFocusableInTouchMode(true);
                singleNameText.requestFocus();
                status = false;
            }
        } else {
            if (nameText.getText().toString().trim().length() > 0) {
                nameText.setBackgroundResource(R.drawable.textfield_selector);
            } else {
                nameText.setError(MainActivity.getInstance2().getString(R.string.error_common) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.individualNameWithoutStar) +
                        " " +
                        MainActivity.getInstance2().getResources().getString(R.string.empty_common));
                nameText.setBackgroundResource(R.drawable.textfield_selector_error);
                nameText.setFocusableInTouchMode(true);
                nameText.requestFocus();
                status = false;
            }
        }

        // Kept apart from status because completing the follow-up also depends on the voter ID
        // check.
        boolean voterValid = true;
        // A non-empty voter ID must pass AppHelper.isValidHealthId. An empty value is allowed.
        if (!voterIdText.getText().toString().isEmpty() && !AppHelper.isValidHealthId(voterIdText.getText().toString())) {
            voterIdText.setError(MainActivity.getInstance2().getString(R.string.error_common) +
                    " " + MainActivity.getInstance2().getResources().getString(R.string.voter_id_10_digits));
            voterIdText.requestFocus();
            voterIdText.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
            voterValid = false;
        } else
            voterIdText.setBackgroundResource(R.drawable.textfield_selector);

        // Rejects an empty number, a length other than 10, and the value in the resource
        // mobile_number_9999999999, in that order.
        if(mobileText.getText().toString().isEmpty()) {
            FormUtils.showEditTextError(mobileText, (MainActivity.getInstance2().getString(R.string.error_common) +
                    " " + MainActivity.getInstance2().getResources().getString(R.string.mobileNumber) +
                    " " + MainActivity.getInstance2().getResources().getString(R.string.empty_common)));
            status = false;
        }
        else if (mobileText.getText().toString().length() != 10) {
            FormUtils.showEditTextError(mobileText, MainActivity.getInstance2().getString(R.string.error_common) +
                    " " + MainActivity.getInstance2().getResources().getString(R.string.mobile_number_10_digits));
            status = false;
        } else if (mobileText.getText().toString().equals(MainActivity.getInstance2().getString(R.string.mobile_number_9999999999))) {
            FormUtils.showEditTextError(mobileText, MainActivity.getInstance2().getString(R.string.error_common) +
                    " " + MainActivity.getInstance2().getString(R.string.login_mobile_validation));
            status = false;
        } else {
            mobileText.setBackgroundResource(R.drawable.textfield_selector);
        }

        // The over-110 error is shown on whichever field supplied the date, the age box or the
        // date box.
        if(DateUtils2.getAge(dateOfBirth) > 110){
            if(dobText.getText().toString().isEmpty()) {
                approxAgeText.setError(MainActivity.getInstance2().getString(R.string.age_less_than_110));
                approxAgeText.setBackgroundResource(R.drawable.textfield_selector_error);
            }
            else{
                dobText.setError(MainActivity.getInstance2().getString(R.string.age_less_than_110));
                dobText.requestFocus();
                dobText.setBackgroundResource(R.drawable.textfield_selector_error);
            }
            status = false;
        }

        // Collects the selected type names joined by commas. A later row whose type already
        // appears in the list is rejected, so after "A," another row of type A fails.
        String idTypes = "";
        for(int i=1; i<extraIdLayout.getChildCount(); i++) {
            View rowView = extraIdLayout.getChildAt(i);
            Spinner typeView = rowView.findViewById(R.id.enrollment_extra_id_type);
            EditText valueView = rowView.findViewById(R.id.enrolment_extra_id_value);

            // Type and number must both be set or both be empty on each row.
            if(typeView.getSelectedItemPosition() > 0 && valueView.getText().toString().isEmpty()) {
                Toast.makeText(MainActivity.getInstance2(), "Error: Enter id number at row "+i, Toast.LENGTH_SHORT).show();
                status = false;
            }

            if(typeView.getSelectedItemPosition() == 0 && !valueView.getText().toString().isEmpty()) {
                Toast.makeText(MainActivity.getInstance2(), "Error: Select id type at row "+i, Toast.LENGTH_SHORT).show();
                status = false;
            }

            // Format rules by type position: 1 needs five letters, four digits and one letter,
            // such as ABCDE1234F; 2 needs 6 to 15 letters or digits; 3 needs 4 to 28; 4 needs 6 to
            // 29.
            if(typeView.getSelectedItemPosition() == 1) {
                if (!valueView.getText().toString().isEmpty() && valueView.getText().toString().matches("[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}")) {
                    valueView.setBackgroundResource(R.drawable.white);
                } else {
                    valueView.setError(MainActivity.getInstance2().getString(R.string.error_common)
                            + " " + MainActivity.getInstance2().getResources().getString(R.string.pan_invalid));
                    valueView.requestFocus();
                    valueView.setBackgroundResource(R.drawable.textfield_selector_error);
                    status = false;
                }
            } else if(typeView.getSelectedItemPosition() == 2) {
                if (!valueView.getText().toString().isEmpty() && valueView.getText().toString().matches("[0-9a-zA-Z]{6,15}")) {
                    valueView.setBackgroundResource(R.drawable.white);
                } else {
                    valueView.setError(MainActivity.getInstance2().getString(R.string.error_common)
                            + " " + MainActivity.getInstance2().getResources().getString(R.string.driving_license_15_digits));
                    valueView.requestFocus();
                    valueView.setBackgroundResource(R.drawable.textfield_selector_error);
                    status = false;
                }
            } else if(typeView.getSelectedItemPosition() == 3) {
                if (!valueView.getText().toString().isEmpty() && valueView.getText().toString().matches("[0-9a-zA-Z]{4,28}")) {
                    valueView.setBackgroundResource(R.drawable.white);
                } else {
                    valueView.setError(MainActivity.getInstance2().getString(R.string.error_common)
                            + " " + MainActivity.getInstance2().getResources().getString(R.string.secc_card_15_digits));
                    valueView.requestFocus();
                    valueView.setBackgroundResource(R.drawable.textfield_selector_error);
                    status = false;
                }
            } else if(typeView.getSelectedItemPosition() == 4) {
                if (!valueView.getText().toString().isEmpty() && valueView.getText().toString().matches("[0-9a-zA-Z]{6,29}")) {
                    valueView.setBackgroundResource(R.drawable.white);
                } else {
                    valueView.setError(MainActivity.getInstance2().getString(R.string.error_common)
                            + " " + MainActivity.getInstance2().getResources().getString(R.string.secc_card_15_digits));
                    valueView.requestFocus();
                    valueView.setBackgroundResource(R.drawable.textfield_selector_error);
                    status = false;
                }
            }

            if(idTypes.contains(typeView.getSelectedItem().toString())) {
                Toast.makeText(MainActivity.getInstance2(), "Error: Cannot give existing id at row "+i, Toast.LENGTH_SHORT).show();
                status = false;
            } else {
                idTypes = idTypes + typeView.getSelectedItem().toString() + ",";
            }
        }

        // Side effect during validation: when the record came from the server with a follow-up key
        // and the voter ID passed, the follow-up is marked completed and re-stamped with new
        // transaction numbers. This happens only when every other check passed too. get(0) throws when
        // no follow-up row has that id.
        if(hasFollowUp && voterValid && status){
            if(followUpId!=null && !followUpId.isEmpty()){
                try{
                    RuntimeExceptionDao<follow_up, Integer> followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
                    List<follow_up> follow_ups= followUpDao.queryBuilder().where().eq("id",followUpId).query();
                    follow_up followUp=follow_ups.get(0);
                    followUp.setTxn_time(new Date());
                    followUp.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                    followUp.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), individual.getId(),
                            AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(),
                            MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(),
                            MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));
                    followUp.setSubcenter_id(AppHelper.getSubcenter());
                    followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
                    followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());
                    followUp.setCompleted(true);
                    followUpDao.createOrUpdate(followUp);
                }
                catch (SQLException e){
                    e.getMessage();
                    throw new RuntimeException(e);
                }
            }
        }
        return status;
    }

    /**
     * Returns the date label when both date and age are empty. Otherwise it sets dateOfBirth to
     * today's day and month in the year the age implies; for example, age 30 gives the same day 30
     * years back. When mandatory it returns validateRequiredFields, and when not it returns an
     * empty string.
     */
    private String validateDob(boolean mandatory) {
        if(dobText.getText().toString().isEmpty() && approxAgeText.getText().toString().isEmpty()) {
            dobText.requestFocus();
            dobText.setBackgroundResource(R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(R.string.dob);
        }
        dobText.setBackgroundResource(R.drawable.textfield_selector);

        // The age box is non-empty here, because the only caller passes an empty date box and the
        // check above returned if both were empty.
        int age = Integer.parseInt(approxAgeText.getText().toString());
        Calendar calDob = Calendar.getInstance();
        int year = (calDob.get(Calendar.YEAR) - age);
        // The Date constructor takes the year minus 1900 and a zero-based month, and
        // Calendar.MONTH is already zero-based.
        Date myDate = new Date(year - 1900, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        DateFormat form = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        java.util.Date date = myDate;
        String finalDate = form.format(date);

        dobText.setText("");
        dateOfBirth = myDate;

        // An age over 110 clears the age box. With the date box also empty, the following
        // validateRequiredFields returns the date label, provided name and gender passed.
        if (Integer.parseInt(approxAgeText.getText().toString()) >110) {
            approxAgeText.setBackgroundResource(R.drawable.textfield_selector_error);
            approxAgeText.setText("");
            approxAgeText.requestFocus();

            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long l) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            }.start();
        }
        else
            approxAgeText.setBackgroundResource(R.drawable.textfield_selector);
        if(mandatory)
            return validateRequiredFields();
        return "";
    }

    /**
     * Returns the label of the first failing field, checked in this order: name, gender, date or
     * age, village, village Other, the state ID pair, then insurance. Only when every check passes
     * does it store the village name in villageId, which saveEnrolment needs.
     */
    protected String validateRequiredFields() {
        if (useSingleName) {
            if (singleNameText.getText().toString() == null || singleNameText.getText().toString().isEmpty()) {
                singleNameText.setFocusableInTouchMode(true);
                singleNameText.requestFocus();
                singleNameText.setBackgroundResource(R.drawable.textfield_selector_error);
                return MainActivity.getInstance2().getResources().getString(R.string.individualNameWithoutStar);
            }
            singleNameText.setBackgroundResource(R.drawable.textfield_selector);
        } else {
            if (nameText.getText().toString() == null || nameText.getText().toString().isEmpty()) {
                nameText.setFocusableInTouchMode(true);
                nameText.requestFocus();
                nameText.setBackgroundResource(R.drawable.textfield_selector_error);
                return MainActivity.getInstance2().getResources().getString(R.string.individualNameWithoutStar);
            }
            nameText.setBackgroundResource(R.drawable.textfield_selector);
        }

        if (!maleRadio.isChecked() && !femaleRadio.isChecked() && !otherGenderRadio.isChecked()) {
            genderGroup.setBackgroundResource(R.drawable.textfield_selector_error);
            genderGroup.setFocusableInTouchMode(true);
            genderGroup.requestFocus();
            return MainActivity.getInstance2().getResources().getString(R.string.gender);
        }
        genderGroup.setBackgroundResource(R.color.white);

        if(dobText.getText().toString().isEmpty() && approxAgeText.getText().toString().isEmpty()) {
            dobText.requestFocus();
            dobText.setBackgroundResource(R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(R.string.dob);
        }
        dobText.setBackgroundResource(R.drawable.textfield_selector);
        if(villageSpinner.getSelectedItemPosition() == 0) {
            villageSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            villageSpinner.setFocusableInTouchMode(true);
            villageSpinner.requestFocus();
            return MainActivity.getInstance2().getResources().getString(R.string.villageName);
        }

        villageSpinner.setBackgroundResource(R.drawable.textfield_selector);

        if (String.valueOf(villageSpinner.getSelectedItem()).equalsIgnoreCase("Other")) {
            if (villageOtherText.getText().toString().isEmpty()) {
                villageOtherText.setBackgroundResource(R.drawable.textfield_selector_error);
                return MainActivity.getInstance2().getResources().getString(R.string.specify_other);
            } else {
                villageOtherText.setBackgroundResource(R.drawable.textfield_selector);
            }
        }

        // The other-ID type and its value must be given together. Each missing half has its own
        // label.
        if(!otherIdTypeText.getText().toString().isEmpty() && anyStateIdValueText.getText().toString().isEmpty()) {
            anyStateIdValueText.setBackgroundResource(R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(R.string.id_num);
        }
        anyStateIdValueText.setBackgroundResource(R.drawable.textfield_selector);

        if(otherIdTypeText.getText().toString().isEmpty() && !anyStateIdValueText.getText().toString().isEmpty()) {
            otherIdTypeText.setBackgroundResource(R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(R.string.state_id);
        }
        otherIdTypeText.setBackgroundResource(R.drawable.textfield_selector);

        // With the health scheme checked, an insurance detail other than the placeholder is
        // required.
        if(healthSchemeYesRadio.isChecked() && insuranceSpinner.getSelectedItemPosition() <= 0) {
            insuranceSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(R.string.label_indiv_Healthinsurancescheme_hint);
        }

        villageId = String.valueOf(villageSpinner.getSelectedItem());
        return null;
    }

    /**
     * New enrolments are first searched for likely duplicates; edits save directly. The name
     * passed to the search is AppHelper.encodeString of the single name or of name, space and
     * surname.
     */
    private void checkDuplicatesAndSave() {
        if (isNewEnrolment) {
            String individualName;
            if (useSingleName) {
                individualName = AppHelper.encodeString(singleNameText.getText().toString());
            } else {
                individualName = AppHelper.encodeString(nameText.getText().toString() + " " + surnameText.getText().toString());
            }

            String idNumList = "";
            // Quotes are doubled and values joined by commas, with no comma after the last. Values
            // AB'C and X1 give " OR im.id_no IN ('AB''C','X1') ".
            if (extraIdLayout.getChildCount() > 1) {
                // Rows 1 to count minus 2 get a trailing comma and the last row is appended after
                // the loop. With two children the loop runs zero times, and rows with empty values
                // add ''.
                for (int i = 1; i < extraIdLayout.getChildCount() - 1; i++) {
                    EditText idValue = extraIdLayout.getChildAt(i).findViewById(R.id.enrolment_extra_id_value);
                    idNumList = idNumList + "\'" + idValue.getText().toString().replace("'", "''") + "\',";
                }

                EditText idValue = extraIdLayout.getChildAt(extraIdLayout.getChildCount() - 1).findViewById(R.id.enrolment_extra_id_value);
                idNumList = idNumList + "\'" + idValue.getText().toString().replace("'", "''") + "\'";
                idNumList = " OR im.id_no IN (" + idNumList + ") ";
            }

            // Voter ID and ration card are added as separate OR equality terms with their quotes
            // doubled.
            if (!voterIdText.getText().toString().isEmpty()) {
                idNumList = idNumList + " OR im.id_no = '" + voterIdText.getText().toString().replace("'", "''") + "'";
            }

            if (!rationCardText.getText().toString().isEmpty()) {
                idNumList = idNumList + " OR im.id_no = '" + rationCardText.getText().toString().replace("'", "''") + "'";
            }

            // Searches with the encoded name, the displayed village name, the age from dateOfBirth
            // and the OR clause built above.
            List<photograph> duplicates = IndividualQueries.searchIndividualsBySoundex(individualName,
                    villageSpinner.getSelectedItem().toString(),
                    DateUtils2.getAge(dateOfBirth),
                    idNumList);
            duplicateMatches = duplicates;
            if (duplicates != null && duplicates.size() > 0) {
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Enrollment", "Duplicate Entry Check ", "Duplicate Entry shown ", "Need action"));
                // Kept in the static field as well, so DuplicateListAdapter can cancel it when a
                // match is opened.
                Dialog dialog = duplicateDialog = new Dialog(MainActivity.getInstance2());

                dialog.setContentView(R.layout.all_list);
                TextView header = dialog.findViewById(R.id.all_list_header);
                header.setText(MainActivity.getInstance2().getString(R.string.confirm_duplicate));
                Button closeButton = dialog.findViewById(R.id.btn_no_cancel);
                // The close button does not abandon the enrolment: onDuplicateCancelClicked
                // cancels the dialog and saves anyway.
                closeButton.setOnClickListener(v -> onDuplicateCancelClicked(v));

                ListView duplicateListView = dialog.findViewById(R.id.lstViewZoneDrivers);
                DuplicateListAdapter listAdapter = new DuplicateListAdapter(MainActivity.getInstance2());
                duplicateListView.setAdapter(listAdapter);

                // All matches are listed at once, so the paging controls are hidden.
                dialog.findViewById(R.id.individual_search_nextPage_viewgroup).setVisibility(View.GONE);

                dialog.show();
            } else {
                saveEnrolment();
            }
        }
        else {

            saveEnrolment();
        }
    }

    /**
     * Dismissing the duplicate list counts as confirming a new person, and the enrolment is saved.
     */
    private void onDuplicateCancelClicked(View v) {
        duplicateDialog.cancel();
        saveEnrolment();
    }

    /**
     * Lists the static duplicateMatches. Being static, it holds no reference to the fragment, and
     * getItem returns just the position.
     */
    private static class DuplicateListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DuplicateListAdapter(Context context){
            inflater=LayoutInflater.from(context);
        }

        /**
         * Opening a match cancels the dialog and navigates with that individual's id, without
         * saving the form.
         */
        private static void openDuplicateIndividual(int position, View v) {
            duplicateDialog.cancel();
            Bundle args=new Bundle();
            args.putString("cphm_id",duplicateMatches.get(position).getIndividual_id().getId());
            MainActivity.getInstance2().navigateTo(5, args);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Reuses a recycled row's holder instead of looking up its views again.
            if(convertView==null) {
                convertView=inflater.inflate(R.layout.individual_list, null);
                holder=new ViewHolder();
                holder.thumbnail = convertView.findViewById(R.id.lst_photo);
                holder.nameView=convertView.findViewById(R.id.lst_name);
                holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.ageView=convertView.findViewById(R.id.lst_age);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder) convertView.getTag();
            }

            // setting thumbnail image
            if (duplicateMatches.get(position).getPhoto() != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(duplicateMatches.get(position).getPhoto(), 0, duplicateMatches.get(position).getPhoto().length);
                holder.thumbnail.setImageBitmap(bitmap);
            }
            else
            {
                // With no photo, the placeholder drawable is compressed to JPEG at quality 100 and
                // decoded back into a bitmap.
                Bitmap tempbitmap = ((BitmapDrawable)MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new)).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                tempbitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b = baos.toByteArray();
                Bitmap thumbnail = BitmapFactory.decodeByteArray(b,0,b.length);
                holder.thumbnail.setImageBitmap(thumbnail);
            }

            holder.nameView.setText(duplicateMatches.get(position).getIndividual_id().getName());

            // Set on every bind, so a recycled row opens the match at its current position.
            holder.nameView.setOnClickListener(v -> openDuplicateIndividual(position, v));

            // Shows approximate_age as stored. This form saves 1 when only an age was given and 0
            // when a date of birth was.
            holder.ageView.setText(""+duplicateMatches.get(position).getIndividual_id().getApproximate_age());

            return convertView;
        }

        @Override
        public int getCount() {
            return duplicateMatches.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        static class ViewHolder
        {
            ImageButton thumbnail;
            TextView nameView;
            TextView ageView;
        }
    }


    /**
     * Copies the form into familyRecord and individual, writes them in one transaction through
     * saveEnrolmentRecords, refreshes search suggestions and soundex data, then navigates. It
     * assumes validateForm passed, which set villageId.
     */
    private void saveEnrolment(){
        long startTime = System.currentTimeMillis();

        // Counts are recorded from the form as it stands, before any record is written.
        updateTransactionCounts();
        try {
            // An empty head name leaves the stored one unchanged.
            if(!headNameText.getText().toString().isEmpty())
                familyRecord.setHead_name(headNameText.getText().toString());
            if(!houseTypeOtherText.getText().toString().isEmpty())
                familyDetails.put("hOther", houseTypeOtherText.getText().toString());
            // Multi-select text is passed through AppHelper.getDisplayValues with the key and
            // display arrays before storing, the same pair populateFamilyFields uses to restore
            // it.
            if(!houseTypeSpinner.getSelectedItemsAsString().isEmpty())
                familyDetails.put("house", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        houseTypeSpinner.getSelectedItemsAsString(), R.array.house_type_key, R.array.house_type));
            if(!toiletOtherText.getText().toString().isEmpty())
                familyDetails.put("tOther", toiletOtherText.getText().toString());
            if(!toiletTypeSpinner.getSelectedItemsAsString().isEmpty())
                familyDetails.put("toilet", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        toiletTypeSpinner.getSelectedItemsAsString(), R.array.toilet_type_key, R.array.toilet_type));
            if(!waterOtherText.getText().toString().isEmpty())
                familyDetails.put("wOther", waterOtherText.getText().toString());
            if(!waterTypeSpinner.getSelectedItemsAsString().isEmpty())
                familyDetails.put("water", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        waterTypeSpinner.getSelectedItemsAsString(), R.array.drinking_water_type_key, R.array.drinking_water_type));
            if(!electricityOtherText.getText().toString().isEmpty())
                familyDetails.put("eOther", electricityOtherText.getText().toString());
            if(!electricitySpinner.getSelectedItemsAsString().isEmpty())
                familyDetails.put("electricity", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        electricitySpinner.getSelectedItemsAsString(), R.array.electricity_type_key, R.array.electricity_type));
            if(!vehicleOtherText.getText().toString().isEmpty())
                familyDetails.put("vOther", vehicleOtherText.getText().toString());
            if(!vehicleSpinner.getSelectedItemsAsString().isEmpty())
                familyDetails.put("vehicle", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        vehicleSpinner.getSelectedItemsAsString(), R.array.vehicle_type_key, R.array.vehicle_type));
            if(!fuelOtherText.getText().toString().isEmpty())
                familyDetails.put("fOther", fuelOtherText.getText().toString());
            if(!fuelSpinner.getSelectedItemsAsString().isEmpty())
                familyDetails.put("fuel", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        fuelSpinner.getSelectedItemsAsString(), R.array.fuel_type_key, R.array.fuel_type));

            // With neither radio checked the stored apl value is left as it was.
            if(aplRadio.isChecked())
                familyDetails.put("apl", true);
            else if(bplRadio.isChecked())
                familyDetails.put("apl", false);

            // A position above 0 stores the key at the same index. The placeholder stores nothing
            // and keeps any older value.
            if(houseOwnershipSpinner.getSelectedItemPosition() > 0)
                familyDetails.put("hsOwner", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.individual_home_ownership_key, houseOwnershipSpinner.getSelectedItemPosition())));
            if(incomeSpinner.getSelectedItemPosition() > 0)
                familyDetails.put("income", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.individual_income_key, incomeSpinner.getSelectedItemPosition())));
            if(!rationCardText.getText().toString().isEmpty())
                familyDetails.put("ration", rationCardText.getText().toString());
            if(!otherIdTypeText.getText().toString().isEmpty())
                familyDetails.put("idOther", otherIdTypeText.getText().toString());
            if(!anyStateIdValueText.getText().toString().isEmpty())
                familyDetails.put("idOtherVal", anyStateIdValueText.getText().toString());

            // Marks the record as edited through this form on every save.
            individualDetails.put("anmEdited", true);
            if(residenceSpinner.getSelectedItemPosition() > 0)
                individualDetails.put("resStat", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.individual_residence_key, residenceSpinner.getSelectedItemPosition())));
            if(educationSpinner.getSelectedItemPosition() > 0)
                individualDetails.put("educatn", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.individual_education_key, educationSpinner.getSelectedItemPosition())));
            if(mobileOwnerSpinner.getSelectedItemPosition() > 0)
                individualDetails.put("mobileOwnr", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.individual_mobile_owner_key, mobileOwnerSpinner.getSelectedItemPosition())));
            if(!religionOtherText.getText().toString().isEmpty())
                individualDetails.put("releOther", religionOtherText.getText().toString());
            if(religionSpinner.getSelectedItemPosition() > 0)
                individualDetails.put("relegion", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.relegion_type_key, religionSpinner.getSelectedItemPosition())));
            if(!casteOtherText.getText().toString().isEmpty())
                individualDetails.put("casteOther", casteOtherText.getText().toString());
            if(casteSpinner.getSelectedItemPosition() > 0)
                individualDetails.put("caste", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                        R.array.caste_type_key, casteSpinner.getSelectedItemPosition())));

        } catch (JSONException e) {
            e.getMessage();
        }

        familyRecord.setAdditional_details(familyDetails.toString());
        familyRecord.setContact_detail(contactText.getText().toString());
        familyRecord.setAddress_details(addressText.getText().toString());
        familyRecord.setLandmark(landmarkText.getText().toString());
            // The village is looked up by the display name stored in villageId. An empty Other
            // text stores null.
            familyRecord.setVillage_id(AppHelper.findVillageByName(villageId));
            if (!villageOtherText.getText().toString().isEmpty()) {
                familyRecord.setVillage_other(villageOtherText.getText().toString());
            } else
                familyRecord.setVillage_other(null);
        familyRecord.setLat_long(MainActivity.getInstance2().getLocationString());
        familyRecord.setSubcenter_id(AppHelper.getSubcenter());
        familyRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
        familyRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
        familyRecord.setTxn_time(new Date());

        if(useSingleName){
            // Runs of whitespace collapse to one space and the ends are trimmed, so "  A   B "
            // becomes "A B".
            individual.setName(singleNameText.getText().toString().replaceAll("\\s+", " ").trim());
        }
        else {
            individual.setName(nameText.getText().toString().replaceAll("\\s+", " ").trim());
        }
        individual.setSurname(surnameText.getText().toString().replaceAll("\\s+", " ").trim());
        individual.setFather_name(fatherNameText.getText().toString().replaceAll("\\s+", " ").trim());
        individual.setMobile_number(mobileText.getText().toString());
        java.util.Date date;
        SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        date = new Date();

        // Only an age was given: the approximate flag is 1 and the date is the first of January of
        // the current year minus the age; age 40 gives the first of January forty years back. A
        // failed round-trip parse leaves the current time.
        if(dobText.getText().toString().isEmpty()){
            individual.setApproximate_age(1);
            int age = Integer.parseInt(approxAgeText.getText().toString());
            int year = Calendar.getInstance().get(Calendar.YEAR) - age;
            Date myDate = new Date(year - 1900, 0, 1);
            DateFormat form = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            java.util.Date date1 = myDate;
            String finalDate = form.format(date1);

            try {
                date = parser.parse(finalDate);
            } catch (ParseException e) {
                e.getMessage();
            }
        }
        else {
            // An exact date: the flag is 0 and dd-MM-yyyy is parsed. If parsing fails, the current
            // time is stored.
            individual.setApproximate_age(0);
            try {
                date = parser.parse(dobText.getText().toString());
            } catch (ParseException e) {
                e.getMessage();
            }
        }
        individual.setDate_of_birth(date);

        // A failed parse leaves the existing enrolment date unchanged.
        try {
            date = parser.parse(enrollmentDateText.getText().toString());
            individual.setEnrollment_date(date);
        } catch (ParseException e) {
            e.getMessage();
        }

        // With no gender button checked the stored gender is kept. validateRequiredFields normally
        // prevents this.
        if(maleRadio.isChecked())
            individual.setGender_id("M");
        else if(femaleRadio.isChecked())
            individual.setGender_id("F");
        else if(otherGenderRadio.isChecked())
            individual.setGender_id("O");

        if(maritalStatusSpinner.getSelectedItemPosition() > 0) {
            individual.setMarital_status(String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                    R.array.maritalStatus_key, maritalStatusSpinner.getSelectedItemPosition())));
        }
        if(insuranceSpinner.getSelectedItemPosition() > 0) {
            individual.setHealth_insurance_details(String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
                    R.array.individual_insurance_detail_key, insuranceSpinner.getSelectedItemPosition())));
        }
        // Stored on every save, so unchecking Yes writes false.
        individual.setHealth_insurance(healthSchemeYesRadio.isChecked());

        individual.setAdditional_details(individualDetails.toString());

        individual.setLat_long(MainActivity.getInstance2().getLocationString());
        individual.setSubcenter_id(AppHelper.getSubcenter());
        individual.setTxn_sub_center(AppHelper.getSubcenter().getId());
        individual.setTxn_user_id(AppHelper.getCurrentUser().getId());
        individual.setTxn_time(new Date());
        individual.setTemp_user(false);

        // saveEnrolmentRecords adds upper-cased PAN, licence and voter numbers to this list. Name,
        // contact and mobile are added after the transaction.
        List<String> allIds = new ArrayList<>();
        try {
            // All writes share one transaction, so a RuntimeException from any DAO call rolls back
            // the whole enrolment. A SQLException is rethrown carrying only its message.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> saveEnrolmentRecords(allIds));
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage());
        }

        allIds.add(individual.getName());
        if(familyRecord.getContact_detail() != null && !familyRecord.getContact_detail().isEmpty())
            allIds.add(familyRecord.getContact_detail());
        if(individual.getMobile_number() != null && !individual.getMobile_number().isEmpty())
            allIds.add(individual.getMobile_number());
        // Autofill entries for this individual are deleted before each collected string is
        // registered again.
        AppHelper.deleteAutofillData(individual.getId());
        for(String id: allIds)
            MainActivity.getInstance2().refreshSearchSuggestions(id, individual.getId());

        MainActivity.getInstance2().syncSoundexEntry(individual.getId(), individual.getName(), individual.getSurname());

        // getCurrentFocus can return null, and the resulting exception is caught so navigation
        // still happens.
        try {
            ((InputMethodManager)MainActivity.getInstance2().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(MainActivity.getInstance2().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
			e.getMessage();
        }

        long endTime = System.currentTimeMillis();
        new StringBuilder().append("Save Enrolment--->").append((endTime - startTime));
        navigateToNextScreen();
    }

    /**
     * Writes the family first so the individual can reference it, then the individual, the photo
     * and the ID rows, and finally retires type 60 rows. Every write draws fresh transaction
     * numbers from TxnManager.
     */
    private Void saveEnrolmentRecords(List<String> allIds) {
        TxnNumbers identifiers = TxnManager.getInstance().nextTxnNumbers(familyTableName, 0, individual.getId());
        familyRecord.setGlobal_txn_num(identifiers.getGlobalTxnNum());
        familyRecord.setIndv_txn_num(identifiers.getIndvTxnNum());
        familyDao.createOrUpdate(familyRecord);

        // Linked only after the family row is written, so the individual points at the saved
        // family.
        individual.setFamily_id(familyRecord);

        identifiers = TxnManager.getInstance().nextTxnNumbers(individualTableName, 0, individual.getId());
        individual.setGlobal_txn_num(identifiers.getGlobalTxnNum());
        individual.setIndv_txn_num(identifiers.getIndvTxnNum());
        individualDao.createOrUpdate(individual);

        if(isNewEnrolment) {
            // Flips to false so a later save on the same form takes the edit path.
            isNewEnrolment = false;
            cphmId = individual.getId();
            currentPhotograph = new photograph();
            currentPhotograph.setId(UUID.randomUUID().toString());
            currentPhotograph.setPhoto_number(1);
            currentPhotograph.setType(1);
            currentPhotograph.setCreated_user(AppHelper.getCurrentUser().getId());
            currentPhotograph.setCreated_time(new Date());
            // Forces a photograph row for every new enrolment, even when photoBytes is still null.
            photoChanged = true;
            // A new enrolment also gets a type 57 row holding SessionUtils.generateTxnId of the
            // village name.
            saveIdNumber(SessionUtils.generateTxnId(villageId), 57);
        }
        else {
            // Only edits clear the rows deleted in the form.
            for (int i = 0; i < removedIdTypes.size(); i++) {
                clearIdNumber(removedIdTypes.get(i));
            }
        }

        if (photoChanged) {
            currentPhotograph.setPhoto(photoBytes);
            currentPhotograph.setIndividual_id(individual);
            currentPhotograph.setSubcenter_id(AppHelper.getSubcenter());
            currentPhotograph.setLat_long(MainActivity.getInstance2().getLocationString());
            currentPhotograph.setTxn_sub_center(AppHelper.getSubcenter().getId());
            currentPhotograph.setTxn_user_id(AppHelper.getCurrentUser().getId());
            currentPhotograph.setTxn_time(new Date());
            identifiers = TxnManager.getInstance().nextTxnNumbers(photographTableName, 0, individual.getId());
            currentPhotograph.setGlobal_txn_num(identifiers.getGlobalTxnNum());
            currentPhotograph.setIndv_txn_num(identifiers.getIndvTxnNum());
            photographDao.createOrUpdate(currentPhotograph);
        }


        boolean hasIdNumbers = false;
        for(int i=1; i<extraIdLayout.getChildCount(); i++) {
            View rowView = extraIdLayout.getChildAt(i);
            Spinner typeView = rowView.findViewById(R.id.enrollment_extra_id_type);
            EditText valueView = rowView.findViewById(R.id.enrolment_extra_id_value);

            // Only rows with both a type and a number are saved. The display name maps to a type:
            // pan 55, license 54, secc 53, npr 56, any_other_id 59, and other names through
            // AppHelper.extIdTypes. Only PAN and licence numbers go into allIds.
            if (typeView.getSelectedItemPosition() > 0 && !valueView.getText().toString().isEmpty()) {
                individual.setTemp_user(false);
                if(typeView.getSelectedItem().toString().equals(MainActivity.getInstance2().getString(R.string.pan))) {
                    saveIdNumber(valueView.getText().toString(), 55);
                    allIds.add(valueView.getText().toString().toUpperCase());
                } else if(typeView.getSelectedItem().toString().equals(MainActivity.getInstance2().getString(R.string.license))) {
                    saveIdNumber(valueView.getText().toString(), 54);
                    allIds.add(valueView.getText().toString().toUpperCase());
                } else if(typeView.getSelectedItem().toString().equals(MainActivity.getInstance2().getString(R.string.secc))) {
                    saveIdNumber(valueView.getText().toString(), 53);

                } else if(typeView.getSelectedItem().toString().equals(MainActivity.getInstance2().getString(R.string.npr))) {
                    saveIdNumber(valueView.getText().toString(), 56);
                } else if(typeView.getSelectedItem().toString().equals(MainActivity.getInstance2().getString(R.string.any_other_id))) {
                    saveIdNumber(valueView.getText().toString(), 59);
                } else {
                    saveIdNumber(valueView.getText().toString(), AppHelper.extIdTypes.get(typeView.getSelectedItem().toString()));
                }
                // Set only for rows saved above.
                hasIdNumbers = true;
            }
        }

        // A filled voter box saves type 52. An empty box clears an existing type 52 row.
        if(!voterIdText.getText().toString().isEmpty()) {
            saveIdNumber(voterIdText.getText().toString(), 52);
            allIds.add(voterIdText.getText().toString().toUpperCase());
            hasIdNumbers = true;
        } else if(idMgmtByType.containsKey(52) && idMgmtByType.get(52) != null) {
            clearIdNumber(52);
        }

        // When an ID was saved and an active type 60 row with a number exists, every type 60 row
        // of this individual is set to ind_state 2, which getView's query then skips. Errors are
        // only printed, so the transaction continues.
        try {
            if(hasIdNumbers && idMgmtDao.queryBuilder().where().eq("id_type", 60).and().eq("individual_id", individual.getId())
                    .and().raw("(ind_state = 0 OR ind_state is NULL)")
                    .and().isNotNull("id_no").countOf() > 0) {
                identifiers = TxnManager.getInstance().nextTxnNumbers(idMgmtTableName, 0, individual.getId());
                UpdateBuilder<id_mgmt, Integer> updateId = idMgmtDao.updateBuilder();
                updateId.where().eq("id_type", 60).and().eq("individual_id", individual.getId());
                updateId.updateColumnValue("ind_state", 2);
                updateId.updateColumnValue("global_txn_num", identifiers.getGlobalTxnNum());
                updateId.updateColumnValue("indv_txn_num", identifiers.getIndvTxnNum());
                updateId.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reuses the row in idMgmtByType for this type. An empty number nulls an existing row's id_no,
     * or does nothing when no row exists. Numbers are upper-cased, and the map is updated so a
     * second call for the same type rewrites the same row.
     */
    private void saveIdNumber(String idNumber, int type) {
        long s = System.currentTimeMillis();
        currentIdMgmt = idMgmtByType.get(type);
        if(idNumber.isEmpty()) {
            if(currentIdMgmt != null) {
                currentIdMgmt.setId_no(null);
            } else {
                return;
            }
        } else {
            if(currentIdMgmt == null) {
                currentIdMgmt = new id_mgmt();
                currentIdMgmt.setId(UUID.randomUUID().toString());
                currentIdMgmt.setCreated_user(AppHelper.getCurrentUser().getId());
                currentIdMgmt.setCreated_time(new Date());
            }
            currentIdMgmt.setId_no(idNumber.toUpperCase());
        }
        currentIdMgmt.setId_type(type);
        currentIdMgmt.setIndividual_id(individual);
        currentIdMgmt.setLat_long(MainActivity.getInstance2().getLocationString());
        currentIdMgmt.setSubcenter_id(AppHelper.getSubcenter());
        currentIdMgmt.setTxn_sub_center(AppHelper.getSubcenter().getId());
        currentIdMgmt.setTxn_user_id(AppHelper.getCurrentUser().getId());
        currentIdMgmt.setTxn_time(new Date());

        // Each call draws its own transaction numbers, even when rewriting a row.
        TxnNumbers identifiers = TxnManager.getInstance().nextTxnNumbers(idMgmtTableName, 0, individual.getId());
        currentIdMgmt.setGlobal_txn_num(identifiers.getGlobalTxnNum());
        currentIdMgmt.setIndv_txn_num(identifiers.getIndvTxnNum());
        idMgmtByType.put(currentIdMgmt.getId_type(), currentIdMgmt);
        idMgmtDao.createOrUpdate(currentIdMgmt);

    }

    /**
     * Nulls id_no on every row of this type for the individual, with new transaction numbers, and
     * leaves ind_state unchanged. Removing the key means a later saveIdNumber for this type
     * creates a new row.
     */
    private void clearIdNumber(int type) {
        try {
            TxnNumbers identifiers = TxnManager.getInstance().nextTxnNumbers(idMgmtTableName, 0, individual.getId());
            UpdateBuilder<id_mgmt, Integer> updateId = idMgmtDao.updateBuilder();
            updateId.where().eq("id_type", type).and().eq("individual_id", individual.getId());
            updateId.updateColumnValue("id_no", null);
            updateId.updateColumnValue("global_txn_num", identifiers.getGlobalTxnNum());
            updateId.updateColumnValue("indv_txn_num", identifiers.getIndvTxnNum());
            updateId.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        idMgmtByType.remove(type);
    }

    /**
     * The negative buttons need no action: AlertDialog dismisses itself after a button click.
     */
    private static void onDialogNo(DialogInterface dialog, int id) {
    }

    private static void onDialogCancel(DialogInterface dialog, int id) {
    }

    /**
     * Parses the current text followed by the new input, ignoring cursor positions, and keeps the
     * input only when Validator.isInRange accepts it for 0 and 110. Returning "" drops the input.
     * Typing 5 after "10" tests 105 and is kept, while 9 after "12" tests 129 and is dropped;
     * non-digits fail to parse and are dropped.
     */
    private static CharSequence ageInputFilter(CharSequence source, int sourceStart, int sourceEnd,
                                               Spanned destination, int destStart, int destEnd) {
        try {
            int input = Integer.parseInt(destination.toString() + source.toString());
            if (Validator.isInRange(0, 110, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) { }
        return "";
    }

    /**
     * Looks for the other string anywhere in the joined selection text, enabling the Other box
     * when found and clearing it otherwise.
     */
    private void updateHouseTypeOther(View v) {
        if (houseTypeSpinner.getSelectedItemsAsString().indexOf(context.getResources().getString(R.string.other)) != -1){
            houseTypeOtherLabel.setEnabled(true);
            houseTypeOtherText.setEnabled(true);
        }
        else{
            houseTypeOtherLabel.setEnabled(false);
            houseTypeOtherText.setEnabled(false);
            houseTypeOtherText.setText("");
        }
    }

    /**
     * Same rule for toilet type.
     */
    private void updateToiletOther(View v) {
        if (toiletTypeSpinner.getSelectedItemsAsString().indexOf(context.getResources().getString(R.string.other)) != -1){
            toiletOtherLabel.setEnabled(true);
            toiletOtherText.setEnabled(true);
        }
        else{
            toiletOtherLabel.setEnabled(false);
            toiletOtherText.setEnabled(false);
            toiletOtherText.setText("");
        }
    }

    /**
     * Same rule for drinking water type.
     */
    private void updateWaterOther(View v) {
        if (waterTypeSpinner.getSelectedItemsAsString().indexOf(context.getResources().getString(R.string.other)) != -1){
            waterOtherLabel.setEnabled(true);
            waterOtherText.setEnabled(true);
        }
        else{
            waterOtherLabel.setEnabled(false);
            waterOtherText.setEnabled(false);
            waterOtherText.setText("");
        }
    }

    /**
     * Same rule for electricity type.
     */
    private void updateElectricityOther(View v) {
        if (electricitySpinner.getSelectedItemsAsString().indexOf(context.getResources().getString(R.string.other)) != -1){
            electricityOtherLabel.setEnabled(true);
            electricityOtherText.setEnabled(true);
        }
        else{
            electricityOtherLabel.setEnabled(false);
            electricityOtherText.setEnabled(false);
            electricityOtherText.setText("");
        }
    }

    /**
     * Same rule for vehicle type.
     */
    private void updateVehicleOther(View v) {
        if (vehicleSpinner.getSelectedItemsAsString().indexOf(context.getResources().getString(R.string.other)) != -1){
            vehicleOtherLabel.setEnabled(true);
            vehicleOtherText.setEnabled(true);
        }
        else{
            vehicleOtherLabel.setEnabled(false);
            vehicleOtherText.setEnabled(false);
            vehicleOtherText.setText("");
        }
    }

    /**
     * Same rule for fuel type.
     */
    private void updateFuelOther(View v) {
        if (fuelSpinner.getSelectedItemsAsString().indexOf(context.getResources().getString(R.string.other)) != -1){
            fuelOtherLabel.setEnabled(true);
            fuelOtherText.setEnabled(true);
        }
        else{
            fuelOtherLabel.setEnabled(false);
            fuelOtherText.setEnabled(false);
            fuelOtherText.setText("");
        }
    }

    /**
     * Opens the picker only when there is no record, or when the record has neither an enrolment
     * date nor a creation time.
     */
    private void onEnrolmentDateClicked(individual individual, View v) {
        if(individual== null || (individual.getEnrollment_date()==null && individual.getCreated_time()==null))
            showEnrollmentDatePicker();
    }

    private void showEnrollmentDatePicker() {
        // The date listener is set again before each picker, because showDobPicker installs a
        // different listener on the same DateUtils2 helper.
        DateUtils2.setDateListener(d -> onEnrolmentDatePicked(d));
        Calendar c = Calendar.getInstance();
        // Builds a fixed earliest selectable day from these calendar fields, and the current
        // formDate is the picker's starting value.
        c.set(Calendar.YEAR, 2018);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        DateUtils2.showDatePickerWithMin(MainActivity.getInstance2(), enrollmentDateText, formDate, c.getTime());
    }

    /**
     * Keeps the picked date as the starting value for the next pick and clears the error
     * background.
     */
    private void onEnrolmentDatePicked(Date d) {
        formDate = d;
        enrollmentDateText.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * Only shows or hides the family section; the field values are unaffected.
     */
    private void onFamilySwitchToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            familyLayout.setVisibility(View.VISIBLE);
        }
        else {
            familyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unchecking disables the spinner and resets it to the placeholder, so saveEnrolment writes no
     * new insurance detail.
     */
    private void onHealthSchemeToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            insuranceSpinner.setEnabled(true);
        }
        else {
            insuranceSpinner.setEnabled(false);
            insuranceSpinner.setSelection(0);
        }
    }

    /**
     * Shows an information dialog whose OK button leads to the camera or to the photo view.
     */
    private void onPhotoClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle("");
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.take_photo));

        builder.setPositiveButton(
                MainActivity.getInstance2().getResources().getString(R.string.ok),
                (dialog, which) -> onPhotoDialogOk(dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void onPhotoDialogOk(DialogInterface dialog, int which) {
        dialog.cancel();
        // The callback is registered before the camera or photo dialog opens, so the captured
        // bytes come back to onPhotoCaptured.
        PatientLandingFragment.getInstance().setPhotoCallback((photoBytes, photoNumber) -> onPhotoCaptured(photoBytes, photoNumber));
        if (photoTaken) {
            PatientLandingFragment.getInstance().showPhotoDialog(photoBytes, 1);
        } else {
            PatientLandingFragment.getInstance().launchCamera(591);
        }
    }

    /**
     * Marking the photo as changed makes saveEnrolmentRecords write the photograph row. photoTaken
     * switches later taps to viewing the photo.
     */
    private void onPhotoCaptured(byte[] photo, int photoNumber) {
        photoBytes = photo;
        showPhoto();
        photoChanged = true;
        photoTaken = true;
    }

    /**
     * Opens the date picker on the current dateOfBirth. applyDateOfBirth receives the chosen date.
     */
    private void showDobPicker(View v) {
        DateUtils2.setDateListener(d -> applyDateOfBirth(d));
        DateUtils2.showDatePicker(MainActivity.getInstance2(), true, dobText, dateOfBirth, null, null);
        dobText.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * A date giving an age over 110 clears the date text, while dateOfBirth keeps the rejected
     * date until validateDob or another pick replaces it. Otherwise the age box is updated from
     * the date.
     */
    private void applyDateOfBirth(Date d) {
        dateOfBirth = d;
        if(DateUtils2.getAge(d) > 110){
            dobText.setText("");

            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long l) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            }.start();
        }
        else {
            approxAgeText.setText(DateUtils2.getAge(dateOfBirth) + "");
        }
    }

    /**
     * Editing the age discards the exact date, so the age becomes the source for validation.
     */
    private void onDobClearClicked(View v) {
        dobText.setText("");
    }

    private void onDobFocusChanged(View v, boolean hasFocus) {
        if(hasFocus) {
            dobText.setText("");
        }
    }

    /**
     * Passes the individual id, the family id and the quick_enrollment flag to navigateTo. cphmId
     * is empty for a new enrolment until saveEnrolmentRecords sets it.
     */
    public void navigateToNextScreen() {
        Bundle args = new Bundle();
        args.putString("cphm_id", cphmId);
        args.putString("family_id", familyRecord.getId());
        args.putBoolean("quick_enrollment", true);
        MainActivity.getInstance2().navigateTo(5, args);
    }
}
