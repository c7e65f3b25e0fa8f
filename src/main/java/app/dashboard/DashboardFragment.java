/*
 * Shows screening counts on a dashboard and opens paged lists of the individuals behind each
 * count. onViewCreated gets a LiveData cursor of summary columns from ScreeningViewModel, and each
 * change runs loadCounts. loadCounts adds raw queries for enrollment, repeat screenings and
 * follow-ups, then writes the results to the TextViews. Tapping a count calls showPatientList,
 * which sets the static listType and title, opens a full-screen Dialog and pages ten rows at a
 * time through fetchPhotographs into the static PatientListAdapter. Filter choices, villageId and
 * the refresh flags are fields that the query builders share.
 */
package app.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.LiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import analytics.Analytics;
import app.dialog.GenderFilters;
import app.events.TelemetryEncoder;
import app.log.ResponseError;
import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.DebouncedClickListener;
import app.util.FontUtils;
import app.util.IndividualQueries;
import app.util.SessionUtils;
import screening.viewmodel.ScreeningViewModel;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;

public class DashboardFragment extends Fragment {

    /**
     * Static so that the static adapter's openIndividual and dismissDialog can reach it. Each
     * showPatientList call creates it from MainActivity.getInstance2() and sets its content view.
     * Every fragment instance shares it.
     */
    static Dialog dialog;
    /**
     * Set by showPatientList for the current listType and reused by fetchPhotographs as the dialog
     * title. For list 0, the partial and non-screened tallies of the page just loaded are appended
     * to it.
     */
    static String dialogTitle = "";
    /**
     * Selects both the query branch in fetchPhotographs and how PatientListAdapter.getView fills
     * its status columns. Values in use: 0 enrolled, 1 enrolled aged 30 or more, 2 screened, 3 and
     * 4 the two referral lists, 5 higher facility referrals, 6 under treatment, 7 partial, 8
     * rescreened and 9 follow-up completed. Any other value, 10 in the handlers, takes the final
     * fully screened branch.
     */
    static int listType;
    /**
     * Read from the isVIATrained preference in bindViews, and static so the static adapter can see
     * it. It shows or hides the cervical not-trained card and picks which cervical referral column
     * loadCounts reads. It also gates the cervical screened drill-down, zeroes the cervical
     * screened counts per village, and moves the partial threshold for women in the rows of lists
     * 0 and 1.
     */
    static boolean viaTrained;
    /**
     * Tallies for lists 0 and 1. fetchPhotographs resets and counts them over the rows of the page
     * just fetched, at most ten, not over the whole list.
     */
    static int partialCount = 0;
    static int nonScreenedCount = 0;
    static int unusedListCount = 0;
    /**
     * Per-disease maps from individual id to CNT, the number of program groups that
     * buildScreeningQuery finds for that person. loadCounts replaces them on each run. Their sizes
     * become the section rescreened counts, and list 8 uses the keys as an id filter and the
     * values as times screened.
     */
    private HashMap<String, Integer> htPatients = new HashMap<>();
    private HashMap<String, Integer> dbPatients = new HashMap<>();
    private HashMap<String, Integer> oralPatients = new HashMap<>();
    private HashMap<String, Integer> breastPatients = new HashMap<>();
    private HashMap<String, Integer> cervicalPatients = new HashMap<>();

    /**
     * Top-row counts. Besides showing a number, each view also sizes its drill-down:
     * showPatientList parses the view's text to get totalResults and from it the page count, so
     * these texts must stay plain integers.
     */
    private TextView anmTargetView, enrolledTotalView, enrolledAgeView, screenedPartialView, screenedFullView, rescreenedView, referredView, referredAnmView, referredHigherView, underTreatmentView, followupCompletedView;

    /**
     * Per-disease section counts. In each section the screened view comes from the summary cursor,
     * while the rescreened view shows the size of that disease's patient map.
     */
    private TextView htScreenedView, htRescreenedView, htReferredView, htUnderTreatmentView, htCompletedView;

    private TextView dbScreenedView, dbRescreenedView, dbReferredView, dbUnderTreatmentView, dbCompletedView;

    private TextView oralScreenedView, oralRescreenedView, oralReferredView, oralReferredAnmView, oralUnderTreatmentView;

    private TextView breastScreenedView, breastRescreenedView, breastReferredView, breastReferredAnmView, breastUnderTreatmentView;

    private TextView cervicalScreenedView, cervicalRescreenedView, cervicalReferredView, cervicalReferredAnmView, cervicalUnderTreatmentView, cervicalNoViaSummaryView;


    /**
     * Shown when viaTrained is false and hidden otherwise; bindViews sets it once per view
     * creation.
     */
    private CardView cervicalNotTrainedCard;

    private TextView cervicalReferredByScreeningView;

    private TextView referScreeningLabel1, referScreeningLabel;

    /**
     * Set in loadCounts to 37 percent of the summed village population, truncated by the int cast.
     * A population of 1000 gives (int)(1000 * .37) = 370, and 1001 gives 370 as well because
     * 370.37 is truncated.
     */
    private int anmTarget = 0;
    /**
     * Raw values read from the summary cursor on every loadCounts that finds a row. The top-row
     * fields further down copy them only when the run is not a Search refresh.
     */
    private int totalEnrolled = 0, totalAge30 = 0, screenedPartialTotal = 0, underTreatmentTotal = 0, unusedCount = 0;

    /**
     * Per-disease values read from the summary cursor whenever it has a row, refresh or not. The
     * hypertension and diabetes completed counts instead come from countFollowUpCompleted on every
     * run.
     */
    private int htScreenedCount = 0, htReferredCount = 0, htUnderTreatmentCount = 0, htCompletedCount = 0;
    private int dbScreenedCount = 0, dbReferredCount = 0, dbUnderTreatmentCount = 0, dbCompletedCount = 0;
    private int oralScreenedCount = 0, oralReferredEarly = 0, oralReferredCount = 0, oralUnderTreatmentCount = 0;
    private int breastScreenedCount = 0, breastReferredEarly = 0, breastReferredCount = 0, breastUnderTreatment = 0;
    private int cervicalScreenedCount = 0, cervicalReferredCount = 0, cervicalUnderTreatment = 0, referredCervicalEarly = 0;


    /**
     * Values actually shown in the top row. loadCounts updates them only when refreshRequested is
     * false, so after a Search the top row keeps its earlier figures while the disease sections
     * follow the new date range.
     */
    private int enrolledTotalCount = 0, enrolledAgeCount = 0, screenedPartialCount = 0, screenedFullCount = 0, referredEarlyCount = 0, referredScreeningCount = 0,
            referredHigherCount = 0,
            underTreatmentCount = 0, followupCompletedCount = 0;


    /**
     * Captured once when the fragment object is built. currentUserId feeds every user filter as
     * the own or others' record split; subcenterId scopes the village queries.
     */
    private String currentUserId = AppHelper.getCurrentUser().getId();
    private String subcenterId = AppHelper.getSubcenter().getId();
    Calendar calendar = Calendar.getInstance();


    /**
     * Static so the static PatientListAdapter can read it; each loadPage replaces it with the rows
     * of one page. getCount reads its size, so it must be set before the adapter is attached,
     * which refreshPatientList does only after a fetch.
     */
    private static ArrayList<photograph> patients;
    private Spinner userSpinner;
    ArrayAdapter<CharSequence> userAdapter = null;
    /**
     * Built during field initialisation from MainActivity.getInstance2(), as is db below, so that
     * activity instance must already exist when this fragment is constructed.
     */
    PatientListAdapter patientAdapter = new PatientListAdapter(MainActivity.getInstance2());
    SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
    private EditText startDateInput, endDateInput;
    private Date startDate, endDate;
    private Button searchButton;
    /**
     * True until the first loadCounts completes. It is passed to the view model, and while it is
     * true the latestScreenedDate range is left out of the per-disease queries.
     */
    private boolean firstLoad = true;
    /**
     * Set by a Search press and cleared at the end of loadCounts. While set, loadCounts keeps the
     * top-row totals and screenedIds as they were and applies the chosen range to
     * buildScreeningQuery.
     */
    private boolean refreshRequested = false;
    /**
     * Set when a spinner change has just cleared the dates, and cleared by Search. List queries 2
     * to 6 and 9 apply the chosen date range only while it is false.
     */
    private boolean dateChanged = false;
    /**
     * Paging state of the open list. pageIndex is zero-based, totalResults comes from the tapped
     * number, and pageCount is totalResults divided by ten, rounded up.
     */
    private long pageCount = 0L;
    private long pageIndex = 0L;
    private long totalResults = 0L;
    /**
     * Disease code of the drill-down being shown, stored by showPatientList. 0 means no disease
     * filter, and fetchPhotographs then leaves the disease condition out.
     */
    int screeningTypeId = 0;
    /**
     * Last seen spinner positions. Gender positions 1, 2 and 3 map to codes M, F and O in the
     * inline filters; user position 1 keeps the current user's records, 2 those of others, 0 all.
     * The listeners compare against these fields, but the queries read userSpinner's position
     * directly.
     */
    private int genderFilter = 0;
    private int userFilter = 0;
    RelativeLayout nextPageGroup;
    TextView searchBackView, searchNextView, searchInfoView;
    ListView patientListView;
    /**
     * Empty means all villages. Village rows set it to a village id before opening a list, while
     * the top-row and section handlers clear it. loadCounts also reads it, so it narrows the
     * per-disease counts too.
     */
    private String villageId = "";
    LinearLayout htVillageLayout;
    private ImageView htExpandIcon;
    LinearLayout dbVillageLayout;
    private ImageView dbExpandIcon;
    LinearLayout oralVillageLayout;
    private ImageView oralExpandIcon;
    LinearLayout breastVillageLayout;
    private ImageView breastExpandIcon;
    LinearLayout cervicalVillageLayout;
    private ImageView cervicalExpandIcon;
    /**
     * Expand state lives in each icon's tag: upArrowTag means the village rows are shown. The
     * toggles and resetExpandIcons call getTag().equals, so each icon needs a tag before the first
     * reload.
     */
    private String upArrowTag = "up_arrow";
    private String downArrowTag = "down_arrow";
    /**
     * True for disease-section and village drill-downs and false for the top row. The list queries
     * use the chosen dates only while it is true.
     */
    private boolean dateFilterEnabled = false;
    Spinner genderSpinner;
    View rootView;
    private ArrayAdapter<CharSequence> genderAdapter;
    private TextView dashboardCompletedLabel;
    private TextView followCompletedHeading;

    private ScreeningViewModel viewModel;
    LiveData<Cursor> cursorLiveData;
    /**
     * Village name to a map of status label to count, rebuilt by each loadVillageCounts.
     * LinkedHashMap keeps the query order, which is by village id. Entries are keyed by name, so
     * two villages with the same name share one entry holding the later row's values.
     */
    LinkedHashMap<String, HashMap<String, Integer>> villageCounts = new LinkedHashMap<String, HashMap<String, Integer>>();

    /**
     * Union of individual ids from the five per-disease queries, rebuilt only on non-refresh runs.
     * Its size is the top rescreened count, and list 8 with no disease uses it as the id filter.
     */
    private Set<String> screenedIds;
    private int screenedAllTotal;

    private int screenedUniqueTotal;
    private int htPatientsCountTotal;
    private int dbPatientsCountTotal;
    private int oralPatientsCountTotal;
    private int breastPatientsCountTotal;
    private int cervicalPatientsCountTotal;


    /**
     * Referral totals read from the summary cursor. They are copied into the shown top-row counts
     * only on non-refresh runs.
     */
    private int referredEarlyDetection;
    private int referredScreeningPhc;
    private int referredHigherFacility;
    long startTimeMillis = 0L;



    /**
     * Inflates the layout, binds the views and gets a ScreeningViewModel scoped to this fragment.
     * No data is loaded here; onViewCreated does the first reload and attaches the observer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startTimeMillis = System.currentTimeMillis();
        View view = inflater.inflate(R.layout.dashboard, container, false);
        bindViews(view);

        viewModel = ViewModelProviders.of(this).get(ScreeningViewModel.class);

        return view;
    }

    /**
     * Finds every view once, applies the font to the top-row counts, builds the composite labels
     * and attaches the spinner adapters. Click and selection listeners are attached later, in
     * onResume.
     */
    private void bindViews(View view) {
        rootView = view;
        // Reset to position 0 to match the freshly bound spinners. The selection callback that
        // reports position 0 then finds no change and does not trigger a reload.
        genderFilter = 0;
        userFilter = 0;
        // Static, so each new fragment overwrites the value that the adapter and every other
        // instance see.
        viaTrained = SessionUtils.getBooleanPreference("isVIATrained");

        htVillageLayout = view.findViewById(R.id.hypertension_village_wise);
        dbVillageLayout = view.findViewById(R.id.diabetes_village_wise);
        oralVillageLayout = view.findViewById(R.id.oral_village_wise);
        breastVillageLayout = view.findViewById(R.id.breast_village_wise);
        cervicalVillageLayout = view.findViewById(R.id.cervical_village_wise);

        anmTargetView = (TextView) view.findViewById(R.id.anm_target);
        anmTargetView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        enrolledTotalView = (TextView) view.findViewById(R.id.enrolled_total);
        enrolledTotalView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        enrolledAgeView = (TextView) view.findViewById(R.id.enrolled_total_age);
        enrolledAgeView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        screenedPartialView = (TextView) view.findViewById(R.id.screened_total_partial);
        screenedPartialView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        screenedFullView = (TextView) view.findViewById(R.id.screened_total_full);
        screenedFullView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        rescreenedView = (TextView) view.findViewById(R.id.rescreened_total);
        rescreenedView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        cervicalNoViaSummaryView = (TextView) view.findViewById(R.id.cervical_no_via_summary);

        referredView = (TextView) view.findViewById(R.id.referred_total);
        referredView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        referredAnmView = (TextView) view.findViewById(R.id.referred_total_anm);
        referredAnmView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        referredHigherView = (TextView) view.findViewById(R.id.referred_total_higher_facility);
        referredHigherView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        underTreatmentView = (TextView) view.findViewById(R.id.under_treatment_total);
        underTreatmentView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        // Label built from the follow-up and closed strings joined by a space. It is used for both
        // the section heading and the completed label.
        String fcText = MainActivity.getInstance2().getString(R.string.db_followup) + " " + MainActivity.getInstance2().getString(R.string.db_closed);

        followCompletedHeading = (TextView) view.findViewById(R.id.follow_completed_heading);
        followCompletedHeading.setText(fcText);

        TextView followCompletedSubHeading = (TextView) view.findViewById(R.id.follow_completed_sub_heading);
        String subHeading = "(" + MainActivity.getInstance2().getString(R.string.dashboard_follow_up_sub_heading) + ")";
        followCompletedSubHeading.setText(subHeading);

        dashboardCompletedLabel = (TextView) view.findViewById(R.id.dashboard_completed_lbl);
        dashboardCompletedLabel.setText(fcText);

        followupCompletedView = (TextView) view.findViewById(R.id.followup_completed_total);
        followupCompletedView.setTypeface(FontUtils.loadPtc55Font(MainActivity.getInstance2()));

        htExpandIcon = (ImageView) view.findViewById(R.id.ht_expand);
        dbExpandIcon = (ImageView) view.findViewById(R.id.db_expand);
        oralExpandIcon = (ImageView) view.findViewById(R.id.oral_expand);
        breastExpandIcon = (ImageView) view.findViewById(R.id.breast_expand);
        cervicalExpandIcon = (ImageView) view.findViewById(R.id.cervical_expand);

        cervicalNotTrainedCard = (CardView) view.findViewById(R.id.cervical_via_not_trained);
        cervicalReferredByScreeningView = (TextView) view.findViewById(R.id.cervical_refered_by_screening);
        referScreeningLabel1 = (TextView) view.findViewById(R.id.dashboard_refer_scr_lbl1);
        referScreeningLabel = (TextView) view.findViewById(R.id.dashboard_refer_scr_lbl);
        String referredBy = MainActivity.getInstance2().getResources().getString(R.string.dashboard_referred_by);
        String screening = MainActivity.getInstance2().getResources().getString(R.string.screening);
        // Referred-by text and screening text joined by one space; the same string goes to both
        // referral labels.
        String referScreeningString = String.format("%s %s", referredBy, screening);
        referScreeningLabel1.setText(referScreeningString);
        referScreeningLabel.setText(referScreeningString);

        genderSpinner = (Spinner) view.findViewById(R.id.db_gender_change);
        // Gender choices. Only the position is used, so the array order must match the 1 = M, 2 =
        // F, 3 = O mapping in the filters.
        genderAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2().getApplicationContext(), R.array.workplan_gender,
                R.layout.spinner_textview_no_border);
        genderSpinner.setAdapter(genderAdapter);

