/*
 * Shows a paged, filterable worklist of patients whose follow-ups or screenings fall due around
 * today, read with raw SQL from the app's SQLCipher database. onCreateView restores filter
 * positions from the fragment arguments and calls initViews, which wires the spinners, buttons and
 * category tabs and starts a LoadPatientsTask. That task rebuilds patientRows on a worker thread
 * by running one, several or none of the three loader methods chosen by listType; each loader
 * appends one string map per result row and sets its own count field. Back on the UI thread the
 * task fills the count badges, redraws the header and computes pageCount, and updatePageView sorts
 * the rows by date and has showPatientRows draw ten of them per page. Back, next, search and tab
 * clicks either move pageIndex or start a new load.
 */
package app.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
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

import app.log.ResponseError;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.photograph;

import app.util.FollowUpConstants;
import app.util.FontUtils;
import app.util.ListSorter;
import app.util.PatientOpener;
import app.util.SessionUtils;
import app.util.AppHelper;

import app.dialog.GenderFilters;

import query.ReportQueryBuilder;

/**
 * The fields below are shared between the UI thread and LoadPatientsTask: the click handlers set
 * listType, highlightColor and pageIndex, the loaders fill patientRows and the three count fields,
 * and onPostExecute reads them all to redraw the screen.
 */
public class ReportFragment extends Fragment {

	View rootView;
	private Context appContext;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

	/**
	 * Taken from MainActivity's database helper when the fragment object is constructed, so
	 * MainActivity.getInstance2() must already return an activity with its helper available at
	 * that moment; every loader runs its rawQuery calls on this handle.
	 */
	SQLiteDatabase database = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();

	private EditText searchNameField;
	private Spinner villageSpinner;
	private Spinner diseaseSpinner;
	private Spinner genderSpinner;
	/**
	 * Gender spinner position used by every follow-up query: 0 adds no condition, and 1, 2 and 3
	 * add gender_id 'M', 'F' or 'O'; any other value also adds nothing, because the loaders'
	 * switches have no default branch.
	 */
	private int genderFilter = 0;
	private TableLayout resultTable;
	private RelativeLayout nextPageLayout;
	private TextView backButton;
	private TextView nextButton;
	private TextView resultInfoView;
	private ProgressDialog progressDialog;
	/**
	 * The most recently started task; each new task cancels this one in onPreExecute and then
	 * takes its place.
	 */
	private LoadPatientsTask loadTask;
	/**
	 * One map per query result row, with keys such as cphm_id, UKEY, NAME, VILLAGE, AGE, DATE,
	 * DISEASE, GROUP, ACTION, TYPE, GENDER and MSTATUS; a fresh list is assigned before each load,
	 * and the loaders append to it while holding the fragment's monitor.
	 */
	private ArrayList<HashMap<String, String>> patientRows = new ArrayList<>();
	/**
	 * Looked up in initViews and queried once per displayed row in showPatientRows to find that
	 * patient's photograph.
	 */
	private RuntimeExceptionDao<photograph, Integer> photographDao;

	/**
	 * Holds a color resource id rather than a color value; buildHeaderRow resolves it through
	 * getColor, and each tab click swaps it before reloading.
	 */
	int highlightColor = R.color.nav_bar_color;
	private TextView allCountView;
	private TextView priorityCountView;
	private TextView generalCountView;
	private TextView screenCountView;
	private TextView profileCountView;
	/**
	 * Chooses which loaders LoadPatientsTask.runLoad calls: 0 runs all three, 1, 2 and 3 run one
	 * each, and 4 or any other value runs none. It is kept between loads, so search reloads the
	 * tab last chosen.
	 */
	int listType = 0;
	/**
	 * These three are written only by loadFollowUpPatients, loadScreeningPatients and
	 * loadPriorityPatients respectively, so a load that skips a loader leaves that count at the
	 * value from an earlier load.
	 */
	private int priorityCount = 0;
	private int generalCount = 0;
	private int screenCount = 0;
	/**
	 * pageCount and totalCount are set in onPostExecute from the size of patientRows; pageIndex is
	 * the zero-based page shown, moved by the back and next buttons, and each page holds ten rows.
	 */
	private int pageCount = 0;
	private int pageIndex = 0;
	private int totalCount = 0;
	private TableLayout headerTable;
	/**
	 * Read from AppHelper.getSubcenter() when the fragment object is constructed, so a current
	 * subcenter must exist by then.
	 */
	private String userId1 = AppHelper.getSubcenter().getId();
	private int extraCount = 0;
	/**
	 * Spinner positions copied from the fragment arguments in onCreateView and applied in
	 * initViews, so a list opened from another screen starts with the filters chosen there; 0 is
	 * the default.
	 */
	private int genderPosition = 0;
	private int diseasePosition = 0;
	private int villagePosition = 0;

	/**
	 * Runs one load of patientRows: onPreExecute shows a dialog on the UI thread, doInBackground
	 * runs the loaders on a worker thread, and onPostExecute updates the badges, header and page
	 * on the UI thread. doInBackground returns null, so onPostExecute works only from the
	 * fragment's fields.
	 */
	private class LoadPatientsTask extends AsyncTask<Integer, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling with false does not stop a doInBackground that is already running; it
			// makes AsyncTask call onCancelled instead of onPostExecute for the older task, so
			// only the newest task redraws the views.
			if (loadTask != null) {
				loadTask.cancel(false);
			}
			loadTask = this;
			// Stored in the shared field so onPostExecute can dismiss it; it is cancelable, so the
			// user can close it with back while the load carries on.
			progressDialog = new ProgressDialog(MainActivity.getInstance2());
			progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
			progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected Cursor doInBackground(Integer... params) {
			// Locking on the fragment keeps a new task from resetting patientRows while an older
			// task is still appending to it in its loaders.
			synchronized (ReportFragment.this) {
				// Replaced here as well as in the click handlers, so each load starts from an
				// empty list whichever path started it.
				patientRows = new ArrayList<>();
				runLoad(params[0]);
			}

			return null;
		}

