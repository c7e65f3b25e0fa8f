/*
 * Builds a paged report of patients with follow-ups or screenings due, read from the local
 * SQLCipher database with raw SQL and shown in a table built in code. A tap on one of the five
 * category tiles, or on the search button, resets the paging state and starts a ReportLoadTask.
 * Its background step runs one or more of the three loader methods. Each loader appends row maps
 * to the shared resultRows list and sets one category count. Back on the UI thread the task writes
 * the counts, redraws the header in the category colour and calls updatePaging, which sorts
 * resultRows by date and passes one ten-row page to showPage. The filter widgets are read only
 * when a load runs, so a changed filter shows its effect on the next load.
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
import android.graphics.drawable.Drawable;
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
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

import app.dialog.GenderFilters;
import app.log.ResponseError;
import app.util.AppHelper;
import app.util.FontUtils;
import app.util.FollowUpConstants.FollowUpType;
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
 * Fragment whose views are created in onCreateView through initViews. All report state lives in
 * instance fields that are shared by the background loaders and the UI-thread callbacks. Every
 * tile, search and first-load path replaces resultRows and resets pageIndex before it starts a
 * task.
 */
public class ScreeningReportFragment extends Fragment {
    /**
     * The handle is taken from the MainActivity singleton when the fragment object is constructed.
     * That instance and its database helper must therefore exist before this fragment is created,
     * not only before onCreateView runs.
     */
    private SQLiteDatabase database = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
    private TableLayout resultTable;
    private TableLayout headerTable;
    /**
     * Filter widgets. Every loader reads the current text and spinner selections each time it
     * builds its SQL, so they need no separate state.
     */
    private EditText searchNameInput;
    /**
     * Count labels for the five tiles. They are written only in onPostExecute, from priorityCount,
     * generalCount and screenCount.
     */
    private TextView allCountView;
    private TextView priorityCountView;
    private TextView generalCountView;
    private TextView screenCountView;
    private TextView profileCountView;
    private Spinner villageSpinner;

    private Spinner diseaseSpinner;
    private TextView resultInfoView;
    private TextView backView;
    private TextView nextView;
    /**
     * Holds the back, next and result-info views. It stays hidden until the first updatePaging
     * call makes it visible.
     */
    private RelativeLayout nextPageLayout;
    private ProgressDialog progressDialog;
    /**
     * The most recently started load. onPreExecute sets it, and onPostExecute compares against it
     * so that only the newest task writes counts and rows to the screen.
     */
    private ReportLoadTask currentTask;
    View rootView;
    private Spinner genderSpinner;
    /**
     * The gender spinner position used as a filter. Positions 1, 2 and 3 add a gender_id condition
     * for M, F and O. Position 0, and any other value, adds none.
     */
    private int genderFilter = 0;
    private RuntimeExceptionDao<photograph, Integer> photoDao;
    /**
     * One map per displayed row, keyed by cphm_id, UKEY, NAME, VILLAGE, AGE, DATE, DISEASE, GROUP,
     * ACTION, TYPE, GENDER and MSTATUS, plus optional keys. Each load replaces the list and every
     * loader appends to it. With listType 0 it therefore holds the rows of all three loaders
     * before sorting.
     */
    private ArrayList<HashMap<String, String>> resultRows = new ArrayList<>();
    /**
     * A colour resource id, not a colour value. drawHeader resolves it for the header background,
     * and each tile click changes it.
     */
    int navColor = R.color.nav_bar_color;
    /**
     * Which tile is active, from 0 to 4, for the All, priority, general, screen and complete
     * tiles. runLoader uses it to pick the loaders to run.
     */
    int listType = 0;
    /**
     * Each count is set at the end of its own loader and is never reset before a load. A load that
     * skips a loader therefore leaves that count at its value from an earlier load.
     */
    private int priorityCount = 0;
    private int generalCount = 0;
    private int screenCount = 0;
    /**
     * pageCount is derived from totalCount in onPostExecute. pageIndex is zero-based and is kept
     * between 0 and pageCount - 1 by the back and next handlers.
     */
    private int pageCount = 0;
    private int pageIndex = 0;
    private int totalCount = 0;
    private Context appContext;
    /**
     * Spinner positions read from the fragment arguments in onCreateView. initViews applies them,
     * so a screen reached from another report keeps the same filters.
     */
    private int genderArg = 0;
    private int diseaseArg = 0;
    private int villageArg = 0;

    /**
     * Turns a null value into an empty string for the four string keys before calling
     * PatientOpener. cphm_id is passed on unchanged, and the view argument is not read. Rows from
     * the ReportQueryBuilder query carry no UKEY, so their caseId arrives here as null and leaves
     * as an empty string.
     */
    private static void openPatient(String cphm_id,
                                    String cancerTaskType, String caseId,
                                    String ftype, String caseStatusName, int taskTypeId,
                                    int workFlowId, View view) {
        if (cancerTaskType == null) {
            cancerTaskType = "";
        }
        if (caseId == null) {
            caseId = "";
        }
        if (ftype == null) {
            ftype = "";
        }
        if (caseStatusName == null) {
            caseStatusName = "";
        }
        PatientOpener.open(cphm_id, cancerTaskType, caseId, ftype, caseStatusName, taskTypeId, workFlowId);
    }

