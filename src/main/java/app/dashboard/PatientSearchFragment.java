/*
 * Lists patients with open follow-ups from the SQLCipher database, filtered by name, village,
 * disease and gender, and shows them ten rows per page. onCreateView restores saved spinner
 * positions from the arguments, and initViews wires the views and starts a LoadPatientsTask. Every
 * tab tap or search resets the page to 0 and starts a new task. On a worker thread the task fills
 * loadedList through loadGeneralFollowUps and/or loadScreeningList, chosen by the tab index.
 * onPostExecute then publishes the counters, the header colour, the rows and the page count, and
 * updatePage and buildRows draw the current page. The filter fields, counters and page fields are
 * shared between the UI thread and the task.
 */
package app.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.log.ResponseError;
import app.dialog.GenderFilters;
import app.util.AppHelper;
import app.util.FollowUpConstants;
import app.util.FontUtils;
import app.util.ListSorter;
import app.util.PatientOpener;
import app.util.SessionUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.photograph;

import query.ReportQueryBuilder;

/**
 * Fragment whose fields carry the filter, tab and paging state between the click handlers, the
 * background loaders and the row builder.
 */
public class PatientSearchFragment extends Fragment {

    /**
     * Taken from the MainActivity singleton when the fragment is constructed, so the activity's
     * database helper must already exist. The loaders run their raw SQL against this handle.
     */
    private SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();

    //Search
    private EditText searchName;
    private Spinner villageSpinner;
    private Spinner diseaseSpinner;
    private Spinner genderSpinner;
    /**
     * Gender filter index read by both loaders: 0 adds no clause, and 1, 2 and 3 add gender_id
     * 'M', 'F' and 'O'. Changing it does not reload by itself; the next search or tab tap picks it
     * up.
     */
    private int genderPosition = 0;
    private Spinner frequencySpinner;
    private ImageButton search;
    private ImageButton home;
    private ScrollView resultScroll;
    private TableLayout result;
    private TableLayout resultHeader;

    /**
     * Rows currently on screen. onPostExecute replaces the whole list with the task's rows, and
     * updatePage sorts it and slices out the current page.
     */
    private ArrayList<HashMap<String, String>> patientList = new ArrayList<HashMap<String, String>>();

    // Filled by the load running in the background and handed to patientList when it finishes.
    private ArrayList<HashMap<String, String>> loadedList = new ArrayList<HashMap<String, String>>();

    /**
     * Colour resource id for the header row. Each tab listener sets it, and onPostExecute applies
     * it through buildHeaderRow.
     */
    int headerColor = R.color.nav_bar_color;
    /**
     * Tab index passed to LoadPatientsTask. doInBackground handles 0 to 3, so index 4 matches no
     * case and leaves the list empty.
     */
    int selectedTab = 0;
    /**
     * Sum of the four counters, recomputed in onPostExecute and shown on the "all" tab.
     */
    private int totalCount = 0;
    /**
     * Set to 0 by resetPriorityCount on tabs 0 and 1 and shown on the priority tab.
     */
    private int priorityCount = 0;
    /**
     * Number of rows the last loadGeneralFollowUps run added. Other tabs leave this value
     * unchanged.
     */
    private int generalCount = 0;
    /**
     * Number of rows the last loadScreeningList run added. Other tabs leave this value unchanged.
     */
    private int screeningCount = 0;
    /**
     * Shown on the profile tab and included in totalCount.
     */
    private int profileCount = 0;

    /**
     * Number of ten-row pages, rounded up: 23 rows give 3 pages, 20 rows give 2 and 0 rows give 0.
     */
    private int pageCount = 0;
    /**
     * Zero-based page index. The tab and search handlers reset it to 0, and the back and next
     * handlers move it by one within the range 0 to pageCount - 1.
     */
    private int currentPage = 0;
    /**
     * Size of patientList after the last load; it drives the "x - y Of n" label.
     */
    private int totalItems = 0;

    /**
     * Created in onPreExecute and dismissed in onPostExecute of each LoadPatientsTask.
     */
    private ProgressDialog progressDialog;

    /**
     * Application context, assigned only after initViews has already started the first load.
     */
    private Context context;

    /**
     * Set by initViews. onCreateView declares a local with the same name and passes it in.
     */
    View rootView;

    /**
     * Queried once per displayed row in buildRows to find that patient's photograph.
     */
    private RuntimeExceptionDao<photograph, Integer> photographDao;

    /**
     * Backed by the workplan_gender array; its positions are the genderPosition codes.
     */
    private ArrayAdapter<CharSequence> genderAdapter;
    /**
     * Backed by the village names with "All" prepended; the loaders compare the selected text
     * against "All".
     */
    private ArrayAdapter<CharSequence> villageAdapter;
    /**
     * Backed by report_disease_list, whose positions also index report_disease_list_key in the
     * loaders, so the two arrays must stay aligned.
     */
    private ArrayAdapter<CharSequence> diseaseAdapter;
    /**
     * Backed by freq_array. Positions 0 and 1 navigate away, and any other position stays on this
     * screen.
     */
    private ArrayAdapter<CharSequence> frequencyAdapter;

    private LinearLayout allLayout;
    private LinearLayout priorityLayout;
    private LinearLayout generalLayout;
    private LinearLayout screeningLayout;
    private LinearLayout completedLayout;

    /**
     * Counter label of the "all" tab, showing totalCount.
     */
    private TextView allCount;
    private TextView priorityCount1;
    private TextView generalCount1;
    private TextView screeningCount1;
    private TextView profileCount1;

    private TextView back;
    private TextView next;
    /**
     * Shows the "first - last Of total" range written by updatePage.
     */
    private TextView resultInfo;

    /**
     * Hidden until the first updatePage makes it visible.
     */
    private RelativeLayout nextPageLayout;

