/*
 * Shows one family's address and area details and a list of its active members, each with photo
 * and score. onViewCreated reads the arguments, may show a saved-enrolment dialog, and stores the
 * family id in a static field. bindViews then wires the DAOs and views and calls loadMembers when
 * that id is non-empty. loadMembers fills the header through showFamilyDetails, then builds one
 * list item per member for IndividualSearchAdapter. Tapping a member, or the add button, navigates
 * through MainActivity with a Bundle.
 */
package app.family;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseFragment;

import app.log.ResponseError;
import app.util.AppHelper;
import search.IndividualSearchAdapter;
import model.Individual;

public class FamilyLandingFragment extends BaseFragment {

    /**
     * Result of the family query by id; only its first element is ever read, in showFamilyDetails.
     */
    List<family> families = null;
    /**
     * Members of the family whose ind_state is 0 or NULL; assigned only when the family row was
     * found.
     */
    List<individual> individuals = null;
    private RuntimeExceptionDao<photograph, Integer> photographDao = null;
    private RuntimeExceptionDao<individual, Integer> individualDao = null;
    private RuntimeExceptionDao<family, Integer> familyDao = null;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private JSONObject additionalDetails;
    private TextView villageView;
    private TextView addressView;
    private TextView ashaNameView;
    private TextView subcentreView;
    private TextView phcView;
    private TextView hamletView ;
    JSONObject individualJson;
    private RecyclerView memberRecycler;
    private IndividualSearchAdapter memberAdapter;
    private IndividualSearchAdapter.IndividualItem memberItem;
    /**
     * Built fresh by loadMembers only when at least one member is found; otherwise it keeps its
     * earlier value.
     */
    private List<IndividualSearchAdapter.ListItem> memberItems;
    private ImageView addIndividualButton;
    /**
     * Set by showFamilyDetails from the first query result, so it stays null until a family has
     * loaded.
     */
    private family family;
    private LinearLayout memberLabel;

    /**
     * Static, so it is shared by every instance and survives the fragment being recreated; a later
     * bundle without "family_id" keeps the last id.
     */
    private static String familyId;

    /**
     * Sends the loaded family entity as a Parcelable under "family_id", not the id string that
     * onViewCreated reads under the same key.
     */
    private void onAddIndividualClicked(View v){
        Bundle bundle = new Bundle();
        bundle.putParcelable("family_id",family);
        MainActivity.getInstance2().navigateTo(54,bundle);
    }

    /**
     * Precondition: families is non-null and non-empty, which loadMembers checks before calling.
     * The address view is only overwritten for a non-empty value, so the layout's default text
     * stays otherwise.
     */
    private void showFamilyDetails(){
        family = families.get(0);
        if (family.getAddress_details() != null && family.getAddress_details().length() > 0) {
            addressView.setText(family.getAddress_details());
        }

        String villageName = family.getVillage_id().getName();

        // Null or the literal text "null" becomes a single space; its length is 1, so the check
        // below still passes and the view shows a blank.
        if(villageName == null || villageName.equalsIgnoreCase("null")) villageName = " ";

        // For the localized "other" village, the free-text village is appended after a dash,
        // giving the "other" string followed by "-" and the typed name.
        if (villageName.equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
            villageName += "-"+family.getVillage_other();
        }
        if (villageName.length() > 0) {
            villageView.setText(villageName);
        }
        // additional_details holds JSON text and only its "hamlet" key is read; the hamlet view is
        // then disabled so it can't be edited. A parse failure is reported through ResponseError
        // and the rest of the header is still filled.
        if(family.getAdditional_details() != null){
            try{
                additionalDetails = new JSONObject(family.getAdditional_details());
                if (additionalDetails.has("hamlet")) {
                    hamletView.setText(additionalDetails.optString("hamlet"));
                    hamletView.setEnabled(false);
                }
            } catch (JSONException e) {
                new ResponseError("JSONException family data", e);
            }
        }
        String ashaName = MainActivity.getInstance2().getAshaName(true);
        if (ashaName != null && ashaName.length() > 0) {
            ashaNameView.setText(ashaName);
        }

        // The PHC name comes from the current subcentre held by AppHelper, not from the family
        // row.
        phcView.setText(AppHelper.getSubcenter().getPhc_id().getName());

    }

