/*
 * Shows and edits a subcenter's profile: fixed location names, the logged-in worker's name and
 * phone, and a list of villages with population and ASHA entries, all stored as rows of the
 * subcenter_profile table through an ORMLite DAO. Rows are told apart by type_of_update: 1 holds
 * the worker's JSON, 2 a listed village and 3 a typed "Other" village, and each query here skips
 * rows with ind_state 2. onCreateView binds the views, calls reloadProfiles to split the rows into
 * per-type lists, finds the worker's row, and passes the village rows to loadVillages, which fills
 * villageAshaMap and the list adapter. Adding, editing or syncing a village changes villageAshaMap
 * or the table and then calls checkVillageSelection, which saves the worker row through
 * saveAnmProfile and writes one row per village key in saveVillageMap. VillageAdapter is handed
 * this fragment, and the public methods editVillage, markVillageAsSynced and openVillageDetail
 * lead back into that same save path.
 */
package app.help;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import adapter.VillageAdapter;
import app.dialog.IdLabels;
import app.log.ResponseError;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.AshaDetails;
import org.daldanex.ncd.common.ormlite.SubCenterProfModel;
import org.daldanex.ncd.common.ormlite.SubCenterProfModel2;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.AppHelper;
import app.util.SessionUtils;

/**
 * Keeps its working state in fields shared by the dialog callbacks and loaders, so methods pass
 * data through villageAshaMap, anmProfile, currentProfile and the dialog view fields rather than
 * through parameters; the order of calls therefore matters.
 */
public class SubcenterProfileFragment extends Fragment implements IdLabels {

    /**
     * Filled by reloadProfiles with the type-1, type-2 and type-3 rows whose ind_state is not 2;
     * updatedProfiles also receives the type-3 rows whose data has a NAME, so it serves as the
     * village row list for both loading and saving.
     */
    List<subcenter_profile> newProfiles;
    List<subcenter_profile> updatedProfiles;
    List<subcenter_profile> syncedProfiles;

    JSONObject profileData;

    private TextView stateName;
    private TextView districtName;
    private TextView blockName;
    private TextView phcName;
    private TextView subcenterName;
    private TextView anmNameLabel;
    private TextView anmInfoLabel;
    private TextView anmIdText;
    private TextView anmPhoneText;
    private EditText anmNameInput;
    private TextView totalPopulation;
    private TextView targetPopulation;
    private TextView noOfDaysPopulation;
    private TextView headOfHouseholdPopulation;
    private ListView villageList;
    private Button addVillageButton;

    private Spinner villageSpinner;
    private EditText populationInput;
    private EditText otherVillageInput;
    private Button addButton, cancelButton;
    private Dialog villageDialog;

    private ImageButton editAnmButton;

    /**
     * reloadProfiles appends the three query results here on each call; markVillageAsSynced
     * searches it by the NAME in each row's data.
     */
    List<subcenter_profile> allProfiles = new ArrayList<>();

    /**
     * The worker's type-1 row, found in onCreateView or created by saveAnmProfile; saveVillageMap
     * borrows this field for each village row it writes and puts the worker row back when it
     * finishes.
     */
    subcenter_profile anmProfile = null;
    /**
     * Read when the fragment is constructed, so MainActivity.getInstance2() must already return
     * the activity; matched against the anmId key of type-1 rows and written back by
     * saveAnmProfile.
     */
    String anmId = MainActivity.getInstance2().getAppUserId();

    ArrayAdapter<CharSequence> spinnerAdapter;
    ArrayList<String> villageNames = new ArrayList<>();
    ArrayList<String> villageCodes = new ArrayList<>();

    private RuntimeExceptionDao<subcenter_profile, Integer> profileDao;

    private VillageAdapter villageAdapter;

    private String otherVillageName;
    /**
     * Name of the village opened by editVillage; while it is non-empty, saveVillageMap resets the
     * matching row's approval_status to 1 and clears it, whereas cancelVillageDialog and an
     * unchanged population in updateVillage clear it without that reset.
     */
    private String editingVillage = "";

    /**
     * The row last touched by loadVillages, reloadProfiles or markVillageAsSynced; loadVillages
     * hands it to the adapter, and the add and update paths pass it on to their adapters as well.
     */
    private subcenter_profile currentProfile;

    private String villageName;

    private String initialPopulation;

    /**
     * Set by saveVillageMap when a key equals the spinner placeholder; it suppresses the success
     * toast for that save.
     */
    private boolean updateBlocked = false;
    private boolean otherFlag = false;
    /**
     * Set when onCreateView finds a type-1 row carrying this user's anmId.
     */
    private boolean anmFound = false;
    /**
     * JSON of the type-1 row examined last in onCreateView; saveAnmProfile compares an empty
     * object with it to decide whether to write the worker row.
     */
    JSONObject anmData;
    ArrayList<SubCenterProfModel> subcenterModels = null;

    ArrayList<SubCenterProfModel2> subcenterModels2 = null;

    ArrayList<AshaDetails> currentAshaList;
    ArrayList<AshaDetails> ashaDetailsAll = new ArrayList<>();
    /**
     * Village key to its ASHA entries, kept in insertion order so the list follows load and add
     * order. A key is the village name, or the typed name for an Other village, and a key
     * containing @ stops checkVillageSelection from saving. Example: adding Rampur with 250 gives
     * Rampur mapped to one blank entry with population 250.
     */
    private LinkedHashMap<String, ArrayList<AshaDetails>> villageAshaMap = new LinkedHashMap<>();

    /**
     * NAME of a type-3 row mapped to a JSON string holding its approval status and POP, built by
     * reloadProfiles and handed to VillageAdapter in refreshVillageList.
     */
    private LinkedHashMap<String, String> villageStatusMap = new LinkedHashMap<>();
    /**
     * Scratch JSON for the row being read; loadVillages and markVillageAsSynced both overwrite it.
     */
    private JSONObject villageJson = new JSONObject();
    private int villageCount = 0;
    private int syncedCount = 0;

