/*
 * Builds the dashboard summary screen: a target-population count, an enrolled count, the number
 * still to be enrolled, and a tappable list of workplan rows. onCreateView gets a fragment-scoped
 * DashboardViewModel, calls load, binds the views and takes its population LiveData. onViewCreated
 * then shows a blocking progress dialog, reads the target population once and observes the
 * LiveData. Each emission fills the counts from the first list item, builds a fresh
 * WorkplanAdapter and cancels the dialog. Tapping a row opens a tab screen through MainActivity,
 * with a tab_type chosen by matching the row's name against string resources.
 */
package app.dashboard2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import followup.query.FollowUpQueries;

import model.WorkplanItem;

import viewmodel.DashboardViewModel;

public class DashboardFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Assigned in onCreateView but observed only in onViewCreated, so the observer is bound to the
     * view lifecycle rather than the fragment's.
     */
    private LiveData<ArrayList<WorkplanItem>> populationLiveData;
    private ArrayList<WorkplanItem> workplanItems;

    private TextView targetPopulationView, toBeEnrolledCountView, enrolledCountView;
    private ImageView totalPopulationInfoButton,toBeEnrolledInfoButton;
    /**
     * Created and shown in onViewCreated, cancelled by the first LiveData emission, and dismissed
     * in onDestroyView.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View populationListView = inflater.inflate(R.layout.fragment_dashboard_main_screen, container, false);
        populationListView.setBackgroundColor(Color.WHITE);

        // The view model is scoped to this fragment, and load runs again every time the view is
        // recreated.
        DashboardViewModel dashboardViewModel = ViewModelProviders.of(this).get(DashboardViewModel.class);
        dashboardViewModel.load(getActivity());
        recyclerView = (RecyclerView) populationListView.findViewById(R.id.dashboard_recycler_view);
        targetPopulationView = (TextView) populationListView.findViewById(R.id.target_population_count_tv);
        toBeEnrolledCountView = (TextView) populationListView.findViewById(R.id.to_be_enrolled_count_tv);
        enrolledCountView = (TextView) populationListView.findViewById(R.id.enrolled_count_tv);
        totalPopulationInfoButton = (ImageView) populationListView.findViewById(R.id.total_population_info_button);
        // Both info buttons show the same village-population message; see the two click handlers
        // at the end of the class.
        totalPopulationInfoButton.setOnClickListener(view -> onTotalPopulationInfoClick(view));
        toBeEnrolledInfoButton = (ImageView) populationListView.findViewById(R.id.to_be_enrolled_info);
        toBeEnrolledInfoButton.setOnClickListener(view -> onToBeEnrolledInfoClick(view));


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        recyclerView.setLayoutManager(mLayoutManager);

        // Only fetched here; nothing is displayed until onViewCreated attaches an observer.
        populationLiveData = dashboardViewModel.getPopulationLiveData();

        return populationListView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (workplanItems == null)
            workplanItems = new ArrayList<>();

    }

    @Override
    public void onDestroyView() {
        // Dismissing before the view is torn down keeps the dialog window from outliving the
        // fragment's view.
        progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getResources().getString(R.string.please_wait));
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so the dialog stays up until the observer below receives data.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Read once per view creation and captured by the observer lambda, so later emissions
        // reuse this value.
        int villageTargetPopulation = FollowUpQueries.getTotalPopulation();

        // Zero is treated as unknown and shown as "-". Only a non-zero value hides the info
        // button; otherwise it keeps its layout visibility so the user can tap it.
        if(villageTargetPopulation == 0) {
            targetPopulationView.setText("-");
        } else {
            targetPopulationView.setText(String.valueOf(villageTargetPopulation));
            totalPopulationInfoButton.setVisibility(View.GONE);
        }


        // Precondition: the emitted list is non-empty, because item 0 supplies the enrolled count
        // and get(0) would throw on an empty list.
        populationLiveData.observe(getViewLifecycleOwner(), item -> {
            int enrolledCount = item.get(0).getCount();
            enrolledCountView.setText(String.valueOf(enrolledCount));
            // Example: a target of 500 with 320 enrolled shows 180 and hides the info button. With
            // 520 enrolled, or a target of 0, the result is negative, so "-" is shown with the
            // info button visible.
            int toBeEnrolledCount = villageTargetPopulation - enrolledCount;
            if(toBeEnrolledCount > 0) {
                toBeEnrolledCountView.setText(String.valueOf(toBeEnrolledCount));
                toBeEnrolledInfoButton.setVisibility(View.GONE);
            } else {
                toBeEnrolledCountView.setText("-");
                toBeEnrolledInfoButton.setVisibility(View.VISIBLE);
            }
            // A new adapter is built for each emission and replaces the previous one, so the list
            // always reflects the latest data.
            RecyclerView.Adapter populationAdapter = new DashboardFragment.WorkplanAdapter(getActivity(), item);
            recyclerView.setAdapter(populationAdapter);
            // Runs on every emission; after the first one the dialog is already cancelled.
            progressDialog.cancel();
        });
    }


    /**
     * Declared as an inner (non-static) class so its view holder can call the fragment's getString
     * when a row is clicked.
     */
    public class WorkplanAdapter extends RecyclerView.Adapter<WorkplanAdapter.WorkplanViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<WorkplanItem> workplanItems;
        private Context context;

        WorkplanAdapter(Context context, ArrayList<WorkplanItem> workplaList) {
            mInflater = LayoutInflater.from(context);
            workplanItems = workplaList;
            this.context = context;
        }

        @Override
        public void onBindViewHolder(DashboardFragment.WorkplanAdapter.WorkplanViewHolder holder, int position) {
            WorkplanItem mWorkplan = workplanItems.get(position);
            holder.workplanNumberTxt.setText(String.valueOf(mWorkplan.getCount()));
            holder.workplanNameTxt.setText(mWorkplan.getName());
            // getColor on the item is used as a color resource id, which is resolved here to an
            // actual color value.
            holder.workplanNumberTxt.setBackgroundColor(context.getResources().getColor(mWorkplan.getColor()));
        }

        @Override
        public DashboardFragment.WorkplanAdapter.WorkplanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.row_workplan, parent, false);
            return new WorkplanViewHolder(itemView);
        }

        public class WorkplanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView workplanNumberTxt;
            TextView workplanNameTxt;

            WorkplanViewHolder(View itemView) {
                super(itemView);
                workplanNumberTxt = (TextView) itemView.findViewById(R.id.txt_workplan_number);
                workplanNameTxt = (TextView) itemView.findViewById(R.id.txt_workplan_name);
                // The whole row is the click target, not just the number or name text.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                WorkplanItem workplanItem = getItem(getAdapterPosition());
                // Names are compared case-insensitively with localized labels, giving tab_type 0
                // to 3 in the order DashboardTabFragment handles them. A name that matches none
                // puts no tab_type in the bundle, and DashboardTabFragment then reads the default
                // 0.
                if(workplanItem.getName().equalsIgnoreCase(getString(R.string.enrolled))) {
                    bundle.putInt("tab_type",0);
                } else if (workplanItem.getName().equalsIgnoreCase(getString(R.string.cbac_completed))) {
                    bundle.putInt("tab_type",1);
                } else if (workplanItem.getName().equalsIgnoreCase(getString(R.string.cbac_above_four))) {
                    bundle.putInt("tab_type",2);
                } else if (workplanItem.getName().equalsIgnoreCase(getString(R.string.referred_by_early_detection))) {
                    bundle.putInt("tab_type",3);
                }
                MainActivity.getInstance2().navigateTo(61,bundle);
            }
        }

        WorkplanItem getItem(int id) {
            return workplanItems.get(id);
        }

        @Override
        public int getItemCount() {
            return workplanItems.size();
        }
    }

    /**
     * Both handlers ignore the clicked view and show the same long toast.
     */
    private void onTotalPopulationInfoClick(View view) {
        Toast.makeText(getActivity(), getString(R.string.lbl_village_population_error_message), Toast.LENGTH_LONG).show();
    }
    private void onToBeEnrolledInfoClick(View view) {
        Toast.makeText(getActivity(), getString(R.string.lbl_village_population_error_message), Toast.LENGTH_LONG).show();
    }

}