        htScreenedView = (TextView) view.findViewById(R.id.cancer_hypertension_screened);
        htRescreenedView = (TextView) view.findViewById(R.id.cancer_hypertension_rescreened);
        htReferredView = (TextView) view.findViewById(R.id.cancer_hypertension_referred);
        htUnderTreatmentView = (TextView) view.findViewById(R.id.cancer_hypertension_under_treatment);
        htCompletedView = (TextView) view.findViewById(R.id.cancer_hypertension_completed);

        dbScreenedView = (TextView) view.findViewById(R.id.cancer_diabetes_screened);
        dbRescreenedView = (TextView) view.findViewById(R.id.cancer_diabetes_rescreened);
        dbReferredView = (TextView) view.findViewById(R.id.cancer_diabetes_referred);
        dbUnderTreatmentView = (TextView) view.findViewById(R.id.cancer_diabetes_under_treatment);
        dbCompletedView = (TextView) view.findViewById(R.id.cancer_diabetes_completed);

        oralScreenedView = (TextView) view.findViewById(R.id.cancer_oral_screened);
        oralRescreenedView = (TextView) view.findViewById(R.id.cancer_oral_rescreened);
        oralReferredView = (TextView) view.findViewById(R.id.cancer_oral_referred);
        oralReferredAnmView = (TextView) view.findViewById(R.id.cancer_oral_referred_anm);
        oralUnderTreatmentView = (TextView) view.findViewById(R.id.cancer_oral_under_treatment);

        breastScreenedView = (TextView) view.findViewById(R.id.cancer_breast_screened);
        breastRescreenedView = (TextView) view.findViewById(R.id.cancer_breast_rescreened);
        breastReferredView = (TextView) view.findViewById(R.id.cancer_breast_referred);
        breastReferredAnmView = (TextView) view.findViewById(R.id.cancer_breast_referred_anm);
        breastUnderTreatmentView = (TextView) view.findViewById(R.id.cancer_breast_under_treatment);

        cervicalScreenedView = (TextView) view.findViewById(R.id.cancer_cervical_screened);
        cervicalRescreenedView = (TextView) view.findViewById(R.id.cancer_cervical_rescreened);
        cervicalReferredView = (TextView) view.findViewById(R.id.cancer_cervical_referred);
        cervicalReferredAnmView = (TextView) view.findViewById(R.id.cancer_cervical_referred_anm);
        cervicalUnderTreatmentView = (TextView) view.findViewById(R.id.cancer_cervical_under_treatment);

