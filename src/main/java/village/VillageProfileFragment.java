/*
 * Lists the villages mapped to the logged-in user, each with the population from its newest
 * subcenter profile, and shows a total below the list. The query runs once, when the view is
 * created, against the app's database. Each row becomes a "name: population" string for a plain
 * list adapter. The total comes from FollowUpQueries on its own, not from summing these rows.
 */
package village;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;
import followup.query.FollowUpQueries;

/**
 * The ASHA's village profile: each village mapped to her with the population its subcenter
 * profile gives ("-" where none is recorded), and the total the dashboards use.
 */
public class VillageProfileFragment extends Fragment {

    /**
     * The correlated subquery reads POP from the JSON data of the village's most recent
     * subcenter_profile row by created_time. A village with no profile, or whose latest profile
     * lacks POP, yields NULL. Rows come in village-name order.
     */
    static final String VILLAGES_QUERY = "SELECT v.name AS name, "
            + "(SELECT json_extract(s.data, '$.POP') FROM subcenter_profile s WHERE s.village_id = v.id "
            + "ORDER BY s.created_time DESC LIMIT 1) AS population "
            + "FROM lc_user_village_mapping m JOIN village v ON v.id = m.village_id "
            + "WHERE m.lc_user_id = ? ORDER BY v.name";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_village_profile, container, false);
        ListView villageList = view.findViewById(R.id.village_profile_list);
        TextView totalText = view.findViewById(R.id.village_profile_total);

        List<String> rows = new ArrayList<>();
        // The one bound parameter is the current user's id, matched against lc_user_id in the
        // mapping table.
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance()
                .rawQuery(VILLAGES_QUERY, new String[]{AppHelper.getCurrentUser().getId()});
        while (cursor.moveToNext()) {
            // Column 1 is the population and NULL becomes "-". A village whose latest profile has
            // POP 1200 reads "<name>: 1200", and one without reads "<name>: -".
            String population = cursor.isNull(1) ? "-" : cursor.getString(1);
            rows.add(cursor.getString(0) + ": " + population);
        }
        cursor.close();
        villageList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));

        // A total of zero is shown as "-", the same mark used for an unknown village population.
        int total = FollowUpQueries.getTotalPopulation();
        totalText.setText(getString(R.string.village_profile_total_population) + ": "
                + (total == 0 ? "-" : String.valueOf(total)));
        return view;
    }
}
