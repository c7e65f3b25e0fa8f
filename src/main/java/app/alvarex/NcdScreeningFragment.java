/*
 * Drives the per-patient screening hub for the individual selected on PatientLandingFragment. It
 * loads that individual's health records and screenings through ORMLite DAOs, builds a landing
 * page of screening tiles, and swaps each screening form into one shared scroll container.
 * navigateToStep is the main dispatcher: it sets the static currentStep, header, colours and
 * stepper, and then the show*Step methods add a form and highlight one of four stepper slots.
 * refreshLanding re-queries the database whenever the landing page is rebuilt, and it enables
 * tiles in stages: the general tile first, then the CBAC-dependent ones, then the disease tiles
 * once examination records exist. The static view fields and the static instance point at
 * whichever object last ran getView, so getView, and through it initViews, must run before any
 * navigation.
 */
package app.alvarex;

import app.network.ServerAddress;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import app.screening.CbacFormView;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import app.log.ResponseError;

import app.events.TelemetryEncoder;

import app.dialog.AppDialogs;

import download.DownloadTask;

import individual.utils.ScreeningSorter;

import analytics.Analytics;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.FollowUpConstants;
import app.util.SessionUtils;
import app.util.StorageDirsKt;

/**
 * A Fragment whose getView is overridden to inflate and wire the header layout on each call; the
 * context passed to the constructor is cast to Activity for inflation, so it must be an Activity.
 */
public class NcdScreeningFragment extends Fragment {

    /**
     * Cast to Activity in getView and refreshLanding to obtain a LayoutInflater, and also used for
     * string lookups and to construct every form view added to contentScroll.
     */
    private Context context;

    /**
     * Static, so every instance shares the title bar and status line bound by the latest initViews
     * call; setHeader writes the title and setStatusText writes the status.
     */
    private static TextView titleText;
    private static TextView statusText;

    /**
     * Screen code that other classes read through getCurrentStep, and it is not the navigateToStep
     * argument. Landing is 0, CBAC 1, personal history 2 or 3, examination 4, oral 6 to 9, breast
     * 10 to 12, cervical 13 to 16, hypertension 17, diabetes 18, follow-up 19 to 24 and general
     * disease 25. For example, navigateToStep(7) stores 17 and navigateToStep(2) stores 6.
     */
    private static int currentStep = 1;

    /**
     * stepperLayout is the whole header row, while the view with id stepper_layout inside it holds
     * the four step indicators; setHeader and showStepper show the row, and setStepperVisibility
     * toggles only the indicators.
     */
    private static RelativeLayout stepperLayout;
    /**
     * Shows the icon of the current flow; navigateToStep makes it visible first, and the follow-up
     * and landing paths hide it again.
     */
    private static ImageButton diseaseButton;
    /**
     * The single container for all screens; each step clears it with removeAllViews before adding
     * its own form.
     */
    private static ScrollView contentScroll;
    /**
     * Set from the constructor's autoOpenGeneral flag and consumed once by refreshLanding to open
     * step 1.
     */
    private boolean autoStart;
    private static boolean reloadPending;

    private View bottomBar;
    private TextView videoLink;

    private static String videoUrl = "";

    private static NcdScreeningFragment instance;

    /**
     * Static lists filled by refreshLanding and read by requireCbacComplete, requireExamComplete
     * and the getters; they stay null until the first refreshLanding, so the gate methods depend
     * on a landing refresh having run.
     */
    static List<health_record> cbacRecords;
    static List<health_record> personalExamRecords;

    /**
     * Landing-page status labels that refreshLanding rebinds to each newly inflated landing view,
     * so a reference kept from an earlier refresh points at a view that is no longer shown.
     */
    private TextView cbacStatus, personalHistoryStatus, personalExamStatus, hypertensionStatus, diabetesStatus, oralStatus, breastStatus, cervixStatus, generalStatus, hypertensionRescreenInfo, diabetesRescreenInfo, oralRescreenInfo, breastRescreenInfo, cervicalRescreenInfo;

    /**
     * Tick and control icons on the landing page, rebound on every refreshLanding; refreshLanding
     * only switches tick icons to visible and relies on fresh inflation to reset them.
     */
    private ImageView cbacComplete, personalHistoryComplete, personalExamComplete, hypertensionComplete, diabetesComplete, oralComplete, breastComplete, cervicalComplete, hypertensionControl, diabetesControl, generalComplete;


    /**
     * Three note slots addressed by setNote and getNote with id 1, id 2 or any other id. The
     * visit-reason parsers write JSON text here: oral notes go to slot 1, breast notes to slot 2
     * and cervical notes to slot 3, the referral slot.
     */
    private String symptomsNote = "", examNote = "", referralNote = "";

    /**
     * Obtained from MainActivity's database helper in initViews and null until then;
     * refreshLanding and restoreStep query through them.
     */
    RuntimeExceptionDao<screening, Integer> screeningDao = null;
    RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
    /**
     * Filled by refreshLanding. The health record lists are ordered newest created_time first, and
     * every screening list except generalScreenings is ordered newest screened_date first, so
     * index 0 is the latest entry. Hypertension and diabetes are re-sorted later with
     * ScreeningSorter.
     */
    List<health_record> cbacHistoryRecords = null, personalHistoryRecords = null, generalDiseaseRecords = null;
    List<screening> oralScreenings = null, breastScreenings = null, cervicalScreenings = null, diabetesScreenings = null, hypertensionScreenings = null, generalScreenings = null;
    /**
     * Outer scroll view of MainActivity, looked up by id; each step checks it for null before
     * scrolling it to the top, since the lookup can find nothing.
     */
    ScrollView scrollPatientLanding;

    public TextView collapseName;
    public ImageButton collapseButton;

    private ImageButton homeButton;

    /**
     * Becomes true only when the individual's additional_details JSON carries screenUnderAge;
     * while it is false, patients younger than 30 get the under-age prompt and the general tile
     * stays disabled.
     */
    private boolean screenUnderAge = false;

    /**
     * Parsed additional_details of the current individual; confirmUnderAgeScreening adds the flag
     * to this object and writes it back, so loadAdditionalDetails must have run first.
     */
    JSONObject additionalDetails;

    /**
     * Only stores its arguments, and no views exist until getView runs initViews; autoOpenGeneral
     * true makes the first landing refresh jump straight to the CBAC step.
     */
    public NcdScreeningFragment(Context context, boolean autoOpenGeneral) {
        this.context = context;
        this.autoStart = autoOpenGeneral;
    }

    /**
     * A missing screenUnderAge key leaves screenUnderAge unchanged rather than resetting it to
     * false. A JSON parse failure also leaves screenUnderAge unchanged, and additionalDetails empty.
     */
    private void loadAdditionalDetails() {
        try {
            // Requires PatientLandingFragment to hold a current individual; this class reads all
            // patient data from there rather than keeping its own copy.
            individual currentIndividual = PatientLandingFragment.getInstance().getCurrentIndividual();
            String addnlDetails = currentIndividual.getAdditional_details();
            additionalDetails = new JSONObject(addnlDetails);
            if (additionalDetails.has("screenUnderAge")) {
                screenUnderAge = additionalDetails.optBoolean("screenUnderAge");
            }
        } catch (JSONException e) {
            e.getMessage();
            // An empty object keeps the later put in confirmUnderAgeScreening working after a
            // parse failure.
            additionalDetails = new JSONObject();
        }
    }

