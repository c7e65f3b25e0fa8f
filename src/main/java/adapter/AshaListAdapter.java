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

import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.AshaDetails;
import org.daldanex.ncd.common.ormlite.SubCenterProfModel;
import org.daldanex.ncd.common.ormlite.subcenter_profile;

import app.help.SubcenterAshaFragment;

/**
 * The ASHAs of one village on the subcenter ASHA screen: name, ID and phone per row; tapping a row
 * opens the screen's edit dialog for it. Placeholder rows (no name) are not shown.
 */
public class AshaListAdapter extends BaseAdapter {

    private final Context context;
    private final SubcenterAshaFragment fragment;
    private final ArrayList<AshaDetails> rows = new ArrayList<>();

    /** Shows the village's ASHAs as the screen loaded them. */
    public AshaListAdapter(Context context, LinkedHashMap<String, ArrayList<AshaDetails>> ashaMap,
                           ArrayAdapter<CharSequence> spinnerAdapter, ArrayList<SubCenterProfModel> models,
                           SubcenterAshaFragment fragment, LinkedHashMap<String, String> villageStatusMap,
                           String villageName) {
        this.context = context;
        this.fragment = fragment;
        show(ashaMap.get(villageName));
    }

    /**
     * Adds the ASHA typed in the add dialog to the village's list (edited false), or shows the
     * list after the edit dialog replaced a row (edited true).
     */
    public AshaListAdapter(Context context, SubcenterAshaFragment fragment,
                           LinkedHashMap<String, ArrayList<AshaDetails>> ashaMap, String ashaName, String ashaId,
                           String ashaPhone, String villageType, String villageName, String villagePopulation,
                           subcenter_profile pendingItem, boolean edited) {
        this.context = context;
        this.fragment = fragment;
        ArrayList<AshaDetails> list = ashaMap.get(villageName);
        if (list == null) {
            list = new ArrayList<>();
            ashaMap.put(villageName, list);
        }
        if (!edited) {
            // A placeholder row stood for a village without ASHAs; the first real one replaces it.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getAsha_name() == null || list.get(i).getAsha_name().isEmpty()) {
                    list.remove(i);
                }
            }
            int indState = pendingItem == null ? 0 : pendingItem.getInd_state();
            int approvalStatus = pendingItem == null ? 0 : pendingItem.getApproval_status();
            list.add(new AshaDetails(ashaName, ashaId, ashaPhone, villagePopulation, villageType, villageName,
                    indState, approvalStatus));
        }
        show(list);
    }

    /** Shows the given list as it is. */
    public AshaListAdapter(Context context, SubcenterAshaFragment fragment, ArrayList<AshaDetails> ashaDetails) {
        this.context = context;
        this.fragment = fragment;
        if (ashaDetails != null) {
            rows.addAll(ashaDetails);
        }
    }

    private void show(ArrayList<AshaDetails> list) {
        if (list != null) {
            for (AshaDetails asha : list) {
                if (asha.getAsha_name() != null && !asha.getAsha_name().isEmpty()) {
                    rows.add(asha);
                }
            }
        }
        fragment.setAshaList(new ArrayList<>(rows));
        fragment.setAshaCountText(rows.size());
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public AshaDetails getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.asha_list_row, parent, false);
        AshaDetails asha = rows.get(position);
        ((TextView) row.findViewById(R.id.asha_row_name)).setText(asha.getAsha_name());
        ((TextView) row.findViewById(R.id.asha_row_id)).setText(asha.getAsha_id());
        ((TextView) row.findViewById(R.id.asha_row_phone)).setText(asha.getAsha_phone());
        row.setOnClickListener(v -> fragment.showEditAshaDialog(asha.getAsha_name(), asha.getAsha_id(),
                asha.getAsha_phone(), position));
        return row;
    }
}