        startDateInput = (EditText) view.findViewById(R.id.cancer_db_start_date_value);
        endDateInput = (EditText) view.findViewById(R.id.cancer_db_end_date_value);
        userSpinner = (Spinner) view.findViewById(R.id.cancer_user_spinner);
        // User choices. Positions 1 and 2 select own and others' records in every query, so the
        // array order must stay in step with that rule.
        userAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2().getApplicationContext(), R.array.userTypes,
                R.layout.spinner_textview_no_border);
        userSpinner.setAdapter(userAdapter);
        searchButton = (Button) view.findViewById(R.id.cancer_db__search);

        if (viaTrained) {
            cervicalNotTrainedCard.setVisibility(View.GONE);
        } else {
            cervicalNotTrainedCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches all listeners on each resume. setOnClickListener and the spinner setters replace
     * any earlier listener, so listeners do not pile up across resumes.
     */
    @Override
    public void onResume() {
        super.onResume();


        enrolledTotalView.setOnClickListener(this::onEnrolledTotalClick);

        enrolledAgeView.setOnClickListener(this::onEnrolledAgeClick);

        screenedPartialView.setOnClickListener(this::onScreenedPartialClick);

        screenedFullView.setOnClickListener(this::onScreenedFullClick);

        rescreenedView.setOnClickListener(this::onRescreenedClick);
        referredView.setOnClickListener(this::onReferredClick);
        referredAnmView.setOnClickListener(this::onReferredAnmClick);
        referredHigherView.setOnClickListener(this::onReferredHigherClick);
        underTreatmentView.setOnClickListener(this::onUnderTreatmentClick);
        followupCompletedView.setOnClickListener(this::onFollowupCompletedClick);
        htExpandIcon.setOnClickListener(this::onHtExpandClick);
        dbExpandIcon.setOnClickListener(this::onDbExpandClick);
        oralExpandIcon.setOnClickListener(this::onOralExpandClick);
        breastExpandIcon.setOnClickListener(this::onBreastExpandClick);
        cervicalExpandIcon.setOnClickListener(this::onCervicalExpandClick);
        htScreenedView.setOnClickListener(this::onHtScreenedViewClick);
        htRescreenedView.setOnClickListener(this::onHtRescreenedViewClick);
        htReferredView.setOnClickListener(this::onHtReferredViewClick);
        htUnderTreatmentView.setOnClickListener(this::onHtUnderTreatmentViewClick);
        htCompletedView.setOnClickListener(this::onHtCompletedViewClick);
        dbScreenedView.setOnClickListener(this::onDbScreenedViewClick);
        dbRescreenedView.setOnClickListener(this::onDbRescreenedViewClick);
        dbReferredView.setOnClickListener(this::onDbReferredViewClick);
        dbUnderTreatmentView.setOnClickListener(this::onDbUnderTreatmentClick);
        dbCompletedView.setOnClickListener(this::onDbCompletedClick);
        oralScreenedView.setOnClickListener(this::onOralScreenedClick);
        oralRescreenedView.setOnClickListener(this::onOralRescreenedClick);
        oralReferredView.setOnClickListener(this::onOralReferredClick);
        oralReferredAnmView.setOnClickListener(this::onOralReferredAnmClick);
        oralUnderTreatmentView.setOnClickListener(this::onOralUnderTreatmentClick);
        breastScreenedView.setOnClickListener(this::onBreastScreenedClick);
        breastRescreenedView.setOnClickListener(this::onBreastRescreenedClick);
        breastReferredView.setOnClickListener(this::onBreastReferredClick);
        breastReferredAnmView.setOnClickListener(this::onBreastReferredAnmClick);
        breastUnderTreatmentView.setOnClickListener(this::onBreastUnderTreatmentClick);
        cervicalScreenedView.setOnClickListener(this::onCervicalScreenedClick);
        cervicalRescreenedView.setOnClickListener(this::onCervicalRescreenedClick);
        cervicalReferredView.setOnClickListener(this::onCervicalReferredClick);
        cervicalReferredAnmView.setOnClickListener(this::onCervicalReferredAnmClick);
        cervicalUnderTreatmentView.setOnClickListener(this::onCervicalUnderTreatmentClick);


        // Touch listeners rather than click listeners, so that only releases over the calendar
        // drawable open a picker and other taps still edit normally.
        startDateInput.setOnTouchListener(this::onStartDateTouch);

        endDateInput.setOnTouchListener(this::onEndDateTouch);

        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change reloads. Going from position 0 to 2 stores 2, marks
                // dateChanged, clears both dates and asks for a new summary; selecting 2 again
                // does nothing.
                if (position != userFilter) {
                    userFilter = position;
                    dateChanged = true;
                    clearDates();
                    reloadCursor();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as the user spinner: a new gender position clears the dates, marks
                // dateChanged and reloads, while reselecting the same position is ignored.
                if (position != genderFilter) {
                    genderFilter = position;
                    dateChanged = true;
                    clearDates();
                    reloadCursor();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Search reloads with the dates already chosen. The listener routes single presses to the
        // reload and repeated presses to a warning toast.
        searchButton.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSingleClick(View view) {
                // refreshRequested makes the next loadCounts keep the top row and filter the
                // sections by date; clearing dateChanged lets the list queries use the dates
                // again.
                refreshRequested = true;
                dateChanged = false;
                reloadCursor();
            }

            @Override
            public void onDoubleClick(View view) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Drops the chosen range and empties both inputs. With no dates the summary receives nulls and
     * the follow-up counts fall back to the last 90 days.
     */
    private void clearDates() {
        startDate = null;
        endDate = null;
        startDateInput.setText("");
        endDateInput.setText("");
    }

    /**
     * reloadCursor must run first because it assigns cursorLiveData. The observer is tied to the
     * view lifecycle, and loadCounts reads the value through the cursorLiveData field, whichever
     * LiveData it holds at that moment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadCursor();
        LiveData<Cursor> liveData = cursorLiveData;

        liveData.observe(getViewLifecycleOwner(), this::onCursorChanged);


    }

    /**
     * Dismisses and nulls the shared static dialog. A pending refreshPatientList then returns
     * early, and a later fragment does not touch this dialog.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Collapses any open village lists first, since their rows were built with the old filters. It
     * then asks the view model for a new summary cursor with the current gender, user position,
     * dates and both flags.
     */
    void reloadCursor() {
        resetExpandIcons();
        cursorLiveData = viewModel.loadScreeningSummary(genderFilter, userSpinner.getSelectedItemPosition(), currentUserId, startDate, endDate, firstLoad, refreshRequested);
    }

    /**
     * Opens the start-date picker when a touch is released over the right compound drawable.
     * getCompoundDrawables returns left, top, right and bottom, hence index 2. With a right edge
     * at 600 and a drawable 48 wide, a release at raw x 560 opens the picker and one at 500 does
     * not. Returning false leaves normal EditText handling in place.
     */
    private boolean onStartDateTouch(View view, MotionEvent event) {

        final int DRAWABLE_RIGHT = 2;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (startDateInput.getRight() - startDateInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                // tap on the right drawable opens the calendar
                DateUtils2.setDateSelectedListener(this::setStartDate);
                // The listener registered just before routes the picked date to setStartDate.
                // Nothing reloads until Search is pressed.
                DateUtils2.showDatePicker(MainActivity.getInstance2(), startDateInput, startDate, 90,
                        DateUtils2.PickerType.TYPE_DAYS);

            }
        }
        return false;
    }

    /**
     * Only stores the date. The summary, the sections and the lists pick it up on the next reload
     * or drill-down.
     */
    private void setStartDate(Date date) {
        startDate = date;
    }

    private void setEndDate(Date date) {
        endDate = date;
    }

    /**
     * Same drawable test as the start input. The end input opens a range picker that receives the
     * current start date along with the end date.
     */
    private boolean onEndDateTouch(View view, MotionEvent event) {

        final int DRAWABLE_RIGHT = 2;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (endDateInput.getRight() - endDateInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                // tap on the right drawable opens the calendar
                DateUtils2.setDateSelectedListener(this::setEndDate);
                DateUtils2.showDateRangePicker(MainActivity.getInstance2(), true, startDate, endDateInput, endDate);

            }
        }
        return false;
    }

    /**
     * The cursor argument is not used; loadCounts reads the current value from cursorLiveData
     * itself.
     */
    private void onCursorChanged(Cursor cursor) {
        loadCounts();

    }

    /**
     * Top-row handlers share one pattern: the date range is off, any village is cleared, and
     * showPatientList gets disease 0, an empty prefix, the list type and the tapped view whose
     * number sizes the list. This one opens list 0, every enrolled individual.
     */
    private void onEnrolledTotalClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 0, enrolledTotalView);
    }

    /**
     * List 1 is the enrolled list, limited in its query to age 30 and over.
     */
    private void onEnrolledAgeClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 1, enrolledAgeView);
    }

    /**
     * List 7 holds individuals screened for some but not all diseases of their gender.
     */
    private void onScreenedPartialClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 7, screenedPartialView);
    }

    /**
     * Type 10 has no branch of its own in fetchPhotographs and falls through to the final fully
     * screened branch.
     */
    private void onScreenedFullClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 10, screenedFullView);
    }

    /**
     * List 8 with disease 0 filters on screenedIds, the union of ids built by loadCounts.
     */
    private void onRescreenedClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 8, rescreenedView);
    }

    private void onReferredClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 3, referredView);
    }

    private void onReferredAnmClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 4, referredAnmView);
    }

    /**
     * List 5 holds referrals to higher facilities; its title ignores the disease prefix.
     */
    private void onReferredHigherClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 5, referredHigherView);
    }

    private void onUnderTreatmentClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 6, underTreatmentView);
    }

    /**
     * List 9 with disease 0 covers completed follow-ups of every disease. dateFilterEnabled is
     * false here, so the list always covers the last 90 days even when dates are chosen.
     */
    private void onFollowupCompletedClick(View v) {
        dateFilterEnabled = false;
        villageId = "";
        showPatientList(0, "", 9, followupCompletedView);
    }

    /**
     * Expand icons only forward to the toggle for their own disease section.
     */
    private void onHtExpandClick(View v) {
        toggleHypertensionVillages(v);
    }

    private void onDbExpandClick(View v) {
        toggleDiabetesVillages(v);
    }

    private void onOralExpandClick(View v) {
        toggleOralVillages(v);
    }

    private void onBreastExpandClick(View v) {
        toggleBreastVillages(v);
    }

    private void onCervicalExpandClick(View v) {
        toggleCervicalVillages(v);
    }

    /**
     * Section count views forward to the handlers further down, which set the disease code and
     * list type.
     */
    private void onHtScreenedViewClick(View v) {
        onHtScreenedClick(v);
    }

    private void onHtRescreenedViewClick(View v) {
        onHtRescreenedClick(v);
    }

    private void onHtReferredViewClick(View v) {
        onHtReferredClick(v);
    }

    private void onHtUnderTreatmentViewClick(View v) {
        onHtUnderTreatmentClick(v);
    }

    private void onHtCompletedViewClick(View v) {
        onHtCompletedClick(v);
    }

    private void onDbScreenedViewClick(View v) {
        onDbScreenedClick(v);
    }

    private void onDbRescreenedViewClick(View v) {
        onDbRescreenedClick(v);
    }

    private void onDbReferredViewClick(View v) {
        onDbReferredClick(v);
    }

    /**
     * Disease handlers turn the date range on, clear the village and pass the disease code looked
     * up by name plus a title prefix of the disease label followed by ' - '. The code is unboxed
     * to int, so the name must be present in diseaseCodes.
     */
    private void onDbUnderTreatmentClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Diabetes"), MainActivity.getInstance2().getString(R.string.diabeties) + " - ", 6, dbUnderTreatmentView);
    }

    private void onDbCompletedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Diabetes"), MainActivity.getInstance2().getString(R.string.diabeties) + " - ", 9, dbCompletedView);
    }

    /**
     * For oral, breast and cervical, the referred view opens list 3 and the referred-anm view
     * opens list 4. The hypertension and diabetes referred views open list 4.
     */
    private void onOralScreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Oral"), MainActivity.getInstance2().getString(R.string.oralcancer) + " - ", 2, oralScreenedView);
    }

    private void onOralRescreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Oral"), MainActivity.getInstance2().getString(R.string.oralcancer) + " - ", 8, oralRescreenedView);

    }

    private void onOralReferredClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Oral"), MainActivity.getInstance2().getString(R.string.oralcancer) + " - ", 3, oralReferredView);

    }

    private void onOralReferredAnmClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Oral"), MainActivity.getInstance2().getString(R.string.oralcancer) + " - ", 4, oralReferredAnmView);

    }

    private void onOralUnderTreatmentClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Oral"), MainActivity.getInstance2().getString(R.string.oralcancer) + " - ", 6, oralUnderTreatmentView);

    }

    private void onBreastScreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Breast"), MainActivity.getInstance2().getString(R.string.breastcancer) + " - ", 2, breastScreenedView);

    }

    private void onBreastRescreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Breast"), MainActivity.getInstance2().getString(R.string.breastcancer) + " - ", 8, breastRescreenedView);
    }

    private void onBreastReferredClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Breast"), MainActivity.getInstance2().getString(R.string.breastcancer) + " - ", 3, breastReferredView);
    }

    private void onBreastReferredAnmClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Breast"), MainActivity.getInstance2().getString(R.string.breastcancer) + " - ", 4, breastReferredAnmView);

    }

    private void onBreastUnderTreatmentClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Breast"), MainActivity.getInstance2().getString(R.string.breastcancer) + " - ", 6, breastUnderTreatmentView);

    }

    /**
     * The cervical screened list opens only when viaTrained is true; otherwise the tap only leaves
     * dateFilterEnabled set.
     */
    private void onCervicalScreenedClick(View v) {
        dateFilterEnabled = true;
        if (viaTrained) {
            villageId = "";
            showPatientList(AppHelper.diseaseCodes.get("Cervical"), MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ", 2, cervicalScreenedView);
        }

    }

    private void onCervicalRescreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Cervical"), MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ", 8, cervicalRescreenedView);

    }

    private void onCervicalReferredClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Cervical"), MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ", 3, cervicalReferredView);

    }

    private void onCervicalReferredAnmClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Cervical"), MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ", 4, cervicalReferredAnmView);

    }

    private void onCervicalUnderTreatmentClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Cervical"), MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ", 6, cervicalUnderTreatmentView);
    }

    /**
     * Moves one page back. On the first page the index goes to -1, is clamped to 0 and a toast is
     * shown instead of a reload.
     */
    private void onPreviousPageClick(View v) {
        pageIndex--;
        if (pageIndex < 0) {
            pageIndex = 0;
            Toast.makeText(MainActivity.getInstance2().getApplicationContext(),
                    MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_back_results), Toast.LENGTH_SHORT).show();
        } else {
            loadPage();
        }
    }

    /**
     * Moves one page on. With 25 results pageCount is 3; on the last page, index 2, the index goes
     * to 3, is clamped back to 2 and a toast replaces the reload.
     */
    private void onNextPageClick(View v) {
        pageIndex++;
        if (pageIndex >= pageCount) {
            pageIndex = pageCount - 1;
            Toast.makeText(MainActivity.getInstance2().getApplicationContext(),
                    MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_next_results), Toast.LENGTH_SHORT).show();

        } else {
            loadPage();
        }
    }

    /**
     * Collapses each expanded village section: it removes the rows, shows the down arrow and marks
     * the section collapsed. The next expand then runs loadVillageCounts again with the current
     * filters.
     */
    private void resetExpandIcons() {
        if (htExpandIcon.getTag().equals(upArrowTag)) {
            htVillageLayout.removeAllViews();
            htExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            htExpandIcon.setTag(downArrowTag);
        }
        if (dbExpandIcon.getTag().equals(upArrowTag)) {
            dbVillageLayout.removeAllViews();
            dbExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            dbExpandIcon.setTag(downArrowTag);
        }
        if (oralExpandIcon.getTag().equals(upArrowTag)) {
            oralVillageLayout.removeAllViews();
            oralExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            oralExpandIcon.setTag(downArrowTag);
        }

        if (breastExpandIcon.getTag().equals(upArrowTag)) {
            breastVillageLayout.removeAllViews();
            breastExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            breastExpandIcon.setTag(downArrowTag);
        }
        if (cervicalExpandIcon.getTag().equals(upArrowTag)) {
            cervicalVillageLayout.removeAllViews();
            cervicalExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            cervicalExpandIcon.setTag(downArrowTag);
        }
    }


    /**
     * Renders the current page of patients. Being static, it holds no reference to the fragment
     * and reads the static patients, listType, viaTrained and dialog fields instead.
     */
    private static class PatientListAdapter extends BaseAdapter {

        private LayoutInflater inflate;

        public PatientListAdapter(Context context) {
            inflate = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Size of the page just fetched, at most ten rows.
            return patients.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; getView reads patients directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a PatientRowHolder kept in the view tag. A new row is inflated
         * and its children looked up once, while a recycled row brings its holder back.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PatientRowHolder patientRowHolder;

            if (convertView == null) {

                convertView = inflate.inflate(R.layout.individual_list_new, null);

                patientRowHolder = new PatientRowHolder();

                patientRowHolder.photoView = (ImageView) convertView.findViewById(R.id.lst_photo);
                patientRowHolder.nameView = (TextView) convertView.findViewById(R.id.lst_name);
                patientRowHolder.genderView = (TextView) convertView.findViewById(R.id.lst_gender);
                patientRowHolder.maritalView = (TextView) convertView.findViewById(R.id.lst_maritalstatus);
                patientRowHolder.ageView = (TextView) convertView.findViewById(R.id.lst_age);
                patientRowHolder.statusView = (TextView) convertView.findViewById(R.id.lst_numOfScreening_status);
                patientRowHolder.countView = (TextView) convertView.findViewById(R.id.lst_numOfScreening);
                convertView.setTag(patientRowHolder);
            } else {
                patientRowHolder = (PatientRowHolder) convertView.getTag();
            }
            // A stored photo longer than one byte is decoded directly. Otherwise the placeholder
            // drawable is compressed to PNG and decoded again to get a bitmap; PNG is lossless, so
            // the quality value 10 has no effect.
            if (patients.get(position).getPhoto() != null && patients.get(position).getPhoto().length > 1) {
                Bitmap bmb = BitmapFactory.decodeByteArray(patients.get(position).getPhoto(), 0, patients.get(position).getPhoto().length);
                patientRowHolder.photoView.setImageBitmap(bmb);
            } else {
                Bitmap icon = ((BitmapDrawable) MainActivity.getInstance2().getResources().getDrawable(
                        R.drawable.add_photo_new)).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                icon.compress(Bitmap.CompressFormat.PNG, 10, stream);
                byte[] byteArray = stream.toByteArray();
                try {
                    stream.close();
                } catch (IOException e) {
                    new ResponseError("IOException inputstream close", e);
                }
                Bitmap bmb = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                patientRowHolder.photoView.setImageBitmap(bmb);
            }


            patientRowHolder.nameView.setText(patients.get(position).getIndividual_id().getName());
            // Gender and marital labels come from AppHelper.getLabelForCode, with an empty string
            // for null or empty codes.
            String gender = patients.get(position).getIndividual_id().getGender_id() != null
                    && !patients.get(position).getIndividual_id().getGender_id().isEmpty() ?
                    AppHelper.getLabelForCode(patients.get(position).getIndividual_id().getGender_id(), true) : "";

            String marital = patients.get(position).getIndividual_id().getMarital_status() != null
                    && !patients.get(position).getIndividual_id().getMarital_status().isEmpty() ?
                    AppHelper.getLabelForCode(patients.get(position).getIndividual_id().getMarital_status(), false) : "";
            patientRowHolder.genderView.setText(gender);
            patientRowHolder.maritalView.setText(marital);


            // Tapping the name opens that individual. The position is captured on each bind, so a
            // recycled view opens its current row.
            patientRowHolder.nameView.setOnClickListener(view -> openIndividual(position, view));
            patientRowHolder.ageView.setText(String.valueOf(patients.get(position).getIndividual_id().getApproximate_age()));
            // Lists 0 and 1 store the number of diseases screened in photo_number. 0 shows not
            // screened. For anyone not F, under 3 is partial; for F, under 4 is partial when not
            // viaTrained and under 5 when viaTrained; anything higher is screened. A woman with 4
            // shows partial if viaTrained and screened if not. getGender_id is dereferenced once
            // the count is above 0.
            if (listType == 0 || listType == 1) {
                patientRowHolder.countView.setVisibility(View.VISIBLE);
                if (patients.get(position).getPhoto_number() == 0) {
                    patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_not_screened));
                } else if (!(patients.get(position).getIndividual_id().getGender_id().equals("F")) && patients.get(position).getPhoto_number() < 3) {
                    patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));

                } else if (patients.get(position).getIndividual_id().getGender_id().equals("F") && patients.get(position).getPhoto_number() < 4 && !DashboardFragment.viaTrained) {
                    patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));

                } else if (patients.get(position).getIndividual_id().getGender_id().equals("F") && patients.get(position).getPhoto_number() < 5 && DashboardFragment.viaTrained) {
                    patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));

                } else {
                    patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_screened));
                }

            } else if (listType == 2) {
                // Only list 2 fills patients with ScreenedPhotograph rows that carry a screening,
                // and this cast relies on that. The attribute id is shown as its key in
                // AppHelper.statusCodes.
                patientRowHolder.countView.setText(AppHelper.getKeyForValue(AppHelper.statusCodes, ((ScreenedPhotograph) patients.get(position)).getScreening().getAttribute_id()));

            } else if (listType == 7) {
                // Every row of list 7 is labelled partial, since its query keeps only partial
                // individuals.
                patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));

            } else if (listType == 8) {
                // List 8 reuses the individual's additional_details and email_id fields to carry
                // the label and times-screened count set by fetchPhotographs. A null shows as
                // empty.
                patientRowHolder.statusView.setText(patients.get(position).getIndividual_id().getAdditional_details() == null ? "" : patients.get(position).getIndividual_id().getAdditional_details());
                patientRowHolder.countView.setText(patients.get(position).getIndividual_id().getEmail_id() == null ? "" : patients.get(position).getIndividual_id().getEmail_id());

            } else if (listType == 10) {
                // Every row of list 10 is labelled screened, since its query keeps only fully
                // screened individuals.
                patientRowHolder.countView.setText(MainActivity.getInstance2().getString(R.string.db_screened));

            } else {
                // Lists 3, 4, 5, 6 and 9 hide both status columns.
                patientRowHolder.statusView.setVisibility(View.GONE);
                patientRowHolder.countView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Puts the individual's id and a to_screen value of disease in the bundle, dismisses the
         * shared dialog and asks MainActivity to navigate with them.
         */
        private static void openIndividual(final int position, View view) {
            Bundle extras = new Bundle();
            extras.putString("cphm_id", patients.get(position).getIndividual_id().getId());
            extras.putString("to_screen", "disease");
            dialog.dismiss();

            MainActivity.getInstance2().navigateTo(5, extras);
        }

        /**
         * Child views of one row, kept in that row's tag so recycled rows skip the lookups.
         */
        static class PatientRowHolder {
            ImageView photoView;
            TextView nameView;
            TextView genderView;
            TextView maritalView;
            TextView ageView;
            TextView statusView;
            TextView countView;
        }

    }

    private void onHtScreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Hypertension"), MainActivity.getInstance2().getString(R.string.hypertension) + " - ", 2, htScreenedView);
    }

    private void onHtRescreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Hypertension"), MainActivity.getInstance2().getString(R.string.hypertension) + " - ", 8, htRescreenedView);
    }

    /**
     * Hypertension referred opens list 4. With a disease code, that list's query matches all five
     * referral actions.
     */
    private void onHtReferredClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Hypertension"), MainActivity.getInstance2().getString(R.string.hypertension) + " - ", 4, htReferredView);
    }

    private void onHtUnderTreatmentClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Hypertension"), MainActivity.getInstance2().getString(R.string.hypertension) + " - ", 6, htUnderTreatmentView);

    }

    private void onHtCompletedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Hypertension"), MainActivity.getInstance2().getString(R.string.hypertension) + " - ", 9, htCompletedView);
    }

    private void onDbScreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Diabetes"), MainActivity.getInstance2().getString(R.string.diabeties) + " - ", 2, dbScreenedView);
    }

    private void onDbRescreenedClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Diabetes"), MainActivity.getInstance2().getString(R.string.diabeties) + " - ", 8, dbRescreenedView);
    }

    private void onDbReferredClick(View v) {
        dateFilterEnabled = true;
        villageId = "";
        showPatientList(AppHelper.diseaseCodes.get("Diabetes"), MainActivity.getInstance2().getString(R.string.diabeties) + " - ", 4, dbReferredView);

    }

    /**
     * Static, so it can serve as a method reference for the back button. It closes whichever
     * dialog is current.
     */
    private static void dismissDialog(View v) {
        dialog.dismiss();
    }

    /**
     * Opens the drill-down for one count. It stores the disease code and list type, builds the
     * title, creates a full-screen dialog, wires its paging controls and sizes the list from the
     * tapped view's number before loading page 0. The dialog is shown only by refreshPatientList
     * after a page loads.
     */
    private void showPatientList(int screeningTypeId, String screeningType, final int listType, TextView previousSelectedTextView) {
        this.screeningTypeId = screeningTypeId;
        DashboardFragment.listType = listType;
        if (listType == 0) {

            dialogTitle = MainActivity.getInstance2().getString(R.string.db_enrolled_total);
        } else if (listType == 1) {
            dialogTitle = MainActivity.getInstance2().getString(R.string.db_enrolled_age);

        } else if (listType == 2) {
            dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.screened);

        } else if (listType == 3) {
            dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.dashboard_referred_by_lbl);
        } else if (listType == 4) {
            // For list 4 the label changes only for disease 300, the code that list 8 maps to
            // cervical, and only when viaTrained is false.
            if (viaTrained || screeningTypeId != 300) {
                dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.dashboard_ref_by_scr_lbl);
            } else {
                dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.dashboard_referred_for_screening);
            }
        } else if (listType == 5) {
            // List 5's title never uses the disease prefix.
            dialogTitle = MainActivity.getInstance2().getString(R.string.dashboard_ref_by_scr_lbl) + " " + MainActivity.getInstance2().getString(R.string.dashboard_to_higher_facility);
        } else if (listType == 6) {
            dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.db_under_treatment);
        } else if (listType == 7) {
            dialogTitle = MainActivity.getInstance2().getString(R.string.db_partial_screened);
        } else if (listType == 8) {
            dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.db_rescreen);
        } else if (listType == 9) {
            dialogTitle = screeningType + MainActivity.getInstance2().getString(R.string.db_closed);
        } else {
            dialogTitle = MainActivity.getInstance2().getString(R.string.db_screened);

        }
        dialog = new Dialog(MainActivity.getInstance2(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dashboard_patientlist);

        dialog.findViewById(R.id.indv_count).setVisibility(View.GONE);
        TextView textView = (TextView) dialog.findViewById(R.id.indv_result_text);
        // The count is parsed from the tapped view's text with every '*' removed, so '12*' gives
        // 12. Text that is still not an integer after that throws NumberFormatException.
        int count = Integer.parseInt(previousSelectedTextView.getText().toString().replace("*", ""));
        ((TextView) dialog.findViewById(R.id.indv_count)).setText(String.valueOf(count));
        textView.setText(dialogTitle);

        TextView tvVersionName = (TextView) dialog.findViewById(R.id.textViewAppVersion);
        tvVersionName.setText(String.format("v%s", "3.5"));
        ImageView backButton = (ImageView) dialog.findViewById(R.id.dashboard_backbtn);

        // The back arrow only closes the dialog; the dashboard counts behind it stay as they are.
        backButton.setOnClickListener(DashboardFragment::dismissDialog);

        nextPageGroup = (RelativeLayout) dialog.findViewById(R.id.individual_search_nextPage_viewgroup);
        searchBackView = (TextView) dialog.findViewById(R.id.search_result_back);
        searchNextView = (TextView) dialog.findViewById(R.id.search_result_next);
        searchInfoView = (TextView) dialog.findViewById(R.id.search_result_info);
        patientListView = (ListView) dialog.findViewById(R.id.lstViewZoneDrivers);

        searchBackView.setText(MainActivity.getInstance2().getResources().getString(R.string.back_caps));
        searchNextView.setText(MainActivity.getInstance2().getResources().getString(R.string.next_caps));

        searchBackView.setOnClickListener(this::onPreviousPageClick);
        searchNextView.setOnClickListener(this::onNextPageClick);

        // Same parse as above; this value drives the paging.
        totalResults = Integer.parseInt(previousSelectedTextView.getText().toString().replace("*", ""));

        // Ceiling division by the page size of ten: 25 gives 2 + 1 = 3 pages, 20 gives 2, and 0
        // gives 0.
        pageCount = totalResults / 10 + (totalResults % 10 > 0 ? 1 : 0);
        pageIndex = 0;

        // With a zero count nothing is fetched, refreshPatientList is never scheduled and the
        // dialog never appears.
        if (totalResults > 0) {
            loadPage();
        }
    }

    /**
     * Updates the paging label and buttons, fetches the page and shows it 300 ms later. With
     * pageIndex 2 and 25 results, from is 21 and to is min(30, 25) = 25, giving '21 - 25 of 25'.
     */
    private void loadPage() {
        long from = pageIndex * 10 + 1;
        long to = ((pageIndex + 1) * 10 > totalResults ? totalResults : (pageIndex + 1) * 10);
        boolean visible = false;

        if (pageCount > 1) {

            searchInfoView.setText(String.format(Locale.ENGLISH, "%d - %d of %d", from, to, totalResults));
            nextPageGroup.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            // With a single page the label reads '1 - n of n', or '0 - 0 of 0', and both buttons
            // are hidden.
            String results = totalResults > 0 ? "1" : "0";
            searchInfoView.setText(String.format(Locale.ENGLISH, "%s - %d of %d", results, totalResults, totalResults));
            nextPageGroup.setVisibility(View.VISIBLE);
            searchBackView.setVisibility(View.GONE);
            searchNextView.setVisibility(View.GONE);
        }

        // With several pages the first page hides back, the last page hides next, and middle pages
        // show both buttons.
        if (pageIndex < 1 && visible) {
            searchBackView.setVisibility(View.GONE);
            searchNextView.setVisibility(View.VISIBLE);
        } else if (pageIndex >= pageCount - 1 && visible) {
            searchBackView.setVisibility(View.VISIBLE);
            searchNextView.setVisibility(View.GONE);
        } else if (visible) {
            searchBackView.setVisibility(View.VISIBLE);
            searchNextView.setVisibility(View.VISIBLE);
        }

        // Actual data fetch
        patients = fetchPhotographs(pageIndex, villageId);

        // Show the list after a short delay
        new Handler().postDelayed(this::refreshPatientList, 300);
    }

    /**
     * Runs after the delay and returns if onDestroyView has cleared the dialog. Otherwise it
     * refreshes the adapter, attaches it to the list of the current dialog and shows the dialog.
     */
    private void refreshPatientList() {
        if (dialog == null) {
            return;
        }
        patientAdapter.notifyDataSetChanged();
        patientListView.setAdapter(patientAdapter);
        dialog.show();

    }

    /**
     * Toggles the hypertension village rows by the icon tag. Collapsed means query and add the
     * rows, then show the up arrow; expanded means remove the rows. The layout stays visible but
     * empty when collapsed. The other four toggles follow the same pattern for their sections.
     */
    private void toggleHypertensionVillages(View v) {
        if (htExpandIcon.getTag().equals(downArrowTag)) {
            htVillageLayout.setVisibility(View.VISIBLE);
            loadVillageCounts("Hypertension");
            htExpandIcon.setBackgroundResource(R.drawable.material_up_arrow);
            htExpandIcon.setTag(upArrowTag);
        } else if (htExpandIcon.getTag().equals(upArrowTag)) {
            htVillageLayout.removeAllViews();
            htExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            htExpandIcon.setTag(downArrowTag);
        }
    }

    private void toggleDiabetesVillages(View v) {
        if (dbExpandIcon.getTag().equals(downArrowTag)) {
            dbVillageLayout.setVisibility(View.VISIBLE);
            loadVillageCounts("Diabetes");
            dbExpandIcon.setBackgroundResource(R.drawable.material_up_arrow);
            dbExpandIcon.setTag(upArrowTag);
        } else if (dbExpandIcon.getTag().equals(upArrowTag)) {
            dbVillageLayout.removeAllViews();
            dbExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            dbExpandIcon.setTag(downArrowTag);
        }
    }

    private void toggleOralVillages(View v) {
        if (oralExpandIcon.getTag().equals(downArrowTag)) {
            oralVillageLayout.setVisibility(View.VISIBLE);
            loadVillageCounts("Oral");
            oralExpandIcon.setBackgroundResource(R.drawable.material_up_arrow);
            oralExpandIcon.setTag(upArrowTag);
        } else if (oralExpandIcon.getTag().equals(upArrowTag)) {
            oralVillageLayout.removeAllViews();
            oralExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            oralExpandIcon.setTag(downArrowTag);
        }
    }

    private void toggleBreastVillages(View v) {
        if (breastExpandIcon.getTag().equals(downArrowTag)) {
            breastVillageLayout.setVisibility(View.VISIBLE);
            loadVillageCounts("Breast");
            breastExpandIcon.setBackgroundResource(R.drawable.material_up_arrow);
            breastExpandIcon.setTag(upArrowTag);
        } else if (breastExpandIcon.getTag().equals(upArrowTag)) {
            breastVillageLayout.removeAllViews();
            breastExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            breastExpandIcon.setTag(downArrowTag);
        }
    }

    private void toggleCervicalVillages(View v) {
        if (cervicalExpandIcon.getTag().equals(downArrowTag)) {
            cervicalVillageLayout.setVisibility(View.VISIBLE);
            loadVillageCounts("Cervical");
            cervicalExpandIcon.setBackgroundResource(R.drawable.material_up_arrow);
            cervicalExpandIcon.setTag(upArrowTag);
        } else if (cervicalExpandIcon.getTag().equals(upArrowTag)) {
            cervicalVillageLayout.removeAllViews();
            cervicalExpandIcon.setBackgroundResource(R.drawable.material_down_arrow);
            cervicalExpandIcon.setTag(downArrowTag);
        }
    }

    /**
     * Counts distinct individuals with a completed follow_up of type 'M'. screeningType 0 counts
     * every disease, while a code such as 500 or 600 restricts disease_type_id. User, gender and
     * date filters come from the shared fields. Returns 0 when the query gives no row.
     */
    private int countFollowUpCompleted(int screeningType) {
        int countFolUp = 0;
        String screeningTypeQry = "";
        String txnUserId = "";
        String filterGender = "";
        String betweenDate = "";

        // User filter on f.txn_user_id: position 1 keeps the current user's follow-ups and
        // position 2 those of others.
        if (userSpinner.getSelectedItemPosition() == 1) {
            txnUserId += " AND f.txn_user_id='" + currentUserId + "'";
        } else if (userSpinner.getSelectedItemPosition() == 2) {
            txnUserId += " AND f.txn_user_id <>'" + currentUserId + "'";
        }
        switch (genderFilter){
            case 1:
                filterGender = " AND i.gender_id = 'M'";
                break;
            case 2:
                filterGender = " AND i.gender_id = 'F'";
                break;
            case 3:
                filterGender = " AND i.gender_id = 'O'";
                break;
        }

        if (startDate != null && endDate != null) {
            // When both dates are set, date(completed_date) is compared against yyyy-MM-dd
            // strings, inclusive at both ends.
            betweenDate += " AND date( f.completed_date ) between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
        }else {
            // Without a chosen range, the last 90 days are counted
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // endCal is today and is then moved back 90 days for the start, so the window covers
            // 91 calendar days, both ends included.
            Calendar endCal = Calendar.getInstance(Locale.ENGLISH);
            String endDate = dateFormat.format(endCal.getTime());
            endCal.add(Calendar.DATE, -90);
            String startDate = dateFormat.format(endCal.getTime());
            betweenDate = " AND date( f.completed_date ) between '" + startDate + "' and '" + endDate + "' ";
        }

        if (screeningType > 0)
            screeningTypeQry += " AND f.disease_type_id = '" + screeningType + "'";
        // The inner query picks the matching follow-up rows. The gender condition is added to the
        // join's ON clause, which for an inner join filters the same way as a WHERE.
        // COUNT(DISTINCT) counts each person once however many follow-ups they have.
        String iostring = "SELECT COUNT(DISTINCT followUp.individual_id) AS 'FollowUp Completed' , name, gender_id FROM individual i \n" +
                "JOIN  (select f.individual_id \n" +
                "from follow_up f WHERE f.completed = 1 \n" +
                "AND f.type = 'M'"
                + screeningTypeQry + txnUserId + betweenDate +
                " ) followUp on i.id = followUp.individual_id \n " +
                filterGender;
        // Read through the alias 'FollowUp Completed'; the cursor is closed after one read.
        Cursor cursor = db.rawQuery(iostring, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                countFolUp = cursor.getInt(cursor.getColumnIndexOrThrow("FollowUp Completed"));
            cursor.close();
        }

        return countFolUp;
    }

    /**
     * Refreshes every dashboard number. It reads the first summary row, and unless a Search
     * refresh is pending it recounts enrollment and resets screenedIds. Then it runs one screening
     * query per disease, counts follow-ups, clears both flags, computes the target, writes all
     * TextViews and tracks an analytics event. The LiveData must hold a non-null cursor when this
     * runs.
     */
    void loadCounts() {
        Cursor updateCursor = cursorLiveData.getValue();
        String sql;
        String betweenDate;

        // An empty summary cursor leaves the values from the previous run in place.
        if (updateCursor.getCount() > 0) {
            updateCursor.moveToFirst();
            screenedPartialTotal = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened by ANM - Partial"));
            screenedAllTotal = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened by ANM - All Diseases"));
            referredEarlyDetection = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred to PHC - Early Detection"));
            referredScreeningPhc = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred for Screening to PHC"));
            referredHigherFacility = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred for Screening to Higher Facility"));
            underTreatmentTotal = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Under Treatment"));
            htScreenedCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened HT"));
            dbScreenedCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened DM"));
            oralScreenedCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened Oral"));
            breastScreenedCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened Breast"));
            cervicalScreenedCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Screened Cervical"));
            htReferredCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred By Screening HT"));
            dbReferredCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred By Screening DM"));
            oralReferredCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred By Screening Oral"));
            breastReferredCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred By Screening Breast"));
            // The cervical referral column depends on viaTrained.
            if (viaTrained) {
                cervicalReferredCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred By Screening Cervical_viaTrained"));
            } else {
                cervicalReferredCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referred By Screening Cervical_notViaTrained"));
            }
            oralReferredEarly = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referral Early Detection Oral"));
            breastReferredEarly = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referral Early Detection Breast"));
            referredCervicalEarly = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Referral Early Detection Cervical"));
            htUnderTreatmentCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("HT Under Treatment"));
            dbUnderTreatmentCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("DM Under Treatment"));
            oralUnderTreatmentCount = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Oral Under Treatment"));
            breastUnderTreatment = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Breast Under Treatment"));
            cervicalUnderTreatment = updateCursor.getInt(updateCursor.getColumnIndexOrThrow("Cervical Under Treatment"));

            // Only non-refresh runs copy the totals to the top row and start a new screenedIds
            // set.
            if (!refreshRequested) {
                screenedPartialCount = screenedPartialTotal;
                screenedFullCount = screenedAllTotal;
                referredEarlyCount = referredEarlyDetection;
                referredScreeningCount = referredScreeningPhc;
                referredHigherCount = referredHigherFacility;
                underTreatmentCount = underTreatmentTotal;

                screenedIds = new HashSet<>();
            }
            // The cursor is closed here after reading, so the same LiveData value cannot be read
            // again.
            updateCursor.close();
        }

        // Enrollment counts take no date range, so a Search refresh skips them.
        if (!refreshRequested) {

            // This local userFilter shadows the field. Position 1 keeps individuals created by the
            // current user and position 2 those created by others.
            String userFilter = "";
            if (userSpinner.getSelectedItemPosition() == 1) {
                userFilter += " AND i.created_user='" + currentUserId + "'";
            } else if (userSpinner.getSelectedItemPosition() == 2) {
                userFilter += " AND i.created_user <>'" + currentUserId + "'";
            }

            String filterGender = "";
            switch (genderFilter) {
                case 1:
                    filterGender = " AND i.gender_id = 'M'";
                    break;
                case 2:
                    filterGender = " AND i.gender_id = 'F'";
                    break;
                case 3:
                    filterGender = " AND i.gender_id = 'O'";
                    break;
            }

            // Active individuals are those with ind_state 0 or NULL.
            sql = "SELECT\n" +
                    "\tcount(DISTINCT i.id)\n" +
                    "\tFROM individual i\n" +
                    "\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" + userFilter +
                    filterGender;

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    totalEnrolled = cursor.getInt(0);
                cursor.close();
            }

            // Age subtracts two 'YYYY.MMDD' numbers and truncates, so a difference of 29.99 gives
            // 29 and the person counts as 30 only from the birthday on. SQLite lets the WHERE
            // clause use the age alias.
            sql = "SELECT\n" +
                    "\tcount(DISTINCT i.id)\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\tFROM individual i\n" +
                    "\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
                    "\tAND age >= 30\n" + userFilter +
                    filterGender;

            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    totalAge30 = cursor.getInt(0);
                cursor.close();
            }

            enrolledTotalCount = totalEnrolled;
            enrolledAgeCount = totalAge30;

        }

        // The per-disease queries use the range only on a Search refresh after the first load,
        // with both dates set.
        if(startDate != null && endDate != null && !firstLoad && refreshRequested){
            betweenDate = " latestScreenedDate between '" + formatDate(startDate)
                    + "' and '" + formatDate(endDate) + "' ";
        }else{
            betweenDate = "";
        }
        String villageFilter = "";
        // villageId is whatever the last drill-down left, so a village chosen there also narrows
        // these counts.
        if (!villageId.isEmpty()) {
            villageFilter = " and f.village_id = " + villageId + " ";
        }
        String userFilter = "";

        // These conditions name the createdUser column because buildScreeningQuery places them in
        // HAVING.
        if (userSpinner.getSelectedItemPosition() == 1) {
            userFilter += " createdUser='" + currentUserId + "'";
        } else if (userSpinner.getSelectedItemPosition() == 2) {
            userFilter += " createdUser <>'" + currentUserId + "'";
        }
        // AppHelper.diseaseCodes must contain all five disease names, because each value is
        // unboxed to int.
        int getHtId = AppHelper.diseaseCodes.get("Hypertension");

        // Each disease query gives one row per individual with CNT programs. The ids go into that
        // disease's map and, on non-refresh runs, into screenedIds.
        sql = buildScreeningQuery(getHtId,villageFilter,userFilter,betweenDate);
        Cursor cursor = db.rawQuery(sql, null);

        if(cursor != null) {
            htPatients = new HashMap<>();
            if (cursor.moveToFirst()) {

                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));

                    if (!refreshRequested)
                        screenedIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    htPatients.put(id, cnt);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        int getDbId = AppHelper.diseaseCodes.get("Diabetes");
        sql = buildScreeningQuery(getDbId,villageFilter,userFilter,betweenDate);
        cursor = db.rawQuery(sql, null);

        if(cursor != null) {
            dbPatients = new HashMap<>();
            if (cursor.moveToFirst()) {

                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));

                    if (!refreshRequested)
                        screenedIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    dbPatients.put(id, cnt);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        int getOralId = AppHelper.diseaseCodes.get("Oral");
        sql = buildScreeningQuery(getOralId,villageFilter,userFilter,betweenDate);
        cursor = db.rawQuery(sql, null);

        if(cursor != null) {
            oralPatients = new HashMap<>();
            if (cursor.moveToFirst()) {

                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));

                    if (!refreshRequested)
                        screenedIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    oralPatients.put(id, cnt);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        int getBreastId = AppHelper.diseaseCodes.get("Breast");
        sql = buildScreeningQuery(getBreastId,villageFilter,userFilter,betweenDate);
        cursor = db.rawQuery(sql, null);

        if(cursor != null) {
            breastPatients = new HashMap<>();
            if (cursor.moveToFirst()) {

                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));


                    if (!refreshRequested)
                        screenedIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    breastPatients.put(id, cnt);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        int getCervicalId = AppHelper.diseaseCodes.get("Cervical");
        sql = buildScreeningQuery(getCervicalId,villageFilter,userFilter,betweenDate);
        cursor = db.rawQuery(sql, null);
        if(cursor != null) {
            cervicalPatients = new HashMap<>();
            if (cursor.moveToFirst()) {

                do {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("CNT"));


                    if (!refreshRequested)
                        screenedIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    cervicalPatients.put(id, cnt);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Unique across diseases: a person screened for two diseases counts once here, but in both
        // disease map sizes.
        screenedUniqueTotal = screenedIds.size();

        htPatientsCountTotal = htPatients.size();
        dbPatientsCountTotal = dbPatients.size();
        oralPatientsCountTotal = oralPatients.size();
        breastPatientsCountTotal = breastPatients.size();
        cervicalPatientsCountTotal = cervicalPatients.size();

        // The top follow-up count covers all diseases and, like the other top-row figures, is kept
        // on a refresh.
        if (!refreshRequested) {
            followupCompletedCount = countFollowUpCompleted(0);
        }
        // Cleared here, so each Search affects exactly one loadCounts run.
        refreshRequested = false;
        firstLoad = false;
        // ANM target from the ANM profile data
        anmTarget = (int) (IndividualQueries.sumVillagePopulation(MainActivity.getInstance2().getDatabaseHelper()
                .getANMProfileRuntimeExcetionDao()) * .37);

        // Hypertension and diabetes completed counts use codes 500 and 600 and are recomputed on
        // every run with the current filters.
        htCompletedCount = countFollowUpCompleted(500);
        dbCompletedCount = countFollowUpCompleted(600);

        anmTargetView.setText(String.valueOf(anmTarget));
        enrolledTotalView.setText(String.valueOf(enrolledTotalCount));
        enrolledAgeView.setText(String.valueOf(enrolledAgeCount));
        screenedPartialView.setText(String.valueOf(screenedPartialCount));
        screenedFullView.setText(String.valueOf(screenedFullCount));
        // The top rescreened view shows the unique screened ids; each section's rescreened view
        // shows the size of its map.
        rescreenedView.setText(String.valueOf(screenedUniqueTotal));
        referredView.setText(String.valueOf(referredEarlyCount));
        referredAnmView.setText(String.valueOf(referredScreeningCount));
        referredHigherView.setText(String.valueOf(referredHigherCount));
        underTreatmentView.setText(String.valueOf(underTreatmentCount));
        followupCompletedView.setText(String.valueOf(followupCompletedCount));
        htScreenedView.setText(String.valueOf(htScreenedCount));
        htRescreenedView.setText(String.valueOf(htPatientsCountTotal));
        htUnderTreatmentView.setText(String.valueOf(htUnderTreatmentCount));
        htReferredView.setText(String.valueOf(htReferredCount));
        htCompletedView.setText(String.valueOf(htCompletedCount));
        dbScreenedView.setText(String.valueOf(dbScreenedCount));
        dbRescreenedView.setText(String.valueOf(dbPatientsCountTotal));
        dbUnderTreatmentView.setText(String.valueOf(dbUnderTreatmentCount));
        dbReferredView.setText(String.valueOf(dbReferredCount));
        dbCompletedView.setText(String.valueOf(dbCompletedCount));
        oralScreenedView.setText(String.valueOf(oralScreenedCount));
        oralRescreenedView.setText(String.valueOf(oralPatientsCountTotal));
        // For oral, breast and cervical, the referred view shows the early detection referral and
        // the referred-anm view shows the referral by screening.
        oralReferredView.setText(String.valueOf(oralReferredEarly));
        oralReferredAnmView.setText(String.valueOf(oralReferredCount));
        oralUnderTreatmentView.setText(String.valueOf(oralUnderTreatmentCount));
        breastScreenedView.setText(String.valueOf(breastScreenedCount));
        breastRescreenedView.setText(String.valueOf(breastPatientsCountTotal));
        breastReferredView.setText(String.valueOf(breastReferredEarly));
        breastReferredAnmView.setText(String.valueOf(breastReferredCount));
        breastUnderTreatmentView.setText(String.valueOf(breastUnderTreatment));
        cervicalScreenedView.setText(String.valueOf(cervicalScreenedCount));
        cervicalRescreenedView.setText(String.valueOf(cervicalPatientsCountTotal));
        cervicalReferredView.setText(String.valueOf(referredCervicalEarly));
        cervicalReferredAnmView.setText(String.valueOf(cervicalReferredCount));
        cervicalUnderTreatmentView.setText(String.valueOf(cervicalUnderTreatment));

        // Report that the dashboard results were shown
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson(
                "Dashboard",
                "Search result",
                "",
                "result shown"
        ));

    }

    /**
     * Builds the per-disease repeat-screening query. The inner query keeps this disease's
     * screenings that have a Screening Completed or PHC Referred For Screening history row and
     * groups them by individual and program. The outer query groups by individual, so CNT is the
     * number of such programs and latestScreenedDate the newest screening date.
     */
    private String buildScreeningQuery(int screeningTypeId, String villageFilter, String userFilter, String betweenDate) {
        // The date and user conditions go into the HAVING clause
        if(betweenDate ==null || betweenDate.isEmpty()){
            // Null becomes empty, so the concatenation below never adds the word null.
            betweenDate = "";
        }
        // The user condition is joined with AND when a date condition exists. A range plus
        // position 1 gives "HAVING latestScreenedDate between 'a' and 'b' AND createdUser='u'",
        // and both empty gives no HAVING clause.
        if (userFilter != null && !userFilter.isEmpty()) {
            if (!betweenDate.isEmpty()) {
                betweenDate += " AND ";
            }
            betweenDate += userFilter;
        }

        String conditions = betweenDate.isEmpty() ? betweenDate : "HAVING " + betweenDate;

         // The program_id test takes the text between the first and second '-' and keeps rows
         // where it is above 1. For 'A-3-B' the part after the first '-' is '3-B', with its '-' at
         // position 2. SQLite substr from 0 for length 2 returns one character, '3', so the row
         // stays; 'A-1-B' is dropped.
         String query = "SELECT i.id\n" +
                "\t,COUNT(*) AS CNT\n" +
                "\t,max(screeningDate) AS latestScreenedDate\n" +
                "\t,createdUser\n" +
                "FROM individual i\n" +
                "INNER JOIN (\n" +
                "\tSELECT s.individual_id\n" +
                "\t,date(COALESCE(s.screened_date, s.created_time)) AS screeningDate\n" +
                "\t,s.created_user as createdUser\n" +
                 "\tFROM screening s\n" +
                 "\tINNER JOIN screening_history sh ON s.id = sh.screening_id\n" +
                 "\tWHERE s.screening_type_id = " + screeningTypeId + "\n" +
                 "\t\tAND sh.workflow_action_id IN (\n" +
                 "\t\t\t" + AppHelper.workflowActions.get("Screening Completed").getId() + "\n" +
                 "\t\t\t," + AppHelper.workflowActions.get("PHC Referred For Screening").getId() + "\n" +
                 "\t\t\t)\n" +
                "\t\tAND CAST(substr(substr(s.program_id, INSTR(s.program_id, '-')+1, length(s.program_id)), 0, INSTR(substr(s.program_id, INSTR(s.program_id, '-')+1), '-')) as SIGNED) > 1\n" +
                "\tGROUP BY s.individual_id\n" +
                "\t\t,s.screening_type_id\n" +
                "\t\t,s.program_id\n" +
                "\t) s ON s.individual_id = i.id\n" +
                "INNER JOIN family f ON f.id = i.family_id\n" +
                GenderFilters.genderPositionClause(genderFilter) +
                villageFilter +
                "\t\tGROUP BY s.individual_id\n" +
                conditions;
        return query;
    }

    /**
     * yyyy-MM-dd matches the output of SQLite date(), so string BETWEEN compares the dates in
     * order.
     */
    private String formatDate(Date date) {
        SimpleDateFormat pickerDateForamt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return pickerDateForamt.format(date);
    }

    /**
     * Fills one disease section with a row per village of the subcenter. Each query counts
     * distinct active individuals with a type-1 photograph whose history row for this disease has
     * a given workflow action and a creation date inside the range. The results are merged into
     * villageCounts by village name. The range applies only when both dates are set.
     */
    private void loadVillageCounts(String screeningType) {
        villageCounts = new LinkedHashMap<String, HashMap<String, Integer>>();
        String betweenDate = "";
        // The range is on sh.created_time and ignores dateFilterEnabled and refreshRequested,
        // unlike the list and summary queries.
        if (startDate != null && endDate != null) {
            betweenDate = "AND DATE(sh.created_time) between '" + formatDate(startDate) + "' AND '" + formatDate(endDate) + "' ";
        }
        String userFilter = "";
        if (userSpinner.getSelectedItemPosition() == 1) {
            userFilter += " AND i.created_user='" + currentUserId + "'";
        } else if (userSpinner.getSelectedItemPosition() == 2) {
            userFilter += " AND i.created_user <>'" + currentUserId + "'";
        }

        // For cervical without viaTrained, the screened counts are forced to 0 and the third query
        // uses PHC Referred For Screening instead of PHC Referred.
        boolean cervicalNotTrained = false;
        if(screeningType.equals("Cervical") && !viaTrained ){
            cervicalNotTrained = true;
        }
        // Village is the driving table, with LEFT JOINs to family, individual and the subquery of
        // qualifying ids. Every village of the subcenter therefore gets a row, with count 0 when
        // nobody matches. The subquery requires a type-1 photograph and an active individual.
        String sql = "select v.name, count(scr.indiv) as totalCount " +
                " from village v " +
                "left join family f on v.id = f.village_id " +
                "left join individual ind on ind.family_id = f.id " +
                "left join (select distinct (i.id) as indiv from individual i " +
                "inner join screening s  on s.individual_id=i.id " +
                "inner join screening_history sh on sh.screening_id=s.id " +
                "inner join photograph pho on i.id=pho.individual_id " +
                "WHERE i.subcenter_id = " + subcenterId +
                " AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " \n" +
                betweenDate +
                "AND s.screening_type_id = " + AppHelper.diseaseCodes.get(screeningType) +
                " AND sh.workflow_action_id = " + AppHelper.workflowActions.get("Screening Completed").getId() +
                GenderFilters.genderPositionClause(genderFilter) +
                userFilter +
                ") scr on scr.indiv = ind.id " +
                "WHERE v.subcenter_id = " + subcenterId +
                "  group by v.id order by v.id,totalCount";
        Cursor cursor = db.rawQuery(sql, null);


        // The first query creates each village entry with its screened count; the later queries
        // add their own keys to the same entries.
        if (cursor.moveToFirst()) {
            do {
                int totalCount;
                String name;
                name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("totalCount"));
                if (!villageCounts.containsKey(name) || villageCounts.get(name) == null) {
                    HashMap<String, Integer> villageCountMap = new HashMap<>();
                    if (cervicalNotTrained) {
                        villageCountMap.put("Screening Completed", 0); // no via
                        villageCounts.put(name, villageCountMap);
                    } else {
                        villageCountMap.put("Screening Completed", totalCount);
                        villageCounts.put(name, villageCountMap);
                    }
                } else {
                    HashMap<String, Integer> villageCountMap = new HashMap<>();
                    villageCountMap = villageCounts.get(name);
                    if (cervicalNotTrained) {
                        villageCountMap.put("Screening Completed", 0); // no via
                        villageCounts.put(name, villageCountMap);
                    } else {
                        villageCountMap.put("Screening Completed", totalCount);
                        villageCounts.put(name, villageCountMap);
                    }
                    villageCounts.put(name, villageCountMap);
                }

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Second query, same shape, counting the PHC Referred By ASHA action and stored under that
        // label.
        sql = "select v.name, count(scr.indiv) as totalCount " +
                " from village v " +
                "left join family f on v.id = f.village_id " +
                "left join individual ind on ind.family_id = f.id " +
                "left join (select distinct (i.id) as indiv from individual i " +
                "inner join screening s  on s.individual_id=i.id " +
                "inner join screening_history sh on sh.screening_id=s.id " +
                "inner join photograph pho on i.id=pho.individual_id " +
                "WHERE i.subcenter_id = " + subcenterId +
                " AND pho.type=1 AND(i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " \n" +
                betweenDate +
                "AND s.screening_type_id = " + AppHelper.diseaseCodes.get(screeningType) +
                " AND sh.workflow_action_id = " + AppHelper.workflowActions.get("PHC Referred By ASHA").getId() +
                GenderFilters.genderPositionClause(genderFilter) +
                userFilter +
                ") scr on scr.indiv = ind.id " +
                "WHERE v.subcenter_id = " + subcenterId +
                "  group by v.id order by v.id,totalCount";
        cursor = db.rawQuery(sql, null);


        if (cursor.moveToFirst()) {
            do {
                int totalCount;
                String name;
                name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("totalCount"));
                if (!villageCounts.containsKey(name) || villageCounts.get(name) == null) {
                    HashMap<String, Integer> villageCountMap = new HashMap<>();
                    villageCountMap.put("PHC Referred By ASHA", totalCount);
                    villageCounts.put(name, villageCountMap);
                } else {
                    HashMap<String, Integer> villageCountMap = new HashMap<>();
                    villageCountMap = villageCounts.get(name);
                    villageCountMap.put("PHC Referred By ASHA", totalCount);
                    villageCounts.put(name, villageCountMap);
                }

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Third query. Both branches store under 'PHC Referred', so createVillageRow reads one key
        // whichever action was counted.
        if (cervicalNotTrained) {
            sql = "select v.name, count(scr.indiv) as totalCount " +
                    " from village v " +
                    "left join family f on v.id = f.village_id " +
                    "left join individual ind on ind.family_id = f.id " +
                    "left join (select distinct (i.id) as indiv from individual i " +
                    "inner join screening s  on s.individual_id=i.id " +
                    "inner join screening_history sh on sh.screening_id=s.id " +
                    "inner join photograph pho on i.id=pho.individual_id " +
                    "WHERE i.subcenter_id = " + subcenterId +
                    " AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " \n" +
                    betweenDate +
                    "AND s.screening_type_id = " + AppHelper.diseaseCodes.get(screeningType) +
                    " AND sh.workflow_action_id = " + AppHelper.workflowActions.get("PHC Referred For Screening").getId() +
                    GenderFilters.genderPositionClause(genderFilter) +
                    userFilter +
                    ") scr on scr.indiv = ind.id " +
                    "WHERE v.subcenter_id = " + subcenterId +
                    "  group by v.id order by v.id,totalCount";
            cursor = db.rawQuery(sql, null);


            if (cursor.moveToFirst()) {
                do {
                    int totalCount;
                    String name;
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("totalCount"));
                    if (!villageCounts.containsKey(name) || villageCounts.get(name) == null) {
                        HashMap<String, Integer> villageCountMap = new HashMap<>();
                        villageCountMap.put("PHC Referred", totalCount);
                        villageCounts.put(name, villageCountMap);
                    } else {
                        HashMap<String, Integer> villageCountMap = new HashMap<>();
                        villageCountMap = villageCounts.get(name);
                        villageCountMap.put("PHC Referred", totalCount);
                        villageCounts.put(name, villageCountMap);
                    }

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            sql = "select v.name, count(scr.indiv) as totalCount " +
                    " from village v " +
                    "left join family f on v.id = f.village_id " +
                    "left join individual ind on ind.family_id = f.id " +
                    "left join (select distinct (i.id) as indiv from individual i " +
                    "inner join screening s  on s.individual_id=i.id " +
                    "inner join screening_history sh on sh.screening_id=s.id " +
                    "inner join photograph pho on i.id=pho.individual_id " +
                    "WHERE i.subcenter_id = " + subcenterId +
                    " AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                    betweenDate +
                    "AND s.screening_type_id = " + AppHelper.diseaseCodes.get(screeningType) +
                    " AND sh.workflow_action_id = " + AppHelper.workflowActions.get("PHC Referred").getId() +
                    GenderFilters.genderPositionClause(genderFilter) +
                    userFilter +
                    ") scr on scr.indiv = ind.id " +
                    "WHERE v.subcenter_id = " + subcenterId +
                    "  group by v.id order by v.id,totalCount";
            cursor = db.rawQuery(sql, null);


            if (cursor.moveToFirst()) {
                do {
                    int totalCount;
                    String name;
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("totalCount"));
                    if (!villageCounts.containsKey(name) || villageCounts.get(name) == null) {
                        HashMap<String, Integer> villageCountMap = new HashMap<>();
                        villageCountMap.put("PHC Referred", totalCount);
                        villageCounts.put(name, villageCountMap);
                    } else {
                        HashMap<String, Integer> villageCountMap = new HashMap<>();
                        villageCountMap = villageCounts.get(name);
                        villageCountMap.put("PHC Referred", totalCount);
                        villageCounts.put(name, villageCountMap);
                    }

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Fourth query: any action whose tablet_status in workflow_action is 'Under Treatment'.
        sql = "select v.name, count(scr.indiv) as totalCount " +
                " from village v " +
                "left join family f on v.id = f.village_id " +
                "left join individual ind on ind.family_id = f.id " +
                "left join (select distinct (i.id) as indiv from individual i " +
                "inner join screening s  on s.individual_id=i.id " +
                "inner join screening_history sh on sh.screening_id=s.id " +
                "inner join photograph pho on i.id=pho.individual_id " +
                "WHERE i.subcenter_id = " + subcenterId +
                " AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                betweenDate +
                "AND s.screening_type_id = " + AppHelper.diseaseCodes.get(screeningType) +
                " AND sh.workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Under Treatment')" +
                GenderFilters.genderPositionClause(genderFilter) +
                userFilter +
                ") scr on scr.indiv = ind.id " +
                "WHERE v.subcenter_id = " + subcenterId +
                "  group by v.id order by v.id,totalCount";
        cursor = db.rawQuery(sql, null);


        if (cursor.moveToFirst()) {
            do {
                int totalCount;
                String name;
                name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("totalCount"));
                if (!villageCounts.containsKey(name) || villageCounts.get(name) == null) {
                    HashMap<String, Integer> villageCountMap = new HashMap<>();
                    villageCountMap.put("Under Treatment", totalCount);
                    villageCounts.put(name, villageCountMap);
                } else {
                    HashMap<String, Integer> villageCountMap = new HashMap<>();
                    villageCountMap = villageCounts.get(name);
                    villageCountMap.put("Under Treatment", totalCount);
                    villageCounts.put(name, villageCountMap);
                }

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Each village entry becomes one row in the section's layout, in query order.
        for (Map.Entry<String, HashMap<String, Integer>> entry : villageCounts.entrySet()) {

            switch (screeningType) {
                case "Hypertension":
                    htVillageLayout.addView(createVillageRow(entry, screeningType));
                    htVillageLayout.setVisibility(View.VISIBLE);
                    break;
                case "Diabetes":
                    dbVillageLayout.addView(createVillageRow(entry, screeningType));
                    dbVillageLayout.setVisibility(View.VISIBLE);
                    break;
                case "Oral":
                    oralVillageLayout.addView(createVillageRow(entry, screeningType));
                    oralVillageLayout.setVisibility(View.VISIBLE);
                    break;
                case "Breast":
                    breastVillageLayout.addView(createVillageRow(entry, screeningType));
                    breastVillageLayout.setVisibility(View.VISIBLE);
                    break;
                case "Cervical":
                    cervicalVillageLayout.addView(createVillageRow(entry, screeningType));
                    cervicalVillageLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Builds one village row. Hypertension and diabetes use a layout without the early detection
     * column. Counts are turned into text by concatenation, so an absent key would show 'null'.
     * Each count opens a list for that village with an empty title prefix: screened list 2, early
     * detection list 3, referred list 4, under treatment list 6.
     */
    private View createVillageRow(Map.Entry<String, HashMap<String, Integer>> entry, String screeningType) {
        View view;
        if (screeningType.equalsIgnoreCase("Diabetes") || screeningType.equalsIgnoreCase("Hypertension")) {
            view = LayoutInflater.from(MainActivity.getInstance2().getApplicationContext()).inflate(R.layout.dashboard_village_f_ht_db, null);
        } else {
            view = LayoutInflater.from(MainActivity.getInstance2().getApplicationContext()).inflate(R.layout.dashboard_village, null);
        }
        TextView villageNameView = view.findViewById(R.id.village_name);
        TextView villageScreenedView = view.findViewById(R.id.village_screened);
        TextView villageRefrdAnmView = view.findViewById(R.id.village_referred_anm);
        TextView villageUnder = view.findViewById(R.id.village_under_treatment);
        HashMap<String, Integer> villageDataMap = new HashMap<>();
        villageDataMap = entry.getValue();
        villageNameView.setText(entry.getKey());
        villageScreenedView.setText(villageDataMap.get("Screening Completed") + "");
        if (!screeningType.equalsIgnoreCase("Diabetes") && !screeningType.equalsIgnoreCase("Hypertension")) {
            TextView villageRefrdEarlyView = view.findViewById(R.id.village_referred_early_detection);
            villageRefrdEarlyView.setText(villageDataMap.get("PHC Referred By ASHA") + "");
            villageRefrdEarlyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dateFilterEnabled = true;
                    // The village is found again by name to get its id, and the tapped row view
                    // sizes the list.
                    villageId = AppHelper.findVillageByName(entry.getKey()).getId();
                    showPatientList(AppHelper.diseaseCodes.get(screeningType), "", 3, villageRefrdEarlyView);

                }
            });
        }


        villageRefrdAnmView.setText(villageDataMap.get("PHC Referred") + "");
        villageUnder.setText(villageDataMap.get("Under Treatment") + "");
        villageScreenedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateFilterEnabled = true;
                villageId = AppHelper.findVillageByName(entry.getKey()).getId();
                showPatientList(AppHelper.diseaseCodes.get(screeningType), "", 2, villageScreenedView);
            }
        });
        villageRefrdAnmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateFilterEnabled = true;

                villageId = AppHelper.findVillageByName(entry.getKey()).getId();

                showPatientList(AppHelper.diseaseCodes.get(screeningType), "", 4, villageRefrdAnmView);
            }
        });
        villageUnder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateFilterEnabled = true;

                villageId = AppHelper.findVillageByName(entry.getKey()).getId();
                showPatientList(AppHelper.diseaseCodes.get(screeningType), "", 6, villageUnder);
            }
        });

        return view;
    }

    /**
     * A photograph that also carries a screening, so list 2 rows can pass the attribute id to the
     * adapter. Lists 7, 9 and the fully screened branch create it too but leave screening null.
     */
    private class ScreenedPhotograph extends photograph {
        screening screening;

        public screening getScreening() {
            return screening;
        }

        public void setScreening(screening screening) {
            this.screening = screening;
        }
    }

    /**
     * Runs the query for the current listType and returns at most one page of ten rows as
     * photographs, each with an individual holding id, name, age, gender and marital status.
     * Filters come from the shared fields: user position, gender, village, disease code and, for
     * some lists, the date range. Lists 0 and 2 to 6 also set the dialog title.
     */
    public ArrayList<photograph> fetchPhotographs(long pageIndex,String villageId) {
        ArrayList<photograph> photographList = new ArrayList<photograph>();
        // Page 2 gives LIMIT 10 OFFSET 20, which is rows 21 to 30.
        String filterByOffset = " LIMIT 10 OFFSET " + (10L * pageIndex);

        String villageFilter = "";
        String villageJoin = "";
        // The family join is added only together with a village filter, for the queries that do
        // not already join family as f.
        if (!villageId.isEmpty()){
            villageFilter = " and f.village_id = " + villageId + " ";
            villageJoin = " left join family f on f.id=i.family_id ";
        }
        // Two user filters: userFilter checks the history row's creator and userFilterIndv the
        // individual's creator; each query uses one of them.
        String userFilter = "";
        if (userSpinner.getSelectedItemPosition() == 1) {
            userFilter += " AND sh.created_user='" + currentUserId + "'";
        } else if (userSpinner.getSelectedItemPosition() == 2) {
            userFilter += " AND sh.created_user <>'" + currentUserId + "'";
        }
        String userFilterIndv = "";
        if (userSpinner.getSelectedItemPosition() == 1) {
            userFilterIndv += " AND i.created_user='" + currentUserId + "'";
        } else if (userSpinner.getSelectedItemPosition() == 2) {
            userFilterIndv += " AND i.created_user <>'" + currentUserId + "'";
        }
        // Generic disease filter; lists 3 and 6 replace it with one qualified by sh.
        String diseaseFilter = "";
        if (screeningTypeId > 0) {
            diseaseFilter += " AND screening_type_id='" + screeningTypeId + "'";
        }

        // List 0: every active individual of the subcenter. allWorkflows concatenates
        // 'action:type' pairs from the history rows, five CASE flags each test for one pair per
        // disease, and numOfScreening is their sum. With allWorkflows '3102:500,3102:600' the
        // first two flags are 1 and the sum is 2.
        if (listType == 0) {
            nonScreenedCount = 0;
            partialCount = 0;
            String genderClause = "";
            if (genderFilter > 0){
                genderClause = GenderFilters.genderPositionClause(genderFilter);
            }
            String qry = "SELECT id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age"
                    + "\n\t,name"
                    + "\n\t,marital_status"
                    + "\n\t,gender_id"
                    + "\n\t,case when type == 1 then photo else NULL end as photo"
                    + "\n\t,(anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) AS numOfScreening"
                    + "\nFROM ("
                    + "\n\tSELECT t1.id"
                    + "\n\t\t,t1.subcenter_id"
                    + "\n\t\t,t1.gender_id"
                    + "\n\t\t,t1.date_of_birth"
                    + "\n\t\t,t1.name"
                    + "\n\t\t,t1.marital_status"
                    + "\n\t\t,t1.type ,t1.photo"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:500%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_ht"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:600%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_dm"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:100%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_oral"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:200%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_breast"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN ("
                    + "\n\t\t\t\t\tallworkflows LIKE '%3102:300%'"
                    + "\n\t\t\t\t\tOR allworkflows LIKE '%3199:300%'"
                    + "\n\t\t\t\t\tOR allworkflows LIKE '%3201:300%'"
                    + "\n\t\t\t\t\tOR allworkflows LIKE '%3301:300%'"
                    + "\n\t\t\t\t\t)"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_cervical"
                    + "\n\tFROM ("
                    + "\n\t\tSELECT i.id"
                    + "\n\t\t\t,i.subcenter_id"
                    + "\n\t\t\t,i.gender_id"
                    + "\n\t\t\t,i.date_of_birth"
                    + "\n\t\t\t,i.name"
                    + "\n\t\t\t,i.marital_status"
                    + "\n\t\t\t,type, photo"
                    + "\n\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows"
                    + "\n\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time"
                    + "\n\t\tFROM individual i"
                    + "\n\t\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\t\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id"
                    + "\n\t\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " + villageFilter + genderClause + userFilterIndv
                    + "\t\tGROUP BY i.id"
                    + "\n\t\t) t1"
                    + "\n\t) t2" + filterByOffset;

            Cursor cursor = db.rawQuery(qry, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {

                    photograph photographObj = new photograph();
                    individual indiv = new individual();
                    indiv.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    indiv.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    indiv.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    indiv.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    indiv.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photographObj.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    // A NULL sum reads as '0'. The count reaches the adapter through photo_number.
                    String photo_number = cursor.getString(cursor.getColumnIndexOrThrow("numOfScreening"));
                    photo_number = photo_number == null ? "0" : cursor.getString(cursor.getColumnIndexOrThrow("numOfScreening"));

                    photographObj.setPhoto_number(Integer.parseInt(photo_number));
                    photographObj.setIndividual_id(indiv);

                    photographList.add(photographObj);
                    // Page tallies: 0 counts as non-screened, and anyone not F under 3 or F under
                    // 5 counts as partial, so a row with 0 is counted in both.
                    if (Integer.parseInt(photo_number) == 0)
                        nonScreenedCount++;

                    if (!(indiv.getGender_id().equals("F")) && Integer.parseInt(photo_number) < 3)
                        partialCount++;
                    else if ((indiv.getGender_id().equals("F")) && Integer.parseInt(photo_number) < 5)
                        partialCount++;

                } while (cursor.moveToNext());

            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            dialog.setTitle(dialogTitle + "\t\t\t\t\t\t\t\t Partial : " + partialCount + "\t\t\t Non Screened : " + nonScreenedCount);

        }else if (listType == 1) {
            // List 1: same as list 0, but the outer WHERE keeps age 30 and over, the screening
            // join also matches the screening type, and the partial tally for women follows
            // viaTrained.
            nonScreenedCount = 0;
            partialCount = 0;
            String genderClause = "";
            if (genderFilter > 0){
                genderClause = GenderFilters.genderPositionClause(genderFilter);
            }
            String qry = "SELECT id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age"
                    + "\n\t,name"
                    + "\n\t,marital_status"
                    + "\n\t,gender_id"
                    + "\n\t,case when type == 1 then photo else NULL end as photo"
                    + "\n\t,(anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) AS numOfScreening"
                    + "\nFROM ("
                    + "\n\tSELECT t1.id"
                    + "\n\t\t,t1.subcenter_id"
                    + "\n\t\t,t1.gender_id"
                    + "\n\t\t,t1.date_of_birth"
                    + "\n\t\t,t1.name"
                    + "\n\t\t,t1.marital_status"
                    + "\n\t\t ,t1.type ,t1.photo"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:500%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_ht"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:600%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_dm"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:100%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_oral"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN (allworkflows LIKE '%3102:200%')"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_breast"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN ("
                    + "\n\t\t\t\t\tallworkflows LIKE '%3102:300%'"
                    + "\n\t\t\t\t\tOR allworkflows LIKE '%3199:300%'"
                    + "\n\t\t\t\t\tOR allworkflows LIKE '%3201:300%'"
                    + "\n\t\t\t\t\tOR allworkflows LIKE '%3301:300%'"
                    + "\n\t\t\t\t\t)"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS anm_screened_cervical"
                    + "\n\tFROM ("
                    + "\n\t\tSELECT i.id"
                    + "\n\t\t\t,i.subcenter_id"
                    + "\n\t\t\t,i.gender_id"
                    + "\n\t\t\t,i.date_of_birth"
                    + "\n\t\t\t,i.name"
                    + "\n\t\t\t,i.marital_status"
                    + "\n\t\t\t,type, photo"
                    + "\n\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows"
                    + "\n\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time"
                    + "\n\t\tFROM individual i"
                    + "\n\t\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\t\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id AND sh.screening_type_id = s.screening_type_id"
                    + "\n\t\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " + villageFilter + genderClause + userFilterIndv
                    + "\t\tGROUP BY i.id"
                    + "\n\t\t) t1"
                    + "\n\t) t2 WHERE age >= 30" + filterByOffset;

            Cursor cursor = db.rawQuery(qry, null);
            if (cursor != null && cursor.moveToFirst()) {

                do {

                    photograph photographObj = new photograph();
                    individual indiv = new individual();
                    indiv.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    indiv.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    indiv.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    indiv.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    indiv.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photographObj.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    String photo_number = cursor.getString(cursor.getColumnIndexOrThrow("numOfScreening"));
                    photo_number = photo_number == null ? "0" : cursor.getString(cursor.getColumnIndexOrThrow("numOfScreening"));

                    photographObj.setPhoto_number(Integer.parseInt(photo_number));
                    photographObj.setIndividual_id(indiv);

                    photographList.add(photographObj);
                    if (Integer.parseInt(photo_number) == 0)
                        nonScreenedCount++;

                    if (!(indiv.getGender_id().equals("F")) && Integer.parseInt(photo_number) < 3)
                        partialCount++;
                    else if ((indiv.getGender_id().equals("F")) && Integer.parseInt(photo_number) < 4 && !viaTrained)
                        partialCount++;
                    else if ((indiv.getGender_id().equals("F")) && Integer.parseInt(photo_number) < 5 && viaTrained)
                        partialCount++;

                } while (cursor.moveToNext());

            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } else if (listType == 2) {
            String betweenDate;
            // The date range applies only to section drill-downs with both dates set and no
            // spinner change since the last Search.
            if(dateFilterEnabled && startDate != null && endDate != null && !dateChanged) {
                betweenDate = " AND dateCreated between '"
                        + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
                dateChanged = false;
            }else{
                betweenDate = "";
            }
            // List 2: individuals with a Screening Completed history row for this disease, plus
            // the attribute_id of the matching screening. The WHERE on pho.type=1 keeps only
            // individuals with a type-1 photograph, and GROUP BY i.id gives one row per
            // individual.
            String sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) " +
                    "AS age,name,photo,gender_id,marital_status,test.attribute_id as attributeId from individual i " +
                    "INNER join (select sh.individual_id,\n" +
                    "\n" +
                    "\n" +
                    " date(COALESCE(" +
                    "sh.form_date, " +
                    "s.form_date, " +
                    "s.screened_date, " +
                    "sh.created_time))" +
                    " as dateCreated, s.attribute_id " +
                    "from screening_history sh left join screening s on sh.individual_id = s.individual_id " +
                    "AND sh.workflow_action_id = s.workflow_action_id\n" +
                    " AND sh.screening_type_id = s.screening_type_id\n" +
                    " WHERE sh.screening_type_id='" + screeningTypeId + "' " + userFilter +
                    "and sh.workflow_action_id IN (" + AppHelper.workflowActions.get("Screening Completed").getId() +
                    ")) test on i.id=test.individual_id " +
                    "left join photograph pho on i.id=pho.individual_id " +
                    villageJoin +
                    " where pho.type=1 and (i.ind_state = 0 OR i.ind_state is NULL) " +
                    "AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                    villageFilter + betweenDate + GenderFilters.genderPositionClause(genderFilter) +
                    " GROUP BY i.id" +
                    filterByOffset;

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {

                do {
                    // ScreenedPhotograph keeps the attribute id that getView reads back through
                    // its cast.
                    ScreenedPhotograph s = new ScreenedPhotograph();
                    individual i = new individual();
                    screening screening = new screening();
                    i.setId(cursor.getString(0));
                    i.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    i.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    i.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    i.setMarital_status(cursor
                            .getString(cursor.getColumnIndexOrThrow("marital_status")));
                    s.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));
                    s.setIndividual_id(i);
                    screening.setAttribute_id(cursor.getInt(cursor.getColumnIndexOrThrow("attributeId")));
                    s.setScreening(screening);

                    photographList.add(s);

                } while (cursor.moveToNext());

            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
            dialog.setTitle(dialogTitle);

        } else if (listType == 3) {

            // List 3: individuals whose history includes a '3200:' pair for any disease. The date
            // range and disease filter sit in the innermost WHERE, so only history rows inside
            // them feed allWorkflows.
            String betweenDate;
            if(dateFilterEnabled && startDate != null && endDate != null && !dateChanged) {
                betweenDate = " AND date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time))" +
                        " between '" + formatDate(startDate) +
                        "' and '" + formatDate(endDate) + "' ";
                dateChanged = false;
            }else{
                betweenDate = "";
            }
            if (screeningTypeId > 0)
                diseaseFilter = " AND sh.screening_type_id='" + screeningTypeId + "' ";
            else
                diseaseFilter = "";
            String sql = "SELECT id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age"
                    + "\n\t,name"
                    + "\n\t,marital_status"
                    + "\n\t,gender_id"
                    + "\n\t,case when type == 1 then photo else NULL end as photo"
                    + "\nFROM ("
                    + "\n\tSELECT id"
                    + "\n\t\t,date_of_birth"
                    + "\n\t\t,name"
                    + "\n\t\t,marital_status"
                    + "\n\t\t,gender_id"
                    + "\n\t\t,type"
                    + "\n\t\t,photo"
                    + "\n\t\t,CASE "
                    + "\n\t\t\tWHEN phc_referred_by_asha_ht"
                    + "\n\t\t\t\tOR phc_referred_by_asha_dm"
                    + "\n\t\t\t\tOR phc_referred_by_asha_oral"
                    + "\n\t\t\t\tOR phc_referred_by_asha_breast"
                    + "\n\t\t\t\tOR phc_referred_by_asha_cervical"
                    + "\n\t\t\t\tTHEN 1"
                    + "\n\t\t\tELSE 0"
                    + "\n\t\t\tEND AS 'RefEarlyDet'"
                    + "\n\tFROM ("
                    + "\n\t\tSELECT t1.id"
                    + "\n\t\t\t,t1.subcenter_id"
                    + "\n\t\t\t,t1.gender_id"
                    + "\n\t\t\t,t1.date_of_birth"
                    + "\n\t\t\t,t1.name"
                    + "\n\t\t\t,t1.marital_status"
                    + "\n\t\t\t,t1.type"
                    + "\n\t\t\t,t1.photo"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3200:500%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS phc_referred_by_asha_ht"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3200:600%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS phc_referred_by_asha_dm"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3200:100%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS phc_referred_by_asha_oral"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3200:200%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS phc_referred_by_asha_breast"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3200:300%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS phc_referred_by_asha_cervical"
                    + "\n\t\tFROM ("
                    + "\n\t\t\tSELECT i.id"
                    + "\n\t\t\t\t,i.subcenter_id"
                    + "\n\t\t\t\t,i.gender_id"
                    + "\n\t\t\t\t,i.date_of_birth"
                    + "\n\t\t\t\t,i.name"
                    + "\n\t\t\t\t,i.marital_status"
                    + "\n\t\t\t\t,type"
                    + "\n\t\t\t\t,photo"
                    + "\n\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows"
                    + "\n\t\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time"
                    + "\n\t\t\tFROM individual i"
                    + "\n\t\t\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\t\t\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id"
                    + "\n\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + "\n" + diseaseFilter + betweenDate + villageFilter
                    + GenderFilters.genderPositionClause(genderFilter) + userFilter
                    + "\t\t\tGROUP BY i.id"
                    + "\n\t\t\t) t1"
                    + "\n\t\t) t2"
                    + "\n\t)"
                    + "\nWHERE RefEarlyDet = 1" + filterByOffset;

            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {

                do {
                    photograph photograph = new photograph();
                    individual i = new individual();
                    i.setId(cursor.getString(0));
                    i.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    i.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    i.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    i.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photograph.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photograph.setIndividual_id(i);
                    photographList.add(photograph);

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            dialog.setTitle(dialogTitle);
        } else if (listType == 4) {
            // List 4: individuals with a referral history row, excluding the General type and rows
            // with ind_state 2. Without a disease only PHC Referred and PHC Referred For Screening
            // count; with one, Secondary, DH and Tertiary Referred are added.
            String betweenDate;
            if(dateFilterEnabled && startDate != null && endDate != null && !dateChanged) {
                betweenDate = " and dateCreated between '"
                        + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
                dateChanged = false;
            }else{
                betweenDate = " ";
            }
            String sql ;
            if(screeningTypeId<=0) {
                 sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT)" +
                        " AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i " +
                        "join (select sh.individual_id, " +
                        "date(COALESCE(sh.form_date, sh.created_time)) as dateCreated " +
                        "from screening_history sh " +
                        " WHERE sh.screening_type_id <> '" +
                        String.valueOf(AppHelper.diseaseCodes.get("General")) + "' AND " +
                        " sh.workflow_action_id IN ("
                        + AppHelper.workflowActions.get("PHC Referred").getId() + "," + AppHelper.workflowActions.get("PHC Referred For Screening").getId()
                        + ") and (sh.ind_state <> 2 or sh.ind_state is NULL)" +
                        diseaseFilter +
                        " " + userFilter + " ) test on i.id=test.individual_id " +
                        "left join photograph pho on i.id=pho.individual_id " +
                        villageJoin +
                        " where (i.ind_state = 0 OR i.ind_state is NULL) " +
                        "AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                        villageFilter + betweenDate + GenderFilters.genderPositionClause(genderFilter) +
                        " GROUP BY i.id" +
                        filterByOffset;
            }else {
                String diseaseString = "" + AppHelper.workflowActions.get("PHC Referred").getId() + "," + AppHelper.workflowActions.get("PHC Referred For Screening").getId()
                        + "," + AppHelper.workflowActions.get("Secondary Referred").getId() + "," + AppHelper.workflowActions.get("DH Referred").getId() + "," + AppHelper.workflowActions.get("Tertiary Referred").getId();

                 sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) " +
                        "AS INT) AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i join " +
                        "(select sh.individual_id, " +
                        "date(COALESCE(sh.form_date, sh.created_time)) as dateCreated from screening_history sh" +
                        "  WHERE sh.screening_type_id <> '" +
                        String.valueOf(AppHelper.diseaseCodes.get("General")) + "' AND " +
                        " sh.workflow_action_id IN ("
                        + diseaseString + ") and " +
                        " (sh.ind_state <> 2 or sh.ind_state is NULL) " +
                        diseaseFilter +
                        " " + userFilter + " ) test on i.id=test.individual_id " +
                        "left join photograph pho on i.id=pho.individual_id " +
                        villageJoin +
                        " where (i.ind_state = 0 OR i.ind_state is NULL) " +
                        "AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                        villageFilter + betweenDate + GenderFilters.genderPositionClause(genderFilter) +
                        " GROUP BY i.id" +
                        filterByOffset;
            }

            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {

                do {
                    photograph photograph = new photograph();
                    individual i = new individual();
                    i.setId(cursor.getString(0));
                    i.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    i.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    i.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    i.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photograph.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photograph.setIndividual_id(i);
                    photographList.add(photograph);

                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            dialog.setTitle(dialogTitle);
        } else if (listType == 5) {
            // List 5: Secondary, DH or Tertiary Referred history rows, with the same exclusions as
            // list 4.
            String betweenDate;
            if(dateFilterEnabled && startDate != null && endDate != null && !dateChanged) {
                betweenDate = " and dateCreated between '"
                        + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
                dateChanged = false;
            }else{
                betweenDate = " ";
            }
            String sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) " +
                    "AS INT) AS age," +
                    "name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i " +
                    "join (select sh.individual_id," +
                    "date(COALESCE(sh.form_date, sh.created_time)) as dateCreated " +
                    "from screening_history sh  WHERE sh.screening_type_id <> '" +
                    String.valueOf(AppHelper.diseaseCodes.get("General")) + "' AND " +
                    " sh.workflow_action_id IN ("
                    + AppHelper.workflowActions.get("Secondary Referred").getId() + "," +
                    AppHelper.workflowActions.get("DH Referred").getId() + "," + AppHelper.workflowActions.get("Tertiary Referred").getId()
                    + ") and (sh.ind_state <> 2 or sh.ind_state is NULL) " +
                    diseaseFilter +
                    " " + userFilter + " ) test on i.id=test.individual_id " +
                    "left join photograph pho on i.id=pho.individual_id " +
                    villageJoin +
                    " where (i.ind_state = 0 OR i.ind_state is NULL) " +
                    "AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                    villageFilter + betweenDate + GenderFilters.genderPositionClause(genderFilter) +
                    " GROUP BY i.id" +
                    filterByOffset;

            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {

                do {
                    photograph photograph = new photograph();
                    individual i = new individual();
                    i.setId(cursor.getString(0));
                    i.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    i.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    i.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    i.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photograph.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photograph.setIndividual_id(i);
                    photographList.add(photograph);

                } while (cursor.moveToNext());

            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
            dialog.setTitle(dialogTitle);
        } else if (listType == 6) {
            // List 6: individuals with any history pair starting with one of the listed action
            // ids, for any disease unless diseaseFilter narrows the rows.
            String betweenDate;
            if(dateFilterEnabled && startDate != null && endDate != null && !dateChanged) {
                betweenDate = " AND date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time))" +
                        " between '" + formatDate(startDate) +
                        "' and '" + formatDate(endDate) + "' ";
                dateChanged = false;
            }else{
                betweenDate = "";
            }
            if (screeningTypeId > 0) {
                diseaseFilter = " AND sh.screening_type_id='" + screeningTypeId + "' ";
            }else{
                diseaseFilter = "";
            }
            String sql = "SELECT t1.id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', t1.date_of_birth) AS INT) AS age"
                    + "\n\t,t1.name"
                    + "\n\t,t1.marital_status"
                    + "\n\t,t1.gender_id"
                    + "\n\t,case when t1.type == 1 then t1.photo else NULL end as photo"
                    + "\n\t,CASE "
                    + "\n\t\tWHEN ("
                    + "\n\t\t\t\tallworkflows LIKE '%3106:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3210:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3211:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3212:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3214:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3215:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3244:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3257:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3258:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3259:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3260:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3261:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3293:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3304:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3404:%'"
                    + "\n\t\t\t\tOR allworkflows LIKE '%3504:%'"
                    + "\n\t\t\t\t)"
                    + "\n\t\t\tTHEN 1"
                    + "\n\t\tELSE 0"
                    + "\n\t\tEND AS under_treatment"
                    + "\nFROM ("
                    + "\n\tSELECT i.id"
                    + "\n\t\t,i.subcenter_id"
                    + "\n\t\t,i.gender_id"
                    + "\n\t\t,i.date_of_birth"
                    + "\n\t\t,i.name"
                    + "\n\t\t,i.marital_status"
                    + "\n\t\t,type"
                    + "\n\t\t,photo"
                    + "\n\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows"
                    + "\n\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time"
                    + "\n\tFROM individual i"
                    + "\n\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id"
                    + "\n\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + "\n" + diseaseFilter + betweenDate + villageFilter
                    + GenderFilters.genderPositionClause(genderFilter) + userFilter
                    + "\tGROUP BY i.id"
                    + "\n\t) t1"
                    + "\nWHERE under_treatment = 1" + filterByOffset;

            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {

                do {
                    photograph photograph = new photograph();
                    individual i = new individual();
                    i.setId(cursor.getString(0));
                    i.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    i.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    i.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    i.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photograph.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photograph.setIndividual_id(i);
                    photographList.add(photograph);

                } while (cursor.moveToNext());

            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
            dialog.setTitle(dialogTitle);
        } else if (listType == 7) {
            // List 7 partial: M or O with 1 to 2 of the three common flags, F with 1 to 4 of five.
            // A woman with the ht, dm and oral flags, 3 in all, is partial; with all five she is
            // not. No date range applies here.
            String filterGender = "";
            if (genderFilter > 0){
                filterGender = GenderFilters.genderPositionClause(genderFilter);
            }
            String qry = "SELECT id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age"
                    + "\n\t,name"
                    + "\n\t,marital_status"
                    + "\n\t,gender_id"
                    + "\n\t,case when type == 1 then photo else NULL end as photo"
                    + "\nFROM ("
                    + "\n\tSELECT id"
                    + "\n\t\t,date_of_birth"
                    + "\n\t\t,name"
                    + "\n\t\t,marital_status"
                    + "\n\t\t,gender_id"
                    + "\n\t\t,type"
                    + "\n\t\t,photo"
                    + "\n\t\t,("
                    + "\n\t\t\tCASE "
                    + "\n\t\t\t\tWHEN ("
                    + "\n\t\t\t\t\t\t("
                    + "\n\t\t\t\t\t\t\tgender_id = 'M'"
                    + "\n\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1"
                    + "\n\t\t\t\t\t\t\t\tAND 2"
                    + "\n\t\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\t\tOR ("
                    + "\n\t\t\t\t\t\t\tgender_id = 'F'"
                    + "\n\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) BETWEEN 1"
                    + "\n\t\t\t\t\t\t\t\tAND 4"
                    + "\n\t\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\t\tOR ("
                    + "\n\t\t\t\t\t\t\tgender_id = 'O'"
                    + "\n\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1"
                    + "\n\t\t\t\t\t\t\t\tAND 2"
                    + "\n\t\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND"
                    + "\n\t\t\t) AS 'Partial'"
                    + "\n\tFROM ("
                    + "\n\t\tSELECT t1.id"
                    + "\n\t\t\t,t1.subcenter_id"
                    + "\n\t\t\t,t1.gender_id"
                    + "\n\t\t\t,t1.date_of_birth"
                    + "\n\t\t\t,t1.name"
                    + "\n\t\t\t,t1.marital_status"
                    + "\n\t\t\t,t1.type"
                    + "\n\t\t\t,t1.photo"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:500%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_ht"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:600%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_dm"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:100%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_oral"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:200%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_breast"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN ("
                    + "\n\t\t\t\t\t\tallworkflows LIKE '%3102:300%'"
                    + "\n\t\t\t\t\t\tOR allworkflows LIKE '%3199:300%'"
                    + "\n\t\t\t\t\t\tOR allworkflows LIKE '%3201:300%'"
                    + "\n\t\t\t\t\t\tOR allworkflows LIKE '%3301:300%'"
                    + "\n\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_cervical"
                    + "\n\t\tFROM ("
                    + "\n\t\t\tSELECT i.id"
                    + "\n\t\t\t\t,i.subcenter_id"
                    + "\n\t\t\t\t,i.gender_id"
                    + "\n\t\t\t\t,i.date_of_birth"
                    + "\n\t\t\t\t,i.name"
                    + "\n\t\t\t\t,i.marital_status"
                    + "\n\t\t\t\t,type"
                    + "\n\t\t\t\t,photo"
                    + "\n\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows"
                    + "\n\t\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time"
                    + "\n\t\t\tFROM individual i"
                    + "\n\t\t\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\t\t\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id"
                    + "\n\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + "\n" + villageFilter + filterGender + userFilter
                    + "\t\t\tGROUP BY i.id"
                    + "\n\t\t\t) t1"
                    + "\n\t\t) t2"
                    + "\n\t)"
                    + "\nWHERE Partial = 1" + filterByOffset;

            Cursor cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {

                do {

                    ScreenedPhotograph photographObj = new ScreenedPhotograph();
                    individual indiv = new individual();
                    indiv.setId(cursor.getString(0));
                    indiv.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    indiv.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    indiv.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    indiv.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photographObj.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photographObj.setIndividual_id(indiv);

                    photographList.add(photographObj);

                } while (cursor.moveToNext());

            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else if (listType == 8) {
            // List 8 builds an IN filter from the ids of the chosen disease's map, or from
            // screenedIds for disease 0. Keys a and b give " AND i.id IN ('a','b') ", with the
            // trailing comma cut off by substring.
            HashMap<String, Integer> individualScreenedMap = new HashMap<>();
            String idFilter = " AND i.id IN (";

            switch (screeningTypeId) {

                case 500:
                    if (htPatients != null && htPatients.size() > 0) {
                        individualScreenedMap = htPatients;
                        Iterator it = individualScreenedMap.entrySet().iterator();
                        String str = "";
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry)it.next();
                            str += "\'" + pair.getKey() + "\',";
                        }
                        idFilter = " AND i.id IN (" + str.substring(0, str.length() - 1) + ") ";
                    }

                    break;
                case 600:
                    if (dbPatients != null && dbPatients.size() > 0) {
                        individualScreenedMap = dbPatients;
                        Iterator it = individualScreenedMap.entrySet().iterator();
                        String str = "";
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry)it.next();
                            str += "\'" + pair.getKey() + "\',";
                        }
                        idFilter = " AND i.id IN (" + str.substring(0, str.length() - 1) + ") ";
                    }

                    break;
                case 100:
                    if (oralPatients != null && oralPatients.size() > 0) {
                        individualScreenedMap = oralPatients;
                        Iterator it = individualScreenedMap.entrySet().iterator();
                        String str = "";
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry)it.next();
                            str += "\'" + pair.getKey() + "\',";
                        }
                        idFilter = " AND i.id IN (" + str.substring(0, str.length() - 1) + ") ";
                    }

                    break;
                case 200:
                    if (breastPatients != null && breastPatients.size() > 0) {
                        individualScreenedMap = breastPatients;
                        Iterator it = individualScreenedMap.entrySet().iterator();
                        String str = "";
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry)it.next();
                            str += "\'" + pair.getKey() + "\',";
                        }
                        idFilter = " AND i.id IN (" + str.substring(0, str.length() - 1) + ") ";
                    }

                    break;
                case 300:
                    if (cervicalPatients != null && cervicalPatients.size() > 0) {
                        individualScreenedMap = cervicalPatients;
                        Iterator it = individualScreenedMap.entrySet().iterator();
                        String str = "";
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry)it.next();
                            str += "\'" + pair.getKey() + "\',";
                        }
                        idFilter = " AND i.id IN (" + str.substring(0, str.length() - 1) + ") ";
                    }

                    break;
                case 0:

                    // Case 0 copies screenedIds to a list, quotes all but the last id with a
                    // trailing comma, then adds the last one without a comma.
                    ArrayList<String> keys = new ArrayList<>(screenedIds);
                    if (keys.size() > 0) {
                        String str = "";

                        for (int i = 0; i < keys.size() - 1; i++) {
                            str += "\'" + keys.get(i) + "\',";
                        }

                        str += "'" + keys.get(keys.size() - 1) + "'";
                        idFilter = " AND i.id IN (" + str + ") ";
                    }

                    break;
                default:
                    break;
            }

            // Individuals of the subcenter that match the id filter, one row each.
            String sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT)" +
                    " AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i " +
                    "left join photograph pho on i.id=pho.individual_id " +
                    villageJoin +
                    " where (i.ind_state = 0 OR i.ind_state is NULL) " +
                    "AND i.subcenter_id = " + AppHelper.getSubcenter().getId() + " " +
                    idFilter +
                    " GROUP BY i.id" +
                    filterByOffset;

            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    photograph photograph = new photograph();
                    individual i = new individual();
                    i.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                    i.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    i.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    i.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    i.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    // For a disease list, times screened is the map value for that id, carried in
                    // email_id for the adapter.
                    if (screeningTypeId > 0) {
                        i.setAdditional_details("No. Of Times Screened");
                        i.setEmail_id(String.valueOf(individualScreenedMap.get(i.getId())));
                    }
                    photograph.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));
                    photograph.setIndividual_id(i);
                    photographList.add(photograph);

                } while (cursor.moveToNext());

            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }else if(listType == 9){
            // List 9: completed follow-ups of type 'M', filtered by the follow-up's txn_user_id.
            // The chosen range applies only to section drill-downs; otherwise the last 90 days are
            // used.
            String followUpUserFilter = "";
            if (userSpinner.getSelectedItemPosition() == 1) {
                followUpUserFilter += " AND fol.txn_user_id='" + currentUserId + "'";
            } else if (userSpinner.getSelectedItemPosition() == 2) {
                followUpUserFilter += " AND fol.txn_user_id <>'" + currentUserId + "'";
            }
            String filterGender = "";
            if (genderFilter > 0){
                filterGender = GenderFilters.genderPositionClause(genderFilter);
            }
            String betweenDate = "";
            if(dateFilterEnabled && startDate != null && endDate != null && !dateChanged) {
                 betweenDate += "AND date( fol.completed_date ) between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
                dateChanged = false;
            }else {
                // Without a chosen range, the last 90 days are listed
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Calendar endCal = Calendar.getInstance(Locale.ENGLISH);
                String endDate = dateFormat.format(endCal.getTime());
                endCal.add(Calendar.DATE, -90);
                String startDate = dateFormat.format(endCal.getTime());
                betweenDate = "AND date( fol.completed_date ) between '" + startDate + "' and '" + endDate + "' ";
            }
            // Only 500 and 600 narrow by disease; any other code lists follow-ups of every
            // disease.
            String diseaseFilterFollowUp = "";
            switch (screeningTypeId){
                case 500:
                    diseaseFilterFollowUp += "and fol.disease_type_id = 500";
                    break;
                case 600:
                    diseaseFilterFollowUp += "and fol.disease_type_id = 600";
                    break;
            }
            // The outer WHERE keeps completed rows and GROUP BY id gives one row per individual.
            // The LIMIT is written inline with the same offset rule as the other lists.
            String qry = "SELECT id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age"
                    + "\n\t,name"
                    + "\n\t,marital_status"
                    + "\n\t,gender_id"
                    + "\n\t,case when type == 1 then photo else NULL end as photo"
                    + "\n\t,disease_id"
                    + "\nFROM ("
                    + "\n\tSELECT id"
                    + "\n\t\t,date_of_birth"
                    + "\n\t\t,name"
                    + "\n\t\t,marital_status"
                    + "\n\t\t,gender_id"
                    + "\n\t\t,type \t\t,photo"
                    + "\n\t\t,disease_id,"
                    + "\n\t\tCASE "
                    + "\n\t\tWHEN ( followup_completed = 1 ) THEN 1 "
                    + "\n\t\tELSE 0 "
                    + "\n\t\tEND AS followup_completed"
                    + "\n\tFROM ("
                    + "\n\t\tSELECT t1.id"
                    + "\n\t\t\t,t1.subcenter_id"
                    + "\n\t\t\t,t1.gender_id"
                    + "\n\t\t\t,t1.date_of_birth"
                    + "\n\t\t\t,t1.name"
                    + "\n\t\t\t,t1.marital_status"
                    + "\n\t\t\t,t1.type\t\t\t,t1.photo"
                    + "\n\t\t\t,t1.disease_id"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\tWHEN ( follow_up_completed = 1 ) THEN 1 "
                    + "\n\t\t\tELSE 0 "
                    + "\n\t\t\tEND AS followup_completed"
                    + "\n\t\tFROM ("
                    + "\n\t\t\tSELECT i.id"
                    + "\n\t\t\t\t,i.subcenter_id"
                    + "\n\t\t\t\t,i.gender_id"
                    + "\n\t\t\t\t,i.date_of_birth"
                    + "\n\t\t\t\t,i.name"
                    + "\n\t\t\t\t,i.marital_status"
                    + "\n\t\t\t\t,p.type"
                    + "\n\t\t\t\t,photo"
                    + "\n\t\t\t\t,sh.created_time AS created_time"
                    + "\n\t\t\t\t,fol.completed as follow_up_completed"
                    + "\n\t\t\t\t,fol.type as follow_up_type"
                    + "\n\t\t\t\t,sh.screening_type_id as disease_id"
                    + "\n\t\t\tFROM individual i"
                    + "\n\t\t\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\t\t\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id"
                    + "\n\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\t\t\tLEFT JOIN follow_up fol ON fol.individual_id = i.id"
                    + "\n\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + "\n" + villageFilter + filterGender + followUpUserFilter + betweenDate + diseaseFilterFollowUp
                    + "\t\t\t) t1 WHERE follow_up_type = \'M\'"
                    + "\n\t\t) t2"
                    + "\n\t)"
                    + "\nWHERE followup_completed = 1 "
                    + "\n\t\t\tGROUP BY id"
                    + "\n LIMIT"
                    + "\n10 OFFSET "
                    + (10L * pageIndex);

            Cursor cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {

                do {
                    photograph photographObj = new ScreenedPhotograph();
                    individual indiv = new individual();
                    indiv.setId(cursor.getString(0));
                    indiv.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    indiv.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    indiv.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    indiv.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photographObj.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photographObj.setIndividual_id(indiv);

                    photographList.add(photographObj);

                } while (cursor.moveToNext());

            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

        } else {
            String filterGender = "";
            if (genderFilter > 0){
                filterGender = GenderFilters.genderPositionClause(genderFilter);
            }
            String qry = "SELECT id"
                    + "\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age"
                    + "\n\t,name"
                    + "\n\t,marital_status"
                    + "\n\t,gender_id"
                    + "\n\t,case when type == 1 then photo else NULL end as photo"
                    + "\nFROM ("
                    + "\n\tSELECT id"
                    + "\n\t\t,date_of_birth"
                    + "\n\t\t,name"
                    + "\n\t\t,marital_status"
                    + "\n\t\t,gender_id"
                    + "\n\t\t,type"
                    + "\n\t\t,photo"
                    + "\n\t\t,("
                    + "\n\t\t\tCASE "
                    + "\n\t\t\t\tWHEN ("
                    + "\n\t\t\t\t\t\t("
                    + "\n\t\t\t\t\t\t\tgender_id = 'M'"
                    + "\n\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) = 3"
                    + "\n\t\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\t\tOR ("
                    + "\n\t\t\t\t\t\t\tgender_id = 'F'"
                    + "\n\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) = 5"
                    + "\n\t\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\t\tOR ("
                    + "\n\t\t\t\t\t\t\tgender_id = 'O'"
                    + "\n\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) >= 3"
                    + "\n\t\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND"
                    + "\n\t\t\t) AS 'Fully'"
                    + "\n\tFROM ("
                    + "\n\t\tSELECT t1.id"
                    + "\n\t\t\t,t1.subcenter_id"
                    + "\n\t\t\t,t1.gender_id"
                    + "\n\t\t\t,t1.date_of_birth"
                    + "\n\t\t\t,t1.name"
                    + "\n\t\t\t,t1.marital_status"
                    + "\n\t\t\t,t1.type"
                    + "\n\t\t\t,t1.photo"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:500%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_ht"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:600%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_dm"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:100%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_oral"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN (allworkflows LIKE '%3102:200%')"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_breast"
                    + "\n\t\t\t,CASE "
                    + "\n\t\t\t\tWHEN ("
                    + "\n\t\t\t\t\t\tallworkflows LIKE '%3102:300%'"
                    + "\n\t\t\t\t\t\tOR allworkflows LIKE '%3199:300%'"
                    + "\n\t\t\t\t\t\tOR allworkflows LIKE '%3201:300%'"
                    + "\n\t\t\t\t\t\tOR allworkflows LIKE '%3301:300%'"
                    + "\n\t\t\t\t\t\t)"
                    + "\n\t\t\t\t\tTHEN 1"
                    + "\n\t\t\t\tELSE 0"
                    + "\n\t\t\t\tEND AS anm_screened_cervical"
                    + "\n\t\tFROM ("
                    + "\n\t\t\tSELECT i.id"
                    + "\n\t\t\t\t,i.subcenter_id"
                    + "\n\t\t\t\t,i.gender_id"
                    + "\n\t\t\t\t,i.date_of_birth"
                    + "\n\t\t\t\t,i.name"
                    + "\n\t\t\t\t,i.marital_status"
                    + "\n\t\t\t\t,type"
                    + "\n\t\t\t\t,photo"
                    + "\n\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows"
                    + "\n\t\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time"
                    + "\n\t\t\tFROM individual i"
                    + "\n\t\t\tINNER JOIN family f ON f.id = i.family_id"
                    + "\n\t\t\tINNER JOIN village vil ON vil.id = f.village_id"
                    + "\n\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id"
                    + "\n\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id"
                    + "\n\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id"
                    + "\n\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)"
                    + "\n\t\t\tAND i.subcenter_id = " + AppHelper.getSubcenter().getId() + "\n" + villageFilter + filterGender + userFilter
                    + "\t\t\tGROUP BY i.id"
                    + "\n\t\t\t) t1"
                    + "\n\t\t) t2"
                    + "\n\t)"
                    + "\nWHERE Fully = 1" + filterByOffset;

            Cursor cursor = db.rawQuery(qry, null);

            if (cursor.moveToFirst()) {

                do {

                    photograph photographObj = new ScreenedPhotograph();
                    individual indiv = new individual();
                    indiv.setId(cursor.getString(0));
                    indiv.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    indiv.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    indiv.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    indiv.setMarital_status(cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    photographObj.setPhoto(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")));

                    photographObj.setIndividual_id(indiv);

                    photographList.add(photographObj);

                } while (cursor.moveToNext());

            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

        }

        // The list is empty when no row matches; loadPage stores it in patients either way.
        return photographList;
    }
}