    /**
     * Chooses the first screen after initViews has built the landing page. The checks run in a
     * fixed order: the isFollowUp flag, then followDisease matched by substring against Oral,
     * Breast, Cervical, Hypertension and Diabetes, and otherwise the pending follow-up action
     * dialog. Each branch clears the flag it acted on, so a later landing refresh does not repeat
     * the jump.
     */
    private void restoreStep() {
        if (PatientLandingFragment.getInstance().isFollowUp()) {
            try {
                // Cleared before navigation so that re-entering the hub does not open the
                // follow-up view again.
                PatientLandingFragment.getInstance().setFollowUp(false);
                PatientLandingFragment.getInstance().togglePatientInfo();
                // Title and status are blanked first; navigateToStep(14) then sets its own title
                // and, for the disease it finds, a status.
                titleText.setText("");
                setStatusText("");
                // followDisease is not cleared in this branch, because case 14 of navigateToStep
                // compares it exactly to pick the disease and clears it afterwards.
                navigateToStep(14);
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }
        } else if (PatientLandingFragment.getInstance().followDisease.contains("Oral")) {
            // Cleared before any work, so a failing query cannot leave the jump pending.
            PatientLandingFragment.getInstance().followDisease = "";
            List<health_record> records;
            try {
                // Loads oral health records tied to the newest oral screening, skipping rows whose
                // ind_state is 2. oralScreenings.get(0) needs a non-empty list, which depends on
                // refreshLanding having run through navigateToStep(0) in initViews.
                records = healthRecordDao.queryBuilder().where()
                        .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                        .and().raw("( ind_state IS NULL OR ind_state != 2)")
                        .and().eq("screening_id", oralScreenings.get(0).getId())
                        .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"))
                        .query();
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }

            // No ordering is requested, so the first row the query returns supplies the data JSON.
            if (records != null && records.size() > 0) {
                try {
                    // Parsing puts the oral symptom and examination text into slot 1 before the
                    // referral form opens, where getNote(1) can read it.
                    getOralVisitReasons(new JSONObject(records.get(0).getData()));
                } catch (JSONException e) {
                    // Malformed data leaves the note as initViews cleared it, and the referral
                    // step still opens.
                    e.getMessage();
                }
            }
            // Opens oral step 4, the referral form, directly through showOralStep, bypassing
            // navigateToStep; currentStep becomes 9, but the oral colours and disease icon that
            // navigateToStep(2) would set are not applied.
            showOralStep(4);
        } else if (PatientLandingFragment.getInstance().followDisease.contains("Breast")) {
            PatientLandingFragment.getInstance().followDisease = "";
            List<health_record> records;
            try {
                // Same lookup as the oral branch, against the newest breast screening;
                // getBreastVisitReasons writes its text into slot 2.
                records = healthRecordDao.queryBuilder().where()
                        .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                        .and().raw("( ind_state IS NULL OR ind_state != 2)")
                        .and().eq("screening_id", breastScreenings.get(0).getId())
                        .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast"))
                        .query();
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }

            if (records != null && records.size() > 0) {
                try {
                    getBreastVisitReasons(new JSONObject(records.get(0).getData()));
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
            // Breast has three steps, so step 3 is its referral form, and currentStep becomes 12.
            showBreastStep(3);
        } else if (PatientLandingFragment.getInstance().followDisease.contains("Cervical")) {
            PatientLandingFragment.getInstance().followDisease = "";
            List<health_record> records;
            try {
                // Same lookup for the newest cervical screening; the parsed text goes into slot 3,
                // the referral note.
                records = healthRecordDao.queryBuilder().where()
                        .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                        .and().raw("( ind_state IS NULL OR ind_state != 2)")
                        .and().eq("screening_id", cervicalScreenings.get(0).getId())
                        .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"))
                        .query();
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }

            if (records != null && records.size() > 0) {
                try {
                    getCervicalVisitReasons(new JSONObject(records.get(0).getData()));
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
            // Cervical step 4 is its referral form, and currentStep becomes 16.
            showCervicalStep(4);
        } else if (PatientLandingFragment.getInstance().followDisease.contains("Hypertension")) {
            // Hypertension and diabetes follow-ups reopen the screening form itself and parse no
            // visit reasons.
            PatientLandingFragment.getInstance().followDisease = "";
            try {
                PatientLandingFragment.getInstance().togglePatientInfo();
                // navigateToStep(7) opens hypertension and sets currentStep 17; the diabetes
                // branch uses 6, which sets 18.
                navigateToStep(7);
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }
        } else if (PatientLandingFragment.getInstance().followDisease.contains("Diabetes")) {
            PatientLandingFragment.getInstance().followDisease = "";
            try {
                PatientLandingFragment.getInstance().togglePatientInfo();
                navigateToStep(6);
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            }
        } else {
            // Reached when no follow-up jump is pending; the dialog appears only if followAction
            // holds text.
            showFollowupDialog();
        }
    }

    /**
     * Returns true when either CBAC list has a record, unlike the landing page, which needs both:
     * one type-901 record and no type-902 record passes here. With both lists empty it shows a
     * confirm dialog and returns false at once. The caller's navigation is then skipped whatever
     * the user picks, and only an OK answer opens step 1.
     */
    private boolean requireCbacComplete(String message) {
        if (cbacRecords.isEmpty() && cbacHistoryRecords.isEmpty()) {
            new AppDialogs().showConfirmDialog(MainActivity.getInstance(), message, MainActivity.getInstance().getResources().getString(R.string.ok), MainActivity.getInstance().getResources().getString(R.string.cancel), (answer) -> {
                // The answer is compared case-insensitively with the localized OK label; an empty
                // answer does nothing.
                if (!answer.isEmpty()) {
                    if (answer.equalsIgnoreCase(MainActivity.getInstance().getResources().getString(R.string.ok))) {
                        try {
                            navigateToStep(1);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

            });
            // Returned before the user answers, because the answer arrives later in the callback.
            return false;
        }
        return true;
    }

    /**
     * Same pattern for the examination gate: it needs at least one type-904 record, and OK opens
     * step 17, the personal examination.
     */
    private boolean requireExamComplete(String message) {
        if (personalExamRecords.isEmpty()) {
            new AppDialogs().showConfirmDialog(MainActivity.getInstance(), message, MainActivity.getInstance().getResources().getString(R.string.ok), MainActivity.getInstance().getResources().getString(R.string.cancel), (answer) -> {
                if (!answer.isEmpty()) {
                    if (answer.equalsIgnoreCase(MainActivity.getInstance().getResources().getString(R.string.ok))) {
                        try {
                            navigateToStep(17);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

            });
            return false;
        }
        return true;
    }

    /**
     * Adds a CbacFormView to contentScroll without clearing it; showCbacStep has already emptied
     * the container before this runs.
     */
    private void showGeneralDiseaseView() {
        contentScroll.addView(new CbacFormView(context).createRootView());
        if (scrollPatientLanding != null)
            scrollPatientLanding.scrollTo(0, 0);
    }

    /**
     * Runs on the worker thread started by showCbacStep; wait requires this object's monitor,
     * hence the synchronized block. The form is posted to the UI thread after a wait of up to 500
     * ms, and the progress dialog closes after a further wait of up to 2500 ms, about 3 seconds in
     * total.
     */
    private void loadInBackground(ProgressDialog pd) {
        synchronized (this) {

            try {
                wait(500);
            } catch (InterruptedException e) {
                // An interrupt is wrapped in a ResponseError and the sequence continues, so the
                // form is still added and the dialog still dismissed.
                new ResponseError("Thread Exception", e);
            }

            // View changes belong on the UI thread, so form creation is handed to
            // MainActivity.runOnUiThread.
            MainActivity.getInstance().runOnUiThread(this::showGeneralDiseaseView);

            try {
                wait(2500);
            } catch (InterruptedException e) {
                new ResponseError("Thread Exception", e);
            }
            pd.dismiss();
        }
    }

    /**
     * This persists screenUnderAge=true into the individual's additional_details JSON, as parsed
     * by loadAdditionalDetails; details that did not parse are saved as a new object with the flag.
     */
    private void confirmUnderAgeScreening(DialogInterface dialog, int id) {
        try {
            additionalDetails.put("screenUnderAge", true);
        } catch (JSONException e) {
            e.getMessage();
        }
        individual iObj = PatientLandingFragment.getInstance().getCurrentIndividual();
        iObj.setAdditional_details(additionalDetails.toString());
        //Update Time, location, logged-in user details
        iObj.setLat_long(MainActivity.getInstance().getLocationString());
        iObj.setSubcenter_id(AppHelper.getSubcenter());
        iObj.setTxn_sub_center(AppHelper.getSubcenter().getId());
        iObj.setTxn_user_id(AppHelper.getCurrentUser().getId());
        iObj.setTxn_time(new Date());
        // A new global transaction number is taken for this change; the per-individual number is
        // derived from the individual table name, the record id, the user, the subcenter and the
        // two transaction DAOs.
        iObj.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
        iObj.setIndv_txn_num(AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), iObj.getId(), AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance().getDatabaseHelper().getTxnRuntimeExceptionDao()));

        //Update in database
        MainActivity.getInstance().getDatabaseHelper().getIndividualRuntimeExcetionDao().createOrUpdate(iObj);
        dialog.dismiss();
        // refreshLanding re-parses additional_details, which now contain screenUnderAge true, so
        // the age lock lifts and the tiles can be enabled for this patient.
        refreshLanding();
    }

    /**
     * Choosing No leaves screenUnderAge false, so the landing page keeps its restricted state and
     * the under-age notice is shown on the patient landing screen.
     */
    private static void declineUnderAge(DialogInterface dialog, int id) {
        dialog.dismiss();
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(true);
    }

    /**
     * Cancels the prompt, then has DownloadTask, with MainActivity as its context, download the
     * video named by videoName with ".mp4" appended from the configured video server path.
     */
    private static void confirmVideoDownload(String videoName, DialogInterface dialog, int id) {
        dialog.cancel();
        String url = ServerAddress.of("https://videos.example/getVideo?videoName=") + videoName + ".mp4";
        new DownloadTask(MainActivity.getInstance()).execute(url);
    }

    /**
     * Clearing followAction stops showFollowupDialog from showing the same message again.
     */
    private static void cancelFollowup(DialogInterface dialog, int id) {
        dialog.cancel();
        PatientLandingFragment.getInstance().followAction = "";
    }

    /**
     * Toggles the patient panel first and then checks the CBAC gate; a SQLException here is
     * wrapped in ResponseError rather than rethrown, unlike the cancer tile handlers, which
     * rethrow it as a RuntimeException.
     */
    private void onPersonalExamClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            if (requireCbacComplete(MainActivity.getInstance().getResources().getString(R.string.complete_cbac_message)))
                navigateToStep(17);
        } catch (SQLException e) {
            new ResponseError("SQLException", e);
        }
    }

    /**
     * Because && short-circuits, at most one dialog appears: when CBAC is missing, the examination
     * check is not evaluated. The diabetes handler follows the same order and opens step 6.
     */
    private void onHypertensionClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            if (requireCbacComplete(MainActivity.getInstance().getResources().getString(R.string.complete_cbac_screening_message)) && requireExamComplete(MainActivity.getInstance().getResources().getString(R.string.complete_personal_examination_screening_message)))
                navigateToStep(7);
        } catch (SQLException e) {
            new ResponseError("SQLException", e);
        }
    }

    private void onDiabetesClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            if (requireCbacComplete(MainActivity.getInstance().getResources().getString(R.string.complete_cbac_screening_message)) && requireExamComplete(MainActivity.getInstance().getResources().getString(R.string.complete_personal_examination_screening_message)))
                navigateToStep(6);
        } catch (SQLException e) {
            new ResponseError("SQLException", e);
        }
    }

    /**
     * The handler has no gate: refreshLanding keeps the oral, breast and cervical tiles disabled
     * until CBAC and examination records exist, and a disabled view delivers no clicks.
     */
    private void onOralClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            navigateToStep(2);
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
    }

    private void onBreastClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            navigateToStep(3);
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
    }

