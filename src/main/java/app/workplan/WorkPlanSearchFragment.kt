/*
 * Shows a list of work plan items and records follow-up responses for them. A tap (onChanged)
 * opens FollowUpDialog aimed back at this fragment, and the result arrives in
 * onDateAndReasonSelected. That method stores the date and reason as JSON, clears stored pending
 * counts and reloads the WorkPlanFragment found by tag. bindViews in onCreateView must run before
 * onViewCreated builds the adapter.
 */
package app.workplan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.google.gson.JsonObject
import dialogs.FollowUpDialog
import listeners.ItemListener
import workplan.model.WorkPlanModel
import org.daldanex.ncd.anm.staging.R
import followup.query.FollowUpQueries
import tabs.WorkPlanAdapter
import app.util.SessionUtils

class WorkPlanSearchFragment : BaseFragment(), FollowUpDialog.Listener, ItemListener {
    private lateinit var mRecyclerView: RecyclerView
    private var workPlanItems: List<WorkPlanModel>? = null
    private var title: String? = null

    companion object {

        fun newInstance(list: List<WorkPlanModel>, title: String): WorkPlanSearchFragment {
            val fragment = WorkPlanSearchFragment()
            fragment.workPlanItems = list
            fragment.title = title
            return fragment
        }
    }

    private fun setupRecyclerView() {
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // toMutableList hands the adapter its own copy of the items; a null list is passed on as
        // null.
        val workPlanAdapter = WorkPlanAdapter(
            workPlanItems?.toMutableList(),
            title,
            activity
        )
        mRecyclerView.adapter = workPlanAdapter
        workPlanAdapter.setItemListener(this)
        workPlanAdapter.notifyDataSetChanged()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_work_plan_search_item, container, false)
        bindViews(rootView)
        return rootView
    }

    override fun onDateAndReasonSelected(
        selectedDate: String,
        selectedText: String,
        followupId: String?,
        contactId: String?
    ) {
        // Built as an object so quotes in the values cannot break the JSON
        val responseJson = JsonObject()
        // For date d and reason r this yields {"date":"d","reason":"r"}, which is passed as a
        // string to updateFollowUpResponse.
        responseJson.addProperty("date", selectedDate)
        responseJson.addProperty("reason", selectedText)
        // A null or blank followupId, such as "  ", only shows a toast: nothing is written and
        // nothing is reloaded.
        if (followupId == null || followupId.isBlank()) {
            Toast.makeText(
                activity,
                getString(R.string.no_active_followup),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // The six stored pending counts are removed before the update, so they are not reused
            // once this follow-up's state changes.
            SessionUtils.removePreference("pending_screening_count")
            SessionUtils.removePreference("pending_monthly_controlled_count")
            SessionUtils.removePreference("pending_monthly_uncontrolled_count")
            SessionUtils.removePreference("pending_specialist_count")
            SessionUtils.removePreference("pending_referred_not_reached_count")
            SessionUtils.removePreference("pending_lost_to_followup_count")
            FollowUpQueries.updateFollowUpResponse(
                responseJson.toString(),
                followupId,
                contactId,
                selectedText
            )

            activity?.let { activity ->
                val fragmentManager = activity.supportFragmentManager
                fragmentManager?.let { fm ->
                    val existingFragment = fm.findFragmentByTag("WORKPLAN_DETAIL_FRAGMENT")

                    // If no fragment holds the tag, or it is not a WorkPlanFragment, nothing is
                    // refreshed; otherwise the date-range flag is set before loadWorkPlan(true)
                    // runs.
                    if (existingFragment is WorkPlanFragment) {
                        existingFragment.setDateRangeChanged(true)
                        existingFragment.loadWorkPlan(true)
                    }
                }
            }
        }
    }

    override fun onChanged(data: WorkPlanModel?, position: Int) {
        // Null data passes null IDs to the dialog.
        val followUpDialog = FollowUpDialog.newInstance(
            data?.followupId,
            data?.id,
            title
        )
        // Marking this fragment as the dialog's target with request code 1 gives the dialog a
        // route back to the Listener methods here.
        followUpDialog.setTargetFragment(this, 1)
        val fm = parentFragmentManager
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("dialog")
        // Removing any fragment already tagged dialog keeps one dialog open at a time;
        // addToBackStack lets Back pop it, and show commits the transaction.
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        followUpDialog.show(ft, "dialog")
    }

    override fun onRemoved(data: WorkPlanModel?, position: Int) {
        // The toast appears only when cbacScore is null, which includes a null data; otherwise
        // nothing happens.
        if (data?.cbacScore == null) {
            Toast.makeText(
                activity,
                getString(R.string.please_complete_cbac_profile),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }


    private fun bindViews(view: View) {
        mRecyclerView = view.findViewById<RecyclerView>(R.id.workplan_recycler_view)
    }


    /**
     * mRecyclerView is lateinit, so this needs bindViews to have run in onCreateView first.
     */
    override fun onViewCreated(view: View) {
        setupRecyclerView()
    }
}
