/*
 * Shows a form that enrols a new individual or edits a stored one, and writes individual, family,
 * id_mgmt and photograph rows through ORMLite DAOs. onViewCreated calls bindViews, which creates
 * the DAOs and blank entities and wires the listeners, then chooses a mode from the arguments. The
 * save button runs validateIdNumber, then validateForm, then checkDuplicateIndividuals, which
 * either lists possible duplicates or calls saveIndividual. saveIndividual reserves transaction
 * counts, writes the rows in one database transaction, refreshes search data and navigates away.
 * Fields such as nameValue and genderValue carry checked input from validateForm to
 * saveIndividual.
 */
package app.family;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.ExternalIDBean;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_data_dump;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.utils.TouchImageView;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.ResponseError;
import app.ui.form.FormUtils;
import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.IndividualQueries;
import app.util.SessionUtils;
import app.util.Validator;

import logging.ErrorLogger;

import base.BaseFragment;

import txn.TxnManager;
import txn.TxnNumbers;

/**
 * It shows the screen shown after click on the add individual button. In this screen asha
 * worker enrols individual of the family.
 */
public class IndividualEnrolmentFragment extends BaseFragment {
    private EditText nameField, enrolmentDateField, dobField, ageField, mobileField, healthIdField;
    private TextView mobileLabel;
    /**
     * ORMLite DAOs from the activity's database helper, assigned in bindViews; their query
     * builders still declare SQLException, so callers catch it themselves.
     */
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao;
    private RuntimeExceptionDao<family, Integer> familyDao;
    /**
     * The individual being entered or edited; bindViews sets it to a blank entity, and
     * onViewCreated either replaces it with the stored row or gives it a fresh UUID, creator and
     * creation time.
     */
    private individual currentIndividual;
    /**
     * Family the individual belongs to: the stored individual's family when editing, the
     * Parcelable passed as family_id when adding a member, or a new family with its own UUID
     * otherwise.
     */
    private family currentFamily;
    private Spinner residenceSpinner, maritalSpinner, insuranceSpinner, idTypeSpinner, idDumpTypeSpinner;
    private AutoCompleteTextView dumpSearchField;
    private ArrayAdapter<String> dumpAdapter;
    ArrayAdapter<String> dumpSearchAdapter;
    ArrayAdapter<CharSequence> maritalAdapter;
    ArrayAdapter<CharSequence> insuranceAdapter;
    ArrayAdapter<CharSequence> residenceAdapter;
    /**
     * Rows from onViewCreated's last query: the matching individual when editing, or the family's
     * current members when adding one, where an empty list prefills the head's name.
     */
    List<individual> individuals;
    /**
     * id_mgmt rows of the edited individual, newest created_time first, excluding id types 57, 51
     * and 58; fillIdFromRecords reads only the first entry.
     */
    private List<id_mgmt> idMgmtRecords;
    /**
     * One-element array so the anonymous spinner listener can change it; false until the first
     * selection event, which therefore sets up the field without clearing its text.
     */
    final boolean[] idTypeSelected = {false};
    private EditText idValueField;
    ArrayAdapter<CharSequence> idTypeAdapter;
    /**
     * Mutable list that backs idTypeAdapter; the dump search replaces its contents with a single
     * dump type name, which the id type listener then treats as locked.
     */
    List<String> idTypeItems;
    private TextView dumpLabel;
    /**
     * Names of external id types taken from the keys of AppHelper.extIdTypes, which maps each name
     * to a numeric type; shown in idDumpTypeSpinner.
     */
    String[] idDumpKeys;
    private RadioButton beneficiaryYes, beneficiaryNo;
    /**
     * Picked dates; dateOfBirth is also set by populateFormFields and validateDobFromAge, and its
     * age in years feeds the duplicate search.
     */
    private Date enrolmentDate, dateOfBirth;
    private CircleImageView photoView;
    private Dialog photoDialog;
    /**
     * Request code kept by showPreviewImage's caller so onPhotoSetClick can relaunch the camera
     * with the same code the first capture used.
     */
    private int pendingRequestCode;
    /**
     * Photograph row of type 1 and photo number 1 for this individual; a stored row is reused when
     * editing, otherwise onViewCreated fills a new id and creation data.
     */
    photograph photo;
    private RadioGroup genderGroup;
    private RadioButton maleButton, femaleButton, otherButton;
    /**
     * JPEG bytes of the current photo, either read from the stored row or compressed from the
     * camera thumbnail; written into photo only when photoTaken or the individual is new.
     */
    private byte[] photoBytes;
    /**
     * JSON read from the stored individual's additional details; saveIndividual replaces it with a
     * new object that holds only resStat.
     */
    private JSONObject additionalDetails;
    /**
     * Stored id number chosen by fillIdFromRecords; the save button compares its masked form with
     * the field text so an unchanged masked display is validated against this value.
     */
    private String idNumber;
    private String enrolmentDateText;
    /**
     * Static so the static DuplicateIndividualAdapter and its click handler can reach the dialog
     * and the matches; checkDuplicateIndividuals sets both before the dialog is shown.
     */
    static Dialog duplicateDialog;
    private static List<photograph> duplicatePhotos;
    /**
     * Registration numbers found by DuplicateSearchTask; onPreExecute replaces the list before
     * each search and onPostExecute backs the autocomplete field with it.
     */
    List<String> duplicateRegistrationNos = new ArrayList<>();
    /**
     * Set once a camera photo is captured here; together with isNewIndividual it decides whether
     * the photo row and its transaction count are written.
     */
    boolean photoTaken = false;
    /**
     * Cleared only when a stored individual is loaded; it controls the extra type 57 id row, the
     * duplicate dialog and the transaction counts.
     */
    boolean isNewIndividual = true;
    private LinearLayout rchLayout;
    private boolean[] formValidated = {false};
    /**
     * Values copied by validateForm and written by saveIndividual; the three spinner values hold
     * entries of the matching _key arrays and stay empty while position 0 is chosen.
     */
    private String nameValue = "", healthIdValue = "", insuranceDetailValue = "", maritalStatusValue = "", residenceValue = "",
            genderValue = "",mobileValue = "";
    /**
     * -1 until validateForm runs, then 0 when the age field is empty and 1 when an age was typed;
     * saveIndividual sets the flag again from whether the DOB field is empty.
     */
    private int approximateAge = -1;
    /**
     * Id type written for the entered number; 60 goes with spinner position 0, and
     * configureIdField replaces it for positions 1 to 5. A chosen dump number sets its dump type.
     */
    int idType = 60;
    /**
     * True when the stored additional details contain anmEdited; lockAnmEditedFields then disables
     * most inputs and the id type listener keeps the id field disabled.
     */
    private boolean isEditedByAnm = false;
    /**
     * Table names read from the ORMLite annotations, used as keys for transaction counts in
     * saveTxnCounts and for transaction numbers in the save methods.
     */
    String familyTable = DatabaseTableConfig.extractTableName(family.class);
    String individualTable = DatabaseTableConfig.extractTableName(individual.class);
    String idMgmtTable = DatabaseTableConfig.extractTableName(id_mgmt.class);
    String photographTable = DatabaseTableConfig.extractTableName(photograph.class);
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(org.daldanex.ncd.anm.staging.R.layout.add_individual,
                parent, false);
    }

    @Override
    protected void onViewCreated(View view) {
        // bindViews must run first: it creates the DAOs and the blank currentIndividual,
        // currentFamily and photo that every branch below fills or replaces.
        bindViews(view);
        // True only when a stored individual is found; showEnrolmentDate then shows its stored
        // date instead of turning on the date picker.
        boolean isIndEnrolment;
        if (getArguments() != null) {
            if (getArguments().containsKey("cphm_id")) {
                try {
                    individuals = new ArrayList<>();
                    String individual_id = getArguments().getString("cphm_id");
                    MainActivity.getInstance2().setHeader(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.edit_individual));
                    // Looks up the individual by its string id; an empty result takes the else
                    // branch, which only marks this as not a stored enrolment.
                    individuals = individualDao.queryBuilder().where().eq("id", individual_id).query();
                    if (individuals != null && !individuals.isEmpty()){
                        isIndEnrolment = true;
                        isNewIndividual = false;
                        // The dump lookup is hidden in edit mode, since the id shown comes from
                        // the stored id_mgmt records.
                        dumpLabel.setVisibility(View.GONE);
                        dumpSearchField.setVisibility(View.GONE);
                        idDumpTypeSpinner.setVisibility(View.GONE);
                        currentIndividual = individuals.get(0);
                        currentFamily = currentIndividual.getFamily_id();
                        // Newest first, so fillIdFromRecords shows the most recently created id
                        // other than types 57, 51 and 58.
                        idMgmtRecords = idMgmtDao.queryBuilder().orderBy("created_time",false).where().eq("individual_id", currentIndividual.getId()).and().ne("id_type", 57).and().ne("id_type", 51).and().ne("id_type", 58).query();
                        if (idMgmtRecords != null && !idMgmtRecords.isEmpty()){
                            fillIdFromRecords();
                        }
                        List<photograph> photographList = null;
                        // Picks the individual's type 1 photo whose ind_state is null or not 2;
                        // when none exists a new row is prepared so a later save can create it.
                        photographList = photographDao.queryBuilder().where().eq("individual_id", currentIndividual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();

                        if (photographList != null && !photographList.isEmpty()) {
                            photo = photographList.get(0);
                        } else {
                            photo = new photograph();
                            photo.setId(UUID.randomUUID().toString());
                            photo.setPhoto_number(1);
                            photo.setType(1);
                            photo.setCreated_user(AppHelper.getCurrentUser().getId());
                            photo.setCreated_time(new Date());
                        }
                        // Runs after photo is chosen because populateFormFields draws the stored
                        // photo from it.
                        populateFormFields();
                    } else {
                        isIndEnrolment = false;
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            } else if (getArguments().containsKey("family_id")) {
                isIndEnrolment = false;
                // Adding a member to an existing family: the family arrives as a Parcelable, and
                // only the individual and photo get new ids and creation data.
                currentFamily = (family) getArguments().getParcelable("family_id");
                MainActivity.getInstance2().setHeader(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.add_individual));
                currentIndividual.setId(UUID.randomUUID().toString());
                currentIndividual.setCreated_user(AppHelper.getCurrentUser().getId());
                currentIndividual.setCreated_time(new Date());

                photo.setId(UUID.randomUUID().toString());
                photo.setPhoto_number(1);
                photo.setType(1);
                photo.setCreated_user(AppHelper.getCurrentUser().getId());
                photo.setCreated_time(new Date());
                try {
                    // The family's current members; when there are none the head's name is
                    // prefilled for the first member.
                    individuals = individualDao.queryBuilder().where().eq("family_id", currentFamily.getId()).query();


                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                if (individuals == null || individuals.isEmpty()) {
                    nameField.setText(currentFamily.getHead_name());
                }
            } else {
                // Unrecognised arguments are treated like no arguments: rchLayout is hidden and a
                // new family, individual and photo each get a UUID.
                isIndEnrolment = false;
                rchLayout.setVisibility(View.GONE);
                currentIndividual.setId(UUID.randomUUID().toString());
                currentIndividual.setCreated_user(AppHelper.getCurrentUser().getId());
                currentIndividual.setCreated_time(new Date());

                currentFamily.setId(UUID.randomUUID().toString());
                currentFamily.setCreated_user(AppHelper.getCurrentUser().getId());
                currentFamily.setCreated_time(new Date());

                photo.setId(UUID.randomUUID().toString());
                photo.setPhoto_number(1);
                photo.setType(1);
                photo.setCreated_user(AppHelper.getCurrentUser().getId());
                photo.setCreated_time(new Date());
            }
        } else {
            // No arguments: a standalone enrolment that creates a new family together with the
            // individual.
            isIndEnrolment = false;
            rchLayout.setVisibility(View.GONE);
            currentIndividual.setId(UUID.randomUUID().toString());
            currentIndividual.setCreated_user(AppHelper.getCurrentUser().getId());
            currentIndividual.setCreated_time(new Date());

            currentFamily.setId(UUID.randomUUID().toString());
            currentFamily.setCreated_user(AppHelper.getCurrentUser().getId());
            currentFamily.setCreated_time(new Date());

            photo.setId(UUID.randomUUID().toString());
            photo.setPhoto_number(1);
            photo.setType(1);
            photo.setCreated_user(AppHelper.getCurrentUser().getId());
            photo.setCreated_time(new Date());
        }
        // Runs last so the enrolment date is read from currentIndividual after any stored row is
        // loaded.
        showEnrolmentDate(isIndEnrolment);
    }

    /**
     * Bind the components with the respective variables
     *
     * @param view - the view passed
     */
    private void bindViews(View view) {
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        // Blank entities that onViewCreated fills or replaces; creating them here lets its setters
        // run without a null check.
        currentIndividual = new individual();
        currentFamily = new family();
        photo = new photograph();

        nameField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.ind_name_edittext);
        idTypeSpinner = (Spinner) view.findViewById(org.daldanex.ncd.anm.staging.R.id.id_type_spinner);
        idValueField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.id_value_edittext);
        ageField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.age_value_edittext);
        beneficiaryYes = (RadioButton) view.findViewById(org.daldanex.ncd.anm.staging.R.id.bene_yes);
        beneficiaryNo = (RadioButton) view.findViewById(org.daldanex.ncd.anm.staging.R.id.bene_no);
        insuranceSpinner = (Spinner) view.findViewById(org.daldanex.ncd.anm.staging.R.id.details_of_spinner);
        maritalSpinner = (Spinner) view.findViewById(org.daldanex.ncd.anm.staging.R.id.marital_spinner);
        healthIdField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.health_id_edit_text);
        residenceSpinner = (Spinner) view.findViewById(org.daldanex.ncd.anm.staging.R.id.residence_spinner);
        dobField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.dob_value_edittext);
        // Not focusable, so the keyboard stays closed and the DOB is entered only through the date
        // picker opened by the click listener below.
        dobField.setFocusable(false);
        Button saveBtn = (Button) view.findViewById(org.daldanex.ncd.anm.staging.R.id.save_ind_btn);
        TextView addPhoto = (TextView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.tv_add_photo);
        ImageView addPhotoCamera = (ImageView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.camera_add_photo);
        photoView = (CircleImageView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.civ_add_photo);
        mobileField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.mobile_edittext);
        mobileLabel = (TextView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.tv_mobile);
        rchLayout = (LinearLayout) view.findViewById(org.daldanex.ncd.anm.staging.R.id.ll_rch);
        enrolmentDateField = (EditText) view.findViewById(org.daldanex.ncd.anm.staging.R.id.edit_text_enrollment_form_date);
        genderGroup = (RadioGroup) view.findViewById(org.daldanex.ncd.anm.staging.R.id.enrolment_gender_group);
        maleButton = (RadioButton) view.findViewById(org.daldanex.ncd.anm.staging.R.id.enrolment_gender_male);
        femaleButton = (RadioButton) view.findViewById(org.daldanex.ncd.anm.staging.R.id.enrolment_gender_female);
        otherButton = (RadioButton) view.findViewById(org.daldanex.ncd.anm.staging.R.id.enrolment_gender_other);

        FormUtils.markRequired(mobileLabel,false);
        addPhoto.setOnClickListener(v -> showTakePhotoPrompt());
        addPhotoCamera.setOnClickListener(v -> showTakePhotoPrompt());
        photoView.setOnClickListener(v -> showTakePhotoPrompt());
        // Copied into a modifiable list because the dump selection below clears it and adds one
        // dump type name.
        idTypeItems = new ArrayList<>(Arrays.asList(MainActivity.getInstance2().getResources().getStringArray(org.daldanex.ncd.anm.staging.R.array.id_types)));
        // The double cast lets the String list back a CharSequence adapter; both refer to the same
        // list, so later changes to idTypeItems show after notifyDataSetChanged.
        idTypeAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.layout.spinner_textview, (List<CharSequence>) (List<?>) idTypeItems);
        idTypeSpinner.setAdapter(idTypeAdapter);
        residenceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                org.daldanex.ncd.anm.staging.R.array.individual_residence, org.daldanex.ncd.anm.staging.R.layout.spinner_textview);
        residenceSpinner.setAdapter(residenceAdapter);
        maritalAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                org.daldanex.ncd.anm.staging.R.array.maritalStatus, org.daldanex.ncd.anm.staging.R.layout.spinner_textview);
        maritalSpinner.setDropDownVerticalOffset(-40);
        maritalSpinner.setAdapter(maritalAdapter);
        insuranceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                org.daldanex.ncd.anm.staging.R.array.individual_insurance_detail, org.daldanex.ncd.anm.staging.R.layout.spinner_textview);
        insuranceSpinner.setAdapter(insuranceAdapter);
        insuranceSpinner.setDropDownVerticalOffset(-60);
        idDumpTypeSpinner = (Spinner) view.findViewById(org.daldanex.ncd.anm.staging.R.id.id_dump_type_list);
        dumpSearchField = (AutoCompleteTextView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.search_id_dump_data);
        dumpLabel = (TextView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.id_from_dump_label);
        // The dump controls are wired only when external id types are loaded; with none they are
        // disabled.
        int dumpSize = AppHelper.extIdTypes.size();
        if (dumpSize > 0) {
            idDumpKeys = new String[dumpSize];
            // Copies the map's non-null keys into idDumpKeys in the order the key set yields them,
            // each into the next free slot.
            SafeListIterable<String> keys = new SafeListIterable<String>(new ArrayList<String>(AppHelper.extIdTypes.keySet()));
            int index = 0;
            for (String key : keys) {
                if (key != null) {
                    idDumpKeys[index] = key;
                    index++;
                }
            }
            dumpAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.layout.spinner_textview, idDumpKeys);
            idDumpTypeSpinner.setAdapter(dumpAdapter);
            idDumpTypeSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Choosing a dump type clears the dump search, id value, gender and
                            // DOB, then loads in the background that type's registration numbers
                            // not already used in id_mgmt for this subcenter.
                            resetIdFields();
                            new DuplicateSearchTask().execute(AppHelper.extIdTypes.get(dumpAdapter.getItem(position)));
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            new ErrorLogger.ErrorReport("ID Type is not selected", new UnsupportedOperationException());
                        }
                    });

            dumpSearchField.setOnItemClickListener((parent, view1, position, id) -> {
                try {
                    dumpLabel.setText(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.id_dump_data_shown));
                    // Fetches the dump rows for the chosen registration number; only the first row
                    // fills the form.
                    List<id_data_dump> idDump = MainActivity.getInstance2().getDatabaseHelper().getIDDumpTableRuntimeExcetionDao().queryBuilder().where().eq("Registration_no", dumpSearchAdapter.getItem(position)).query();
                    if (idDump != null) {
                        id_data_dump dumpItem = idDump.get(0);
                        ExternalIDBean entity = new ExternalIDBean(dumpItem);
                        nameField.setText(entity.Name_wife);
                        // Codes M, F and O check the matching gender button; any other code leaves
                        // the gender unchecked.
                        switch (entity.Gender) {
                            case "M":
                                maleButton.setChecked(true);
                                break;
                            case "F":
                                femaleButton.setChecked(true);
                                break;
                            case "O":
                                otherButton.setChecked(true);
                                break;
                        }
                        String dob = entity.Date_Of_Birth;
                        if (dob != null && dob.length() > 0) {
                            Calendar calendar = Calendar.getInstance();
                            // Reads year, month and day from fixed character ranges 0-3, 5-6 and
                            // 8-9; for example 1985-03-07 sets year 1985, month index 2, day 7,
                            // shown as 07-03-1985.
                            calendar.set(Integer.parseInt(dob.substring(0,4)),(Integer.parseInt(dob.substring(5,7))-1), Integer.parseInt(dob.substring(8,10)));
                            dobField.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(calendar.getTime()));
                            ageField.setText(String.valueOf(DateUtils2.getAgeInYears(calendar.getTime())));
                        }
                        // Locks the id to the dump entry: the type list shrinks to the chosen dump
                        // type name, the value comes from the search text, and idType becomes that
                        // type's number.
                        if (dumpSearchField.getText() != null && dumpSearchField.getText().toString().length() > 0) {
                            idTypeItems.clear();
                            idTypeItems.add(idDumpTypeSpinner.getSelectedItem().toString());
                            idTypeAdapter.notifyDataSetChanged();
                            idTypeSpinner.setSelection(0);
                            idTypeSpinner.setEnabled(false);
                            idValueField.setText(dumpSearchField.getText().toString());
                            idValueField.setEnabled(false);
                            idType = AppHelper.extIdTypes.get(idDumpTypeSpinner.getSelectedItem().toString());
                        }
                    }



                } catch (Exception e) {
                    new ErrorLogger.ErrorReport("search_id_dump_data exception", e);

                }
            });
            // Tapping the search box clears the fields filled from an earlier dump choice.
            dumpSearchField.setOnClickListener(v -> resetIdFields());
        } else {
            // Without external id types the dump spinner and label are disabled.
            idDumpTypeSpinner.setEnabled(false);
            dumpLabel.setEnabled(false);
        }
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // A single item means the list holds only the dump type set by the dump search, so
                // that choice and value are kept as they are.
                if (idTypeItems.size() == 1) {
                    return;
                }
                // The first event is not a user choice, so it leaves the field text alone; later
                // changes clear the text and focus the field for new input.
                if (idTypeSelected[0]) {
                    idValueField.setText("");
                    idValueField.requestFocus();
                } else {
                    idTypeSelected[0] = true;
                }

                 // Sets idType, input rules and hint for the position and loads any stored number
                 // of that type.
                 configureIdField(position, idValueField);
                 // configureIdField enables the field for positions 1 to 5, so it is disabled
                 // again for ANM-edited records.
                 if (isEditedByAnm) {
                     idValueField.setEnabled(false);
                 }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        idValueField.setOnClickListener(v -> idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector));
        // Focusing the age field clears the DOB, so only one of the two is entered; validateForm
        // and saveIndividual then derive the DOB from the age.
        ageField.setOnFocusChangeListener((view1, hasFocus) -> {
            if (hasFocus) {
                dobField.setText("");
            }
        });
        ageField.setOnClickListener(v -> clearDob(v));
        nameField.setOnClickListener(v -> nameField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector));
        // A view keeps only its latest click listener, so this one replaces the listener set just
        // above; it resets the background and clears the DOB.
        ageField.setOnClickListener(v -> {
            ageField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
            dobField.setText("");
        });
        // The insurance scheme spinner is enabled only after Yes is chosen; choosing No disables
        // it again and resets it to the first item.
        insuranceSpinner.setEnabled(false);
        beneficiaryNo.setOnClickListener(v -> {
            insuranceSpinner.setEnabled(false);
            insuranceSpinner.setSelection(0);
        });
        beneficiaryYes.setOnClickListener(v -> insuranceSpinner.setEnabled(true));
        dobField.setOnClickListener(v -> {
            // The listener is registered before the picker opens so the chosen date reaches
            // onDobSelected, which refills the age cleared here.
            DateUtils2.setOnDateSelectedListener(this::onDobSelected);

            DateUtils2.showDatePicker(MainActivity.getInstance2(), true, dobField, dateOfBirth, null, null);
            ageField.setText("");
        });

        // Each edit of the mobile number runs Validator.validateMobileField, and the field's
        // normal background is set after the text changes.
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
                new ErrorLogger.ErrorReport("validate mobile number before Text", new UnsupportedOperationException());
            }

            @Override
            public void onTextChanged(CharSequence cs, int i, int i1, int i2)
            {
                Validator.validateMobileField(mobileField,MainActivity.getInstance2());
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mobileField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
            }
        });
        saveBtn.setOnClickListener(v -> {
            // Nothing is checked while the id type spinner has no selection.
            if (idTypeSpinner.getSelectedItemPosition() != -1) {
                int idTypeIndex = idTypeSpinner.getSelectedItemPosition();
                String maskedIdNumber = SessionUtils.maskIdNumber(idNumber, false);
                // An unchanged masked value keeps the stored id number
                validateIdNumber(idTypeIndex, maskedIdNumber != null && maskedIdNumber.equalsIgnoreCase(idValueField.getText().toString()) ? idNumber : idValueField.getText().toString());
            }
        });
        // Called while isEditedByAnm is still false, so fields get locked only when
        // populateFormFields calls it again after reading anmEdited.
        lockAnmEditedFields();
    }

    /** Locks the fields of an individual the ANM has edited (isEditedByAnm). */
    private void lockAnmEditedFields() {
        if (isEditedByAnm){
            nameField.setEnabled(false);
            idTypeSpinner.setEnabled(false);
            idValueField.setEnabled(false);
            dobField.setEnabled(false);
            ageField.setEnabled(false);
            genderGroup.setEnabled(false);
            beneficiaryYes.setEnabled(false);
            beneficiaryNo.setEnabled(false);
            insuranceSpinner.setEnabled(false);
            maritalSpinner.setEnabled(false);
            healthIdField.setEnabled(false);
            residenceSpinner.setEnabled(false);
        }
    }

    /**
     * Checks the id value against the format of spinner positions 1 to 5, then sets formValidated
     * and goes on to validateForm; position 0 passes with no check. A failure shows a toast,
     * focuses the field, marks it red and stops the save. For example at position 2, ABC1234567
     * passes as three letters and seven digits, while AB12345678 fails.
     */
    private void validateIdNumber(int idTypeIndex, String idNumberValue) {
        if (idTypeIndex == 1) {
            // Five letters, four digits and one letter: ABCDE1234F passes, ABCD12345F fails.
            if (idNumberValue.isEmpty() || !idNumberValue.matches("[A-Za-z]{5}\\d{4}[A-Za-z]{1}")) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.pan_invalid), Toast.LENGTH_SHORT)
                        .show();
                idValueField.requestFocus();
                idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
                return;
            }
            idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);

        } else if (idTypeIndex == 2) {
            // The length test repeats what the pattern already demands: exactly ten characters.
            if (idNumberValue.isEmpty() || idNumberValue.length() != 10 || !idNumberValue.matches("[A-Za-z]{3}\\d{7}")) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.voter_invalid), Toast.LENGTH_SHORT)
                        .show();
                idValueField.requestFocus();
                idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
                return;
            }
            idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);

        } else if (idTypeIndex == 3) {
            // Six to fifteen ASCII letters or digits; spaces fail this check.
            if (idNumberValue.isEmpty() || !idNumberValue.matches("[0-9a-zA-Z]{6,15}")) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.driving_license_15_digits), Toast.LENGTH_SHORT)
                        .show();
                idValueField.requestFocus();
                idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
                return;
            }
            idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
        } else if (idTypeIndex == 4) {
            // Four to twenty-eight ASCII letters or digits.
            if (idNumberValue.isEmpty() || !idNumberValue.matches("[0-9a-zA-Z]{4,28}")) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.secc_card_15_digits), Toast.LENGTH_SHORT)
                        .show();
                idValueField.requestFocus();
                idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
                return;
            }
            idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
        } else if (idTypeIndex == 5) {
            // Six to twenty-nine ASCII letters or digits.
            if (idNumberValue.isEmpty() || !idNumberValue.matches("[0-9a-zA-Z]{6,29}")) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.npr_card_15_digits), Toast.LENGTH_SHORT)
                        .show();
                idValueField.requestFocus();
                idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
                return;
            }
            idValueField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
        }
        // Reached only when the id passed its pattern or the position has no pattern.
        formValidated[0] = true;
        validateForm();
    }

    /**
     * Validate all the form values
     */
    private void validateForm() {

        // The checks run in a fixed order and each failure returns at once, so one press reports
        // only the first problem and saves nothing.
        if (enrolmentDateField.getText().toString().isEmpty()) {
            enrolmentDateField.setError(MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.form_date) + " " + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.empty_common));

            Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + getResources().getString(org.daldanex.ncd.anm.staging.R.string.form_date) + getResources().getString(org.daldanex.ncd.anm.staging.R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        } else {
            enrolmentDateField.setError(null);
            enrolmentDateField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.white);
        }
        // A name made only of whitespace counts as empty.
        if (nameField.getText().toString().trim().length() <= 0) {
            Toast.makeText(MainActivity.getInstance2(),
                    MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " +
                            getResources().getString(org.daldanex.ncd.anm.staging.R.string.individualNameWithoutStar) + " " + getResources().getString(org.daldanex.ncd.anm.staging.R.string.empty_common), Toast.LENGTH_SHORT)
                    .show();
            nameField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
            nameField.requestFocus();
            return;
        }
        nameField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);

        // At least one of age and DOB must be present.
        if (ageField.getText().toString().isEmpty() && (dobField.getText().toString() == null || dobField.getText().toString().equals("") || dobField.getText().toString().isEmpty())) {
            Toast.makeText(MainActivity.getInstance2(),
                    MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " +
                            MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.dob) + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.is_required), Toast.LENGTH_SHORT)
                    .show();
            dobField.requestFocus();
            dobField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
            return;
        }
        // Typed ages above 110 are rejected, the same limit onDobSelected applies to a picked DOB.
        if (!ageField.getText().toString().isEmpty() && Integer.parseInt(ageField.getText().toString()) > 110) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.age_less_than_110), Toast.LENGTH_SHORT).show();
            ageField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);

            return;
        }
        // With only an age, validateDobFromAge sets dateOfBirth for the duplicate search; a
        // non-empty result means neither value was present.
        if (dobField.getText().toString().isEmpty()) {
            String dobErrorString = validateDobFromAge();
            if (!dobErrorString.isEmpty()) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " +
                                MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.dob) + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.is_required), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            dobField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
        }
        // getGenderCode returns the gender label itself when nothing is checked, so matching that
        // label detects a missing choice.
        String gender = getGenderCode();

        if (gender.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.gender))) {
            Toast.makeText(MainActivity.getInstance2(),
                    MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " +
                            MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.gender) + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.is_required), Toast.LENGTH_SHORT)
                    .show();
            genderGroup.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
            genderGroup.requestFocus();
            return;
        } else {

            genderValue = gender;
        }
        if (beneficiaryYes.isChecked()) {
            // Position 0 counts as an unchosen scheme only when its text contains two dashes.
            if ((insuranceSpinner.getSelectedItemPosition() == 0) && (insuranceSpinner.getSelectedItem().toString().contains("--"))) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " +
                                MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.label_indiv_Healthinsurancescheme_detail) + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.is_required), Toast.LENGTH_SHORT)
                        .show();
                insuranceSpinner.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
                return;
            }
            insuranceSpinner.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);
        }
        nameValue = nameField.getText().toString();
        healthIdValue = healthIdField.getText().toString();
        // Each spinner label is turned into the entry at the same position of its _key array;
        // position 0 leaves the earlier value, empty at first.
        if (maritalSpinner.getSelectedItemPosition() > 0) {
            maritalStatusValue = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.maritalStatus_key, maritalSpinner.getSelectedItemPosition()));
        }
        if (residenceSpinner.getSelectedItemPosition() > 0) {
            residenceValue = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.individual_residence_key, residenceSpinner.getSelectedItemPosition()));
        }
        if (insuranceSpinner.getSelectedItemPosition() > 0) {
            insuranceDetailValue = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.individual_insurance_detail_key, insuranceSpinner.getSelectedItemPosition()));
        }
        // Records whether the age was typed; saveIndividual sets the same flag again from the DOB
        // field.
        if (ageField.getText().toString().isEmpty()) {
            approximateAge = 0;
        } else {
            approximateAge = 1;
        }
        // The mobile number must be exactly ten characters and differ from the
        // mobile_number_9999999999 string resource; each failure marks the field and stops the
        // save.
        if(mobileField.getText() != null) {
            if (mobileField.getText().toString().isEmpty()) {
                FormUtils.showError(mobileField,MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + getResources().getString(org.daldanex.ncd.anm.staging.R.string.mobileNumber) + " " + getResources().getString(org.daldanex.ncd.anm.staging.R.string.empty_common));
                return;
            }
            if (mobileField.getText().toString().length() != 10) {
                FormUtils.showError(mobileField,MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getResources()
                        .getString(org.daldanex.ncd.anm.staging.R.string.mobile_number_10_digits));
                return;
            }

            if (mobileField.getText().toString().equals(MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.mobile_number_9999999999))) {
                FormUtils.showError(mobileField,MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.error_common) + " " + MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.login_mobile_validation));
                return;
            } else {
                mobileValue = mobileField.getText().toString();
                mobileField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.color.white);
            }
        }
        // Only a form that passed every check reaches the duplicate search, which leads to the
        // save.
        checkDuplicateIndividuals();
    }

    /**
     * Gets code as M for Male, F for Female and O for Other
     */
    private String getGenderCode() {
        // Finds the checked button in the activity and compares its label with the male and female
        // strings; any other checked button gives O.
        int selectedId = genderGroup.getCheckedRadioButtonId();

        if (selectedId != -1) {
            RadioButton checkedRadioButton;

            checkedRadioButton = (RadioButton) requireActivity().findViewById(selectedId);
            if (checkedRadioButton.getText().toString().equalsIgnoreCase(getResources().getString(org.daldanex.ncd.anm.staging.R.string.gender_male))) {
                return "M";
            } else {
                if (checkedRadioButton.getText().toString().equalsIgnoreCase(getResources().getString(org.daldanex.ncd.anm.staging.R.string.gender_female))) {
                    return "F";
                } else {
                    return "O";
                }
            }
        }

        return MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.gender);
    }

    private void clearDob(View view) {
        dobField.setText("");

    }

    /**
     * Returns an empty string when age or DOB is present, otherwise the DOB label as an error.
     * With an age it sets dateOfBirth to today's month and day in the year current minus age, for
     * example age 30 gives today's day and month, 30 years back.
     */
    private String validateDobFromAge() {
        if (!dobField.getText().toString().isEmpty() || !ageField.getText().toString().isEmpty()){
            dobField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.color.white);

            // validateForm calls this only with an empty DOB after requiring age or DOB, so the
            // age field holds text here.
            int age = Integer.parseInt(ageField.getText().toString());

            int birthYear = Calendar.getInstance().get(Calendar.YEAR) - age;
            // The deprecated Date constructor counts years from 1900, hence the subtraction.
            Date now = new Date(birthYear - 1900, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            String dateStr = (new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)).format(now);
            // The DOB field stays empty so saveIndividual still treats the age as approximate and
            // builds its own DOB.
            dobField.setText("");
            dateOfBirth = now;
        }
        else {
            dobField.requestFocus();
            dobField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.dob);
        }
        return "";
    }

    /**
     * Asks for confirmation before opening the camera; OK launches capture with request code 1,
     * the only code onActivityResult handles.
     */
    private void showTakePhotoPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle("");
        builder.setMessage(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.take_photo));
        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.ok), (dialogInterface, i) -> {
            dialogInterface.cancel();
            try {
                launchCameraIntent(1);
            } catch (Exception e) {
                new ErrorLogger.ErrorReport("Exception exception", new Exception(e.getMessage()));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the system camera for a thumbnail result; a failure to start, such as no app handling
     * the intent, is logged instead of shown.
     */
    private void launchCameraIntent(int requestCode) {
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            new ErrorLogger.ErrorReport("Exception exception", new Exception(e.getMessage()));
        }
    }

    /**
     * New entries get a picker that opens only while the individual has no enrolment date; stored
     * entries show their enrolment date, or else the date part of their created time, as
     * dd-MM-yyyy.
     */
    private void showEnrolmentDate(boolean isIndEnrolment) {
        if (!isIndEnrolment) {
            enrolmentDateField.setOnClickListener(v -> {
                if (currentIndividual==null || currentIndividual.getEnrollment_date()==null)
                {
                    showEnrolmentDatePicker();
                }
            });
        } else {
            if (currentIndividual != null) {
                if (currentIndividual.getEnrollment_date() != null) {
                    // The stored enrolment date is text in yyyy-MM-dd and is reformatted for
                    // display; a parse failure leaves the field empty.
                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                    DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                            enrolmentDateField.setText(targetFormat.format(Objects.requireNonNull(originalFormat.parse(currentIndividual.getEnrollment_date()))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (currentIndividual.getCreated_time() != null) {
                    // The created time is parsed as a full timestamp and only its day part is
                    // shown.
                    DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                            enrolmentDateField.setText(targetFormat.format(Objects.requireNonNull(originalFormat.parse(currentIndividual.getCreated_time()))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Copies the stored individual into the form: text fields, DOB or age, gender, marital status,
     * insurance, mobile, residence from the JSON details, and the photo. Spinner values are stored
     * as keys, so each is mapped through its index in the _key array to the label and then to the
     * adapter position.
     */
    @SuppressLint("SetTextI18n")
    private void populateFormFields(){
        // Gender radio group disabled for stored individuals.
        genderGroup.setEnabled(false);
        if(currentIndividual.getName() != null && currentIndividual.getName().length() > 0) {
            nameField.setText(currentIndividual.getName());
        }

        if(currentIndividual.getHealth_id() != null && currentIndividual.getHealth_id().length() > 0) {
            healthIdField.setText(currentIndividual.getHealth_id());
        }


        String dobText = currentIndividual.getDate_of_birth() == null ? "" : (new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)).format(currentIndividual.getDate_of_birth());
        if (currentIndividual.getDate_of_birth() != null){
            dateOfBirth = currentIndividual.getDate_of_birth();
        }
        // An approximate age above 0 keeps the DOB field empty so the form shows only the age, as
        // it was entered.
        if (currentIndividual.getApproximate_age() <= 0){
            dobField.setText(dobText);
        }
        // The age is filled from dateOfBirth in both cases.
        ageField.setText(String.valueOf(DateUtils2.getAgeInYears(dateOfBirth)));
        String gend = currentIndividual.getGender_id();
        if(gend != null) {
            switch (gend) {
                case "M":
                    maleButton.setChecked(true);
                    break;
                case "F":
                    femaleButton.setChecked(true);
                    break;
                case "O":
                    otherButton.setChecked(true);
                    break;
            }
        }
        String marital_status = currentIndividual.getMarital_status();
        if(marital_status != null) {
            // Example of the mapping: a stored key at index 2 of maritalStatus_key selects the
            // label at index 2 of maritalStatus, then that label's position in maritalAdapter.
            int id = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.maritalStatus_key,
                    marital_status);
            String marital = AppHelper.getStringArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.maritalStatus, id);
            int res_id = maritalAdapter.getPosition(marital);
            maritalSpinner.setSelection(res_id);
        }
        // A missing insurance flag is shown as No, with the scheme spinner reset and disabled.
        if(currentIndividual.getHealth_insurance() != null) {
            if (currentIndividual.getHealth_insurance()) {
                beneficiaryYes.setChecked(true);
            } else {
                beneficiaryNo.setChecked(true);
                insuranceSpinner.setEnabled(false);
            }
        } else {
            beneficiaryNo.setChecked(true);
            insuranceSpinner.setEnabled(false);
            insuranceSpinner.setSelection(0);
        }
        if(currentIndividual.getHealth_insurance_details() != null && currentIndividual.getHealth_insurance_details().length() > 0) {
            String insurance_details = currentIndividual.getHealth_insurance_details();
            if(insurance_details != null) {
                int id = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.individual_insurance_detail_key,
                        insurance_details);
                String insurance_detail = AppHelper.getStringArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.individual_insurance_detail, id);
                int res_id = insuranceAdapter.getPosition(insurance_detail);
                insuranceSpinner.setSelection(res_id);
            }
        }
        // Stored numbers shorter than ten characters are not shown.
        if(currentIndividual.getMobile_number() != null && currentIndividual.getMobile_number().length() >= 10) {
            mobileField.setText(currentIndividual.getMobile_number());
        }
        if(currentIndividual.getAdditional_details() != null) {

            try {
                additionalDetails = new JSONObject(currentIndividual.getAdditional_details());
                // resStat holds a residence key, mapped to its label and spinner position like
                // marital status.
                if(additionalDetails.has("resStat")) {
                    int id = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.individual_residence_key,
                            additionalDetails.optString("resStat"));
                    String res = AppHelper.getStringArrayItem(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.array.individual_residence, id);
                    int res_id = residenceAdapter.getPosition(res);
                    residenceSpinner.setSelection(res_id);
                }
                // anmEdited only needs to be present; its value is not read.
                if(additionalDetails.has("anmEdited")) {
                isEditedByAnm = true;
                    lockAnmEditedFields();
                }
            } catch (JSONException e) {
                new ErrorLogger.ErrorReport("JSON exception", e);

            }
        } else {
            additionalDetails = new JSONObject();

        }

        if (photo != null) {
            photoBytes = photo.getPhoto();
            // A byte array of one byte or less is treated as no photo.
            if(photoBytes != null && photoBytes.length > 1) {
                showPhotoBitmap(photoBytes);
            }
        }
    }

    /**
     * Shows the newest id record: the spinner goes to the position for its type and the field gets
     * its number. Types 55, 52, 54, 53 and 56 map to positions 1 to 5, the reverse of
     * configureIdField; a type of 0 selects position 0.
     */
    private void fillIdFromRecords() {

        String idNoMasked = idMgmtRecords.get(0).getId_no_masked() == null ? "" : idMgmtRecords.get(0).getId_no_masked();
        // Type 51 records use their masked number when it is longer than one character; other
        // types use the plain number, or empty text when it is null.
        if (idMgmtRecords.get(0) != null && idMgmtRecords.get(0).getId_type() == 51 && idNoMasked.length() > 1) {
            idNumber = idNoMasked;
        } else {
            idNumber = idMgmtRecords.get(0).getId_no() == null ? "" : idMgmtRecords.get(0).getId_no();
        }
        int id_type = idMgmtRecords.get(0).getId_type();
        if( id_type != 0){
        switch (id_type) {
            case 55:

                idTypeSpinner.setSelection(1);
                idValueField.setText("");
                break;
            case 52:

                idTypeSpinner.setSelection(2);
                idValueField.setText("");
                break;
            case 54:

                idTypeSpinner.setSelection(3);
                idValueField.setText("");
                break;
            case 53:

                idTypeSpinner.setSelection(4);
                idValueField.setText("");
                break;
            case 56:

                idTypeSpinner.setSelection(5);
                idValueField.setText("");
                break;
        }
        // A stored typed id cannot be switched to another type.
        idTypeSpinner.setEnabled(false);
            idTypeSpinner.setFocusable(false);
            }
        else{
            idTypeSpinner.setSelection(0);
            idValueField.setText("");
        }

        // An empty stored number puts the spinner back at position 0.
        if (idNumber != null && idNumber.length() > 0) {
            idValueField.setText(idNumber);

        }else {
            idTypeSpinner.setSelection(0);
        }

    }

    /**
     * Input filter that drops every character that is not a letter, digit or space. Returning null
     * accepts the change as typed; otherwise the filtered text is returned, with spans copied when
     * the source has them. For example typing AB-12 keeps AB12.
     */
    private InputFilter createIdNumberFilter() {
        return new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder(end - start);
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isAllowedChar(c)) {
                        sb.append(c);
                    } else
                        keepOriginal = false;
                }
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom(
                                (Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }

            }

            private boolean isAllowedChar(char cc) {
                return Character.isLetterOrDigit(cc) || Character.isSpaceChar(cc);
            }
        };
    }

    /**
     * Sets idType, input type, length filter and hint for the chosen position, then fills any
     * stored number of that type for the individual. Position 0 clears and disables the field;
     * positions 1 to 5 use types 55, 52, 54, 53 and 56 and enable it.
     */
    private void configureIdField(int position, EditText idValueField) {
        int idTypeId_new = 0;

        if (position == 0) {
            idType = 60;
            idValueField.setText("");
            idValueField.setInputType(InputType.TYPE_CLASS_TEXT);
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            idValueField.setHint(getContext().getString(org.daldanex.ncd.anm.staging.R.string.id_hint_text));
            idValueField.setEnabled(false);
        } else if (position == 1) {
            idTypeId_new = 55;
            idType = 55;
            idValueField.setInputType(InputType.TYPE_CLASS_TEXT);
            idValueField.setEnabled(true);
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            idValueField.setHint(getContext().getString(org.daldanex.ncd.anm.staging.R.string.pan_hint_text));
        } else if (position == 2) {
            idTypeId_new = 52;
            idType = 52;
            idValueField.setInputType(InputType.TYPE_CLASS_TEXT);
            idValueField.setEnabled(true);
            idValueField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
            idValueField.setHint(getContext().getString(org.daldanex.ncd.anm.staging.R.string.voterid_hint_text));

        } else if (position == 3) {
            idTypeId_new = 54;
            idType = 54;
            idValueField.setEnabled(true);
            idValueField.setInputType(InputType.TYPE_CLASS_TEXT);
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            idValueField.setHint(getContext().getString(org.daldanex.ncd.anm.staging.R.string.driving_hint_text));
            // This second setFilters call replaces the first, keeping the 15-character limit and
            // adding the character filter.
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15), createIdNumberFilter()});

        } else if (position == 4) {
            idTypeId_new = 53;
            idType = 53;
            idValueField.setEnabled(true);
            idValueField.setInputType(InputType.TYPE_CLASS_TEXT);
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
            // Replaces the filter set just above, keeping the 28-character limit and adding the
            // character filter.
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28), createIdNumberFilter()});
            idValueField.setHint(getContext().getString(org.daldanex.ncd.anm.staging.R.string.secc_hint_text));

        } else if (position == 5) {
            idTypeId_new = 56;
            idType = 56;
            idValueField.setEnabled(true);
            idValueField.setInputType(InputType.TYPE_CLASS_TEXT);
            idValueField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
            // Replaces the 28-character filter with the character filter alone; validateIdNumber
            // still caps this type at 29 characters.
            idValueField.setFilters(new InputFilter[]{createIdNumberFilter()});
            idValueField.setHint(getContext().getString(org.daldanex.ncd.anm.staging.R.string.npr_hint_text));

        }

        // Looks up a stored record of the new type so switching back to a type shows its saved
        // number.
        if (idTypeId_new > 0 && currentIndividual!=null) {
            List<id_mgmt> id;
            try {
                id= idMgmtDao.queryBuilder().where().eq("id_type", idTypeId_new).and().ne("id_type", 51).and().eq("individual_id", currentIndividual.getId()).query();

            } catch (SQLException e) {
                new ErrorLogger.ErrorReport("ID Management database table exception", e);
                id = null;
            }
            if (id != null && (id.size() > 0)) {
                String idNoMasked = id.get(0).getId_no_masked() == null ? "" : id.get(0).getId_no_masked();
                // Uses the masked number only for type 51 with a masked value longer than one
                // character; otherwise the plain number, or empty text when it is null.
                String idNoMask = id.get(0) == null || id.get(0).getId_type() != 51 || idNoMasked.length() <= 1 ? id.get(0).getId_no() != null ?  id.get(0).getId_no() : "" : idNoMasked;
                idValueField.setText(idNoMask);
            }
        }
    }

    private void showEnrolmentDatePicker() {
        DateUtils2.setOnDateSelectedListener(this::onEnrolmentDateSelected);
        // Earliest selectable enrolment date: day 1 of month index 0 in year 2018; the other
        // calendar fields keep the current time of day.
        Calendar calendarMin = Calendar.getInstance();
        calendarMin.set(Calendar.YEAR, 2018);
        calendarMin.set(Calendar.MONTH, 0);
        calendarMin.set(Calendar.DATE, 1);
        DateUtils2.showDatePickerWithMinDate(MainActivity.getInstance2(), enrolmentDateField, enrolmentDate, calendarMin.getTime());
    }
    /**
     * Keeps the chosen date and its dd-MM-yyyy text; saveIndividual parses that text back with the
     * same pattern.
     */
    private void onEnrolmentDateSelected(Date date) {

        enrolmentDate = date;
        enrolmentDateText = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date);

        enrolmentDateField.setBackgroundResource(org.daldanex.ncd.anm.staging.R.drawable.textfield_selector);

    }

    /**
     * A DOB more than 110 years back is rejected by clearing the field and showing a toast that
     * PhotoToastTimer shows again every second for two seconds; otherwise the age is filled from
     * the date.
     */
    private void onDobSelected(Date date) {
        dateOfBirth = date;
        if (DateUtils2.getAgeInYears(dateOfBirth) > 110) {
            dobField.setText("");
            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.age_less_than_110), Toast.LENGTH_SHORT);
            toast.show();
            CountDownTimer countDownTimer = new PhotoToastTimer(this, 2000, 1000, toast);
            countDownTimer.start();
        } else {
            if (dateOfBirth != null) {
                ageField.setText(String.valueOf(DateUtils2.getAgeInYears(dateOfBirth)));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with a successful result and data is handled; the camera's data
        // extra holds a small Bitmap, compressed here to JPEG at quality 70.
        if (data != null && requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
            photoBytes = bytes.toByteArray();
            onPhotoCaptured();
        }
    }

    private void onPhotoCaptured() {
        // Decodes the captured bytes, scales them to 240 by 320 for the round photo view, marks
        // the photo as taken and opens a preview.
        int width = 240;
        int height = 320;
        Bitmap scaledBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap, width, height, true);
        Drawable dr = new BitmapDrawable(resizedBitmap);
        photoView.setImageDrawable(dr);
        photoTaken = true;
        showPhotoPreview(photoBytes, 1);
    }

    /**
     * Preview dialog: cancel keeps the captured photo, while set dismisses and opens the camera
     * again with the stored request code.
     */
    private void showPhotoPreview(byte[] photoBytes, int requestCode) {
        pendingRequestCode = requestCode;
        photoDialog = new Dialog(MainActivity.getInstance2());
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.setContentView(org.daldanex.ncd.anm.staging.R.layout.view_photo_dialog);
        TouchImageView photoPreview = (TouchImageView) photoDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.img);

        showPreviewImage(photoPreview, photoBytes);
        Button cancelPhoto = (Button) photoDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.numberpicker_cancel);
        cancelPhoto.setOnClickListener(v -> photoDialog.dismiss());
        Button setPhoto = (Button) photoDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.numberpicker_set);
        setPhoto.setOnClickListener(v -> onPhotoSetClick(v));

        photoDialog.show();
        SessionUtils.onDialogShown();
    }

    private void onPhotoSetClick(View view) {
        photoDialog.dismiss();
        launchCameraIntent(pendingRequestCode);
    }

    private void showPreviewImage(TouchImageView photoPreview, byte[] photoBytes) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        photoPreview.setImageBitmap(bitmap);
    }

    private void showPhotoBitmap(byte[] photoBytes){
        final Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        photoView.setImageBitmap(bitmap);
    }

    private void saveIndividual() {
        // Copies validated values into currentIndividual and saves it with its family, ids and
        // photo in one database transaction, then refreshes counts, search suggestions and soundex
        // data and navigates on.
        Long now = System.currentTimeMillis();
        // Must run before saveIndividualTxn draws transaction numbers; its counts follow the same
        // isNewIndividual, photoTaken and id-field conditions that method uses.
        saveTxnCounts();

        currentIndividual.setName(nameValue);
        currentIndividual.setHealth_id(healthIdValue);
        // Set here and then overwritten just below from whether the DOB field is empty.
        currentIndividual.setApproximate_age(approximateAge);
        DateFormat originalFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        Date date = new Date();
        // An empty DOB means the age was typed: the DOB becomes day 1 of month index 0 in the year
        // current minus age, formatted and parsed back, so age 40 gives the first day of the year
        // 40 years back.
        if (dobField.getText().toString().isEmpty()) {
            currentIndividual.setApproximate_age(1);
            int age = Integer.parseInt(ageField.getText().toString());
            int birthYear = Calendar.getInstance().get(Calendar.YEAR) - age;

            int birthMonth = 0;
            Date now2 = new Date(birthYear - 1900, birthMonth, 1);
            String dateStr = (new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)).format(now2);
            try {
                date = originalFormat.parse(dateStr);
            } catch (ParseException e) {
                new ErrorLogger.ErrorReport("Parse exception", e);

            }
        } else {
            // A picked or stored DOB is parsed from the field as dd-MM-yyyy; on a parse failure
            // date keeps the current time set above.
            currentIndividual.setApproximate_age(0);
            try {
                date = originalFormat.parse(dobField.getText().toString());
            } catch (ParseException e) {
                new ResponseError("Date Parse Exception DOB", e);
            }
        }
        currentIndividual.setDate_of_birth(date);
        currentIndividual.setGender_id(genderValue);
        if (beneficiaryYes.isChecked()) {
            currentIndividual.setHealth_insurance(true);
        } else if (beneficiaryNo.isChecked()) {
            currentIndividual.setHealth_insurance(false);
        }
        currentIndividual.setHealth_insurance_details(insuranceDetailValue);
        currentIndividual.setMarital_status(maritalStatusValue);
        currentIndividual.setMobile_number(mobileValue);

        currentIndividual.setTemp_user(true);
        currentIndividual.setHead(false);
        currentIndividual.setLat_long(MainActivity.getInstance2().getLocationString());

        currentIndividual.setSubcenter_id(AppHelper.getSubcenter());
        currentIndividual.setTxn_sub_center(AppHelper.getSubcenter().getId());
        currentIndividual.setTxn_user_id(AppHelper.getCurrentUser().getId());
        currentIndividual.setTxn_time(new Date());

        try {
            // Only a date picked in this session is written; otherwise the individual keeps its
            // stored enrolment date.
            if (enrolmentDateText != null) {
                currentIndividual.setEnrollment_date(originalFormat.parse(enrolmentDateText));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A new object is built, so only resStat is written to the additional details.
        additionalDetails = new JSONObject();
        try {
            additionalDetails.put("resStat", residenceValue);
        } catch (JSONException e) {
            new ResponseError("JSONException individual data save",e);
        }
        currentIndividual.setAdditional_details(additionalDetails.toString());

        // Raw list shared with saveIndividualTxn, which adds the upper-cased id value; the name,
        // family contact and mobile are added after the transaction commits.
        ArrayList synonyms = new ArrayList<>();
        try {
            // callInTransaction commits every write in saveIndividualTxn together, or rolls them
            // all back if it throws.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
            () -> saveIndividualTxn(synonyms));

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        SessionUtils.refreshCount("pending_information_count");
        SessionUtils.refreshCount("pending_cbac_count");
        synonyms.add(currentIndividual.getName());
        if (currentFamily.getContact_detail()!=null && !currentFamily.getContact_detail().isEmpty()){
            synonyms.add(currentFamily.getContact_detail());

        }
        if (currentIndividual.getMobile_number()!=null && !currentIndividual.getMobile_number().isEmpty()){
            synonyms.add(currentIndividual.getMobile_number());
        }
        // Old autofill entries for this individual are removed before each synonym is added again
        // as a search suggestion.
        AppHelper.deleteAutofillData(currentIndividual.getId());
        for (String synonym : (ArrayList<String>) synonyms) {
            MainActivity.getInstance2().refreshSearchSuggestions(synonym, currentIndividual.getId());
        }
        // Updates the soundex entry for the individual's id from its name and surname.
        MainActivity.getInstance2().syncSoundexEntry(currentIndividual.getId(), currentIndividual.getName(), currentIndividual.getSurname());
        new StringBuilder().append("ASHA Enrolment Save--->").append(System.currentTimeMillis() - now);
        onSaveComplete();
    }

    /**
     * Runs inside the transaction: saves the family, then the individual linked to it, a type 57
     * id for a new individual, the typed id, and the photo. Each write takes fresh transaction
     * numbers from TxnManager keyed by table and individual id.
     */
    private Void saveIndividualTxn(ArrayList synonyms) throws SQLException {
        //save family

        saveFamily();

        //save individual
        currentIndividual.setFamily_id(currentFamily);
        // The family is saved first so the individual's family reference points at a stored row.
        TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(individualTable, 0, currentIndividual.getId()) ;
        currentIndividual.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
        currentIndividual.setIndv_txn_num(txnNumbers.getIndvTxnNum());
        individualDao.createOrUpdate(currentIndividual);

        // New individuals also get a type 57 id whose number SessionUtils builds from the family's
        // village name.
        if (isNewIndividual) {
            id_mgmt idMgmt_new = new id_mgmt();
            idMgmt_new.setId(UUID.randomUUID().toString());
            idMgmt_new.setIndividual_id(currentIndividual);
            idMgmt_new.setId_type(57);
            idMgmt_new.setCreated_time(new Date());
            idMgmt_new.setCreated_user(MainActivity.getInstance2().getAppUserId());
            idMgmt_new.setLat_long(MainActivity.getInstance2().getLocationString());
            idMgmt_new.setSubcenter_id(AppHelper.getSubcenter());
            String idNoMasked = SessionUtils.generateUniqueId(currentFamily.getVillage_id().getName());
            saveIdMgmt(idMgmt_new, idNoMasked);

        }
        List<id_mgmt> idMgmt;
        if (idValueField.getText().toString() != null && !idValueField.getText().toString().isEmpty()) {
            // Reuses an existing record of the same type so editing updates that row instead of
            // adding another.
            idMgmt = idMgmtDao.queryBuilder().where().eq("individual_id", currentIndividual.getId()).and().eq("id_type", idType).query();
            synonyms.add(idValueField.getText().toString().toUpperCase());
            if (idMgmt != null && idMgmt.size() > 0) {
                saveIdMgmt(idMgmt.get(0), idValueField.getText().toString().toUpperCase());

            } else {
                id_mgmt idMgmt_new = new id_mgmt();
                idMgmt_new.setId(UUID.randomUUID().toString());
                idMgmt_new.setIndividual_id(currentIndividual);
                idMgmt_new.setId_type(idType);
                idMgmt_new.setCreated_time(new Date());
                idMgmt_new.setCreated_user(MainActivity.getInstance2().getAppUserId());
                idMgmt_new.setLat_long(MainActivity.getInstance2().getLocationString());
                idMgmt_new.setSubcenter_id(AppHelper.getSubcenter());
                saveIdMgmt(idMgmt_new, idValueField.getText().toString().toUpperCase());
            }
            // If a type 60 record with a number is still in state 0 or null, all the individual's
            // type 60 rows are set to state 2 with new transaction numbers.
            long preRegCount = idMgmtDao.queryBuilder().where().eq("id_type", 60).and().eq("individual_id", currentIndividual.getId()).and().raw("(ind_state = 0 OR ind_state is NULL)").and().isNotNull("id_no").countOf();

            if (preRegCount > 0) {
                TxnNumbers numbers = TxnManager.getInstance().nextTxnNumbers(idMgmtTable, 0, currentIndividual.getId());
                UpdateBuilder<id_mgmt,Integer> preRegRegistration = idMgmtDao.updateBuilder();
                preRegRegistration.where().eq("id_type",60).and().eq("individual_id", currentIndividual.getId());
                preRegRegistration.updateColumnValue("ind_state",2);
                preRegRegistration.updateColumnValue("global_txn_num",numbers.getGlobalTxnNum());
                preRegRegistration.updateColumnValue("indv_txn_num",numbers.getIndvTxnNum());
                preRegRegistration.update();
            }
        } else {
            // Empty id field: the local list shadows the idType field, and the numbers of all the
            // individual's rows of the first found type are set to null with new transaction
            // numbers.
            ArrayList<Integer> idType = new ArrayList<>();
            idType.add(55);
            idType.add(52);
            idType.add(54);
            idType.add(56);
            idType.add(53);
            idMgmt = idMgmtDao.queryBuilder().where().eq("individual_id", currentIndividual.getId()).and().in("id_type", idType).query();
            if (idMgmt != null && idMgmt.size() > 0) {
                TxnNumbers numbers = TxnManager.getInstance().nextTxnNumbers(idMgmtTable, 0, currentIndividual.getId());
                UpdateBuilder<id_mgmt, Integer> staleIdMgt = idMgmtDao.updateBuilder();
                staleIdMgt.where().eq("id_type",idMgmt.get(0).getId_type()).and().eq("individual_id", currentIndividual.getId());
                staleIdMgt.updateColumnValue("id_no",null);
                staleIdMgt.updateColumnValue("global_txn_num",numbers.getGlobalTxnNum());
                staleIdMgt.updateColumnValue("indv_txn_num",numbers.getIndvTxnNum());
                staleIdMgt.update();
            }
        }
        // The photo row is written for every new individual even without a capture, in which case
        // photoBytes may be null.
        if (photoTaken || isNewIndividual){
            photo.setPhoto(photoBytes);
            photo.setIndividual_id(currentIndividual);
            photo.setSubcenter_id(AppHelper.getSubcenter());
            photo.setLat_long(MainActivity.getInstance2().getLocationString());
            photo.setTxn_sub_center(AppHelper.getSubcenter().getId());
            photo.setTxn_user_id(AppHelper.getCurrentUser().getId());
            photo.setTxn_time(new Date());

            TxnNumbers numbers = TxnManager.getInstance().nextTxnNumbers(photographTable, 0, currentIndividual.getId());
            photo.setGlobal_txn_num(numbers.getGlobalTxnNum());
            photo.setIndv_txn_num(numbers.getIndvTxnNum());

            photographDao.createOrUpdate(photo);
        }
        return null;
    }

    /**
     * Confirms the save and navigates with the family id, the individual id under cphm_id and the
     * ind_enrolment flag.
     */
    public void onSaveComplete() {
        Toast.makeText(MainActivity.getInstance2(), "Saved Successfully", Toast.LENGTH_LONG).show();
        Bundle bundle = new Bundle();
        bundle.putString("family_id",currentFamily.getId());
        bundle.putString("cphm_id",currentIndividual.getId());
        bundle.putBoolean("ind_enrolment",true);
        MainActivity.getInstance2().navigateTo(56,bundle);
    }

    /**
     * Stamps location, subcenter, user and time, takes transaction numbers keyed on the
     * individual's id, and creates or updates the family row.
     */
    private void saveFamily(){
        //save family
        if (currentFamily != null){
            currentFamily.setLat_long(MainActivity.getInstance2().getLocationString());
            currentFamily.setSubcenter_id(AppHelper.getSubcenter());
            currentFamily.setTxn_sub_center(AppHelper.getSubcenter().getId());
            currentFamily.setTxn_user_id(AppHelper.getCurrentUser().getId());
            currentFamily.setTxn_time(new Date());

            TxnNumbers numbers = TxnManager.getInstance().nextTxnNumbers(familyTable, 0, currentIndividual.getId());
            currentFamily.setGlobal_txn_num(numbers.getGlobalTxnNum());
            currentFamily.setIndv_txn_num(numbers.getIndvTxnNum());
            familyDao.createOrUpdate(currentFamily);
        }
    }

    /**
     * Writes the given number into id_no with transaction stamps and numbers, then creates or
     * updates the row, so new and existing records share this path.
     */
    private void saveIdMgmt(id_mgmt id_mgmt, String idNoMasked){
        id_mgmt.setId_no(idNoMasked);
        id_mgmt.setTxn_sub_center(AppHelper.getSubcenter().getId());
        id_mgmt.setTxn_user_id(AppHelper.getCurrentUser().getId());
        id_mgmt.setTxn_time(new Date());

        TxnNumbers numbers = TxnManager.getInstance().nextTxnNumbers(idMgmtTable, 0, currentIndividual.getId());
        id_mgmt.setGlobal_txn_num(numbers.getGlobalTxnNum());
        id_mgmt.setIndv_txn_num(numbers.getIndvTxnNum());
        idMgmtDao.createOrUpdate(id_mgmt);
    }

    /**
     * List adapter over the static duplicatePhotos showing each match's photo or a gender icon,
     * its name and approximate age; tapping a name opens that individual. getItem returns the
     * position, not a row.
     */
    private static class DuplicateIndividualAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Holds a row's views so a recycled row skips the findViewById calls.
         */
        static class DuplicateItemViewHolder {
            CircleImageView photoView;
            TextView nameView;
            TextView ageView;
        }

        public DuplicateIndividualAdapter(Context applicationContext) {

            inflater = (LayoutInflater.from(applicationContext));
        }

        @Override
        public int getCount() {
            return duplicatePhotos.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final DuplicateItemViewHolder holder;
            if (view == null) {
                view = inflater.inflate(org.daldanex.ncd.anm.staging.R.layout.sample_delete, null);
                holder = new DuplicateItemViewHolder();
                holder.photoView = (CircleImageView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.lst_photo);
                holder.nameView = (TextView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.lst_name);
                holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.ageView = (TextView) view.findViewById(org.daldanex.ncd.anm.staging.R.id.lst_age);
                view.setTag(holder);
            } else {
                holder = (DuplicateItemViewHolder) view.getTag();
            }
            if (duplicatePhotos.get(i).getPhoto() != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(duplicatePhotos.get(i).getPhoto(), 0, duplicatePhotos.get(i).getPhoto().length);
                holder.photoView.setImageBitmap(bm);
            } else {
                // Without a photo, gender M or F picks its icon and any other code the third icon.
                if (duplicatePhotos.get(i).getIndividual_id().getGender_id().equalsIgnoreCase("M")) {
                    holder.photoView.setImageResource(org.daldanex.ncd.anm.staging.R.drawable.icon_male);
                } else {
                    if (duplicatePhotos.get(i).getIndividual_id().getGender_id().equalsIgnoreCase("F")) {
                        holder.photoView.setImageResource(org.daldanex.ncd.anm.staging.R.drawable.icon_female);
                    } else {
                        holder.photoView.setImageResource(org.daldanex.ncd.anm.staging.R.drawable.icon_transgender);
                    }
                }
            }
            holder.nameView.setText(duplicatePhotos.get(i).getIndividual_id().getName());
            holder.nameView.setOnClickListener(v -> openDuplicateIndividual(i,v));

            // Shows the stored approximate_age value, not an age computed from the DOB.
            holder.ageView.setText(String.valueOf(duplicatePhotos.get(i).getIndividual_id().getApproximate_age()));
            return view;
        }

        /**
         * Closes the duplicate dialog and navigates with the chosen individual's id under cphm_id,
         * the key onViewCreated reads to load a stored individual.
         */
        private static void openDuplicateIndividual(int i, View v){
            duplicateDialog.cancel();
            Bundle bundle = new Bundle();
            bundle.putString("cphm_id",duplicatePhotos.get(i).getIndividual_id().getId());
            MainActivity.getInstance2().navigateTo(55, bundle);
        }
    }

    /**
     * Searches for individuals in the family's village with a similar encoded name and the same
     * age in years, or with the typed id number; for a new individual with matches it lists them
     * in a dialog, otherwise it saves at once.
     */
    private void checkDuplicateIndividuals(){
        String nameSoundex = AppHelper.encodeString(nameField.getText().toString());
        String extIDValue ="";
        // Values containing X add no id clause; single quotes are doubled so the value stays
        // inside the SQL string literal, for example O'1 becomes O''1.
        if(idValueField.getText().toString() != null && !idValueField.getText().toString().isEmpty() && !idValueField.getText().toString().contains("X")) {
            extIDValue = " OR im.id_no = '"+idValueField.getText().toString().replace("'", "''")+"'";
        }

        duplicatePhotos = IndividualQueries.searchIndividualsBySoundex(nameSoundex, currentFamily.getVillage_id().getName(), DateUtils2.getAgeInYears(dateOfBirth),extIDValue);
        duplicateDialog = new Dialog(MainActivity.getInstance2(), android.R.style.Theme_Holo_Light_Dialog);
        // Edited individuals skip the dialog and save directly.
        if (duplicatePhotos!=null && duplicatePhotos.size()>0 && isNewIndividual){
            duplicateDialog.setContentView(org.daldanex.ncd.anm.staging.R.layout.all_list_asha);
            TextView title = (TextView) duplicateDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.tv_title);
            title.setText(MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.confirm_duplicate));
            Button cancelbtn = (Button) duplicateDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.btn_no_cancel);
            cancelbtn.setOnClickListener(v -> onDuplicateDialogCancel(v));
            ListView dupList = (ListView) duplicateDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.listIndividuals);
            DuplicateIndividualAdapter duplicateIndividualAdapter = new DuplicateIndividualAdapter(MainActivity.getInstance2());
                dupList.setAdapter(duplicateIndividualAdapter);
                RelativeLayout pageChanger = (RelativeLayout) duplicateDialog.findViewById(org.daldanex.ncd.anm.staging.R.id.individual_search_nextPage_viewgroup);
                // The shared list layout's paging controls are hidden here.
                pageChanger.setVisibility(View.GONE);
                duplicateDialog.show();
        } else {
            saveIndividual();
        }

    }

    /**
     * Closing the duplicate dialog with its cancel button goes on to save the entry.
     */
    private void onDuplicateDialogCancel(View view){
        duplicateDialog.cancel();
        saveIndividual();
    }

    /**
     * Loads off the main thread the registration numbers of one dump type in the current subcenter
     * that no id_mgmt row of the subcenter already uses, and feeds them to the autocomplete field.
     */
    private class DuplicateSearchTask extends AsyncTask<Integer, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Integer... params) {
            Cursor cursor = null;
            try {
                // The dump type and the dump's subcenter id are joined into the SQL text, the
                // id_mgmt subcenter id is bound, and distinct removes repeated numbers.
                String query = "select distinct(Registration_no) from id_data_dump r where r.type_id = "+
                        params[0]
                        +" and r.Registration_no not in (select i.id_no from id_mgmt i where i.id_no is not null and i.subcenter_id = ?)"
                        +" and r.subcenter_id = "+AppHelper.getSubcenter().getId();
                cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, new String[]{String.valueOf(AppHelper.getSubcenter().getId())});
                cursor.moveToFirst();
                // The count check stops an empty result from reading a row.
                while (cursor.getCount()>0 && !cursor.isAfterLast()){
                    duplicateRegistrationNos.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                new ErrorLogger.ErrorReport("Exception exception", new Exception(e.getMessage()));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With matches the autocomplete suggests numbers after three typed characters; with
            // none the search field and its label are disabled.
            if (duplicateRegistrationNos.size()>0){
                dumpSearchAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), org.daldanex.ncd.anm.staging.R.layout.spinner_textview, duplicateRegistrationNos);
                dumpSearchAdapter.setNotifyOnChange(true);
                dumpSearchAdapter.notifyDataSetChanged();
                dumpSearchField.setAdapter(dumpSearchAdapter);
                dumpSearchField.setThreshold(3);
                dumpLabel.setEnabled(true);
                dumpSearchField.setEnabled(true);
            } else {
                dumpSearchField.setEnabled(false);
                dumpLabel.setEnabled(false);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
            // A new list for each search so numbers from an earlier dump type are not mixed in;
            // this runs on the main thread before the background query.
            duplicateRegistrationNos = new ArrayList<>();
        }
    }

    /**
     * Clears the dump search, id value, gender and DOB, and restores the default dump label text.
     */
    private void resetIdFields(){
        dumpSearchField.setText("");
        dumpLabel.setText(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.id_from_dump_label));
        idValueField.setText("");
        genderGroup.clearCheck();
        dobField.setText("");
    }

    /**
     * Reserves per-table counts of transaction numbers before saving: one each for individual and
     * family, for ids two when new with a typed id, one when new without it or when an existing
     * individual has a typed id, and for photos one when new or newly captured. For example a new
     * individual with a typed id and no photo gives id count 2 and photo count 1.
     */
    private void saveTxnCounts() {
        LinkedHashMap<String, Integer> txnCountsMap = new LinkedHashMap<>();
        int iCount = isNewIndividual ? 1 : photoTaken ? 1 : 0;
        int idCount = !idValueField.getText().toString().isEmpty() ? isNewIndividual ? 2 : 1: isNewIndividual ? 1 : 0;
        txnCountsMap.put(individualTable, Integer.valueOf(1));
        txnCountsMap.put(familyTable, Integer.valueOf(1));
        if (idCount > 0)
            txnCountsMap.put(idMgmtTable, Integer.valueOf(idCount));
        if (iCount > 0)
            txnCountsMap.put(photographTable, Integer.valueOf(iCount));
        TxnManager.getInstance().updateTxnCounts(this.currentIndividual.getId(), txnCountsMap);
    }
}