    private void onCervicalClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            navigateToStep(4);
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens CBAC as step 1; its tile is disabled while the under-age lock is active.
     */
    private void onGeneralClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            navigateToStep(1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Personal history requires only CBAC, and step 16 then picks the menstrual history or
     * personal history form by gender.
     */
    private void onPersonalHistoryClick(View view) {
        try {
            PatientLandingFragment.getInstance().togglePatientInfo();
            if (requireCbacComplete(MainActivity.getInstance().getResources().getString(R.string.complete_personal_history_screening_message)))
                navigateToStep(16);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hides the step indicators but shows the header row, so the examination form appears with a
     * title and no stepper, and the status line is blanked.
     */
    private void showPersonalExamination() {
        setStepperVisibility(View.GONE);
        showStepper();
        setStatusText("");
        setHeader(this.context.getString(R.string.personal_examination), 4, FollowUpConstants.CbacStep.values().length);
        contentScroll.removeAllViews();
        contentScroll.addView(new PersonalExamForm(context).createView());
        if (scrollPatientLanding != null)
            scrollPatientLanding.scrollTo(0, 0);
    }

    /**
     * Turns stored breast screening data into display text. Keys "211" and "212" each hold an
     * object of boolean flags: every true flag appends its localized label, and an absent or false
     * flag adds nothing. For example, {"211":{"lump":true,"pain":true}} gives "<lump label>, <pain
     * label>, " under "211". The result is stored as JSON text in note slot 2.
     */
    private void getBreastVisitReasons(JSONObject jsonData) {

        try {
            JSONObject visitReasonObj = new JSONObject();
            String breastSymptoms = "";

            // getJSONObject throws JSONException when the value is not an object; the catch at the
            // end then skips the remaining sections and keeps any note already written.
            if (jsonData.has("211")) {
                JSONObject breastSymptom = jsonData.getJSONObject("211");
                if (breastSymptom.has("lump")) {
                    if (breastSymptom.optBoolean("lump"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_lump_breast) + ", ";
                }
                if (breastSymptom.has("size")) {
                    if (breastSymptom.optBoolean("size"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_change_size) + ", ";
                }
                if (breastSymptom.has("shape")) {
                    if (breastSymptom.optBoolean("shape"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_change_nipple_shape_position) + ", ";
                }
                if (breastSymptom.has("discharge")) {
                    if (breastSymptom.optBoolean("discharge"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_discharge) + ", ";
                }
                if (breastSymptom.has("pain")) {
                    if (breastSymptom.optBoolean("pain"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_constant_pain) + ", ";
                }
                if (breastSymptom.has("retraction")) {
                    if (breastSymptom.optBoolean("retraction"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_retraction_nipple) + ", ";
                }
                if (breastSymptom.has("puckering")) {
                    if (breastSymptom.optBoolean("puckering"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_puckering) + ", ";
                }
                // The last flag of each group appends no separator, so text that ends with it has
                // no trailing comma.
                if (breastSymptom.has("swell")) {
                    if (breastSymptom.optBoolean("swell"))
                        breastSymptoms += MainActivity.getInstance().getString(R.string.cancer_breast_symptoms_swelling);
                }
                // setNote runs after each section, so when "212" is also present the second call
                // overwrites slot 2 with an object holding both keys.
                visitReasonObj.put("211", breastSymptoms);
                this.setNote(visitReasonObj.toString(), 2);
            }
            if (jsonData.has("212")) {
                JSONObject alvaRex = jsonData.getJSONObject("212");
                String breastExams = "";
                if (alvaRex.has("lump")) {
                    if (alvaRex.optBoolean("lump"))
                        breastExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_lump) + ", ";
                }
                if (alvaRex.has("swelling")) {
                    if (alvaRex.optBoolean("swelling"))
                        breastExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_swelling) + ", ";
                }
                if (alvaRex.has("retraction")) {
                    if (alvaRex.optBoolean("retraction"))
                        breastExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_nipple_retraction) + ", ";
                }
                if (alvaRex.has("dimpling")) {
                    if (alvaRex.optBoolean("dimpling"))
                        breastExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_skin_dimpling) + ", ";
                }
                if (alvaRex.has("ulcer")) {
                    if (alvaRex.optBoolean("ulcer"))
                        breastExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_ulcer) + ", ";
                }
                if (alvaRex.has("discharge")) {
                    if (alvaRex.optBoolean("discharge"))
                        breastExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_discharge);
                }
                visitReasonObj.put("212", breastExams);
                this.setNote(visitReasonObj.toString(), 2);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Same scheme for cervical data under keys "311", "312" and "313", written to slot 3. The
     * free-text "other" value is appended as is, without a separator:
     * {"311":{"excessive":true,"other":"x"}} gives "<excessive label>, x".
     */
    private void getCervicalVisitReasons(JSONObject jsonData) {

        try {
            JSONObject visitReasonObj = new JSONObject();
            String cervicalSymptoms = "";

            if (jsonData.has("311")) {
                JSONObject cervicalSymptom = jsonData.getJSONObject("311");
                if (cervicalSymptom.has("excessive")) {
                    if (cervicalSymptom.optBoolean("excessive"))
                        cervicalSymptoms += MainActivity.getInstance().getString(R.string.cancer_cervix_symptoms_excessive_bleeding_period) + ", ";
                }
                if (cervicalSymptom.has("postMeno")) {
                    if (cervicalSymptom.optBoolean("postMeno"))
                        cervicalSymptoms += MainActivity.getInstance().getString(R.string.cancer_cervix_symptoms_postmenopausal_bleeding) + ", ";
                }
                if (cervicalSymptom.has("intercourse")) {
                    if (cervicalSymptom.optBoolean("intercourse"))
                        cervicalSymptoms += MainActivity.getInstance().getString(R.string.cancer_cervix_symptoms_bleeding_after_intercourse) + ", ";
                }
                if (cervicalSymptom.has("foulSmell")) {
                    if (cervicalSymptom.optBoolean("foulSmell"))
                        cervicalSymptoms += MainActivity.getInstance().getString(R.string.cancer_cervix_symptoms_foul_smelling_discharge) + ", ";
                }
                if (cervicalSymptom.has("bwPeriod")) {
                    if (cervicalSymptom.optBoolean("bwPeriod"))
                        cervicalSymptoms += MainActivity.getInstance().getString(R.string.cancer_cervix_symptoms_bleeding_between_period) + ", ";
                }
                if (cervicalSymptom.has("other")) {
                    cervicalSymptoms += cervicalSymptom.optString("other");
                }
                visitReasonObj.put("311", cervicalSymptoms);
                this.setNote(visitReasonObj.toString(), 3);
            }
            if (jsonData.has("312")) {
                JSONObject cervicalExam = jsonData.getJSONObject("312");
                String cervicalExams = "";
                if (cervicalExam.has("polyp")) {
                    if (cervicalExam.optBoolean("polyp"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_polyp) + ", ";
                }
                if (cervicalExam.has("ectopy")) {
                    if (cervicalExam.optBoolean("ectopy"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_ectopy) + ", ";
                }
                if (cervicalExam.has("hypertrophy")) {
                    if (cervicalExam.optBoolean("hypertrophy"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_hypertrophy) + ", ";
                }
                if (cervicalExam.has("bleeds")) {
                    if (cervicalExam.optBoolean("bleeds"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_bleeds) + ", ";
                }
                if (cervicalExam.has("ulcer")) {
                    if (cervicalExam.optBoolean("ulcer"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_breast_exam_ulcer) + ", ";
                }
                if (cervicalExam.has("unhealthy")) {
                    if (cervicalExam.optBoolean("unhealthy"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_unhealthy_cervix) + ", ";
                }

                if (cervicalExam.has("suspecious")) {
                    if (cervicalExam.optBoolean("suspecious"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_suspicious) + ", ";
                }

                if (cervicalExam.has("frankMalig")) {
                    if (cervicalExam.optBoolean("frankMalig"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_frank_malignancy) + ", ";
                }

                if (cervicalExam.has("prolapse")) {
                    if (cervicalExam.optBoolean("prolapse"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_prolapse) + ", ";
                }
                if (cervicalExam.has("cervicitis")) {
                    if (cervicalExam.optBoolean("cervicitis"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_cervicitis) + ", ";
                }

                if (cervicalExam.has("excessDis")) {
                    if (cervicalExam.optBoolean("excessDis"))
                        cervicalExams += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_discharge) + ", ";
                }
                if (cervicalExam.has("other")) {
                    cervicalExams += cervicalExam.optString("other");
                }
                visitReasonObj.put("312", cervicalExams);
                this.setNote(visitReasonObj.toString(), 3);
            }
            // Key "313" reuses the name cervicalExam for a separate object; its two flags produce
            // at most two labels joined by one comma.
            if (jsonData.has("313")) {
                JSONObject cervicalExam = jsonData.getJSONObject("313");
                String cervicalExams1 = "";
                if (cervicalExam.has("via")) {
                    if (cervicalExam.optBoolean("via"))
                        cervicalExams1 += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_via) + ", ";
                }
                if (cervicalExam.has("suspecious")) {
                    if (cervicalExam.optBoolean("suspecious"))
                        cervicalExams1 += MainActivity.getInstance().getString(R.string.cancer_cervix_exam_suspicious_cancer);
                }
                visitReasonObj.put("313", cervicalExams1);
                this.setNote(visitReasonObj.toString(), 3);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Same scheme for oral data under keys "111" and "112", written to slot 1:
     * {"112":{"ulcer":true,"growth":true}} gives "<ulcer label>, <growth label>, ".
     */
    private void getOralVisitReasons(JSONObject jsonData) {

        try {
            JSONObject visitReasonObj = new JSONObject();
            String oralSymptoms = "";

            if (jsonData.has("111")) {
                JSONObject oralSymptom = jsonData.getJSONObject("111");
                if (oralSymptom.has("voice")) {
                    if (oralSymptom.optBoolean("voice"))
                        oralSymptoms += MainActivity.getInstance().getString(R.string.cancer_oral_symptoms_change_voice) + ", ";
                }
                if (oralSymptom.has("diffOpening")) {
                    if (oralSymptom.optBoolean("diffOpening"))
                        oralSymptoms += MainActivity.getInstance().getString(R.string.cancer_oral_symptoms_difficulty_open_mouth) + ", ";
                }
                if (oralSymptom.has("ulcer")) {
                    if (oralSymptom.optBoolean("ulcer"))
                        oralSymptoms += MainActivity.getInstance().getString(R.string.cancer_oral_symptoms_sour_ulcer) + ", ";
                }
                if (oralSymptom.has("redPatch")) {
                    if (oralSymptom.optBoolean("redPatch"))
                        oralSymptoms += MainActivity.getInstance().getString(R.string.cancer_oral_symptoms_white_redpatch) + ", ";
                }
                if (oralSymptom.has("spicyFood")) {
                    if (oralSymptom.optBoolean("spicyFood"))
                        oralSymptoms += MainActivity.getInstance().getString(R.string.cancer_oral_symptoms_spicy_food);
                }
                visitReasonObj.put("111", oralSymptoms);
                this.setNote(visitReasonObj.toString(), 1);
            }
            if (jsonData.has("112")) {
                JSONObject oralExam = jsonData.getJSONObject("112");
                String oralExams = "";
                if (oralExam.has("locked_jaw")) {
                    if (oralExam.optBoolean("locked_jaw"))
                        oralExams += MainActivity.getInstance().getString(R.string.cancer_oral_exam_lockedjaw) + ", ";
                }
                if (oralExam.has("ulcer")) {
                    if (oralExam.optBoolean("ulcer"))
                        oralExams += MainActivity.getInstance().getString(R.string.cancer_oral_exam_ulcer) + ", ";
                }
                if (oralExam.has("wpatch")) {
                    if (oralExam.optBoolean("wpatch"))
                        oralExams += MainActivity.getInstance().getString(R.string.cancer_oral_exam_patch_white) + ", ";
                }
                if (oralExam.has("rpatch")) {
                    if (oralExam.optBoolean("rpatch"))
                        oralExams += MainActivity.getInstance().getString(R.string.cancer_oral_exam_patch_red) + ", ";
                }
                if (oralExam.has("growth")) {
                    if (oralExam.optBoolean("growth"))
                        oralExams += MainActivity.getInstance().getString(R.string.cancer_oral_exam_growth) + ", ";
                }
                visitReasonObj.put("112", oralExams);
                this.setNote(visitReasonObj.toString(), 1);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Sets stepper slot titles and slot visibility for one flow. Code 2 is oral with four slots, 3
     * is breast with three (slot 4 and its line hidden), 4 is cervical with four, and 16 is
     * personal history with two. Any other code changes nothing, leaving the previous flow's
     * layout in place.
     */
    private void updateStepperTitles(int step) {
        TextView stepOneTitle = stepperLayout.findViewById(R.id.stepper_title_1);
        TextView stepTwoTitle = stepperLayout.findViewById(R.id.stepper_title_2);
        TextView stepThreeTitle = stepperLayout.findViewById(R.id.stepper_title_3);
        TextView stepFourTitle = stepperLayout.findViewById(R.id.stepper_title_4);

        View stepThreeImage = stepperLayout.findViewById(R.id.stepper_image_3);
        View stepFourImage = stepperLayout.findViewById(R.id.stepper_image_4);
        View stepTwoLine = stepperLayout.findViewById(R.id.stepper_line_2);
        View stepThreeLine = stepperLayout.findViewById(R.id.stepper_line_3);

        switch (step) {
            case 2:
                stepOneTitle.setText(context.getString(R.string.symptoms));
                stepTwoTitle.setText(context.getString(R.string.oral_examination));
                stepThreeTitle.setText(context.getString(R.string.photograph));
                stepFourTitle.setText(context.getString(R.string.referral));
                stepThreeTitle.setVisibility(View.VISIBLE);
                stepFourTitle.setVisibility(View.VISIBLE);
                stepThreeImage.setVisibility(View.VISIBLE);
                stepFourImage.setVisibility(View.VISIBLE);
                stepTwoLine.setVisibility(View.VISIBLE);
                stepThreeLine.setVisibility(View.VISIBLE);
                break;
            // The fourth title text is not rewritten, because that slot is hidden for breast.
            case 3:
                stepOneTitle.setText(context.getString(R.string.symptoms));
                stepTwoTitle.setText(context.getString(R.string.examination));
                stepThreeTitle.setText(context.getString(R.string.referral));
                stepThreeTitle.setVisibility(View.VISIBLE);
                stepFourTitle.setVisibility(View.GONE);
                stepThreeImage.setVisibility(View.VISIBLE);
                stepFourImage.setVisibility(View.GONE);
                stepTwoLine.setVisibility(View.VISIBLE);
                stepThreeLine.setVisibility(View.GONE);
                break;
            case 4:
                stepOneTitle.setText(context.getString(R.string.symptoms));
                stepTwoTitle.setText(context.getString(R.string.examination));
                stepThreeTitle.setText(context.getString(R.string.cancer_cervix_exam_via));
                stepFourTitle.setText(context.getString(R.string.referral));
                stepThreeTitle.setVisibility(View.VISIBLE);
                stepFourTitle.setVisibility(View.VISIBLE);
                stepThreeImage.setVisibility(View.VISIBLE);
                stepFourImage.setVisibility(View.VISIBLE);
                stepTwoLine.setVisibility(View.VISIBLE);
                stepThreeLine.setVisibility(View.VISIBLE);
                break;
            case 16:
                stepOneTitle.setText(context.getString(R.string.menstrual_history));
                stepTwoTitle.setText(context.getString(R.string.personal_history));
                stepThreeTitle.setVisibility(View.GONE);
                stepFourTitle.setVisibility(View.GONE);
                stepThreeImage.setVisibility(View.GONE);
                stepFourImage.setVisibility(View.GONE);
                stepTwoLine.setVisibility(View.GONE);
                stepThreeLine.setVisibility(View.GONE);
                break;

        }
    }


    /**
     * Changes only the inner indicator view, not stepperLayout itself; the null check covers calls
     * made before initViews has assigned the static field.
     */
    private void setStepperVisibility(int visibility) {
        if (stepperLayout != null) {
            View stepperView = stepperLayout.findViewById(R.id.stepper_layout);
            stepperView.setVisibility(visibility);
        }

    }

    /**
     * Names the oral, breast and cervical screenings this patient already has, joined by " , ",
     * between two fixed message parts. With oral and cervical present, for example, the message is
     * "<part 1> <oral> , <cervical> <part 2>". refreshLanding calls this when the CBAC records are
     * incomplete.
     */
    private void showNoScreenReferral() {
        String errorMessage = "";
        if (this.oralScreenings != null && this.oralScreenings.size() > 0) {
            errorMessage = MainActivity.getInstance().getString(R.string.cancer_oral);
        }

        if (this.breastScreenings != null && this.breastScreenings.size() > 0) {
            if (!errorMessage.isEmpty())
                errorMessage = errorMessage + " , " + MainActivity.getInstance().getString(R.string.cancer_breast);
            else
                errorMessage = MainActivity.getInstance().getString(R.string.cancer_breast);

        }

        if (this.cervicalScreenings != null && this.cervicalScreenings.size() > 0) {

            if (!errorMessage.isEmpty())
                errorMessage = errorMessage + " , " + MainActivity.getInstance().getString(R.string.cancer_cervical);
            else
                errorMessage = MainActivity.getInstance().getString(R.string.cancer_cervical);

        }
        String message = MainActivity.getInstance().getString(R.string.no_screen_referral_1) + " " + errorMessage + " " + MainActivity.getInstance().getString(R.string.no_screen_referral_2);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setMessage(message);
        builder.setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();

        // Only shown when at least one screening is listed
        if (!errorMessage.isEmpty())
            alert11.show();
    }

    /**
     * For a slot from 1 to 4, enables that title and image pair, disables the other three, and
     * scrolls the horizontal stepper to the chosen image's x position; values outside 1 to 4
     * change nothing.
     */
    private void highlightStep(int step) {

        HorizontalScrollView stepperScroll = stepperLayout.findViewById(R.id.stepper_horizantal_scroll);

        switch (step) {
            case 1:
                stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(false);

                stepperScroll.scrollTo((int) stepperLayout.findViewById(R.id.stepper_image_1).getX(), 0);
                break;

            case 2:
                stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(false);

                stepperScroll.scrollTo((int) stepperLayout.findViewById(R.id.stepper_image_2).getX(), 0);
                break;

            case 3:
                stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(false);

                stepperScroll.scrollTo((int) stepperLayout.findViewById(R.id.stepper_image_3).getX(), 0);
                break;

            case 4:
                stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(true);
                stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(false);
                stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(true);
                stepperScroll.scrollTo((int) stepperLayout.findViewById(R.id.stepper_image_4).getX(), 0);
                break;

        }
    }

    /**
     * Any id other than 1 or 2 returns the referral note, so getNote(3) and getNote(0) give the
     * same string.
     */
    public String getNote(int id) {
        if (id == 1) {
            return symptomsNote;
        } else if (id == 2) {
            return examNote;
        }
        return referralNote;
    }

    /**
     * Order matters here. The DAOs and the views that refreshLanding uses are bound before
     * navigateToStep(0), which rebuilds the landing page and fills the record lists. restoreStep
     * runs last because its branches read those lists.
     */
    public void initViews(View view) {

        scrollPatientLanding = MainActivity.getInstance().findViewById(R.id.scrollPatientLanding);

        screeningDao = MainActivity.getInstance().getDatabaseHelper().getScreeningRuntimeDao();
        healthRecordDao = MainActivity.getInstance().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        contentScroll = view.findViewById(R.id.scrollview_non_communicable_diseases);
        stepperLayout = view.findViewById(R.id.non_communicable_health_top_navigation_level1);
        homeButton = view.findViewById(R.id.screen_home);
        homeButton.setOnClickListener(this::onHomeClick);
        titleText = view.findViewById(R.id.screen_title_bar);
        diseaseButton = view.findViewById(R.id.screen_disease);
        statusText = view.findViewById(R.id.screen_status);

        videoLink = view.findViewById(R.id.video_link);
        videoLink.setOnClickListener(this::onVideoLinkClick);
        bottomBar = view.findViewById(R.id.view_bar_bottom);
        try {
            // Step 0 calls refreshLanding, which also makes the autoStart jump to CBAC when that
            // flag is set.
            navigateToStep(0);
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }

        collapseButton = view.findViewById(R.id.collapse_button_inside);
        collapseButton.setOnClickListener(NcdScreeningFragment::onCollapseClick);
        collapseName = view.findViewById(R.id.collapse_name_inside);
        collapseName.setOnClickListener(NcdScreeningFragment::onCollapseNameClick);

        // Re-reads additional_details so that screenUnderAge is current for the age check that
        // follows.
        loadAdditionalDetails();
        collapseName.setText(PatientLandingFragment.getInstance().getCurrentIndividual().getName());

        // Notes are cleared after the landing refresh and before restoreStep, so the only notes
        // present afterwards are those that restoreStep parses for this visit.
        symptomsNote = "";
        examNote = "";
        referralNote = "";

        // The test is strictly below 30: age 29 without the flag shows the non-cancelable prompt,
        // and age 30 does not. The dialog does not block, so restoreStep still runs at once.
        if (DateUtils2.calculateAge(PatientLandingFragment.getInstance().getCurrentIndividual().getDate_of_birth()) < 30 && !screenUnderAge) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            builder.setTitle(MainActivity.getInstance().getString(R.string.screen_under_age)).setMessage(MainActivity.getInstance().getString(R.string.allow_common)).setCancelable(false).setPositiveButton(MainActivity.getInstance().getString(R.string.yes), (dialog, id) -> confirmUnderAgeScreening(dialog, id)).setNegativeButton(MainActivity.getInstance().getString(R.string.no), (dialog, id) -> declineUnderAge(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
        restoreStep();
    }

    @Override
    public View getView() {
        // Builds a new header view on every call instead of returning a stored root, and each call
        // reruns initViews, including the database queries and the under-age prompt.
        LayoutInflater ncdHeaderflater = ((Activity) context).getLayoutInflater();
        View ncdHeader = ncdHeaderflater.inflate(R.layout.non_communicable_disease_header, null);

        // The newest instance is kept, so getInstance returns the hub whose views are on screen,
        // as the static view fields point to whichever instance ran initViews last.
        instance = this;

        // Binds the static fields to this new view tree before it is returned.
        initViews(ncdHeader);
        return ncdHeader;
    }

    /**
     * Maps a step code to a screen. Codes 0, 1, 2, 3, 4, 6, 7, 14, 15, 16 and 17 are handled; any
     * other code only stops playback and shows the disease icon. Media that is playing is stopped
     * first, so audio from the previous screen does not carry over.
     */
    public void navigateToStep(int step) throws SQLException {

        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        // Made visible for every step; the follow-up and landing paths hide it again afterwards.
        diseaseButton.setVisibility(View.VISIBLE);
        switch (step) {
//            cbac
            case 1:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.general_cancer_screening);
                bottomBar.setBackgroundResource(R.color.darkblue);
                // Set here before showCbacStep, which sets 1 again.
                currentStep = 1;
                contentScroll.removeAllViews();
                showCbacStep();
                break;

//            personal history
            case 16:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.ic_personal_history);
                bottomBar.setBackgroundResource(R.color.darkblue);
                currentStep = 2;
                contentScroll.removeAllViews();
                // Gender "M", in any case, goes straight to the personal history form (index 2);
                // every other value starts at menstrual history (index 1).
                if (PatientLandingFragment.getInstance().getCurrentIndividual().getGender_id().equalsIgnoreCase("M")) {
                    showPersonalHistory(2);
                } else {
                    showPersonalHistory(1);
                }

                break;

            case 17:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.weight);
                bottomBar.setBackgroundResource(R.color.darkblue);
                currentStep = 4;
                contentScroll.removeAllViews();
                showPersonalExamination();
                break;

            case 14:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                // The follow-up view sets no video, so videoUrl is reset.
                videoUrl = "";
                bottomBar.setBackgroundResource(R.color.body_blue);
                String disease = "";

                // These are exact comparisons, unlike the substring checks in restoreStep. If no
                // value matches, disease stays empty, currentStep keeps its old value, and the
                // title reads " - " followed by the follow-up label.
                if (PatientLandingFragment.getInstance().followDisease.equals("General")) {
                    currentStep = 19;
                    disease = MainActivity.getInstance().getString(R.string.general_tab);
                } else if (PatientLandingFragment.getInstance().followDisease.equals("Oral")) {
                    currentStep = 20;
                    disease = MainActivity.getInstance().getString(R.string.oral_cancer);
                    // The status source depends on progress. When the latest screening's workflow
                    // action id is numerically below the id of "PHC Referred By ASHA", the status
                    // comes from mapping its attribute id back to a key in statusCodes; otherwise
                    // it is the action's tablet status. With a hypothetical action id 3 and
                    // referral id 5, the attribute path is used. Both ids are parsed as integers,
                    // so a non-numeric id throws NumberFormatException.
                    if (Integer.parseInt(oralScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                        setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, oralScreenings.get(0).getAttribute_id()));
                    else
                        setStatusText(oralScreenings.get(0).getWorkflow_action_id().getTablet_status());
                } else if (PatientLandingFragment.getInstance().followDisease.equals("Breast")) {
                    currentStep = 21;
                    disease = MainActivity.getInstance().getString(R.string.breast_cancer);
                    if (Integer.parseInt(breastScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                        setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, breastScreenings.get(0).getAttribute_id()));
                    else
                        setStatusText(breastScreenings.get(0).getWorkflow_action_id().getTablet_status());
                } else if (PatientLandingFragment.getInstance().followDisease.equals("Cervical")) {
                    currentStep = 22;
                    disease = MainActivity.getInstance().getString(R.string.cervical_cancer);
                    if (Integer.parseInt(cervicalScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                        setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, cervicalScreenings.get(0).getAttribute_id()));
                    else
                        setStatusText(cervicalScreenings.get(0).getWorkflow_action_id().getTablet_status());
                } else if (PatientLandingFragment.getInstance().followDisease.equals("Hypertension")) {
                    currentStep = 23;
                    disease = MainActivity.getInstance().getString(R.string.hypertension);
                    if (Integer.parseInt(hypertensionScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                        setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, hypertensionScreenings.get(0).getAttribute_id()));
                    else
                        setStatusText(hypertensionScreenings.get(0).getWorkflow_action_id().getTablet_status());
                } else if (PatientLandingFragment.getInstance().followDisease.equals("Diabetes")) {
                    currentStep = 24;
                    disease = MainActivity.getInstance().getString(R.string.diabeties);
                    if (Integer.parseInt(diabetesScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                        setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, diabetesScreenings.get(0).getAttribute_id()));
                    else
                        setStatusText(diabetesScreenings.get(0).getWorkflow_action_id().getTablet_status());
                }
                // Cleared once read, so the next navigation does not reopen this follow-up.
                PatientLandingFragment.getInstance().followDisease = "";
                contentScroll.removeAllViews();
                setHeader((disease + " - " + this.context.getString(R.string.db_followup)), 0, 0);
                diseaseButton.setVisibility(View.GONE);
                // The follow-up content is whatever FollowUpFragment.getView returns, added
                // directly to the container.
                contentScroll.addView(new FollowUpFragment(context).getView());
                break;

//            oral
            case 2:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.oral_cancer_screening);
                bottomBar.setBackgroundResource(R.color.oral_yellow);
                currentStep = 6;
                contentScroll.removeAllViews();
                // Oral records a button event here and a screen event in showOralStep, while
                // breast and cervical record events only inside their show methods.
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Oral ", "Button Pressed ", ""));
                showOralStep(1);
                break;

//            breast
            case 3:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.breast_cancer_screening);
                bottomBar.setBackgroundResource(R.color.breast_pink);
                currentStep = 10;
                contentScroll.removeAllViews();
                showBreastStep(1);
                break;

//            cervix
            case 4:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.cervical_cancer_screening);
                bottomBar.setBackgroundResource(R.color.cervical_purple);
                currentStep = 13;
                contentScroll.removeAllViews();

                showCervicalStep(1);
                break;

//            diabetes
            case 6:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.diabetes);
                bottomBar.setBackgroundResource(R.color.diabets_blue);
                currentStep = 18;
                contentScroll.removeAllViews();
                setHeader(this.context.getString(R.string.diabeties), 0, 0);
                contentScroll.addView(new DiabetesScreeningForm(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Diabetic ", "Button Pressed ", ""));
                // Diabetes and hypertension are single-screen forms, so the step indicators are
                // hidden and no slot is highlighted.
                setStepperVisibility(View.GONE);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
//            hypertension
            case 7:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                // Hypertension sets videoUrl here, while the oral, breast and cervical flows set
                // it per step in their show methods.
                videoUrl = "https://www.youtube.com/watch?v=UGeSwZ7H3is";
                diseaseButton.setBackgroundResource(R.drawable.hypertension);
                bottomBar.setBackgroundResource(R.color.ht_red);
                currentStep = 17;
                contentScroll.removeAllViews();
                setHeader(this.context.getString(R.string.hypertension), 0, 0);
                contentScroll.addView(new HypertensionScreeningFragment(context).getView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Hypertension ", "Button Pressed ", ""));
                setStepperVisibility(View.GONE);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;

            // General disease shows only a header: the container is emptied and no form is added.
            case 15:
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                videoLink.setVisibility(View.GONE);
                diseaseButton.setBackgroundResource(R.drawable.diseasegeneral);
                bottomBar.setBackgroundResource(R.color.diabets_blue);
                currentStep = 25;
                contentScroll.removeAllViews();
                setHeader(this.context.getString(R.string.general_disease), 0, 0);
                setStepperVisibility(View.GONE);
                break;
            // zero - land to patient landing
            case 0:
                videoLink.setVisibility(View.GONE);
                // Step 0 leaves the reset to refreshLanding, which hides the stepper and
                // re-queries the records.
                refreshLanding();
                break;
        }
    }

    /**
     * ph 1 shows the menstrual history form in slot 1, and ph 2 shows the personal history form in
     * slot 2. For gender "M" the indicators are hidden and currentStep stays at 2 from
     * navigateToStep; other patients get the two-slot stepper and currentStep 3 on the second
     * form.
     */
    protected void showPersonalHistory(int ph) {

        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        SessionUtils.hideKeyboard();

        setStepperVisibility(View.VISIBLE);
        setStatusText("");
        if (!PatientLandingFragment.getInstance().getCurrentIndividual().getGender_id().equalsIgnoreCase("M"))
            updateStepperTitles(16);
        else
            setStepperVisibility(View.GONE);
        switch (ph) {
            case 1:
                setHeader(context.getString(R.string.personal_history), 1, FollowUpConstants.PersonalHistoryStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new MenstrualHistoryForm(context).createView());
                highlightStep(1);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;

            case 2:
                if (!PatientLandingFragment.getInstance().getCurrentIndividual().getGender_id().equalsIgnoreCase("M"))
                    currentStep = 3;
                setHeader(context.getString(R.string.personal_history), 1, FollowUpConstants.PersonalHistoryStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new PersonalHistoryForm(context).createView());
                highlightStep(2);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
        }
    }

    /**
     * Plays the IEC video from the app's external files directory when the file "<name>.mp4"
     * exists there. Otherwise the name "No_File" leads to the unavailable dialog, an available
     * network leads to a download prompt, and with no network the name is passed to
     * MainActivity.showVideo.
     */
    protected void playIecVideo() {
        String videoFileName = AppHelper.getVideoFileName(90, "IEC");
        File externalFileDir = StorageDirsKt.externalFilesDir(context);
        File externalDownloadsFile = new File(externalFileDir + File.separator + videoFileName + ".mp4");

        if (externalDownloadsFile.exists()) {
            MainActivity.getInstance2().playVideo(externalDownloadsFile);
        } else {
            if ("No_File".equalsIgnoreCase(videoFileName)) {
                AppHelper.showFileUnavailableDialog(MainActivity.getInstance());
            } else if (AppHelper.isNetworkAvailable(MainActivity.getInstance().getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                builder.setTitle(externalDownloadsFile.getName());
                builder.setMessage(MainActivity.getInstance().getString(R.string.download_now)).setCancelable(false).setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.yes), (dialog, id) -> confirmVideoDownload(videoFileName, dialog, id));

                builder.setNegativeButton(MainActivity.getInstance().getResources().getString(R.string.no), (dialog, id) -> cancelDialog(dialog, id));
                AlertDialog alert = builder.create();
                alert.show();
            } else
                MainActivity.getInstance().showVideo(videoFileName);
        }
    }

    /**
     * Any id other than 1 or 2 writes the referral slot, matching getNote.
     */
    public void setNote(String note, int id) {
        if (id == 1) {
            this.symptomsNote = note;
        } else if (id == 2) {
            this.examNote = note;
        } else {
            this.referralNote = note;
        }
    }

    /**
     * Hides the keyboard, scrolls the form container to the top, and shows the header row and
     * disease icon before setting the title.
     */
    protected void setHeader(String title, int step, int steps) {
        SessionUtils.hideKeyboard();

        contentScroll.scrollTo(0, 0);
        stepperLayout.setVisibility(View.VISIBLE);
        diseaseButton.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    /**
     * Returns the translated text so refreshLanding can put the same string on a tile label; the
     * header status line also changes as a side effect, which is why refreshLanding blanks it at
     * the end.
     */
    public String setStatusText(String text) {
        text = AppHelper.getInstance().translateStatus(text);
        statusText.setText(text);
        return text;
    }

    /**
     * Shows the pending follow-up action text; its OK button clears that text through
     * cancelFollowup.
     */
    public void showFollowupDialog() {
        if (!PatientLandingFragment.getInstance().followAction.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            builder.setTitle(MainActivity.getInstance().getResources().getString(R.string.followup_action));
            builder.setMessage(PatientLandingFragment.getInstance().followAction);
            builder.setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.ok), (dialog, id) -> cancelFollowup(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Rebuilds the landing page from the database. It re-parses additional_details, resets header
     * state, queries the record lists and inflates a new landing view. It then enables tiles by
     * stage, marks finished screenings with their status and rescreen buttons, updates follow-ups
     * once enough screenings exist, and finally makes the one-time autoStart jump.
     */
    public void refreshLanding() {

        // Runs before the age check so that a flag saved moments earlier takes effect.
        loadAdditionalDetails();
        currentStep = 0;
        setStepperVisibility(View.GONE);
        stepperLayout.setVisibility(View.GONE);
        videoLink.setVisibility(View.GONE);
        // The flag is set to true before togglePatientInfo runs, so the toggle gets the same
        // starting value on each refresh.
        PatientLandingFragment.getInstance().patientInfoVisible = true;
        PatientLandingFragment.getInstance().togglePatientInfo();

        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        SessionUtils.hideKeyboard();

        try {

            // Each health record query filters on this individual, on ind_state being null or not
            // 2, and on one record type; types 901 to 905 fill the five lists, newest first.
            cbacRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("health_record_type_id", 901)
                    .query();

            cbacHistoryRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("health_record_type_id", 902)
                    .query();

            personalHistoryRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("health_record_type_id", 903)
                    .query();

            generalDiseaseRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("health_record_type_id", 905)
                    .query();

            personalExamRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .and().eq("health_record_type_id", 904)
                    .query();

            // Screenings whose workflow action is "Screening Initiated" are excluded, so only
            // screenings that have moved past that action get the closed mark.
            oralScreenings = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"))
                    .and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId())
                    .query();

            breastScreenings = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast"))
                    .and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId())
                    .query();

            cervicalScreenings = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"))
                    .and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId())
                    .query();

            diabetesScreenings = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("Diabetes"))
                    .and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId())
                    .query();

            hypertensionScreenings = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .where().eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Hypertension"))
                    .and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId()).query();

            // No ordering is requested for general screenings, because only the size of this list
            // is used.
            generalScreenings = screeningDao.queryBuilder()
                    .where().eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId())
                    .and().eq("screening_type_id", AppHelper.diseaseCodes.get("General"))
                    .and().ne("workflow_action_id", AppHelper.workflowActions.get("Screening Initiated").getId())
                    .query();


        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
        // The old landing view is discarded, and every tile field is rebound to the new one.
        contentScroll.removeAllViews();

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View noncommunicableDiseaseView = inflater.inflate(R.layout.noncommunicable_disease_landingpage, null);
        // The root of this layout must be a NestedScrollView, or the cast throws
        // ClassCastException.
        NestedScrollView nestedScrollView = (NestedScrollView) noncommunicableDiseaseView;

        contentScroll.addView(nestedScrollView);

        bottomBar.setVisibility(View.GONE);
        diseaseButton.setVisibility(View.GONE);
        contentScroll.scrollTo(0, 0);

        View generalButton = nestedScrollView.findViewById(R.id.relativelayout_general_registraion);
        View personalHistoryButton = nestedScrollView.findViewById(R.id.relative_layout_personal_history);
        View personalExam = nestedScrollView.findViewById(R.id.relative_layout_personal_examination);
        View hypertension = nestedScrollView.findViewById(R.id.relativelayout_hyper_tension);
        View diabetes = nestedScrollView.findViewById(R.id.relativelayout_diabetes);
        View oral = nestedScrollView.findViewById(R.id.relativelayout_oral_screening);
        View breast = nestedScrollView.findViewById(R.id.relativelayout_breast_cancer);
        View cervical = nestedScrollView.findViewById(R.id.relativelayout_cervical_cancer);

        TextView cbacLabel = nestedScrollView.findViewById(R.id.cbac_history_registration);
        TextView personalHistoryLabel = nestedScrollView.findViewById(R.id.personal_history_registration);
        TextView personalExamLabel = nestedScrollView.findViewById(R.id.personal_exam_registration);
        TextView hypertensionLabel = nestedScrollView.findViewById(R.id.hyper_tension);
        TextView diabetesLabel = nestedScrollView.findViewById(R.id.diabetes);
        TextView oralLabel = nestedScrollView.findViewById(R.id.oral_screening);
        TextView breastLabel = nestedScrollView.findViewById(R.id.breast_cancer);
        TextView cervicalLabel = nestedScrollView.findViewById(R.id.cervical_cancer);

        cbacStatus = nestedScrollView.findViewById(R.id.text_cbac_status);
        personalHistoryStatus = nestedScrollView.findViewById(R.id.text_personal_history_status);
        personalExamStatus = nestedScrollView.findViewById(R.id.text_perosnal_exam_status);
        hypertensionStatus = nestedScrollView.findViewById(R.id.text_hyp_status);
        diabetesStatus = nestedScrollView.findViewById(R.id.text_diab_status);
        oralStatus = nestedScrollView.findViewById(R.id.text_oral_status);
        breastStatus = nestedScrollView.findViewById(R.id.text_breast_status);
        cervixStatus = nestedScrollView.findViewById(R.id.text_cervix_status);
        generalStatus = nestedScrollView.findViewById(R.id.text_general_disease_status);
        hypertensionRescreenInfo = nestedScrollView.findViewById(R.id.hypertension_rescreen_info);
        diabetesRescreenInfo = nestedScrollView.findViewById(R.id.diabetes_rescreen_info);
        oralRescreenInfo = nestedScrollView.findViewById(R.id.oral_rescreen_info);
        breastRescreenInfo = nestedScrollView.findViewById(R.id.breast_rescreen_info);
        cervicalRescreenInfo = nestedScrollView.findViewById(R.id.cervical_rescreen_info);

        cbacComplete = (ImageView) nestedScrollView.findViewById(R.id.cbac_complete);
        personalHistoryComplete = (ImageView) nestedScrollView.findViewById(R.id.personal_history_complete);
        personalExamComplete = (ImageView) nestedScrollView.findViewById(R.id.personal_exam_complete);
        hypertensionComplete = (ImageView) nestedScrollView.findViewById(R.id.hypertension_cancer_complete);
        diabetesComplete = (ImageView) nestedScrollView.findViewById(R.id.diabetes_cancer_complete);
        oralComplete = (ImageView) nestedScrollView.findViewById(R.id.oral_cancer_complete);
        breastComplete = (ImageView) nestedScrollView.findViewById(R.id.breast_cancer_complete);
        cervicalComplete = (ImageView) nestedScrollView.findViewById(R.id.cervical_cancer_complete);

        hypertensionControl = (ImageView) nestedScrollView.findViewById(R.id.hypertension_cancer_control);
        diabetesControl = (ImageView) nestedScrollView.findViewById(R.id.diabetes_cancer_control);

        generalComplete = (ImageView) nestedScrollView.findViewById(R.id.general_disease_complete);


        // Listeners are attached before the enabled states are set; a disabled view delivers no
        // clicks.
        generalButton.setOnClickListener(this::onGeneralClick);
        personalHistoryButton.setOnClickListener(this::onPersonalHistoryClick);
        personalExam.setOnClickListener(this::onPersonalExamClick);
        hypertension.setOnClickListener(this::onHypertensionClick);
        diabetes.setOnClickListener(this::onDiabetesClick);
        oral.setOnClickListener(this::onOralClick);
        breast.setOnClickListener(this::onBreastClick);
        cervical.setOnClickListener(this::onCervicalClick);
//                disable buttons
        generalButton.setEnabled(false);
        // In the starting state the general, oral, breast and cervical tiles are disabled. The
        // personal history, examination, hypertension and diabetes tiles stay clickable with
        // greyed labels, and their click handlers enforce the CBAC and examination gates instead.
        cbacLabel.setEnabled(false);
        cbacLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        personalHistoryButton.setEnabled(true);
        personalHistoryLabel.setEnabled(false);
        personalHistoryLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        personalExam.setEnabled(true);
        personalExamLabel.setEnabled(false);
        personalExamLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        hypertension.setEnabled(true);
        hypertensionLabel.setEnabled(false);
        hypertensionLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        diabetes.setEnabled(true);
        diabetesLabel.setEnabled(false);
        diabetesLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        oral.setEnabled(false);
        oralLabel.setEnabled(false);
        oralLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        breast.setEnabled(false);
        breastLabel.setEnabled(false);
        breastLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        cervical.setEnabled(false);
        cervicalLabel.setEnabled(false);
        cervicalLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.color_primary_font));

        // Counts the screened groups among hypertension, diabetes, oral, breast and cervical, so
        // it ranges from 0 to 5; general screenings are not counted.
        int screenedCount = 0;

        // Under 30 without permission, only the under-age notice is shown and the CBAC-dependent
        // enabling is skipped; the screening marks that follow still apply.
        if (DateUtils2.calculateAge(PatientLandingFragment.getInstance().getCurrentIndividual().getDate_of_birth()) < 30 && !screenUnderAge)
            PatientLandingFragment.getInstance().setAgeLessInfoVisible(true);
        else {
//            enable-buttons
            generalButton.setEnabled(true);
            cbacLabel.setEnabled(true);
            cbacLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
            // Both CBAC lists must be non-empty for the tick and the white labels; a patient with
            // only one of them gets the referral notice instead.
            if (cbacRecords != null && cbacRecords.size() > 0 && cbacHistoryRecords != null && cbacHistoryRecords.size() > 0) {


                cbacComplete.setVisibility(View.VISIBLE);
                cbacStatus.setText(R.string.db_closed);

                personalHistoryButton.setEnabled(true);
                personalHistoryLabel.setEnabled(true);
                personalHistoryLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));

                if (personalHistoryRecords != null && !personalHistoryRecords.isEmpty()) {
                    personalHistoryComplete.setVisibility(View.VISIBLE);
                    personalHistoryStatus.setText(R.string.db_closed);
                }

                personalExam.setEnabled(true);
                personalExamLabel.setEnabled(true);
                personalExamLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));

                // Examination records unlock the disease tiles; breast and cervical additionally
                // require the gender id not to equal the localized male string.
                if (personalExamRecords != null && !personalExamRecords.isEmpty()) {
                    personalExamComplete.setVisibility(View.VISIBLE);
                    personalExamStatus.setText(R.string.db_closed);
//                enable remaining buttons
                    hypertension.setEnabled(true);
                    hypertensionLabel.setEnabled(true);
                    hypertensionLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));

                    diabetes.setEnabled(true);
                    diabetesLabel.setEnabled(true);
                    diabetesLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));

                    oral.setEnabled(true);
                    oralLabel.setEnabled(true);
                    oralLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));

                    // This test compares against the R.string.male resource, while the other
                    // gender checks in this class use the literals "M" or "F".
                    if (!(PatientLandingFragment.getInstance().getCurrentIndividual().getGender_id().equalsIgnoreCase(MainActivity.getInstance().getResources().getString(R.string.male)))) {
                        breast.setEnabled(true);
                        breastLabel.setEnabled(true);
                        breastLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));

                        cervical.setEnabled(true);
                        cervicalLabel.setEnabled(true);
                        cervicalLabel.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.white));
                    }
                }
            } else {
                showNoScreenReferral();
            }
        }
        if (generalScreenings != null && generalScreenings.size() > 0) {
            generalComplete.setVisibility(View.VISIBLE);
            generalStatus.setText(R.string.db_closed);
        }

