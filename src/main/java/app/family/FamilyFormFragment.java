/*
 * Add-or-edit form for one family (household) record stored through ORMLite. initData looks up the
 * individual named by the "cphm_id" argument and binds the views. onViewCreated then picks edit
 * mode when that lookup found someone, loading that person's family into the form; otherwise it
 * starts a fresh family with a random UUID. The save button checks the village, copies the fields
 * back into the shared family object, packs the multi-select answers and small text fields into
 * one JSON string, stamps transaction data and hands the family on through navigateTo. The editing
 * flag and the head and family fields carry state from setup to save.
 */
package app.family;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import app.log.ResponseError;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.utils.MultiSelectionSpinner;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseFragment;

import app.util.AppHelper;
import app.util.ClickHandler;
import app.util.Validator;

import txn.TxnManager;
import txn.TxnNumbers;

/**
 * Implements ClickHandler so the fragment can register itself as the click listener of each
 * multi-select spinner.
 */
public class FamilyFormFragment extends BaseFragment implements ClickHandler {

    private Spinner villageSpinner;
    private EditText hamletEdit;
    private TextView addressView;
    private EditText houseNumberEdit;
    private EditText headNameEdit;
    private MultiSelectionSpinner houseTypeSpinner, toiletSpinner, waterSpinner, electricitySpinner, vehicleSpinner,
            fuelSpinner;
    private EditText contactEdit;
    /**
     * Result of the "cphm_id" query in initData; null when no such argument was passed, and only
     * its first element is used as the head.
     */
    List<individual> individuals = null;
    ArrayAdapter<String> villageAdapter;
    private TextView ashaNameView;
    /**
     * Set to true only after onViewCreated found a head; saveFamily uses it to pick the
     * transaction-number path and to queue the table update.
     */
    private boolean editing = false;
    private RuntimeExceptionDao<family, Integer> familyDao;
    /**
     * Extra answers kept as one JSON string in the family's additional details. The keys
     * saveFamily writes are the ones populateForm reads back: house, hOther, toilet, tOther,
     * water, wOther, electricity, eOther, vehicle, vOther, fuel, fOther, hamlet and numberid.
     * Renaming a key on one side breaks the round trip.
     */
    private JSONObject additionalDetails = new JSONObject();
    /**
     * First individual from the argument query; stays null in add mode, which makes saveFamily
     * skip the database write.
     */
    private individual head;
    /**
     * Replaced in onViewCreated either by the head's family or by a newly stamped instance, so
     * this initial object is not the one saved.
     */
    private family family = new family();

    /**
     * ORMLite table name of the family entity, used as the key both for queued txn counts and for
     * nextTxnNumbers, so both calls refer to the same table.
     */
    String tableName = DatabaseTableConfig.extractTableName(family.class);

