/*
 * Runs a family registration form: village, ASHA, head name, contact and household amenity
 * multi-selects with linked "other" text fields, plus a full-screen dialog to add or edit one
 * member at a time. onCreateView obtains the DAOs, calls bindViews to wire widgets and listeners,
 * then loads the family named by the "family_id" argument or starts a new family object. The add
 * button creates pending individual, id_mgmt and photograph objects and opens the dialog through
 * validateAndSave; the dialog's save button runs basic checks, a duplicate search, ID format
 * checks and validateAndSaveIndividual, which copies widget values into fields for saveIndividual
 * to write (saveFamily runs inside it first). Most state lives in instance fields shared across
 * these steps, so the order of calls matters. Every write stamps subcenter, user, time and the
 * global and per-individual transaction numbers before createOrUpdate.
 */
package app.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import adapter.IndividualDetailsAdapter;
import app.dialog.HomeDialogs;
import app.log.ResponseError;
import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.DebouncedClickListener;
import app.util.IndividualQueries;
import app.util.SessionUtils;
import app.util.Validator;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.IndividualDetails;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.daldanex.ncd.common.utils.MultiSelectionSpinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AshaFamilyFragment extends Fragment {

    private Spinner           ashaSpinner;
    private EditText contactInput;
    private EditText      headNameInput;
    private EditText familyIdInput;
    private Spinner    villageSpinner;
    private EditText numberIdInput;
    private EditText   subcentreInput;
    private EditText        hamletInput;
    private EditText      houseTypeOtherInput;
    private EditText     toiletOtherInput;
    private EditText       waterOtherInput;
    private EditText fuelOtherInput;
    private EditText electricityOtherInput;
    private EditText   vehicleOtherInput;
    private ListView        individualListView    = null;
    /**
     * Keyed by id_type; the new-member branch of saveIndividual puts the pending type-57 record
     * here, and nothing in this class reads it back.
     */
    HashMap<Integer, id_mgmt> idMgmtByType = new HashMap<>();
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private EditText phcNameInput;

    private String TAG = AshaFamilyFragment.class.getSimpleName();

    ArrayAdapter<CharSequence> houseTypeAdapter;
    ArrayAdapter<CharSequence> villageAdapter;
    ArrayAdapter<CharSequence> ashaAdapter;
    ArrayAdapter<CharSequence> residenceAdapter;
    ArrayAdapter<CharSequence> maritalAdapter;
    ArrayAdapter<CharSequence> insuranceAdapter;
    ArrayAdapter<CharSequence> idTypeAdapter;

    private RuntimeExceptionDao<subcenter_profile, Integer> profileDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao;
    private RuntimeExceptionDao<family, Integer> familyDao;
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    private IndividualDetailsAdapter individualDetailsAdapter = null;
    private MultiSelectionSpinner houseTypeSpinner;
    private MultiSelectionSpinner toiletSpinner;
    private MultiSelectionSpinner    waterSpinner;
    private MultiSelectionSpinner fuelSpinner;
    private MultiSelectionSpinner  electricitySpinner;
    private MultiSelectionSpinner vehicleSpinner;

    /**
     * Rows backing individualListView through individualDetailsAdapter; onCreateView clears it and
     * refills it from the database when an existing family has members.
     */
    ArrayList<IndividualDetails> individualList = new ArrayList<>();
    /**
     * After onCreateView loads a family this holds the last listed member's id; saveIndividual
     * overwrites it with the new member's id so validateAndSaveIndividual can reload that row.
     */
    private String individualId = "";
    /**
     * The family being edited: loaded in onCreateView, or created there with a fresh UUID, then
     * written by saveFamily.
     */
    private family         family;
    /**
     * Pending member: created on the first add-button click for a new entry, or set to the last
     * loaded member for an existing family (validateAndSave uses its id when finishing).
     */
    private individual     individual;
    /**
     * name through dateOfBirthValue hold the values validateAndSaveIndividual read from the
     * dialog, which saveIndividual then writes to the row.
     */
    private String    name                    = "";
    private String    idNumber                = "";
    private String    healthId                = "";
    private boolean   healthInsurance             = false;
    private String insuranceDetails     = "";
    private String maritalStatus           = "";
    private String residenceStatus         = "";
    private String         genderId                    = "";
    /**
     * Starts at -1; validateAndSaveIndividual sets 1 when only an age was typed and 0 when a date
     * of birth was given.
     */
    private int     approximateAge              = -1;
    private Date dateOfBirthValue        = null;
    /**
     * Date shown or picked in the dialog; onDobPicked and the age-only path update it, and pickDob
     * passes it to the picker as the start date.
     */
    private Date dateOfBirth;
    /**
     * JSON of the member's additional details; reused by saveIndividual, validateAndSaveIndividual
     * and confirmUnderAgeSave, so whichever ran last decides its content.
     */
    private JSONObject additionalDetails;
    private JSONObject villageProfileData;
    private byte[]    photoBytes;
    /**
     * True once fillFamilyFields has loaded stored values; the toggle handlers then keep the
     * loaded "other" text instead of clearing it. bindViews resets it to false.
     */
    private boolean   fieldsPopulated             = false;
    /**
     * True only while the finish button's handler is inside validateAndSave; it selects the finish
     * path over opening the member dialog.
     */
    private boolean   finishClicked               = false;
    private boolean   familyExists                = false;
    /**
     * Stays true until the first add click builds the pending member; later clicks reuse the same
     * objects.
     */
    private boolean   newIndividual               = true;
    private boolean   idChanged                   = false;
    private boolean   hasHead                     = false;
    private boolean   isHead                      = false;
    /**
     * At most one of panType, voterType, seccType, nprType and drivingType is true after
     * setIdTypeFlags or setIdTypeFields; saveIndividual turns the true flag into an id_type code.
     */
    private boolean   panType                     = false;
    private boolean   voterType                   = false;
    private boolean   seccType                    = false;
    private boolean   nprType                     = false;
    private boolean   unusedFlag                  = false;
    private boolean   drivingType                 = false;
    private boolean   anmEdited                   = false;
    private boolean   screenedUnderAge            = false;
    private List<subcenter_profile> profiles = null;
    /**
     * Static result list of the duplicate search in checkDuplicates, read by DuplicateListAdapter
     * for its rows and count.
     */
    private static List<photograph> photographs;
    private boolean   duplicateDismissed          = false;
    /**
     * Set on the first save in validateAndSaveIndividual and not cleared anywhere in this class,
     * so that method saves at most once per fragment instance.
     */
    private boolean   saving                      = false;
    /**
     * Index-aligned with the ASHA spinner entries built by the village listener; saveFamily reads
     * the id at the selected position.
     */
    final ArrayList<String> ashaIds   = new ArrayList<>();
    private JSONObject    profileData;
    /**
     * Built when the fragment object is created, so MainActivity.getInstance() must already exist
     * at that point; a duplicate row click cancels it.
     */
    final Dialog   duplicateDialog = new Dialog(MainActivity.getInstance());
    Button            cancelButton;
    private subcenter_profile currentProfile;
    /**
     * Number of the newest stored ID, recorded when the edit dialog loads; the save button
     * compares it to the typed number to set idChanged.
     */
    private String previousIdNo;

    private Button addIndividualButton;
    private Button finishButton;
    /**
     * Static handle returned by getInstance; set in onCreateView and onResume only when null, and
     * cleared in onPause.
     */
    private static AshaFamilyFragment instance;
    photograph photograph;
    Button saveButton;
    List<subcenter_profile> villageProfiles;
    List<subcenter_profile> updatedProfiles;
    /**
     * Pending generated-ID record built on the first add click and written in the new-member
     * branch of saveIndividual.
     */
    private id_mgmt idMgmt;

    /**
     * Yes-branch of the under-30 prompt. It records screenUnderAge in additionalDetails, which
     * validateAndSaveIndividual has just parsed from this same saved row, so other stored keys are
     * kept when the row is rewritten.
     */
    private void confirmUnderAgeSave(final individual individual, final Dialog dialog, DialogInterface dialogInterface, int which) {

        try {
            additionalDetails.put("screenUnderAge", true);
        }catch (JSONException e){
            new ResponseError("JSON Exception individual data save", e);
        }
        individual.setAdditional_details(additionalDetails.toString());
        individual.setLat_long(MainActivity.getInstance().getLocationString());
        individual.setSubcenter_id(AppHelper.getSubcenter());
        individual.setTxn_sub_center(AppHelper.getSubcenter().getId());
        individual.setTxn_user_id(AppHelper.getCurrentUser().getId());
        individual.setTxn_time(new Date());
        individual.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
        // The per-individual transaction number is derived from the table name, the row id, the
        // user, the subcenter and the two transaction DAOs; each write of a row in this class
        // fetches a new one this way.
        individual.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), individual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
        individualDao.createOrUpdate(individual);

        // Dismisses the prompt first, then opens screen 3 with the member's id as "cphm_id" and
        // closes the member dialog underneath.
        dialogInterface.dismiss();
        Bundle data = new Bundle();
        data.putString("cphm_id", individual.getId());
        MainActivity.getInstance().navigateTo(3, data);
        dialog.dismiss();

        return;
    }


    /**
     * No-branch of the under-30 prompt: nothing is written, so screenUnderAge stays unset and the
     * prompt appears again on the next save; it returns to screen 2 with the family id.
     */
    private void declineUnderAge(final Dialog dialog, DialogInterface dialogInterface, int which) {

        dialogInterface.dismiss();
        Bundle data = new Bundle();
        data.putString("family_id", family.getId());
        MainActivity.getInstance().navigateTo(2, data);
        dialog.dismiss();

        return;
    }

    /**
     * Loads the stored family into the form. fieldsPopulated is set first so the "other" toggle
     * handlers leave loaded text in place.
     */
    private void fillFamilyFields() {

        fieldsPopulated = true;
        String village = null;

        if (family.getVillage_id() != null) {
            village = family.getVillage_id().getName();
        }
        // ArrayAdapter.getPosition returns -1 when the stored village name is not among the
        // adapter's entries.
        if (village != null) {
            villageSpinner.setSelection(villageAdapter.getPosition(village));

        }
        headNameInput.setText(family.getHead_name());
        if (family.getAdditional_details() != null) {
            try {
                // Replaces the shared detailsJson; the village listener later reads its "ASHA" id
                // to preselect the ASHA spinner.
                detailsJson = new JSONObject(family.getAdditional_details());

                if (detailsJson.has("hOther")) {
                    houseTypeOtherInput.setText(detailsJson.optString("hOther"));
                }
                if (detailsJson.has("house")) {
                    String housetypesArray = detailsJson.optString("house");
                    // The stored value is a display string that saveFamily built from the key and
                    // label arrays; setSpinnerValues maps it back to checked items.
                    AppHelper.setSpinnerValues(MainActivity.getInstance(), housetypesArray, houseTypeSpinner, R.array.house_type_key, R.array.house_type);
                    // The matching "other" input is enabled when the stored string contains the
                    // localized "other" label; the same check repeats for toilet, water,
                    // electricity, vehicle and fuel below.
                    if (housetypesArray.contains(getString(R.string.other))) {
                        houseTypeOtherInput.setEnabled(true);
                    }
                }
                if (detailsJson.has("numberid")) {
                    numberIdInput.setText(detailsJson.optString("numberid"));
                }
                if (detailsJson.has("tOther")) {
                    toiletOtherInput.setText(detailsJson.optString("tOther"));
                }
                if (detailsJson.has("toilet")) {
                    String toiletArray = detailsJson.optString("toilet");
                    AppHelper.setSpinnerValues(MainActivity.getInstance(), toiletArray, toiletSpinner, R.array.toilet_type_key, R.array.toilet_type);
                    if (toiletArray.contains(getString(R.string.other))) {
                        toiletOtherInput.setEnabled(true);
                    }
                }
                if (detailsJson.has("wOther")) {
                    waterOtherInput.setText(detailsJson.optString("wOther"));
                }
                if (detailsJson.has("water")) {
                    String drinkingWaterArray = detailsJson.optString("water");
                    AppHelper.setSpinnerValues(MainActivity.getInstance(), drinkingWaterArray, waterSpinner, R.array.drinking_water_type_key, R.array.drinking_water_type);
                    if (drinkingWaterArray.contains(getString(R.string.other))) {
                        waterOtherInput.setEnabled(true);
                    }
                }
                if (detailsJson.has("eOther")) {
                    electricityOtherInput.setText(detailsJson.optString("eOther"));
                }
                if (detailsJson.has("electricity")) {
                    String avalabilityArray = detailsJson.optString("electricity");
                    AppHelper.setSpinnerValues(MainActivity.getInstance(), avalabilityArray, electricitySpinner, R.array.electricity_type_key, R.array.electricity_type);
                    if (avalabilityArray.contains(getString(R.string.other))) {
                        electricityOtherInput.setEnabled(true);
                    }
                }
                if (detailsJson.has("vOther")) {
                    vehicleOtherInput.setText(detailsJson.optString("vOther"));
                }
                if (detailsJson.has("vehicle")) {
                    String vehicleArray = detailsJson.optString("vehicle");
                    AppHelper.setSpinnerValues(MainActivity.getInstance(), vehicleArray, vehicleSpinner, R.array.vehicle_type_key, R.array.vehicle_type);
                    if (vehicleArray.contains(getString(R.string.other))) {
                        vehicleOtherInput.setEnabled(true);
                    }
                }
                if (detailsJson.has("fOther")) {
                    fuelOtherInput.setText(detailsJson.optString("fOther"));
                }
                if (detailsJson.has("fuel")) {
                    String typeFuelArray = detailsJson.optString("fuel");
                    AppHelper.setSpinnerValues(MainActivity.getInstance(), typeFuelArray, fuelSpinner, R.array.fuel_type_key, R.array.fuel_type);
                    if (typeFuelArray.contains(getString(R.string.other))) {
                        fuelOtherInput.setEnabled(true);
                    }
                }
                // A stored hamlet is shown read-only, so it cannot be edited once the family has
                // been saved with one.
                if (detailsJson.has("hamlet")) {
                    hamletInput.setText(detailsJson.optString("hamlet"));
                    hamletInput.setEnabled(false);
                }

            } catch (JSONException e) {
                new ResponseError("JSON Exception family", e);
            }

        }
        contactInput.setText(family.getContact_detail());

    }

    /**
     * Reacts to a change of ID type in the dialog. It clears the number, sets the type flags,
     * input type, length filter and hint for the position, then shows any stored number of that
     * type for the member. Example: position 2 sets voterType, a 16-character limit and type 52,
     * then queries id_mgmt for type 52 and individualId and shows the first row's id_no.
     */
    private void setIdTypeFields( int   position, final Spinner idType , final EditText id , final String individualId) {
        // id_type codes: 55 PAN, 52 voter ID, 54 driving licence, 53 SECC, 56 NPR
        int type = 0;
        // Clearing first means switching type drops whatever was typed; only a stored number of
        // the new type comes back.
        id.setText("");
        switch (position) {
            case 0:
                panType         = false;
                voterType       = false;
                drivingType     = false;
                seccType        = false;
                nprType         = false;
                id.setInputType(InputType.TYPE_CLASS_TEXT);
                id.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                id.setHint(getContext().getString(R.string.id_hint_text));
                break;
            case 1:
                panType = true;
                voterType = false;
                drivingType = false;
                seccType        = false;
                nprType         = false;
                type = 55;
                id.setInputType(InputType.TYPE_CLASS_TEXT);
                id.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                id.setHint(getContext().getString(R.string.pan_hint_text));
                break;
            case 2:
                panType         = false;
                voterType       = true;
                drivingType     = false;
                seccType        = false;
                nprType         = false;
                type            = 52;
                id.setInputType(InputType.TYPE_CLASS_TEXT);
                id.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                id.setHint(getContext().getString(R.string.voterid_hint_text));
                break;
            case 3:
                panType         = false;
                voterType       = false;
                drivingType     = true;
                seccType        = false;
                nprType         = false;
                type            = 54;
                id.setInputType(InputType.TYPE_CLASS_TEXT);
                id.setHint(getContext().getString(R.string.driving_hint_text));
                // Positions 3 to 5 use the alphanumeric filter instead of a LengthFilter, so no
                // length cap applies while typing; validateIdAndSave checks length on save.
                id.setFilters(new InputFilter[]{createAlphanumericFilter()});
                break;
            case 4:
                panType         = false;
                voterType       = false;
                drivingType     = false;
                seccType        = true;
                nprType         = false;
                type            = 53;
                id.setInputType(InputType.TYPE_CLASS_TEXT);
                id.setFilters(new InputFilter[]{createAlphanumericFilter()});
                id.setHint(getContext().getString(R.string.secc_hint_text));
                break;
            case 5:
                panType         = false;
                voterType       = false;
                drivingType     = false;
                seccType        = false;
                nprType         = true;
                type            = 56;
                id.setInputType(InputType.TYPE_CLASS_TEXT);
                id.setFilters(new InputFilter[]{createAlphanumericFilter()});
                id.setHint(getContext().getString(R.string.npr_hint_text));
                break;

        }
        // Position 0 leaves type at 0, so no lookup happens and the field stays empty.
        if (type > 0) {
            List<id_mgmt> idMgmts = null;
            try {
                // individualId comes from showIndividualDialog, which passes the empty string for
                // a new member, so stored numbers appear when editing.
                idMgmts = idMgmtDao.queryBuilder().where().eq("id_type", type).and().ne("id_type", 51).and().eq("individual_id", individualId).query();
            } catch (SQLException e1) {
                throw new RuntimeException(e1);
            }
            if (idMgmts != null && idMgmts.size() > 0) {
                id.setText(idMgmts.get(0).getId_no() != null ? idMgmts.get(0).getId_no() : "");
            }
        }

        // Re-enabling and focusing the field lets the user type the new number at once, including
        // after fillIndividualFields disabled it.
        id.setEnabled(true);
        id.setFocusable(true);
        id.setFocusableInTouchMode(true);
        id.requestFocus();
    }
    /**
     * Family additional details as JSON, keyed by short names such as "house", "hOther" and
     * "ASHA"; saveFamily rebuilds it and fillFamilyFields reads it.
     */
    private JSONObject detailsJson = new JSONObject();

    /**
     * Fills the edit dialog from a stored member. type is the id_type of the newest stored ID and
     * is mapped back to the spinner position, the inverse of setIdTypeFields. When anmEdited is
     * set, or a type-58 ID record exists, the identity fields are locked.
     */
    private void fillIndividualFields( individual individual, final String idNo, final EditText nameInput, final EditText aadhaarIdInput, final EditText healthId, final EditText ageInput, final CheckBox                                                                                                            approxAge, final Spinner                                                                                                                     healthInsurance, final RadioButton                                                                                                                     maleRadio, final RadioButton femaleRadio, final RadioButton otherRadio, final Spinner                                                                                                                     residenceStatus, final Spinner                                                                                                                     marital, final EditText dob, final RadioButton                                                                                                                     rbInsuranceYes, final RadioButton                                                                                                                     rbInsuranceNo, final int[]                                                                                                                     isHealthInsurance, final CheckBox                                                                                                                     isHead, int type ,final Spinner                                                                                                                     typeOfID ) {
        try {
            JSONObject jsonObject = new JSONObject(individual.getAdditional_details());
            // optBoolean yields false when the key is missing; the later has("anmEdited") check
            // sets the flag to true whenever the key is present, whatever its value.
            anmEdited = jsonObject.optBoolean("anmEdited");
        } catch (JSONException e) {
            new ResponseError("JSON Exception individual addition Data", e);
        }
        aadhaarIdInput.setText(idNo);

        // Example: type 54 selects position 3 (driving licence); any code not listed, including 60
        // or 0, selects position 0.
        switch (type){
            case 55 :
                typeOfID.setSelection(1);
                break;
            case 52 :
                typeOfID.setSelection(2);
                break;
            case 54:
                typeOfID.setSelection(3);
                break;
            case 53:
                typeOfID.setSelection(4);
                break;
            case 56 :
                typeOfID.setSelection(5);
                break;
            default:
                typeOfID.setSelection(0);
                break;

        }
        healthId.setText(individual.getHealth_id());
        /* Codes for Editing the Individual Details */

        dateOfBirth = individual.getDate_of_birth();
        // A date is shown only when approximate age is 0 or less, the value saved when an exact
        // date of birth was entered; the age field is always filled from the stored date.
        if (individual.getApproximate_age() <= 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            String dateStr = sdf.format(individual.getDate_of_birth());
            dob.setText(String.valueOf(dateStr));
        }
        ageInput.setText("" + DateUtils2.getAgeYears(dateOfBirth));
        if (!String.valueOf(individual.getName()).isEmpty()) {

            nameInput.setText(String.valueOf(individual.getName()));
        }

        // Gender codes are the single letters "M", "F" and "O" that validateAndSaveIndividual
        // writes; any other value leaves every radio unchecked.
        switch (individual.getGender_id()) {
            case "M":
                maleRadio.setChecked(true);
                break;
            case "F":
                femaleRadio.setChecked(true);
                break;
            case "O":
                otherRadio.setChecked(true);
                break;
        }
        if (individual.getMarital_status() != null && !individual.getMarital_status().isEmpty()) {
            // The stored key is turned into its label by finding its index in the key array and
            // reading the same index in the label array, then located in the adapter.
            int index = AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.maritalStatus_key, individual.getMarital_status());
            String ms = AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.maritalStatus, index);
            marital.setSelection(maritalAdapter.getPosition(ms));
        }

        // With no stored number the type spinner is reset to position 0 so type and number stay
        // consistent.
        if (idNo != null && idNo.length() > 0) {

            aadhaarIdInput.setText(idNo);

        }
        else {
            typeOfID.setSelection(0);
        }
        if (individual.getAdditional_details() != null) {
            try {
                JSONObject individualJson = new JSONObject(individual.getAdditional_details());
                if (individualJson.has("resStat")) {
                    int index = AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.individual_residence_key, individualJson.optString("resStat"));
                    String rs = AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.individual_residence, index);
                    residenceStatus.setSelection(residenceAdapter.getPosition(rs));
                }
                if (individualJson.has("anmEdited")) {
                    anmEdited = true;
                }
            } catch (JSONException e) {
                new ResponseError("JSON Exception individual addition Data", e);
            }
        }

        if (individual.getHealth_insurance()!= null && individual.getHealth_insurance()) {
            isHealthInsurance[0] = 1;
            rbInsuranceYes.setChecked(true);
            if (!String.valueOf(individual.getHealth_insurance_details()).isEmpty()) {
                // Here the key's index is used directly as the spinner position, unlike marital
                // status which goes through the adapter's label position.
                healthInsurance.setSelection(AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.individual_insurance_detail_key, individual.getHealth_insurance_details()));
                healthInsurance.setEnabled(true);
            }
        }
        else {
            isHealthInsurance[0] = 0;
            rbInsuranceNo.setChecked(true);
            healthInsurance.setSelection(0);
        }
        // Only a member already saved as head can see or change the head checkbox; for everyone
        // else it is disabled and unchecked.
        if (individual.isHead()) {
            isHead.setEnabled(true);
            isHead.setChecked(true);
        } else {
            isHead.setEnabled(false);
            isHead.setChecked(false);
        }

        // A member carrying the "anmEdited" key gets every identity and status widget disabled, so
        // its stored values are shown read-only.
        if (anmEdited) {
            nameInput.setEnabled(false);
            typeOfID.setEnabled(false);
            typeOfID.setClickable(false);
            aadhaarIdInput.setEnabled(false);
            dob.setEnabled(false);
            ageInput.setEnabled(false);
            maleRadio.setEnabled(false);
            femaleRadio.setEnabled(false);
            otherRadio.setEnabled(false);
            rbInsuranceYes.setEnabled(false);
            rbInsuranceNo.setEnabled(false);
            healthInsurance.setEnabled(false);
            marital.setEnabled(false);
            healthId.setEnabled(false);
            residenceStatus.setEnabled(false);
            approxAge.setEnabled(false);
        }
        List<id_mgmt> cbacIds;
        try {
            // Existence of any type-58 ID record for this member locks the ID type and number
            // fields.
            cbacIds = idMgmtDao.query(idMgmtDao.queryBuilder().orderBy("id_type", true).where().eq("individual_id", individual.getId()).and().ne("id_type", 51).and().eq("id_type", 58).prepare());
        } catch (SQLException e1) {
            throw new RuntimeException(e1);
        }
        if (cbacIds != null && cbacIds.size() > 0) {
            typeOfID.setClickable(false);
            typeOfID.setEnabled(false);
            aadhaarIdInput.setEnabled(false);
        }
   }

   /**
    * Sets the same flags as setIdTypeFields but touches no widgets; validateAndSaveIndividual
    * calls it with the spinner position at save time. Positions outside 0 to 5 leave the flags
    * unchanged.
    */
   private void setIdTypeFlags(int position) {
        switch (position) {
            case 0:
                panType         = false;
                voterType       = false;
                drivingType     = false;
                seccType        = false;
                nprType         = false;
                break;
            case 1:
                panType         = true;
                voterType       = false;
                drivingType     = false;
                seccType        = false;
                nprType         = false;
                break;
            case 2:
                panType         = false;
                voterType       = true;
                drivingType     = false;
                seccType        = false;
                nprType         = false;
                break;
            case 3:
                panType         = false;
                voterType       = false;
                drivingType     = true;
                seccType        = false;
                nprType         = false;
                break;
            case 4:
                panType         = false;
                voterType       = false;
                drivingType     = false;
                seccType        = true;
                nprType         = false;
                break;
            case 5:
                panType         = false;
                voterType       = false;
                drivingType     = false;
                seccType        = false;
                nprType         = true;
                break;
        }
    }

    /**
     * Shown when finish is pressed before any family row exists; yes goes home through
     * navigateHome, no just closes the prompt.
     */
    private void confirmExitHome() {
        AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.getInstance());
        bld.setTitle(MainActivity.getInstance().getResources().getString(R.string.are_you_sure));
        bld.setMessage(MainActivity.getInstance().getResources().getString(R.string.go_home_screen_from_ashaf1));
        bld.setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.yes), (dialogInterface, which) -> navigateHome(dialogInterface, which));
        bld.setNegativeButton(MainActivity.getInstance().getResources().getString(R.string.no), (dialogInterface, which) -> cancelDialog(dialogInterface, which));
        bld.create().show();
    }

    private static void cancelDialog(DialogInterface dialogInterface, int which) {

        dialogInterface.cancel();
        return;
    }

    /**
     * Screen 1 is opened with no arguments.
     */
    private static void navigateHome(DialogInterface dialogInterface, int which) {
        MainActivity.getInstance().navigateTo(1, null);
        return;
    }

    /**
     * Writes the member and its ID records. The update branch reloads the stored row by id and
     * overwrites it; the new branch writes the pending individual, id_mgmt and photograph objects
     * built on the first add click. Both call saveFamily before writing the member, so the
     * member's family reference points at a saved row.
     */
    private void saveIndividual( boolean   isUpdate, final String individualId) {
        if (isUpdate) {


            RuntimeExceptionDao<individual, Integer> individualDao = MainActivity.getInstance().getDatabaseHelper().getIndividualRuntimeExcetionDao();
            RuntimeExceptionDao<id_mgmt, Integer> idDao = MainActivity.getInstance().getDatabaseHelper().getIDRuntimeExcetionDao();
            id_mgmt idMgmt1 = new id_mgmt();


            List<individual> individuals = null;
            try {
                individuals = individualDao.queryBuilder().where().eq("id", individualId).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (individuals != null && individuals.size() > 0) {

                individual dbindividual = individuals.get(0);
                // Autofill data for this member is deleted before the row is overwritten.
                AppHelper.deleteAutofillData(dbindividual.getId());
                dbindividual.setName(name);
                dbindividual.setHealth_id(healthId);
                dbindividual.setApproximate_age(approximateAge);
                dbindividual.setDate_of_birth(dateOfBirthValue);
                dbindividual.setGender_id(genderId);
                dbindividual.setHealth_insurance(healthInsurance);
                dbindividual.setHealth_insurance_details(insuranceDetails);
                dbindividual.setMarital_status(maritalStatus);
                dbindividual.setTemp_user(true);
                dbindividual.setHead(isHead);
                dbindividual.setLat_long(MainActivity.getInstance().getLocationString());
                dbindividual.setSubcenter_id(AppHelper.getSubcenter());
                dbindividual.setTxn_sub_center(AppHelper.getSubcenter().getId());
                dbindividual.setTxn_user_id(AppHelper.getCurrentUser().getId());
                dbindividual.setTxn_time(new Date());
                dbindividual.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                dbindividual.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), dbindividual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
                try {

                    // Starting from the stored JSON keeps keys such as "anmEdited" and
                    // "screenUnderAge" while only "resStat" is replaced.
                    if (dbindividual.getAdditional_details() != null) {
                        additionalDetails = new JSONObject(dbindividual.getAdditional_details());
                    } else {
                        additionalDetails = new JSONObject();
                    }
                    additionalDetails.put("resStat", residenceStatus);

                } catch (JSONException e) {
                    new ResponseError("JSON Exception individual additional details", e);
                }
                dbindividual.setAdditional_details(additionalDetails.toString());
                saveFamily(dbindividual.getId());
                dbindividual.setFamily_id(family);
                individualDao.createOrUpdate(dbindividual);
                // An ID record is written only when a number was typed. Flags map to codes in
                // order PAN 55, voter 52, SECC 53, NPR 56, driving 54, and 60 when no flag is set;
                // e.g. voterType gives 52.
                if (idNumber != null && !idNumber.isEmpty()) {
                    int idType;
                    if (panType) {
                        idType = 55;
                    } else if (voterType) {
                        idType = 52;
                    } else if (seccType) {
                        idType = 53;
                    } else if (nprType) {
                        idType = 56;
                    } else if (drivingType) {
                        idType = 54;
                    } else {
                        idType = 60;
                    }

                    List<id_mgmt> idMgmts = null;
                    try {
                        idMgmts = idDao.queryBuilder().where().eq("id_type", idType).and().ne("id_type", 51).and().eq("individual_id", dbindividual.getId()).query();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }

                    // An existing record of the same type is reused, so each type keeps one row
                    // per member; otherwise a new record with a fresh UUID is created.
                    if (idMgmts != null && idMgmts.size() > 0) {
                        for (id_mgmt mgmt : idMgmts) {
                            if (mgmt.getId_type() == idType) {
                                idMgmt1 = mgmt;
                            }
                        }
                    } else {
                        idMgmt1 = new id_mgmt();
                        idMgmt1.setId(UUID.randomUUID().toString());
                        idMgmt1.setCreated_time(new Date());
                        idMgmt1.setCreated_user(MainActivity.getInstance2().getAppUserId());
                        idMgmt1.setIndividual_id(dbindividual);
                        idMgmt1.setId_type(idType);
                        idMgmt1.setLat_long(MainActivity.getInstance().getLocationString());
                        idMgmt1.setSubcenter_id(AppHelper.getSubcenter());

                    }
                    idMgmt1.setTxn_sub_center(AppHelper.getSubcenter().getId());
                    idMgmt1.setTxn_user_id(AppHelper.getCurrentUser().getId());
                    idMgmt1.setTxn_time(new Date());
                    idMgmt1.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                    idMgmt1.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(id_mgmt.class), dbindividual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
                    // The number is stored upper-cased, and idNumber itself is replaced by that
                    // upper-case form.
                    idMgmt1.setId_no((idNumber = idNumber.toUpperCase()).isEmpty() ? null : idNumber);
                    idDao.createOrUpdate(idMgmt1);

                }
            }
        } else {
            // New-member path: autofill data is cleared and the id is kept in this.individualId
            // for the reload in validateAndSaveIndividual.
            AppHelper.deleteAutofillData(individual.getId());
            this.individualId = individual.getId();

            individual.setName(name);
            individual.setHealth_id(healthId);
            individual.setApproximate_age(approximateAge);
            individual.setDate_of_birth(dateOfBirthValue);
            individual.setGender_id(genderId);
            individual.setHealth_insurance(healthInsurance);
            individual.setHealth_insurance_details(insuranceDetails);
            individual.setMarital_status(maritalStatus);
            individual.setTemp_user(true);
            individual.setHead(isHead);
            individual.setLat_long(MainActivity.getInstance().getLocationString());
            individual.setSubcenter_id(AppHelper.getSubcenter());
            individual.setTxn_sub_center(AppHelper.getSubcenter().getId());
            individual.setTxn_user_id(AppHelper.getCurrentUser().getId());
            individual.setTxn_time(new Date());
            individual.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            individual.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), individual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
            // A new member's additional details start as a fresh object holding only "resStat".
            additionalDetails = new JSONObject();
            try {
                additionalDetails.put("resStat", residenceStatus);
            } catch (JSONException e) {
                new ResponseError("JSON Exception individual data save", e);
            }
            individual.setAdditional_details(additionalDetails.toString());
            saveFamily(individual.getId());
            individual.setFamily_id(family);
            individualDao.createOrUpdate(individual);

            //Saving data for the Id_mgmt table
            idMgmt.setIndividual_id(individual);
            // The pending record from the add click (type 57, number from
            // SessionUtils.generateTxnId with the village name) is tied to the member and written
            // on every new-member save.
            idMgmt.setLat_long(MainActivity.getInstance().getLocationString());
            idMgmt.setSubcenter_id(AppHelper.getSubcenter());
            idMgmt.setTxn_sub_center(AppHelper.getSubcenter().getId());
            idMgmt.setTxn_user_id(AppHelper.getCurrentUser().getId());
            idMgmt.setTxn_time(new Date());
            idMgmt.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            idMgmt.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(id_mgmt.class), individual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
            idMgmtByType.put(idMgmt.getId_type(), idMgmt);
            idMgmtDao.createOrUpdate(idMgmt);

            // A second record is created for the typed number. Only PAN, voter and driving numbers
            // are added to search suggestions.
            if (idNumber != null && !idNumber.isEmpty()) {
                idMgmt = new id_mgmt();
                idMgmt.setId(UUID.randomUUID().toString());
                idMgmt.setCreated_time(new Date());
                idMgmt.setCreated_user(MainActivity.getInstance2().getAppUserId());

                if (panType) {
                    idMgmt.setId_type(55);
                    MainActivity.getInstance().refreshSearchSuggestions(idNumber, individual.getId());
                } else if (voterType) {
                    idMgmt.setId_type(52);
                    MainActivity.getInstance().refreshSearchSuggestions(idNumber, individual.getId());
                } else if (seccType) {
                    idMgmt.setId_type(53);
                } else if (nprType) {
                    idMgmt.setId_type(56);
                } else if (drivingType) {
                    idMgmt.setId_type(54);
                    MainActivity.getInstance().refreshSearchSuggestions(idNumber, individual.getId());
                }

                idMgmt.setId_no((idNumber = idNumber.toUpperCase()).isEmpty() ? null : idNumber);
                idMgmt.setIndividual_id(individual);
                idMgmt.setLat_long(MainActivity.getInstance().getLocationString());
                idMgmt.setSubcenter_id(AppHelper.getSubcenter());
                idMgmt.setTxn_sub_center(AppHelper.getSubcenter().getId());
                idMgmt.setTxn_user_id(AppHelper.getCurrentUser().getId());
                idMgmt.setTxn_time(new Date());
                idMgmt.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                idMgmt.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(id_mgmt.class), individual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
                idMgmtDao.createOrUpdate(idMgmt);
            }
            //Saving photograph details
            photograph.setPhoto(photoBytes);
            photograph.setIndividual_id(individual);
            photograph.setSubcenter_id(AppHelper.getSubcenter());
            photograph.setLat_long(MainActivity.getInstance().getLocationString());
            photograph.setTxn_sub_center(AppHelper.getSubcenter().getId());
            photograph.setTxn_user_id(AppHelper.getCurrentUser().getId());
            photograph.setTxn_time(new Date());
            photograph.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            photograph.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(photograph.class), individual.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
            photographDao.createOrUpdate(photograph);

            afterSave();
            // The name goes into the soundex index and search suggestions so later duplicate
            // searches and lookups can find this member.
            MainActivity.getInstance().syncSoundexEntry(individual.getId(), name, "");
            MainActivity.getInstance().refreshSearchSuggestions(name, individual.getId());

        }
    }

    /**
     * Writes the family from the form. The village comes from the selected spinner label,
     * detailsJson is rebuilt from current widgets, and a non-empty contact number is added to
     * search suggestions under individualId.
     */
    private void saveFamily( final String individualId) {

        family.setVillage_id(AppHelper.findVillageByName(String.valueOf(villageSpinner.getSelectedItem())));

        family.setHead_name(headNameInput.getText().toString());
        // Rebuilding from an empty object means a cleared field or empty selection removes its key
        // instead of keeping an old value.
        detailsJson = new JSONObject();
        try {

            if (!houseTypeOtherInput.getText().toString().isEmpty()) {
                detailsJson.put("hOther", houseTypeOtherInput.getText().toString());
            }
            if (!houseTypeSpinner.getSelectedItemsAsString().isEmpty()) {
                // Selected labels are converted through the key and label arrays before storing;
                // fillFamilyFields reverses this with setSpinnerValues.
                detailsJson.put("house", AppHelper.getDisplayValues(MainActivity.getInstance(), houseTypeSpinner.getSelectedItemsAsString(), R.array.house_type_key, R.array.house_type));
            }

            if (!toiletOtherInput.getText().toString().isEmpty()) {
                detailsJson.put("tOther", toiletOtherInput.getText().toString());
            }
            if (!toiletSpinner.getSelectedItemsAsString().isEmpty()) {
                detailsJson.put("toilet", AppHelper.getDisplayValues(MainActivity.getInstance(), toiletSpinner.getSelectedItemsAsString(), R.array.toilet_type_key, R.array.toilet_type));
            }

            if (!waterOtherInput.getText().toString().isEmpty()) {
                detailsJson.put("wOther", waterOtherInput.getText().toString());
            }
            if (!waterSpinner.getSelectedItemsAsString().isEmpty()) {
                detailsJson.put("water", AppHelper.getDisplayValues(MainActivity.getInstance(), waterSpinner.getSelectedItemsAsString(), R.array.drinking_water_type_key, R.array.drinking_water_type));
            }
            if (!electricityOtherInput.getText().toString().isEmpty()) {
                detailsJson.put("eOther", electricityOtherInput.getText().toString());
            }

            if (!electricitySpinner.getSelectedItemsAsString().isEmpty()) {
                detailsJson.put("electricity", AppHelper.getDisplayValues(MainActivity.getInstance(), electricitySpinner.getSelectedItemsAsString(), R.array.electricity_type_key, R.array.electricity_type));
            }
            if (!vehicleOtherInput.getText().toString().isEmpty()) {
                detailsJson.put("vOther", vehicleOtherInput.getText().toString());
            }
            if (!vehicleSpinner.getSelectedItemsAsString().isEmpty()) {
                detailsJson.put("vehicle", AppHelper.getDisplayValues(MainActivity.getInstance(), vehicleSpinner.getSelectedItemsAsString(), R.array.vehicle_type_key, R.array.vehicle_type));

            }
            if (!fuelOtherInput.getText().toString().isEmpty()) {
                detailsJson.put("fOther", fuelOtherInput.getText().toString());
            }
            if (!fuelSpinner.getSelectedItemsAsString().isEmpty()) {
                detailsJson.put("fuel", AppHelper.getDisplayValues(MainActivity.getInstance(), fuelSpinner.getSelectedItemsAsString(), R.array.fuel_type_key, R.array.fuel_type));
            }
            if (!hamletInput.getText().toString().isEmpty()) {
                detailsJson.put("hamlet", hamletInput.getText().toString());
            }
            if (!numberIdInput.getText().toString().isEmpty()) {
                detailsJson.put("numberid", numberIdInput.getText().toString());
            }
            // "secc" and "npr" copy the number-ID field when the last ID type chosen in the member
            // dialog was SECC or NPR.
            if (seccType) {
                detailsJson.put("secc", numberIdInput.getText().toString());
            }
            if (nprType) {
                detailsJson.put("npr", numberIdInput.getText().toString());
            }
            // Stores the ASHA id at the same index as the selected name, relying on ashaIds
            // staying aligned with the spinner adapter.
            if (ashaSpinner.getSelectedItem() != null && ashaSpinner.getSelectedItem().toString() != null && !ashaSpinner.getSelectedItem().toString().isEmpty()) {
                detailsJson.put("ASHA", ashaIds.get(ashaSpinner.getSelectedItemPosition()));
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception family", e);
        }
        family.setAdditional_details(detailsJson.toString());
        family.setContact_detail(contactInput.getText().toString());
        family.setLat_long(MainActivity.getInstance().getLocationString());
        family.setSubcenter_id(AppHelper.getSubcenter());
        family.setTxn_sub_center(AppHelper.getSubcenter().getId());
        family.setTxn_user_id(AppHelper.getCurrentUser().getId());
        family.setTxn_time(new Date());
        family.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
        // The family's per-individual transaction number is taken under the member id passed in,
        // which is the member being saved or, on finish, the current member.
        family.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(family.class), individualId, AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));
        familyDao.createOrUpdate(family);
        if (!contactInput.getText().toString().isEmpty()) {
            MainActivity.getInstance().refreshSearchSuggestions(contactInput.getText().toString(), individualId);
        }
        return;
    }

    /**
     * Shared handler of the add and finish buttons. With a village chosen, add opens the member
     * dialog for a new member with the head name; finish saves the family and shows the home
     * confirmation if the family row exists, else asks whether to leave.
     */
    private void validateAndSave() {

        String isValidVillage = validateVillage();
        if (isValidVillage != null && !isValidVillage.equals("")) {
            Toast.makeText(MainActivity.getInstance(), getResources().getString(R.string.error_common) + " " + isValidVillage + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!finishClicked) {

            showIndividualDialog(false, individualId, headNameInput.getText().toString(),"");
        } else {
            if (familyExists) {
                saveFamily(individual.getId());
                HomeDialogs.showHomeConfirmation();
            } else {
                confirmExitHome();
            }
        }
        return;
    }

    /**
     * Second-stage check and save after the ID format check. It validates village, name, gender,
     * age (at most 110 when approximate), age or date of birth, and the insurance scheme when
     * insurance is yes. It then copies widget values into fields, derives the date of birth, saves
     * once, reloads the row and may prompt for screening under 30.
     */
    private void validateAndSaveIndividual(final Dialog dialog, final EditText nameInput, final EditText adharId, final EditText healthId, final EditText ageInput, final CheckBox approxAge, final Spinner healthInsurance, final RadioButton maleRadio, final RadioButton femaleRadio, final RadioButton rbThirdGenderRadio, final RadioGroup                                                                                                   rgGenderRadioGroup, final Spinner                                                                                                    residenceStatus, final Spinner                                                                                                    marital, final EditText dob, final RadioButton                                                                                                    rbInsHealthInsuranceYes, final RadioButton                                                                                                    rbInsHealthInsuranceNo, final int[]                                                                                                    isHealthInsurance, final boolean[]                                                                                                    isSaveClicked, final boolean                                                                                                    isUpdate, final String individualId, final Spinner                                                                                                    typeOfId ) {
        boolean isSave = isSaveClicked[0];

        String isValidVillage = validateVillage();


        if (isValidVillage != null && !isValidVillage.equals("")) {
            Toast.makeText(MainActivity.getInstance(), getResources().getString(R.string.error_common) + " " + isValidVillage + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }
        // Whitespace-only names count as empty.
        if (nameInput.getText().toString().trim().length() <= 0) {
            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + getResources().getString(R.string.individualNameWithoutStar) + " " + getResources().getString(R.string.empty_common), Toast.LENGTH_SHORT).show();
            nameInput.setBackgroundResource(R.drawable.textfield_selector_error);
            nameInput.requestFocus();
            return;
        }
       if (!maleRadio.isChecked() && !femaleRadio.isChecked() && !rbThirdGenderRadio.isChecked()){
           rgGenderRadioGroup.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        if (approxAge.isChecked()) {
            if (ageInput.getText().toString() == null || ageInput.getText().toString().isEmpty()) {
                ageInput.requestFocus();
                ageInput.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            } else {
                int age = Integer.parseInt(ageInput.getText().toString());
                if (age > 110) {
                    ageInput.requestFocus();
                    ageInput.setBackgroundResource(R.drawable.textfield_selector_error);
                    Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.age_less_than_110),  Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
       // At least one of age or date of birth is required; when both are empty the date field is
       // flagged.
       if (ageInput.getText().toString().isEmpty() && (dob.getText() == null || dob.getText().toString().equals("") || dob.getText().toString().isEmpty())) {
            dob.requestFocus();
            dob.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        dob.setBackgroundResource(R.drawable.white);

        // Choosing insurance "yes" requires a scheme other than the position-0 entry.
        if (isHealthInsurance[0] == 1 && healthInsurance.getSelectedItemPosition() == 0) {
            healthInsurance.setBackgroundResource(R.drawable.textfield_selector_error);

            return;
        }

        name = nameInput.getText().toString();
        idNumber = adharId.getText().toString();
        int idTypePosition =typeOfId.getSelectedItemPosition();

        setIdTypeFlags(idTypePosition);
        this.healthId = healthId.getText().toString();
        // Position 0 of marital status means no choice and stores ""; other positions store the
        // key at that index.
        if (marital.getSelectedItemPosition() > 0) {
            maritalStatus = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.maritalStatus_key, marital.getSelectedItemPosition()));
        } else {
            maritalStatus = "";
        }
        this.healthInsurance = isHealthInsurance[0] == 1;
        // Insurance details and residence status are only overwritten when a real entry is chosen;
        // otherwise the field keeps its earlier value.
        if (healthInsurance.getSelectedItemPosition() > 0) {
            insuranceDetails = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.individual_insurance_detail_key, healthInsurance.getSelectedItemPosition()));
        }

        if (residenceStatus.getSelectedItemPosition() > 0) {
            this.residenceStatus = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.individual_residence_key, residenceStatus.getSelectedItemPosition()));
        }

        if (maleRadio.isChecked()) {
            genderId = "M";
        } else if (femaleRadio.isChecked()) {
            genderId = "F";
        }else if (rbThirdGenderRadio.isChecked()) {
           genderId = "O";
        }

        // Age text alone marks the age as approximate (1); a date of birth below overrides this
        // back to 0.
        if (ageInput.getText().toString().isEmpty()) {
            approximateAge = 0;
        } else {
            approximateAge = 1;
        }
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        // A typed date wins over the age. A parse failure is logged and leaves dateOfBirthValue as
        // it was.
        if (!dob.getText().toString().isEmpty()) {
            try {
                dateOfBirthValue = dateFormat.parse(dob.getText().toString());
            } catch (ParseException e) {
                new ResponseError("Date Parse Exception DOB", e);
            }
            approximateAge = 0;
        } else if (ageInput.getText().toString() != null && ageInput.getText().toString().length() > 0) {
            int calculated = Integer.parseInt(ageInput.getText().toString());
            int calcYear = Calendar.getInstance().get(Calendar.YEAR);
            calcYear = calcYear - calculated;
            dateOfBirth = new Date(calcYear - 1900, 0, 1);
            dateOfBirthValue = dateOfBirth;
        }

        if (!saving) {
            saving = true;
            String indID = individualId;
            saveIndividual(isUpdate, individualId);
            if (isSave) {
                // For a new member saveIndividual has just stored the generated id in
                // this.individualId, which is what must be reloaded.
                if (!isUpdate) {
                    indID = this.individualId;
                }
                individual dbindividual;
                try {
                    // The row is reloaded to read "screenUnderAge" from what was actually saved.
                    dbindividual = individualDao.queryBuilder().where().eq("id", indID).query().get(0);
                    try {
                        additionalDetails = new JSONObject(dbindividual.getAdditional_details());
                        if (additionalDetails.has("screenUnderAge")) {
                            screenedUnderAge = additionalDetails.optBoolean("screenUnderAge");
                        }
                    } catch (JSONException e) {
                        new ResponseError("JSON Exception individual additional details", e);
                    }
                } catch (SQLException e1) {
                    throw new RuntimeException(e1);
                }
                // Example: a date of birth giving age 25 with no stored flag shows the prompt; yes
                // runs confirmUnderAgeSave, no runs declineUnderAge. At 30 or older, or once
                // flagged, the app goes straight to screen 3 with "cphm_id".
                if (DateUtils2.getAgeYears(dateOfBirthValue) < 30 && !screenedUnderAge) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.getInstance());
                    bld.setTitle(MainActivity.getInstance().getString(R.string.screen_under_age)).setMessage(MainActivity.getInstance().getString(R.string.allow_common)).setCancelable(false).setPositiveButton(MainActivity.getInstance().getString(R.string.yes), (dialogInterface, which) -> confirmUnderAgeSave(dbindividual, dialog, dialogInterface, which)).setNegativeButton(MainActivity.getInstance().getString(R.string.no), (dialogInterface, which) -> declineUnderAge(dialog, dialogInterface, which));
                    bld.create().show();
                } else {
                    Bundle data = new Bundle();
                    data.putString("cphm_id", indID);
                    MainActivity.getInstance().navigateTo(3, data);
                    dialog.dismiss();
                }

            }
        }


    }

    /**
     * Position 0 of the village spinner counts as no village; the spinner is flagged and the
     * localized field label returned for the error toast, otherwise null.
     */
    private String validateVillage() {
        String errorField = null;
        if (villageSpinner.getSelectedItemPosition() == 0) {
            villageSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            errorField = getResources().getString(R.string.villageName);
        }

        return errorField;
    }

    /**
     * Finds and fills the form widgets, sets multi-select items with their "other" toggles, loads
     * village profiles, builds adapters and attaches the village, text and button listeners. It
     * reads profileDao, so the DAOs must be set before this runs.
     */
    private void bindViews(View rootView) {
        screenedUnderAge = false;
        ashaSpinner = rootView.findViewById(R.id.asha_f1_name);
        villageSpinner = rootView.findViewById(R.id.asha_f1_village_name);
        subcentreInput = rootView.findViewById(R.id.asha_f1_subcentre_name);
        String subcentreName = AppHelper.getSubcenter().getName();
        if (subcentreName != null) {
            subcentreInput.setText(subcentreName);
            subcentreInput.setEnabled(false);
        }
        hamletInput = rootView.findViewById(R.id.asha_f1_hamlet_name);
        familyIdInput = rootView.findViewById(R.id.asha_fi_family_id);
        // The family ID field shows a fixed "not allotted" text; the real family id is never
        // displayed here.
        familyIdInput.setText(getResources().getString(R.string.asha_family_id_notAlloted));
        phcNameInput = rootView.findViewById(R.id.asha_f1_phc_name);
        String phcName = AppHelper.getSubcenter().getPhc_id().getName();
        phcNameInput.setText(phcName);
        numberIdInput = rootView.findViewById(R.id.asha_f1_number_id);
        headNameInput = rootView.findViewById(R.id.asha_f1_name_head);
        contactInput = rootView.findViewById(R.id.asha_f1_contact_num);
        houseTypeSpinner = rootView.findViewById(R.id.asha_f1_spinner_type_house);
        toiletSpinner = rootView.findViewById(R.id.asha_f1_avail_toilet);
        waterSpinner = rootView.findViewById(R.id.asha_f1_source_drinking_water);
        electricitySpinner = rootView.findViewById(R.id.asha_f1_avail_electricity);
        vehicleSpinner = rootView.findViewById(R.id.asha_f1_vehicle);
        fuelSpinner = rootView.findViewById(R.id.asha_f1_typeof_fuel);

        addIndividualButton = rootView.findViewById(R.id.btn_addindividual);
        finishButton = rootView.findViewById(R.id.btn_finish);

        individualListView = rootView.findViewById(R.id.individual_listview);
        // individualId is still "" on first creation, since onCreateView loads members only after
        // this call.
        individualDetailsAdapter = new IndividualDetailsAdapter(MainActivity.getInstance(), individualList, individualId);
        AppHelper.setListViewHeight(individualListView, individualDetailsAdapter);

        houseTypeOtherInput = rootView.findViewById(R.id.editText_houseTypeOther);
        toiletOtherInput = rootView.findViewById(R.id.editText_toiletAvailabilityOther);
        waterOtherInput = rootView.findViewById(R.id.editText_drinkingWaterOther);
        electricityOtherInput = rootView.findViewById(R.id.editText_electricityAvailibilityOther);
        vehicleOtherInput = rootView.findViewById(R.id.editText_vehicleTypeOther);
        fuelOtherInput = rootView.findViewById(R.id.editText_fuelTypeOther);
        String[] houseType = getResources().getStringArray(R.array.house_type);
        houseTypeSpinner.setItems(houseType, false);
        houseTypeSpinner.setOnClickMultiSelectListener(v -> toggleHouseOther(v));

        String[] toilet = getResources().getStringArray(R.array.toilet_type);
        toiletSpinner.setItems(toilet, false);
        toiletSpinner.setOnClickMultiSelectListener(v -> toggleToiletOther(v));

        String[] drinkingWater = getResources().getStringArray(R.array.drinking_water_type);
        waterSpinner.setItems(drinkingWater, false);
        waterSpinner.setOnClickMultiSelectListener(v -> toggleWaterOther(v));

        String[] electricity = getResources().getStringArray(R.array.electricity_type);
        electricitySpinner.setItems(electricity, false);
        electricitySpinner.setOnClickMultiSelectListener(v -> toggleElectricityOther(v));

        String[] vehicle = getResources().getStringArray(R.array.vehicle_type);
        vehicleSpinner.setItems(vehicle, false);
        vehicleSpinner.setOnClickMultiSelectListener(v -> toggleVehicleOther(v));

        String[] fuel = getResources().getStringArray(R.array.fuel_type);
        fuelSpinner.setItems(fuel, false);
        fuelSpinner.setOnClickMultiSelectListener(v -> toggleFuelOther(v));


        fieldsPopulated = false;
        try {
             // Profiles of type_of_update 2 are kept as they are; type 3 profiles are appended
             // only when they carry data, so the village listener searches both.
             villageProfiles = profileDao.queryBuilder().where().eq("type_of_update", 2).query();
            updatedProfiles = profileDao.queryBuilder().where().eq("type_of_update", 3).query();
            for (int i = 0; i < updatedProfiles.size(); i++) {
                currentProfile = updatedProfiles.get(i);
                if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                    // Parsing here only checks the data; a JSONException ends the loop and is
                    // logged, so later profiles are not appended.
                    profileData = new JSONObject(updatedProfiles.get(i).getData());
                    villageProfiles.add(updatedProfiles.get(i));
                } else {
                    profileData = new JSONObject();
                }
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception subcenter_profile Data", e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }


        String[] villages = AppHelper.getVillageNames(true);

        villageAdapter = new ArrayAdapter<>(MainActivity.getInstance(), R.layout.spinner_textview, villages);
        villageSpinner.setAdapter(villageAdapter);

        residenceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance(), R.array.individual_residence, R.layout.spinner_textview);
        maritalAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance(), R.array.maritalStatus, R.layout.spinner_textview);
        final ArrayList<String> ashaNames = new ArrayList<>();
        // On each village choice the ASHA spinner is rebuilt from profiles whose village name
        // matches the selection, ignoring case. Entries without a name are skipped for both lists
        // so names and ashaIds stay index-aligned.
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (villageSpinner.getSelectedItemPosition() != 0) {
                    if (villageProfiles != null && villageProfiles.size() > 0) {
                        // ashaIds is cleared before the scan while ashaNames is cleared after its
                        // adapter is set, so both start empty on the next selection.
                        ashaIds.clear();

                        for (int i = 0; i < villageProfiles.size(); i++) {
                            currentProfile = villageProfiles.get(i);
                            if (currentProfile.getData() != null && !currentProfile.getData().isEmpty() && currentProfile.getVillage_id() != null) {
                                try {
                                    villageProfileData = new JSONObject(currentProfile.getData());
                                    if (currentProfile.getVillage_id().getName().equalsIgnoreCase(villageSpinner.getSelectedItem().toString())) {
                                        // A profile without an "ASHA" array throws here and is
                                        // skipped with a logged error.
                                        JSONArray ashas = villageProfileData.getJSONArray("ASHA");
                                        for (int k = 0; k < ashas.length(); k++) {
                                            JSONObject ashaObj = ashas.getJSONObject(k);
                                            String ashaName = ashaObj.optString("NAME");
                                            if (!ashaName.isEmpty()) {
                                                ashaNames.add(ashaName);
                                                ashaIds.add(ashaObj.optString("ID"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    new ResponseError("JSON Exception subcenter_profile", e);
                                }
                            }
                        }
                        if (ashaNames != null) {
                            String[] ashas = ashaNames.toArray(new String[ashaNames.size()]);
                            ashaAdapter = new ArrayAdapter<>(MainActivity.getInstance(), R.layout.spinner_textview, ashas);

                            ashaSpinner.setAdapter(ashaAdapter);
                            if (detailsJson.has("ASHA")) {
                                // A stored ASHA id not found among this village's entries gives
                                // indexOf −1.
                                ashaSpinner.setSelection(ashaIds.indexOf(detailsJson.optString("ASHA")));
                            } else {
                                ashaSpinner.setSelection(0);
                            }
                            ashaNames.clear();
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                villageSpinner.setBackgroundResource(R.drawable.drop_down_selector);
            }
        });

        headNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing any of these fields resets its background, clearing a red error state
                // from validation.
                headNameInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        contactInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The mobile number is validated on every change, not only on save.
                Validator.validateMobileField(contactInput, MainActivity.getInstance());
            }

            @Override
            public void afterTextChanged(Editable s) {
                contactInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        houseTypeOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                houseTypeOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        toiletOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                toiletOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        waterOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                waterOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        electricityOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                electricityOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        vehicleOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                vehicleOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        fuelOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                fuelOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        // Add-member button. Without a village it only shows an error. On the first valid click it
        // builds the pending member with a UUID, an id_mgmt record of type 57 whose number comes
        // from generateTxnId with the village name, and a photograph record (number 1, type 1),
        // then continues in validateAndSave.
        addIndividualButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                String isValidVillage = validateVillage();
                if (isValidVillage != null && !isValidVillage.equals("")) {
                    Toast.makeText(MainActivity.getInstance(), getResources().getString(R.string.error_common) + " " + isValidVillage + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (newIndividual == true && validateVillage() == null) {
                    newIndividual = false;
                    individual = new individual();
                    individual.setId(UUID.randomUUID().toString());
                    individual.setCreated_time(new Date());
                    individual.setCreated_user(MainActivity.getInstance2().getAppUserId());

                    idMgmt = new id_mgmt();
                    idMgmt.setId(UUID.randomUUID().toString());
                    idMgmt.setCreated_user(AppHelper.getCurrentUser().getId());
                    idMgmt.setCreated_time(new Date());
                    idMgmt.setId_type(57);
                    idMgmt.setId_no(SessionUtils.generateTxnId(villageSpinner.getSelectedItem().toString()));

                    photograph = new photograph();
                    photograph.setId(UUID.randomUUID().toString());
                    photograph.setCreated_user(AppHelper.getCurrentUser().getId());
                    photograph.setCreated_time(new Date());
                    photograph.setPhoto_number(1);
                    photograph.setType(1);

                }
                validateAndSave();
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
                return;
            }
        });
        finishButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The flag is raised only around the synchronous validateAndSave call, so the
                // finish path is chosen for this click alone.
                finishClicked = true;
                validateAndSave();
                finishClicked = false;
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
                return;
            }
        });

    }

    /**
     * Gaining focus in the age field clears the date of birth, so the two are not both filled from
     * different sources.
     */
    private static void clearOnFocus(EditText dob, View view, boolean hasFocus) {
        if (hasFocus) {
            dob.setText("");
        }
    }

    private static void clearText(EditText dob, View view) {

        dob.setText("");

    }

    /**
     * Typing an age clears the date and removes any error background on the age field.
     */
    private static void resetDobFields(EditText ageInput, EditText dob, View v) {
        ageInput.setBackgroundResource(R.drawable.textfield_selector);
        dob.setText("");
    }

    /**
     * The one-element array is the mutable insurance flag shared with the dialog's lambdas; "no"
     * also disables the scheme spinner and resets it to position 0.
     */
    private static void disableInsurance(int[] isHealthInsurance, Spinner healthInsurance, View v) {
        isHealthInsurance[0] = 0;
        healthInsurance.setEnabled(false);
        healthInsurance.setSelection(0);
    }

    private static void enableInsurance(Spinner healthInsurance, int[] isHealthInsurance, View v) {
        healthInsurance.setEnabled(true);
        isHealthInsurance[0] = 1;
    }

    /**
     * Picker callback: an age above 110 clears the chosen date and shows a toast, otherwise the
     * age field shows the computed years.
     */
    private void onDobPicked(EditText dob, EditText ageInput, Date date) {
        dateOfBirth = date;
        if (DateUtils2.getAgeYears(date) > 110) {
            dob.setText("");
            Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT);
            toast.show();
            new ToastTimer(this, 2000L, 1000L, toast).start();
        } else if (dateOfBirth != null) {
            ageInput.setText(String.format("%d", DateUtils2.getAgeYears(dateOfBirth)));
        }
    }

    /**
     * The listener is registered before the picker opens, and the age is cleared so the picked
     * date becomes the only entry.
     */
    private void pickDob(EditText dob, EditText ageInput, View v) {
        DateUtils2.setPickedDateListener(date -> onDobPicked(dob, ageInput, date));
        DateUtils2.showDatePickerDialog(MainActivity.getInstance(), true, dob, dateOfBirth, null, null);
        ageInput.setText("");

    }

    /**
     * Age input filter: the existing text and the new characters are joined and parsed; a value in
     * range 0 to 110 keeps the edit (null), anything else is rejected (""). Example: "10" then "5"
     * gives 105 and is kept, "11" then "1" gives 111 and is dropped, and a letter fails to parse
     * and is dropped.
     */
    private static CharSequence filterAge(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        try {

            String input = dest.toString() + source.toString();
            int age = Integer.parseInt(input);
            if (Validator.isInRange(0, 110, age)) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            new ResponseError("NumberFormat Exception", nfe);
        }
        return "";
    }

    /**
     * Enables the house "other" field when the selected-items string contains the "other" label,
     * clearing it unless stored values were loaded; otherwise disables and clears it. The toilet,
     * water, electricity, vehicle and fuel handlers below work the same way.
     */
    private void toggleHouseOther(View v) {

        if (houseTypeSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            houseTypeOtherInput.requestFocus();
            houseTypeOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black));
            houseTypeOtherInput.setEnabled(true);
            houseTypeOtherInput.setHint(R.string.specify_other);
            if (!fieldsPopulated)
                houseTypeOtherInput.setText("");
            houseTypeOtherInput.setFocusable(true);

        } else {
            houseTypeOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
            houseTypeOtherInput.setEnabled(false);
            houseTypeOtherInput.setHint(R.string.if_other_specify);
            houseTypeOtherInput.setText("");

        }


    }

    /**
     * Same rule as toggleHouseOther, for the toilet selection and its "other" field.
     */
    private void toggleToiletOther(View v) {

        if (toiletSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            toiletOtherInput.requestFocus();
            toiletOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black));
            toiletOtherInput.setEnabled(true);
            toiletOtherInput.setHint(R.string.specify_other);
            if (!fieldsPopulated)
                toiletOtherInput.setText("");
            toiletOtherInput.setFocusable(true);

        } else {
            toiletOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
            toiletOtherInput.setEnabled(false);
            toiletOtherInput.setHint(R.string.if_other_specify);
            toiletOtherInput.setText("");

        }


    }

    /**
     * Same rule as toggleHouseOther, for the drinking-water selection.
     */
    private void toggleWaterOther(View v) {

        if (waterSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            waterOtherInput.requestFocus();
            waterOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black));
            waterOtherInput.setEnabled(true);
            waterOtherInput.setHint(R.string.specify_other);
            if (!fieldsPopulated)
                waterOtherInput.setText("");
            waterOtherInput.setFocusable(true);

        } else {
            waterOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
            waterOtherInput.setEnabled(false);
            waterOtherInput.setHint(R.string.if_other_specify);
            waterOtherInput.setText("");

        }


    }

    /**
     * Same rule as toggleHouseOther, for the electricity selection.
     */
    private void toggleElectricityOther(View v) {

        if (electricitySpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            electricityOtherInput.requestFocus();
            electricityOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black));
            electricityOtherInput.setEnabled(true);
            electricityOtherInput.setHint(R.string.specify_other);
            if (!fieldsPopulated)
                electricityOtherInput.setText("");
            electricityOtherInput.setFocusable(true);

        } else {
            electricityOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
            electricityOtherInput.setEnabled(false);
            electricityOtherInput.setHint(R.string.if_other_specify);
            electricityOtherInput.setText("");

        }


    }

    /**
     * Same rule as toggleHouseOther, for the vehicle selection.
     */
    private void toggleVehicleOther(View v) {

        if (vehicleSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            vehicleOtherInput.requestFocus();
            vehicleOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black));
            vehicleOtherInput.setEnabled(true);
            vehicleOtherInput.setHint(R.string.specify_other);
            if (!fieldsPopulated)
                vehicleOtherInput.setText("");
            vehicleOtherInput.setFocusable(true);

        } else {
            vehicleOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
            vehicleOtherInput.setEnabled(false);
            vehicleOtherInput.setHint(R.string.if_other_specify);
            vehicleOtherInput.setText("");

        }


    }

    /**
     * Same rule as toggleHouseOther, for the fuel selection.
     */
    private void toggleFuelOther(View v) {

        if (fuelSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            fuelOtherInput.requestFocus();
            fuelOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black));
            fuelOtherInput.setEnabled(true);
            fuelOtherInput.setHint(R.string.specify_other);
            if (!fieldsPopulated)
                fuelOtherInput.setText("");
            fuelOtherInput.setFocusable(true);

        } else {
            fuelOtherInput.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
            fuelOtherInput.setEnabled(false);
            fuelOtherInput.setHint(R.string.if_other_specify);
            fuelOtherInput.setText("");

        }


    }

    /**
     * Creates the form, gets the DAOs, binds the views, then either loads the family from the
     * "family_id" argument or starts a new family with a fresh UUID. A missing bundle, missing key
     * or unknown id all start a new family.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.asha_form1, container, false);
        individualList.clear();
        if(instance==null) {
            instance = this;
        }
        profileDao = MainActivity.getInstance().getDatabaseHelper().getANMProfileRuntimeExcetionDao();
        familyDao = MainActivity.getInstance().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        individualDao = MainActivity.getInstance().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        idMgmtDao = MainActivity.getInstance().getDatabaseHelper().getIDRuntimeExcetionDao();
        photographDao = MainActivity.getInstance().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        bindViews(rootView);
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.containsKey("family_id")) {
                try {
                    List<family> families = familyDao.queryBuilder().where().eq("id", bundle.getString("family_id")).query();
                    if (families != null && families.size() > 0) {
                        familyExists = true;
                        family = families.get(0);
                        if(family.getAdditional_details()!=null) {
                            detailsJson = new JSONObject(family.getAdditional_details());
                        }
                        // Only members with ind_state 0 or NULL are listed, oldest birth date
                        // first; the form fields are filled only when at least one such member
                        // exists.
                        List<individual> individuals = individualDao.queryBuilder().orderBy("date_of_birth", true).where().eq("family_id", family.getId()).and().raw("(ind_state = 0 OR ind_state is NULL)").query();
                        if (individuals != null && individuals.size() > 0) {
                           fillFamilyFields();
                            String rs = "";
                            for (individual thisindividual : individuals) {
                                individualId = thisindividual.getId();
                                // The same row is reloaded into the individual field, so after the
                                // loop individual and individualId refer to the last listed
                                // member.
                                individual = individualDao.queryForEq("id", individualId).get(0);
                                // Only these id types are shown, and the newest row is used.
                                List<id_mgmt> mgmt = idMgmtDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", thisindividual.getId()).and().in("id_type", 52, 53, 54, 55, 56, 60).query();
                                String idNo = "";
                                if (mgmt != null && mgmt.size() > 0 && mgmt.get(0).getId_no() != null && mgmt.get(0).getId_no().length() > 0) {
                                    idNo = mgmt.get(0).getId_no();
                                }
                                Date dob = thisindividual.getDate_of_birth();
                                String age = "";
                                // An approximate age of 0 means an exact date was stored, so the
                                // row shows the date and no age; otherwise it shows the computed
                                // age and no date.
                                if (String.valueOf(thisindividual.getApproximate_age()).equalsIgnoreCase(("0"))) {
                                     age = "";
                                } else {
                                     age = "" + DateUtils2.getAgeYears(dob);
                                     dob = null;
                                }
                                if (individual.getAdditional_details() != null) {
                                    additionalDetails = new JSONObject(individual.getAdditional_details());
                                    if (additionalDetails.has("resStat")) {
                                        int index = AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.individual_residence_key, additionalDetails.optString("resStat"));
                                        rs = AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.individual_residence, index);
                                    }
                                    if (additionalDetails.has("anmEdited")) {
                                        anmEdited = true;
                                    }
                                }
                                // Any listed head sets hasHead, which disables the head checkbox
                                // for new members in the dialog.
                                if (thisindividual.isHead()) {
                                    hasHead = true;
                                }
                                individualList.add(new IndividualDetails("CBAC", thisindividual.getName(), idNo, thisindividual.getHealth_id(), thisindividual.getGender_id(), dob, age, thisindividual.getMarital_status(), thisindividual.getHealth_insurance_details(), rs, individualId));
                                // The adapter and list height are refreshed after each member is
                                // added so the list grows inside the form.
                                AppHelper.setListViewHeight(individualListView, individualDetailsAdapter);
                                individualListView.setAdapter(individualDetailsAdapter);
                                individualDetailsAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        familyExists = false;
                        family = new family();
                        family.setId(UUID.randomUUID().toString());
                        family.setCreated_time(new Date());
                        family.setCreated_user(MainActivity.getInstance2().getAppUserId());

                    }

                } catch (SQLException e1) {
                    throw new RuntimeException(e1);
                }catch (JSONException e){
                    new ResponseError("JSON Exception family Data", e);
                }

            } else {
                familyExists = false;
                family = new family();
                family.setId(UUID.randomUUID().toString());
                family.setCreated_time(new Date());
                family.setCreated_user(MainActivity.getInstance2().getAppUserId());

            }
        } else {
            familyExists = false;
            family = new family();
            family.setId(UUID.randomUUID().toString());
            family.setCreated_time(new Date());
            family.setCreated_user(MainActivity.getInstance2().getAppUserId());

        }


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused getInstance returns null; onResume restores the handle only if nothing else
        // took it.
        instance = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(instance==null) {
            instance = this;
        }

    }

    public static AshaFamilyFragment getInstance() {
        return instance;
    }

    /**
     * Builds the full-screen member dialog, which cannot be dismissed by back. For an update it
     * loads the stored member and the newest of its ID records into the widgets; for a new member
     * in a family not yet saved it prefills the name with the head name. Save runs the checks, the
     * duplicate search and the save chain, while cancel just dismisses.
     */
    public void showIndividualDialog( boolean     isAlreadyAdded, String individualId, final String headName , final String extraInfo) {
        final boolean isUpdate = isAlreadyAdded ? true : false;
        final String individualId1 = isAlreadyAdded == false ? "" : individualId;
        final boolean[] isFirstTime = {false};
        final boolean[] isClicked = {false};
        SessionUtils.hideKeyboard();
        Dialog dialog = new Dialog(MainActivity.getInstance(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.asha_indiv_dialog);
        dialog.setCancelable(false);
        TextView tvVersionNo = dialog.findViewById(R.id.textViewVersionNumber);
        TextView tv = dialog.findViewById(R.id.indiv_edit);
        tv.setVisibility(View.GONE);
        tvVersionNo.setText(String.format("v%s", "3.5"));
        final EditText individual_name = dialog.findViewById(R.id.indv_name);
        final EditText aadhar_id = dialog.findViewById(R.id.indv_adharID);
        final EditText healthID = dialog.findViewById(R.id.indiv_healthID);
        final EditText individualAge = dialog.findViewById(R.id.indiv_age);
        final CheckBox isApproxAge = dialog.findViewById(R.id.approx_age_checkbox);
        final CheckBox isHead = dialog.findViewById(R.id.indiv_headoffamly);
        final Spinner healthInsurance = dialog.findViewById(R.id.indiv_detailsofscheme);
        final Spinner typeOfID = dialog.findViewById(R.id.spinner_typeof_id);
        healthInsurance.setEnabled(false);
        healthInsurance.setAdapter(insuranceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance(), R.array.individual_insurance_detail, R.layout.spinner_textview));
        healthInsurance.setDropDownVerticalOffset(-60);
        final RadioGroup rgGender = dialog.findViewById(R.id.indiv_sex_group);
        final RadioButton rbMale = dialog.findViewById(R.id.indiv_sex_male);
        final RadioButton rbFemale = dialog.findViewById(R.id.indiv_sex_female);
        final RadioButton rbThirdGender = dialog.findViewById(R.id.indiv_sex_other);
        final Spinner residenceStatus = dialog.findViewById(R.id.indiv_residence);
        residenceStatus.setDropDownVerticalOffset(-40);
        residenceStatus.setAdapter(residenceAdapter);
        final Spinner marital = dialog.findViewById(R.id.indiv_maritalstatus);
        marital.setDropDownVerticalOffset(-40);
        marital.setAdapter(maritalAdapter);
        final EditText dob = dialog.findViewById(R.id.indiv_dob);
        final RadioButton rbInsuranceYes = dialog.findViewById(R.id.rb_healthinsurance_yes);
        final RadioButton rbInsuranceNo = dialog.findViewById(R.id.rb_healthinsurance_no);
        rbInsuranceNo.setChecked(true);
        TextView dropDownMaritals = dialog.findViewById(R.id.ind_spnr_dd_marital);
        TextView dropDownResidence = dialog.findViewById(R.id.ind_spnr_dd_residence);
        TextView dropDownInsurance = dialog.findViewById(R.id.ind_spnr_dd_insurance);
        // The date field is not focusable, so it can only be set through the picker opened by its
        // click listener.
        dob.setFocusable(false);
        typeOfID.setAdapter(idTypeAdapter =  ArrayAdapter.createFromResource(MainActivity.getInstance(), R.array.id_types, R.layout.spinner_textview));

        typeOfID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner fires onItemSelected once on initial layout; the first call only sets
                // isFirstTime, so a loaded ID number is not wiped by setIdTypeFields.
                if(isFirstTime[0]) {
                    setIdTypeFields(position, typeOfID, aadhar_id, individualId1);
                }
                else {
                    isFirstTime[0] = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        dropDownMaritals.setOnTouchListener((view, motionEvent) -> {
            marital.performClick();
            return false;
        });

        dropDownResidence.setOnTouchListener((view, motionEvent) -> onResidenceTouch(residenceStatus, view, motionEvent));

        dropDownInsurance.setOnTouchListener((view, motionEvent) -> onInsuranceTouch(healthInsurance, view, motionEvent));

        boolean isFilterDoneForAge = false;
        if (hasHead) {
            isHead.setEnabled(false);
        } else {
            isHead.setEnabled(true);
        }
        // The checkbox writes the isHead field that saveIndividual stores.
        isHead.setOnCheckedChangeListener((compoundButton, b) -> setHeadFlag(compoundButton, b));

        aadhar_id.setOnClickListener(view -> clearErrorOnClick(aadhar_id, view));

        EditText finalDob = dob;
        View.OnFocusChangeListener listener = (view, hasFocus) -> clearOnFocus(finalDob, view, hasFocus);
        individualAge.setOnFocusChangeListener(listener);
        // A view keeps a single click listener, so the resetDobFields listener set on
        // individualAge further down replaces this one; the focus listener still clears the date.
        individualAge.setOnClickListener(view -> clearText(finalDob, view));

        aadhar_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Deleting one character from a number containing "X" clears the whole field; e.g.
                // before 1 and count 0 on a backspace gives a difference of 1.
                if (aadhar_id.getText().toString().contains("X")) {
                    if (before - count == 1) {
                        aadhar_id.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        aadhar_id.setOnFocusChangeListener((view, hasFocus) -> onIdFocusChanged(view, hasFocus));

        individual_name.setOnClickListener(view -> clearErrorOnTouch(individual_name, view));

        individualAge.setOnClickListener(view -> resetDobFields(individualAge, finalDob, view));

        // One-element array so the insurance radios' lambdas and validateAndSaveIndividual share
        // the yes/no state; fillIndividualFields also sets it.
        final int[] isHealthInsurance = {0};
        Spinner finalHealthInsurance = healthInsurance;
        rbInsuranceNo.setOnClickListener(view -> disableInsurance(isHealthInsurance, finalHealthInsurance, view));
        Spinner finalHealthInsurance1 = healthInsurance;
        rbInsuranceYes.setOnClickListener(view -> enableInsurance(finalHealthInsurance1, isHealthInsurance, view));

        houseTypeAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance(), R.array.house_type,R.layout.spinner_textview);
        residenceStatus.setAdapter(residenceAdapter);

        // isFilterDoneForAge is always false here, so the date field always opens the picker.
        if (!isFilterDoneForAge) {
            EditText finalDob1 = dob;
            dob.setOnClickListener(view -> pickDob(finalDob1, individualAge, view));
        }


        this.saveButton = dialog.findViewById(R.id.btn_addindi_save);
        this.cancelButton = dialog.findViewById(R.id.btn_addindi_cancel);
        final boolean[] isSaveClicked = {false};
        Spinner finalHealthInsurance2 = healthInsurance;
        Spinner finalTypeOfID = typeOfID;
        EditText finalDob2 = dob;
        RadioButton finalRbInsuranceNo = rbInsuranceNo;
        int[] finalIsHealthInsurance = isHealthInsurance;
        String finalIndividualId = individualId1;
        int type = 0;
        if(isUpdate) {
            rgGender.setEnabled(false);

            RuntimeExceptionDao<individual, Integer> individualDao = MainActivity.getInstance().getDatabaseHelper().getIndividualRuntimeExcetionDao();
            List<individual> individuals = null;
            try {
                individuals = individualDao.queryBuilder().where().eq("id", individualId1).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (individuals!= null && individuals.size() > 0) {
                individual dbindividual = individuals.get(0);
                List<id_mgmt> idMgmts =null;
                try {
                    // Only codes 52 to 56 and 60 are read, oldest first.
                    idMgmts = idMgmtDao.queryBuilder().orderBy("created_time", true).where().eq("individual_id", dbindividual.getId()).and().in("id_type", 52, 53, 54, 55, 56, 60).query();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                String idNo = "";
                if(idMgmts != null && idMgmts.size() > 0) {
                        // Rows come oldest first and the loop keeps the last one. The newest row's
                        // number and type are therefore shown and recorded in previousIdNo.
                        for(int w =0; w < idMgmts.size(); w++) {
                            idNo = idMgmts.get(w).getId_no() == null ? "" : idMgmts.get(w).getId_no();
                            previousIdNo = idNo;
                            type = idMgmts.get(w).getId_type();
                        }
                }
                fillIndividualFields(dbindividual, idNo, individual_name, aadhar_id, healthID, individualAge, isApproxAge, finalHealthInsurance2, rbMale, rbFemale, rbThirdGender, residenceStatus, marital, finalDob2, rbInsuranceYes, finalRbInsuranceNo, finalIsHealthInsurance, isHead, type, finalTypeOfID);
            }
        }
        else {
            if(!familyExists) {
                individual_name.setText(headName);
            }
        }

        // Save button: computes idChanged, checks name, gender and an age of at most 110, then
        // hands the number and ID-type position to checkDuplicates. An age is always required
        // here, which a picked date fills.
        this.saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                isSaveClicked[0] = true;
                // With no stored number any typed number counts as a change; when editing, a typed
                // number differing from the stored one, ignoring case, does.
                if (previousIdNo == null) {
                    if (!aadhar_id.getText().toString().isEmpty()) {
                        idChanged = true;
                    }
                } else if (isUpdate && !previousIdNo.equalsIgnoreCase(aadhar_id.getText().toString())) {
                    idChanged = true;
                }
                if (individual_name.getText().toString().trim().length() <= 0) {
                    Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + getResources().getString(R.string.individualNameWithoutStar) + " " + getResources().getString(R.string.empty_common), Toast.LENGTH_SHORT).show();
                    individual_name.setBackgroundResource(R.drawable.textfield_selector_error);
                    individual_name.requestFocus();
                    return;
                }
                if (!rbMale.isChecked() && !rbFemale.isChecked() && !rbThirdGender.isChecked()) {
                    rgGender.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
               if (individualAge.getText().toString() == null || individualAge.getText().toString().isEmpty()) {
                    individualAge.requestFocus();
                    individualAge.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                } else {
                    if (Integer.parseInt(individualAge.getText().toString()) > 110) {
                        individualAge.requestFocus();
                        individualAge.setBackgroundResource(R.drawable.textfield_selector_error);
                        Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                int num = typeOfID.getSelectedItemPosition();
                    checkDuplicates(aadhar_id.getText().toString(), aadhar_id.getText().toString(), num, aadhar_id.getText().toString(), extraInfo);

            }
            // Edits skip the search. New members are searched by soundex of the encoded name, the
            // village, the age and an ID clause; any hit swaps the dialog to a duplicate list
            // whose cancel button still continues the save.
            private void checkDuplicates(String idNo, String aadhar_id, int num, String id_no, String extraInfo) {
                if (isUpdate) {
                    duplicateDismissed = false;
                    validateIdAndSave(num, id_no, extraInfo);
                } else {
                    String formattedName = AppHelper.encodeString(individual_name.getText().toString());
                    // quotes are doubled so the ID can be embedded in the SQL fragment
                    String note = idNo.isEmpty() ? "" : idNo.contains("X") ? " OR im.id_no = '" + idNo.replace("'", "''") + "'" : " OR im.id_no like '%" + idNo.replace("X", "").replace("'", "''") + "'";
                    photographs = IndividualQueries.searchIndividualsBySoundex(formattedName, villageSpinner.getSelectedItem().toString(), Integer.parseInt(individualAge.getText().toString()), note);
                    if (photographs != null && photographs.size() > 0) {
                        // The same dialog's content is replaced; the form widgets captured by the
                        // lambdas keep their values and are used by the save that follows.
                        dialog.setContentView(R.layout.ashafm_duplicate_id_list);
                        Button cancelBtn = dialog.findViewById(R.id.btn_no_cancel);
                        cancelBtn.setOnClickListener(v -> dismissDuplicateAndValidate(dialog, num, id_no, extraInfo, v));
                        ListView individualListView = dialog.findViewById(R.id.lstViewZoneDrivers);
                        DuplicateListAdapter duplicateListAdapter = new DuplicateListAdapter(MainActivity.getInstance());
                        individualListView.setAdapter(duplicateListAdapter);
                        dialog.show();
                    } else {
                        duplicateDismissed = false;
                        validateIdAndSave(num,id_no, extraInfo);

                    }
                }
            }

            private void dismissDuplicateAndValidate(Dialog dialog, int num, String id_no, String extraInfo, View v) {
                dialog.cancel();
                duplicateDismissed = true;
                validateIdAndSave(num, id_no,extraInfo );
            }

            // Checks the number format for the chosen type and stops with a toast on failure.
            // Example: PAN "ABCDE1234F" matches five letters, four digits and one letter; driving
            // licence needs 6 to 15 letters or digits, SECC 4 to 28, NPR 6 to 29, and voter ID
            // goes through isValidHealthId. Position 0 has no check.
            private void validateIdAndSave (int num, String id_no, String extraInfo){
                    if (num == 1) {
                        if (id_no.isEmpty() || !id_no.matches("[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}")) {
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.pan_invalid), Toast.LENGTH_SHORT).show();
                            aadhar_id.requestFocus();
                            aadhar_id.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        } else {
                            aadhar_id.setBackgroundResource(R.drawable.white);
                        }
                    } else if (num == 2) {
                        if (id_no.isEmpty() || !AppHelper.isValidHealthId(id_no)) {
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.voter_invalid), Toast.LENGTH_SHORT).show();
                            aadhar_id.requestFocus();
                            aadhar_id.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        } else {
                            aadhar_id.setBackgroundResource(R.drawable.white);
                        }
                    } else if (num == 3) {
                        if (id_no.isEmpty() || !id_no.matches("[0-9a-zA-Z]{6," + 15 + "}")) {
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.driving_license_15_digits), Toast.LENGTH_SHORT).show();
                            aadhar_id.requestFocus();
                            aadhar_id.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        } else {
                            aadhar_id.setBackgroundResource(R.drawable.white);
                        }
                    } else if (num == 4) {
                        if (id_no.isEmpty() || !id_no.matches("[0-9a-zA-Z]{4," + 28 + "}")) {
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.secc_card_15_digits), Toast.LENGTH_SHORT).show();
                            aadhar_id.requestFocus();
                            aadhar_id.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        } else {
                            aadhar_id.setBackgroundResource(R.drawable.white);
                        }
                    } else if (num == 5) {
                        if (id_no.isEmpty() || !id_no.matches("[0-9a-zA-Z]{6," + 29 + "}")) {
                            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.npr_card_15_digits), Toast.LENGTH_SHORT).show();
                            aadhar_id.requestFocus();
                            aadhar_id.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        } else {
                            aadhar_id.setBackgroundResource(R.drawable.white);
                        }
                    }
                    isClicked[0] = true;
                    validateAndSaveIndividual(dialog, individual_name, aadhar_id, healthID, individualAge, isApproxAge, finalHealthInsurance2, rbMale, rbFemale, rbThirdGender, rgGender, residenceStatus, marital, dob, rbInsuranceYes, finalRbInsuranceNo, finalIsHealthInsurance, isSaveClicked, isUpdate, finalIndividualId, finalTypeOfID);
                    // idChanged is reset once the save chain returns.
                    idChanged = false;
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
                return;
            }
        });
        this.cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
                return;
            }
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
        // Set after every other setup, this replaces any earlier filters on the age field with the
        // 0 to 110 filter.
        individualAge.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> filterAge(source, start, end, dest, dstart, dend)});
        dialog.show();

    }
    /**
     * Lists the duplicate-search hits held in the static photographs list: photo, name and stored
     * approximate age. Tapping a name opens screen 5 for that member and closes the dialogs.
     */
    private class DuplicateListAdapter extends BaseAdapter {
        private LayoutInflater li;
        public DuplicateListAdapter(Context ctx) {
            li = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = li.inflate(R.layout.individual_list_new, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.lst_photo);
                holder.name = (TextView) convertView.findViewById(R.id.lst_name);
                holder.age = (TextView) convertView.findViewById(R.id.lst_age);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Bitmap bitmap;
            // Stored photo bytes are decoded directly; with none, the placeholder drawable is
            // compressed to JPEG at quality 100 and decoded back into a new bitmap.
            if (photographs.get(position).getPhoto() != null) {
                bitmap = BitmapFactory.decodeByteArray(photographs.get(position).getPhoto(), 0, photographs.get(position).getPhoto().length);
                holder.photo.setImageBitmap(bitmap);
            } else {
                bitmap = ((BitmapDrawable) MainActivity.getInstance().getResources().getDrawable(R.drawable.add_photo_new)).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                holder.photo.setImageBitmap(bmp);
            }
            holder.name.setText(photographs.get(position).getIndividual_id().getName());
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cphm_id", photographs.get(position).getIndividual_id().getId());
                    MainActivity.getInstance().navigateTo(5, bundle);
                    cancelButton.performClick();
                    duplicateDialog.cancel();
                }
            });
            // Shows the stored approximate_age value as saved, not an age computed from the birth
            // date.
            holder.age.setText("" + photographs.get(position).getIndividual_id().getApproximate_age());
            return convertView;
        }

        @Override
        public int getCount() {
            return photographs.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed by position only; getItem returns the index, not a record.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView photo;
            TextView name;
            TextView age;
        }
    }

    private void setHeadFlag( CompoundButton compoundButton, boolean b) {
        isHead = b;
    }

    private static void clearErrorOnClick( EditText aadhar_id, View view) {
        aadhar_id.setBackgroundResource(R.drawable.textfield_selector);
    }

    private static void onIdFocusChanged ( View view, boolean hasFocus){
    }


    private static void clearErrorOnTouch( EditText individual_name, View view) {
        individual_name.setBackgroundResource(R.drawable.textfield_selector);
    }
    /**
     * Input filter that keeps letters, digits and space characters. Returning null accepts the
     * edit unchanged; otherwise the filtered text is returned, with the source's spans copied when
     * the source is Spanned. Example: pasting "AB-12 3" inserts "AB12 3".
     */
    private InputFilter createAlphanumericFilter(){
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder filteredStringBuilder = new StringBuilder(end - start);
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    char currentChar = source.charAt(i);
                    if (isAlphanumericOrSpace(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    } else {
                        keepOriginal = false;
                    }
                }

                if (keepOriginal) {
                    return null;
                } else {
                    if (source instanceof Spanned) {
                        SpannableString result = new SpannableString(filteredStringBuilder);
                        // Spans are copied from the source starting at start over the filtered
                        // length into the result at offset 0.
                        TextUtils.copySpansFrom((Spanned) source, start, filteredStringBuilder.length(), null, result, 0);
                        return result;
                    } else {
                        return filteredStringBuilder;
                    }
                }
            }
            private boolean isAlphanumericOrSpace ( char c){
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    /**
     * Touching the overlay label opens the spinner; returning false leaves the touch unconsumed
     * for other handlers.
     */
    private static boolean onResidenceTouch( Spinner residenceStatus, View view, MotionEvent event) {
        residenceStatus.performClick();
        return false;
    }
    /**
     * Called with the insurance spinner despite the parameter name; it opens that spinner the same
     * way.
     */
    private static boolean onInsuranceTouch( Spinner typeOfID, View view, MotionEvent motionEvent) {
        typeOfID.performClick();
        return false;
    }

    public void afterSave() {

    }
}
