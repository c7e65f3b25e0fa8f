/*
 * Lists the individuals for one dashboard category (tabType 0 to 3), split into date-keyed pages
 * in a ViewPager2 whose tabs show each key and its count, with optional gender, village, user and
 * date-range filters. onCreate reads the filters from the arguments and builds the removable
 * filter chips. onCreateView then calls loadTabData, which assigns individualsLiveData through
 * either the unfiltered or the filtered query, and onViewCreated observes it. Each emission goes
 * through onGroupedDataLoaded to setupTabs, which rebuilds the pager adapter and the tab mediator
 * and cancels the progress dialog. The filter button sends the current state to another screen in
 * a bundle that onCreate can read back; removing a chip clears that filter and re-runs the query.
 */
package app.dashboard2;

import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.events.TelemetryEncoder;

import app.family.FilterSelectedAdapter;

import app.pager.GroupPagerAdapter;

import app.util.AppHelper;

import model.FilterItem;

import viewmodel.DashboardViewModel;

import model.Individual;

import analytics.Analytics;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

public class DashboardTabFragment extends Fragment implements FilterSelectedAdapter.FilterRemoveListener {

    /**
     * Read from the arguments. It selects the query, the header and the analytics label: 0
     * enrolled, 1 CBAC completed, 2 CBAC above four, 3 referred by early detection.
     */
    private int tabType;
    /**
     * Built once in onCreate from the argument filters and shown as removable chips by
     * FilterSelectedAdapter.
     */
    private List<FilterItem> activeFilters;

    private LinearLayout filterLayout, searchLayout, filterActionButtonsLayout;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private DashboardViewModel dashboardViewModel;

    private LiveData<LinkedHashMap<String, List<Individual>>> individualsLiveData;

    private LinkedHashMap<String, List<Individual>> groupedIndividuals;

    private ProgressDialog progressDialog;

    private TabLayoutMediator tabLayoutMediator;

    /**
     * -1 means the filter is unset. Otherwise the value is an index into the gender options array,
     * the village names array or the unlocked user ids array. appliedFilterCount counts the
     * filters that are set, for the badge.
     */
    private int genderFilter = -1, villageFilter = -1, userFilter = -1, unusedCounter = 0, unusedCounter2 = 0, appliedFilterCount = 0;

    /**
     * The date filter applies only when both values are non-null; if either is null, no date
     * clause is added.
     */
    private String startDate, endDate;

    private TextView filterBadgeView;

    /**
     * Comes from the tab_position argument or from the pager before a chip is removed. It is
     * reapplied after each query and each tab rebuild, so the user stays on the same page.
     */
    private int currentTabPosition;
    /**
     * One label per map entry, rebuilt on every emission and read by configureTab by position.
     */
    private ArrayList<String> dateLabels;

    /**
     * Each branch replaces individualsLiveData, so the caller has to observe the new instance
     * afterwards. Only this unfiltered path sets the tab mode: fixed for types 0 and 3, scrollable
     * for 1 and 2.
     */
    public void loadTabData(Boolean checkFilter) {
        if (!checkFilter) {
            if (tabType == 0) {
                individualsLiveData = dashboardViewModel.getEnrolled(null);
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                MainActivity.getInstance2().setHeader(getString(R.string.enrolled));
                logScreenView("Dashboard", "Enrolled");
            } else if (tabType == 1) {
                individualsLiveData = dashboardViewModel.getCbacCompleted(null);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                MainActivity.getInstance2().setHeader(getString(R.string.cbac_completed));
                logScreenView("Dashboard", "CBAC Completed");
            } else if (tabType == 2) {
                individualsLiveData = dashboardViewModel.getCbacAboveFour(null);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                MainActivity.getInstance2().setHeader(getString(R.string.cbac_above_four));
                logScreenView("Dashboard", "CBAC Above 4");
            } else if (tabType == 3) {
                individualsLiveData = dashboardViewModel.getReferredByEarlyDetection(null);
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                MainActivity.getInstance2().setHeader(getString(R.string.referred_by_early_detection));
                logScreenView("Dashboard", "Referred By Early Detection");
            }
            // Shown until setupTabs cancels it on the next emission.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getResources().getString(R.string.please_wait));
            progressDialog.setMessage(  getResources().getString(R.string.loading));
            progressDialog.show();
        } else {
            applyFilters();
        }
    }

    /**
     * Builds a SQL fragment that is either empty or a run of " AND ..." clauses, then passes it to
     * the view model query for the current tabType. Example: female gender plus a village whose id
     * is 17 gives " AND i.gender_id = 'F' AND f.village_id = 17".
     */
    private void applyFilters() {
        String populationQuery = "";
        // Recounted from zero so the badge stays correct after a chip removal.
        appliedFilterCount = 0;
        if(genderFilter >= 0) {
            appliedFilterCount++;
            String genderString = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.gender_option, genderFilter);
            // The gender index is turned back into its localized label and mapped to the codes M,
            // F or O. A label matching none still counts toward the badge but adds no clause.
            if (genderString.equalsIgnoreCase(getString(R.string.gender_male)))
                populationQuery = populationQuery + " AND i.gender_id = 'M'";
            else if (genderString.equalsIgnoreCase(getString(R.string.gender_female)))
                populationQuery = populationQuery + " AND i.gender_id = 'F'";
            else if (genderString.equalsIgnoreCase(getString(R.string.gender_other)))
                populationQuery = populationQuery + " AND i.gender_id = 'O'";
        }

