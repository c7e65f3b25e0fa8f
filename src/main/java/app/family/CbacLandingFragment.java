/*
 * Builds a person's landing screen for community screening from a cphm_id passed as a fragment
 * argument. It looks up the individual, their family, photograph, ID records and health records
 * through ORMLite DAOs taken from MainActivity's database helper, and fills the name, age, ID,
 * address and PHC views. loadRecords must finish before enableTabs can unlock the Part A/B
 * stepper, which needs individuals, families and riskAssessments all non-empty. Clicks navigate to
 * numbered destinations carrying the same cphm_id; the Part B path may first ask whether to screen
 * someone under 30 and store that choice. A floating button toggles a panel of disease status
 * labels built from parsed ScreeningStatus entries.
 */
package app.family;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.home.ScreeningStatus;
import app.log.ResponseError;
import app.events.TelemetryEncoder;
import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.SessionUtils;

import com.google.gson.Gson;
import analytics.Analytics;
import com.google.gson.reflect.TypeToken;
import zd.StringUtils;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance reads its data once, during onCreateView, and never reloads it. Returning to this
 * screen therefore needs a new view for the labels and stepper state to change.
 */
public class CbacLandingFragment extends Fragment {

    private TextView partATextView, partBTextView;
    private TextView firstNameText, lastNameText,
            ageText, genderText, phoneText, idTypeLabelText, aadhaarText, villageNameText;
    private TextView addressText,villageText,ashaNameText;
    private LinearLayout stepperLayout3,stepperLayout4, breastLayout,oralLayout, cervicalLayout, diabeticPhotoLayout, hypertensionLayout, connector2Layout;
    private LinearLayout connector3Layout;
    private Button partAButton, partBButton;
    private String cphmId;
    /**
     * Holds the first type-1 photograph found for the person. Being static, it is kept after the
     * fragment is gone and is overwritten by the next person whose photo loads.
     */
    private static byte [] photoBytes;
    /**
     * Static and reset to null in bindViews before loading. A person left over from a previous
     * instance is never used for the Part B age check or the under-age save.
     */
    private static individual selectedIndividual;
    /**
     * Maps an id_type to the number shown for it. Entries are only added, never removed, so it
     * keeps whatever loadIdNumbers put there for this instance.
     */
    private HashMap<Integer, String> idNumbers = new HashMap<>();
    private TextView phcNameText, hyperTensionStatusText,diabeticStatusText, breastStatusText,
            cervicalStatusText, oralStatusText,  phcText, hamletText;
    private ImageView photoView;
    /**
     * Tracks whether the disease status panel is open. It starts false and is kept in step with
     * the views by showDiseaseButtons and hideDiseaseButtons.
     */
    private Boolean isDiseaseOpen = false;
    private ImageButton diseaseFab;
    private View shadowView;
    private TextView anmEditedMsgView;
    /**
     * The anonymous TypeToken subclass keeps the generic element type that erasure would drop.
     * Gson then builds ScreenStatus objects rather than untyped maps.
     */
    Type screeningListType = new TypeToken<ArrayList<ScreeningStatus>>() {
    }.getType();
    /**
     * screenUnderAge is read from the individual's additional details in loadIndividual and lets
     * onPartBClick skip the under-age prompt. isCbacAshaVisited is filled from the newest type 901
     * health record.
     */
    private boolean screenUnderAge=false,isCbacAshaVisited=false;
    /**
     * All five DAOs are assigned in bindViews before loadRecords runs. Calling any loader earlier
     * would meet null DAOs.
     */
    private RuntimeExceptionDao<photograph, Integer> photographDao = null;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
    private RuntimeExceptionDao<individual, Integer> individualDao = null;
    private RuntimeExceptionDao<family, Integer> familyDao = null;
    private RuntimeExceptionDao<id_mgmt, Integer> idDao = null;
    /**
     * These three fields are static, so every instance of this fragment shares them. familyId and
     * selectedIndividual are cleared when the views are bound and set only when loadRecords finds
     * matching rows.
     */
    private static String familyId;
    /**
     * Filled by loadRecords. riskAssessments holds health_record_type_id 902 rows and
     * healthRecords holds 901 rows, both newest first.
     */
    private List<health_record> riskAssessments = null;
    private List<health_record> healthRecords = null;
    private List<individual> individuals;
    private List<family> families = null;

