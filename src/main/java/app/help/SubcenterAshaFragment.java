/*
 * Shows and saves the ASHA workers listed for one village of a subcenter profile. onCreateView
 * reads the village name and population from the arguments. It loads local subcenter_profile rows
 * through ORMLite, split into pending, updated and deleted rows by type_of_update, and turns the
 * updated rows into ashaMap, an insertion-ordered map from village key to AshaDetails list that
 * the AshaListAdapter instances display. Adding or editing an ASHA in a dialog rebuilds the
 * adapter over the same map and then calls checkVillageSelected, which saves unless some key still
 * contains "@". Saving first writes the ANM's own type 1 row when its data changed, then writes
 * each village's ASHA array into the matching updated row and reloads the profiles. Fields such as
 * pendingItem, pending_profile_row and spinnerAdapter carry state between these steps, so the
 * order of calls matters.
 */
package app.help;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import adapter.AshaListAdapter;
import app.dialog.IdLabels;
import app.util.AppHelper;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.AshaDetails;
import org.daldanex.ncd.common.ormlite.SubCenterProfModel;
import org.daldanex.ncd.common.ormlite.SubCenterProfModel2;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here runs on the main thread from lifecycle or click callbacks, and the ORMLite
 * queries and writes below run there synchronously.
 */
public class SubcenterAshaFragment extends Fragment implements IdLabels {

    /**
     * Profile row being processed. buildAshaMap and the deleted-row loop in loadProfiles set it,
     * and addAshaEntries, showEditAshaDialog and the adapters read ind_state and approval status
     * from it. If loadProfiles found no deleted rows and buildAshaMap got no updated rows, it is
     * still null.
     */
    private subcenter_profile pendingItem;
    private RuntimeExceptionDao<subcenter_profile, Integer> profileDao;
    String villageName, villagePopulation;
    String villageType = "";
    /**
     * Parsed data of the profile buildAshaMap is handling; replaced for each row.
     */
    private JSONObject profileJson = new JSONObject();
    /**
     * profileDataJson holds each deleted row's data during loadProfiles; anmJson holds the ANM's
     * own row data, set in onCreateView and saveProfileAndAshas.
     */
    JSONObject profileDataJson = new JSONObject(), anmJson = new JSONObject();
    /**
     * The row the save methods write. onCreateView points it at this user's pending row or leaves
     * it null, saveProfileAndAshas may create it, and saveAshaDetails repoints it at each village
     * row it writes.
     */
    subcenter_profile pending_profile_row;
    /**
     * Read once when the fragment object is built, so MainActivity.getInstance2() must already be
     * available. It limits pending rows to created_user and is matched against the anmId inside
     * each pending row's data.
     */
    String anmId = MainActivity.getInstance2().getAppUserId();
    private ListView ashaListView;
    private AshaListAdapter ashaAdapter;

    private TextView villageNameText;
    private TextView populationText;
    private TextView ashaCountText;
    private Button addAshaButton;
    ArrayList<SubCenterProfModel> subCenterModels = new ArrayList<>();
    ArrayList<SubCenterProfModel2> subCenterModels2 = new ArrayList<>();
    ArrayAdapter<CharSequence> spinnerAdapter;
    /**
     * Village key to the ASHA list shown and saved for it. The key is usually the village_id name
     * or, for an "Other" village, the NAME from the profile data. The map is passed by reference
     * to every AshaListAdapter built here, and saveAshaDetails writes from it.
     */
    private LinkedHashMap<String, ArrayList<AshaDetails>> ashaMap = new LinkedHashMap<>();
    /**
     * Village name of a deleted row mapped to a JSON string holding its approval status and
     * population; filled by loadProfiles and passed to the list adapter.
     */
    private LinkedHashMap<String, String> villageStatusMap = new LinkedHashMap<>();
    /**
     * Neither counter is reset, and loadProfiles runs again after each save, so villageCount keeps
     * growing across saves.
     */
    private int villageCount = 0;
    private int ashaCount = 0;
    /**
     * Filled by loadProfiles from type_of_update 1, 2 and 3. Only the type 1 query is limited to
     * this ANM's rows, and updatedProfiles also receives every deleted row whose data has a NAME.
     */
    List<subcenter_profile> pendingProfiles;
    List<subcenter_profile> updatedProfiles;
    List<subcenter_profile> deletedProfiles;
    /**
     * Rebound each time a dialog opens, so the click handlers read the fields of the dialog shown
     * most recently.
     */
    private EditText nameEditText, idEditText, phoneEditText;

