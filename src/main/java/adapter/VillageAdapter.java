/*
 * Flattens a village-to-ASHA map into three parallel lists once, at construction, and serves rows
 * from them. Both constructors keep the context and fragment and call fill. Rows follow the
 * LinkedHashMap's insertion order. Changes made to the map afterwards do not reach the rows; they
 * only appear when a new adapter is built. Row and edit-button taps hand the row's label and
 * population back to the fragment.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.AshaDetails;
import org.daldanex.ncd.common.ormlite.SubCenterProfModel;
import org.daldanex.ncd.common.ormlite.subcenter_profile;

import app.help.SubcenterProfileFragment;

/**
 * The villages of the subcenter profile, one row per key of the village-to-ASHA map: its name
 * (with "(Other)" for a village typed in as Other), population and number of ASHAs. Tapping a row
 * opens the village's ASHA screen; its edit button opens the population dialog.
 */
public class VillageAdapter extends BaseAdapter {

    private final Context context;
    private final SubcenterProfileFragment fragment;
    /**
     * The three lists are parallel: index i of each describes the same map entry, because fill
     * appends to all three together.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> populations = new ArrayList<>();
    private final List<Integer> ashaCounts = new ArrayList<>();

    public VillageAdapter(Context context, LinkedHashMap<String, ArrayList<AshaDetails>> villageAshaMap,
                          SubcenterProfileFragment fragment, ArrayAdapter<CharSequence> spinnerAdapter,
                          ArrayList<String> villageNames, ArrayList<String> villageCodes,
                          subcenter_profile currentProfile) {
        this.context = context;
        this.fragment = fragment;
        fill(villageAshaMap);
    }

    public VillageAdapter(Context context, LinkedHashMap<String, ArrayList<AshaDetails>> villageAshaMap,
                          ArrayAdapter<CharSequence> spinnerAdapter, ArrayList<SubCenterProfModel> subcenterModels,
                          SubcenterProfileFragment fragment, LinkedHashMap<String, String> villageStatusMap,
                          subcenter_profile ashaDetail) {
        this.context = context;
        this.fragment = fragment;
        fill(villageAshaMap);
    }

    /**
     * Every entry yields a row, even one whose list is null or empty; such a row shows an empty
     * population and a count of 0.
     */
    private void fill(LinkedHashMap<String, ArrayList<AshaDetails>> villageAshaMap) {
        for (Map.Entry<String, ArrayList<AshaDetails>> entry : villageAshaMap.entrySet()) {
            String label = entry.getKey();
            String population = "";
            int count = 0;
            ArrayList<AshaDetails> ashas = entry.getValue();
            if (ashas != null && !ashas.isEmpty()) {
                AshaDetails first = ashas.get(0);
                // The population comes from the first ASHA entry only; the other entries'
                // population values are not read.
                population = first.getAsha_population();
                // The suffix is added at most once; the endsWith check stops a key that already
                // ends in "(Other)" from getting it twice. For example, key "Rampur" whose first
                // entry has village "other" becomes "Rampur(Other)".
                if ("Other".equalsIgnoreCase(first.getAsha_village()) && !label.endsWith("(Other)")) {
                    label = label + "(Other)";
                }
                // Only named entries are counted, the same test AshaListAdapter uses to hide
                // placeholder rows. A village holding just a placeholder therefore shows 0.
                for (AshaDetails asha : ashas) {
                    if (asha.getAsha_name() != null && !asha.getAsha_name().isEmpty()) {
                        count++;
                    }
                }
            }
            labels.add(label);
            populations.add(population);
            ashaCounts.add(count);
        }
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public String getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.village_list_row, parent, false);
        String label = labels.get(position);
        String population = populations.get(position);
        ((TextView) row.findViewById(R.id.village_row_name)).setText(label);
        ((TextView) row.findViewById(R.id.village_row_population)).setText(population);
        ((TextView) row.findViewById(R.id.village_row_asha_count)).setText(String.valueOf(ashaCounts.get(position)));
        // The label handed to the fragment is the displayed one, so a suffixed village arrives as
        // "Name(Other)" rather than as the raw map key.
        row.setOnClickListener(v -> fragment.openVillageDetail(label, population, 0));
        row.findViewById(R.id.village_row_edit).setOnClickListener(v -> fragment.editVillage(label, population));
        return row;
    }
}