    /**
     * Position restored from the "genderPos" argument; it stays 0 when the key is absent.
     */
    private int savedGenderPosition = 0;
    /**
     * Position restored from the "diseasePos" argument; it stays 0 when the key is absent.
     */
    private int savedDiseasePosition = 0;
    /**
     * Position restored from the "villagePos" argument; it stays 0 when the key is absent.
     */
    private int savedVillagePosition = 0;
    /**
     * Arguments bundle, kept only while the saved positions are read.
     */
    private Bundle b = null;

    /**
     * Reads the saved positions before initViews because initViews applies them to the spinners
     * and starts the first load with them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.report, container, false);
        // Drops rows left from an earlier view of this same fragment instance before the new load
        // replaces them.
        patientList.clear();

        if (getArguments() != null) {
            b = getArguments();

            // The frequency spinner listener writes these keys only for non-zero positions, so a
            // missing key means position 0.
            if (b.containsKey("genderPos")) {
                savedGenderPosition = b.getInt("genderPos");
            }

            if (b.containsKey("diseasePos")) {
                savedDiseasePosition = b.getInt("diseasePos");
            }

            if (b.containsKey("villagePos")) {
                savedVillagePosition = b.getInt("villagePos");
            }
        }

        initViews(rootView);

        context = getActivity().getApplicationContext();

        return rootView;
    }

    /**
     * Finds the views, fills the spinners and attaches the listeners. It ends by starting a
     * LoadPatientsTask for selectedTab, so every view the task touches must be assigned before
     * that last line.
     */
    private void initViews(View rootView) {

        this.rootView = rootView;

        // Fetched before the first task is started because buildRows uses it for every row.
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();

        searchName = (EditText) rootView.findViewById(R.id.search_Name);
        villageSpinner = (Spinner) rootView.findViewById(R.id.search_village);

        // Village names from AppHelper. Below, "All" is put in front and any "--Select--" entry is
        // removed.
        String[] allList = AppHelper.getVillageNames(false);

        String[] allLi = new String[allList.length + 1];
        allLi[0] = "All";
        int i = 1;
        for (String s: allList) {
            allLi[i] = s;
            i++;
        }

        List<String> list = new ArrayList<String>(Arrays.asList(allLi));
        // List.remove(Object) drops only the first matching entry. For example, ["All",
        // "--Select--", "A", "B"] becomes ["All", "A", "B"], so "All" stays at position 0.
        list.remove("--Select--");
        allLi = list.toArray(new String[0]);

        villageAdapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_textview, allLi);
        villageSpinner.setAdapter(villageAdapter);
        // A saved index is applied to the list as rebuilt here, so it refers to the same village
        // only if the list has the same order as when the index was saved.
        villageSpinner.setSelection(savedVillagePosition);

        TextView T_disease = (TextView) rootView.findViewById(R.id.search_disease_label);
        diseaseSpinner = (Spinner) rootView.findViewById(R.id.search_disease);

        diseaseAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.report_disease_list, R.layout.spinner_textview);

        diseaseSpinner.setAdapter(diseaseAdapter);
        diseaseSpinner.setSelection(savedDiseasePosition);

        genderSpinner = (Spinner) rootView.findViewById(R.id.cancer_db_gender_change);
        genderAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.workplan_gender, R.layout.spinner_textview);
        genderSpinner.setAdapter(genderAdapter);

        // Only positions 1 to 3 are restored. genderPosition is set directly so that the load
        // started at the end of this method already uses it, without waiting for the listener.
        if (savedGenderPosition > 0 && savedGenderPosition < 4) {
            genderPosition = savedGenderPosition;
            genderSpinner.setSelection(savedGenderPosition);
        }

        // Keeps genderPosition in step with the spinner; nothing is reloaded until a search or tab
        // tap.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                genderPosition = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        frequencySpinner = (Spinner) rootView.findViewById(R.id.spinner_task_frequency);

        frequencyAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.freq_array, R.layout.spinner_textview);

        frequencySpinner.setAdapter(frequencyAdapter);
        // The default selection is set before the listener is attached. The first callback a
        // Spinner delivers is then for position 2, which matches neither navigation branch.
        frequencySpinner.setSelection(2);
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Carries the current filter positions to the next screen under the same keys that
                // onCreateView reads back; zero positions are left out.
                Bundle b = new Bundle();

                if (villageSpinner.getSelectedItemPosition() != 0) {
                    b.putInt("villagePos", villageSpinner.getSelectedItemPosition());
                }

                if (diseaseSpinner.getSelectedItemPosition() != 0) {
                    b.putInt("diseasePos", diseaseSpinner.getSelectedItemPosition());
                }

                if (genderSpinner.getSelectedItemPosition() != 0) {
                    b.putInt("genderPos", genderSpinner.getSelectedItemPosition());
                }

                // Positions 0 and 1 each open another screen through navigateTo, passing along the
                // filter bundle.
                if (i == 0) {
                    MainActivity.getInstance2().navigateTo(8, b);
                }

                if (i == 1) {
                    MainActivity.getInstance2().navigateTo(7, b);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        search = (ImageButton) rootView.findViewById(R.id.search_search);
        // Search re-runs the load for the current tab with whatever the filters hold now.
        search.setOnClickListener(v -> onSearchClick(v));

        home = (ImageButton) rootView.findViewById(R.id.screen_home);
        home.setOnClickListener(v -> onHomeClick(v));

        result = (TableLayout) rootView.findViewById(R.id.search_patient_resultSet);
        resultHeader = (TableLayout) rootView.findViewById(R.id.search_patient_resultSet_header);

        resultScroll = (ScrollView) rootView.findViewById(R.id.patient_Scroll);

        nextPageLayout = (RelativeLayout) rootView.findViewById(R.id.individual_search_nextPage_viewgroup);
        nextPageLayout.setVisibility(View.GONE);

        back = (TextView) rootView.findViewById(R.id.search_result_back);
        next = (TextView) rootView.findViewById(R.id.search_result_next);

        back.setText(MainActivity.getInstance2().getResources().getString(R.string.back));
        next.setText(MainActivity.getInstance2().getResources().getString(R.string.next));

        back.setOnClickListener(v -> onBackClick(v));
        next.setOnClickListener(v -> onNextClick(v));

        resultInfo = (TextView) rootView.findViewById(R.id.search_result_info);

        currentPage = 0;

        allCount = (TextView) rootView.findViewById(R.id.all_count);
        priorityCount1 = (TextView) rootView.findViewById(R.id.priority_count);
        generalCount1 = (TextView) rootView.findViewById(R.id.general_count);

        screeningCount1 = (TextView) rootView.findViewById(R.id.screen_count);
        profileCount1 = (TextView) rootView.findViewById(R.id.profile_count);

        allLayout = (LinearLayout) rootView.findViewById(R.id.list_all_layout);

        // Each tab listener follows the same steps: set the header colour and tab index, reset to
        // page 0, empty patientList, then start a new load for that tab.
        allLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                headerColor = R.color.nav_bar_color;
                selectedTab = 0;
                currentPage = 0;
                patientList = new ArrayList<>();
                new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
            }
        });

        priorityLayout = (LinearLayout) rootView.findViewById(R.id.list_priority_layout);

        priorityLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                headerColor = R.color.oral_yellow;
                selectedTab = 1;
                patientList = new ArrayList<>();
                currentPage = 0;
                new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
            }
        });

        generalLayout = (LinearLayout) rootView.findViewById(R.id.list_general_layout);

        generalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                headerColor = R.color.blue_light;
                selectedTab = 2;
                patientList = new ArrayList<>();
                currentPage = 0;
                new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
            }
        });

        screeningLayout = (LinearLayout) rootView.findViewById(R.id.list_screen_layout);

        screeningLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                headerColor = R.color.vision_green;
                selectedTab = 3;
                patientList = new ArrayList<>();
                currentPage = 0;
                new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
            }
        });

        completedLayout = (LinearLayout) rootView.findViewById(R.id.list_complete_layout);

        completedLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                headerColor = R.color.aplpha_blue;
                selectedTab = 4;
                patientList = new ArrayList<>();
                currentPage = 0;
                new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
            }
        });

        // First load, run with the default tab 0 and the restored filter positions.
        new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
    }

    /**
     * Replaces each null string with "" before calling PatientOpener. type and w_id are passed
     * through unchanged; w_id is -1 when the row had no workflow id.
     */
    private static void openPatientDetails(String ind_id, String disease, String uKey, String group, String acPoint, int type, int w_id, View view) {

        PatientOpener.open(ind_id, disease != null ? disease : "", uKey != null ? uKey : "", group != null ? group : "", acPoint != null ? acPoint : "", type, w_id);
    }

    /**
     * Keeps the selected tab and header colour, and resets only the page and the list before
     * reloading.
     */
    private void onSearchClick(View view) {

        patientList = new ArrayList<>();
        currentPage = 0;
        new PatientSearchFragment.LoadPatientsTask().execute(selectedTab);
    }

    /**
     * Pre-decrements the page. For example, on page 0 the index becomes -1, is put back to 0 and a
     * toast is shown instead of redrawing.
     */
    private void onBackClick(View view) {

        if (--currentPage < 0) {

            currentPage = 0;

            Toast.makeText(getActivity(),
                    MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_back_results),
                    Toast.LENGTH_SHORT).show();

        } else {

            updatePage();
        }
    }

    /**
     * Pre-increments the page. For example, with pageCount 3 and currentPage 2 the index becomes
     * 3, which is at least pageCount, so it goes back to 2 and a toast is shown.
     */
    private void onNextClick(View view) {

        if (++currentPage >= pageCount) {

            currentPage = pageCount - 1;

            Toast.makeText(getActivity(),
                    MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_next_results),
                    Toast.LENGTH_SHORT).show();

        } else {

            updatePage();
        }
    }

    /**
     * Writes the range label and sets the back and next visibility for currentPage, then redraws
     * that page's rows.
     */
    private void updatePage() {

        // One-based index of the last row on this page, capped at totalItems. For example, page
        // index 2 with 23 rows gives 30, capped to 23, and the label reads "21 - 23 Of 23".
        long a = (currentPage + 1) * 10L;

        if (a > totalItems) {

            a = totalItems;
        }

        if (pageCount > 1) {

            resultInfo.setText((currentPage * 10) + 1 +
                    " - " +
                    a +
                    " Of " +
                    totalItems);

            nextPageLayout.setVisibility(View.VISIBLE);

        } else {

            // With at most one page the label covers everything, such as "1 - 7 Of 7", or "0 - 0
            // Of 0" when empty, and both buttons are hidden.
            resultInfo.setText((totalItems > 0 ? "1" : "0") +
                            " - " +
                            totalItems +
                            " Of " +
                            totalItems);

            nextPageLayout.setVisibility(View.VISIBLE);
            back.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }

        // With several pages, page 0 hides back, the last page hides next and pages in between
        // show both.
        if (currentPage < 1 && pageCount > 1) {

            back.setVisibility(View.GONE);
            next.setVisibility(View.VISIBLE);

        } else if (currentPage >= pageCount - 1 && pageCount > 1) {

            back.setVisibility(View.VISIBLE);
            next.setVisibility(View.GONE);

        } else if (pageCount > 1) {

            back.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        }

        // The full list is sorted with ListSorter.sortByDate on every redraw, and the page is
        // sliced from the sorted order.
        buildRows(ListSorter.sortByDate(patientList), currentPage);
    }

    /**
     * Clears the table and adds one row per entry in the requested ten-row slice. For example,
     * page 2 of 23 entries takes indices 20 to 22.
     */
    private void buildRows(List<HashMap<String, String>> res, int page) {

        result.removeAllViews();

        List<HashMap<String, String>> buildResult = new ArrayList<>();

        // Rows of the requested page, 10 per page
        long a = (page + 1) * 10;

        for (int i = page * 10; i < res.size() && i < a; i++) {

            buildResult.add(res.get(i));
        }

        for (int i = 0; i < buildResult.size(); i++) {

            TableRow tableRow = new TableRow(MainActivity.getInstance2());
            // Every row gets a fixed height of 90 and 10 px side and bottom margins.
            TableLayout.LayoutParams tableRowlp = new TableLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 90, 10);
            tableRowlp.setMargins(10, 0, 10, 10);
            tableRow.setLayoutParams(tableRowlp);

            String ind_id = buildResult.get(i).get("cphm_id");
            String uKey = buildResult.get(i).get("UKEY");
            String name = buildResult.get(i).get("NAME");
            String village = buildResult.get(i).get("VILLAGE");
            String age = buildResult.get(i).get("AGE");
            String action_date = buildResult.get(i).get("DATE");

            String disease = buildResult.get(i).get("DISEASE");

            // DISEASE must be non-null. An empty value is shown as "-", and anything else must
            // parse as an integer code, which is mapped back to its key through
            // AppHelper.diseaseCodes.
            if (disease.isEmpty()) {

                disease = "-";

            } else {

                disease = AppHelper.getKeyForValue(AppHelper.diseaseCodes, Integer.parseInt(buildResult.get(i).get("DISEASE")));
            }

            String group = buildResult.get(i).get("GROUP");
            String acPoint = buildResult.get(i).get("ACTION");
            // Every loader sets TYPE to a numeric string, so the parse here relies on each map
            // having it.
            int type = Integer.parseInt(buildResult.get(i).get("TYPE"));

            String w_id = buildResult.get(i).get("WORK_FLOW_ID");
            // Only the CP query in loadScreeningList sets WORK_FLOW_ID; for all other rows it is
            // absent and w_ID becomes -1.
            int w_ID = (w_id != null && !w_id.isEmpty()) ? Integer.parseInt(w_id) : -1;

            TextView imageText;

            ImageView a_photo = new ImageView(MainActivity.getInstance2());

            TableRow.LayoutParams all_lp_photo = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
            a_photo.setLayoutParams(all_lp_photo);
            List<photograph> photographObj = null;

            try {
                // Looks up the individual's type-1 photographs whose ind_state is null or not 2. A
                // SQLException is rethrown unchecked, which stops building the remaining rows.
                photographObj = photographDao.queryBuilder().where().eq("individual_id", ind_id).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            // Uses the first matching photograph only when its byte array holds more than one
            // byte.
            if (photographObj != null && !photographObj.isEmpty()
                    && photographObj.get(0).getPhoto() != null && photographObj.get(0).getPhoto().length > 1) {
                Bitmap bmp;
                bmp = BitmapFactory.decodeByteArray(photographObj.get(0).getPhoto(), 0, photographObj.get(0).getPhoto().length);
                a_photo.setImageBitmap(bmp);
                tableRow.addView(a_photo, 80, 90);

            } else {

                // Without a usable photo, the placeholder drawable is used. It must be a
                // BitmapDrawable for the cast, and it is compressed to JPEG at quality 100 and
                // decoded again into a new bitmap.
                Bitmap bmp = ((BitmapDrawable) (MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new))).getBitmap();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);

                byte[] bytea = out.toByteArray();

                bmp = BitmapFactory.decodeByteArray(bytea, 0, bytea.length);

                ImageView bb_photo = new ImageView(MainActivity.getInstance2());
                bb_photo.setImageBitmap(bmp);

                tableRow.addView(bb_photo, 80, 90);
            }

            // Details column: the name in bold italic on top, and below it age, gender and marital
            // status separated by 1 px grey dividers.
            LinearLayout details = new LinearLayout(MainActivity.getInstance2());
            TableRow.LayoutParams details_lp = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 3.0);
            details_lp.setMargins(0, 0, 0, 0);

            details.setOrientation(LinearLayout.VERTICAL);
            details.setLayoutParams(details_lp);
            details.setPadding(10, 0, 5, 0);
            details.setGravity(Gravity.CENTER_VERTICAL);

            imageText = new TextView(MainActivity.getInstance2());
            imageText.setGravity(Gravity.LEFT);
            imageText.setTextSize(15);
            imageText.setText(name);
            imageText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
            imageText.setTextColor(Color.parseColor("#002984"));

            details.addView(imageText);

            LinearLayout pre_char = new LinearLayout(MainActivity.getInstance2());

            pre_char.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams pr_char = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pr_char.setMargins(0, 10, 0, 0);
            pre_char.setLayoutParams(pr_char);

            TextView disease_age = new TextView(MainActivity.getInstance2());
            disease_age.setTextSize(15);
            disease_age.setTextColor(Color.BLACK);
            disease_age.setText(age);
            pre_char.addView(disease_age);

            View a_v = new View(MainActivity.getInstance2());
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(1, 30);
            vp.setMargins(2, 0, 2, 0);
            a_v.setLayoutParams(vp);
            a_v.setBackgroundColor(Color.parseColor("#8a8a85"));
            pre_char.addView(a_v);

            TextView gender = new TextView(MainActivity.getInstance2());
            gender.setTextSize(15);
            gender.setTextColor(Color.BLACK);

            if (buildResult.get(i).get("GENDER") != null) {
                // Gender and marital status codes are turned into labels by
                // AppHelper.getLabelForCode, with true for gender and false for marital status; a
                // null code leaves the text empty.
                gender.setText(AppHelper.getLabelForCode(buildResult.get(i).get("GENDER"), true));
            }

            pre_char.addView(gender);

            View a_v1 = new View(MainActivity.getInstance2());
            // The same LayoutParams object is shared by both dividers.
            a_v1.setLayoutParams(vp);
            a_v1.setBackgroundColor(Color.parseColor("#8a8a85"));
            pre_char.addView(a_v1);

            TextView m_status = new TextView(MainActivity.getInstance2());
            m_status.setTextSize(15);
            m_status.setTextColor(Color.BLACK);

            if (buildResult.get(i).get("MSTATUS") != null) {
                m_status.setText(AppHelper.getLabelForCode(buildResult.get(i).get("MSTATUS"), false));
            }

            pre_char.addView(m_status);

            details.addView(pre_char);

            tableRow.addView(details);

            // The view names do not match their content: name1 shows the village, age1 the disease
            // label, due_date the group and disease1 the formatted date, in the column order of
            // the header.
            TextView name1 = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams all_lp = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 3.0);
            name1.setLayoutParams(all_lp);
            name1.setPadding(15, 0, 5, 0);
            name1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            name1.setTextSize(15);
            name1.setText(village);
            name1.setTextColor(Color.BLACK);

            tableRow.addView(name1);

            TextView age1 = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams all_lp_age = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 3.0);
            age1.setLayoutParams(all_lp_age);
            age1.setPadding(5, 0, 5, 0);
            age1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            age1.setTextSize(15);
            age1.setTextColor(Color.BLACK);
            age1.setText(disease);

            tableRow.addView(age1);

            TextView due_date = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams all_lp_due_date = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 3.0);
            due_date.setLayoutParams(all_lp_due_date);
            due_date.setPadding(5, 0, 5, 0);
            due_date.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            due_date.setTextSize(15);
            due_date.setText(group);
            due_date.setTextColor(Color.BLACK);

            tableRow.addView(due_date);

            TextView disease1 = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams all_lp_disease = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            all_lp_disease.setMargins(5, 0, 0, 0);
            disease1.setLayoutParams(all_lp_disease);
            disease1.setPadding(5, 0, 5, 0);
            disease1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            disease1.setTextSize(15);
            disease1.setTextColor(Color.BLACK);

            // The loaders' own queries return dueDate as dd-MM-yyyy. Only rows whose group is
            // "First Screening" or whose action is "Rescreening" are parsed as yyyy-MM-dd. The
            // output is always dd-MM-yyyy; on a ParseException a ResponseError is built and the
            // cell stays empty.
            if (action_date != null) {

                SimpleDateFormat originalFormat;
                SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                Date date;

                if (group.equalsIgnoreCase("First Screening") || acPoint.equalsIgnoreCase("Rescreening")) {

                    originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                } else {

                    originalFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                }

                try {
                    date = originalFormat.parse(action_date);
                    disease1.setText(targetFormat.format(date));
                } catch (ParseException e) {
                    new ResponseError("Date Parse Exception", e);
                }
            }

            tableRow.addView(disease1);

            // Only the name text opens the patient; the rest of the row is not clickable.
            imageText.setClickable(true);

            // A lambda can capture only effectively final locals, and disease is reassigned above,
            // so its final value is copied here.
            String diseaseLabel = disease;

            imageText.setOnClickListener(v -> openPatientDetails(ind_id, diseaseLabel, uKey, group, acPoint, type, w_ID, v));

            result.addView(tableRow);
        }
    }

    /**
     * Hides the keyboard, then rebuilds the single header row: patient details, village, disease,
     * action point and due date, on the background colour given as a resource id.
     */
    private void buildHeaderRow(int color) {

        SessionUtils.hideKeyboard();

        resultHeader.removeAllViews();

        TableRow tableRow = new TableRow(MainActivity.getInstance2());
        // The header weights (1, 0.8, 0.9, 0.9, 0.5) differ from the data rows' weights, so the
        // columns line up only approximately.
        TableRow.LayoutParams tableRowlp = new TableRow.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50, (float) 20.0);
        tableRowlp.setMargins(12, 0, 12, 0);
        tableRow.setLayoutParams(tableRowlp);
        tableRow.setPadding(0, 20, 0, 20);

        TextView name = new TextView(MainActivity.getInstance2());
        TableRow.LayoutParams all_lp = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        name.setLayoutParams(all_lp);
        name.setPadding(10, 0, 5, 0);
        name.setTextSize(15);
        name.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        name.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        name.setText(MainActivity.getInstance2().getString(R.string.report_patient_details));
        tableRow.addView(name);

        TextView village = new TextView(MainActivity.getInstance2());
        TableRow.LayoutParams all_lp1 = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.8);
        village.setLayoutParams(all_lp1);
        village.setPadding(5, 0, 5, 0);
        village.setTextSize(15);
        village.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        village.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        village.setText(MainActivity.getInstance2().getString(R.string.villageName));
        tableRow.addView(village);

        TextView age = new TextView(MainActivity.getInstance2());
        TableRow.LayoutParams all_lp_age = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.9);
        age.setLayoutParams(all_lp_age);
        age.setPadding(5, 0, 5, 0);
        age.setTextSize(15);
        age.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        age.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        age.setText(MainActivity.getInstance2().getString(R.string.report_disease));
        tableRow.addView(age);

        TextView due_date = new TextView(MainActivity.getInstance2());
        TableRow.LayoutParams all_lp_due = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.9);
        due_date.setLayoutParams(all_lp_due);
        due_date.setPadding(5, 0, 5, 0);
        due_date.setTextSize(15);
        due_date.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        due_date.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        due_date.setText(MainActivity.getInstance2().getString(R.string.report_action_point));
        tableRow.addView(due_date);

        TextView disease = new TextView(MainActivity.getInstance2());
        TableRow.LayoutParams all_lp_disease = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.5);
        disease.setLayoutParams(all_lp_disease);
        disease.setPadding(5, 0, 5, 0);
        disease.setTextSize(15);
        disease.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        disease.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        disease.setText(MainActivity.getInstance2().getString(R.string.report_due_date));
        tableRow.addView(disease);

        // color is a resource id, resolved here; the tab listeners pass it in through headerColor.
        tableRow.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(color));

        resultHeader.addView(tableRow);
    }

    /**
     * Called for tabs 0 and 1 before loading.
     */
    private void resetPriorityCount() {

        priorityCount = 0;
    }


    /**
     * Runs on the task's worker thread. It reads the filter views, runs two follow-up queries over
     * a due-date window of the last 30 days before today, appends each row to loadedList and
     * stores the number added in generalCount. Type R rows get TYPE "1" and the risk labels; types
     * S and RS get TYPE "2" and the referred labels.
     */
    private void loadGeneralFollowUps() {

        // This local hides the field of the same name and aliases loadedList, so every add here
        // goes into the task's list.
        List<HashMap<String, String>> patientList = loadedList;
        List<HashMap<String, String>> missedReportList = new ArrayList<>();

        Date currentDate = new Date();
        Calendar currentCal = new GregorianCalendar();
        currentCal.setTime(currentDate);

        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // enddate is today, and the query's strict "< enddate" leaves out rows due today.
        String enddate = targetFormat.format(currentCal.getTime());

        currentCal.add(Calendar.DAY_OF_MONTH, -30);
        // beginDate is 30 days back and inclusive. For example, a row due 30 days ago is shown,
        // and one due 31 days ago is not.
        String beginDate = targetFormat.format(currentCal.getTime());

        String name = "";
        String village = "";
        String disease = "";
        String gen = "";

        // Whitespace-only input adds no name filter. Otherwise the untrimmed text is used inside
        // LIKE '%...%' with single quotes doubled.
        if (!searchName.getText().toString().isEmpty()) {

            if (searchName.getText().toString().trim().length() > 0) {

                name = " AND i.name LIKE '%" + searchName.getText().toString().replace("'", "''") + "%'";
            }
        }

        if (!villageSpinner.getSelectedItem().toString().isEmpty()) {

            // Position 0 is the "All" entry built in initViews. Only that entry adds no village
            // filter.
            if (!villageSpinner.getSelectedItem().toString().equals("All")) {

                // Single quotes in the village name are doubled so that the name stays inside the
                // SQL string literal.
                village = " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
            }
        }

        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {

            // Entries containing "--" add no disease filter. Otherwise the spinner position picks
            // a key from report_disease_list_key, and diseaseCodes maps it to the disease_type_id
            // value.
            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {

                String key = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
                disease = " AND f.disease_type_id = '" + AppHelper.diseaseCodes.get(key) + "'";
            }
        }

        // The name, village and disease clauses go after the gender clause. "group by uKey" then
        // keeps one row per follow-up id, which also removes duplicates produced by the joins.
        String grp = name + village + disease + " group by uKey";

        if (genderPosition == 1) {

            gen = " AND gender_id='M' ";

        } else if (genderPosition == 2) {

            gen = " AND gender_id='F' ";

        } else if (genderPosition == 3) {

            gen = " AND gender_id='O' ";
        }

        // age is the difference of two 'Y.MMDD' numbers cast to INT. For example, Y.0615 minus
        // (Y-40).0616 is 39.9999, which gives 39, one day short of the birthday. The "p.type=1"
        // condition in WHERE leaves out individuals without a type-1 photograph row even though
        // the join is a left join.
        String query = "select "
                + "i.id as indId,"
                + "f.id as uKey,"
                + "i.name,i.marital_status,"
                + "i.gender_id,"
                + "v.name as vill,"
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,"
                + "strftime('%d-%m-%Y',due_date) as dueDate,"
                + "disease_type_id,"
                + "photo "
                + "from individual i "
                + "left join follow_up f on f.individual_id = i.id "
                + "left join screening s on f.screening_id = s.id "
                + "left join photograph p on p.individual_id = i.id "
                + "left join id_mgmt im on im.individual_id = i.id "
                + "left join family fm on i.family_id = fm.id "
                + "left join village v on fm.village_id = v.id "
                + "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' "
                + "AND completed=0 "
                + "AND active=1 "
                + "AND DATE(due_date) >= '" + beginDate + "' "
                + "AND DATE(due_date) < '" + enddate + "' "
                + "AND p.type=1 "
                + "AND f.type = '" + FollowUpConstants.FollowUpType.R.toString() + "' "
                + "AND (i.ind_state = 0 OR i.ind_state is NULL) "
                + " AND age >= 30"
                + gen;

        String sql = query + grp;

        // The SQL is built by concatenation, so no bind arguments are passed.
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {

            // An empty result makes moveToFirst false, and nothing is added.
            if (cursor.moveToFirst()) {

                do {
                    HashMap<String, String> map = new HashMap<String, String>();

                    // getColumnIndexOrThrow throws if an alias is renamed in the select list, so
                    // the keys here must match the aliases above.
                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_risk));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_risk_action));
                    map.put("TYPE", "1");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    // Each map goes into the shared list that is displayed and into the local list
                    // that is only counted.
                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Same query as above but for follow-up types S and RS.
        query = "select "
                + "i.id as indId,"
                + "f.id as uKey,"
                + "i.name,i.marital_status,"
                + "i.gender_id,"
                + "v.name as vill,"
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,"
                + "strftime('%d-%m-%Y',due_date) as dueDate,"
                + "disease_type_id,"
                + "photo "
                + "from individual i "
                + "left join follow_up f on f.individual_id = i.id "
                + "left join screening s on f.screening_id = s.id "
                + "left join photograph p on p.individual_id = i.id "
                + "left join id_mgmt im on im.individual_id = i.id "
                + "left join family fm on i.family_id = fm.id "
                + "left join village v on fm.village_id = v.id "
                + "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' "
                + "AND completed=0 "
                + "AND active=1 "
                + "AND DATE(due_date) >= '" + beginDate + "' "
                + "AND DATE(due_date) < '" + enddate + "' "
                + "AND p.type=1 "
                + "AND f.type IN ('" + FollowUpConstants.FollowUpType.S.toString() + "','" + FollowUpConstants.FollowUpType.RS.toString() + "' ) "
                + "AND (i.ind_state = 0 OR i.ind_state is NULL) "
                + " AND age >= 30"
                + gen;

        sql = query + grp;

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_referred));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_referred_action));
                    map.put("TYPE", "2");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Counts only this run's two queries, not rows that were already in loadedList.
        generalCount = missedReportList.size();
    }

    /**
     * Runs on the worker thread and appends five groups to loadedList, all with TYPE "10" except
     * CP with "9": P follow-ups, CS follow-ups, ReportQueryBuilder's query, CBAC follow-ups more
     * than 14 days overdue, and CP follow-ups with their reason and workflow id. screeningCount is
     * set to the total added.
     */
    private void loadScreeningList() {

        List<HashMap<String, String>> patientList = loadedList;
        List<HashMap<String, String>> missedReportList = new ArrayList<>();

        Date currentDate = new Date();
        Calendar currentCal = new GregorianCalendar();
        currentCal.setTime(currentDate);

        SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String enddate = targetFormat.format(currentCal.getTime());

        // beginDate is 14 days back and is used only as the upper bound of the CBAC query.
        currentCal.add(Calendar.DAY_OF_MONTH, -14);
        String beginDate = targetFormat.format(currentCal.getTime());

        // The second shift is cumulative, so beginDate1 is 14 + 16 = 30 days back and is the lower
        // bound for the P, CS and CP windows.
        currentCal.add(Calendar.DAY_OF_MONTH, -16);
        String beginDate1 = targetFormat.format(currentCal.getTime());

        String name = "";
        String village = "";
        String disease = "";
        String gen = "";

        if (!searchName.getText().toString().isEmpty()) {

            if (searchName.getText().toString().trim().length() > 0) {

                name = " AND i.name LIKE '%" + searchName.getText().toString().replace("'", "''") + "%'";
            }
        }

        if (!villageSpinner.getSelectedItem().toString().isEmpty()) {

            if (!villageSpinner.getSelectedItem().toString().equals("All")) {

                village = " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
            }
        }

        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {

            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {

                String key = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
                disease = " AND f.disease_type_id = '" + AppHelper.diseaseCodes.get(key) + "'";
            }
        }

        String grp = name + village + disease + " group by uKey";

        // Same mapping as in loadGeneralFollowUps; positions above 3 add no gender clause.
        if (genderPosition != 0) {

            if (genderPosition == 1) {

                gen = " AND gender_id='M' ";

            } else if (genderPosition == 2) {

                gen = " AND gender_id='F' ";

            } else if (genderPosition == 3) {

                gen = " AND gender_id='O' ";

            } else {

                gen = "";
            }
        }

        // P follow-ups due in the last 30 days before today, without the screening join used by
        // the general queries.
        String query = "select "
                + "i.id as indId,"
                + "f.id as uKey,"
                + "i.name,i.marital_status,"
                + "i.gender_id,"
                + "v.name as vill,"
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,"
                + "strftime('%d-%m-%Y',due_date) as dueDate,"
                + "disease_type_id,"
                + "photo "
                + "from individual i "
                + "left join follow_up f on f.individual_id = i.id "
                + "left join photograph p on p.individual_id = i.id "
                + "left join id_mgmt im on im.individual_id = i.id "
                + "left join family fm on i.family_id = fm.id "
                + "left join village v on fm.village_id = v.id "
                + "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' "
                + "AND completed=0 "
                + "AND active=1 "
                + "AND DATE(due_date) >= '" + beginDate1 + "' "
                + "AND DATE(due_date) < '" + enddate + "' "
                + "AND p.type=1 "
                + "AND f.type ='" + FollowUpConstants.FollowUpType.P.toString() + "' "
                + "AND (i.ind_state = 0 OR i.ind_state is NULL) "
                + " AND age >= 30"
                + gen;

        String sql = query + grp;

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_screening_follow));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
                    map.put("TYPE", "10");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // CS follow-ups in the same window; both GROUP and ACTION use the screening_follow label.
        query = "select "
                + "i.id as indId,"
                + "f.id as uKey,"
                + "i.name,i.marital_status,"
                + "i.gender_id,"
                + "v.name as vill,"
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,"
                + "strftime('%d-%m-%Y',due_date) as dueDate,"
                + "disease_type_id,"
                + "photo "
                + "from individual i "
                + "left join follow_up f on f.individual_id = i.id "
                + "left join photograph p on p.individual_id = i.id "
                + "left join id_mgmt im on im.individual_id = i.id "
                + "left join family fm on i.family_id = fm.id "
                + "left join village v on fm.village_id = v.id "
                + "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' "
                + "AND completed=0 "
                + "AND active=1 "
                + "AND DATE(due_date) >= '" + beginDate1 + "' "
                + "AND DATE(due_date) < '" + enddate + "' "
                + "AND p.type=1 "
                + "AND f.type ='" + FollowUpConstants.FollowUpType.CS.toString() + "' "
                + "AND (i.ind_state = 0 OR i.ind_state is NULL) "
                + " AND age >= 30"
                + gen;

        sql = query + grp;

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.screening_follow));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
                    map.put("TYPE", "10");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Disease key for ReportQueryBuilder, or "" when the placeholder entry is selected.
        String type = "";

        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {

            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {

                type = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
            }
        }

        // Built from ReportQueryBuilder's clause helpers, the gender clause from GenderFilters,
        // the age limit and the "SCKey" preference. It has its own column names, such as ind_id
        // and ind_name.
        String reportProbableQUery = ReportQueryBuilder.buildQuery(ReportQueryBuilder.baseQuery(),
                ReportQueryBuilder.nameClause(searchName.getText().toString()),
                ReportQueryBuilder.villageClause(villageSpinner.getSelectedItem().toString()),
                ReportQueryBuilder.diseaseClause(type),
                GenderFilters.genderTypeClause(genderPosition), " AND age >= 30", SessionUtils.getStringPreference("SCKey"));

        // Prints the whole built query to standard output on every load.
        System.out.println("Missed Report Re-Screening == " + reportProbableQUery);

        cursor = db.rawQuery(reportProbableQUery, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    HashMap<String, String> map = new HashMap<String, String>();

                    // No UKEY is stored for these rows, so openPatientDetails receives "" for
                    // uKey. GROUP and ACTION both take screening_status.
                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("ind_id")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("ind_name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("ind_village_name")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("screening_due_date")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("screening_type_id")));
                    map.put("GROUP", cursor.getString(cursor.getColumnIndexOrThrow("screening_status")));
                    map.put("ACTION", cursor.getString(cursor.getColumnIndexOrThrow("screening_status")));
                    map.put("TYPE", "10");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // CBAC follow-ups due before beginDate, that is more than 14 days overdue, with no lower
        // bound on the due date.
        query = "select "
                + "i.id as indId,"
                + "f.id as uKey,"
                + "i.name,i.marital_status,"
                + "i.gender_id,"
                + "v.name as vill,"
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,"
                + "strftime('%d-%m-%Y',due_date) as dueDate,"
                + "disease_type_id,"
                + "photo "
                + "from individual i "
                + "left join follow_up f on f.individual_id = i.id "
                + "left join photograph p on p.individual_id = i.id "
                + "left join id_mgmt im on im.individual_id = i.id "
                + "left join family fm on i.family_id = fm.id "
                + "left join village v on fm.village_id = v.id "
                + "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' "
                + "AND completed=0 "
                + "AND active=1 "
                + "AND DATE(due_date) < '" + beginDate + "' "
                + "AND p.type=1 "
                + "AND f.type ='" + FollowUpConstants.FollowUpType.CBAC.toString() + "' "
                + "AND (i.ind_state = 0 OR i.ind_state is NULL) "
                + " AND age >= 30"
                + gen;

        sql = query + grp;

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
                    map.put("TYPE", "10");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // CP follow-ups in the 30-day window. They also select the follow-up reason and the
        // highest workflow_action_id among the joined screenings for each uKey group.
        query = "select "
                + "i.id as indId,"
                + "f.id as uKey,"
                + "i.name,i.marital_status,"
                + "i.gender_id,f.reason, "
                + "v.name as vill,"
                + "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,"
                + "strftime('%d-%m-%Y',due_date) as dueDate,"
                + "disease_type_id,"
                + "photo,"
                + "max(s.workflow_action_id) as w_id  "
                + "from individual i "
                + "left join follow_up f on f.individual_id = i.id "
                + "left join photograph p on p.individual_id = i.id "
                + "left join id_mgmt im on im.individual_id = i.id "
                + "left join screening s on f.screening_id = s.id "
                + "left join family fm on i.family_id = fm.id "
                + "left join village v on fm.village_id = v.id "
                + "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' "
                + "AND completed=0 "
                + "AND active=1 "
                + "AND DATE(due_date) >= '" + beginDate1 + "' "
                + "AND DATE(due_date) < '" + enddate + "' "
                + "AND p.type=1 "
                + "AND f.type ='" + FollowUpConstants.FollowUpType.CP.toString() + "' "
                + "AND (i.ind_state = 0 OR i.ind_state is NULL) "
                + " AND age >= 30"
                + gen;

        sql = query + grp;

        cursor = db.rawQuery(sql, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();

                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    // Stored as text and parsed by buildRows; a null value becomes -1 there.
                    map.put("WORK_FLOW_ID", cursor.getString(cursor.getColumnIndexOrThrow("w_id")));
                    // The label is the profile_follow string followed by a space and the follow-up
                    // reason.
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.profile_follow) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.profile_follow) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    map.put("TYPE", "9");
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    patientList.add(map);
                    missedReportList.add(map);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Includes all five groups added in this run.
        screeningCount = missedReportList.size();
    }

    /**
     * Loads the rows for one tab index off the UI thread and publishes them in onPostExecute. The
     * Cursor result type is not used for data; the rows travel in the rows field.
     */
    private class LoadPatientsTask extends AsyncTask<Integer, Void, Cursor> {

        private ArrayList<HashMap<String, String>> rows;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The dialog is built on the MainActivity instance. Because it is cancelable, the user
            // can dismiss it, but the task keeps running.
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Cursor doInBackground(Integer... params) {

            // A new list for each run, so the loaders append only this run's rows.
            loadedList = new ArrayList<>();

            // Tab 0 runs both loaders, tab 1 only resets the priority count, tab 2 runs the
            // general loader and tab 3 the screening loader. Counters of loaders that are not run
            // keep their values from an earlier run.
            switch (params[0]) {

                case 0: resetPriorityCount();
                        loadGeneralFollowUps();
                        loadScreeningList();

                    break;

                case 1: resetPriorityCount();

                    break;

                case 2: loadGeneralFollowUps();

                    break;

                case 3: loadScreeningList();

                    break;
            }

            // Captured in the task so that onPostExecute publishes this run's list, even if
            // another run has since replaced loadedList.
            rows = loadedList;
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // String.format uses the default locale, so the digits follow the device's locale.
            priorityCount1.setText(String.format("%d", priorityCount));
            generalCount1.setText(String.format("%d", generalCount));
            screeningCount1.setText(String.format("%d", screeningCount));
            profileCount1.setText(String.format("%d", profileCount));

            totalCount = priorityCount + generalCount + screeningCount + profileCount;

            allCount.setText(String.format("%d", totalCount));

            buildHeaderRow(headerColor);

            // Each task hands over only the rows it loaded, so rows never carry over between tabs
            // or searches.
            patientList = rows;
            totalItems = patientList.size();
            // Ceiling of totalItems / 10. For example, 23 rows give 2 + 1 = 3 pages.
            pageCount = (totalItems / 10) + (((totalItems % 10) > 0) ? 1 : 0);

            updatePage();
            // Dismissed only after the rows are drawn, so the dialog covers the whole rebuild.
            progressDialog.dismiss();
        }
    }

    /**
     * The home button navigates with code 6 and no argument bundle.
     */
    private static void onHomeClick(View view) {

        MainActivity.getInstance2().navigateTo(6, null);
    }
}