    String ashaName;
    String ashaId;
    String ashaPhone;
    /**
     * Set by saveAshaDetails when a village key matches the spinner's first item; it stops the
     * save loop and suppresses the success toast.
     */
    private boolean duplicateFound = false;
    private boolean updateFlag = false;
    private boolean ownProfileFound = false;
    ArrayList<AshaDetails> ashaList = null;

    /**
     * Gathers the three lists on every loadProfiles call. Nothing here clears it, so a reload
     * after a save appends them again.
     */
    List<subcenter_profile> allProfiles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subcenter_asha_screen, container, false);
        // village_name must be present: initViews calls contains on villageName without a null
        // check.
        Bundle fetchedArgs = getArguments();
        if (null != fetchedArgs) {
            villageName = fetchedArgs.getString("village_name");
            villagePopulation = fetchedArgs.getString("village_population");
        }
        // initViews must run before loadProfiles, because it obtains the profileDao that
        // loadProfiles queries.
        initViews(view);
        loadProfiles();
        // Looks for the pending row whose data JSON has anmId equal to this user's id. The first
        // match stays in pending_profile_row and ends the scan, a non-matching row resets it to
        // null, and a row whose data fails to parse leaves it pointing at that row until the next
        // row is checked.
        if (null != pendingProfiles && pendingProfiles.size() > 0) {
            for (int pos = 0; pos < pendingProfiles.size(); pos++) {
                pending_profile_row = pendingProfiles.get(pos);
                try {
                    anmJson = new JSONObject(pending_profile_row.getData());
                    if (anmJson.optString("anmId").equals(anmId)) {
                        ownProfileFound = true;
                        break;
                    } else {
                        pending_profile_row = null;
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
        // Only updatedProfiles feed the list, but by now loadProfiles has already appended to it
        // the deleted rows that carry a NAME.
        buildAshaMap(updatedProfiles);
        return view;
    }
    /**
     * Turns the ASHA array in one profile's data into AshaDetails and stores the list in ashaMap,
     * replacing any list already under that key. A missing or null ASHA gives one blank entry with
     * population "0", stored under key even when village_other is set. Otherwise the list goes
     * under village_other if it is non-empty, else under key. Every entry takes ind_state and
     * approval status from pendingItem, so the caller must set pendingItem first. A JSONException
     * in the array branch, such as ASHA not being an array, abandons the profile and stores
     * nothing.
     */
    private void addAshaEntries(JSONObject profJson, LinkedHashMap<String, ArrayList<AshaDetails>> ashaMap,
                                String key, String population, boolean isNew, String village_other) {

        try {
            ArrayList<AshaDetails> ashaList = new ArrayList<>();
            if (!profJson.has("ASHA") || profJson.isNull("ASHA")) {
                AshaDetails a = new AshaDetails("", "", "", "0", key,village_other,pendingItem.getInd_state(),pendingItem.getApproval_status());
                ashaList.add(a);
                ashaMap.put(key, ashaList);
            } else {
                JSONArray jsonArray = profJson.getJSONArray("ASHA");
                if (null != jsonArray) {
                    int len = jsonArray.length();
                    if (len > 0) {
                        for (int pos = 0; pos < len; pos++) {
                            if (jsonArray.getJSONObject(pos) != null) {
                                JSONObject ashaObj = jsonArray.getJSONObject(pos);
                                if (ashaObj != null) {
                                    // An element without NAME still adds a blank row that carries
                                    // the population, so the list gets one row per array element.
                                    if (ashaObj.has("NAME")) {
                                        String name = "";
                                        if (ashaObj.has("NAME") && !ashaObj.isNull("NAME"))
                                            name = ashaObj.optString("NAME");
                                        String id = "";
                                        if (ashaObj.has("ID") && !ashaObj.isNull("ID"))
                                            id = ashaObj.optString("ID");
                                        String phone = "";
                                        if (ashaObj.has("PHONE") && !ashaObj.isNull("PHONE"))
                                            phone = ashaObj.optString("PHONE");

                                        // An empty population becomes "0"; buildAshaMap has
                                        // already turned the text "null" into "0".
                                        if (population.isEmpty())
                                            population = "0";

                                        AshaDetails ashaRow = new
                                                AshaDetails(name, id, phone, population, key,village_other,pendingItem.getInd_state(),pendingItem.getApproval_status());
                                        ashaList.add(ashaRow);
                                    } else {
                                        if (population.isEmpty())
                                            population = "0";
                                        AshaDetails ashaRow = new
                                                AshaDetails("", "", "", population, key,village_other,pendingItem.getInd_state(),pendingItem.getApproval_status());
                                        ashaList.add(ashaRow);
                                    }
                                }
                            }

                        }
                        // Example: village "Other", NAME "Ward 5" and one ASHA give ashaMap["Ward
                        // 5"] = [that ASHA]. With village "Ward 5" and other_village "", the list
                        // goes under "Ward 5".
                        if(village_other.equalsIgnoreCase("")){
                            ashaMap.put(key, ashaList);
                        }else {
                            ashaMap.put(village_other, ashaList);
                        }

                    } else {
                        // An empty array still yields one blank row, so the village still gets a
                        // map entry.
                        if (population.isEmpty())
                            population = "0";
                        AshaDetails ashaRow = new AshaDetails("", "", "", population, key,village_other,pendingItem.getInd_state(),pendingItem.getApproval_status());
                        ashaList.add(ashaRow);
                        if(village_other.equalsIgnoreCase("")){
                            ashaMap.put(key, ashaList);
                        }else {
                            ashaMap.put(village_other, ashaList);
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Passes each given profile through addAshaEntries in list order. It then always calls
     * showAshaList, even for a null or empty list, so spinnerAdapter is assigned on every call.
     */
    private void buildAshaMap(List<subcenter_profile> listProfiles) {
        if (null != listProfiles) {

            if (listProfiles.size() > 0) {
                // village and population carry over to the next profile when it does not set them
                String village = "";
                String population = "";
                String other_village="";

                for (int pos = 0; pos < listProfiles.size(); pos++) {
                    pendingItem = listProfiles.get(pos);
                    boolean isKeyAvail = false;
                    // Cleared for each profile so that an "Other" name does not carry into the
                    // next one.
                    other_village = "";
                    try {
                        // The village_id name is used when present; otherwise the previous
                        // profile's village is reused, so a first profile without one gets the key
                        // "".
                        if (null != pendingItem.getVillage_id()) {
                            if (null != pendingItem.getVillage_id().getName()) {
                                village = pendingItem.getVillage_id().getName();
                            }
                        }

                        // Null or empty data parses as an empty object, which has no POP and no
                        // ASHA.
                        if (null != pendingItem.getData() && !pendingItem.getData().isEmpty()) {
                            profileJson = new JSONObject(pendingItem.getData());
                        } else {
                            profileJson = new JSONObject();
                        }
                        if (profileJson.has("POP")) {

                            population = profileJson.getString("POP");
                            // A JSON null stored as POP comes back from getString as the text
                            // "null" and is mapped to "0".
                            if (population.equalsIgnoreCase("null")) {
                                population = "0";
                            }
                        }

                        // The loop body ends with break, so it runs at most once, and the choice
                        // depends only on whether village is "Other".
                        if (ashaMap.size() > 0) {
                            try {
                                Set<Map.Entry<String, ArrayList<AshaDetails>>> entries = ashaMap.entrySet();
                                // Only the first entry is looked at
                                for (Map.Entry<String, ArrayList<AshaDetails>> entry : entries) {
                                    String key = entry.getKey();
                                    ArrayList<AshaDetails> value = entry.getValue();
                                    // For "Other", the profile's NAME becomes other_village, so
                                    // the list is keyed by that name unless ASHA is missing.
                                    if (village.equalsIgnoreCase("Other")) {
                                        other_village = profileJson.optString("NAME");
                                        addAshaEntries(profileJson, ashaMap, village, population, true,other_village);
                                        isKeyAvail = true;
                                        ashaCount++;
                                    }
                                    break;
                                }
                            } catch (ConcurrentModificationException e) {
                                e.getMessage();
                            }
                            // A village that is not "Other" is added with an empty other_village
                            // and so keyed by its village name. A second profile with the same
                            // village replaces the first one's list but keeps its position in the
                            // map.
                            if (!isKeyAvail) {
                                addAshaEntries(profileJson, ashaMap, village, population, true,other_village);
                                ashaCount++;
                            }
                        } else {
                            // First profile: same result as the two branches above, with NAME used
                            // as other_village only for "Other".
                            addAshaEntries(profileJson, ashaMap, village, population, false, village.equalsIgnoreCase("Other") ? profileJson.optString("NAME") : other_village);
                            ashaCount++;
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
            }
        }
        showAshaList();
    }

    /**
     * Builds spinnerAdapter from AppHelper.getVillageNames(false), whose item 0 saveAshaDetails
     * reads later. When the map has entries, it also builds an adapter over the whole map.
     */
    private void showAshaList()
    {
        String[] spinenerItems = AppHelper.getVillageNames(false);
        spinnerAdapter = new
                ArrayAdapter<CharSequence>(MainActivity.getInstance(), R.layout.spinner_textview, spinenerItems);
        if (ashaMap != null && ashaMap.size() > 0) {
                ashaAdapter = new AshaListAdapter(MainActivity.getInstance(), ashaMap, spinnerAdapter, subCenterModels, this, villageStatusMap, villageName);
                // The adapter is attached only when the current village has a list whose first
                // name is non-empty. The height and change notice are applied to the new adapter
                // either way.
                if (ashaMap.get(villageName) != null) {
                    if (!ashaMap.get(villageName).get(0).getAsha_name().equals("") && ashaMap.get(villageName).get(0).getAsha_name() != null) {
                        ashaListView.setAdapter(ashaAdapter);
                    }
                }
                AppHelper.setListViewHeight(ashaListView, ashaAdapter);
                ashaAdapter.notifyDataSetChanged();
            }
        }
    /**
     * Runs before every save. If any map key contains "@", a toast asks for a village and nothing
     * is saved; otherwise saveProfileAndAshas runs. subCenterModels is cleared whenever the map
     * has entries.
     */
    private void checkVillageSelected() {
        boolean isValueSelected = false;
        if (ashaMap.size() > 0) {
            subCenterModels.clear();
            try {
                Set<Map.Entry<String, ArrayList<AshaDetails>>> entries = ashaMap.entrySet();
                for (Map.Entry<String, ArrayList<AshaDetails>> entry : entries) {
                    String key = entry.getKey();
                    if (key.indexOf("@") >= 0) {
                        isValueSelected = true;
                        break;
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.getMessage();
            }
        }

        if (isValueSelected) {
            Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.subcenter_village_selectvillage), Toast.LENGTH_SHORT).show();
        } else {
            saveProfileAndAshas();
        }
    }

    private void initViews(View view) {

        String villageName2 = villageName;

        // Example: "Ward 5(Other)" becomes "Ward 5" with villageType "Other"; replace removes
        // every "(Other)" in the name.
        if(villageName2.contains("(Other)")){
            villageName2 = villageName2.replace("(Other)","");
            villageType = "Other";
        }
        // Copied into a final local so the click lambda keeps the type fixed at this point.
        final String villageType2 = villageType;
        villageName = villageName2;

        profileDao = MainActivity.getInstance().getDatabaseHelper().getANMProfileRuntimeExcetionDao();
        villageNameText = view.findViewById(R.id.asha_village_name);
        villageNameText.setText(villageName);
        populationText = view.findViewById(R.id.total_population_asha);
        populationText.setText(villagePopulation);
        addAshaButton = view.findViewById(R.id.add_asha_txt);
        ashaListView = view.findViewById(R.id.subcenter_listview_asha);
        ashaCountText = view.findViewById(R.id.number_of_asha_present);
        addAshaButton.setOnClickListener(v -> onAddAshaClick(villageType2, v));
    }

    private void onAddAshaClick(String villageType2, View view) {
        showAddAshaDialog(villageType2);
    }

    /**
     * Opens a dialog that cannot be cancelled. On Add, the values are checked, the new ASHA is
     * handed to a fresh adapter together with the shared map, and checkVillageSelected saves at
     * once.
     */
    private void showAddAshaDialog(String villageType2) {
            final Dialog dialog = new Dialog(MainActivity.getInstance());
            dialog.setContentView(R.layout.add_asha_subcenter);
            dialog.setCancelable(false);

            nameEditText = (EditText) dialog.findViewById(R.id.edittext_asha_name);
            idEditText = (EditText) dialog.findViewById(R.id.edittext_asha_id);
            phoneEditText = (EditText) dialog.findViewById(R.id.edittext_asha_phone);
            dialog.show();

            Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        Button add = (Button) dialog.findViewById(R.id.button_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field is rejected when it is empty or exactly "0". Checks stop at the first
                // failure and the dialog stays open.
                if (nameEditText.getText().toString().equals("") || nameEditText.getText().toString().equals("0")) {
                    Toast.makeText(getContext(), "Name Cant be empty", Toast.LENGTH_LONG).show();
                } else if (idEditText.getText().toString().equals("") || idEditText.getText().toString().equals("0")) {
                    Toast.makeText(getContext(), "ID Cant be empty", Toast.LENGTH_LONG).show();
                } else if (phoneEditText.getText().toString().equals("") || phoneEditText.getText().toString().equals("0")) {
                    Toast.makeText(getContext(), "Phone number Cant be empty", Toast.LENGTH_LONG).show();
                } else {
                    ashaName = nameEditText.getText().toString();
                    // The typed ID is prefixed with the district's state id and a hyphen: state id
                    // 9 and input 123 give "9-123".
                    ashaId = AppHelper.getDistrict().getState_id().getId() + "-" + idEditText.getText().toString();
                    ashaPhone = phoneEditText.getText().toString();
                    // false marks an add, where showEditAshaDialog passes true. pendingItem is
                    // whichever profile was processed last.
                    ashaAdapter = new AshaListAdapter(MainActivity.getInstance(), SubcenterAshaFragment.this,
                            ashaMap, ashaName, ashaId, ashaPhone, villageType2, villageName, villagePopulation,pendingItem,false
                    );
                    ashaListView.setAdapter(ashaAdapter);
                    AppHelper.setListViewHeight(ashaListView, ashaAdapter);
                    ashaAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    // Saving starts only after the dialog closes, and checkVillageSelected can
                    // still refuse when a key contains "@".
                    checkVillageSelected();
                }
            }
        });
    }

    /**
     * Shows ashaDetailsList, which callers set through setAshaList beforehand, updates the count
     * and then runs the save check.
     */
    public void showAshaAdapter(){
        ashaAdapter = new AshaListAdapter(MainActivity.getInstance(), SubcenterAshaFragment.this, ashaDetailsList);
        ashaListView.setAdapter(ashaAdapter);
        AppHelper.setListViewHeight(ashaListView, ashaAdapter);
        ashaAdapter.notifyDataSetChanged();
        setAshaCountText(ashaDetailsList.size());
        checkVillageSelected();
    }
    /**
     * Holds the caller's own list, since setAshaList assigns the reference.
     */
    ArrayList<AshaDetails> ashaDetailsList = new ArrayList<>();
    /**
     * The count is shown followed by a space: 3 becomes "3 ".
     */
    public void setAshaCountText(int count){
        ashaCountText.setText(count+" ");
    }

     public void setAshaList(ArrayList<AshaDetails>ashaDetails){
     ashaDetailsList = ashaDetails;
    }


    /**
     * Edits the ASHA at position in the current village's list. The ID field is disabled, so the
     * shown ID is saved unchanged, and unlike an add no state prefix is put in front of it.
     */
    public void showEditAshaDialog(String name, String id, String phone,int position) {
        final Dialog dialog = new Dialog(MainActivity.getInstance());
        dialog.setContentView(R.layout.add_asha_subcenter);
        dialog.setCancelable(false);

        nameEditText = (EditText) dialog.findViewById(R.id.edittext_asha_name);
        nameEditText.setText(name);

        idEditText = (EditText) dialog.findViewById(R.id.edittext_asha_id);
        idEditText.setText(id);
        idEditText.setEnabled(false);

        phoneEditText = (EditText) dialog.findViewById(R.id.edittext_asha_phone);
        phoneEditText.setText(phone);
        dialog.show();

        Button cancel = (Button) dialog.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button add = (Button) dialog.findViewById(R.id.button_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameEditText.getText().toString().equals("") || nameEditText.getText().toString().equals("0")) {
                    Toast.makeText(getContext(), "Name Cant be empty", Toast.LENGTH_LONG).show();
                } else if (idEditText.getText().toString().equals("") || idEditText.getText().toString().equals("0")) {
                    Toast.makeText(getContext(), "ID Cant be empty", Toast.LENGTH_LONG).show();
                } else if (phoneEditText.getText().toString().equals("") || phoneEditText.getText().toString().equals("0")) {
                    Toast.makeText(getContext(), "Phone number Cant be empty", Toast.LENGTH_LONG).show();
                } else {
                    ashaName = nameEditText.getText().toString();
                    ashaId = idEditText.getText().toString();
                    ashaPhone = phoneEditText.getText().toString();

                    // Population, type and village come from this fragment's own arguments, not
                    // from the replaced entry. The status fields come from pendingItem, which must
                    // not be null here.
                    AshaDetails newAshaDetail = new AshaDetails(ashaName,ashaId,ashaPhone,villagePopulation,villageType,villageName,pendingItem.getInd_state(),pendingItem.getApproval_status());
                    // Requires ashaMap to hold villageName and position to lie within its list;
                    // the entry is replaced in place and the order is kept.
                    ashaMap.get(villageName).remove(position);
                    ashaMap.get(villageName).add(position,newAshaDetail);

                    ashaAdapter = new AshaListAdapter(MainActivity.getInstance(), SubcenterAshaFragment.this,
                            ashaMap, ashaName, ashaId, ashaPhone, villageType, villageName, villagePopulation,pendingItem,true
                    );
                    ashaListView.setAdapter(ashaAdapter);
                    AppHelper.setListViewHeight(ashaListView, ashaAdapter);
                    ashaAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    checkVillageSelected();
                }
            }
        });
    }
    /**
     * Reloads the three kinds of profile rows and, from the deleted rows, fills villageStatusMap
     * and extends updatedProfiles. It is called from onCreateView and again at the end of
     * saveAshaDetails, and it does not rebuild ashaMap.
     */
    protected void loadProfiles() {
        try {
            // The raw clause keeps rows whose ind_state is NULL or anything but 2, because a plain
            // != would also drop NULL rows in SQL.
            pendingProfiles = profileDao.queryBuilder()
                    .where()
                    .eq("type_of_update", 1)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("created_user", anmId)
                    .query();

            updatedProfiles = profileDao.queryBuilder()
                    .where()
                    .eq("type_of_update", 2)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();

            deletedProfiles = profileDao.queryBuilder()
                    .where()
                    .eq("type_of_update", 3)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();


        } catch (SQLException e) {
            e.getMessage();
            // A database failure is rethrown unchecked and ends onCreateView or the save that
            // called this.
            throw new RuntimeException(e);
        }

        allProfiles.addAll(pendingProfiles);
        allProfiles.addAll(updatedProfiles);
        allProfiles.addAll(deletedProfiles);

        int pos = 0;
        // Every deleted row adds to villageCount; only rows with a non-null NAME are used further.
        while (deletedProfiles.size() > pos) {
            int appStatus = deletedProfiles.get(pos).getApproval_status();
            pendingItem = deletedProfiles.get(pos);
            try {
                if (null != pendingItem.getData() && !pendingItem.getData().isEmpty()) {
                    profileDataJson = new JSONObject(deletedProfiles.get(pos).getData());
                } else {
                    profileDataJson = new JSONObject();
                }
            } catch (JSONException e) {
                e.getMessage();
            }

            // isNull is also true when NAME is missing. Example: data {"NAME":"Ward
            // 5","POP":"250"} with approval status 1 adds the row to updatedProfiles and sets
            // villageStatusMap["Ward 5"] to {"status":1,"population":"250"}.
            if (!profileDataJson.isNull("NAME")) {
                updatedProfiles.add(deletedProfiles.get(pos));
                String village_name = profileDataJson.optString("NAME");
                JSONObject villageStatusObj = new JSONObject();
                try {
                    villageStatusObj.put("status", appStatus);
                    villageStatusObj.put("population", profileDataJson.optString("POP"));
                } catch (JSONException e) {
                    e.getMessage();
                }
                villageStatusMap.put(village_name, villageStatusObj.toString());
            }
            villageCount++;
            pos++;
        }

    }

    /**
     * Writes the ANM's own type 1 row when its data would change. It then saves the village ASHA
     * lists, or calls navigateTo(1, null) when the map is empty.
     */
    private void saveProfileAndAshas() {
        JSONObject newProfJson = new JSONObject();
        List<subcenter_profile> ls = null;
        try {
            // Queried again instead of reusing the list from onCreateView, so rows written since
            // then are seen.
            ls = profileDao.queryBuilder().where()
                    .eq("type_of_update", 1)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("created_user", anmId)
                    .query();
            pendingProfiles = ls;

            if (null == pendingProfiles || pendingProfiles.isEmpty()) {
                // With no pending row in the database and none kept from before, a new row is made
                // with a random UUID id, the current user and the current time. anmJson is
                // emptied, so the values copied below are empty strings.
                if (null == pending_profile_row) {
                    pending_profile_row = new subcenter_profile();
                    pending_profile_row.setId(UUID.randomUUID().toString());
                    pending_profile_row.setCreated_user(AppHelper.getCurrentUser().getId());
                    pending_profile_row.setCreated_time(new Date());
                    anmJson = new JSONObject();
                }
            } else {
                // Otherwise the first pending row of this user is used and its data is parsed.
                pending_profile_row = pendingProfiles.get(0);
                anmJson = new JSONObject(pending_profile_row.getData());
            }
            // Only anmName, anmId and anmPhone are kept, and optString turns a missing key into an
            // empty string.
            newProfJson.put("anmName", anmJson.optString("anmName"));
            newProfJson.put("anmId", anmJson.optString("anmId"));
            newProfJson.put("anmPhone", anmJson.optString("anmPhone"));

            // The row is rewritten only when AppHelper.jsonEquals reports a difference from the
            // stored data; in both branches the same map check follows.
            if (!AppHelper.jsonEquals(newProfJson, anmJson)) {
                pending_profile_row.setVillage_id(null);
                pending_profile_row.setType_of_update(1);
                pending_profile_row.setData(newProfJson.toString());
                // The write marks the row as type 1 with approval status 2, clears village_id and
                // ties it to the current subcenter. individual_id is "no_ind" followed by the
                // subcenter id, the same key passed to nextIndvTxnNum.
                pending_profile_row.setApproval_status(2);
                pending_profile_row.setIndividual_id("no_ind" + AppHelper.getSubcenter().getId());
                pending_profile_row.setLat_long(MainActivity.getInstance().getLocationString());
                pending_profile_row.setSubcenter_id(AppHelper.getSubcenter());
                pending_profile_row.setTxn_sub_center(AppHelper.getSubcenter().getId());
                pending_profile_row.setTxn_user_id(AppHelper.getCurrentUser().getId());
                pending_profile_row.setTxn_time(new Date());
                // Every write draws new global and individual transaction numbers.
                pending_profile_row.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                pending_profile_row.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(
                                subcenter_profile.class),
                        "no_ind" + AppHelper.getSubcenter().getId(),
                        AppHelper.getCurrentUser().getId(),
                        AppHelper.getSubcenter(),
                        MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(),
                        MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao())
                );
                profileDao.createOrUpdate(pending_profile_row);
                if (null == ashaMap || ashaMap.size() == 0) {
                    MainActivity.getInstance().navigateTo(1, null);
                } else {
                    saveAshaDetails(ashaMap);
                }
            } else {
                if (null == ashaMap || ashaMap.size() == 0) {
                    MainActivity.getInstance().navigateTo(1, null);
                } else {
                    saveAshaDetails(ashaMap);
                }
            }
        } catch (JSONException | SQLException s) {
            // A failure ends the save silently, with no toast and no navigation.
            s.getMessage();
        }
    }

    /**
     * Writes each village's ASHA list into the ASHA array of the updated row whose data NAME
     * equals the map key, or clears that array when the list is empty. A key matching the
     * spinner's first item stops the loop with a message, so later villages are not written and no
     * success toast shows. It ends by reloading the profiles.
     */
    private void saveAshaDetails(LinkedHashMap<String, ArrayList<AshaDetails>> ashaMap) {
        if (ashaMap.size() > 0) {
            duplicateFound = false;
            updateFlag = false;
            try {
                Set<Map.Entry<String, ArrayList<AshaDetails>>> entries = ashaMap.entrySet();
                for (Map.Entry<String, ArrayList<AshaDetails>> entry : entries) {

                    String village_name = entry.getKey();
                    if (null != entry.getValue() && entry.getValue().size() > 0) {
                        // A list is saved only when its key equals the first entry's village or
                        // other-village value.
                        if(village_name.equals(entry.getValue().get(0).getAsha_village())||village_name.equals(entry.getValue().get(0).getAsha_village_other())) {
                            ArrayList<AshaDetails> ashaList = entry.getValue();
                            JSONArray ashaJsonArray = new JSONArray();
                            for (int i = 0; i < ashaList.size(); i++) {
                                // Blank placeholder rows are left out, so a village holding only
                                // placeholders saves an empty array. Example: [A/7/9, blank] gives
                                // [{"NAME":"A","ID":"7","PHONE":"9"}].
                                if (!ashaList.get(i).getAsha_name().isEmpty()) {
                                    JSONObject ashaObj = new JSONObject();
                                    try {
                                        if (ashaList.get(i).getAsha_name().isEmpty() && (ashaList.get(i).getAsha_name().equalsIgnoreCase("") || ashaList.get(i).getAsha_name().indexOf("@") != -1))
                                            continue;
                                        else {
                                            ashaObj.put("NAME", ashaList.get(i).getAsha_name());
                                            ashaObj.put("ID", ashaList.get(i).getAsha_id());
                                            ashaObj.put("PHONE", ashaList.get(i).getAsha_phone());
                                            ashaJsonArray.put(ashaObj);
                                        }
                                    } catch (JSONException e) {
                                        e.getMessage();
                                    }
                                }
                            }
                            // Compared case-insensitively with the spinner's first item, which
                            // showAshaList must have built before this; a match sets
                            // duplicateFound.
                            if (!village_name.equalsIgnoreCase(spinnerAdapter.getItem(0).toString())) {
                                boolean rowFound = false;
                                // The match on the data's NAME is exact and case-sensitive, and
                                // the first matching row wins. With no match the village is
                                // skipped and nothing is written.
                                if (null != updatedProfiles && updatedProfiles.size() > 0) {
                                    for (int index = 0; index < updatedProfiles.size(); index++) {
                                        try {
                                            JSONObject temp = new JSONObject(updatedProfiles.get(index).getData());
                                            String temo2 = temp.optString("NAME");
                                            if (temo2.equals(village_name)) {
                                                pending_profile_row = updatedProfiles.get(index);
                                                rowFound = true;
                                                break;
                                            }
                                        } catch (JSONException e) {
                                            e.getMessage();
                                        }
                                    }
                                }
                                if (!rowFound) {
                                    continue;
                                }
                                JSONObject ashaDataJson = null;
                                try {
                                    ashaDataJson = new JSONObject(pending_profile_row.getData());
                                    // Only the ASHA key is replaced; the row's other data keys
                                    // stay as they are.
                                    ashaDataJson.put("ASHA", ashaJsonArray);
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                                pending_profile_row.setData(ashaDataJson.toString());
                                // The row is stamped like the ANM row, with location, subcenter,
                                // user, time and new transaction numbers, and then saved with
                                // createOrUpdate.
                                pending_profile_row.setLat_long(MainActivity.getInstance().getLocationString());
                                pending_profile_row.setSubcenter_id(AppHelper.getSubcenter());
                                pending_profile_row.setTxn_sub_center(AppHelper.getSubcenter().getId());
                                pending_profile_row.setTxn_user_id(AppHelper.getCurrentUser().getId());
                                pending_profile_row.setTxn_time(new Date());
                                pending_profile_row.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                                pending_profile_row.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class),
                                        "no_ind" + AppHelper.getSubcenter().getId(),
                                        AppHelper.getCurrentUser().getId(),
                                        AppHelper.getSubcenter(),
                                        MainActivity.getInstance().getDatabaseHelper()
                                                .getIndTxnTableRuntimeExcetionDao(),
                                        MainActivity.getInstance().getDatabaseHelper()
                                                .getTxnRuntimeExceptionDao()));
                                profileDao.createOrUpdate(pending_profile_row);

                            } else {
                                Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.subcenter_village_message), Toast.LENGTH_SHORT).show();
                                duplicateFound = true;
                                break;
                            }
                        }
                    } else {
                        // An empty list still clears the stored ASHA array of the matching row, as
                        // long as that row exists and has data.
                        if (null != updatedProfiles && updatedProfiles.size() > 0) {
                            boolean rowFound = false;
                            for (int index = 0; index < updatedProfiles.size(); index++) {
                                try {
                                    JSONObject temp = new JSONObject(updatedProfiles.get(index).getData());
                                    String temo2 = temp.optString("NAME");
                                    if (temo2.equals(village_name)) {
                                        pending_profile_row = updatedProfiles.get(index);
                                        rowFound = true;
                                        break;
                                    }
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                            }
                            // rowFound is checked first, so a pending_profile_row left over from
                            // an earlier village is never written here.
                            if (!rowFound || null == pending_profile_row.getData() || pending_profile_row.getData().isEmpty()) {
                                continue;
                            } else {
                                JSONObject tempOjb = null;
                                try {
                                    tempOjb = new JSONObject(pending_profile_row.getData());
                                    JSONArray ashaObj = new JSONArray();
                                    tempOjb.put("ASHA", ashaObj);
                                    pending_profile_row.setData(tempOjb.toString());
                                    pending_profile_row.setLat_long(MainActivity.getInstance().getLocationString());
                                    pending_profile_row.setSubcenter_id(AppHelper.getSubcenter());
                                    pending_profile_row.setTxn_sub_center(AppHelper.getSubcenter().getId());
                                    pending_profile_row.setTxn_user_id(AppHelper.getCurrentUser().getId());
                                    pending_profile_row.setTxn_time(new Date());
                                    pending_profile_row.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                                    pending_profile_row.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class),
                                            "no_ind" + AppHelper.getSubcenter().getId(),
                                            AppHelper.getCurrentUser().getId(),
                                            AppHelper.getSubcenter(),
                                            MainActivity.getInstance().getDatabaseHelper()
                                                    .getIndTxnTableRuntimeExcetionDao(),
                                            MainActivity.getInstance().getDatabaseHelper()
                                                    .getTxnRuntimeExceptionDao()));
                                    profileDao.createOrUpdate(pending_profile_row);
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                            }
                        }
                    }

                }
            }catch (ConcurrentModificationException e){
                e.getMessage();
            }
            if (!duplicateFound) {
                Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.subcenter_successupdated_message), Toast.LENGTH_SHORT).show();
            }
        }
        // Runs even when the map is empty and refreshes the lists and villageStatusMap for the
        // next save; updatedProfiles gets the deleted rows appended again.
        loadProfiles();
    }
}