		/**
		 * Rows are appended in call order (follow-ups first when all three run), but the order
		 * shown comes from ListSorter.sortByDate in updatePageView. The follow-up loader feeds
		 * priorityCount, loadScreeningPatients feeds generalCount and loadPriorityPatients feeds
		 * screenCount.
		 */
		private void runLoad(int type) {
			switch (type) {
				case 0 : // ALL
					loadFollowUpPatients();
					loadScreeningPatients();
					loadPriorityPatients();
					break;
				case 1 : // PRIORITY
					loadFollowUpPatients();
					break;
				case 2 : // GENERAL
					loadScreeningPatients();
					break;
				case 3 : // SCREENING
					loadPriorityPatients();
					break;
				// Runs no query: the list comes out empty and all three counts keep the values
				// from the last load that set them.
				case 4 : // PROFILE
					break;

				default:
					break;
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);

			// Each badge shows whatever count its loader last produced, which for skipped loaders
			// is the value from an earlier load.
			priorityCountView.setText("" + priorityCount);
			generalCountView.setText("" + generalCount);
			screenCountView.setText("" + screenCount);
			// The profile badge is always written as 0, and the total below adds 0 for it, so it
			// never changes the All badge.
			profileCountView.setText(0+"");
			// Sum of the three counts; for example 4 + 7 + 2 puts 13 in the All badge.
			int total = priorityCount + generalCount + screenCount + 0;
			allCountView.setText("" + total);

			// Redrawn on every load so the header background follows the tab whose click set
			// highlightColor.
			buildHeaderRow(highlightColor);
			totalCount = patientRows.size();
			// Integer division rounded up: 23 rows give 2 + 1 = 3 pages, exactly 20 give 2, and 0
			// rows give 0 pages.
			pageCount = (totalCount / 10) + (totalCount % 10 > 0 ? 1 : 0);
			updatePageView();

			// Dismissed only after the first page is drawn, so the dialog covers both the queries
			// and the row building.
			progressDialog.dismiss();
		}
	}

	/**
	 * Replaces the single header row with five bold column titles on a background of the given
	 * color resource; because each title has width 0, the weights 1, 0.8, 0.9, 0.9 and 0.5 split
	 * the row width between them. SessionUtils.checkSession is called first on every redraw.
	 */
	private void buildHeaderRow(int color) {
		SessionUtils.checkSession();
		headerTable.removeAllViews();

		TableRow row = new TableRow(MainActivity.getInstance2());
		// TableRow.LayoutParams extends MarginLayoutParams, so the cast below holds and lets
		// 12-pixel margins be set on both sides of a row 50 pixels high with weight 20.
		ViewGroup.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				50,20);
		ViewGroup.MarginLayoutParams trLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
		trLayoutParams.setMargins(12,0,12,0);
		row.setLayoutParams(trLayoutParams);
		row.setPadding(0, 20, 0, 20);

		TextView nameView = new TextView(MainActivity.getInstance2());
		TableRow.LayoutParams nameLayoutParams = new TableRow.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		nameView.setLayoutParams(nameLayoutParams);
		nameView.setPadding(10, 0, 5, 0);
		nameView.setTextSize(15);
		nameView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
		nameView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
		nameView.setText(MainActivity.getInstance2().getString(R.string.report_patient_details));
		row.addView(nameView);

		TextView nameView1 = new TextView(MainActivity.getInstance2());
		TableRow.LayoutParams nameLayoutParams1 = new TableRow.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
		nameView1.setLayoutParams(nameLayoutParams1);
		nameView1.setPadding(5, 0, 5, 0);
		nameView1.setTextSize(15);
		nameView1.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
		nameView1.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
		nameView1.setText(MainActivity.getInstance2().getString(R.string.villageName));
		row.addView(nameView1);

		TextView nameViewDisease = new TextView(MainActivity.getInstance2());
		TableRow.LayoutParams nameLayoutParamsDisease = new TableRow.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
		nameViewDisease.setLayoutParams(nameLayoutParamsDisease);
		nameViewDisease.setPadding(5, 0, 5, 0);
		nameViewDisease.setTextSize(15);
		nameViewDisease.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
		nameViewDisease.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
		nameViewDisease.setText(MainActivity.getInstance2().getString(R.string.report_disease));
		row.addView(nameViewDisease);

		TextView actionView = new TextView(MainActivity.getInstance2());
		TableRow.LayoutParams actionLayoutParaMs = new TableRow.LayoutParams(
				0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
		actionView.setLayoutParams(actionLayoutParaMs);
		actionView.setPadding(5, 0, 5, 0);
		actionView.setTextSize(15);
		actionView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
		actionView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
		actionView.setText(MainActivity.getInstance2().getString(R.string.report_action_point));
		row.addView(actionView);

		TextView dueDateView = new TextView(MainActivity.getInstance2());
		TableRow.LayoutParams dueDateLayoutParaMs = new TableRow.LayoutParams(
				0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
		dueDateView.setLayoutParams(dueDateLayoutParaMs);
		dueDateView.setPadding(5, 0, 5, 0);
		dueDateView.setTextSize(15);
		dueDateView.setTypeface(FontUtils.loadRobotoBoldFont(MainActivity.getInstance2()));
		dueDateView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
		dueDateView.setText(MainActivity.getInstance2().getString(R.string.report_due_date));
		row.addView(dueDateView);

		// The color argument is a resource id, so it must be resolved through the resources before
		// use as a background.
		row.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(color));

		// removeAllViews above keeps exactly one header row in the table however often this runs.
		headerTable.addView(row);
	}

	/**
	 * Fills the general list from four follow-up queries that share one filter suffix, tags each
	 * row with a group label, action text and TYPE value, and sets generalCount to the total
	 * number of rows across the four.
	 */
	private void loadScreeningPatients() {
		List<HashMap<String, String>> all = new ArrayList<>();
		Cursor c;
		Date date = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		SimpleDateFormat sdf_display = new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
		String today = sdf.format(calendar.getTime());
		// Dates are formatted yyyy-MM-dd so they compare as text with DATE(due_date). The calendar
		// moves 7 days ahead for dueTo, then 28 back from there, so dueFrom is 21 days before
		// today: the window runs from three weeks ago to one week ahead.
		calendar.add(Calendar.DATE, 7);
		String dueTo = sdf.format(calendar.getTime());
		calendar.add(Calendar.DATE, -28);
		String dueFrom = sdf.format(calendar.getTime());
		String genderType = "";

		// Gender clause appended to each query below; positions 1 to 3 of the gender spinner map
		// to 'M', 'F' and 'O'.
		switch (genderFilter) {
			case 0:
				genderType = "";
				break;
			case 1:
				genderType = " AND gender_id='M' ";
				break;
			case 2:
				genderType = " AND gender_id='F' ";
				break;
			case 3:
				genderType = " AND gender_id='O' ";
				break;
		}

		String search = "";
		// Non-blank text adds a LIKE on the patient name, with single quotes doubled so an
		// apostrophe stays inside the SQL literal; text such as ab'c becomes i.name LIKE
		// '%ab''c%'.
		if (!searchNameField.getText().toString().isEmpty() && searchNameField.getText().toString().trim().length() > 0) {
			search = " AND i.name LIKE '%" + searchNameField.getText().toString().replace("'", "''") + "%'";
		}
		// The "All" entry that initViews puts at position 0 adds no village condition.
		if (!villageSpinner.getSelectedItem().toString().isEmpty()
				&& villageSpinner.getSelectedItemPosition() != 0) {
			// The village name is matched exactly, quotes doubled the same way as in the name
			// search.
			search = search + " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
		}
		// Any entry whose text contains "--" adds no disease condition. Otherwise the selected
		// position picks the item at the same index of R.array.report_disease_list_key, so that
		// array must stay parallel to R.array.report_disease_list shown in the spinner, and
		// AppHelper.diseaseCodes maps that key to the code compared with f.disease_type_id.
		if (!diseaseSpinner.getSelectedItem().toString().isEmpty() && !diseaseSpinner.getSelectedItem().toString().contains("--")) {
			String disease = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
			search = search + " AND f.disease_type_id = '" + AppHelper.diseaseCodes.get(disease) + "'";
		}
		// Appended last because GROUP BY must follow every WHERE condition. Grouping on uKey, the
		// follow_up id, collapses the extra rows the left joins to photograph and id_mgmt produce
		// when a person has several matches, leaving one row per follow-up.
		search = search + " group by uKey";
		String priQuery;

		// E-type follow-ups from the PHC facility due in the three-week-back, one-week-ahead
		// window, whose screening lost_follow is 0 or 2. Age subtracts the 'Y.MMDD' forms of now
		// and the birth date and truncates: a 30-year gap whose birthday is still to come this
		// year gives 30 minus about 0.02, cast to 29. Requiring p.type=1 drops people with no
		// type-1 photograph row, and SQLite accepts the age alias inside WHERE.
		priQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,f.reason from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
			"WHERE from_facility='" + FacilityType.PHC.getId() + "' AND completed=0 AND active=1 AND " +
					"DATE(due_date) >= '" + dueFrom + "' AND DATE(due_date) <= '" + dueTo + "' "
					+ "AND p.type=1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + FollowUpConstants.FollowUpType.E.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " +
					"AND age >= 30" + genderType;
		// All values are concatenated into the SQL text, so no bind arguments are passed.
		c = database.rawQuery(priQuery + search, null);
		if (c != null) {
			// moveToFirst returns false for an empty result, so the do-while body never runs on a
			// cursor with no rows.
			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map;
					map = new HashMap<>();
					int IndID = c.getColumnIndexOrThrow("indId");
					map.put("cphm_id", c.getString(IndID));// ind id
					int UKEY = c.getColumnIndexOrThrow("uKey");
					map.put("UKEY", c.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = c.getColumnIndexOrThrow("name");
					map.put("NAME", c.getString(NAME));
					int VILLAGEID = c.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", c.getString(VILLAGEID));
					int AGE = c.getColumnIndexOrThrow("age");
					map.put("AGE", c.getString(AGE));
					int DATE = c.getColumnIndexOrThrow("dueDate");
					map.put("DATE", c.getString(DATE));
					int DISEASE = c.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", c.getString(DISEASE));
					// The follow-up reason is appended to both the group label and the action
					// text, separated by a space.
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_special) + " " +
							c.getString(c.getColumnIndexOrThrow("reason")));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_special_action) + " " +
							c.getString(c.getColumnIndexOrThrow("reason")));
					// TYPE travels with the row to showPatientRows, which parses it and hands it
					// to PatientOpener when the name is tapped.
					map.put("PRIORITY", "TRUE");
					map.put("TYPE", "4");
					map.put("GENDER", c.getString(c.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", c.getString(c.getColumnIndexOrThrow("marital_status")));
					// Each map goes both to patientRows, which is displayed, and to the local
					// list, whose size becomes generalCount.
					patientRows.add(map);
					all.add(map);
				} while (c.moveToNext());
			}
			c.close();
		}

		// R-type follow-ups sent to the subcenter and due from today up to one week ahead; unlike
		// the E and M queries, it places no condition on lost_follow or controlled.
		priQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
			"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 AND " +
					"DATE(due_date) >= '" + today + "' AND DATE(due_date) <= '" + dueTo + "' "
					+ "AND p.type=1 AND f.type = '" + FollowUpConstants.FollowUpType.R.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " +
					"AND age >= 30" + genderType;

		c = database.rawQuery(priQuery + search, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					int IndID = c.getColumnIndexOrThrow("indId");
					map.put("cphm_id", c.getString(IndID));// ind id
					int UKEY = c.getColumnIndexOrThrow("uKey");
					map.put("UKEY", c.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = c.getColumnIndexOrThrow("name");
					map.put("NAME", c.getString(NAME));
					int VILLAGEID = c.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", c.getString(VILLAGEID));
					int AGE = c.getColumnIndexOrThrow("age");
					map.put("AGE", c.getString(AGE));
					int DATE = c.getColumnIndexOrThrow("dueDate");
					map.put("DATE", c.getString(DATE));
					int DISEASE = c.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", c.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_risk));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_risk_action));
					map.put("TYPE", "1");
					map.put("GENDER", c.getString(c.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", c.getString(c.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (c.moveToNext());
			}
			c.close();
		}

		// M-type follow-ups for screenings marked controlled=1 with lost_follow 0 or 2, due
		// anywhere in the three-week-back, one-week-ahead window. DIFF_DATE uses the same 'Y.MMDD'
		// subtraction as age, but against due_date.
		priQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
			"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 AND " +
					"DATE(due_date) >= '" + dueFrom + "' AND DATE(due_date) <= '" + dueTo + "' "
					+ "AND p.type=1 AND s.controlled =1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + FollowUpConstants.FollowUpType.M.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL)" +
					" AND age >= 30" + genderType;

		c = database.rawQuery(priQuery + search, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					int IndID = c.getColumnIndexOrThrow("indId");
					map.put("cphm_id", c.getString(IndID));// ind id
					int UKEY = c.getColumnIndexOrThrow("uKey");
					map.put("UKEY", c.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = c.getColumnIndexOrThrow("name");
					map.put("NAME", c.getString(NAME));
					int VILLAGEID = c.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", c.getString(VILLAGEID));
					int AGE = c.getColumnIndexOrThrow("age");
					map.put("AGE", c.getString(AGE));
					int DATE = c.getColumnIndexOrThrow("dueDate");
					map.put("DATE", c.getString(DATE));
					int DISEASE = c.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", c.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_monthly));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_monthly_action));
					// DIFF_DATE is truncated like age: now 'Y.0310' against due 'Y.0305' gives
					// 0.0005, cast to 0; only a gap of a full calendar year or more yields a
					// non-zero value.
					int DATEDIDD = c.getColumnIndexOrThrow("DIFF_DATE");
					map.put("DATEDIFF", c.getString(DATEDIDD));
					map.put("TYPE", "0");
					map.put("GENDER", c.getString(c.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", c.getString(c.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (c.moveToNext());
			}
			c.close();
		}

		// S- and RS-type follow-ups to the subcenter due from today to one week ahead, both given
		// the referred label and TYPE 2.
		priQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
			"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND completed=0 AND active=1 AND " +
					"DATE(due_date) >= '" + today + "' AND DATE(due_date) <= '" + dueTo + "' "
					+ "AND p.type=1 AND f.type IN ('" + FollowUpConstants.FollowUpType.S.toString() + "','" + FollowUpConstants.FollowUpType.RS.toString() + "')" +
					" AND (i.ind_state = 0 OR i.ind_state is NULL)" +
					" AND age >= 30" + genderType;

		c = database.rawQuery(priQuery + search, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					int IndID = c.getColumnIndexOrThrow("indId");
					map.put("cphm_id", c.getString(IndID));// ind id
					int UKEY = c.getColumnIndexOrThrow("uKey");
					map.put("UKEY", c.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = c.getColumnIndexOrThrow("name");
					map.put("NAME", c.getString(NAME));
					int VILLAGEID = c.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", c.getString(VILLAGEID));
					int AGE = c.getColumnIndexOrThrow("age");
					map.put("AGE", c.getString(AGE));
					int DATE = c.getColumnIndexOrThrow("dueDate");
					map.put("DATE", c.getString(DATE));
					int DISEASE = c.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", c.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_referred));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_referred_action));
					map.put("TYPE", "2");
					map.put("GENDER", c.getString(c.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", c.getString(c.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (c.moveToNext());
			}
			c.close();
		}

		// Counts only the rows from these four queries, not what other loaders may already have
		// put in patientRows.
		generalCount = all.size();
	}

	/**
	 * Fills the screening list from five sources: P, CS and CP follow-ups due within the next
	 * week, the rows built by ReportQueryBuilder, and CBAC follow-ups due in the past three weeks.
	 * It sets screenCount to their total.
	 */
	private void loadPriorityPatients() {
		List<HashMap<String, String>> all = new ArrayList<>();
		Date d = new Date();
		Calendar c1 = new GregorianCalendar();
		c1.setTime(d);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		SimpleDateFormat sdf_display = new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
		String today = sdf.format(c1.getTime());
		c1.add(Calendar.DATE, 7);
		String dueTo = sdf.format(c1.getTime());
		c1.add(Calendar.DATE, -28);
		String dueFrom = sdf.format(c1.getTime());
		String search ="";
		if (!searchNameField.getText().toString().isEmpty() && searchNameField.getText().toString().trim().length() > 0) {
			search = " AND i.name LIKE '%" + searchNameField.getText().toString().replace("'", "''") + "%'";
		}
		if (!villageSpinner.getSelectedItem().toString().isEmpty()
				&& villageSpinner.getSelectedItemPosition() != 0) {
			search = search + " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
		}
		if (!diseaseSpinner.getSelectedItem().toString().isEmpty() && !diseaseSpinner.getSelectedItem().toString().contains("--")) {
			String disease = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
			search = search + " AND f.disease_type_id = '" + AppHelper.diseaseCodes.get(disease) + "'";
		}
		// Same filter suffix as in loadScreeningPatients; it is reused by each follow_up query
		// here but not by the ReportQueryBuilder query, which builds its own clauses.
		search = search + " group by uKey";
		String followQuery;
		String rawQuery = "";
		Cursor cursor;
		String genderType = "";
		switch (genderFilter) {
			case 0:
				genderType = "";
				break;
			case 1:
				genderType = " AND gender_id='M' ";
				break;
			case 2:
				genderType = " AND gender_id='F' ";
				break;
			case 3:
				genderType = " AND gender_id='O' ";
				break;
		}

		// This query and the CS one join no screening table, so they filter on follow_up,
		// photograph, family and village columns only.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) >= '" + today + "' AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND f.type ='" + FollowUpConstants.FollowUpType.P.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;

		rawQuery = followQuery + search;
		// Prints the base query without the filter suffix to standard output, which Android sends
		// to logcat.
		System.out.println("Priority Screening "+followQuery);
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GENDER" , cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_screening_follow));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
					map.put("TYPE", "10");
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// CS-type follow-ups due from today to one week ahead; both GROUP and ACTION use the same
		// screening_follow text.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) >= '" + today + "' AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND f.type ='" + FollowUpConstants.FollowUpType.CS.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;
		rawQuery = followQuery + search;
		System.out.println("Complete Screening "+followQuery);
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.screening_follow));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
					map.put("TYPE", "10");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// max() is an aggregate, so together with the group by uKey in the suffix it gives the
		// highest workflow_action_id among the screenings joined to each follow-up.
		followQuery =	"select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,f.reason, v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
				"strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo," +
				" max(s.workflow_action_id) as w_id from individual i left join follow_up f on f.individual_id = i.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join screening s on f.screening_id = s.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) >= '" + today + "' AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND f.type ='" + FollowUpConstants.FollowUpType.CP.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType ;
		rawQuery = followQuery + search;
		System.out.println("Complete Profile "+followQuery);

		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					// Only CP rows set WORK_FLOW_ID; showPatientRows turns a missing or empty
					// value into -1 before passing it on.
					map.put("WORK_FLOW_ID", cursor.getString(
							cursor.getColumnIndexOrThrow("w_id")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.profile_follow)+" "+
							cursor.getString(cursor.getColumnIndexOrThrow("reason")));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.profile_follow)+" "+
							cursor.getString(cursor.getColumnIndexOrThrow("reason")));
					map.put("TYPE", "9");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// The disease key is taken whenever the selected text is non-empty, without the "--" check
		// used for the suffix above; what it turns into is left to
		// ReportQueryBuilder.diseaseClause.
		String diseaseFilter;
		if (!diseaseSpinner.getSelectedItem().toString().isEmpty()) {
			diseaseFilter = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
		} else {
			diseaseFilter = "";
		}

		// Built from ReportQueryBuilder helpers rather than the shared suffix: the raw name and
		// village text go to its clause methods, the gender clause comes from GenderFilters, and
		// the SCKey string preference is passed too. Its result uses its own column names, read
		// below.
		rawQuery = ReportQueryBuilder.buildQuery(ReportQueryBuilder.baseQuery(),
				ReportQueryBuilder.nameClause(searchNameField.getText().toString()),
				ReportQueryBuilder.villageClause(villageSpinner.getSelectedItem().toString()),
				ReportQueryBuilder.diseaseClause(diseaseFilter),
				GenderFilters.genderTypeClause(genderFilter),
				" AND age >= 30",
				SessionUtils.getStringPreference("SCKey"));
		System.out.println("Weekly Report Re-Screening == "+rawQuery);
		Cursor cursor1 = database.rawQuery(rawQuery, null);
		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					// This result has no follow-up id column, so these rows carry no UKEY and
					// openPatient later substitutes an empty string.
					int IndID = cursor1.getColumnIndexOrThrow("ind_id");
					map.put("cphm_id", cursor1.getString(IndID));// ind id
					int NAME = cursor1.getColumnIndexOrThrow("ind_name");
					map.put("NAME", cursor1.getString(NAME));
					int VILLAGEID = cursor1.getColumnIndexOrThrow("ind_village_name");
					map.put("VILLAGE", cursor1.getString(VILLAGEID));
					int AGE = cursor1.getColumnIndexOrThrow("age");
					map.put("AGE", cursor1.getString(AGE));
					int DATE = cursor1.getColumnIndexOrThrow("screening_due_date");
					map.put("DATE", cursor1.getString(DATE));
					int DISEASE = cursor1.getColumnIndexOrThrow("screening_type_id");
					map.put("DISEASE", cursor1.getString(DISEASE));
					// GROUP and ACTION both take screening_status; showPatientRows parses the due
					// date as yyyy-MM-dd only when the group is "First Screening" or the action is
					// "Rescreening".
					map.put("GROUP", cursor1.getString(cursor1.getColumnIndexOrThrow("screening_status")));
					map.put("ACTION", cursor1.getString(cursor1.getColumnIndexOrThrow("screening_status")));
					map.put("TYPE", "10");
					map.put("GENDER", cursor1.getString(cursor1.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor1.getString(cursor1.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}

		// CBAC follow-ups use a window from 21 days ago up to today, so unlike the others in this
		// method they never include dates ahead.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) >= '" + dueFrom + "' AND DATE(due_date) <= '" + today + "' AND " +
				"p.type=1 AND f.type ='" + FollowUpConstants.FollowUpType.CBAC.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;
		rawQuery = followQuery +search;
		System.out.println("Re-fill CBAC & Re-Screening "+followQuery);
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
					map.put("TYPE", "10");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Counts all five sources above together.
		screenCount = all.size();
	}

	/**
	 * Fills the priority list from five follow-up queries: uncontrolled monthly, two lost-follow
	 * groups, specialist returns from secondary or tertiary facilities, and controlled T-type.
	 * Every row is marked PRIORITY TRUE, and priorityCount becomes their total.
	 */
	private void loadFollowUpPatients() {
		List<HashMap<String, String>> all = new ArrayList<>();
		Date d = new Date();
		Calendar c1 = new GregorianCalendar();
		c1.setTime(d);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
		SimpleDateFormat sdf_display = new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
		String today = sdf.format(c1.getTime());
		c1.add(Calendar.DATE, 7);
		String dueTo = sdf.format(c1.getTime());
		c1.add(Calendar.DATE, -28);
		String dueFrom = sdf.format(c1.getTime());
		String search ="";
		if (!searchNameField.getText().toString().isEmpty() && searchNameField.getText().toString().trim().length() > 0) {
			search = " AND i.name LIKE '%" + searchNameField.getText().toString().replace("'", "''") + "%'";
		}
		if (!villageSpinner.getSelectedItem().toString().isEmpty()
				&& villageSpinner.getSelectedItemPosition() != 0) {
			search = search + " AND v.name = '" + villageSpinner.getSelectedItem().toString().replace("'", "''") + "'";
		}
		if (!diseaseSpinner.getSelectedItem().toString().isEmpty() && !diseaseSpinner.getSelectedItem().toString().contains("--")) {
			String disease = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
			search = search + " AND f.disease_type_id = '" + AppHelper.diseaseCodes.get(disease) + "'";
		}
		search = search + " group by uKey";
		String followQuery, rawQuery;
		Cursor cursor;

		String genderType = "";
		switch (genderFilter) {
			case 0:
				genderType = "";
				break;
			case 1:
				genderType = " AND gender_id='M' ";
				break;
			case 2:
				genderType = " AND gender_id='F' ";
				break;
			case 3:
				genderType = " AND gender_id='O' ";
				break;
		}
		//Followup Un Controlled
		followQuery = "select i.id as indId,f.id as uKey,i.name,v.name as vill,i.marital_status,i.gender_id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) >= '" + dueFrom + "' AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND s.controlled =0 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + FollowUpConstants.FollowUpType.M.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;

		// DIFF_DATE is read from this result the same way as in the controlled monthly query of
		// loadScreeningPatients.
		rawQuery = followQuery + search;
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_uncontrolled));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_uncontrolled_action));
					map.put("PRIORITY", "TRUE");
					int DATEDIDD = cursor.getColumnIndexOrThrow("DIFF_DATE");
					map.put("DATEDIFF", cursor.getString(DATEDIDD));
					map.put("TYPE", "0");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// LA-type follow-ups whose screening lost_follow is 1 or 3. Only an upper date bound
		// applies, so an open follow-up stays listed however long ago it fell due.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND (s.lost_follow = 1 or s.lost_follow = 3) AND f.type = '" + FollowUpConstants.FollowUpType.LA.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;

		rawQuery = followQuery + search;
		cursor = database.rawQuery(rawQuery, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_lost_anm));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_lost_anm_action));
					map.put("PRIORITY", "TRUE");
					map.put("TYPE", "2");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// LM-type follow-ups with lost_follow exactly 2, also with no lower bound on the due date.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND s.lost_follow = 2 AND f.type = '" + FollowUpConstants.FollowUpType.LM.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;

		rawQuery = followQuery + search;
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_lost_mo));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_lost_mo_action));
					map.put("PRIORITY", "TRUE");
					map.put("TYPE", "2");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Matches on from_facility, either secondary or tertiary, rather than on to_facility; the
		// reason is appended to both the group label and the action text, as in the PHC query of
		// loadScreeningPatients.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,f.reason,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE (from_facility='" + FacilityType.SECONDARY.getId() + "' OR from_facility='" + FacilityType.TERTIARY.getId() + "')" + "AND completed=0 AND active=1 AND " +
				"DATE(due_date) >= '" + dueFrom + "' AND DATE(due_date) <= '" + dueTo + "' "
				+ "AND p.type=1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + FollowUpConstants.FollowUpType.E.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				" AND age >= 30" + genderType;

		rawQuery = followQuery + search;
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_special) + " " +
							cursor.getString(cursor.getColumnIndexOrThrow("reason")));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_special_action) + " " +
							cursor.getString(cursor.getColumnIndexOrThrow("reason")));
					map.put("PRIORITY", "TRUE");
					int DATEDIDD = cursor.getColumnIndexOrThrow("DIFF_DATE");
					map.put("DATEDIFF", cursor.getString(DATEDIDD));
					map.put("TYPE", "0");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// T-type follow-ups for controlled screenings; the row reuses the monthly group label but
		// takes the treatment-review action text and TYPE 5.
		followQuery = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
				"WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' " +
				"AND completed=0 AND active=1 AND DATE(due_date) >= '" + dueFrom + "' AND DATE(due_date) <= '" + dueTo + "' AND " +
				"p.type=1 AND s.controlled =1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + FollowUpConstants.FollowUpType.T.toString() + "' " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL)" +
				" AND age >= 30" + genderType;

		rawQuery = followQuery + search;
		cursor = database.rawQuery(rawQuery, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<String, String>();
					int IndID = cursor.getColumnIndexOrThrow("indId");
					map.put("cphm_id", cursor.getString(IndID));// ind id
					int UKEY = cursor.getColumnIndexOrThrow("uKey");
					map.put("UKEY", cursor.getString(UKEY));// ukey i.e. id in follow_up table
					int NAME = cursor.getColumnIndexOrThrow("name");
					map.put("NAME", cursor.getString(NAME));
					int VILLAGEID = cursor.getColumnIndexOrThrow("vill");
					map.put("VILLAGE", cursor.getString(VILLAGEID));
					int AGE = cursor.getColumnIndexOrThrow("age");
					map.put("AGE", cursor.getString(AGE));
					int DATE = cursor.getColumnIndexOrThrow("dueDate");
					map.put("DATE", cursor.getString(DATE));
					int DISEASE = cursor.getColumnIndexOrThrow("disease_type_id");
					map.put("DISEASE", cursor.getString(DISEASE));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_monthly));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_treatment_review));
					map.put("PRIORITY", "TRUE");
					int DATEDIDD = cursor.getColumnIndexOrThrow("DIFF_DATE");
					map.put("DATEDIFF", cursor.getString(DATEDIDD));
					map.put("TYPE", "5");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",  cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					patientRows.add(map);
					all.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Counts the rows from all five queries in this method.
		priorityCount = all.size();
	}

	/**
	 * Binds every widget, fills the spinners, restores the filter positions, registers all click
	 * and selection handlers, and finally starts the first load; the widget fields must be
	 * assigned before that load, since the loaders and onPostExecute read them.
	 */
	private void initViews(View rootView) {
		this.rootView = rootView;

		photographDao = MainActivity.getInstance2().getDatabaseHelper()
				.getCPHM_OralCancer_PhotographRegisterRuntimeDao();

		// village
		searchNameField = (EditText) rootView.findViewById(R.id.search_Name);
		villageSpinner = (Spinner) rootView.findViewById(R.id.search_village);

		// "All" is put at position 0, then the first "--Select--" entry is removed if present:
		// villages [--Select--, A, B] become [All, --Select--, A, B] and then [All, A, B].
		// Position 0 therefore always means no village filter.
		final String[] subCenterVillages = AppHelper.getVillageNames(false);
		String[] villageNamesWithAll = new String[subCenterVillages.length + 1];
		villageNamesWithAll[0] = "All";
		int index = 1;
		for (String villageName : subCenterVillages) {
			villageNamesWithAll[index++] = villageName;
		}
		List<String> outputList = new ArrayList<String>(Arrays.asList(villageNamesWithAll));
		outputList.remove("--Select--");
		String[] villagesList = outputList.toArray(new String[0]);

		ArrayAdapter<String> villageAdaptor = new ArrayAdapter<>(getActivity().getApplicationContext(),
				R.layout.spinner_textview, villagesList);
		villageSpinner.setAdapter(villageAdaptor);

		// villagePosition indexes this same derived list, so a position saved by the frequency
		// spinner restores the same village.
		villageSpinner.setSelection(villagePosition);

		// disease
		TextView diseaseLabel = (TextView) rootView.findViewById(R.id.search_disease_label);

		diseaseSpinner = (Spinner) rootView.findViewById(R.id.search_disease);
		ArrayAdapter<CharSequence> diseaseAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
				R.array.report_disease_list, R.layout.spinner_textview);
		diseaseSpinner.setAdapter(diseaseAdapter);
		// diseasePosition must index R.array.report_disease_list, the array this adapter shows.
		diseaseSpinner.setSelection(diseasePosition);

		genderSpinner = (Spinner) rootView.findViewById(R.id.cancer_db_gender_change);
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
				R.array.workplan_gender, R.layout.spinner_textview);
		genderSpinner.setAdapter(genderAdapter);
		// Only positions 1 to 3 are restored; any other value leaves the spinner at 0 and
		// genderFilter at its default.
		if (genderPosition > 0 && genderPosition < 4) {
			genderFilter = genderPosition;
			genderSpinner.setSelection(genderPosition);
		}
		// Only records the position: the new gender filter applies when search or a tab click
		// starts the next load, not at once.
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				genderFilter = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Starts at position 0, which does nothing; position 1 navigates to destination 7 and
		// position 2 to destination 9, both carrying the current filters.
		Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_task_frequency);
		ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
				R.array.freq_array,R.layout.spinner_textview);
		spinner.setAdapter(spinAdapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3) {
				// Only non-zero positions are put in the bundle, under the same keys onCreateView
				// reads, so an absent key means the default position 0.
				Bundle arg = new Bundle();
				if (villageSpinner.getSelectedItemPosition() != 0) {
					arg.putInt("villagePos", villageSpinner.getSelectedItemPosition());
				}
				if (diseaseSpinner.getSelectedItemPosition() != 0) {
					arg.putInt("diseasePos", diseaseSpinner.getSelectedItemPosition());
				}
				if (genderSpinner.getSelectedItemPosition() != 0) {
					arg.putInt("genderPos", genderSpinner.getSelectedItemPosition());
				}
				if (pos == 1) {
					MainActivity.getInstance2().navigateTo(7, arg);
				}
				if (pos == 2) {
					MainActivity.getInstance2().navigateTo(9, arg);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// search button listener
		((ImageButton) rootView.findViewById(R.id.search_search))
				.setOnClickListener(view -> onSearchClick(view));

		((ImageButton) rootView.findViewById(R.id.screen_home))
				.setOnClickListener(view -> onHomeClick(view));

		resultTable = (TableLayout) rootView.findViewById(R.id.search_patient_resultSet);
		headerTable = (TableLayout) rootView.findViewById(R.id.search_patient_resultSet_header);
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.patient_Scroll);

		// Hidden until updatePageView runs after the first load, which shows it whatever the row
		// count.
		nextPageLayout = (RelativeLayout) rootView.findViewById(R.id.individual_search_nextPage_viewgroup);
		nextPageLayout.setVisibility(View.GONE);
		backButton = (TextView) rootView.findViewById(R.id.search_result_back);
		nextButton = (TextView) rootView.findViewById(R.id.search_result_next);
		backButton.setText(MainActivity.getInstance2().getResources().getString(R.string.back));
		nextButton.setText(MainActivity.getInstance2().getResources().getString(R.string.next));
		// Going back from page 0 makes pageIndex -1, which is clamped to 0 with a toast and no
		// redraw; any other page steps back one and redraws.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex = 0;
					Toast.makeText(
							getActivity(),
							MainActivity.getInstance2().getResources()
									.getString(R.string.individual_search_screen_no_more_back_results),
							Toast.LENGTH_SHORT).show();
				} else {
					updatePageView();
				}
			}
		});

		nextButton.setOnClickListener(view -> onNextClick(view));

		resultInfoView = (TextView) rootView.findViewById(R.id.search_result_info);

		// Every fresh view starts on the first page.
		pageIndex = 0;

		allCountView = (TextView) rootView.findViewById(R.id.all_count);
		priorityCountView = (TextView) rootView.findViewById(R.id.priority_count);
		generalCountView = (TextView) rootView.findViewById(R.id.general_count);
		screenCountView = (TextView) rootView.findViewById(R.id.screen_count);
		profileCountView = (TextView) rootView.findViewById(R.id.profile_count);

		((LinearLayout) rootView.findViewById(R.id.list_all_layout))
				.setOnClickListener(view -> onAllClick(view));
		((LinearLayout) rootView.findViewById(R.id.list_priority_layout))
				.setOnClickListener(view -> onPriorityClick(view));
		((LinearLayout) rootView.findViewById(R.id.list_general_layout))
				.setOnClickListener(view -> onGeneralClick(view));
		((LinearLayout) rootView.findViewById(R.id.list_screen_layout))
				.setOnClickListener(view -> onScreenClick(view));
		((LinearLayout) rootView.findViewById(R.id.list_complete_layout))
				.setOnClickListener(view -> onCompleteClick(view));

		// listType is 0 for a new fragment, so the first load runs all three loaders unless a tab
		// click has changed it.
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * Replaces null strings with empty ones before calling PatientOpener.open, so rows without a
	 * UKEY, group or action can still be opened.
	 */
	private static void openPatient(String patientIndId, String disease, String UKEY, String GROUP, String ACTION, int type, int wfi, View view) {
		PatientOpener.open(patientIndId, (disease != null) ? disease : "", (UKEY != null) ? UKEY : "", (GROUP != null) ? GROUP : "", (ACTION != null) ? ACTION : "",type,wfi);
	}

	/**
	 * Rereads all current filter widgets by reloading the last chosen list type from page 0.
	 */
	private void onSearchClick(View view) {
		patientRows = new ArrayList<>();
		pageIndex = 0;
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * Moves one page forward. With 3 pages on page index 2, the index becomes 3, is clamped back
	 * to 2, and a toast shows without a redraw; updatePageView hides this button when there is
	 * only one page.
	 */
	private void onNextClick(View view) {
		pageIndex++;
		if (pageIndex >= pageCount) {
			pageIndex = pageCount - 1;
			Toast.makeText(
					getActivity(),
					MainActivity.getInstance2().getResources()
							.getString(R.string.individual_search_screen_no_more_next_results), Toast.LENGTH_SHORT)
					.show();
		} else {
			updatePageView();
		}
	}

	/**
	 * Each tab handler sets the header color resource and listType, empties the list, returns to
	 * page 0 and starts a new load.
	 */
	private void onAllClick(View view) {
		highlightColor = R.color.nav_bar_color;
		listType = 0;
		patientRows = new ArrayList<>();
		pageIndex = 0;
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * listType 1 runs loadFollowUpPatients only.
	 */
	private void onPriorityClick(View view) {
		highlightColor = R.color.oral_yellow;
		listType = 1;
		patientRows = new ArrayList<>();
		pageIndex = 0;
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * listType 2 runs loadScreeningPatients only.
	 */
	private void onGeneralClick(View view) {
		highlightColor = R.color.blue_light;
		listType = 2;
		patientRows = new ArrayList<>();
		pageIndex = 0;
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * listType 3 runs loadPriorityPatients only.
	 */
	private void onScreenClick(View view) {
		highlightColor = R.color.vision_green;
		listType = 3;
		patientRows = new ArrayList<>();
		pageIndex = 0;
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * listType 4 runs no loader, so the list shows no rows and the badges keep their old counts.
	 */
	private void onCompleteClick(View view) {
		highlightColor = R.color.aplpha_blue;
		listType = 4;
		patientRows = new ArrayList<>();
		pageIndex = 0;
		new LoadPatientsTask().execute(listType);
	}

	/**
	 * Writes the range text, sets the back and next buttons for the current page, then sorts the
	 * rows and draws the ten for pageIndex.
	 */
	private void updatePageView() {
		// The last row number of the page, capped at totalCount: with 23 rows, page index 2 gives
		// 30, capped to 23.
		long end = (pageIndex + 1) * 10L;
		if (end > totalCount) {
			end = totalCount;
		}

		boolean resultsExist = false;

		if (pageCount > 1) {
			// With 23 rows on page index 2, this shows "21 - 23 Of 23".
			resultInfoView.setText(String.format("%d - %d Of %d", pageIndex * 10 + 1, end, totalCount));

			nextPageLayout.setVisibility(View.VISIBLE);

			resultsExist = true;
		} else {
			// One page or none: 7 rows show "1 - 7 Of 7", no rows show "0 - 0 Of 0", and both
			// buttons are hidden.
			resultInfoView.setText(String.format("%s - %d Of %d", ((totalCount > 0) ? "1" : "0"), totalCount,
					totalCount));
			nextPageLayout.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}

		// Reached only with more than one page: the first page shows only next, the last only
		// back, and any page between shows both.
		if (pageIndex < 1 && resultsExist) {
			backButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
		} else if (pageIndex >= pageCount - 1 && resultsExist) {
			backButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
		} else if (resultsExist) {
			backButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}

		// The sorted list is what gets sliced, so page boundaries follow the date order rather
		// than the order the loaders ran in.
		List<HashMap<String, String>> patientRecords = ListSorter.sortByDate(patientRows);

		showPatientRows(patientRecords, pageIndex);
	}

	/**
	 * Clears the table and adds one row per entry on the requested page: the photo or a
	 * placeholder, a block with name, age, gender and marital status, then village, disease, group
	 * and date cells matching the header columns.
	 */
	private void showPatientRows(List<HashMap<String, String>> patientRows1, int pageIndex1) {
		resultTable.removeAllViews();
		List<HashMap<String, String>> rowsToShow = new ArrayList<>();

		// Page index 2 selects indices 20 to 29; with 23 rows the loop stops at size and adds 20,
		// 21 and 22.
		final int start = pageIndex1 * 10;
		final int end = start + 10;
		for (int index = start; index < patientRows1.size() && index < end; ++index) {
			rowsToShow.add(patientRows1.get(index));
		}

		for (int i = 0; i < rowsToShow.size(); i++) {
			TableRow row = new TableRow(MainActivity.getInstance2());
			ViewGroup.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					90, 10);

			TableLayout.LayoutParams trLayoutParams = (TableLayout.LayoutParams) layoutParams;
			trLayoutParams.setMargins(10, 0, 10, 10);
			row.setLayoutParams(trLayoutParams);

			final String indid = rowsToShow.get(i).get("cphm_id");
			String UKEY = rowsToShow.get(i).get("UKEY");
			String name = rowsToShow.get(i).get("NAME");
			String villageName = rowsToShow.get(i).get("VILLAGE");
			String AGE = rowsToShow.get(i).get("AGE");
			String DATE = rowsToShow.get(i).get("DATE");
			final String disease_code;

			// An empty DISEASE shows "-"; otherwise the numeric code is parsed and mapped back to
			// its key through AppHelper.diseaseCodes.
			if (rowsToShow.get(i).get("DISEASE").isEmpty()) {
				disease_code = "-";
			} else {
				disease_code = AppHelper.getKeyForValue(AppHelper.diseaseCodes,
						Integer.parseInt(rowsToShow.get(i).get("DISEASE")));
			}

			String group = rowsToShow.get(i).get("GROUP");
			String action = rowsToShow.get(i).get("ACTION");
			// Every loader stores a numeric TYPE string, so this parse holds for rows built by the
			// methods in this class.
			int type = Integer.parseInt(rowsToShow.get(i).get("TYPE"));
			String wfiStr = rowsToShow.get(i).get("WORK_FLOW_ID");
			// Only CP rows carry WORK_FLOW_ID; every other row gets -1.
			final int wfi = (wfiStr!=null && !wfiStr.isEmpty())? Integer.parseInt(wfiStr):-1;

			// Added to the row only when a stored photograph is found further down; otherwise a
			// separate ImageView with the placeholder is used.
			ImageView photo = new ImageView(MainActivity.getInstance2());
			TableRow.LayoutParams photoLayoutParamsParams = new TableRow.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);

			photo.setLayoutParams(photoLayoutParamsParams);

			TableRow.LayoutParams villageIdLayoutParaMs = new TableRow.LayoutParams(
					0, ViewGroup.LayoutParams.MATCH_PARENT, 3);
			villageIdLayoutParaMs.setMargins(0,0,0,0);

			// Vertical block with the name on top and, below it, age, gender and marital status
			// separated by 1-by-30-pixel gray bars.
			LinearLayout linearLayout = new LinearLayout(MainActivity.getInstance2());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(villageIdLayoutParaMs);
			linearLayout.setPadding(10,0,5,0);
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);

			TextView nameView = new TextView(MainActivity.getInstance2());
			nameView.setGravity(Gravity.LEFT);
			nameView.setTextSize(15);
			nameView.setText(name);
			nameView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD_ITALIC);
			nameView.setTextColor(Color.parseColor("#002984"));
			linearLayout.addView(nameView);

			LinearLayout linearLayout1 = new LinearLayout(MainActivity.getInstance2());
			linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams linearLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayoutParams1.setMargins(0,10,0,0);
			linearLayout1.setLayoutParams(linearLayoutParams1);

			TextView ageView = new TextView(MainActivity.getInstance2());
			ageView.setTextSize(15);
			ageView.setTextColor(Color.BLACK);
			ageView.setText(AGE);
			linearLayout1.addView(ageView);

			View v = new View(MainActivity.getInstance2());

			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					1,30);
			layoutParams2.setMargins(2,0,2,0);
			v.setLayoutParams(layoutParams2);
			v.setBackgroundColor(Color.parseColor("#8a8a85"));
			linearLayout1.addView(v);

			TextView gender = new TextView(MainActivity.getInstance2());
			gender.setTextSize(15);
			gender.setTextColor(Color.BLACK);
			// Gender and marital status codes go through the same AppHelper.getLabelForCode, told
			// apart by its boolean argument; a null code leaves the text view empty.
			if (rowsToShow.get(i).get("GENDER")!=null)
			gender.setText(AppHelper.getLabelForCode(rowsToShow.get(i).get("GENDER"),true));
			linearLayout1.addView(gender);

			View v1 = new View(MainActivity.getInstance2());
			// The same LayoutParams object sizes both separator bars.
			v1.setLayoutParams(layoutParams2);
			v1.setBackgroundColor(Color.parseColor("#8a8a85"));
			linearLayout1.addView(v1);

			TextView mstatus = new TextView(MainActivity.getInstance2());
			mstatus.setTextSize(15);
			mstatus.setTextColor(Color.BLACK);
			if (rowsToShow.get(i).get("MSTATUS")!=null)
				mstatus.setText(AppHelper.getLabelForCode(rowsToShow.get(i).get("MSTATUS"),false));
			linearLayout1.addView(mstatus);

			linearLayout.addView(linearLayout1);

			TextView villageTextView__ = new TextView(MainActivity.getInstance2());
			villageTextView__.setLayoutParams(new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,3));
			villageTextView__.setPadding(15,0,5,0);
			villageTextView__.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			villageTextView__.setTextSize(15);
			villageTextView__.setText(villageName);
			villageTextView__.setTextColor(Color.BLACK);

			TextView diseaseCodeView = new TextView(MainActivity.getInstance2());
			diseaseCodeView.setLayoutParams(new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,3));
			diseaseCodeView.setPadding(5,0,5,0);
			diseaseCodeView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			diseaseCodeView.setTextSize(15);
			diseaseCodeView.setTextColor(Color.BLACK);
			diseaseCodeView.setText(disease_code);

			TextView temp = new TextView(MainActivity.getInstance2());
			temp.setLayoutParams(new TableRow.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,3));
			temp.setPadding(5,0,5,0);
			temp.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			temp.setTextSize(15);
			temp.setTextColor(Color.BLACK);
			temp.setText(group);

			TextView dateVal = new TextView(MainActivity.getInstance2());
			TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(
					0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2f);
			layoutParams3.setMargins(5,0,0,0);
			dateVal.setLayoutParams(layoutParams3);
			dateVal.setPadding(5,0,5,0);
			dateVal.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			dateVal.setTextSize(15);
			dateVal.setTextColor(Color.BLACK);
			// A null DATE leaves the date cell empty.
			if (DATE!=null) {
				DateFormat format1 = null;
				// For these rows the date is parsed as yyyy-MM-dd and shown as dd-MM-yyyy; for the
				// rest it is parsed and reformatted with dd-MM-yyyy, the form the follow_up
				// queries already return.
				if (group.equalsIgnoreCase("First Screening")||action.equalsIgnoreCase("Rescreening")) {
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
					format1 = new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
					try {
						Date date = format.parse(DATE);
						dateVal.setText(format1.format(date));

					} catch (ParseException e) {
						// On a parse failure a ResponseError is built from the exception and the
						// cell stays blank; the row is still drawn.
						new ResponseError("Date Parse Exception", e);
					}
				} else {
					format1 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
					try {
						Date date = format1.parse(DATE);
						dateVal.setText(format1.format(date));

					} catch (ParseException e) {
						new ResponseError("Date Parse Exception", e);
					}
				}
			}

			// patient photo, or the default add-photo image when none is stored
			List<photograph> result = null;
			// Looks up type-1 photographs of this person whose ind_state is null or not 2; a
			// SQLException is rethrown unchecked, which ends the drawing of the page.
			try {
				result = photographDao.queryBuilder().where().eq("individual_id", indid).and()
						.raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}

			// A missing result, no rows, a null photo or one of at most one byte all fall back to
			// the add-photo drawable; otherwise the first photograph found is used.
			if (result == null || result.size() <= 0 || result.get(0).getPhoto() == null || result.get(0).getPhoto().length <= 1) {
				final Resources res = MainActivity.getInstance2().getResources();
				final Drawable addPhotoDrawable = res.getDrawable(R.drawable.add_photo_new);

				final BitmapDrawable addPhotoBitmapDrawable = (BitmapDrawable) addPhotoDrawable;
				final Bitmap bitmap = addPhotoBitmapDrawable.getBitmap();
				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Compressing to JPEG and decoding back gives a new Bitmap built from the
				// drawable's bitmap for this row's ImageView.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				final byte[] byteArray = stream.toByteArray();
				final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

				ImageView Img = new ImageView(MainActivity.getInstance2());
				Img.setImageBitmap(decodedBitmap);
				// Both image branches add their view at 80 by 90 pixels, so rows keep the same
				// size with or without a stored photo.
				row.addView(Img,80,90);
			} else {
				photo.setImageBitmap(BitmapFactory.decodeByteArray(result.get(0).getPhoto(), 0, result.get(0).getPhoto().length));
				row.addView(photo,80,90);
			}
			// Added after the image and in header order, so each cell lines up under its title.
			row.addView(linearLayout);
			row.addView(villageTextView__);
			row.addView(diseaseCodeView);
			row.addView(temp);
			row.addView(dateVal);

			// Only the name is clickable; it opens the patient with the row's values captured
			// above.
			nameView.setClickable(true);
			nameView.setOnClickListener(view -> openPatient(indid,disease_code,UKEY,group,action,type,wfi,view));

			resultTable.addView(row);
		}
	}

	/**
	 * Inflates the report layout, clears any rows left from a previous view, copies the saved
	 * spinner positions from the arguments and calls initViews, which starts the first load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.report, container, false);
		// patientRows belongs to the fragment object, so rows from an earlier view of the same
		// fragment would otherwise still be there before the first load.
		patientRows.clear();
		appContext = getActivity().getApplicationContext();

		// Each key is optional and read only when present, matching the bundle the frequency
		// spinner builds, which leaves out positions that are 0.
		if(getArguments() != null){
			Bundle bundle = getArguments();
			if(bundle.containsKey("genderPos"))
				genderPosition = bundle.getInt("genderPos");
			if(bundle.containsKey("diseasePos"))
				diseasePosition = bundle.getInt("diseasePos");
			if(bundle.containsKey("villagePos"))
				villagePosition = bundle.getInt("villagePos");
		}

		initViews(rootView);

		return rootView;
	}

	/**
	 * Navigates to destination 6 with no arguments, whatever the current filters are.
	 */
	private static void onHomeClick(View view) {
		MainActivity.getInstance2().navigateTo(6, null);
	}
}
