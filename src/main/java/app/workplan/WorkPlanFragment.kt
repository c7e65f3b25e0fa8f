/*
 * Shows one action type's work-plan entries as pager tabs, with gender, village and date-range
 * filters and a text search turned into SQL fragments passed to WorkPlanDao queries. onCreateView
 * binds views, reads filter state from the arguments, builds the chips and calls loadWorkPlan,
 * which goes through reloadWorkPlan. reloadWorkPlan builds the query text, recounts the badge and
 * calls one load method chosen by actionType. Each load method observes the DAO's LiveData, and
 * each emission replaces workPlanMap and rebuilds the tabs in populateTabs. The filter button
 * passes the same state out in a bundle under the keys onCreateView reads, and chip removal clears
 * one filter and reloads.
 */
package app.workplan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import analytics.Analytics
import base.BaseFragment
import app.events.buildTelemetryJson
import app.family.FilterSelectedAdapter
import model.FilterItem
import app.tabs.TabPagerAdapter
import app.util.AppHelper
import app.util.DateUtils2
import app.util.FollowUpConstants.DateFilterType
import followup.query.FollowUpQueries
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import dao.WorkPlanDao
import workplan.model.WorkPlanModel

class WorkPlanFragment : BaseFragment(), FilterSelectedAdapter.FilterRemoveListener {

    /**
     * Latest map emitted by the DAO, with one entry per tab: the key is the tab name and the value
     * is that tab's rows, so insertion order sets tab order. It is null until the first emission.
     */
    private var workPlanMap: LinkedHashMap<String, List<WorkPlanModel>>? = null
    /**
     * Held so its observers can be removed before a new query is observed; otherwise both the old
     * and new LiveData would keep calling populateTabs.
     */
    private var workPlanLiveData: LiveData<LinkedHashMap<String, List<WorkPlanModel>>>? = null
    /**
     * Reassigned for each tab inside populateTabs, so after a pass it holds the last tab's list.
     */
    private var workPlanItems: List<WorkPlanModel> = ArrayList()
    /**
     * Kept so the previous mediator can be detached before another is attached to the same
     * TabLayout and ViewPager2.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    /**
     * Selects the query, screen title, telemetry and default date range; it is compared
     * case-insensitively with fixed action names. A value that matches no branch leads to no
     * query.
     */
    private var actionType: String? = ""
    /**
     * -1 means no gender filter; otherwise it is an index into R.array.gender_option.
     */
    private var genderIndex: Int = -1
    /**
     * -1 means no single village, and the village subquery clause is used instead; otherwise it is
     * an index into MainActivity's villageNamesArray.
     */
    private var villageIndex: Int = -1
    private var dateRangeType: DateFilterType = DateFilterType.ALL
    /**
     * Start and end dates as returned by DateUtils2 under "start_date" and "end_date". They go to
     * the DAO, and for the two Pending CBAC/Enrollment actions they are also quoted into a BETWEEN
     * clause.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Page to select after tabs are rebuilt; refreshed from the pager on filter removal and when
     * dateRangeChanged is set.
     */
    private var tabPosition: Int = 0
    /**
     * True when the start date came from the arguments or from the this-week default. When false,
     * reloadWorkPlan does not count an existing range in the badge.
     */
    private var dateRangeSet: Boolean = false
    /**
     * Set from outside through setDateRangeChanged; reloadWorkPlan reads it once and clears it.
     */
    private var dateRangeChanged: Boolean = false
    /**
     * Never set back to false, so once the date chip is removed, every later onRemove also clears
     * the dates.
     */
    private var dateRangeReset: Boolean = false

    private lateinit var messageView: TextView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var filterButton: Button
    private lateinit var searchButton: Button
    private lateinit var searchEditText: EditText
    private lateinit var badgeCountView: TextView
    private lateinit var filterRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tabNameListWithCount: ArrayList<String>
    /**
     * Number shown on the filter badge; reloadWorkPlan recomputes it from zero on every call.
     */
    private var filterCount = 0
    private lateinit var selectedFilters: ArrayList<FilterItem>
    /**
     * Appended after the other clauses only for the controlled monthly check-up query;
     * uncontrolledFilter plays the same role for the uncontrolled one.
     */
    private var controlledFilter: String = CONTROLLED_SQL
    private var uncontrolledFilter: String = UNCONTROLLED_SQL