    /**
     * Turns village rows into villageAshaMap entries and refreshes the list. For each row the
     * village name, ind_state and approval_status come from its village_id when that has a name; a
     * row without one reuses the values left by the row before it, or "", 0 and 1 for the first.
     * Missing or empty data becomes NAME, POP "0" and an empty ASHA array. A JSONException skips
     * the rest of that row only.
     */
    private void loadVillages(List<subcenter_profile> ASHAData) {
        int approvalStatus = 1;
        int indState = 0;
        String population = "";
        String villageData = "";
        String otherVillage = "";

        if (ASHAData != null && ASHAData.size() > 0) {
            for (int i = 0; i < ASHAData.size(); i++) {
                try {
                    currentProfile = ASHAData.get(i);
                    if (currentProfile.getVillage_id() != null && currentProfile.getVillage_id().getName() != null) {
                        villageData = currentProfile.getVillage_id().getName();
                        indState = currentProfile.getInd_state();
                        approvalStatus = currentProfile.getApproval_status();
                    }
                    if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                        villageJson = new JSONObject(currentProfile.getData());
                    } else {
                        villageJson = new JSONObject();
                        villageJson.put("NAME", villageData);
                        villageJson.put("POP", "0");
                        villageJson.put("ASHA", new JSONArray());
                    }
                    // A POP string equal to null in any letter case is read as "0".
                    if (villageJson.has("POP")) {
                        population = villageJson.getString("POP");
                        if (population.equalsIgnoreCase("null")) {
                            population = "0";
                        }
                    }
                    // When the map already has entries, an Other row is added under the NAME from
                    // its data and the loop breaks at the first entry; both this route and the
                    // call below store an Other row under that NAME, so data {"NAME":"Rampur"}
                    // gives the key Rampur while the AshaDetails keeps Other as its village.
                    boolean specialCase = false;
                    if (villageAshaMap.size() > 0) {
                        try {
                            for (Map.Entry<String, ArrayList<AshaDetails>> entry : villageAshaMap.entrySet()) {
                                String key = entry.getKey();
                                ArrayList<AshaDetails> value = entry.getValue();
                                if (villageData.equalsIgnoreCase("Other")) {
                                    otherVillage = villageJson.optString("NAME");
                                    addAshaEntries(villageJson, villageAshaMap, villageData, population, true, otherVillage, indState, approvalStatus);
                                    specialCase = true;
                                    villageCount++;
                                    break;
                                }
                            }
                        } catch (ConcurrentModificationException ex) {
                            ex.getMessage();
                        }
                    }

                    // Used for listed villages and for Other rows while the map is still empty;
                    // villageCount counts each row that reaches an add.
                    if (!specialCase) {
                        addAshaEntries(villageJson, villageAshaMap, villageData, population, villageAshaMap.size() > 0, villageData.equalsIgnoreCase("Other") ? villageJson.optString("NAME") : "", indState, approvalStatus);
                        villageCount++;
                    }

                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
        // Runs even when ASHAData is null or empty, passing whichever row currentProfile holds at
        // that point.
        refreshVillageList(currentProfile);
    }

    /**
     * Builds the AshaDetails list for one village and stores it in villageAshaMap under
     * otherVillage when that is non-empty, else under villageData, replacing any earlier list for
     * that key. Array objects with NAME keep their NAME, ID and PHONE, with null values read as
     * ""; objects without NAME become blank entries carrying the population. A JSONException, such
     * as an element that is not an object, is caught before the put, so the map keeps its previous
     * value for that key.
     */
    private void addAshaEntries(JSONObject villageJson, LinkedHashMap<String, ArrayList<AshaDetails>> villageAshaMap, String villageData, String population, boolean specialCase, String otherVillage, int indState, int approvalStatus) {

        try {
            ArrayList<AshaDetails> list = new ArrayList<>();
            JSONArray ashaDetails = null;
            if (villageJson.has("ASHA") && !villageJson.isNull("ASHA")) {
                ashaDetails = villageJson.getJSONArray("ASHA");
                if (ashaDetails != null) {
                    int length = ashaDetails.length();
                    if (length > 0) {
                        for (int p = 0; p < length; p++) {
                            if (ashaDetails.getJSONObject(p) != null) {
                                JSONObject ashaJson = ashaDetails.getJSONObject(p);
                                if (ashaJson != null) {
                                    if (ashaJson.has("NAME")) {
                                        String ashaName = "";
                                        String ashaId = "";
                                        String ashaPhone = "";
                                        if (ashaJson.has("NAME") && !ashaJson.isNull("NAME")) {
                                            ashaName = ashaJson.optString("NAME");
                                        }
                                        if (ashaJson.has("ID") && !ashaJson.isNull("ID")) {
                                            ashaId = ashaJson.optString("ID");
                                        }
                                        if (ashaJson.has("PHONE") && !ashaJson.isNull("PHONE")) {
                                            ashaPhone = ashaJson.optString("PHONE");
                                        }
                                        AshaDetails ashaDetail = new AshaDetails(ashaName, ashaId, ashaPhone, population, villageData, otherVillage, indState, approvalStatus);
                                        list.add(ashaDetail);
                                    } else {
                                        AshaDetails ashaDetail = new AshaDetails("", "", "", population, villageData, otherVillage, indState, approvalStatus);
                                        list.add(ashaDetail);
                                    }
                                }
                            }
                        }
                        if (otherVillage.equalsIgnoreCase("")) {
                            villageAshaMap.put(villageData, list);
                        } else {
                            villageAshaMap.put(otherVillage, list);
                        }
                    } else {
                        // An empty ASHA array still yields one blank entry, so the village keeps a
                        // map entry carrying its population.
                        AshaDetails ashaDetail = new AshaDetails("", "", "", population, villageData, otherVillage, indState, approvalStatus);
                        list.add(ashaDetail);
                        if (otherVillage.equalsIgnoreCase("")) {
                            villageAshaMap.put(villageData, list);
                        } else {
                            villageAshaMap.put(otherVillage, list);
                        }
                    }
                }
            } else {
                // With no ASHA key, or a null one, the single entry gets population "0" and is
                // keyed by villageData even for an Other row, whatever POP held.
                AshaDetails ashaDetail = new AshaDetails("", "", "", "0", villageData, "", indState, approvalStatus);
                list.add(ashaDetail);
                villageAshaMap.put(villageData, list);
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
    }

    /**
     * Repopulates the spinner of the dialog just built by createVillageDialog, shows it, and wires
     * the add and cancel buttons; the Other-name input is enabled only while the selected item's
     * text contains Other.
     */
    private void setupVillageSpinner() {

        String[] villages = AppHelper.getVillageNames(false);
        spinnerAdapter = new ArrayAdapter(MainActivity.getInstance2(), R.layout.spinner_textview, villages);
        villageSpinner.setAdapter(spinnerAdapter);

        villageDialog.show();
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (villageSpinner.getSelectedItem().toString().contains("Other")) {
                    otherVillageInput.setEnabled(true);
                } else {
                    otherVillageInput.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cancelButton.setOnClickListener(this::dismissDialog);
        addButton.setOnClickListener(this::addVillage);
    }

    private void dismissDialog(View view) {
        villageDialog.dismiss();
    }

    /**
     * Gate before saving: if any key in villageAshaMap contains @, a toast asks for a village and
     * nothing is saved; otherwise saveAnmProfile writes the worker row and then the villages. It
     * empties subcenterModels whenever the map has entries, which requires onCreateView to have
     * created that list first.
     */
    private void checkVillageSelection() {
        boolean specialCase = false;
        if (villageAshaMap.size() > 0) {
            subcenterModels.clear();
            try {
                for (Map.Entry<String, ArrayList<AshaDetails>> entry : villageAshaMap.entrySet()) {
                    String key = entry.getKey();
                    if (key.indexOf("@") >= 0) {
                        specialCase = true;
                        break;
                    }
                }
            } catch (ConcurrentModificationException ex) {
                ex.getMessage();
            }
        }
        if (specialCase) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_village_selectvillage), Toast.LENGTH_SHORT).show();
        } else {
            saveAnmProfile();
        }
    }

    /**
     * Gets the DAO and fills the fixed location labels from AppHelper's current subcenter,
     * district and taluka, so those must be set before the view is created. Ends by building the
     * village dialog so its fields exist before any caller uses them.
     */
    private void bindViews(View view) {

        profileDao = MainActivity.getInstance2().getDatabaseHelper().getANMProfileRuntimeExcetionDao();

        String subcenterData = AppHelper.getSubcenter().getName();
        String phcData = AppHelper.getSubcenter().getPhc_id().getName();

        anmInfoLabel = view.findViewById(R.id.tv_anminfo);
        anmNameLabel = view.findViewById(R.id.tv_anmname);

        // The healthWorkerRole preference values 9, 4, 25 and 28 each pick their own info and name
        // strings; any other value uses the generic user strings.
        if (SessionUtils.getIntPreference("healthWorkerRole") == 9) {
            anmInfoLabel.setText(getResources().getString(R.string.subcenter_asha_info));
            anmNameLabel.setText(getResources().getString(R.string.asha_name));
        } else if (SessionUtils.getIntPreference("healthWorkerRole") == 4) {
            anmInfoLabel.setText(getResources().getString(R.string.subcenter_anm_info));
            anmNameLabel.setText(getResources().getString(R.string.anm_name));
        } else if (SessionUtils.getIntPreference("healthWorkerRole") == 25) {
            anmInfoLabel.setText(getResources().getString(R.string.subcenter_cho_info));
            anmNameLabel.setText(getResources().getString(R.string.cho_name));
        } else if (SessionUtils.getIntPreference("healthWorkerRole") == 28) {
            anmInfoLabel.setText(getResources().getString(R.string.subcenter_mpw_info));
            anmNameLabel.setText(getResources().getString(R.string.mpw_name));
        } else {
            anmInfoLabel.setText(getResources().getString(R.string.subcenter_user_info));
            anmNameLabel.setText(getResources().getString(R.string.user_name));
        }

        stateName = view.findViewById(R.id.state_name);
        stateName.setText(AppHelper.getDistrict().getState_id().getName());

        districtName = view.findViewById(R.id.district_name);
        districtName.setText(AppHelper.getDistrict().getName());

        blockName = view.findViewById(R.id.block_name);
        blockName.setText(AppHelper.getTaluka().getName());

        phcName = view.findViewById(R.id.phc_name);
        phcName.setText(phcData);

        subcenterName = view.findViewById(R.id.subc_name);
        subcenterName.setText(subcenterData);

        anmIdText = view.findViewById(R.id.anm_id);
        // The id is shown in parentheses, so an id abc appears as (abc).
        anmIdText.setText(String.format("(%s)", anmId));

        anmNameInput = view.findViewById(R.id.anm_name);
        anmPhoneText = view.findViewById(R.id.anm_phone);

        totalPopulation = view.findViewById(R.id.total_population);
        targetPopulation = view.findViewById(R.id.target_population);
        noOfDaysPopulation = view.findViewById(R.id.noofdays_population);
        headOfHouseholdPopulation = view.findViewById(R.id.headofhousehold_population);

        addVillageButton = view.findViewById(R.id.add_village_txt);

        villageList = view.findViewById(R.id.subcenter_listview);
        villageList.setFocusable(false);

        editAnmButton = view.findViewById(R.id.edit_anm_name);
        // Edits the worker name in a separate dialog seeded with the current name. This dialog is
        // stored in villageDialog, and the add-village button calls createVillageDialog first, so
        // the village fields refer to a fresh village dialog again.
        editAnmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                villageDialog = new Dialog(MainActivity.getInstance2());
                villageDialog.setContentView(R.layout.edit_anm_name);
                villageDialog.setTitle(R.string.anm_name);
                villageDialog.setCancelable(true);
                villageDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                EditText anmNameInputChild = villageDialog.findViewById(R.id.edt_anm_name);
                anmNameInputChild.setText(anmNameInput.getText().toString());

                villageDialog.show();

                Button addButton = villageDialog.findViewById(R.id.button_add);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is copied back before the save, since saveAnmProfile reads
                        // anmNameInput; confirming therefore saves at once.
                        anmNameInput.setText(anmNameInputChild.getText().toString());
                        checkVillageSelection();
                        villageDialog.dismiss();
                    }
                });