    /**
     * Clears resultTable and rebuilds it with up to ten rows, starting at selectedPage * 10. For
     * 23 results and page 2 it shows indices 20, 21 and 22; for page 3 the loop starts past the
     * end and the table stays empty. Each row has cells for the photo, a name/age/gender/marital
     * block, village, disease, group and due date.
     */
    private void showPage(List<HashMap<String, String>> results, int selectedPage) {
        int pagingFactor = 10;
        resultTable.removeAllViews();
        List<HashMap<String, String>> pageRows = new ArrayList<>();
        // The loop ends at the end of the list or at (selectedPage + 1) * 10, whichever comes
        // first.
        for (int i = selectedPage * pagingFactor; i < results.size(); i++) {
            if (i < (selectedPage + 1) * pagingFactor) {
                pageRows.add(results.get(i));
            } else {
                break;
            }
        }
        for (int i = 0; i < pageRows.size(); i++) {
            TableRow rowLayoutParams = new TableRow(MainActivity.getInstance2());
            // Every row is 90 pixels tall with side and bottom margins of 10, so rows do not grow
            // with long village or group text.
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 90, 10);
            layoutParams.setMargins(10, 0, 10, 10);
            rowLayoutParams.setLayoutParams(layoutParams);
            String cphmId = pageRows.get(i).get("cphm_id");
            final String ukey = pageRows.get(i).get("UKEY");
            String name = pageRows.get(i).get("NAME");
            String village = pageRows.get(i).get("VILLAGE");
            String age = pageRows.get(i).get("AGE");
            String dueDate = pageRows.get(i).get("DATE");
            String disease = "";
            // An empty DISEASE value is shown as a dash. Any other value is parsed as an int and
            // mapped back to its key through AppHelper.getKeyForValue over diseaseCodes. A
            // non-numeric value throws NumberFormatException and stops drawing the page.
            if (pageRows.get(i).get("DISEASE").isEmpty()) {
                disease = "-";
            } else {
                disease = AppHelper.getKeyForValue(AppHelper.diseaseCodes, Integer.parseInt(pageRows.get(i).get("DISEASE")));
            }
            final String group = pageRows.get(i).get("GROUP");
            final String action = pageRows.get(i).get("ACTION");
            // TYPE must hold an integer string, and every loader sets one. It reaches
            // PatientOpener as taskTypeId.
            final int taskType = Integer.parseInt(pageRows.get(i).get("TYPE"));
            String wStr = pageRows.get(i).get("WORK_FLOW_ID");
            // WORK_FLOW_ID is set only by the FollowUpType.CP query, from
            // max(s.workflow_action_id). Every other row falls back to -1, and so does a null or
            // empty value.
            final int wId = (wStr != null && !wStr.isEmpty())
                    ? Integer.parseInt(wStr) : -1;

            // 0 IMAGE COLUMN

            ImageView imageView = new ImageView(MainActivity.getInstance2());
            TableRow.LayoutParams imgPp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3);
            imageView.setLayoutParams(imgPp);
            List<photograph> lst = null;
            try {
                // Takes the individual's photograph records of type 1 whose ind_state is null or
                // not 2, and uses the first one. An SQLException is rethrown unchecked, which ends
                // showPage.
                lst = photoDao.queryBuilder().where().eq("individual_id", cphmId).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // The stored photo is used only when it exists and has more than one byte. Otherwise
            // the branch below shows the placeholder.
            if (lst != null && !lst.isEmpty() && lst.get(0).getPhoto() != null && lst.get(0).getPhoto().length > 1) {
                byte[] photo = lst.get(0).getPhoto();
                Bitmap bmp = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                imageView.setImageBitmap(bmp);
                rowLayoutParams.addView(imageView, 80, 90);
            } else {
                Bitmap bitmap;
                // The placeholder bitmap is taken from the drawable by casting it to
                // BitmapDrawable, encoded as JPEG at quality 100 and decoded back. The result is
                // placed in a new 80 by 90 ImageView.
                Drawable drawable = MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new);
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] data = bos.toByteArray();
                Bitmap findImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                ImageView im = new ImageView(MainActivity.getInstance2());
                im.setImageBitmap(findImage);
                rowLayoutParams.addView(im, 80, 90);
            }

            // 1 Name, age, gender, marital status

            TableRow.LayoutParams textViewParams1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3);
            textViewParams1.setMargins(0, 0, 0, 0);
            // A vertical block with the name in bold italic on top. Below it is a horizontal line
            // of age, gender and marital status, separated by two grey 1 by 30 pixel dividers.
            LinearLayout lLayout = new LinearLayout(MainActivity.getInstance2());
            lLayout.setOrientation(LinearLayout.VERTICAL);
            lLayout.setLayoutParams(textViewParams1);
            lLayout.setPadding(10, 0, 5, 0);
            lLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView textView = new TextView(MainActivity.getInstance2());
            textView.setGravity(Gravity.LEFT);
            textView.setTextSize(15);
            textView.setText(name);
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
            textView.setTextColor(Color.parseColor("#002984"));
            lLayout.addView(textView);
            LinearLayout llLayout = new LinearLayout(MainActivity.getInstance2());
            llLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            llparams.setMargins(0, 10, 0, 0);
            llLayout.setLayoutParams(llparams);
            TextView tv1 = new TextView(MainActivity.getInstance2());
            tv1.setTextSize(15);
            tv1.setTextColor(Color.BLACK);
            tv1.setText(age);
            llLayout.addView(tv1);
            View v1 = new View(MainActivity.getInstance2());
            // One LayoutParams object is shared by both divider views, so changing its size or
            // margins changes both dividers.
            LinearLayout.LayoutParams linearLayoutParamsV = new LinearLayout.LayoutParams(1, 30);

            linearLayoutParamsV.setMargins(2, 0, 2, 0);

            v1.setLayoutParams(linearLayoutParamsV);
            v1.setBackgroundColor(Color.parseColor("#8a8a85"));
            llLayout.addView(v1);

            TextView tv2 = new TextView(MainActivity.getInstance2());
            tv2.setTextSize(15);
            tv2.setTextColor(Color.BLACK);
            // The gender label comes from AppHelper.getLabelForCode with true, and the marital
            // status label with false. A null code leaves that text view empty but still adds it
            // to the row.
            if (pageRows.get(i).get("GENDER") != null) {
                tv2.setText(AppHelper.getLabelForCode(pageRows.get(i).get("GENDER"), true));
            }
            llLayout.addView(tv2);

            View v2 = new View(MainActivity.getInstance2());
            v2.setLayoutParams(linearLayoutParamsV);
            v2.setBackgroundColor(Color.parseColor("#8a8a85"));
            llLayout.addView(v2);

            TextView tv3 = new TextView(MainActivity.getInstance2());
            tv3.setTextSize(15);
            tv3.setTextColor(Color.BLACK);
            if (pageRows.get(i).get("MSTATUS") != null) {
                tv3.setText(AppHelper.getLabelForCode(pageRows.get(i).get("MSTATUS"), false));
            }

            llLayout.addView(tv3);

            lLayout.addView(llLayout);
            rowLayoutParams.addView(lLayout);

            // 2 Village Column
            TextView villageView = new TextView(MainActivity.getInstance2());
            // The village, disease and group columns share weight 3 with the photo and name
            // columns. The due date column below uses weight 2.
            villageView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
            villageView.setPadding(15, 0, 5, 0);
            villageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            villageView.setTextSize(15);
            villageView.setText(village);
            villageView.setTextColor(Color.BLACK);
            rowLayoutParams.addView(villageView);

            // 3 DISEASE COLUMN
            TextView diseaseView = new TextView(MainActivity.getInstance2());
            // Shows either the dash or the disease key resolved above, not the raw numeric code.
            diseaseView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
            diseaseView.setPadding(5, 0, 5, 0);
            diseaseView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            diseaseView.setTextSize(15);
            diseaseView.setTextColor(Color.BLACK);
            diseaseView.setText(disease);
            rowLayoutParams.addView(diseaseView);

            // 4 GROUP COLUMN
            TextView groupView = new TextView(MainActivity.getInstance2());
            // GROUP also chooses how the due date is parsed below, so its text and the date format
            // are tied together.
            groupView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3));
            groupView.setPadding(5, 0, 5, 0);
            groupView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            groupView.setTextSize(15);
            groupView.setTextColor(Color.BLACK);
            groupView.setText(group);
            rowLayoutParams.addView(groupView);

            // 5 DATE COLUMN

            TextView dueView = new TextView(MainActivity.getInstance2());
            // The date cell is narrower than the other text cells, with weight 2 and a 5-pixel
            // left margin.
            TableRow.LayoutParams layoutParams1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2);
            layoutParams1.setMargins(5, 0, 0, 0);

            dueView.setLayoutParams(layoutParams1);
            dueView.setPadding(5, 0, 5, 0);
            dueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dueView.setTextSize(15);
            dueView.setTextColor(Color.BLACK);
            // Rows whose group is "First Screening" or whose action is "Rescreening", ignoring
            // case, are parsed as yyyy-MM-dd. All others are parsed as dd-MM-yyyy, which the local
            // queries produce with strftime('%d-%m-%Y'). Both are shown as dd-MM-yyyy. A parse
            // failure is passed to ResponseError and the cell stays blank. A null date is left
            // blank without parsing.
            if (dueDate != null) {
                DateFormat join;
                if (group.equalsIgnoreCase("First Screening") || action.equalsIgnoreCase("Rescreening")) {
                    join = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                } else {
                    join = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                }
                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    Date tDate = join.parse(dueDate);
                    String formatted = formatter.format(tDate);
                    dueView.setText(formatted);

                } catch (ParseException e) {
                    new ResponseError("Date Parse Exception", e);
                }
            }

            rowLayoutParams.addView(dueView);


            // Only the name text responds to clicks, not the whole row. The click passes the
            // disease label as cancerTaskType, UKEY as caseId, group as ftype and action as
            // caseStatusName.
            textView.setClickable(true);
            final String finalDisease = disease;
            final String finalUkey = ukey;
            final String finalGroup = group;
            final String finalAction = action;
            final int finalTaskType = taskType;
            final int finalWId = wId;
            textView.setOnClickListener(view -> openPatient(cphmId, finalDisease, finalUkey, finalGroup, finalAction,
                    finalTaskType, finalWId, view));
            // The row is added to the table only after all six cells are built, so a failure
            // earlier in the loop leaves the partly built row out.
            resultTable.addView(rowLayoutParams);
        }
    }

    /**
     * Hides the keyboard, clears headerTable and adds one row of five bold labels on the category
     * colour. The label weights 1, 0.8, 0.9, 0.9 and 0.5 are set apart from the weights used in
     * showPage. Column alignment between header and body depends on both sets.
     */
    private void drawHeader(int navColor) {
        SessionUtils.hideKeyboard();
        headerTable.removeAllViews();
        TableRow headerRowParams = new TableRow(MainActivity.getInstance2());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 50, 20);
        layoutParams.setMargins(12, 0, 12, 0);
        headerRowParams.setLayoutParams(layoutParams);
        headerRowParams.setPadding(0, 20, 0, 20);
        TextView label_dpName = new TextView(MainActivity.getInstance2());
        label_dpName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        label_dpName.setPadding(1 * 10, 0, 5, 0);
        label_dpName.setTextSize(15);
        label_dpName.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        label_dpName.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        label_dpName.setText(MainActivity.getInstance2().getString(R.string.report_patient_details));

        TextView villageView = new TextView(MainActivity.getInstance2());
        villageView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.8));
        villageView.setPadding(1 * 5, 0, 5, 0);
        villageView.setTextSize(15);
        villageView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        villageView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        villageView.setText(MainActivity.getInstance2().getString(R.string.villageName));

        TextView diseaseView = new TextView(MainActivity.getInstance2());
        diseaseView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) .9));
        diseaseView.setPadding(1 * 5, 0, 5, 0);
        diseaseView.setTextSize(15);
        diseaseView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        diseaseView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        diseaseView.setText(MainActivity.getInstance2().getString(R.string.report_disease));

        TextView groupView = new TextView(MainActivity.getInstance2());
        groupView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) .9));
        groupView.setPadding(1 * 5, 0, 5, 0);
        groupView.setTextSize(15);
        groupView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        groupView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        groupView.setText(MainActivity.getInstance2().getString(R.string.report_action_point));

        TextView dueView = new TextView(MainActivity.getInstance2());
        dueView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) .5));
        dueView.setPadding(1 * 5, 0, 5, 0);
        dueView.setTextSize(15);
        dueView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
        dueView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        dueView.setText(MainActivity.getInstance2().getString(R.string.report_due_date));

        headerRowParams.addView(label_dpName);
        headerRowParams.addView(villageView);
        headerRowParams.addView(diseaseView);
        headerRowParams.addView(groupView);
        headerRowParams.addView(dueView);
        // navColor is a resource id, resolved to a colour value only here.
        headerRowParams.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(navColor));
        headerTable.addView(headerRowParams);
    }

    /**
     * Runs four raw queries against follow_up joined to individual, screening, photograph,
     * id_mgmt, family and village. It appends one map per result row to resultRows, tags each with
     * its own GROUP, ACTION and TYPE, and sets generalCount to the row total across all four
     * queries.
     */
    private void loadDueFollowUps() {
        ArrayList<HashMap<String, String>> tempResults = new ArrayList<>();
        // d1 is today and d2, d3 and d4 are 7, 14 and 21 days earlier, formatted yyyy-MM-dd to
        // compare with DATE(due_date). A follow-up due exactly 14 days ago matches, while one due
        // 10 days ago does not.
        Date date = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String d1 = df.format(cal.getTime());
        cal.add(Calendar.DATE, -7);
        String d2 = df.format(cal.getTime());
        cal.add(Calendar.DATE, -7);
        String d3 = df.format(cal.getTime());
        cal.add(Calendar.DATE, -7);
        String d4 = df.format(cal.getTime());
        String gender = "";
        // The clause is empty for position 0 and for any value outside 1 to 3. It goes straight
        // after the age condition.
        if (genderFilter == 0) {
            gender = gender + "";
        } else if (genderFilter == 1) {
            gender = gender + " AND gender_id='M' ";
        } else if (genderFilter == 2) {
            gender = gender + " AND gender_id='F' ";
        } else if (genderFilter == 3) {
            gender = gender + " AND gender_id='O' ";
        }
        String name = "";
        // Text made only of spaces adds no condition, because the trimmed length is checked. The
        // untrimmed text is what goes into LIKE, with each single quote doubled so it stays inside
        // the SQL literal; for example a'b becomes a''b.
        if (!searchNameInput.getText().toString().isEmpty()) {
            if (searchNameInput.getText().toString().trim().length() > 0) {
                name = " AND i.name LIKE '%" + searchNameInput.getText().toString().replace("'", "''") + "%'";
            }
        }
        // Only the "All" entry at position 0 skips the village condition.
        if (!villageSpinner.getSelectedItem().toString().isEmpty()) {
            if (villageSpinner.getSelectedItemPosition() == 0) {
                // important for all will execute automatically
            } else {
                if (!villageSpinner.getSelectedItem().toString().isEmpty()) {
                    name = name + " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
                }
            }
        }
        // A selected label containing "--" adds no condition. Otherwise the spinner position
        // indexes report_disease_list_key, and diseaseCodes turns that key into the code compared
        // with f.disease_type_id. The report_disease_list array that fills the spinner must
        // therefore keep the same order as the key array.
        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {
            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {
                String diseaseKey = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
                name = name + " AND f.disease_type_id = '" + String.valueOf(AppHelper.diseaseCodes.get(diseaseKey)) + "'";
            }
        }
        // "group by uKey" collapses the rows that the photograph and id_mgmt joins can multiply
        // into one per follow-up id. Because name is appended last, after the age and gender
        // conditions, any new WHERE condition must be added before name.
        name += " group by uKey";

        // Age is the difference of two year.monthday numbers cast to INT. For a year difference of
        // 34 with the birthday not yet reached, the difference is 33.99 and something, which
        // truncates to 33. Because p.type=1 is in WHERE, individuals without a type 1 photograph
        // row are dropped despite the left join.
        String query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id" +
                ",v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,f.reason from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE from_facility='" + FacilityType.PHC.getId() + "' AND completed=0 AND active=1 " +
                "AND (DATE(due_date) = '" + d1 + "' OR DATE(due_date) = '" + d2 + "'" +
                " OR DATE(due_date) = '" + d3 + "' OR DATE(due_date) = '" + d4 + "') " +
                "AND p.type=1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + FollowUpType.E.toString() + "' " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";


        query = query + " AND age >= 30" + gender;
        // No bind arguments are used, since every value is already in the string. The
        // getColumnIndexOrThrow calls below throw IllegalArgumentException if a column alias in
        // the SELECT is renamed.
        Cursor cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    // GROUP and ACTION are a string resource, a space and f.reason. A NULL reason
                    // comes back from getString as null, and concatenation renders it as the text
                    // "null".
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_special) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_special_action) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    // These rows carry PRIORITY but are still counted in generalCount, because all
                    // four queries of this method add to the same tempResults.
                    hashMap.put("PRIORITY", "TRUE");
                    hashMap.put("TYPE", "4");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    // Each map goes to resultRows for display and to tempResults for this method's
                    // count only.
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Second query: follow-ups of type FollowUpType.R sent to the subcenter and due today
        // only. Unlike the others, it has no ind_state or lost_follow condition, and it is tagged
        // TYPE 1.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) = '" + d1 + "' " +
                "AND p.type=1 AND f.type = '" + FollowUpType.R.toString() + "'";
        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_risk));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_risk_action));
                    hashMap.put("TYPE", "1");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Third query: FollowUpType.M follow-ups to the subcenter with s.controlled = 1, due on
        // any of the four weekly dates. Tagged TYPE 0.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id," +
                "photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND (DATE(due_date) = '" + d1 + "' OR DATE(due_date) = '" + d2 + "'" +
                " OR DATE(due_date) = '" + d3 + "' OR DATE(due_date) = '" + d4 + "') " +
                "AND p.type=1 AND s.controlled =1 AND (s.lost_follow=0 or s.lost_follow=2)" +
                " AND f.type = '" + FollowUpType.M.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_monthly));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_monthly_action));
                    hashMap.put("TYPE", "0");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Fourth query: FollowUpType.S or FollowUpType.RS follow-ups to the subcenter due today.
        // Tagged TYPE 2.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id," +
                "photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) = '" + d1 + "' " +
                "AND p.type=1 AND f.type IN ('" + FollowUpType.S.toString() + "','" + FollowUpType.RS.toString() + "' ) " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";
        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_referred));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_referred_action));
                    hashMap.put("TYPE", "2");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The total of all four queries, after grouping. The same follow-up can appear twice only
        // if it satisfies two queries.
        generalCount = tempResults.size();
    }

    /**
     * Collects the rows due today from five sources: FollowUpType.P, FollowUpType.CS, a query
     * built by ReportQueryBuilder, FollowUpType.CBAC and FollowUpType.CP. All of them are added to
     * resultRows, and screenCount is set to their total.
     */
    private void loadScreeningRows() {
        ArrayList<HashMap<String, String>> tempResults = new ArrayList<>();
        Date date = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Only today's date is needed here. None of the queries in this method look back over
        // earlier weeks.
        String date1 = df.format(cal.getTime());

        String name = "";
        if (!searchNameInput.getText().toString().isEmpty()) {
            if (searchNameInput.getText().toString().trim().length() > 0) {
                name = " AND i.name LIKE '%" + searchNameInput.getText().toString().replace("'", "''") + "%'";
            }
        }
        if (!villageSpinner.getSelectedItem().toString().isEmpty()) {
            if (villageSpinner.getSelectedItemPosition() == 0) {
                // important for all will execute automatically
            } else {
                if (!villageSpinner.getSelectedItem().toString().isEmpty()) {
                    name = name + " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
                }
            }
        }
        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {
            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {
                String diseaseKey = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
                name = name + " AND f.disease_type_id = '" + String.valueOf(AppHelper.diseaseCodes.get(diseaseKey)) + "'";
            }
        }
        // The gender clause is built after name but still goes before it in each query, so that
        // "group by uKey" stays at the very end.
        name += " group by uKey";
        String gender = "";
        if (genderFilter == 0) {
            gender = gender + "";
        } else if (genderFilter == 1) {
            gender = gender + " AND gender_id='M' ";
        } else if (genderFilter == 2) {
            gender = gender + " AND gender_id='F' ";
        } else if (genderFilter == 3) {
            gender = gender + " AND gender_id='O' ";
        }
        // These local queries join follow_up without the screening table, so they have no
        // lost_follow or controlled conditions.
        String query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) = '" + date1 + "' " +
                "AND p.type=1 AND f.type ='" + FollowUpType.P.toString() + "' " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        // Prints the full SQL to standard output before it is run.
        System.out.println("Priority Screening " + query);
        Cursor cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_screening_follow));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
                    // Every row from this method is tagged TYPE 10, except the FollowUpType.CP
                    // rows, which are tagged 9.
                    hashMap.put("TYPE", "10");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) = '" + date1 + "' " +
                "AND p.type=1 AND f.type ='" + FollowUpType.CS.toString() + "' " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        System.out.println("Complete Screening " + query);
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.screening_follow));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
                    hashMap.put("TYPE", "10");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The ReportQueryBuilder query takes the disease key string itself, not the numeric code
        // used by the local queries. It is empty when the selected label contains "--".
        String disease = "";
        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {
            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {
                disease = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
            }
        }

        // The ReportQueryBuilder query gets its own name, village, disease and gender clauses from
        // the raw filter values, plus its report date and the SCKey preference. It runs as
        // returned, without the local name string, so its filtering and grouping are whatever the
        // builder applies. Its columns have different names, and its rows carry no UKEY.
        query = ReportQueryBuilder.buildQuery(ReportQueryBuilder.getReportDate(),
                ReportQueryBuilder.nameClause(searchNameInput.getText().toString()),
                ReportQueryBuilder.villageClause(villageSpinner.getSelectedItem().toString()),
                ReportQueryBuilder.diseaseClause(disease),
                GenderFilters.genderTypeClause(genderFilter),
                " AND age >= 30", SessionUtils.getStringPreference("SCKey"));
        System.out.println("Daily Report Re-Screening ==  " + query);
        cursor = database.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("ind_id")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("ind_name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("ind_village_name")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("screening_due_date")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("screening_type_id")));
                    // GROUP and ACTION both take screening_status. That is the value showPage
                    // compares with "First Screening" and "Rescreening" to pick the date format
                    // for these rows.
                    hashMap.put("GROUP", cursor.getString(cursor.getColumnIndexOrThrow("screening_status")));
                    hashMap.put("ACTION", cursor.getString(cursor.getColumnIndexOrThrow("screening_status")));
                    hashMap.put("TYPE", "10");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // FollowUpType.CBAC follow-ups due today. GROUP and ACTION both show the same resource
        // text.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) = '" + date1 + "' " +
                "AND p.type=1 AND f.type ='" + FollowUpType.CBAC.toString() + "' " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        System.out.println("Re-fill CBAC & Re-Screening " + query);
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
                    hashMap.put("TYPE", "10");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Joins screening so that max(s.workflow_action_id) can be taken per uKey group as w_id.
        // That value becomes WORK_FLOW_ID and reaches PatientOpener as workFlowId.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,f.reason, v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,max(s.workflow_action_id) as w_id " +
                " from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) = '" + date1 + "' " +
                "AND p.type=1 AND f.type ='" + FollowUpType.CP.toString() + "' " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;

        System.out.println("Complete Profile " + query);
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    // The reason column is appended to the label. A NULL reason shows as "null",
                    // as in the other reason-based rows.
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.profile_follow) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.profile_follow) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    hashMap.put("TYPE", "9");
                    hashMap.put("WORK_FLOW_ID", cursor.getString(cursor.getColumnIndexOrThrow("w_id")));
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The total of all five sources, including the rows from ReportQueryBuilder.
        screenCount = tempResults.size();
    }

    /**
     * Runs five queries for the priority tile and sets priorityCount to their total row count. The
     * rows are tagged with TYPE 0, 2, 2, 3 and 5 in query order.
     */
    private void loadUncontrolledRows() {
        ArrayList<HashMap<String, String>> tempResults = new ArrayList<>();

        Date date = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The same four dates as in loadDueFollowUps: today, then 7, 14 and 21 days earlier.
        String d1 = df.format(cal.getTime());
        cal.add(Calendar.DATE, -7);
        String d2 = df.format(cal.getTime());
        cal.add(Calendar.DATE, -7);
        String d3 = df.format(cal.getTime());
        cal.add(Calendar.DATE, -7);
        String d4 = df.format(cal.getTime());

        String name = "";
        if (!searchNameInput.getText().toString().isEmpty()) {
            if (searchNameInput.getText().toString().trim().length() > 0) {
                name = " AND i.name LIKE '%" + searchNameInput.getText().toString().replace("'", "''") + "%'";
            }
        }
        if (!villageSpinner.getSelectedItem().toString().isEmpty()) {
            if (villageSpinner.getSelectedItemPosition() == 0) {
                // important for all will execute automatically
            } else {
                if (!villageSpinner.getSelectedItem().toString().isEmpty()) {
                    name = name + " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
                }
            }
        }
        if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {
            if (!diseaseSpinner.getSelectedItem().toString().contains("--")) {
                String diseaseKey = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
                name = name + " AND f.disease_type_id = '" + String.valueOf(AppHelper.diseaseCodes.get(diseaseKey)) + "'";
            }
        }
        name += " group by uKey";

        String gender = "";
        if (genderFilter == 0) {
            gender = gender + "";
        } else if (genderFilter == 1) {
            gender = gender + " AND gender_id='M' ";
        } else if (genderFilter == 2) {
            gender = gender + " AND gender_id='F' ";
        } else if (genderFilter == 3) {
            gender = gender + " AND gender_id='O' ";
        }
        // FollowUpType.M follow-ups with s.controlled = 0, due on one of the four weekly dates.
        // This is the counterpart of the controlled = 1 query in loadDueFollowUps.
        String query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND (DATE(due_date) = '" + d1 + "' OR DATE(due_date) = '" + d2 + "'" +
                " OR DATE(due_date) = '" + d3 + "' OR DATE(due_date) = '" + d4 + "') " +
                "AND p.type=1 AND s.controlled =0 AND (s.lost_follow=0 or s.lost_follow=2)" +
                " AND f.type = '" + FollowUpType.M.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        Cursor cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_uncontrolled));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_uncontrolled_action));
                    hashMap.put("PRIORITY", "TRUE");
                    hashMap.put("TYPE", "0");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // FollowUpType.LA follow-ups with lost_follow 1 or 3. The due date test uses <=, so these
        // rows stay listed every day after they fall due until completed is no longer 0.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) <= '" + d1 + "' " +
                "AND p.type=1 AND (s.lost_follow = 1 or s.lost_follow = 3) " +
                "AND f.type = '" + FollowUpType.LA.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_lost_anm));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_lost_anm_action));
                    hashMap.put("TYPE", "2");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // FollowUpType.LM follow-ups with lost_follow = 2, also kept from their due date onward by
        // the <= test.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND DATE(due_date) <= '" + d1 + "' " +
                "AND p.type=1 AND s.lost_follow = 2 " +
                "AND f.type = '" + FollowUpType.LM.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) ";
        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_lost_mo));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_lost_mo_action));
                    hashMap.put("PRIORITY", "TRUE");
                    hashMap.put("TYPE", "2");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // FollowUpType.E follow-ups coming from either the secondary or the tertiary facility, due
        // on one of the four weekly dates. Tagged TYPE 3, where the PHC query in loadDueFollowUps
        // uses 4.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,f.reason from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE (from_facility='" + FacilityType.SECONDARY.getId() + "' OR from_facility='"+FacilityType.TERTIARY.getId()+"')" +
                "AND completed=0 AND active=1 " +
                "AND (DATE(due_date) = '" + d1 + "' OR DATE(due_date) = '" + d2 + "'" +
                " OR DATE(due_date) = '" + d3 + "' OR DATE(due_date) = '" + d4 + "') " +
                "AND p.type=1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '"+ FollowUpType.E.toString()+"' " +
                "AND (i.ind_state = 0 OR i.ind_state is NULL) ";
        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_special) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_special_action) + " " + cursor.getString(cursor.getColumnIndexOrThrow("reason")));
                    hashMap.put("PRIORITY", "TRUE");
                    hashMap.put("TYPE", "3");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // FollowUpType.T follow-ups with s.controlled = 1. DIFF_DATE uses the same truncated
        // year.monthday subtraction as age, but on due_date. It is stored under DATEDIFF, and the
        // action label is the treatment-review text.
        query = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE from individual i " +
                "left join follow_up f on f.individual_id = i.id " +
                "left join screening s on f.screening_id = s.id " +
                "left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id " +
                "left join family fm on i.family_id = fm.id " +
                "left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 " +
                "AND (DATE(due_date) = '" + d1 + "' OR DATE(due_date) = '" + d2 + "'" +
                " OR DATE(due_date) = '" + d3 + "' OR DATE(due_date) = '" + d4 + "') " +
                "AND p.type=1 AND s.controlled =1 AND (s.lost_follow=0 or s.lost_follow=2)" +
                " AND f.type = '" + FollowUpType.T.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        query = query + " AND age >= 30" + gender;
        cursor = database.rawQuery(query + name, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    hashMap.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    hashMap.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    hashMap.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    hashMap.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    hashMap.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    hashMap.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    hashMap.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_monthly));
                    hashMap.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_treatment_review));
                    hashMap.put("PRIORITY", "TRUE");
                    hashMap.put("DATEDIFF", cursor.getString(cursor.getColumnIndexOrThrow("DIFF_DATE")));
                    hashMap.put("TYPE", "5");
                    hashMap.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    hashMap.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));

                    resultRows.add(hashMap);
                    tempResults.add(hashMap);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Counts every row from the five queries, so the tile shows the total number of row maps
        // produced.
        priorityCount = tempResults.size();
    }

    /**
     * Finds and fills every widget, applies the restored spinner positions, wires all click
     * handlers and then starts the first load. It must run before any loader, because the loaders
     * read searchNameInput and the spinners without checking for null.
     */
    private void initViews(View inflate) {
        rootView = inflate;
        // The DAO that showPage queries for each row's photograph.
        photoDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();

        // Initiate UI widgets
        searchNameInput = (EditText) inflate.findViewById(R.id.search_Name);
        villageSpinner = (Spinner) inflate.findViewById(R.id.search_village);
        // Builds the village list with "All" first and removes the first "--Select--" entry if
        // present. Position 0 is therefore always "All", and villageArg refers to positions in
        // this final array.
        String[] strings = AppHelper.getVillageNames(false);
        String[] stringWithAll = new String[strings.length + 1];
        stringWithAll[0] = "All";
        int i = 1;
        for (String s : strings) {
            stringWithAll[i] = s;
            i++;
        }
        List<String> temp = new ArrayList<>(Arrays.asList(stringWithAll));
        temp.remove("--Select--");
        String[] finalArray = temp.toArray(new String[0]);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_textview, finalArray);
        villageSpinner.setAdapter(genderAdapter);
        villageSpinner.setSelection(villageArg);

        diseaseSpinner = (Spinner) inflate.findViewById(R.id.search_disease);
        ArrayAdapter<CharSequence> markAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.report_disease_list, R.layout.spinner_textview);
        diseaseSpinner.setAdapter(markAdapter);
        diseaseSpinner.setSelection(diseaseArg);
        genderSpinner = (Spinner) inflate.findViewById(R.id.cancer_db_gender_change);
        ArrayAdapter<CharSequence> gAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.workplan_gender, R.layout.spinner_textview);

        genderSpinner.setAdapter(gAdapter);
        // Only positions 1 to 3 are restored. Any other genderArg leaves the spinner at its
        // default and genderFilter at 0.
        if (genderArg > 0 && genderArg < 4) {
            genderFilter = genderArg;
            genderSpinner.setSelection(genderFilter);
        }
        // Selection only updates genderFilter and triggers no load. A gender change shows up after
        // the next search or tile click.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                genderFilter = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The frequency spinner starts on position 1, which is this screen, and a callback at
        // position 1 does nothing. Positions 0 and 2 call navigateTo with 8 and 9. Each is passed
        // a bundle holding the non-zero filter positions, under the keys that onCreateView reads.
        Spinner taskSpinner = (Spinner) inflate.findViewById(R.id.spinner_task_frequency);
        ArrayAdapter<CharSequence> freqAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.freq_array, R.layout.spinner_textview);
        taskSpinner.setAdapter(freqAdapter);
        taskSpinner.setSelection(1);
        taskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                if (villageSpinner.getSelectedItemPosition() != 0) {
                    args.putInt("villagePos", villageSpinner.getSelectedItemPosition());
                }
                if (diseaseSpinner.getSelectedItemPosition() != 0) {
                    args.putInt("diseasePos", diseaseSpinner.getSelectedItemPosition());
                }
                if (genderSpinner.getSelectedItemPosition() != 0) {
                    args.putInt("genderPos", genderSpinner.getSelectedItemPosition());
                }
                if (position == 0) {
                    MainActivity.getInstance2().navigateTo(8, args);
                }
                if (position == 2) {
                    MainActivity.getInstance2().navigateTo(9, args);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ImageButton searchButton = (ImageButton) inflate.findViewById(R.id.search_search);
        searchButton.setOnClickListener(this::onSearchClick);

        ImageButton homeButton = (ImageButton) inflate.findViewById(R.id.screen_home);
        homeButton.setOnClickListener(ScreeningReportFragment::onHomeClick);

        resultTable = (TableLayout) inflate.findViewById(R.id.search_patient_resultSet);
        headerTable = (TableLayout) inflate.findViewById(R.id.search_patient_resultSet_header);
        nextPageLayout = (RelativeLayout) inflate.findViewById(R.id.individual_search_nextPage_viewgroup);
        // Stays hidden until updatePaging runs after the first load.
        nextPageLayout.setVisibility(View.GONE);

        backView = (TextView) inflate.findViewById(R.id.search_result_back);
        nextView = (TextView) inflate.findViewById(R.id.search_result_next);
        backView.setText(MainActivity.getInstance2().getResources().getString(R.string.back));
        nextView.setText(MainActivity.getInstance2().getResources().getString(R.string.next));
        backView.setOnClickListener(this::onBackClick);
        nextView.setOnClickListener(this::onNextClick);
        resultInfoView = (TextView) inflate.findViewById(R.id.search_result_info);

        pageIndex = 0;
        allCountView = (TextView) inflate.findViewById(R.id.all_count);
        priorityCountView = (TextView) inflate.findViewById(R.id.priority_count);
        generalCountView = (TextView) inflate.findViewById(R.id.general_count);
        screenCountView = (TextView) inflate.findViewById(R.id.screen_count);
        profileCountView = (TextView) inflate.findViewById(R.id.profile_count);

        LinearLayout all = (LinearLayout) inflate.findViewById(R.id.list_all_layout);
        all.setOnClickListener(this::onAllClick);
        LinearLayout priority = (LinearLayout) inflate.findViewById(R.id.list_priority_layout);
        priority.setOnClickListener(this::onPriorityClick);
        LinearLayout general = (LinearLayout) inflate.findViewById(R.id.list_general_layout);
        general.setOnClickListener(this::onGeneralClick);
        LinearLayout screen = (LinearLayout) inflate.findViewById(R.id.list_screen_layout);
        screen.setOnClickListener(this::onScreenClick);
        LinearLayout complete = (LinearLayout) inflate.findViewById(R.id.list_complete_layout);
        complete.setOnClickListener(this::onCompleteClick);

        // The first load uses the current listType, which is 0 on a newly created fragment, so all
        // three loaders run.
        new ReportLoadTask().execute(listType);
    }

    /**
     * Keeps the current tile and reloads with whatever the filters show now, starting again from
     * the first page.
     */
    private void onSearchClick(View v) {
        resultRows = new ArrayList<>();
        pageIndex = 0;
        new ReportLoadTask().execute(listType);
    }

    /**
     * Decrements the page. Going below 0 puts it back to 0 and shows a toast instead of redrawing.
     * The back view is hidden on page 0, so this branch is mainly a guard.
     */
    private void onBackClick(View v) {
        pageIndex--;
        if (pageIndex < 0) {
            pageIndex = 0;
            Toast.makeText(getActivity(), MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_back_results), Toast.LENGTH_SHORT).show();
        } else {
            updatePaging();
        }
    }

    /**
     * Increments the page. Reaching pageCount sets it back to pageCount - 1 and shows a toast, so
     * the visible page does not change.
     */
    private void onNextClick(View v) {
        pageIndex++;
        if (pageIndex >= pageCount) {
            pageIndex = pageCount - 1;
            Toast.makeText(getActivity(), MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_next_results), Toast.LENGTH_SHORT).show();
        } else {
            updatePaging();
        }
    }

    /**
     * Each tile sets its header colour and listType, clears the rows and the page, and starts a
     * new load.
     */
    private void onAllClick(View v) {
        navColor = R.color.nav_bar_color;
        listType = 0;
        resultRows = new ArrayList<>();
        pageIndex = 0;
        new ReportLoadTask().execute(listType);
    }

    private void onPriorityClick(View v) {
        navColor = R.color.oral_yellow;
        listType = 1;
        resultRows = new ArrayList<>();
        pageIndex = 0;
        new ReportLoadTask().execute(listType);
    }

    private void onGeneralClick(View v) {
        navColor = R.color.blue_light;
        listType = 2;
        resultRows = new ArrayList<>();
        pageIndex = 0;
        new ReportLoadTask().execute(listType);
    }

    private void onScreenClick(View v) {
        navColor = R.color.vision_green;
        listType = 3;
        resultRows = new ArrayList<>();
        pageIndex = 0;
        new ReportLoadTask().execute(listType);
    }

    /**
     * runLoader has no case for listType 4, so this load runs no loader. The list comes out empty
     * and the count labels repeat the counts of the previous load.
     */
    private void onCompleteClick(View v) {
        navColor = R.color.aplpha_blue;
        listType = 4;
        resultRows = new ArrayList<>();
        pageIndex = 0;
        new ReportLoadTask().execute(listType);
    }


    /**
     * Sets the range text, the back/next visibility and the page content. With 23 rows and
     * pageCount 3, page 0 shows "1 - 10 Of 23" and page 2 shows "21 - 23 Of 23". With a single
     * page it shows "1 - 7 Of 7", or "0 - 0 Of 0" when empty, and hides both arrows.
     */
    private void updatePaging() {
        // The last row number on the current page, capped at totalCount so that the final page
        // does not show 30 for 23 rows.
        long currenPageLastIndex = (pageIndex + 1) * 10L;
        if (currenPageLastIndex > totalCount) {
            currenPageLastIndex = totalCount;
        }
        boolean showNavigation;
        if (pageCount > 1) {
            showNavigation = true;
            resultInfoView.setText(String.format("%d - %d Of %d", (pageIndex * 10) + 1,
                    currenPageLastIndex, totalCount));
            nextPageLayout.setVisibility(View.VISIBLE);
        } else {
            showNavigation = false;
            resultInfoView.setText(String.format("%s - %d Of %d", (totalCount > 0) ? "1" : "0",
                    totalCount, totalCount));
            nextPageLayout.setVisibility(View.VISIBLE);
            backView.setVisibility(View.GONE);
            nextView.setVisibility(View.GONE);
        }

        // With several pages, the first page hides back, the last page hides next, and pages in
        // between show both.
        if (pageIndex < 1 && showNavigation) {
            backView.setVisibility(View.GONE);
            nextView.setVisibility(View.VISIBLE);
        } else if (pageIndex >= pageCount - 1 && showNavigation) {
            backView.setVisibility(View.VISIBLE);
            nextView.setVisibility(View.GONE);
        } else if (showNavigation) {
            backView.setVisibility(View.VISIBLE);
            nextView.setVisibility(View.VISIBLE);
        }

        // The whole row list is sorted by date on every page change, before showPage takes its ten
        // rows. The page contents therefore follow the sorted order, not the loader order.
        showPage(ListSorter.sortByDate(resultRows), pageIndex);
    }

    /**
     * Reads the saved spinner positions before calling initViews, because initViews applies them
     * and then starts the first load. It returns rootView, which initViews sets to the inflated
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.report, container, false);
        resultRows.clear();
        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey("genderPos")) {
                genderArg = args.getInt("genderPos");
            }
            if (args.containsKey("diseasePos")) {
                diseaseArg = args.getInt("diseasePos");
            }
            if (args.containsKey("villagePos")) {
                villageArg = args.getInt("villagePos");
            }
        }
        initViews(v);
        appContext = getActivity().getApplicationContext();
        return rootView;
    }

    /**
     * Static because it needs no fragment state. It calls navigateTo with 6 and no arguments.
     */
    private static void onHomeClick(View v) {
        MainActivity.getInstance2().navigateTo(6, null);
    }

    /**
     * Runs the loaders off the UI thread and then updates the screen. The Cursor result type is
     * not used, because doInBackground always returns null.
     */
    private class ReportLoadTask extends AsyncTask<Integer, Void, Cursor> {
        private ProgressDialog dialog;

        /**
         * For listType 0 the loaders run in the order uncontrolled, due follow-ups, screening,
         * which is the order rows reach resultRows before sorting. Every other value runs at most
         * one loader.
         */
        private void runLoader(int listType) {
            switch (listType) {
                case 0:
                    loadUncontrolledRows();
                    loadDueFollowUps();
                    loadScreeningRows();
                    break;
                case 1:
                    loadUncontrolledRows();
                    break;
                case 2:
                    loadDueFollowUps();
                    break;
                case 3:
                    loadScreeningRows();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // A task that has been superseded by a newer load only closes its own dialog, so it
            // never overwrites the newer task's counts or page.
            if (this != currentTask) {
                dialog.dismiss();
                return;
            }
            priorityCountView.setText(String.format("%d", priorityCount));
            generalCountView.setText(String.format("%d", generalCount));
            screenCountView.setText(String.format("%d", screenCount));
            // The profile count is always shown as 0, and the All total adds only the three loader
            // counts.
            profileCountView.setText(String.format("%d", 0));

            int allCount = priorityCount + generalCount + screenCount + 0;

            allCountView.setText(String.format("%d", allCount));
            drawHeader(navColor);
            totalCount = resultRows.size();
            // Rounds up to whole pages of ten: 23 rows give 2 + 1 = 3 pages, 20 give exactly 2,
            // and 0 give 0.
            pageCount = (totalCount / 10) + ((totalCount % 10 > 0) ? 1 : 0);
            updatePaging();
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created per load and dismissed in onPostExecute. It is cancelable, but
            // cancelling only closes the dialog; the load keeps running and still updates the
            // screen unless a newer load has started.
            currentTask = this;
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
            // Each task keeps its own dialog reference, so it dismisses its own dialog even after
            // a newer task has replaced progressDialog.
            dialog = progressDialog;
        }

        @Override
        protected Cursor doInBackground(Integer... params) {
            // Starts each load from a new list before the loaders append to it, so rows never
            // carry over from an earlier load.
            resultRows = new ArrayList<>();
            runLoader(params[0]);
            return null;
        }
    }

}
