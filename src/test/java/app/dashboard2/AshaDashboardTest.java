/*
 * Logs in as an ASHA user and seeds village 500101 with a population of 10 and family F2, plus
 * family F3 in village 500102. Three people aged 35 live in F2 and one in F3. The dashboard's
 * counts, the Enrolled list grouped by age, a gender filter applied from the filter screen, and
 * the list rebuilt from its saved arguments are checked in that order.
 */
package app.dashboard2;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ASHA dashboard (60) counts the enrolled of the ASHA's villages; its list (61) narrows by the filter chosen on 64. */
@RunWith(RobolectricTestRunner.class)
public class AshaDashboardTest {

    @Test
    public void dashboardCountsAndListsIndividualsByTheChosenFilter() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700002", 9);
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        Seed.record(db, "subcenter_profile", "id", "sp1", "village_id", "500101", "type_of_update", 1, "data", "{\"POP\":\"10\"}");
        Seed.record(db, "family", "id", "F2", "head_name", "Ram", "village_id", "500101");
        Seed.record(db, "family", "id", "F3", "head_name", "Shyam", "village_id", "500102"); // not the ASHA's village
        Calendar born = Calendar.getInstance();
        // Born 35 years and one more month ago, so the age stays 35 whatever today's date is and
        // falls in the 30-39 group.
        born.add(Calendar.YEAR, -35);
        born.add(Calendar.MONTH, -1);
        String dob = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(born.getTime());
        String[][] people = {{"Asha", "F", "F2"}, {"Bina", "F", "F2"}, {"Chandu", "M", "F2"}, {"Dev", "F", "F3"}};
        for (String[] p : people) {
            Seed.record(db, "individual", "id", p[0], "name", p[0], "gender_id", p[1], "family_id", p[2], "ind_state", 0, "date_of_birth", dob);
        }

        activity.navigateTo(60, null);
        // Polls until the enrolled count is no longer empty, so every count has been filled before
        // they are read.
        Seed.until(() -> !"".contentEquals(text(activity, R.id.enrolled_count_tv)));
        assertEquals("10", text(activity, R.id.target_population_count_tv));
        assertEquals("3", text(activity, R.id.enrolled_count_tv));
        // 7 is the target population of 10 minus the 3 enrolled; Dev lives in F3 and isn't
        // counted.
        assertEquals("7", text(activity, R.id.to_be_enrolled_count_tv));

        RecyclerView categories = current(activity).getView().findViewById(R.id.dashboard_recycler_view);
        categories.getChildAt(0).performClick(); // Enrolled
        // One age group, labelled with its range and, in brackets, how many it holds.
        assertEquals(List.of("30-39\n(3)"), tabs(activity));
        assertEquals(List.of("Asha", "Bina", "Chandu"), names(activity));

        Seed.tap(current(activity).getView().findViewById(R.id.filter_button));
        RecyclerView genders = current(activity).getView().findViewById(R.id.gender_list_horizontal);
        // The Female entry at position 2 needs a bound view holder;
        // findViewHolderForAdapterPosition returns null for a row that was never laid out.
        genders.scrollToPosition(2);
        allShown(genders);
        Seed.tap(genders.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.filter_name)); // Female
        Seed.tap(current(activity).getView().findViewById(R.id.apply_button));
        assertEquals(List.of("30-39\n(2)"), tabs(activity));
        assertEquals(List.of("Asha", "Bina"), names(activity));

        // After rotation or a process restart the system rebuilds the group's list from its class and
        // its saved arguments alone, and it still shows that group.
        Fragment list = current(activity).getChildFragmentManager().getFragments().get(0);
        // Round-trips the arguments through a Parcel, so only what survives parcelling reaches the
        // rebuilt fragment.
        Parcel saved = Parcel.obtain();
        saved.writeBundle(list.getArguments());
        saved.setDataPosition(0);
        // The fragment factory instantiates by class name alone, as the system does when it
        // restores a fragment.
        Fragment rebuilt = activity.getSupportFragmentManager().getFragmentFactory().instantiate(activity.getClassLoader(), list.getClass().getName());
        rebuilt.setArguments(saved.readBundle(activity.getClassLoader()));
        // commitNow makes the view exist before names reads it.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame, rebuilt).commitNow();
        assertEquals(List.of("Asha", "Bina"), names(rebuilt));
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText();
    }

    /** The group tabs of the list screen, once its query has come back. */
    private static List<String> tabs(MainActivity activity) throws InterruptedException {
        TabLayout tabs = current(activity).getView().findViewById(R.id.tabs);
        Seed.until(() -> tabs.getTabCount() > 0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return labels;
    }

    /** Lays the list out large enough for every row to be bound. */
    private static void allShown(RecyclerView rows) {
        // An exact 20000-pixel size gives every row a child view, since rows outside the laid-out
        // area would have none.
        rows.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 20000, 20000);
    }

    private static List<String> names(MainActivity activity) {
        return names(current(activity).getChildFragmentManager().getFragments().get(0));
    }

    private static List<String> names(Fragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.individual_recycler_view);
        allShown(rows);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.ind_name)).getText().toString());
        }
        // Sorted in natural order so the comparison doesn't depend on row order.
        names.sort(null);
        return names;
    }
}
