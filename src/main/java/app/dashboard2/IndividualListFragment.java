/*
 * Shows one page of individuals in a RecyclerView through IndividualSearchAdapter. A tap on a row
 * with a non-empty id navigates with cphm_id and the app user id; a tap on a missing phone number
 * shows a toast. newInstance sets the list directly and also serializes a copy into the arguments.
 * onCreate restores that copy only when the field is null, and onViewCreated fills the list once
 * the view exists.
 */
package app.dashboard2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import search.IndividualSearchAdapter;

import model.Individual;

public class IndividualListFragment extends Fragment {

    /**
     * Null or empty clears the adapter instead of showing rows.
     */
    private List<Individual> individuals;
    private RecyclerView recyclerView;

    /**
     * The list is kept in this field and, for a fragment the system recreates, in the bundle under
     * individuals; the bundle also carries its size under tab_type.
     */
    public static IndividualListFragment newInstance(List<Individual> individuals) {
        IndividualListFragment individualListFragment = new IndividualListFragment();
        individualListFragment.individuals = individuals;
        Bundle bundle = new Bundle();
        bundle.putInt("tab_type",individuals.size());
        // Copying into an ArrayList gives the bundle a Serializable list and requires each
        // Individual to be Serializable.
        bundle.putSerializable("individuals", new ArrayList<>(individuals));
        individualListFragment.setArguments(bundle);
        return individualListFragment;
    }

    private void populateList() {
        // A null or empty list sets a null adapter, so no rows from an earlier bind stay on
        // screen.
        if (individuals != null && individuals.size() > 0) {

            List<IndividualSearchAdapter.ListItem> listItems = new ArrayList<>();

            for (int i = 0; i < individuals.size(); i++) {
                // Each Individual is wrapped as an IndividualItem record, in the same order as the
                // list.
                IndividualSearchAdapter.IndividualItem item = new IndividualSearchAdapter.IndividualItem();
                Individual individual = individuals.get(i);
                item.setRecord(individual);
                listItems.add(item);
            }
            if (listItems.size() > 0) {

                RecyclerView.Adapter adapter = new IndividualSearchAdapter(listItems, new IndividualSearchAdapter.OnIndividualClickListener() {
                    @Override
                    public void onItemClick(String individualId) {
                        // Null or empty ids are ignored, so the tap does nothing.
                        if (individualId != null && individualId.length() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("cphm_id", individualId);
                            bundle.putString("userName", MainActivity.getInstance2().getAppUserId());
                            MainActivity.getInstance2().navigateTo(55, bundle);
                        }
                    }

                    @Override
                    public void onPhoneClick(String phoneNumber) {
                        // Only a null number shows the toast asking to complete the CBAC profile;
                        // a non-null number gets no handling here.
                        if (phoneNumber == null) {
                            Toast.makeText(getActivity(), getString(R.string.please_complete_cbac_profile), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, getActivity());
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            recyclerView.setAdapter(null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.individual_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateList();
        view.setBackgroundColor(R.color.white);
        // ContextCompat turns the resource id into a color value; requireNonNull throws if the
        // fragment has no context.
        view.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getContext()),R.color.white));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
           int tabPosition = getArguments().getInt("tab_type");
           // Restores from the arguments only when the field is null, as after the system
           // recreates the fragment; a list set by newInstance is kept.
           if (individuals == null) individuals = (List<Individual>) getArguments().getSerializable("individuals");
        }

    }
}