        if(villageFilter >= 0) {
            appliedFilterCount++;
            String village = MainActivity.getInstance2().getVillageNamesArray()[villageFilter];
            populationQuery = populationQuery + " AND f.village_id = " + MainActivity.getInstance2().findVillageByName(village).getId();
        }
        if(userFilter >= 0) {
            appliedFilterCount++;
            // The user id and the dates are quoted with sqlEscapeString; the village id is
            // appended as a number taken from MainActivity's village lookup.
            String userId = AppHelper.getUnlockedUserIds()[userFilter];
            populationQuery = populationQuery + " AND i.created_user = " + DatabaseUtils.sqlEscapeString(userId);
        }

        if(startDate != null && endDate != null) {
            appliedFilterCount++;
            populationQuery = populationQuery + " AND DATE(i.created_time) between " + DatabaseUtils.sqlEscapeString(startDate) + " AND " + DatabaseUtils.sqlEscapeString(endDate);

        }

        if (tabType == 0) {
            individualsLiveData = dashboardViewModel.getEnrolled(populationQuery);
            MainActivity.getInstance2().setHeader(getString(R.string.enrolled));
            logScreenView("Dashboard", "Enrolled");
        } else if (tabType == 1) {
            individualsLiveData = dashboardViewModel.getCbacCompleted(populationQuery);
            MainActivity.getInstance2().setHeader(getString(R.string.cbac_completed));
            logScreenView("Dashboard", "CBAC Completed");
        } else if (tabType == 2) {
            individualsLiveData = dashboardViewModel.getCbacAboveFour(populationQuery);
            MainActivity.getInstance2().setHeader(getString(R.string.cbac_above_four));
            logScreenView("Dashboard", "CBAC Above 4");
        } else if (tabType == 3) {
            individualsLiveData = dashboardViewModel.getReferredByEarlyDetection(populationQuery);
            MainActivity.getInstance2().setHeader(getString(R.string.referred_by_early_detection));
        }

        // The badge is refreshed here because this path also runs after chip removal, when the
        // count can drop.
        filterBadgeView.setText(String.valueOf(appliedFilterCount));

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        progressDialog.setMessage(  getResources().getString(R.string.loading));
        progressDialog.show();