    companion object {
        /**
         * Bundle key for actionType, used both when reading arguments and when building the filter
         * screen's bundle.
         */
        const val ACTION_KEY = "workPlanFragment"
        const val WORKPLAN_VIEW_TYPE = "workplan"
        /**
         * Restricts rows to the villages returned by FollowUpQueries.villageSubquery(); used
         * whenever no single village is selected. Its leading space lets it be appended directly
         * to other clauses.
         */
        val VILLAGE_FILTER_SQL = " and village_id IN ( " + FollowUpQueries.villageSubquery() + " ) "
        val CONTROLLED_SQL = " and controlled = 1"
        val UNCONTROLLED_SQL = " and controlled = 0"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val mView: View = inflater.inflate(  R.layout.fragment_work_plan_action_search_item, container, false)
        bindViews(mView)
        val bundle = arguments

        // "start_end" is the key for the start date, and onFilterButtonClick writes the same key,
        // so both places must change together.
        if(null != bundle) {
            actionType = bundle.getString(ACTION_KEY)
            genderIndex = bundle.getInt("gender", -1)
            villageIndex = bundle.getInt("village", -1)
            startDate = bundle.getString("start_end")
            endDate = bundle.getString("end_date")
            // Reads the Serializable enum put by onFilterButtonClick; when absent it falls back to
            // PAST90DAYS for follow-up actions or ALL otherwise. A value of another type under
            // this key makes the cast throw.
            dateRangeType = (bundle.get("date_range_type") ?: defaultDateRangeType) as DateFilterType
            tabPosition = bundle.getInt("tab_position", 0)
            if(null != startDate) {
                dateRangeSet = true
            }
        }

        // Each filter that arrives in the arguments becomes a chip in selectedFilters and adds one
        // to the initial badge count.
        if(genderIndex >= 0) {
            ++filterCount
            val item = FilterItem()
            item.name = "gender"
            item.value = AppHelper.getStringArrayItem(
                MainActivity.getInstance2(), R.array.gender_option, genderIndex
            )
            selectedFilters.add(item)
        }

        if(villageIndex >= 0) {
            ++filterCount
            val item = FilterItem()
            item.name = "village"
            // Throws if the index is outside the village names array, for example after the list
            // changed between screens.
            item.value = MainActivity.getInstance2().villageNamesArray[villageIndex]
            selectedFilters.add(item)
        }
        // The chip ends up showing the frequency label for dateRangeType, because the second
        // assignment replaces the "start to end" text.
        if(null != startDate && null != endDate) {
            ++filterCount
            val item = FilterItem()
            item.name = "date_range"
            item.value = "$startDate to $endDate"
            item.value = getFrequencyLabel(dateRangeType)
            selectedFilters.add(item)
        }
        // With no gender, no village and an incomplete date pair, the type becomes THISWEEK. Only
        // when the start date is missing are this week's dates fetched, a chip added and a fresh
        // adapter attached so the chip appears.
        if(genderIndex < 0 && villageIndex < 0 && (null == startDate || null == endDate)) {
            dateRangeType = DateFilterType.THISWEEK
            if(null == startDate) {
                // DateUtils2.getDateRange is expected to return a HashMap with "start_date" and
                // "end_date"; another map type makes this cast throw.
                var dateRangeMap: MutableMap<String, String> = DateUtils2.getDateRange(dateRangeType) as HashMap<String, String>
                startDate = dateRangeMap["start_date"]
                endDate = dateRangeMap["end_date"]
                dateRangeSet = true
                val item = FilterItem()
                item.name = "date_range"
                item.value = "$startDate to $endDate"
                item.value = getFrequencyLabel(dateRangeType)
                selectedFilters.add(item)
                val selectedFiltersAdapter = FilterSelectedAdapter(
                    activity,
                    selectedFilters
                ) { adapter, item -> onRemove(adapter, item) }
                filterRecyclerView.adapter = selectedFiltersAdapter
                selectedFiltersAdapter.notifyDataSetChanged()
            }
        }

        // Passing true routes through reloadWorkPlan(null), so the first query already includes
        // the filters read above.
        loadWorkPlan(true)

        return mView
    }