    private static void onDialogOk(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.family_landing_asha, container, false);
        return view;
    }

    @Override
    protected void onViewCreated(View view) {
        Bundle bundle = getArguments();

        // With no arguments neither the dialog nor the id step runs, and the static familyId from
        // an earlier instance is used.
        if (bundle != null) {
            // The confirmation dialog appears only when "ind_enrolment" is present and true.
            if(bundle.containsKey("ind_enrolment") &&
                    bundle.getBoolean("ind_enrolment")){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                alertDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.individual_information));
                alertDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.quick_enrollment)+" "+
                        MainActivity.getInstance2().getResources().getString(R.string.saved_successfully));
                alertDialog.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok),
                        (dialogInterface, i) -> onDialogOk(dialogInterface, i));
                alertDialog.show();
            }

            if(bundle.containsKey("family_id"))
                familyId = bundle.getString("family_id");
        }

        bindViews(view);
    }

    /**
     * DAOs are fetched again from MainActivity's database helper on every bind. The subcentre name
     * is shown and locked before any family is loaded.
     */
    public void bindViews(View view) {

        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        memberLabel = view.findViewById(R.id.family_member_label);
        addressView = view.findViewById(R.id.cbac_land_address);
        villageView = view.findViewById(R.id.cbac_land_village);
        ashaNameView = view.findViewById(R.id.cbac_land_asha_name);
        subcentreView = view.findViewById(R.id.cbac_land_subcenter);
        addIndividualButton = view.findViewById(R.id.add_individual);
        addIndividualButton.setOnClickListener(this::onAddIndividualClicked);

        String subcentreName = AppHelper.getSubcenter().getName();
        if (subcentreName != null) {
            subcentreView.setText(subcentreName);
            subcentreView.setEnabled(false);
        }
        phcView = view.findViewById(R.id.cbac_land_phc);
        hamletView = view.findViewById(R.id.cbac_land_hamlet);
        memberRecycler = view.findViewById(R.id.family_info_recycler);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        memberRecycler.setLayoutManager(verticalLayoutManager);
        // A null or empty id skips loading, so the header keeps its layout text and the member
        // label keeps its layout visibility.
        if(familyId != null && familyId.length() > 0)
        loadMembers();
    }

    public void loadMembers() {
        try {
            // Filters the family table on its "id" column equal to the stored id string.
            families = familyDao.query(
                            familyDao.queryBuilder()
                                    .where()
                                    .eq("id", familyId)
                                    .prepare());

            if (families != null && families.size() > 0) {
                showFamilyDetails();

                // The raw fragment is ANDed with the family_id match, so members whose ind_state
                // is any other value are left out.
                individuals = individualDao.queryBuilder()
                        .where()
                        .eq("family_id", familyId)
                        .and()
                        .raw("(ind_state = 0 OR ind_state is NULL)")
                        .query();
            }
            if (individuals != null && individuals.size() > 0) {
                memberItems = new ArrayList<>();
                // Each entity is copied into an Individual model (id, name, birth date, gender,
                // mobile) that the adapter displays.
                for (individual i : individuals) {
                    memberItem = new IndividualSearchAdapter.IndividualItem();
                    Individual individual = new Individual();
                    individual.setId(i.getId());

                    individual.setName(i.getName());
                    individual.setDateOfBirth(i.getDate_of_birth());
                    individual.setGenderId(i.getGender_id());
                    individual.setMobileNumber(i.getMobile_number());

                    // Only photographs with type 1 are used; when several match, the first
                    // returned is shown.
                    List<photograph> photos =
                            photographDao.query(
                                    photographDao.queryBuilder()
                                            .where()
                                            .eq("individual_id",i.getId())
                                            .and()
                                            .eq("type", 1)
                                            .prepare());

                    if (photos != null && photos.size() > 0) {
                        individual.setPhoto(photos.get(0).getPhoto());
                    }
                    // Looks for health records with type id 901 for this member; only the first
                    // one's data is parsed.
                    List<health_record> healthRecords =
                            healthRecordDao.queryBuilder()
                                    .where()
                                    .eq("health_record_type_id", 901)
                                    .and()
                                    .eq("individual_id", i.getId())
                                    .query();

                    if (healthRecords != null && healthRecords.size() > 0) {
                        if (healthRecords.get(0).getData() != null) {
                        individualJson =
                                new JSONObject(healthRecords.get(0).getData());

                            // The score is read from the nested object under key "911"; for data
                            // {"911":{"score":"4"}} the member gets score "4", and a missing key
                            // leaves the score unset.
                            if (individualJson.has("911")) {
                                JSONObject cbacJson =
                                        individualJson.getJSONObject("911");
                                if (cbacJson.has("score")) {
                                    individual.setScore(cbacJson.optString("score") );
                                }
                            }
                        }
                    }
                    memberItem.setRecord(individual);
                    memberItems.add(memberItem);
                }
            }
            // The adapter is built only when there is at least one item; otherwise the label is
            // hidden and the recycler keeps whatever adapter it had.
            if (memberItems != null && memberItems.size() > 0) {
                memberAdapter = new IndividualSearchAdapter(memberItems, new IndividualSearchAdapter.OnIndividualClickListener() {
                    @Override
                    public void onItemClick(String individualId) {
                        Bundle bundle = new Bundle();
                        bundle.putString("cphm_id",individualId);
                        MainActivity.getInstance2().navigateTo(55,bundle);
                    }

                    @Override
                    public void onPhoneClick(String mobileNumber) {

                    }
                }, getActivity());

                memberLabel.setVisibility(View.VISIBLE);
                memberAdapter.notifyDataSetChanged();
                memberRecycler.setAdapter(memberAdapter);

            }else{
                memberLabel.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            new ResponseError("JSONException family data",  e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