                Button cancelButton = villageDialog.findViewById(R.id.button_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        villageDialog.dismiss();
                    }
                });
            }
        });

        addVillageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createVillageDialog();
                setupVillageSpinner();
            }
        });
        // Building the village dialog here makes villageSpinner, populationInput and the buttons
        // non-null before editVillage or addVillage touch them.
        createVillageDialog();
    }

    /**
     * Creates the non-cancelable add/edit village dialog and binds its fields without showing it;
     * callers show it after setting the spinner and listeners.
     */
    private void createVillageDialog() {
        villageDialog = new Dialog(MainActivity.getInstance2());
        villageDialog.setContentView(R.layout.add_village_subcenter);
        villageDialog.setCancelable(false);

        villageSpinner = villageDialog.findViewById(R.id.spinner_villname);
        populationInput = villageDialog.findViewById(R.id.edittext_population);
        otherVillageInput = villageDialog.findViewById(R.id.edittext_other_village);
        cancelButton = villageDialog.findViewById(R.id.button_cancel);
        addButton = villageDialog.findViewById(R.id.button_add);

        String[] villages = AppHelper.getVillageNames(false);

        spinnerAdapter = new ArrayAdapter(MainActivity.getInstance2(), R.layout.spinner_textview, villages);
        villageSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Validates the dialog in order: the placeholder at position 0, a village name already in the
     * map, a population of "", "0", "00", "000" or "0000", and an Other choice with no typed name.
     * The first failure shows its toast and leaves the dialog open. On success the village is
     * stored with one blank ASHA entry, ind_state 0 and approval 1, and the whole map is saved
     * through checkVillageSelection.
     */
    private void addVillage(View view) {

        if (villageSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getContext(), MainActivity.getInstance2().getResources().getString(R.string.select_village), Toast.LENGTH_LONG).show();
        } else if (villageAshaMap.containsKey(villageSpinner.getSelectedItem().toString())) {
            Toast.makeText(getContext(), MainActivity.getInstance2().getResources().getString(R.string.same_village), Toast.LENGTH_LONG).show();
        } else if (populationInput.getText().toString().equals("") || populationInput.getText().toString().equals("0") ||
                populationInput.getText().toString().equals("00") || populationInput.getText().toString().equals("000") || populationInput.getText().toString().equals("0000")) {
            Toast.makeText(getContext(), MainActivity.getInstance2().getResources().getString(R.string.zero_population), Toast.LENGTH_LONG).show();
        } else if (villageSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && (otherVillageInput.getText() == null || otherVillageInput.getText().toString().isEmpty())) {
            otherVillageInput.setBackgroundResource(R.drawable.textfield_selector_error);
            Toast.makeText(getContext(), MainActivity.getInstance2().getResources().getString(R.string.empty_village), Toast.LENGTH_LONG).show();
        } else {
            AshaDetails entity;
            // Example: Rampur with population 250 gives AshaDetails("", "", "", "250", "Rampur",
            // "", 0, 1) under key Rampur; Other with typed Sitapur puts Sitapur in the sixth field
            // and uses it as the key.
            if(villageSpinner.getSelectedItem().toString().equalsIgnoreCase("Other")) {
                entity = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageInput.getText().toString(), 0, 1);
            } else {
                entity = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), "", 0, 1);
            }
            currentAshaList = new ArrayList<>();
            currentAshaList.add(entity);

            villageAshaMap.put(villageSpinner.getSelectedItem().toString().equals("Other") ? otherVillageInput.getText().toString() : villageSpinner.getSelectedItem().toString(), currentAshaList);
            // A new adapter over the live map shows the added village; setListViewHeight resizes
            // the list to its rows.
            villageAdapter = new VillageAdapter(MainActivity.getInstance2(), villageAshaMap, this, spinnerAdapter, villageNames, villageCodes, currentProfile);
            villageList.setAdapter(villageAdapter);

            AppHelper.setListViewHeight(villageList,villageAdapter);

            villageAdapter.notifyDataSetChanged();

            // Refreshes the per-type row lists before saving, so saveVillageMap matches the
            // village against current rows.
            reloadProfiles();

            checkVillageSelection();

            villageDialog.dismiss();
        }
    }

    /**
     * Clearing editingVillage keeps a later save from resetting approval_status on the village
     * whose edit was cancelled.
     */
    private void cancelVillageDialog(View view) {
        editingVillage = "";
        villageDialog.dismiss();
    }

    /**
     * Confirms an edit opened by editVillage: the population must be non-empty and parse above 0,
     * else a toast is shown. The village's ASHA entries are rebuilt from its stored row with the
     * new population and replace its map entry, then the list is redrawn and checkVillageSelection
     * saves. populationParam is the value shown when the dialog opened; entering the same value
     * clears editingVillage, so the save does not reset approval_status.
     */
    private void updateVillage(String populationParam, View view) {
        if (!populationInput.getText().toString().isEmpty() && Integer.parseInt(populationInput.getText().toString()) > 0) {
            if (populationInput.getText().toString().equals(populationParam)) {
                editingVillage = "";
            }
            currentAshaList = new ArrayList<>();
            AshaDetails ashaDetails;
            JSONObject updateJson = new JSONObject();
            try {
                QueryBuilder<subcenter_profile, Integer> query = profileDao.queryBuilder();
                // One pending row for the selected village is used: for "Other" (type 3) the one
                // whose NAME is the typed name, else the first type-2 row. Its ASHA entries are
                // copied only when its NAME matches the selected village or the typed "Other"
                // name, and each copy gets the new population. Every other path gives a single
                // blank entry.
                List<subcenter_profile> profiles = query.where().eq("type_of_update", villageSpinner.getSelectedItem().toString().equals("Other") ? 3 : 2).and().raw(
                        "( ind_state IS NULL OR ind_state != 2)").and().eq("village_id", AppHelper.findVillageByName(villageSpinner.getSelectedItem().toString()).getId()).query();
                if (profiles != null && profiles.size() > 0) {
                    updateJson = new JSONObject(profiles.get(0).getData());
                    for (subcenter_profile profile : profiles) {
                        if (new JSONObject(profile.getData()).optString("NAME").equals(otherVillageName)) updateJson = new JSONObject(profile.getData());
                    }
                    if (updateJson.has("ASHA") && !updateJson.isNull("ASHA")) {
                        if(updateJson.optString("NAME").equals(villageSpinner.getSelectedItem().toString()) || updateJson.optString("NAME").equals(otherVillageName)) {
                            JSONArray ashaDetails1 = updateJson.getJSONArray("ASHA");
                            if (ashaDetails1 != null) {
                                int length = ashaDetails1.length();
                                if (length > 0) {
                                    for (int i = 0; i < length; i++) {
                                        String ashaName = "";
                                        String ashaId = "";
                                        String ashaPhone = "";
                                        if (ashaDetails1.getJSONObject(i) != null) {
                                            JSONObject ashaJsonObj = ashaDetails1.getJSONObject(i);
                                            if (ashaJsonObj != null && ashaJsonObj.has("NAME")) {
                                                if (ashaJsonObj.has("NAME") && !ashaJsonObj.isNull("NAME")) {
                                                    ashaName = ashaJsonObj.optString("NAME");
                                                }
                                                if (ashaJsonObj.has("ID") && !ashaJsonObj.isNull("ID")) {
                                                    ashaId = ashaJsonObj.optString("ID");
                                                }
                                                if (ashaJsonObj.has("PHONE") && !ashaJsonObj.isNull("PHONE")) {
                                                    ashaPhone = ashaJsonObj.optString("PHONE");
                                                }
                                            }
                                        }
                                        // Example: a stored row with two ASHA objects and new
                                        // population 300 gives two entries, both with population
                                        // 300, ind_state 0 and approval 1; an object without NAME
                                        // becomes a blank entry.
                                        ashaDetails = new AshaDetails(ashaName, ashaId, ashaPhone, populationInput.getText().toString().isEmpty() ? "0" : populationInput.getText().toString(), villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                                        currentAshaList.add(ashaDetails);
                                    }
                                } else {
                                    ashaDetails = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                                    currentAshaList.add(ashaDetails);
                                }
                            } else {
                                ashaDetails = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                                currentAshaList.add(ashaDetails);
                            }
                        } else {
                            ashaDetails = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                            currentAshaList.add(ashaDetails);
                        }
                    } else {
                        ashaDetails = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                        currentAshaList.add(ashaDetails);
                    }
                } else {
                    ashaDetails = new AshaDetails("", "", "", !populationInput.getText().toString().isEmpty() ? populationInput.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                    currentAshaList.add(ashaDetails);
                }
            } catch (JSONException e) {
                // A JSONException is only logged; the entries gathered so far still replace the
                // village's map entry below.
                new ResponseError("JSON Exception subcenter_profile ASHA Detail", e);
            } catch (SQLException throwables) {
                // A database error is rethrown unchecked and ends the update before the map
                // changes.
                throw new RuntimeException(throwables);
            }
            // For Other the key is the typed name taken from the label, matching how loadVillages
            // keyed the row.
            villageAshaMap.put(villageSpinner.getSelectedItem().toString().equals("Other") ? otherVillageName : villageSpinner.getSelectedItem().toString(), currentAshaList);
            villageAdapter = new VillageAdapter(MainActivity.getInstance2(), villageAshaMap, this, spinnerAdapter, villageNames, villageCodes, currentProfile);

            villageList.setAdapter(villageAdapter);
            AppHelper.setListViewHeight(villageList,villageAdapter);
            villageAdapter.notifyDataSetChanged();
            villageDialog.dismiss();

            checkVillageSelection();
        } else {
            Toast.makeText(getContext(), "Population can't be 0", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the spinner adapter, whose first item saveVillageMap treats as the placeholder,
     * and, when the map has entries, shows them with the status map and the given row; an empty
     * map leaves the list adapter as it was.
     */
    private void refreshVillageList(subcenter_profile ashaDetail) {
        String[] villages = AppHelper.getVillageNames(false);
        spinnerAdapter = new ArrayAdapter(MainActivity.getInstance2(), R.layout.spinner_textview, villages);

        if (villageAshaMap != null && villageAshaMap.size() > 0) {
            villageAdapter = new VillageAdapter(MainActivity.getInstance2(), villageAshaMap, spinnerAdapter, subcenterModels, this, villageStatusMap, ashaDetail);
            villageList.setAdapter(villageAdapter);
            AppHelper.setListViewHeight(villageList,villageAdapter);
            villageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes one subcenter_profile row per map key, skipping keys that contain @. Each row's data
     * is a JSON object with NAME, POP and ASHA, where POP and the Other name come from the last
     * entry in the key's list. A key equal to the spinner placeholder stops the loop with a toast
     * and leaves later keys unsaved. reloadProfiles runs at the end even when the map is empty.
     */
    private void saveVillageMap(LinkedHashMap<String, ArrayList<AshaDetails>> villageAshaMap1) {
        if (villageAshaMap1.size() > 0) {
            // anmProfile is reused below as the row being written, so the worker row is kept here
            // and restored after the loop.
            subcenter_profile workerProfile = anmProfile;
            updateBlocked = false;
            otherFlag = false;
            try {
                for (Map.Entry<String, ArrayList<AshaDetails>> entry : villageAshaMap1.entrySet()) {
                    String key = entry.getKey();
                    if (key.indexOf("@") >= 0) {
                        continue;
                    }
                    ArrayList<AshaDetails> value = entry.getValue();
                    JSONArray ashaArray = new JSONArray();
                    JSONObject ashaJson;
                    String population = "";
                    String otherVill = "";
                    for (int a = 0; a < value.size(); a++) {
                        ashaJson = new JSONObject();
                        population = value.get(a).getAsha_population();
                        otherVill = value.get(a).getAsha_village_other();
                        value.get(a).getAsha_phone();
                        try {
                            // Entries with an empty name are dropped, so a village holding only
                            // the blank entry from addVillage is saved with an empty ASHA array.
                            if (!value.get(a).getAsha_name().isEmpty() || (!value.get(a).getAsha_name().equalsIgnoreCase("") && value.get(a).getAsha_name().indexOf("@") == -1)) {
                                ashaJson.put("NAME", value.get(a).getAsha_name());
                                ashaJson.put("ID", value.get(a).getAsha_id());
                                ashaJson.put("PHONE", value.get(a).getAsha_phone());

                                ashaArray.put(ashaJson);
                            }
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                    }
                    boolean other = !otherVill.isEmpty() ? true : false;
                    JSONObject villageJson = new JSONObject();
                    try {
                        if (other) {
                            villageJson.put("NAME", otherVill);
                        } else {
                            villageJson.put("NAME", key);
                        }
                        villageJson.put("POP", population);
                        villageJson.put("ASHA", ashaArray);
                    } catch (JSONException ex) {
                        ex.getMessage();
                    }

                    // the first spinner item is the placeholder, not a village
                    if (key.equalsIgnoreCase(spinnerAdapter.getItem(0).toString())) {
                        Toast.makeText(MainActivity.getInstance2(),
                                MainActivity.getInstance2().getResources().getString(R.string.subcenter_village_message),
                                Toast.LENGTH_SHORT).show();
                        // Blocking only suppresses the success toast; rows already written earlier
                        // in this loop stay saved.
                        updateBlocked = true;
                        break;
                    } else {
                        String villageId = "";
                        if (AppHelper.findVillageByName(key) != null) {
                            villageId = AppHelper.findVillageByName(key).getId();
                        }
                        // Finds the row to update among updatedProfiles, type 2 plus named type 3:
                        // a match has a NAME equal to the key or, for a listed village, a
                        // village_id equal to this village. A non-matching row leaves a freshly
                        // built row in anmProfile that a later match replaces, so the result is
                        // the first match or, with none, a new row. Example: rows Rampur, Sitapur
                        // and key Sitapur: index 0 builds a new row, index 1 picks Sitapur's row.
                        if (updatedProfiles != null && updatedProfiles.size() > 0) {
                            for (int u = 0; u < updatedProfiles.size(); u++) {
                                try {
                                    JSONObject profileJson = new JSONObject((updatedProfiles.get(u).getData() == null) ? "{}" : updatedProfiles.get(u).getData());
                                    if (profileJson.optString("NAME").equals(key) || (!other && updatedProfiles.get(u).getVillage_id().getId().equals(villageId))) {
                                        anmProfile = updatedProfiles.get(u);
                                        // An edit opened by editVillage sends the matched row back
                                        // to approval_status 1 once, then clears editingVillage.
                                        if (!editingVillage.isEmpty() && key.contains(editingVillage)) {
                                            anmProfile.setApproval_status(1);
                                            editingVillage = "";
                                        }
                                        break;
                                    }
                                    anmProfile = new subcenter_profile();
                                    anmProfile.setId(UUID.randomUUID().toString());
                                    anmProfile.setCreated_user(AppHelper.getCurrentUser().getId());
                                    anmProfile.setCreated_time(new Date());
                                    anmProfile.setApproval_status(1);
                                } catch (JSONException ex) {
                                    ex.getMessage();
                                }
                            }
                        } else {
                            anmProfile = new subcenter_profile();
                            anmProfile.setId(UUID.randomUUID().toString());
                            anmProfile.setCreated_user(AppHelper.getCurrentUser().getId());
                            anmProfile.setCreated_time(new Date());
                            anmProfile.setApproval_status(1);
                        }
                        // Other villages point at the shared Other village record and keep their
                        // own name only in the data JSON; listed villages point at their own
                        // record.
                        if (other) {
                            anmProfile.setVillage_id(AppHelper.findVillageByName("Other"));
                        } else {
                            anmProfile.setVillage_id(AppHelper.findVillageByName(key));
                        }
                        anmProfile.setData(villageJson.toString());
                        // Type 3 marks Other villages and type 2 listed ones; both ind_state
                        // branches give 2.
                        if (!otherVill.isEmpty()) {
                            anmProfile.setType_of_update(3);
                        } else {
                            if (anmProfile.getInd_state() <= 0) {
                                anmProfile.setType_of_update(2);
                            } else {
                                anmProfile.setType_of_update(2);
                            }
                        }
                        // Stamps the row with the subcenter, user, location, time and fresh global
                        // and per-individual transaction numbers, the latter drawn for the
                        // pseudo-individual no_ind followed by the subcenter id.
                        anmProfile.setIndividual_id("no_ind" + AppHelper.getSubcenter().getId());
                        anmProfile.setLat_long(MainActivity.getInstance2().getLocationString());
                        anmProfile.setSubcenter_id(AppHelper.getSubcenter());
                        anmProfile.setTxn_sub_center(AppHelper.getSubcenter().getId());
                        anmProfile.setTxn_user_id(AppHelper.getCurrentUser().getId());
                        anmProfile.setTxn_time(new Date());
                        anmProfile.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                        anmProfile.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + AppHelper.getSubcenter().getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(),
                                MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));

                        // createOrUpdate inserts a new UUID row or updates the matched one.
                        profileDao.createOrUpdate(anmProfile);
                    }
                }

            } catch (ConcurrentModificationException ex) {
                ex.getMessage();
            }

            anmProfile = workerProfile;

            if (!updateBlocked) {
                Toast.makeText(MainActivity.getInstance2(),
                        MainActivity.getInstance2().getResources().getString(R.string.subcenter_successupdated_message),
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Re-queries so the lists reflect the rows just written.
        reloadProfiles();
    }

    /**
     * Writes the worker's type-1 row and then the village rows. When AppHelper.jsonEquals finds
     * the empty object equal to anmData, the worker row is skipped and only the villages are
     * saved. Otherwise the existing row's JSON is reused so keys other than anmName, anmId and
     * anmPhone survive, or a new row with a random UUID is built when none was found. A
     * JSONException from the stored data ends the method before anything is written.
     */
    private void saveAnmProfile() {
        JSONObject anmDetail = new JSONObject();
        try {
            if (!AppHelper.jsonEquals(anmDetail, anmData)) {
                if (anmProfile == null) {
                    anmProfile = new subcenter_profile();
                    anmProfile.setId(UUID.randomUUID().toString());
                    anmProfile.setCreated_user(AppHelper.getCurrentUser().getId());
                    anmProfile.setCreated_time(new Date());
                } else {
                    anmDetail = new JSONObject(anmProfile.getData());
                }
                anmDetail.put("anmName", anmNameInput.getText().toString());
                anmDetail.put("anmId", anmId);
                anmDetail.put("anmPhone", anmPhoneText.getText().toString());

                // The worker row has no village, type 1 and approval_status 2, while village rows
                // here start at 1.
                anmProfile.setVillage_id(null);
                anmProfile.setType_of_update(1);
                anmProfile.setData(anmDetail.toString());
                anmProfile.setApproval_status(2);

                anmProfile.setIndividual_id("no_ind" + AppHelper.getSubcenter().getId());
                anmProfile.setLat_long(MainActivity.getInstance2().getLocationString());
                anmProfile.setSubcenter_id(AppHelper.getSubcenter());
                anmProfile.setTxn_sub_center(AppHelper.getSubcenter().getId());
                anmProfile.setTxn_user_id(AppHelper.getCurrentUser().getId());
                anmProfile.setTxn_time(new Date());
                anmProfile.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                anmProfile.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + AppHelper.getSubcenter().getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(),
                        MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));

                profileDao.createOrUpdate(anmProfile);
                if ((villageAshaMap != null) && (villageAshaMap.size() != 0)) {
                    saveVillageMap(villageAshaMap);
                }
            } else {
                if ((villageAshaMap != null) && (villageAshaMap.size() != 0)) {
                    saveVillageMap(villageAshaMap);
                }
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
    }

    /**
     * subcenterModels is created before bindViews and reloadProfiles so checkVillageSelection can
     * clear it. After the row lists load, the first type-1 row whose anmId equals this user's
     * fills the name and phone fields and becomes anmProfile; anmData ends as the JSON of the last
     * row parsed, matched or not. Village rows then load from updatedProfiles, which by then also
     * holds the named type-3 rows.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragment = layoutInflater.inflate(R.layout.subcenter_profile_new, viewGroup, false);

        subcenterModels = new ArrayList();
        subcenterModels2 = new ArrayList();
        bindViews(fragment);

        reloadProfiles();

        if(newProfiles != null && newProfiles.size() > 0) {
            for (int i = 0; i < newProfiles.size(); i++) {
                subcenter_profile currentProfile = newProfiles.get(i);
                try {
                    anmData = new JSONObject(currentProfile.getData());
                    if (anmData.optString("anmId").equals(anmId)) {
                        anmProfile = currentProfile;
                        anmNameInput.setText(anmData.optString("anmName"));
                        anmPhoneText.setText(anmData.optString("anmPhone"));
                        anmFound = true;
                        break;
                    }
                } catch (JSONException ex) {
                    ex.getMessage();
                }
            }
        }

        loadVillages(updatedProfiles);

        return fragment;
    }

    /**
     * Takes a list label, strips the (Other) marker, and finds the first row in allProfiles whose
     * data NAME equals the rest; "Rampur(Other)" searches for Rampur. A found row gets ind_state
     * 1, approval_status 1 and new transaction numbers through raw SQL with bound arguments,
     * outside the DAO. The row lists are then reloaded and checkVillageSelection saves the map
     * again.
     */
    public void markVillageAsSynced(String villageName1) {
        villageName = villageName1;

        if (villageName.contains("(Other)")) {
            villageName = villageName.replace("(Other)", "");
        }

        JSONObject villageJson1;
        String villageId = "";
        if (allProfiles != null && allProfiles.size() > 0) {
            for (int j = 0; j < allProfiles.size(); j++) {
                currentProfile = allProfiles.get(j);
                if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                    try {
                        // This also overwrites the shared villageJson field.
                        villageJson1 = villageJson = new JSONObject(currentProfile.getData());
                        if (villageName.equals(villageJson1.optString("NAME"))) {
                            villageId = currentProfile.getId();
                            break;
                        }
                    } catch (JSONException ex) {
                        ex.getMessage();
                    }
                }
            }
        }
        if (!villageId.isEmpty()) {
            MainActivity.getInstance2().getDatabaseHelper().getdbInstance().execSQL(
                    "UPDATE subcenter_profile set ind_state=1,approval_status=1,global_txn_num=?,indv_txn_num=? WHERE id=?",
                    new Object[]{String.valueOf(AppHelper.nextGlobalTxnNum()), String.valueOf(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + AppHelper.getSubcenter().getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao())), villageId});
        }

        reloadProfiles();

        checkVillageSelection();
    }

    /**
     * Opens a fresh village dialog for an existing list label, with the spinner and Other-name
     * input locked so only the population can change. A label such as "Rampur(Other)" selects
     * Other and sets otherVillageName and editingVillage to Rampur; a plain label selects itself
     * and leaves otherVillageName empty. The shown population is kept in initialPopulation and
     * bound into the add button's call to updateVillage.
     */
    public void editVillage(String villageString, String strPopulation) {
        createVillageDialog();
        villageName = villageString;
        editingVillage = villageName;
        otherVillageName = "";
        if (villageName.contains("(Other)")) {
            otherVillageName = villageName.replace("(Other)", "");
            editingVillage = otherVillageName;
            villageName = "Other";
        }
        initialPopulation = strPopulation;
        String[] villages = AppHelper.getVillageNames(false);
        spinnerAdapter = new ArrayAdapter(MainActivity.getInstance2(), R.layout.spinner_textview, villages);
        villageSpinner.setAdapter(spinnerAdapter);

        int spinnerPosition = -1;

        // The first item equal to the label is selected; with no match spinnerPosition stays -1.
        for (int i = 0; i < villages.length; i++) {
            if (villages[i].equals(villageName)) {
                spinnerPosition = i;
                break;
            }
        }
        villageSpinner.setSelection(spinnerPosition);
        villageSpinner.setEnabled(false);
        villageSpinner.setClickable(false);
        populationInput.setText(strPopulation);
        otherVillageInput.setText(otherVillageName);
        otherVillageInput.setEnabled(false);
        villageDialog.show();

        cancelButton.setOnClickListener(this::cancelVillageDialog);
        addButton.setOnClickListener(view -> updateVillage(strPopulation, view));
    }

    /**
     * Saves pending map changes first, then has MainActivity navigate with the village name and
     * population in the bundle that navigateTo receives.
     */
    public void openVillageDetail(String villageString, String strPopulation, int type) {
        checkVillageSelection();
        Fragment ashaFragment = new SubcenterAshaFragment();
        Bundle args = new Bundle();
        args.putString("village_name", villageString);
        args.putString("village_population", strPopulation);

        ashaFragment.setArguments(args);
        MainActivity.getInstance2().navigateTo(16, args);
    }

    /**
     * Writes the four counts as decimal text.
     */
    public void setPopulationCounts(int total, int target, int days, int headcount) {
        totalPopulation.setText("" + total);
        targetPopulation.setText("" + target);
        noOfDaysPopulation.setText("" + days);
        headOfHouseholdPopulation.setText("" + headcount);
    }

    /**
     * Runs three queries, one per type_of_update value, each excluding rows with ind_state 2; the
     * IS NULL test is needed because in SQL a NULL compared with != 2 is not true, so rows without
     * ind_state would otherwise be dropped. A SQLException is rethrown unchecked. Each type-3 row
     * with a NAME is then also added to updatedProfiles and recorded in villageStatusMap.
     */
    protected void reloadProfiles() {
        try {
            QueryBuilder<subcenter_profile, Integer> query = profileDao.queryBuilder();
            newProfiles = query.where().eq("type_of_update", 1).and().raw(
                    "( ind_state IS NULL OR ind_state != 2)").query();

            updatedProfiles = profileDao.queryBuilder().where().eq("type_of_update", 2).and().raw(
                    "( ind_state IS NULL OR ind_state != 2)").query();

            syncedProfiles = profileDao.queryBuilder().where().eq("type_of_update", 3).and().raw(
                    "( ind_state IS NULL OR ind_state != 2)").query();
        } catch (SQLException ex) {
            ex.getMessage();
            throw new RuntimeException(ex);
        }

        // The results are appended to allProfiles, which markVillageAsSynced searches.
        allProfiles.addAll(newProfiles);
        allProfiles.addAll(updatedProfiles);
        allProfiles.addAll(syncedProfiles);

        // syncedCount counts each type-3 row examined here.
        for (int i = 0; i < syncedProfiles.size(); i++) {
            int approvalStatus = syncedProfiles.get(i).getApproval_status();
            currentProfile = syncedProfiles.get(i);
            try {
                if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                    profileData = new JSONObject(syncedProfiles.get(i).getData());
                } else {
                    profileData = new JSONObject();
                }
            } catch (JSONException ex) {
                ex.getMessage();
            }
            // isNull is true for a missing or null NAME, so an unnamed type-3 row is counted but
            // not listed. Example: approval 1 and POP "120" for Rampur store
            // {"status":1,"population":"120"} under Rampur.
            if (!profileData.isNull("NAME")) {
                updatedProfiles.add(syncedProfiles.get(i));
                String villageNameParam = profileData.optString("NAME");
                JSONObject statusPopulation = new JSONObject();
                try {
                    statusPopulation.put("status", approvalStatus);
                    statusPopulation.put("population", profileData.optString("POP"));
                } catch (JSONException ex) {
                    ex.getMessage();
                }
                villageStatusMap.put(villageNameParam, statusPopulation.toString());
            }
            syncedCount++;
        }
    }
}
