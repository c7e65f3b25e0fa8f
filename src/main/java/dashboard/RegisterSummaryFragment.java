/*
 * Builds one text line per count when the view is created and shows them in a plain list, all for
 * the current subcenter: two enrollment counts, one screened count for each screening type and one
 * open follow-up count. Each count is a single query run through count, with the subcenter id and
 * the type bound as query arguments.
 */
package dashboard;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;

/**
 * The summary of the subcenter's registers: families and individuals enrolled (active rows),
 * individuals screened per screening type, and open follow-ups.
 */
public class RegisterSummaryFragment extends Fragment {

    static final String FAMILIES = "SELECT count(*) FROM family WHERE subcenter_id = ? AND (ind_state = 0 OR ind_state IS NULL)";
    static final String INDIVIDUALS = "SELECT count(*) FROM individual WHERE subcenter_id = ? AND (ind_state = 0 OR ind_state IS NULL)";
    /**
     * Counts distinct individuals, so someone screened twice with the same type counts once.
     */
    static final String SCREENED = "SELECT count(DISTINCT s.individual_id) FROM screening s JOIN individual i ON i.id = s.individual_id "
            + "WHERE i.subcenter_id = ? AND s.screening_type_id = ?";
    static final String OPEN_FOLLOW_UPS = "SELECT count(*) FROM follow_up f JOIN individual i ON i.id = f.individual_id "
            + "WHERE i.subcenter_id = ? AND f.active = 1 AND f.completed = 0";

    /**
     * Parallel to SCREENING_LABELS: the type id at index i is shown with the label at index i, so
     * both arrays must keep the same length and order.
     */
    private static final int[] SCREENING_TYPES = {500, 600, 100, 200, 300};
    private static final int[] SCREENING_LABELS = {R.string.hypertension, R.string.diabeties,
            R.string.oral_cancer, R.string.breast_cancer, R.string.cervical_cancer};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_summary, container, false);
        // The id is bound as text to each ? placeholder rather than spliced into the SQL.
        String subcenterId = String.valueOf(AppHelper.getSubcenter().getId());
        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.summary_families) + ": " + count(FAMILIES, subcenterId));
        rows.add(getString(R.string.summary_individuals) + ": " + count(INDIVIDUALS, subcenterId));
        for (int i = 0; i < SCREENING_TYPES.length; i++) {
            rows.add(getString(SCREENING_LABELS[i]) + " - " + getString(R.string.screened) + ": "
                    + count(SCREENED, subcenterId, String.valueOf(SCREENING_TYPES[i])));
        }
        rows.add(getString(R.string.summary_open_follow_ups) + ": " + count(OPEN_FOLLOW_UPS, subcenterId));
        ListView summaryList = view.findViewById(R.id.register_summary_list);
        summaryList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        return view;
    }

    /**
     * Reads the first column of the first row and gives 0 when the query returns no row; the
     * cursor is closed even when reading fails.
     */
    static int count(String query, String... args) {
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
