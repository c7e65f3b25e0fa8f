/*
 * Shows the work plan as three tabs whose labels carry counts from the fragment arguments, and
 * lists the current tab's actions below them. Selecting a tab rebuilds the list from ACTION_LABELS
 * and records the tab in selectedTab. Tapping a row looks up the action name at the same tab and
 * row in ACTIONS and navigates with it. Both tables must therefore keep the same shape and order.
 */
package workplanlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.workplan.WorkPlanFragment;

/**
 * The ASHA work plan: three tabs (pending actions, follow-up, lost patients) with the counts the
 * home screen passed, each listing its actions. Choosing an action opens its list (screen 63)
 * with the action's name under WorkPlanFragment.ACTION_KEY.
 */
public class WorkplanListFragment extends Fragment {

    /**
     * Screen number handed to MainActivity.navigateTo.
     */
    private static final int WORKPLAN_DETAIL_VIEW = 63;

    /** The action names WorkPlanFragment loads, per tab. */
    static final String[][] ACTIONS = {
            {"Pending Screening", "Pending CBAC", "Pending Enrollment Info"},
            {"Monthly Check up - Uncontrolled", "Monthly Check up - Controlled", "Specialist advised visit", "Referred not reached"},
            {"Lost to follow up", "Unactionable"}
    };
    /**
     * Parallel to ACTIONS: the label at [tab][row] is shown for the action name at the same
     * position, so adding an action means adding to both tables.
     */
    private static final int[][] ACTION_LABELS = {
            {R.string.lbl_pending_screening, R.string.lbl_pending_cbac, R.string.lbl_pending_enrollment_info},
            {R.string.lbl_uncontrolled_monthly_check_up, R.string.lbl_controlled_monthly_check_up, R.string.lbl_specialist_advice_visit, R.string.lbl_referred_not_reached},
            {R.string.lost_to_follow_up, R.string.lbl_unactionable}
    };

    private ListView actionList;
    /**
     * The tab whose actions the list shows. The row click handler reads it, so it must change
     * together with the adapter.
     */
    private int selectedTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workplan_list, container, false);
        TabLayout tabs = view.findViewById(R.id.workplan_list_tabs);
        actionList = view.findViewById(R.id.workplan_list_actions);
        Bundle args = getArguments();
        String[] countKeys = {"pendingActionItemCount", "followUpActionItemCount", "lostTrackPatientActionItemCount"};
        int[] tabLabels = {R.string.workplan_pending_actions, R.string.workplan_follow_up, R.string.workplan_lost_patients};
        for (int i = 0; i < tabLabels.length; i++) {
            String count = args != null ? args.getString(countKeys[i]) : null;
            // Counts arrive as strings. A missing or empty count leaves the plain label; a count
            // of "5" gives "<label> (5)".
            String label = getString(tabLabels[i]) + (count != null && !count.isEmpty() ? " (" + count + ")" : "");
            // Added without selecting, so the only selection is the one made from selectedTab
            // below.
            tabs.addTab(tabs.newTab().setText(label), false);
        }
        // "tabPosition" wins, "workplanFragment" is read only when it is absent, and 0 is used
        // when both are absent. A value outside 0..2 is reset to 0 next, so a stale position of 3
        // opens the first tab.
        selectedTab = args != null ? args.getInt("tabPosition", args.getInt("workplanFragment", 0)) : 0;
        if (selectedTab < 0 || selectedTab >= ACTIONS.length) {
            selectedTab = 0;
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showActions(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // position is the row within the tab's labels, which match ACTIONS[selectedTab] one to
        // one.
        actionList.setOnItemClickListener((parent, row, position, id) -> openAction(ACTIONS[selectedTab][position]));
        // Selecting here runs the listener, which fills the list. The direct showActions call
        // fills it too; since each call rebuilds the adapter from scratch, both leave the same
        // list.
        tabs.selectTab(tabs.getTabAt(selectedTab));
        showActions(selectedTab);
        return view;
    }

    private void showActions(int tab) {
        // Storing the tab here keeps the click handler on the tab whose labels are on screen.
        selectedTab = tab;
        String[] labels = new String[ACTION_LABELS[tab].length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(ACTION_LABELS[tab][i]);
        }
        actionList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
    }

    private void openAction(String action) {
        Bundle bundle = new Bundle();
        // The action name from ACTIONS is passed, not its translated label, under the key
        // WorkPlanFragment reads.
        bundle.putString(WorkPlanFragment.ACTION_KEY, action);
        MainActivity.getInstance2().navigateTo(WORKPLAN_DETAIL_VIEW, bundle);
    }
}