    /**
     * Builds the full filter SQL from current state, recounts the badge and swaps the observed
     * query. Example: when startDate is null, the count starts at -1, the default range is loaded,
     * and the date block adds 1, giving 0. A gender filter then brings it to 1, so the default
     * range is not counted. If the dates came from the arguments, dateRangeSet is true and the
     * range counts: gender plus village plus dates gives 3.
     */
    @Suppress("LocalVariableName", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    private fun reloadWorkPlan(actionSQL: String?) {

        // The default date range is not counted as a selected filter
        filterCount = 0
        if(null == startDate) {
            --filterCount
            val map = dateRangeMap
            startDate = map["start_date"]
            endDate = map["end_date"]
        } else if(!dateRangeSet) {
            --filterCount
        }
        var queryString: String = ""

        // A search clause, when given, comes first; the gender, date and village clauses follow
        // it.
        if(null != actionSQL && !actionSQL.isBlank()) {
            queryString += actionSQL
        }

        if(genderIndex >= 0) {
            ++filterCount
            val gender = AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.gender_option, genderIndex)
            // The label is compared with the localized male, female and other strings; a label
            // matching none of them adds no gender clause but is still counted in the badge.
            if(gender.equals(getString(R.string.gender_male), ignoreCase = true)) {
                queryString += " AND gender_id = 'M'"
            } else if(gender.equals(getString(R.string.gender_female), ignoreCase = true)) {
                queryString += " AND gender_id = 'F'"
            } else if(gender.equals(getString(R.string.gender_other), ignoreCase = true)) {
                queryString += " AND gender_id = 'O'"
            }
        }

        if(null != startDate && null != endDate) {
            ++filterCount
            // The date clause is added only for the two actions whose query aliases the table as
            // i; the others pass dates to the DAO directly or not at all. actionType!! throws if
            // actionType is null.
            if(actionType!!.contains("Pending CBAC") || actionType!!.contains("Pending Enrollment Info")) {
                queryString += " AND DATE(i.created_time) between '$startDate' AND '$endDate'"
            }
        }

        // Exactly one village clause is always added: either a single village_id or the subquery
        // restriction.
        if(villageIndex >= 0) {
            ++filterCount
            val villageName = MainActivity.getInstance2().villageNamesArray[villageIndex]
            queryString += (" AND village_id = "
                    + AppHelper.findVillageByName(villageName).id)
        } else {
            queryString += VILLAGE_FILTER_SQL
        }

        // After the filter screen changes the range, a range equal to the default does not count.
        // Example: choosing the default past 90 days for a follow-up action matches dateRangeMap,
        // and the count drops by one.
        if(dateRangeChanged) {
            val map = dateRangeMap
            val startDateThisWeek = map["start_date"]
            val endDateThisWeek = map["end_date"]
            if (startDate.equals(startDateThisWeek, ignoreCase = true) && endDate.equals(
                    endDateThisWeek,
                    ignoreCase = true
                )
            ) {
                --filterCount
            }
            dateRangeChanged = false
        }

        // Stops delivery from the previous query before a new one is observed, so an older result
        // cannot overwrite the tabs.
        workPlanLiveData?.removeObservers(this)
        // Each branch sets the tab mode, screen title and screen-shown telemetry, except
        // Unactionable, which logs nothing. If no branch matches, no query runs and the progress
        // bar shown by the caller stays visible.
        if(actionType.equals("Pending Screening", ignoreCase = true)) {

            loadPendingScreening(startDate, endDate, queryString)
            tabLayout.tabMode = TabLayout.MODE_FIXED
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_pending_screening))
            logScreenShown("Workplan", "Pending Screening")

        } else if(actionType.equals("Pending CBAC", ignoreCase = true)) {

            loadPendingCbac(queryString)
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_pending_cbac))
            logScreenShown("Workplan", "Pending CBAC")

        } else if(actionType.equals("Pending Enrollment Info", ignoreCase = true)) {

            loadPendingEnrollmentInfo(queryString)
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_pending_enrollment_info))
            logScreenShown("Workplan", "Pending Enrollment Info")
            messageView.setText(R.string.lbl_additional_enrollment_info_message)

        } else if(actionType.equals("Monthly Check up - Uncontrolled", ignoreCase = true)) {

            // The controlled/uncontrolled clause is appended after the village clause and any
            // search text.
            loadUncontrolledMonthlyCheckUp(startDate, endDate, queryString + uncontrolledFilter)
            tabLayout.tabMode = TabLayout.MODE_FIXED
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_uncontrolled_monthly_check_up))
            logScreenShown("Workplan", "Monthly Check up - Uncontrolled")

        } else if(actionType.equals("Monthly Check up - Controlled", ignoreCase = true)) {

            loadControlledMonthlyCheckUp(startDate, endDate, queryString + controlledFilter)
            tabLayout.tabMode = TabLayout.MODE_FIXED
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_controlled_monthly_check_up))
            logScreenShown("Workplan", "Monthly Check up - Controlled")

        } else if(actionType.equals("Specialist advised visit", ignoreCase = true)) {

            loadSpecialistAdvised(queryString)
            tabLayout.tabMode = TabLayout.MODE_FIXED
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_specialist_advice_visit))
            logScreenShown("Workplan", "Specialist advised visit")

        } else if(actionType.equals("Referred not reached", ignoreCase = true)) {

            loadReferredNotReached(queryString)
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_referred_not_reached))
            logScreenShown("Workplan", "Referred not reached")

        } else if(actionType.equals("Lost to follow up", ignoreCase = true)) {

            loadLostToFollowUp(queryString)
            tabLayout.tabMode = TabLayout.MODE_FIXED
            MainActivity.getInstance2().setTitle(getString(R.string.lost_to_follow_up))
            logScreenShown("Workplan", "Lost to follow up")

        } else if(actionType.equals("Unactionable", ignoreCase = true)) {

            loadUnactionable(queryString)
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
            MainActivity.getInstance2().setTitle(getString(R.string.lbl_unactionable))

        }

        badgeCountView.text = "$filterCount"
        // Selects the stored page on the current adapter; populateTabs selects it again when the
        // new tabs are configured.
        viewPager.setCurrentItem(tabPosition, true)

    }


    /**
     * Looks up the label for a range type by its index in one of two string arrays, chosen by
     * isFollowUpFilter. The enum's index must lie within the chosen array, or the lookup throws.
     */
    private fun getFrequencyLabel(freq: DateFilterType): String {
        val values: Array<String>
        if (isFollowUpFilter) {
            values = this.getResources().getStringArray(R.array.work_plan_task_filter_item_followup)
        } else {
            values = this.getResources().getStringArray(R.array.work_plan_task_filter_item_all)
        }
        return values[freq.index]
    }

    /**
     * Default range for the current action, recomputed on each access: past 90 days for follow-up
     * actions and ALL otherwise. Callers read the "start_date" and "end_date" keys.
     */
    private val dateRangeMap: HashMap<String, String>
        get() {
            return if (isFollowUpFilter) {
                DateUtils2.getDateRange(DateFilterType.PAST90DAYS) as HashMap<String, String>
            } else {
                DateUtils2.getDateRange(DateFilterType.ALL) as HashMap<String, String>
            }
        }

    /**
     * Kept consistent with dateRangeMap so the chip label and the fetched dates describe the same
     * default.
     */
    private val defaultDateRangeType: DateFilterType
        get() {
            return if (isFollowUpFilter) {
                DateFilterType.PAST90DAYS
            } else {
                DateFilterType.ALL
            }
        }

    /**
     * Must run before anything else touches the lateinit views or selectedFilters. It creates the
     * list that the chip adapter shares, and onCreateView's filter code appends to that list.
     */
    private fun bindViews(view: View) {
        messageView = view.findViewById(R.id.work_plan_message)
        viewPager = view.findViewById(R.id.work_plan_action_view_pager)
        tabLayout = view.findViewById(R.id.work_plan_action_tab)
        filterButton = view.findViewById(R.id.work_plan_filter_button)
        searchButton = view.findViewById(R.id.work_plan_button_search)
        searchEditText = view.findViewById(R.id.work_plan_edit_text_search_item)
        badgeCountView = view.findViewById(R.id.work_plan_badge_notification_filter)
        filterRecyclerView = view.findViewById(R.id.work_plan_filter_recycler_view)
        progressBar = view.findViewById(R.id.progress_bar_view)
        selectedFilters = ArrayList()

        filterButton.setOnClickListener { v: View? -> onFilterButtonClick(v) }
        searchButton.setOnClickListener { v: View? -> onSearchButtonClick(v) }
        val layoutManager = LinearLayoutManager(MainActivity.getInstance2())
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        filterRecyclerView.setLayoutManager(layoutManager)
        val selectedFiltersAdapter =
            FilterSelectedAdapter(activity, selectedFilters) { adapter, item ->
                onRemove(
                    adapter,
                    item
                )
            }
        filterRecyclerView.setAdapter(selectedFiltersAdapter)
        selectedFiltersAdapter.notifyDataSetChanged()
    }

    /**
     * Packs current filter state and the visible page under the keys onCreateView reads, then
     * navigates to the filter screen with this bundle.
     */
    private fun onFilterButtonClick(v: View?) {
        val bundle = Bundle()
        bundle.putInt("gender", genderIndex)
        bundle.putInt("village", villageIndex)
        bundle.putString("start_end", startDate)
        bundle.putString("end_date", endDate)
        bundle.putString("date_range_view_type_workplan", WORKPLAN_VIEW_TYPE)
        bundle.putString(ACTION_KEY, actionType)
        bundle.putSerializable("date_range_type", dateRangeType)
        bundle.putInt("tab_position", viewPager.getCurrentItem())
        MainActivity.getInstance2().navigateTo(64, bundle)
    }

    /**
     * True for the six follow-up action names and false for the Pending actions. It decides the
     * default range and which label array is used.
     */
    private val isFollowUpFilter: Boolean
        get() = actionType.equals("Monthly Check up - Uncontrolled", ignoreCase = true)
                || actionType.equals("Monthly Check up - Controlled", ignoreCase = true)
                || actionType.equals("Specialist advised visit", ignoreCase = true)
                || actionType.equals("Referred not reached", ignoreCase = true)
                || actionType.equals("Lost to follow up", ignoreCase = true)
                || actionType.equals("Unactionable", ignoreCase = true)

    /**
     * Empty text only shows a toast. Otherwise a LIKE clause over name, surname and mobile number
     * is passed to reloadWorkPlan. The clause is not stored, so any later reload with null drops
     * the search.
     */
    private fun onSearchButtonClick(v: View?) {
        val searchText = searchEditText.text.toString()
        if (searchText.isEmpty()) {
            Toast.makeText(activity, getString(R.string.search_text_cannot_be_empty), Toast.LENGTH_SHORT).show()
        } else {
            // Quotes are doubled so the text stays inside the SQL string literal
            val escapedText = searchText.replace("'", "''")
            var sql: String
            // These two actions need the i. prefix, matching the alias used in their date clause.
            if (actionType!!.contains("Pending CBAC") || actionType!!.contains("Pending Enrollment Info")) {
                sql =" AND (i.name LIKE '%" + escapedText + "%' OR i.surname LIKE '%" +
                            escapedText + "%' OR i.mobile_number LIKE '%" + escapedText + "%')"
            } else {
                sql = " AND (name LIKE '%" + escapedText + "%' OR surname LIKE '%" +
                    escapedText + "%' OR mobile_number LIKE '%" + escapedText + "%')"
            }
            progressBar.visibility = View.VISIBLE
            reloadWorkPlan(sql)
        }
    }

    /**
     * Same pattern in every load method: ViewModelProviders.of(this) returns this fragment's
     * WorkPlanDao instance. The LiveData is observed with the fragment as lifecycle owner, and
     * each emission stores the map, rebuilds the tabs and hides the progress bar.
     */
    private fun loadPendingScreening(startDate: String?, endDate: String?, actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getPendingScreening(startDate, endDate, actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    /**
     * The DAO receives no dates here; for this action the range only applies through the BETWEEN
     * clause added in reloadWorkPlan.
     */
    private fun loadPendingCbac(actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getPendingCbac(actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    private fun loadPendingEnrollmentInfo(actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getPendingEnrollmentInfo(actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    private fun loadUncontrolledMonthlyCheckUp(startDate: String?, endDate: String?, actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getUncontrolledMonthlyCheckUp(startDate, endDate, actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    private fun loadControlledMonthlyCheckUp(startDate: String?, endDate: String?, actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getControlledMonthlyCheckUp(startDate, endDate, actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    /**
     * Dates come from the fields rather than parameters; the referred, lost-to-follow-up and
     * unactionable loaders likewise take no date parameters.
     */
    private fun loadSpecialistAdvised(actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getSpecialistAdvised(startDate, endDate, actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    private fun loadReferredNotReached(actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getReferredNotReached(startDate, endDate, actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    private fun loadLostToFollowUp(actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        workPlanLiveData = dao.getLostToFollowUp(startDate, endDate, actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    private fun loadUnactionable(actionSQL: String?) {
        val dao = ViewModelProviders.of(this).get(WorkPlanDao::class.java)
        // Only the SQL text reaches this query, so the date range does not restrict it.
        workPlanLiveData = dao.getUnactionable(actionSQL)
        if (workPlanLiveData != null) {
            workPlanLiveData!!.observe(this,Observer{  workPlanMap: LinkedHashMap<String, List<WorkPlanModel>> ->
                this.workPlanMap = workPlanMap
                populateTabs()
                progressBar.visibility = View.GONE
            })
        }
    }

    /**
     * Runs on every emission. It builds tab titles such as a key with 3 rows giving "key\n(3)",
     * installs a new pager adapter over workPlanMap, and replaces the tab mediator. The tab
     * configuration callback runs once per tab on attach and reselects tabPosition each time.
     */
    private fun populateTabs() {
        tabNameListWithCount = ArrayList()

        // workPlanMap!! relies on being called only from an observer after the map has been
        // stored.
        for ((key, value) in workPlanMap!!) {
            tabNameListWithCount.add(key + "\n(" + value.size + ")")
            workPlanItems = value as MutableList<WorkPlanModel>
        }

        val tabPagerAdapter = TabPagerAdapter(this, workPlanMap!!)
        viewPager.adapter = tabPagerAdapter
        tabPagerAdapter.notifyDataSetChanged()
        tabLayoutMediator?.detach()
        tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager){ tab: TabLayout.Tab, position: Int ->
            tab.text = tabNameListWithCount[position]
            viewPager.setCurrentItem(tabPosition, true)
        }.apply { attach() }
    }

    /**
     * With reload false, each query gets only the village restriction (plus the controlled clause
     * where relevant), and the badge is not touched. With reload true, everything goes through
     * reloadWorkPlan. onCreateView calls it with true.
     */
    fun loadWorkPlan(reload: Boolean) {
        if (!reload) {
            // Dates default to the action's range only when none are set yet.
            if (null == startDate) {
                val map = dateRangeMap
                startDate = map["start_date"]
                endDate = map["end_date"]
            }
            workPlanLiveData?.removeObservers(this)
            // This path sets the header rather than the title, and only Pending Screening sends a
            // telemetry event.
            if (actionType.equals("Pending Screening", ignoreCase = true)) {

                loadPendingScreening(startDate, endDate, VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_pending_screening))
                Analytics.instance.track(
                    buildTelemetryJson("Workplan", "Button Pressed ", "Pending ACTION SCREENING", "")
                )

            } else if (actionType.equals("Pending CBAC", ignoreCase = true)) {

                loadPendingCbac(VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_pending_cbac))

            } else if (actionType.equals("Pending Enrollment Info", ignoreCase = true)) {

                loadPendingEnrollmentInfo(VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_pending_enrollment_info))

            } else if (actionType.equals("Monthly Check up - Uncontrolled", ignoreCase = true)) {

                loadUncontrolledMonthlyCheckUp(startDate, endDate, VILLAGE_FILTER_SQL + uncontrolledFilter)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_uncontrolled_monthly_check_up))

            } else if (actionType.equals("Monthly Check up - Controlled", ignoreCase = true)) {

                loadControlledMonthlyCheckUp(startDate, endDate, VILLAGE_FILTER_SQL + controlledFilter)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_controlled_monthly_check_up))

            } else if (actionType.equals("Specialist advised visit", ignoreCase = true)) {

                loadSpecialistAdvised(VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_specialist_advice_visit))

            } else if (actionType.equals("Referred not reached", ignoreCase = true)) {

                loadReferredNotReached(VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_referred_not_reached))

            } else if (actionType.equals("Lost to follow up", ignoreCase = true)) {

                loadLostToFollowUp(VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                MainActivity.getInstance2().setHeader(getString(R.string.lost_to_follow_up))

            } else if (actionType.equals("Unactionable", ignoreCase = true)) {

                loadUnactionable(VILLAGE_FILTER_SQL)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
                MainActivity.getInstance2().setHeader(getString(R.string.lbl_unactionable))

            }
            progressBar.visibility = View.VISIBLE
        } else {
            if (dateRangeChanged) {
                // When the range was just changed, the page the user is on is kept for after the
                // reload.
                tabPosition = viewPager.getCurrentItem()
            }
            progressBar.visibility = View.VISIBLE
            reloadWorkPlan(null)
            // Until the new query emits, the pager is rebuilt from the previous map, if there was
            // one.
            if (workPlanMap != null) {
                val tabPagerAdapter = TabPagerAdapter(this, workPlanMap!!)
                viewPager.adapter = tabPagerAdapter
                tabPagerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Clears the filter named by the removed chip, reloads with the remaining filters, then
     * removes the chip. item!! throws if the adapter passes null. Removing the date chip leaves
     * startDate null, so reloadWorkPlan fetches the default range without counting it.
     */
    override fun onRemove(adapter: FilterSelectedAdapter?, item: FilterItem?) {
        if (item!!.name.equals("gender", ignoreCase = true)) {
            genderIndex = -1
        }
        if (item.name.equals("village", ignoreCase = true)) {
            villageIndex = -1
        }
        if (item.name.equals("date_range", ignoreCase = true)) {
            startDate = null
            endDate = null
            dateRangeType = defaultDateRangeType
            dateRangeReset = true
        }
        // Because dateRangeReset stays true, removing the gender or village chip after the date
        // chip also resets the dates to the default.
        if (dateRangeReset) {
            startDate = null
            endDate = null
            dateRangeType = defaultDateRangeType
        }
        progressBar.visibility = View.VISIBLE
        tabPosition = viewPager.getCurrentItem()
        reloadWorkPlan(null)
        adapter?.removeItem(item)
    }

    /**
     * Called from outside before loadWorkPlan(true), so the current page is kept and the
     * default-range badge check runs.
     */
    fun setDateRangeChanged(changed: Boolean) {
        dateRangeChanged = changed
    }

    /**
     * Sends a screen-shown event with the given category and type; the argument order follows
     * buildTelemetryJson's parameters.
     */
    private fun logScreenShown(category: String, type: String) {
        val mCurrentTelemetryJson =
            buildTelemetryJson(category, type, "Screen Shown", "ASHA")
        Analytics.instance.track(mCurrentTelemetryJson)
    }

    /**
     * Empty: all view setup happens in onCreateView through bindViews.
     */
    override fun onViewCreated(view: View) {

    }
}