    public CbacLandingFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are inflated before the arguments are read, because bindViews needs both the view
        // tree and cphmId.
        View view = inflater.inflate(R.layout.cbac_landing, container, false);

        Bundle bundle;
        if ((bundle = this.getArguments()) != null) {
            // Without a cphm_id argument, cphmId stays null and bindViews skips loadRecords. The
            // screen then shows the layout with only subcenter and static defaults, and the
            // stepper stays locked.
            if (bundle.containsKey("cphm_id")) {
                this.cphmId = bundle.getString("cphm_id");
            }
        }

        // bindViews must run before initFab, because initFab uses diseaseFab and the disease
        // layouts that bindViews assigns.
        bindViews(view);

        initFab();

        return view;
    }

    private String buildScreeningQuery() {
        // Single quotes are doubled so the id cannot break out of the SQL literal
        return "SELECT s.attribute_id, s.screening_type_id, s.workflow_action_id, w.tablet_status, s.screened_date from screening s  left join workflow_action w on s.workflow_action_id = w.id  where " +
                "s.individual_id = '" + String.valueOf(this.cphmId).replace("'", "''") + "' " + "" +
                "AND (s.screening_type_id = 600 OR s.screening_type_id = 500 OR s.screening_type_id = 100 OR s.screening_type_id = 200 OR s.screening_type_id = 300 ) " +
                "ORDER by s.screened_date ";
    }

    private void bindViews(View view) {
        shadowView=view.findViewById(R.id.shadowView);
        LinearLayout layout1 = view.findViewById(R.id.stepper_layout_1);
        LinearLayout layout2 = view.findViewById(R.id.stepper_layout_2);
         this.stepperLayout3 = view.findViewById(R.id.stepper_layout_3);
         this.stepperLayout4 = view.findViewById(R.id.stepper_layout_4);
         LinearLayout familyFolderLayout = view.findViewById(R.id.family_folder_layout);
        this.partAButton = view.findViewById(R.id.stepper_btn_parta);
        this.partBButton = view.findViewById(R.id.stepper_btn_partb);
        this.partATextView = view.findViewById(R.id.stepper_tv_parta);
        this.partBTextView = view.findViewById(R.id.stepper_tv_partb);

        this.connector2Layout = view.findViewById(R.id.connector_2);
        this.connector3Layout = view.findViewById(R.id.connector_3);
        this.firstNameText = view.findViewById(R.id.ind_firstName);
        this.lastNameText = view.findViewById(R.id.ind_lastName);
        this.ageText = view.findViewById(R.id.individual_age);
        this.genderText = view.findViewById(R.id.individual_gender);
        this.phoneText = view.findViewById(R.id.individual_phone_number);
        this.idTypeLabelText = view.findViewById(R.id.textView_ID_type);
        this.aadhaarText = view.findViewById(R.id.individual_aadhar_number);
        this.villageNameText = view.findViewById(R.id.individual_village_name);
        TextView subcenterNameText = view.findViewById(R.id.individual_subcenter_name);
        this.phcNameText = view.findViewById(R.id.individual_phc_name);
        this.photoView = view.findViewById(R.id.ind_info_photo);

        this.addressText = view.findViewById(R.id.cbac_land_address);
        this.villageText = view.findViewById(R.id.cbac_land_village);
        this.ashaNameText = view.findViewById(R.id.cbac_land_asha_name);
        TextView subcenter = view.findViewById(R.id.cbac_land_subcenter);
        this.phcText = view.findViewById(R.id.cbac_land_phc);
        this.hamletText = view.findViewById(R.id.cbac_land_hamlet);

        this.diseaseFab = view.findViewById(R.id.fab_disease_btn);
         this.breastLayout = view.findViewById(R.id.layoutFabBreast);
         this.cervicalLayout = view.findViewById(R.id.layoutFabCervical);
         this.hypertensionLayout = view.findViewById(R.id.layoutFabHypertension);
         this.oralLayout = view.findViewById(R.id.layoutFabOral);
         this.diabeticPhotoLayout = view.findViewById(R.id.layoutFabDiabeticPhoto);

        this.hyperTensionStatusText= view.findViewById(R.id.txtHyperTensionStatus);
        this.diabeticStatusText= view.findViewById(R.id.txtDiabeticStatus);
        this.cervicalStatusText= view.findViewById(R.id.txtCervicalStatus);
        this.breastStatusText= view.findViewById(R.id.txtBreastStatus);
        this.oralStatusText= view.findViewById(R.id.txtOralStatus);

        diseaseFab.setBackgroundResource(R.drawable.ic_disease_status_option);
        // Both subcenter views receive the current subcenter name. The cbac_land_subcenter view is
        // also disabled so it stays read-only.
        String mUserId = AppHelper.getSubcenter().getName();
        anmEditedMsgView = view.findViewById(R.id.tv_anmedited_msg);
        anmEditedMsgView.setVisibility(View.GONE);

        if (mUserId != null) {
            subcenter.setText(mUserId);
            subcenterNameText.setText(mUserId);
            subcenter.setEnabled(false);
        }

        // Each stepper and folder layout gets its own click handler here. The handlers read cphmId
        // and the static fields at click time, not at bind time.
        layout1.setOnClickListener(v -> openPartA(v));

        stepperLayout3.setOnClickListener(graph -> onPartBClick(graph));
        layout2.setOnClickListener(graph -> onScreenClick(graph));
        // These DAO assignments must stay ahead of loadRecords below, which queries through every
        // one of them.
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        idDao = MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao();
        // Both static fields are cleared before loading. When cphmId finds no rows, they remain
        // null, so onPartBClick returns early and openFamilyFolder does nothing.
        selectedIndividual = null;
        familyId = null;
        // An empty or missing id skips all queries. The tabs then keep their layout-defined
        // disabled state, because enableTabs is never called.
        if (cphmId != null && cphmId.length() > 0) {
            loadRecords();
        }
        familyFolderLayout.setOnClickListener(graph -> {
            openFamilyFolder(graph);
        });
    }

    private void openPartA(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", this.cphmId);
        // Navigation uses the activity's numeric destination 53. The target screen receives only
        // the cphm_id.
        MainActivity.getInstance2().navigateTo(53, bundle);
    }

    private void openFamilyFolder(View view) {
        Bundle bundle = new Bundle();
        // The folder opens only after loadRecords has found a family id. Otherwise the click is
        // ignored with no message.
        if (familyId != null && familyId.length() > 0) {
            bundle.putString("family_id", familyId);
            bundle.putString("cphm_id", this.cphmId);
            MainActivity.getInstance2().navigateTo(56, bundle);
        }
    }

    private void openEnrollmentForm() {
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", this.cphmId);
        MainActivity.getInstance2().navigateTo(57, bundle);
    }

    /**
     * Runs on a background thread started from saveUnderAgeAndProceed. Object.wait needs the
     * monitor, hence the synchronized block. After 500 ms it posts the navigation to the UI
     * thread, waits another 2500 ms, then dismisses the progress dialog. An interrupt skips the
     * dismiss and is passed to ResponseError.
     */
    private void waitThenOpenEnrollment(ProgressDialog loading) {
        try {
            synchronized (this) {
                wait(500);
                MainActivity.getInstance2().runOnUiThread(() -> openEnrollmentForm());
                wait(2500);
                loading.dismiss();
            }

        } catch (InterruptedException e) {
            new ResponseError("Thread Exception", e);
        }

    }

    private void openEnrollmentFormLater() {
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", this.cphmId);
        MainActivity.getInstance2().navigateTo(57, bundle);
    }

    /**
     * Same timing as waitThenOpenEnrollment: 500 ms, then UI-thread navigation, then 2500 ms
     * before dismissing. It is used by the Part B path that needs no under-age prompt.
     */
    private void waitThenOpenEnrollmentLater(ProgressDialog loading) {
        try {
            synchronized (this) {
                wait(500);
                MainActivity.getInstance2().runOnUiThread(() -> openEnrollmentFormLater());
                wait(2500);
                loading.dismiss();
            }

        } catch (InterruptedException e) {
            new ResponseError("Thread Exception", e);
        }

    }

    /**
     * Runs when the user answers yes in the under-age dialog. It writes screenUnderAge=true into
     * the person's additional details, then stamps location, subcenter, user, time and both
     * transaction numbers before createOrUpdate. If the earlier parse of the stored details
     * failed, detailsObject is empty, so the saved details hold only this key.
     */
    private void saveUnderAgeAndProceed(JSONObject detailsObject, DialogInterface dialog, int which) {
        try {
            detailsObject.put("screenUnderAge", true);
        } catch (JSONException e) {
            new ResponseError("JSONException family data save", e);
        }
        selectedIndividual.setAdditional_details(detailsObject.toString());
        selectedIndividual.setLat_long(MainActivity.getInstance2().getLocationString());
        selectedIndividual.setSubcenter_id(AppHelper.getSubcenter());
        selectedIndividual.setTxn_sub_center(AppHelper.getSubcenter().getId());
        selectedIndividual.setTxn_user_id(AppHelper.getCurrentUser().getId());
        selectedIndividual.setTxn_time(new Date());
        selectedIndividual.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
        // The per-individual transaction number is drawn from the individual table name, this
        // person's id, the current user and subcenter. It is drawn after the global number.
        selectedIndividual.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), selectedIndividual.getId(),
                AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));
        MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao().createOrUpdate(selectedIndividual);
        dialog.dismiss();
        // The dialog cannot be cancelled. It closes only when the background thread dismisses it
        // about three seconds later.
        ProgressDialog loading = ProgressDialog.show(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.please_wait), MainActivity.getInstance2().getString(R.string.loading), true);
        loading.setCancelable(false);
        new Thread(() -> waitThenOpenEnrollment(loading)).start();
    }

    private void onPartBClick(View view) {
        if (selectedIndividual == null) {
            return;
        }
        // calculateAge may return null. In that case the under-age prompt is skipped and
        // enrollment opens directly.
        Integer age = DateUtils2.calculateAge(selectedIndividual.getDate_of_birth());
        // For example, age 25 with screenUnderAge false shows the prompt. Age 25 with the flag
        // already stored, age 30, or an unknown age goes straight to the delayed navigation.
        if (age != null && (age < 30) && !screenUnderAge) {
            JSONObject detailsObject = new JSONObject();
            if (selectedIndividual.getAdditional_details() != null) {
                try {
                    detailsObject = new JSONObject((selectedIndividual.getAdditional_details()));
                } catch (JSONException e) {
                    new ResponseError("JSONException individual data", e);
                }
            }
            // The lambda below needs an effectively final reference, so the possibly reassigned
            // detailsObject is copied here.
            JSONObject finalDetailsObject = detailsObject;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
            builder.setTitle(MainActivity.getInstance2().getString(R.string.screen_under_age))
                    .setMessage(MainActivity.getInstance2().getString(R.string.allow_common))
                    .setCancelable(false)
                    .setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), (dialog, which) -> {
                        saveUnderAgeAndProceed(finalDetailsObject, dialog, which);
                    })
                    .setNegativeButton(MainActivity.getInstance2().getString(R.string.no), (dialog, which) -> {
                        // Answering no only closes the dialog. Nothing is saved and no navigation
                        // happens.
                        dismissDialog(dialog, which);
                    });
            //creating an alert dialog box
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            ProgressDialog loading = ProgressDialog.show(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.please_wait), MainActivity.getInstance2().getString(R.string.loading), true);
            loading.setCancelable(false);
            new Thread(() -> waitThenOpenEnrollmentLater(loading)).start();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onScreenClick(View v) {
        // An analytics event is recorded before navigating to destination 54 with the cphm_id.
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Enrollment", "Button Pressed", "Screen shown", ""));
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", this.cphmId);
        MainActivity.getInstance2().navigateTo(54, bundle);
    }

    private void onFabClick(View view) {

        // Each press flips the panel. isDiseaseOpen decides which way.
        if (isDiseaseOpen)
            hideDiseaseButtons();
        else
            showDiseaseButtons();

    }

    private void showDiseaseButtons() {
        breastLayout.setVisibility(View.VISIBLE);
        cervicalLayout.setVisibility(View.VISIBLE);
        hypertensionLayout.setVisibility(View.VISIBLE);
        oralLayout.setVisibility(View.VISIBLE);
        diabeticPhotoLayout.setVisibility(View.VISIBLE);
        diseaseFab.setBackgroundResource(R.drawable.ic_close_disease_status);
        // The screening list is rebuilt on every open, so the labels reflect the data at the time
        // of the press.
        List<ScreeningStatus> screenings = parseScreenings(buildScreeningQuery());
        showScreeningStatus(screenings);
        isDiseaseOpen = true;
        // The shadow view is shown only while the panel is open. hideDiseaseButtons sets it to
        // GONE.
        shadowView.setVisibility(View.VISIBLE);
    }

    private void hideDiseaseButtons() {
        // INVISIBLE keeps the layouts' space in the parent, unlike the GONE used for the shadow.
        // Status texts made visible earlier keep their text and visibility for the next open.
        breastLayout.setVisibility(View.INVISIBLE);
        cervicalLayout.setVisibility(View.INVISIBLE);
        hypertensionLayout.setVisibility(View.INVISIBLE);
        oralLayout.setVisibility(View.INVISIBLE);
        diabeticPhotoLayout.setVisibility(View.INVISIBLE);
        diseaseFab.setBackgroundResource(R.drawable.ic_disease_status_option);
        isDiseaseOpen = false;
        shadowView.setVisibility(View.GONE);
    }

    private void initFab() {
        diseaseFab.setVisibility(View.VISIBLE);
        diseaseFab.setOnClickListener(view -> onFabClick(view));
        // Starting in the closed state makes isDiseaseOpen false and the button icon match the
        // hidden layouts.
        hideDiseaseButtons();
    }

    /**
     * Each entry's code picks one status text: 100 oral, 200 breast, 300 cervical, 500
     * hypertension, 600 diabetic. Other codes are ignored. A text is made visible only when its
     * code appears. When several entries share a code, the last one's label stays; for example,
     * two 100 entries leave the second label on oralStatusText.
     */
    private void showScreeningStatus(List<ScreeningStatus> screenings) {
        String label;

        if (screenings.size() > 0) {
            for (int i = 0; i < screenings.size(); i++) {

                int code = screenings.get(i).getCode();

                if (code == 100) {
                    oralStatusText.setVisibility(View.VISIBLE);
                    label = screenings.get(i).getLabel();
                    oralStatusText.setText(label);
                } else if (code == 200) {
                    breastStatusText.setVisibility(View.VISIBLE);
                    label = screenings.get(i).getLabel();
                    breastStatusText.setText(label);
                } else if (code == 300) {
                    cervicalStatusText.setVisibility(View.VISIBLE);
                    label = screenings.get(i).getLabel();
                    cervicalStatusText.setText(label);
                } else if (code == 500) {
                    hyperTensionStatusText.setVisibility(View.VISIBLE);
                    label = screenings.get(i).getLabel();
                    hyperTensionStatusText.setText(label);
                } else if (code == 600) {
                    diabeticStatusText.setVisibility(View.VISIBLE);
                    label = screenings.get(i).getLabel();
                    diabeticStatusText.setText(label);
                }
            }
        }
    }

    private List<ScreeningStatus> parseScreenings(String response) {
        Gson parser = new Gson();
        // The SQL string built by buildScreeningQuery is passed to StringUtils.decode. Gson then
        // parses that result's text as a ScreeningStatus list using screeningListType.
        return (List<ScreeningStatus>) parser.fromJson(StringUtils.decode(response).toString(), screeningListType);
    }

    private void loadRecords() {

        try {

            // id is the primary lookup, so at most the first row is used. loadIndividual takes
            // index 0.
            individuals = individualDao.query(individualDao.queryBuilder().where().eq("id", this.cphmId).prepare());

            if (individuals != null && individuals.size() > 0) {
                loadIndividual();

                // familyId is set only when the person has a family reference carrying a non-null
                // id. The family query then runs, and showFamily only when it returns a row.
                if (selectedIndividual.getFamily_id() != null && selectedIndividual.getFamily_id().getId() != null) {
                    familyId = selectedIndividual.getFamily_id().getId();

                    if (familyId != null) {

                        families = familyDao.query(familyDao.queryBuilder().where().eq("id", familyId).prepare());
                        if (families != null && families.size() > 0) {
                            showFamily();
                        }
                    }
                }

            }
             // TXN_TIME descending puts the newest record first. Rows with ind_state 2 are left
             // out, while a NULL ind_state is kept, since a plain != 2 would drop NULL rows in
             // SQL.
             riskAssessments=this.healthRecordDao.queryBuilder()
                    .orderBy("TXN_TIME",false)
                    .where()
                    .eq("individual_id", this.cphmId)
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 902)
                    .query();

            healthRecords = this.healthRecordDao.queryBuilder()
                    .orderBy("TXN_TIME", false)
                    .where()
                    .eq("individual_id", this.cphmId)
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 901)
                    .query();

            // Only the newest 901 record is read. If its data has no 911 object, isCbacAshaVisited
            // keeps its previous value. If 911 is present without the key, the flag becomes false.
            if (healthRecords != null && healthRecords.size() > 0) {
                health_record rec = healthRecords.get(0);
                JSONObject data = new JSONObject(rec.getData());
                if(data.has("911")) {
                    JSONObject data911 = data.getJSONObject("911");
                    if (data911.has("isCBacCAshaVisited")) {
                        isCbacAshaVisited = data911.optBoolean("isCBacCAshaVisited");
                    }else{
                        isCbacAshaVisited = false;
                    }
                }
            }


            // enableTabs also runs after a JSON parse failure, so bad record data does not lock
            // the stepper. An SQLException, by contrast, escapes as a RuntimeException.
            enableTabs();

        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            new ResponseError("JSONException riskAssessment data", e);
            enableTabs();
        }

    }

    private void enableTabs() {

        // All three lists must be non-empty to enable both parts. For example, a person and family
        // with no 902 record leaves the stepper as the layout defined it.
        if (individuals != null && individuals.size() > 0) {
            if (families != null && families.size() > 0) {
                if (riskAssessments != null && riskAssessments.size() > 0) {
                    partATextView.setEnabled(true);
                    partATextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
                    partAButton.setEnabled(true);
                    partBButton.setEnabled(true);
                    partBTextView.setEnabled(true);
                    partBTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
                    connector2Layout.setVisibility(View.VISIBLE);
                    stepperLayout4.setClickable(true);
                    stepperLayout3.setClickable(true);
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void loadIndividual() {
        List<photograph> photos;


        if (this.individuals.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.no_record_cphmid) + cphmId, Toast.LENGTH_SHORT).show();
            return;
        }

        // From here on the static selectedIndividual holds this row. loadRecords relies on it
        // right after this call to read the family id.
        selectedIndividual = this.individuals.get(0);

        if (selectedIndividual != null) {
            if (selectedIndividual.getName() != null && selectedIndividual.getName().length() > 0) {
                this.firstNameText.setText(selectedIndividual.getName());
            }
            if (selectedIndividual.getSurname() != null && selectedIndividual.getSurname().length() > 0) {
                this.lastNameText.setText(selectedIndividual.getSurname());
            }
            if (DateUtils2.calculateAge(selectedIndividual.getDate_of_birth()) != null) {
                // calculateAge is called twice on the same date of birth. Both calls are expected
                // to give the same non-null value.
                this.ageText.setText(String.valueOf(DateUtils2.calculateAge(selectedIndividual.getDate_of_birth()).toString()));
            }
            if (selectedIndividual.getGender_id() != null && selectedIndividual.getGender_id().length() > 0) {
                this.genderText.setText(AppHelper.getLabelForCode(selectedIndividual.getGender_id(), true));
            }

            if (selectedIndividual.getMobile_number() != null && selectedIndividual.getMobile_number().length() > 0) {
                this.phoneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon_white,0,0,0);
                // The number is masked by SessionUtils.maskLongId. The leading space separates it
                // from the phone drawable set just before.
                this.phoneText.setText(" "+SessionUtils.maskLongId(selectedIndividual.getMobile_number()));
            }

            // ID numbers are loaded before the additional details so the ID label is filled even
            // if that JSON fails to parse.
            loadIdNumbers();

            if (selectedIndividual.getCreated_user() != null && selectedIndividual.getCreated_user().length() > 0) {
                selectedIndividual.getCreated_user().contains("-");
                if (selectedIndividual.getAdditional_details() != null) {

                    try {
                        JSONObject AdditionalObject = new JSONObject(selectedIndividual.getAdditional_details());
                        if(AdditionalObject.has("anmEdited")) {
                            if (AdditionalObject.optBoolean("anmEdited"))
                                anmEditedMsgView.setVisibility(View.VISIBLE);
                        }
                        // optBoolean returns false when the key is absent, so a person without the
                        // flag is prompted again in onPartBClick.
                        screenUnderAge = AdditionalObject.optBoolean("screenUnderAge");
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
            }

        }

        try {
            // Only photographs of type 1 for this individual are read. The first one with
            // non-empty bytes is shown and kept in photoBytes.
            photos = photographDao.query(photographDao.queryBuilder().where().eq("individual_id", this.cphmId).and().eq("type", 1).prepare());
            if (photos != null && photos.size() > 0) {
                if (photos.get(0).getPhoto() != null && photos.get(0).getPhoto().length > 0) {
                    showPhoto(photos.get(0).getPhoto());
                    photoBytes=photos.get(0).getPhoto();
                }
            }
        } catch (
                SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }

    }

    private void showPhoto(byte[] photo) {
        // decodeByteArray returns null for bytes it cannot decode. The image view is then set to
        // null and shows nothing.
        Bitmap imageBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        this.photoView.setImageBitmap(imageBitmap);
    }

    // Shows at most the last 8 characters of an ID
    private String maskId(String id_no) {

        // For example, a 12-character id returns its last 8 characters and a 5-character id is
        // returned whole. An empty string throws IllegalArgumentException, which callers here do
        // not catch.
        if (id_no.length() > 0 && id_no.length() <= 8) {
            return id_no;
        } else if (id_no.length() > 8) {
            return id_no.substring(id_no.length() - 8);
        } else {
            throw new IllegalArgumentException("word has less than 6 characters!");
        }
    }

    private void loadIdNumbers() {
        List<id_mgmt> ids;

        try {

            // Rows are newest first by created_time, and ID types 57, 51 and 58 are left out.
            ids = this.idDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", this.cphmId).and().ne("id_type", 57).and().ne("id_type", 51).and().ne("id_type", 58).query();

            if (ids != null && ids.size() > 0) {
                // Each row overwrites the map entry for its type. With newest-first order, the
                // oldest row of a type ends up kept. For type 51, a non-empty masked number is
                // preferred over the raw one.
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i).getId_type() == 51 &&
                            !TextUtils.isEmpty(ids.get(i).getId_no_masked()))
                        this.idNumbers.put(ids.get(i).getId_type(), ids.get(i).getId_no_masked());
                    else
                        this.idNumbers.put(ids.get(i).getId_type(), ids.get(i).getId_no());
                }

                // Only one ID is shown, picked in the order 51, 55, 52, 54, 56, 53, 57. For
                // example, a person with both 52 and 54 shows the voter ID. Each type has its own
                // label string and masking route.
                if (this.idNumbers.containsKey(51)) {
                    // getContext is read at this point. It is non-null here because this runs from
                    // onCreateView while the fragment is attached.
                    this.idTypeLabelText.setText(String.format("%s : ", getContext().getString(R.string.aadhar)));
                    this.aadhaarText.setText(maskId(Objects.requireNonNull(this.idNumbers.get(51))));
                } else if (this.idNumbers.containsKey(55)) {
                    this.idTypeLabelText.setText(String.format("%s : ", getContext().getString(R.string.pan)));
                    this.aadhaarText.setText( SessionUtils.maskLongId(idNumbers.get(55)));
                }else if (this.idNumbers.containsKey(52)) {
                    this.idTypeLabelText.setText(String.format("%s : ", getContext().getString(R.string.voterID)));
                    this.aadhaarText.setText( SessionUtils.maskLongId(idNumbers.get(52)));
                }else if (this.idNumbers.containsKey(54)) {
                    this.idTypeLabelText.setText(String.format("%s : ", getContext().getString(R.string.license)));
                    this.aadhaarText.setText( maskId(SessionUtils.maskIdentifier(idNumbers.get(54),false)));
                }else if (this.idNumbers.containsKey(56)) {
                    this.idTypeLabelText.setText(String.format("%s : ", getContext().getString(R.string.npr)));
                    this.aadhaarText.setText(maskId(SessionUtils.maskIdentifier(idNumbers.get(56),false)));
                }else if (this.idNumbers.containsKey(53)) {
                    this.idTypeLabelText.setText(String.format("%s : ", getContext().getString(R.string.secc)));
                    this.aadhaarText.setText(maskId(SessionUtils.maskIdentifier(idNumbers.get(53),false)));
                } else if (this.idNumbers.containsKey(57)) {
                    this.idTypeLabelText.setText(String.format("%s ", getContext().getString(R.string.lbl_enrollment_id)));
                    this.aadhaarText.setText(maskId(SessionUtils.maskIdentifier(idNumbers.get(57),false)));
                }
            }
        } catch (
                SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
    }

    private void showFamily() {
        family family = families.get(0);

        if (family.getAddress_details() != null && family.getAddress_details().length() > 0) {
            this.addressText.setText(family.getAddress_details());
        }
        // A null village name, or the literal text null, becomes a single space. The "other" check
        // then fails, and villageNameText shows " ,".
        String village= family.getVillage_id().getName();
        if (village == null || village.equalsIgnoreCase("null"))
            village = " ";
        // The comparison uses the localized "other" string. For example, a village named Other
        // with village_other set to Hillside gives "Other-Hillside".
        if (village.equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
            village += "-" + family.getVillage_other();
        }
        if (village.length() > 0) {
            this.villageText.setText(village);
        }
        // Unlike villageText, this label is always set, with a trailing comma separating it from
        // the next field.
        villageNameText.setText(String.format("%s ,", village));

        if(family.getAdditional_details() != null){
            try {
                JSONObject additional = new JSONObject(family.getAdditional_details());
                if(additional.has("hamlet")){
                    this.hamletText.setText(additional.optString("hamlet"));
                }
                // The ASHA name is set only when the family has additional details that parse. A
                // parse failure leaves both the hamlet and the ASHA name unset.
                this.ashaNameText.setText(MainActivity.getInstance2().getAshaName(true));
                } catch (JSONException e) {
                    new ResponseError("JSONException family data", e);
            }
        }

        // Both PHC labels show the current subcenter's PHC, not a value from the family record.
        this.phcText.setText(AppHelper.getSubcenter().getPhc_id().getName());
        this.phcNameText.setText(AppHelper.getSubcenter().getPhc_id().getName());

    }

}