        // Hypertension entries are re-sorted with ScreeningSorter's comparator before index 0 is
        // read, replacing the screened_date order from the query.
        if (hypertensionScreenings != null && hypertensionScreenings.size() > 0) {
            hypertensionScreenings.sort(ScreeningSorter.getComparator());
            hypertensionComplete.setVisibility(View.VISIBLE);
            hypertensionStatus.setText(R.string.db_closed);
            hypertensionLabel.setEnabled(true);

            // Hypertension and diabetes switch to the tablet status at "SHC Examination
            // Initiated", while oral, breast and cervical switch at "PHC Referred By ASHA"; below
            // the threshold the status comes from the attribute id.
            if (Integer.parseInt(hypertensionScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()))
                hypertensionRescreenInfo.setText(setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, hypertensionScreenings.get(0).getAttribute_id())));
            else
                hypertensionRescreenInfo.setText(setStatusText(hypertensionScreenings.get(0).getWorkflow_action_id().getTablet_status()));

            try {
                // shouldRescreen is passed 1 for hypertension and diabetes and 2 for oral, breast
                // and cervical, and a true result shows the tile's screen-more button. A
                // SQLException aborts the refresh as a RuntimeException, while a ParseException is
                // wrapped and the refresh continues.
                if (AppHelper.shouldRescreen(hypertensionScreenings.get(0), 1)) {
                    nestedScrollView.findViewById(R.id.btn_hypertension_screen_more).setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException e) {
                new ResponseError("Parse Exception", e);
            }
            screenedCount++;
        }

        if (diabetesScreenings != null && diabetesScreenings.size() > 0) {
            diabetesScreenings.sort(ScreeningSorter.getComparator());
            diabetesComplete.setVisibility(View.VISIBLE);
            diabetesStatus.setText(R.string.db_closed);
            diabetesLabel.setEnabled(true);
            screenedCount += 1;

            if (Integer.parseInt(diabetesScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("SHC Examination Initiated").getId()))
                diabetesRescreenInfo.setText(setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, diabetesScreenings.get(0).getAttribute_id())));
            else
                diabetesRescreenInfo.setText(setStatusText(diabetesScreenings.get(0).getWorkflow_action_id().getTablet_status()));

            try {
                if (AppHelper.shouldRescreen(diabetesScreenings.get(0), 1)) {
                    nestedScrollView.findViewById(R.id.btn_diabetes_screen_more).setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException e) {
                new ResponseError("Parse Exception", e);
            }
        }

        // Oral, breast and cervical entries keep the query's newest-screened_date order and are
        // not re-sorted.
        if (oralScreenings != null && oralScreenings.size() > 0) {
            oralComplete.setVisibility(View.VISIBLE);
            oralStatus.setText(R.string.db_closed);
            screenedCount += 1;
            oralLabel.setEnabled(true);

            if (Integer.parseInt(oralScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                oralRescreenInfo.setText(setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, oralScreenings.get(0).getAttribute_id())));
            else
                oralRescreenInfo.setText(setStatusText(oralScreenings.get(0).getWorkflow_action_id().getTablet_status()));

            try {
                if (AppHelper.shouldRescreen(oralScreenings.get(0), 2)) {
                    nestedScrollView.findViewById(R.id.btn_oral_screen_more).setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException e) {
                new ResponseError("Parse Exception", e);
            }
        }


        if (breastScreenings != null && breastScreenings.size() > 0) {
            breastComplete.setVisibility(View.VISIBLE);
            breastLabel.setEnabled(true);
            breastStatus.setText(R.string.db_closed);
            screenedCount += 1;
            if (Integer.parseInt(breastScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                breastRescreenInfo.setText(setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, breastScreenings.get(0).getAttribute_id())));
            else
                breastRescreenInfo.setText(setStatusText(breastScreenings.get(0).getWorkflow_action_id().getTablet_status()));

            try {
                if (AppHelper.shouldRescreen(breastScreenings.get(0), 2)) {
                    nestedScrollView.findViewById(R.id.btn_breast_screen_more).setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException e) {
                new ResponseError("Parse Exception", e);
            }
        }

        if (cervicalScreenings != null && cervicalScreenings.size() > 0) {
            cervicalComplete.setVisibility(View.VISIBLE);
            cervicalLabel.setEnabled(true);
            cervixStatus.setText(R.string.db_closed);

            screenedCount += 1;

            if (Integer.parseInt(cervicalScreenings.get(0).getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
                cervicalRescreenInfo.setText(setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, cervicalScreenings.get(0).getAttribute_id())));
            else
                cervicalRescreenInfo.setText(setStatusText(cervicalScreenings.get(0).getWorkflow_action_id().getTablet_status()));

            try {
                if (AppHelper.shouldRescreen(cervicalScreenings.get(0), 2)) {
                    nestedScrollView.findViewById(R.id.btn_cervical_screen_more).setVisibility(View.VISIBLE);
                }
            } catch (SQLException | ParseException e) {
                // For cervical both exception types are ignored, so a query error here does not
                // abort the refresh.
                e.getMessage();
            }
        }
        // The follow-up threshold depends on gender: any gender id other than "F" needs 3 screened
        // groups, and "F" needs 5. A male with hypertension, diabetes and oral screenings reaches
        // 3 and updates the general CS and P follow-ups; a female with 4 does not.
        if ((!PatientLandingFragment.getInstance().getCurrentIndividual().getGender_id().equalsIgnoreCase("F") && screenedCount >= 3) ||
                (PatientLandingFragment.getInstance().getCurrentIndividual().getGender_id().equalsIgnoreCase("F") && screenedCount >= 5)) {

            AppHelper.updateFollowUps(AppHelper.diseaseCodes.get("General"), FollowUpConstants.FollowUpType.CS.toString(), PatientLandingFragment.getInstance().getCurrentIndividual().getId(), 1);
            AppHelper.updateFollowUps(AppHelper.diseaseCodes.get("General"), FollowUpConstants.FollowUpType.P.toString(), PatientLandingFragment.getInstance().getCurrentIndividual().getId(), 1);
        }

        // Clears the header text left behind by the setStatusText calls on the tiles.
        titleText.setText("");
        setStatusText("");

        reloadPending = false;
        // autoStart opens CBAC (step 1) once, after the first landing page has been built. It is
        // cleared, so later refreshes, including one from the home button, stay on the landing.
        if (autoStart) {
            autoStart = false;
            try {
                navigateToStep(1);
            } catch (SQLException e) {
                // A failure here is ignored and the landing page stays shown.
                e.getMessage();
            }
        }
    }

    //    breast
    protected void showBreastStep(int step) {
        // Three breast screens: 1 symptoms, 2 examination and 3 referral, with currentStep 10 to
        // 12 and slot n highlighted for step n. Playback stops and the keyboard hides before the
        // switch, and any other step value only sets up the breast stepper.
        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        SessionUtils.hideKeyboard();

        setStepperVisibility(View.VISIBLE);
        updateStepperTitles(3);
        switch (step) {
            case 1:
                videoUrl = "https://www.youtube.com/watch?v=F_UH2TAsL4I";
                currentStep = 10;
                setHeader(context.getString(R.string.cancer_breast_screening_symptoms), 1, FollowUpConstants.BreastStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new BreastSymptomsForm(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Breast ", "Symptoms Screen", ""));
                highlightStep(1);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
            case 2:
                videoUrl = "https://www.youtube.com/watch?v=GxT_EHKziGg";
                currentStep = 11;
                setHeader(context.getString(R.string.cancer_breast_cancer_breast_examination), 2, FollowUpConstants.BreastStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new AlvaRexView(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Breast ", " Examination Screen", ""));
                highlightStep(2);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
            case 3:
                videoUrl = "https://www.youtube.com/watch?v=GxT_EHKziGg";
                currentStep = 12;
                setHeader(context.getString(R.string.cancer_breast_screening_referal_followup), 3, FollowUpConstants.BreastStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new BreastCancerReferral(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Breast ", " Referral followup", ""));
                highlightStep(3);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
        }
    }

    /**
     * Four cervical screens: symptoms, examination, visual inspection and referral, with
     * currentStep 13 to 16 and slot n highlighted for step n; other values only set the cervical
     * stepper titles.
     */
    protected void showCervicalStep(int step) {
        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        SessionUtils.hideKeyboard();

        setStepperVisibility(View.VISIBLE);
        updateStepperTitles(4);
        switch (step) {
            case 1:
                videoUrl = "https://www.youtube.com/watch?v=8wpfmKifBJA";
                currentStep = 13;
                setHeader(context.getString(R.string.cancer_cervical_screening_symptoms), 1, FollowUpConstants.CervicalStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new CervicalSymptomsForm(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Cervical ", "Symptoms Screen", ""));
                highlightStep(1);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
            case 2:
                videoUrl = "https://www.youtube.com/watch?v=8wpfmKifBJA";
                currentStep = 14;
                setHeader(context.getString(R.string.cancer_cervical_cervical_exam), 2, FollowUpConstants.CervicalStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new CervicalExamForm(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Cervical ", "Examination Screen ", ""));
                highlightStep(2);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
            case 3:
                videoUrl = "https://www.youtube.com/watch?v=8wpfmKifBJA";
                currentStep = 15;
                setHeader(context.getString(R.string.cancer_cervical_visual_inspection), 3, FollowUpConstants.CervicalStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new CervicalVisualExam(context).createView());

                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Cervical ", "Visual Inspection Screen", ""));
                highlightStep(3);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;

            case 4:
                videoUrl = "https://www.youtube.com/watch?v=8wpfmKifBJA";
                currentStep = 16;
                setHeader(context.getString(R.string.cancer_cervical_screening_referal_followup), 4, FollowUpConstants.CervicalStep.values().length);
                contentScroll.removeAllViews();
                // The referral form is built with buildView, while the other cervical forms use
                // createView.
                contentScroll.addView(new CervicalReferralForm(context).buildView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Cervical ", "Referral followup", ""));
                highlightStep(4);

                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;

        }
    }

    /**
     * Four oral screens: symptoms, examination, photograph and referral, with currentStep 6 to 9
     * and slot n highlighted for step n.
     */
    protected void showOralStep(int step) {
        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        SessionUtils.hideKeyboard();

        setStepperVisibility(View.VISIBLE);
        updateStepperTitles(2);
        switch (step) {
            case 1:
                videoUrl = "https://www.youtube.com/watch?v=1Awq_6I54uY";
                currentStep = 6;
                setHeader(context.getString(R.string.cancer_oral_screening_stepper_title), 1, FollowUpConstants.OralStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new OralSymptomsScreen(context).createView());

                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Oral ", "Symptoms Screen", ""));
                highlightStep(1);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
            case 2:
                videoUrl = "https://www.youtube.com/watch?v=1Awq_6I54uY";
                currentStep = 7;
                setHeader(context.getString(R.string.cancer_oral_screening_stepper_title), 2, FollowUpConstants.OralStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new OralExamView(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Oral ", " Examination Screen", ""));
                highlightStep(2);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;
            case 3:
                videoUrl = "https://www.youtube.com/watch?v=7P8L6wPSVts";
                currentStep = 8;
                setHeader(context.getString(R.string.cancer_oral_screening_stepper_title), 3, FollowUpConstants.OralStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new OralPhotographForm(context).createView());
                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Oral ", " Photograph Screen", ""));
                highlightStep(3);
                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;

            case 4:
                videoUrl = "https://www.youtube.com/watch?v=M_fOWjvO1rk";
                currentStep = 9;
                setHeader(context.getString(R.string.cancer_oral_screening_stepper_title), 4, FollowUpConstants.OralStep.values().length);
                contentScroll.removeAllViews();
                contentScroll.addView(new OralReferralForm(context).createView());

                Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Screening", "Oral ", " Referral followup", ""));
                highlightStep(4);

                if (scrollPatientLanding != null)
                    scrollPatientLanding.scrollTo(0, 0);
                break;

        }
    }

    /**
     * Opens CBAC behind a non-cancelable progress dialog; the container is emptied here, and
     * loadInBackground adds the form later on the UI thread.
     */
    protected void showCbacStep() {

        if (MainActivity.getInstance().mediaPlayer != null) {
            if (MainActivity.getInstance().mediaPlayer.isPlaying()) {
                MainActivity.getInstance().mediaPlayer.stop();
            }
        }
        SessionUtils.hideKeyboard();

        videoLink.setVisibility(View.GONE);
        setStepperVisibility(View.GONE);
        showStepper();
        setStatusText("");
        // showStepper and setHeader make the header row visible while the indicators stay hidden,
        // so CBAC shows a title without step slots.
        setHeader(this.context.getString(R.string.cbac), 4, FollowUpConstants.CbacStep.values().length);
        currentStep = 1;
        contentScroll.removeAllViews();
        // The dialog blocks input for about 3 seconds, until the worker thread dismisses it.
        ProgressDialog pd = ProgressDialog.show(this.context, MainActivity.getInstance().getString(R.string.please_wait), MainActivity.getInstance().getString(R.string.loading), true);
        pd.setCancelable(false);
        // The form is added on the UI thread after a short delay while the dialog is shown
        new Thread(() -> this.loadInBackground(pd)).start();

    }

    /**
     * Shows the outer header row only; setStepperVisibility controls the indicators inside it.
     */
    private void showStepper() {
        stepperLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Null until the first getView call; after that, the instance that most recently ran getView.
     */
    public static NcdScreeningFragment getInstance() {
        return instance;
    }

    /**
     * Static, so callers can read the screen code without an instance reference.
     */
    public static int getCurrentStep() {
        return currentStep;
    }

    /**
     * Rebuilds the landing page and re-queries the records; autoStart has already been consumed,
     * so the landing page stays shown.
     */
    private void onHomeClick(View view) {
        refreshLanding();
    }

    private void onVideoLinkClick(View view) {
        playIecVideo();
    }

    /**
     * The collapse button and the patient name both toggle the same patient info panel.
     */
    private static void onCollapseClick(View view) {
        PatientLandingFragment.getInstance().togglePatientInfo();
    }

    private static void onCollapseNameClick(View view) {
        PatientLandingFragment.getInstance().togglePatientInfo();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Static list shared across instances as last loaded by refreshLanding; null before the first
     * refresh.
     */
    public List<health_record> getCbacRecords() {
        return cbacRecords;
    }

    public List<health_record> getPersonalExamRecords() {
        return personalExamRecords;
    }

    /**
     * Instance field from the last refreshLanding on this object, unlike the two static lists.
     */
    public List<health_record> getPersonalHistoryRecords() {
        return personalHistoryRecords;
    }
}
