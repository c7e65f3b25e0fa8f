/*
 * Builds a filter screen whose gender, village and user rows are horizontal selectable lists, each
 * preselecting the index passed in through the fragment arguments. It also has start and end date
 * fields or, in the work plan view, a date-range spinner. onCreate copies the arguments into
 * fields, onCreateView builds the lists from them, and each adapter reports taps back through
 * onFilterChanged, which updates the matching index field. Date pickers and the spinner write
 * startDate and endDate. Apply packs the fields into a Bundle under the same keys that onCreate
 * reads and passes it to MainActivity.navigateTo, while reset sets every selection back to none.
 */
package app.family;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.workplan.WorkPlanFragment;

import app.log.ResponseError;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;
import app.util.FollowUpConstants.DateFilterType;
import app.util.DateUtils2;

import td.SelectableItem;

public class DashboardFilterFragment extends Fragment implements FilterAdapter.OnFilterChangedListener {

    /**
     * Each index is the chosen row in its list; after reset it is -1, which matches no row, so
     * nothing shows as selected.
     */
    private int tabType, gender, village, user, tabPosition;
    /**
     * Dates are kept as strings and set from the arguments, the picker callbacks or the spinner's
     * range map; apply reads these before the text fields.
     */
    private String workPlan, startDate, endDate;
    /**
     * Stays null unless the arguments carry the work plan view type, which switches the layout to
     * the spinner variant.
     */
    private String dateRangeViewType = null;
    private EditText startDateView, endDateView;
    /**
     * Read from the arguments; in the work plan view it must be non-null because its position
     * seeds the spinner.
     */
    private DateFilterType dateRangeType;
    Spinner workPlanSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard_filters, container, false);

        LinearLayoutManager mLayoutManager;

        RecyclerView genderRecycler = view.findViewById(R.id.gender_list_horizontal);
        mLayoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        genderRecycler.setLayoutManager(mLayoutManager);
        // Only the row whose index equals gender is marked selected; for example, gender = 1 with
        // three options marks only the second.
        List<String> genderList = Arrays.asList(getResources().getStringArray(R.array.gender_option));
        ArrayList<SelectableItem> genderItems = new ArrayList<>();
        for (int i = 0; i < genderList.size(); i++) {

            if (i == gender) {
                SelectableItem item = new SelectableItem();
                item.setName(genderList.get(i));
                item.setSelected(true);
                genderItems.add(item);
            } else {
                SelectableItem item = new SelectableItem();
                item.setName(genderList.get(i));
                item.setSelected(false);
                genderItems.add(item);
            }
        }


        // The type string "gender" is what onFilterChanged matches, case-insensitively, to route
        // the selection into the right field.
        FilterAdapter genderAdapter = new FilterAdapter(getActivity(), genderItems, "gender", this::onFilterChanged);

        genderRecycler.setAdapter(genderAdapter);


        RecyclerView villageRecycler = view.findViewById(R.id.village_list_horizontal);
        mLayoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        villageRecycler.setLayoutManager(mLayoutManager);
        String[] villageNames = MainActivity.getInstance2().getVillageNamesArray();
        ArrayList<SelectableItem> villageItems = new ArrayList<>();
        for (int i = 0; i < villageNames.length; i++) {

            if (i == village) {
                SelectableItem item = new SelectableItem();
                item.setName(villageNames[i]);
                item.setSelected(true);
                villageItems.add(item);
            } else {
                SelectableItem item = new SelectableItem();
                item.setName(villageNames[i]);
                item.setSelected(false);
                villageItems.add(item);
            }
        }

        FilterAdapter villageAdapter = new FilterAdapter(getActivity(), villageItems, "village", this::onFilterChanged);

        villageRecycler.setAdapter(villageAdapter);

        RecyclerView userRecycler = view.findViewById(R.id.user_list_horizontal);
        mLayoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        userRecycler.setLayoutManager(mLayoutManager);

        // Each user row is labelled with the self label in parentheses followed by the id, so the
        // row index, not the label, is what is stored.
        String[] unlockedUsers = AppHelper.getUnlockedUserIds();

        ArrayList<SelectableItem> userItems = new ArrayList<>();
        for (int i = 0; i < unlockedUsers.length; i++) {

            if (i == user) {
                SelectableItem item = new SelectableItem();
                item.setName("(" + getResources().getString(R.string.user_type_self) + ") " + unlockedUsers[i]);
                item.setSelected(true);
                userItems.add(item);
            } else {
                SelectableItem item = new SelectableItem();
                item.setName("(" + getResources().getString(R.string.user_type_self) + ") " + unlockedUsers[i]);
                item.setSelected(false);
                userItems.add(item);
            }

        }

        FilterAdapter userAdapter = new FilterAdapter(getActivity(), userItems, "user", this::onFilterChanged);

        userRecycler.setAdapter(userAdapter);

        Button applyButton = (Button) view.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(this::onApplyClicked);

        // todo instead of having to walk up to each item, could have collection or array and do refresh on each item
        Button resetButton = (Button) view.findViewById(R.id.reset_button);
        // The lambda captures these same lists and adapters, so reset rebuilds the items in place
        // and the adapters keep showing the same lists.
        resetButton.setOnClickListener(resetView ->
                onResetClicked(genderItems, villageItems, userItems, genderList, genderAdapter, villageNames, villageAdapter, unlockedUsers, userAdapter, resetView));

        LinearLayout startDateLayout = view.findViewById(R.id.dashboard_start_date_view);
        LinearLayout endDateLayout = view.findViewById(R.id.dashboard_end_date_view);
        LinearLayout workPlanFilter = view.findViewById(R.id.workplan_filter);
        LinearLayout userFilter = view.findViewById(R.id.user_filter);
        TextView dateRange = view.findViewById(R.id.tv__date_range);

        // The work plan view hides the date fields and the user filter and shows the spinner
        // instead; any other view keeps the dashboard title.
        if (dateRangeViewType != null && dateRangeViewType.equalsIgnoreCase(WorkPlanFragment.WORKPLAN_VIEW_TYPE)) {

            dateRange.setVisibility(View.GONE);
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
            workPlanFilter.setVisibility(View.VISIBLE);
            userFilter.setVisibility(View.GONE);

            MainActivity.getInstance2().setHeader(getString(R.string.workplan));
            workPlanSpinner = view.findViewById(R.id.work_plan_task_filter_value);
            ArrayAdapter<CharSequence> workPlanAdapter = createWorkPlanAdapter();

            workPlanSpinner.setAdapter(workPlanAdapter);
            // The spinner starts at the position stored in dateRangeType.
            workPlanSpinner.setSelection(dateRangeType.getPosition());

            workPlanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each pick recomputes both dates at once from DateUtils2's map under
                    // "start_date" and "end_date", so apply sends the range for the spinner
                    // choice.
                    dateRangeType = dateRangeFromPosition(position);
                    HashMap<String, String> dateRangeMap = (HashMap<String, String>) DateUtils2.getDateRangeMap(dateRangeType);
                    startDate = dateRangeMap.get("start_date");
                    endDate = dateRangeMap.get("end_date");

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    throw new UnsupportedOperationException("work plan date range not selected");
                }
            });
        } else {
            MainActivity.getInstance2().setHeader(getString(R.string.dashboard_title));
        }

        // The date fields are wired in both views, even when hidden, because reset and apply read
        // them.
        startDateView = view.findViewById(R.id.start_date_value);
        startDateView.setOnTouchListener(this::onStartDateTouch);

        endDateView = view.findViewById(R.id.end_date_value);
        endDateView.setOnTouchListener(this::onEndDateTouch);

        // Fields are prefilled only when the arguments supplied a date, so an empty field means no
        // date was passed in.
        if (startDate != null) {
            startDateView.setText(startDate);
        }

        if (endDate != null) {
            endDateView.setText(endDate);
        }

        return view;
    }

    /**
     * Builds the spinner entries; follow up work plans use their own list.
     */
    private ArrayAdapter<CharSequence> createWorkPlanAdapter() {
        ArrayAdapter<CharSequence> workPlanAdapter;
        // Follow-up plans use a different array of spinner entries, so position numbers can mean
        // different ranges in the two cases.
        if (isFollowUpPlan()) {
            workPlanAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                    R.array.work_plan_task_filter_item_followup, R.layout.spinner_textview);
        } else {
            workPlanAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                    R.array.work_plan_task_filter_item_all, R.layout.spinner_textview);
        }
        return workPlanAdapter;
    }

    /**
     * Maps a spinner position to a date range.
     * Default is ALL unless it is a follow up plan.
     */
    private DateFilterType dateRangeFromPosition(int position) {

        // The position is matched against enum ordinals, and the constant with that ordinal is
        // returned. One exception: when the position equals PAST90DAYS's position, follow-up plans
        // get PAST90DAYS and all others get ALL. A position past the last constant falls through
        // to the same follow-up/ALL choice. For example, with workPlan "Lost to follow up" that
        // position gives PAST90DAYS, and with any non-follow-up name it gives ALL.
        for (int i = 0; i < DateFilterType.values().length; i++) {
            if (i == position) {
                if (i == DateFilterType.PAST90DAYS.getPosition()) {
                    //if it's a follow up work plan then return follow up dates
                    if (isFollowUpPlan()) {
                        return DateFilterType.PAST90DAYS;
                    } else {
                        return DateFilterType.ALL;
                    }
                    //otherwise choose normally
                } else {
                    return DateFilterType.values()[i];
                }
            }
        }
        if (isFollowUpPlan()) {
            return DateFilterType.PAST90DAYS;
        } else {
            return DateFilterType.ALL;
        }
    }

    private boolean isFollowUpPlan() {
        // Matches workPlan case-insensitively against six fixed names; workPlan must be set from
        // the arguments before this runs.
        return workPlan.equalsIgnoreCase("Monthly Check up - Uncontrolled") ||
                workPlan.equalsIgnoreCase("Monthly Check up - Controlled") ||
                workPlan.equalsIgnoreCase("Specialist advised visit") ||
                workPlan.equalsIgnoreCase("Referred not reached") ||
                workPlan.equalsIgnoreCase("Lost to follow up") ||
                workPlan.equalsIgnoreCase("Unactionable");
    }

    private void onApplyClicked(View apply) {

        // dates already chosen take precedence over the text fields
        if ((!TextUtils.isEmpty(startDate) || !TextUtils.isEmpty(endDate)) && (startDate != null || endDate != null)) {
            startDate = DateUtils2.normalizeDate(startDate);
            endDate = DateUtils2.normalizeDate(endDate);
        } else {
            if (!startDateView.getText().toString().isEmpty()) {
                startDate = DateUtils2.normalizeDate(startDateView.getText().toString());
            }
            if (!endDateView.getText().toString().isEmpty()) {
                endDate = DateUtils2.normalizeDate(endDateView.getText().toString());
            }
        }

        // A parse failure is logged through ResponseError and leaves isValid false, which sends
        // the dashboard path to a toast.
        boolean isValid = false;
        try {
            isValid = isValidDateRange(startDate, endDate);
        } catch (ParseException e) {
            new ResponseError("Date Parse Filter State/End Data", e);
        }

        Bundle filterBundle = new Bundle();
        filterBundle.putInt("gender", gender);
        filterBundle.putInt("village", village);
        filterBundle.putInt("user", user);
        filterBundle.putInt("tab_position", tabPosition);
        // These keys match those read in onCreate, so the next screen can reopen this filter with
        // the same state.
        filterBundle.putString("start_end", startDate);
        filterBundle.putString("end_date", endDate);

        // The work plan view navigates without checking isValid and also passes the plan name and
        // spinner range type.
        if (dateRangeViewType != null && dateRangeViewType.equalsIgnoreCase(WorkPlanFragment.WORKPLAN_VIEW_TYPE)) {
            filterBundle.putString(WorkPlanFragment.ACTION_KEY, workPlan);
            filterBundle.putString(WorkPlanFragment.ACTION_KEY, workPlan);
            filterBundle.putSerializable("date_range_type", dateRangeType);
            MainActivity.getInstance2().navigateTo(63, filterBundle);
        } else if (isValid) {
            filterBundle.putInt("tab_type", tabType);
            MainActivity.getInstance2().navigateTo(61, filterBundle);
        } else {
            // The message is chosen from the nulls: a start without an end asks for the end, an
            // end without a start asks for the start. Every other invalid case, including both
            // dates set with the start later or unparseable, reports the start as greater than the
            // end.
            if (startDate != null && endDate == null) {
                Toast.makeText(getActivity(), getString(R.string.please_select_the_end_date), Toast.LENGTH_SHORT).show();
            } else if (startDate == null && endDate != null) {
                Toast.makeText(getActivity(), getString(R.string.please_select_the_start_date), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.start_date_cannot_be_greater_than_end_date), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onResetClicked(ArrayList<SelectableItem> genderItems,
                                ArrayList<SelectableItem> villageItems,
                                ArrayList<SelectableItem> userItems,
                                List<String> genderList,
                                FilterAdapter genderAdapter,
                                String[] villageNames,
                                FilterAdapter villageAdapter,
                                String[] unlockedUsers,
                                FilterAdapter userAdapter,
                                View reset) {

        // The lists are cleared and refilled rather than replaced, because the adapters and the
        // reset lambda hold these exact list objects.
        genderItems.clear();
        villageItems.clear();
        userItems.clear();

        // A value of -1 matches no row index, so a later apply sends no selection for these three
        // filters.
        village = -1;
        gender = -1;
        user = -1;

        for (int i = 0; i < genderList.size(); i++) {
            SelectableItem item = new SelectableItem();
            item.setName(genderList.get(i));
            item.setSelected(false);
            genderItems.add(item);
            genderAdapter.notifyDataSetChanged();
        }

        for (int i = 0; i < villageNames.length; i++) {
            SelectableItem item = new SelectableItem();
            item.setName(villageNames[i]);
            item.setSelected(false);
            villageItems.add(item);
            villageAdapter.notifyDataSetChanged();
        }

        for (int i = 0; i < unlockedUsers.length; i++) {
            SelectableItem item = new SelectableItem();
            item.setName("(" + getResources().getString(R.string.user_type_self) + ") " + unlockedUsers[i]);
            item.setSelected(false);
            userItems.add(item);
            userAdapter.notifyDataSetChanged();
        }
        //follow up visits & workplan
        if (workPlanSpinner != null) {
            workPlanSpinner.setSelection(6);
        } else {
            startDateView.getText().clear();
            endDateView.getText().clear();
            startDate = null;
            endDate = null;
        }
    }

    private boolean onStartDateTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The picker opens only when the finger lifts within the right compound drawable's
            // width of the field's right edge, so the field needs a right drawable. Returning
            // false lets the EditText still handle the touch.
            if (event.getRawX() >= (startDateView.getRight() - startDateView.getCompoundDrawables()[2].getBounds().width())) {

                // The listener is registered before the picker is shown so the chosen date reaches
                // setStartDate; the start picker uses the year type, unlike the end picker.
                DateUtils2.setDateSelectionListener(DashboardFilterFragment.this::setStartDate);
                DateUtils2.showDatePickerWithType(MainActivity.getInstance2(), startDateView, AppHelper.parseDisplayDate(startDate), 1, DateUtils2.PickerType.TYPE_YEAR);
            }
        }
        return false;
    }

    private boolean onEndDateTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (endDateView.getRight() - endDateView.getCompoundDrawables()[2].getBounds().width())) {

                // Same edge test as the start field, but the plain picker is used and the result
                // goes to setEndDate.
                DateUtils2.setDateSelectionListener(DashboardFilterFragment.this::setEndDate);
                DateUtils2.showDatePicker(MainActivity.getInstance2(), endDateView, AppHelper.parseDisplayDate(endDate));
            }
        }
        return false;
    }

    @Override
    public void onFilterChanged(String type, int selectedIndex) {

        // A type other than the three names used when creating the adapters is ignored.
        if (type.equalsIgnoreCase("gender")) {
            gender = selectedIndex;

        } else if (type.equalsIgnoreCase("village")) {
            village = selectedIndex;

        } else if (type.equalsIgnoreCase("user")) {
            user = selectedIndex;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default: ints 0, strings and the range type
        // null.
        if (getArguments() != null) {
            tabType = getArguments().getInt("tab_type");
            workPlan = getArguments().getString(WorkPlanFragment.ACTION_KEY);
            // Bundle.getInt returns 0 for a missing key, so a missing selection preselects the
            // first row.
            gender = getArguments().getInt("gender");
            village = getArguments().getInt("village");
            user = getArguments().getInt("user");
            startDate = getArguments().getString("start_end");
            endDate = getArguments().getString("end_date");
            dateRangeViewType = getArguments().getString("date_range_view_type_workplan");
            dateRangeType = (DateFilterType) getArguments().get("date_range_type");
            tabPosition = getArguments().getInt("tab_position");

            // The same argument bundle is handed to MainActivity as its pending bundle.
            MainActivity.getInstance2().setPendingBundle(getArguments());
        }
    }

    private Boolean isValidDateRange(String startDate, String endDate) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Both dates empty counts as valid (no date filter), and exactly one empty is invalid.
        // Otherwise both are parsed as yyyy-MM-dd and the range is valid when the start is on or
        // before the end. For example, equal dates pass, while a start one day after the end
        // fails.
        if (TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
            return true;
        } else if (TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate) ||
                !TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
            return false;
        } else return formatter.parse(startDate).before(formatter.parse(endDate)) ||
                formatter.parse(startDate).equals(formatter.parse(endDate));
    }

    private void setStartDate(Date date) {
        // Only the stored string changes here; the picker call is given the field view and is left
        // to show the date.
        startDate = DateUtils2.formatDate(date);
    }

    private void setEndDate(Date date) {
        endDate = DateUtils2.formatDate(date);
    }
}