    /**
     * Save entry point, wired to the save button in bindViews.
     */
    private void onSaveClicked(View v) {

        // validate the village selection; if there is no error, save to DB

        String villageError = validateVillage();
        // validateVillage returns null when a village is chosen, so only a non-empty label counts
        // as an error.
        if (villageError != null && !villageError.equals("")) {

            // The message joins three resource strings, with a space only after the common error
            // prefix.
            Toast.makeText(MainActivity.getInstance2(),
                    getResources().getString(R.string.error_common) + " " + villageError
                            + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();

        } else {
            // Saving goes ahead once the village check passes; no other field is validated here.
            saveFamily();
        }
    }

    /**
     * Copies the loaded family into the views. It is called only from onViewCreated in edit mode,
     * after bindViews has created the widgets and the village adapter.
     */
    private void populateForm() {
        // The village is matched by its display name against the adapter, so the spinner entry
        // must equal the stored name exactly.
        String name = family.getVillage_id().getName();
        if (name != null) {
            int pos = villageAdapter.getPosition(name);
            villageSpinner.setSelection(pos);
        }

        // An empty stored address leaves the field as it was inflated.
        if (family.getAddress_details() != null && family.getAddress_details().length() > 0) {
            addressView.setText(family.getAddress_details());
        }

        headNameEdit.setText(family.getHead_name());
        try {
            if (family.getAdditional_details() != null) {
                // Missing keys leave their widgets untouched. A malformed string jumps to the
                // catch below, which skips the remaining extras and the ASHA name but still sets
                // the contact field.
                additionalDetails = new JSONObject(family.getAdditional_details());
                if (additionalDetails.has("hOther")) {
                    // For each spinner, the free "other" text is applied before the selection is
                    // restored. setFormattedSpinnerValues restores it from the stored display
                    // values, using the same key array and display array pair that saving uses.
                    houseTypeSpinner.setOthers(additionalDetails.optString("hOther"));
                }

                if (additionalDetails.has("house")) {
                    String value = additionalDetails.optString("house");
                    AppHelper.setFormattedSpinnerValues(MainActivity.getInstance2(),
                            value, houseTypeSpinner, R.array.house_type_key, R.array.house_type);
                }

                if (additionalDetails.has("numberid")) {
                    houseNumberEdit.setText(additionalDetails.optString("numberid"));
                }

                if (additionalDetails.has("tOther")) {
                    toiletSpinner.setOthers(additionalDetails.optString("tOther"));
                }

                if (additionalDetails.has("toilet")) {
                    String value = additionalDetails.optString("toilet");
                    AppHelper.setFormattedSpinnerValues(MainActivity.getInstance2(),
                            value, toiletSpinner, R.array.toilet_type_key, R.array.toilet_type);
                }

                if (additionalDetails.has("wOther")) {
                    waterSpinner.setOthers(additionalDetails.optString("wOther"));
                }

                if (additionalDetails.has("water")) {
                    String value = additionalDetails.optString("water");
                    AppHelper.setFormattedSpinnerValues(MainActivity.getInstance2(),
                            value, waterSpinner, R.array.drinking_water_type_key, R.array.drinking_water_type);
                }

                if (additionalDetails.has("eOther")) {
                    electricitySpinner.setOthers(additionalDetails.optString("eOther"));
                }

                if (additionalDetails.has("electricity")) {
                    String value = additionalDetails.optString("electricity");
                    AppHelper.setFormattedSpinnerValues(MainActivity.getInstance2(),
                            value, electricitySpinner, R.array.electricity_type_key, R.array.electricity_type);
                }

                if (additionalDetails.has("vOther")) {
                    vehicleSpinner.setOthers(additionalDetails.optString("vOther"));
                }

                if (additionalDetails.has("vehicle")) {
                    String value = additionalDetails.optString("vehicle");
                    AppHelper.setFormattedSpinnerValues(MainActivity.getInstance2(),
                            value, vehicleSpinner, R.array.vehicle_type_key, R.array.vehicle_type);
                }

                if (additionalDetails.has("fOther")) {
                    fuelSpinner.setOthers(additionalDetails.optString("fOther"));
                }

                if (additionalDetails.has("fuel")) {
                    String value = additionalDetails.optString("fuel");
                    AppHelper.setFormattedSpinnerValues(MainActivity.getInstance2(),
                            value, fuelSpinner, R.array.fuel_type_key, R.array.fuel_type);
                }

                // A stored hamlet is shown and then locked, so it cannot be changed while editing.
                if (additionalDetails.has("hamlet")) {
                    hamletEdit.setText(additionalDetails.optString("hamlet"));
                    hamletEdit.setEnabled(false);
                }

                // Shows the name as returned, without the "-" fallback that showAshaName applies;
                // it runs only when additional details exist.
                ashaNameView.setText(MainActivity.getInstance2().getAshaName(true));
            }
        } catch (JSONException e) {
            // The error is wrapped in a ResponseError and not rethrown, so the form stays usable
            // with whatever was filled before the failure.
            new ResponseError("JSONException family data", e);
        }
        // Runs even when the JSON failed to parse, because it sits outside the try.
        contactEdit.setText(family.getContact_detail());

    }

    /**
     * Records one pending change of the family table against the head's id. It needs head to be
     * non-null, which holds because it is only called in edit mode.
     */
    private void queueTableUpdate() {
        // map of table names to be queued for this individual
        LinkedHashMap<String, Integer> hash = new LinkedHashMap<String, Integer>();
        // include family table
        hash.put(tableName, 1);

        // The map holds a single entry, this table with count 1.
        TxnManager.getInstance().updateTxnCounts(head.getId(), hash);
    }

    /**
     * Method to set asha_name read only text Item, or "-" when no name is available.
     */
    private void showAshaName() {
        String ashaName = MainActivity.getInstance2().getAshaName(true);
        if (ashaName != null && ashaName.length() > 0) {
            ashaNameView.setText(ashaName);
        } else {
            ashaNameView.setText("-");
        }
    }

    /**
     * Builds the family from the form, then either persists it (edit mode) or only passes it
     * forward (add mode). In edit mode the table update is queued first, before any field is
     * copied or new numbers are requested.
     */
    private void saveFamily() {
        if (editing) {
            queueTableUpdate();
        }
        // The village is looked up by the spinner's displayed text; position 0 was already
        // rejected by validateVillage before this runs.
        family.setVillage_id(MainActivity.getInstance2().findVillageByName(String.valueOf(villageSpinner
                .getSelectedItem())));
        family.setHead_name(headNameEdit.getText().toString());

        // set the address only if any text is entered
        if (addressView.getText() != null && addressView.getText().toString().length() > 0) {
            // An empty field leaves any address already on the family unchanged, so clearing the
            // field does not clear a stored address.
            family.setAddress_details(addressView.getText().toString());
        }

        // Rebuilt from an empty object, so answers deselected since loading are dropped rather
        // than kept from the old JSON; ASHA is written again below.
        additionalDetails = new JSONObject();
        try {

            // Any non-null "other" text is stored, even an empty one.
            if (houseTypeSpinner.getOthers() != null) {
                additionalDetails.put("hOther", houseTypeSpinner.getOthers());
            }
            // The selection string is converted by AppHelper.getDisplayValues with the house key
            // and display arrays; an empty selection omits the key entirely.
            if (!houseTypeSpinner.getSelectedItemsAsString().isEmpty()) {
                additionalDetails
                        .put("house", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                                houseTypeSpinner.getSelectedItemsAsString(),
                                R.array.house_type_key, R.array.house_type));
            }
            if (toiletSpinner.getOthers() != null) {
                additionalDetails.put("tOther", toiletSpinner.getOthers());
            }
            if (!toiletSpinner.getSelectedItemsAsString().isEmpty()) {
                additionalDetails.put("toilet", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        toiletSpinner.getSelectedItemsAsString(),
                        R.array.toilet_type_key, R.array.toilet_type));
            }
            if (waterSpinner.getOthers() != null) {
                additionalDetails.put("wOther", waterSpinner.getOthers());
            }
            if (!waterSpinner.getSelectedItemsAsString().isEmpty()) {
                additionalDetails.put("water", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        waterSpinner.getSelectedItemsAsString(),
                        R.array.drinking_water_type_key, R.array.drinking_water_type));
            }
            if (electricitySpinner.getOthers() != null) {
                additionalDetails.put("eOther", electricitySpinner.getOthers());
            }
            if (!electricitySpinner.getSelectedItemsAsString().isEmpty()) {
                additionalDetails.put("electricity", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        electricitySpinner.getSelectedItemsAsString(),
                        R.array.electricity_type_key, R.array.electricity_type));
            }
            if (vehicleSpinner.getOthers() != null) {
                additionalDetails.put("vOther", vehicleSpinner.getOthers());
            }
            if (!vehicleSpinner.getSelectedItemsAsString().isEmpty()) {
                additionalDetails.put("vehicle", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        vehicleSpinner.getSelectedItemsAsString(),
                        R.array.vehicle_type_key, R.array.vehicle_type));
            }
            if (fuelSpinner.getOthers() != null) {
                additionalDetails.put("fOther", fuelSpinner.getOthers());
            }
            if (!fuelSpinner.getSelectedItemsAsString().isEmpty()) {
                additionalDetails.put("fuel", AppHelper.getDisplayValues(MainActivity.getInstance2(),
                        fuelSpinner.getSelectedItemsAsString(),
                        R.array.fuel_type_key, R.array.fuel_type));
            }
            // Hamlet and house number are stored only when non-empty, which matches populateForm's
            // has() checks.
            if (!(hamletEdit.getText().toString().isEmpty()))
                additionalDetails.put("hamlet", hamletEdit.getText().toString());
            if (!(houseNumberEdit.getText().toString().isEmpty()))
                additionalDetails.put("numberid", houseNumberEdit.getText().toString());

            // Written on every save, with the current app user id.
            additionalDetails.put("ASHA", MainActivity.getInstance2().getAppUserId());

        } catch (JSONException e) {
            // After a JSON failure, the keys added so far are still saved below.
            new ResponseError("JSONException family data save", e);
        }
        family.setAdditional_details(additionalDetails.toString());
        family.setContact_detail(contactEdit.getText().toString());
        // The location is taken from the activity at save time, so an edit replaces the earlier
        // location.
        family.setLat_long(MainActivity.getInstance2().getLocationString());
        family.setSubcenter_id(AppHelper.getSubcenter());
        // The txn fields record the current subcenter, user and time on every save.
        family.setTxn_sub_center(AppHelper.getSubcenter().getId());
        family.setTxn_user_id(AppHelper.getCurrentUser().getId());
        family.setTxn_time(new Date());
        if (editing) {
            // Edit mode asks TxnManager for both numbers for this table and head, passing 0 as the
            // second argument.
            TxnNumbers nums = TxnManager.getInstance().nextTxnNumbers(tableName, 0,
                    head.getId());
            family.setGlobal_txn_num(nums.getGlobalTxnNum());
            family.setIndv_txn_num(nums.getIndvTxnNum());
        } else {
            // Add mode takes only a global number and fixes the individual counter at 0.
            family.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            family.setIndv_txn_num(0);
        }

        // The bundle carries the result to the next screen in both modes.
        Bundle b = new Bundle();
        // head is set only in edit mode, so a new family is not written to the database here; it
        // travels only inside the bundle. createOrUpdate inserts or updates by id.
        if (head != null) {
            familyDao.createOrUpdate(family);
            // Same key that initData reads, so the next screen can look the head up again.
            b.putString("cphm_id", head.getId());
            Toast.makeText(MainActivity.getInstance2(),
                    MainActivity.getInstance2().getString(R.string.saved_successfully), Toast.LENGTH_LONG).show();
        }
        // The family is passed as a Parcelable under "family_id".
        b.putParcelable("family_id", family);
        // Navigation happens after every save, including add mode, where nothing was written to
        // the database.
        MainActivity.getInstance2().navigateTo(54, b);
    }

    /**
     * Position 0 is treated as nothing chosen. On error it marks the spinner with the error
     * background and returns the village label for the message; otherwise it returns null.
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
     * Relies on initData having already filled individuals and bound the views; decides between
     * edit and add mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the branch, so add mode also shows the name or "-".
        showAshaName();
        if (individuals != null && !individuals.isEmpty()) {
            MainActivity.getInstance2().setHeader(
                    MainActivity.getInstance2().getResources().getString(R.string.edit_family_title));
            // Only the first match is used as the head.
            head = individuals.get(0);

            try {
                editing = true;
                // The form edits the family object linked from the head, so saving updates that
                // same record through createOrUpdate.
                family = head.getFamily_id();
                if (family.getAdditional_details() != null)
                    additionalDetails = new JSONObject(family
                            .getAdditional_details());
                populateForm();
            } catch (JSONException e) {
                new ResponseError("JSONException family data", e);
            }

        } else {
            MainActivity.getInstance2().setHeader(
                    MainActivity.getInstance2().getResources().getString(R.string.add_family_title));
            family = new family();
            // A random UUID string becomes the new family's id. Created time and user are set only
            // here, so edits keep the original values.
            family.setId(UUID.randomUUID().toString());
            family.setCreated_time(new Date());
            family.setCreated_user(MainActivity.getInstance2().getAppUserId());
        }
    }

    /**
     * Gets both DAOs, loads the head by the "cphm_id" argument when present, and only then binds
     * the views.
     */
    @Override
    protected void initData(View inflate) {
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao();

        RuntimeExceptionDao<individual, Integer> iDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("cphm_id")) {
            try {
                QueryBuilder<individual, Integer> queryBuilder = iDao.queryBuilder();
                // Matches the individual's "id" column against the argument string.
                queryBuilder.where().eq("id", bundle.getString("cphm_id"));
                individuals = queryBuilder.query();
            } catch (SQLException e) {
                // SQL failures are rethrown unchecked, so a failed query stops fragment setup
                // rather than falling back to add mode.
                throw new RuntimeException(e);
            }
        }
        // Views are bound after the query; onViewCreated and populateForm depend on both.
        bindViews(inflate);
    }

    /**
     * Looks up every widget, fills in the village, subcenter and PHC data, loads the six
     * multi-select option lists and attaches the listeners. Every view field that populateForm and
     * saveFamily read is assigned here.
     */
    public void bindViews(View view) {

        //////////////// Village names and data///////////////////////////////////
        villageSpinner = (Spinner) view.findViewById(R.id.village_name_spinner);
        ashaNameView = (TextView) view.findViewById(R.id.asha_name_spinner);
        hamletEdit = (EditText) view.findViewById(R.id.hamlet_name_edittext);

        // The family id field shows the not-allotted text; it is a local and is never read when
        // saving.
        EditText familyIdView = (EditText) view.findViewById(R.id.family_id_edittext);
        familyIdView.setText(getResources().getString(R.string.
                asha_family_id_notAlloted));

        List<String> villageNames = MainActivity.getInstance2().getVillageNames();

        // villageAdapter is created only when the activity returns at least one village name, and
        // populateForm reads it to restore the selection.
        if (villageNames != null && !villageNames.isEmpty()) {
            // Creating adapter for spinner
            villageAdapter = new ArrayAdapter<String>(
                    MainActivity.getInstance2(), R.layout.spinner_textview, villageNames);

            // attaching data adapter to spinner
            villageSpinner.setAdapter(villageAdapter);

        }

        TextView subcenter_name_spinner = (TextView) view.findViewById(R.id.subcenter_name_spinner);
        String subcenterName = AppHelper.getSubcenter().getName();
        // A null subcenter name leaves the field as inflated and enabled.
        if (subcenterName != null) {
            subcenter_name_spinner.setText(subcenterName);
            subcenter_name_spinner.setEnabled(false);
        }

        // The PHC name comes from the current subcenter's PHC.
        TextView phcNameView = (TextView) view.findViewById(R.id.phc_name);
        String name = AppHelper.getSubcenter().getPhc_id().getName();
        phcNameView.setText(name);

        //////////////// Village names and data ends///////////////////////////////////

        addressView = (TextView) view.findViewById(R.id.address_det_edittext);

        // Get house number
        houseNumberEdit = (EditText) view.findViewById(R.id.house_number_edittext);

        headNameEdit = (EditText) view.findViewById(R.id.hof_edittext);

        houseTypeSpinner = (MultiSelectionSpinner) view.findViewById(R.id.house_type_spinner);
        toiletSpinner = (MultiSelectionSpinner) view.findViewById(R.id.avail_toilet_spinner);
        waterSpinner = (MultiSelectionSpinner) view.findViewById(R.id.src_drinking_spinner);
        electricitySpinner = (MultiSelectionSpinner) view
                .findViewById(R.id.avail_ecity_spinner);
        vehicleSpinner = (MultiSelectionSpinner) view
                .findViewById(R.id.moto_vechile_spinner);
        fuelSpinner = (MultiSelectionSpinner) view.findViewById(R.id.fuel_type_spinner);

        contactEdit = (EditText) view.findViewById(R.id.contact_det_edittext);
        Button saveButton = (Button) view.findViewById(R.id.save_family_btn);

        String houseTypeValues[] = getResources().getStringArray(R.array.house_type);
        // Each spinner lists its display array; the matching key array is used alongside it when
        // saving and restoring.
        houseTypeSpinner.setItems(houseTypeValues, true);
        houseTypeSpinner.setOnClickMultiSelectListener(this);

        String toiletTypeVAlues[] = getResources().getStringArray(R.array.toilet_type);
        toiletSpinner.setItems(toiletTypeVAlues, true);
        toiletSpinner.setOnClickMultiSelectListener(this);

        String WaterTypeVAlues[] = getResources().getStringArray(R.array.drinking_water_type);
        waterSpinner.setItems(WaterTypeVAlues, true);
        waterSpinner.setOnClickMultiSelectListener(this);

        String electricityTypeVAlues[] = getResources().getStringArray(R.array.electricity_type);
        electricitySpinner.setItems(electricityTypeVAlues, true);
        electricitySpinner.setOnClickMultiSelectListener(this);

        String vehicleTypeVAlues[] = getResources().getStringArray(R.array.vehicle_type);
        vehicleSpinner.setItems(vehicleTypeVAlues, true);
        vehicleSpinner.setOnClickMultiSelectListener(this);

        String fuelTypeVAlues[] = getResources().getStringArray(R.array.fuel_type);
        fuelSpinner.setItems(fuelTypeVAlues, true);
        fuelSpinner.setOnClickMultiSelectListener(this);

        // Events
        headNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Restores the normal field background after any edit of the head name.
            @Override
            public void afterTextChanged(Editable s) {
                headNameEdit.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        contactEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Mobile validation through Validator runs on every text change.
                Validator.validateMobileField(contactEdit, MainActivity.getInstance2());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sets the normal background after each change.
                contactEdit.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        // The lambda forwards the clicked view to onSaveClicked, which does not use it.
        saveButton.setOnClickListener(v -> onSaveClicked(v));
    }

    /**
     * On any ClickHandler callback, the fragment registers itself again as the listener on all six
     * multi-select spinners.
     */
    @Override
    public void onClick(View v) {
        houseTypeSpinner.setOnClickMultiSelectListener(this);
        waterSpinner.setOnClickMultiSelectListener(this);
        electricitySpinner.setOnClickMultiSelectListener(this);
        fuelSpinner.setOnClickMultiSelectListener(this);
        toiletSpinner.setOnClickMultiSelectListener(this);
        vehicleSpinner.setOnClickMultiSelectListener(this);
    }

    /**
     * Inflates the add_family layout without attaching it; the container attaches the returned
     * view.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_family, container, false);
    }
}