        // Restores the saved page; configureTab applies it again once the new data has rebuilt the
        // tabs.
        viewPager.setCurrentItem(currentTabPosition,true);

    }


    /**
     * The bundle keys match the ones onCreate reads, including "start_end" for the start date, so
     * the filters survive the round trip. The dates go through AppHelper.reformatDate before they
     * are sent.
     */
    private void onFilterButtonClick(View view) {
        //Show filter here
        Bundle bundle = new Bundle();
        bundle.putInt("gender",genderFilter);
        bundle.putInt("village",villageFilter);
        bundle.putInt("user",userFilter);
        bundle.putString("start_end",AppHelper.reformatDate(startDate));
        bundle.putString("end_date",AppHelper.reformatDate(endDate));
        bundle.putInt("tab_type",tabType);
        bundle.putInt("tab_position",viewPager.getCurrentItem());
        MainActivity.getInstance2().navigateTo(64,bundle);
    }

    /**
     * LiveData observer callback: it keeps the latest grouped map and rebuilds the pages from it.
     */
    private void onGroupedDataLoaded(LinkedHashMap<String, List<Individual>> groupedData) {
        groupedIndividuals = groupedData;
        setupTabs();
    }

    /**
     * Called by TabLayoutMediator for each tab. The pager is reset to currentTabPosition on every
     * call, so the saved page wins over the mediator's default selection.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        if(dateLabels != null) {
            tab.setText(dateLabels.get(position));
            viewPager.setCurrentItem(currentTabPosition, true);
        }
    }

    /**
     * Labels follow the LinkedHashMap's insertion order, the same map handed to GroupPagerAdapter.
     * Example: a key K holding 3 individuals becomes "K\n(3)".
     */
    private void setupTabs() {
        dateLabels = new ArrayList<>();
        for (Map.Entry<String, List<Individual>> entry : groupedIndividuals.entrySet()) {
            String dateKey = entry.getKey();
            List<Individual> individuals = entry.getValue();
            dateLabels.add(dateKey + "\n(" + individuals.size() + ")");
        }

        progressDialog.cancel();
        GroupPagerAdapter groupPagerAdapter = new GroupPagerAdapter(this, groupedIndividuals);
        viewPager.setAdapter(groupPagerAdapter);
        groupPagerAdapter.notifyDataSetChanged();
        // The old mediator is detached before a new one is created for the new adapter, because a
        // TabLayoutMediator throws if attach is called while it is already attached.
        if (tabLayoutMediator != null) tabLayoutMediator.detach();
        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position));
        tabLayoutMediator.attach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Scoped to this fragment, so each tab screen gets its own view model.
        dashboardViewModel = ViewModelProviders.of(this).get(DashboardViewModel.class);

        View filterView = inflater.inflate(R.layout.dashboard_tab_list, container, false);
        searchLayout = (LinearLayout) filterView.findViewById(R.id.search_layout);
        filterLayout = (LinearLayout) filterView.findViewById(R.id.filter_layout);
        filterActionButtonsLayout = (LinearLayout) filterView.findViewById(R.id.filter_action_buttons);
        viewPager = (ViewPager2) filterView.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) filterView.findViewById(R.id.tabs);

        RecyclerView recyclerViewFilterSelected = (RecyclerView) filterView.findViewById(R.id.filter_selected_rv);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewFilterSelected.setLayoutManager(mLayoutManager);
        // activeFilters already exists here because onCreate runs before onCreateView.
        recyclerViewFilterSelected.setAdapter(new FilterSelectedAdapter(getActivity(), activeFilters, this));

        Button filterButton = (Button) filterView.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(v -> onFilterButtonClick(v));

        filterBadgeView = (TextView) filterView.findViewById(R.id.badge_notification_filter);
        filterBadgeView.setText(String.valueOf(appliedFilterCount));


        // The unfiltered query is used only when no filter is set; any set filter routes through
        // applyFilters.
        if(genderFilter < 0 && villageFilter < 0 && userFilter < 0 && (startDate == null || endDate == null))
            loadTabData(Boolean.FALSE);
        else
            loadTabData(Boolean.TRUE);

        return filterView;
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observes the LiveData that loadTabData assigned during onCreateView.
        individualsLiveData.observe(getViewLifecycleOwner(), this::onGroupedDataLoaded);
    }

    /**
     * Clears the one filter named by the chip's key and remembers the current page before
     * re-querying.
     */
    @Override
    public void onRemove(FilterSelectedAdapter adapter, FilterItem item) {
        if(item.getKey().equalsIgnoreCase("gender")) genderFilter = -1;
        if(item.getKey().equalsIgnoreCase("village")) villageFilter = -1;
        if(item.getKey().equalsIgnoreCase("user")) userFilter = -1;
        if(item.getKey().equalsIgnoreCase("date_range")) {
            startDate = null;
            endDate = null;
        }
        currentTabPosition = viewPager.getCurrentItem();

        // applyFilters replaces individualsLiveData, so the observer is removed from the old
        // instance first. Otherwise that instance could still call setupTabs with stale data; the
        // new instance is observed right after.
        individualsLiveData.removeObservers(getViewLifecycleOwner());
        applyFilters();
        individualsLiveData.observe(getViewLifecycleOwner(), this::onGroupedDataLoaded);
        adapter.removeItem(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys fall back to -1 for the filters, null for the dates and 0 for the tab
        // position; tab_type defaults to 0.
        if (getArguments() != null) {
            tabType = getArguments().getInt("tab_type");
            genderFilter = getArguments().getInt("gender",-1);
            villageFilter = getArguments().getInt("village",-1);
            userFilter = getArguments().getInt("user",-1);
            startDate = getArguments().getString("start_end",null);
            endDate = getArguments().getString("end_date",null);
            currentTabPosition = getArguments().getInt("tab_position",0);
        }

        activeFilters = new ArrayList<>();

        // Uses the same conditions as applyFilters, so the chips and appliedFilterCount agree with
        // the clauses the query will use.
        if(genderFilter >= 0) {
            appliedFilterCount++;
            FilterItem genderFilter1 = new FilterItem();
            genderFilter1.setKey("gender");
            genderFilter1.setValue(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.gender_option, genderFilter));
            activeFilters.add(genderFilter1);
        }

        if(villageFilter >= 0) {
            appliedFilterCount++;
            FilterItem villageFilter1 = new FilterItem();
            villageFilter1.setKey("village");
            villageFilter1.setValue(MainActivity.getInstance2().getVillageNamesArray()[villageFilter]);
            activeFilters.add(villageFilter1);
        }

        if(userFilter >= 0) {
            appliedFilterCount++;
            FilterItem userFilter1 = new FilterItem();
            userFilter1.setKey("user");
            userFilter1.setValue(AppHelper.getUnlockedUserIds()[userFilter]);
            activeFilters.add(userFilter1);
        }

        if(startDate != null && endDate != null) {
            appliedFilterCount++;
            FilterItem dateFilter1 = new FilterItem();
            dateFilter1.setKey("date_range");
            // The chip shows the raw argument strings joined as "start to end".
            dateFilter1.setValue(startDate + " to " + endDate);
            activeFilters.add(dateFilter1);
        }
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment, which then gets
     * its state back from the arguments.
     */
    public DashboardTabFragment() {

    }

    /**
     * Builds a telemetry JSON for a "Screen Shown" event and a fixed role string, and passes it to
     * Analytics.instance.track.
     */
    private void logScreenView(String screenName,String screenArg0) {
        String json = TelemetryEncoder.buildTelemetryJson(screenName,screenArg0, "Screen Shown","ASHA");
        Analytics.instance.track(json);
    }
}
