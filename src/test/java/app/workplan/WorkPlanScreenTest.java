/*
 * Drives the ASHA work plan through MainActivity on a seeded DB and checks which names the
 * uncontrolled monthly check-up list shows. Three individuals have open follow-ups due today, 30
 * days ago and 120 days ago. The list is checked first under the default week range and then after
 * the past 90 days filter is applied. dueIn writes each individual's rows, and current finds the
 * fragment in the main frame. shownNames waits for that fragment's progress bar to hide before
 * reading the row names from its first child fragment's list.
 */
package app.workplan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowLooper;

/** The ASHA work plan (62 → 63, filter 64) lists the follow-ups due in the chosen date range. */
@RunWith(RobolectricTestRunner.class)
public class WorkPlanScreenTest {

    @Test
    public void uncontrolledCheckUpsListTheFollowUpsDueInTheChosenRange() throws Exception {
        // Logs in as role 9, the seed's ASHA; family F2 in village 500101 then receives the three
        // individuals.
        MainActivity activity = Seed.loggedIn("29-700002", 9);
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        Seed.record(db, "family", "id", "F2", "head_name", "Ram", "village_id", "500101");
        dueIn(db, "Asha", 0);       // today: in this week and in the past 90 days
        dueIn(db, "Bina", -30);     // in the past 90 days only
        dueIn(db, "Chandra", -120); // in neither

        activity.navigateTo(62, null);
        View list = activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        ((TabLayout) list.findViewById(R.id.workplan_list_tabs)).getTabAt(1).select();
        ListView actions = list.findViewById(R.id.workplan_list_actions);
        actions.performItemClick(null, 0, 0); // Monthly Check up - Uncontrolled
        // Only Asha appears: a Monday-to-Sunday week that holds today reaches at most six days
        // back, so Bina's date 30 days ago is outside it.
        assertEquals(List.of("Asha"), shownNames(activity)); // opens on this week

        Seed.tap(current(activity).getView().findViewById(R.id.work_plan_filter_button));
        View filter = current(activity).getView();
        ((Spinner) filter.findViewById(R.id.work_plan_task_filter_value)).setSelection(0); // Past 90 Days
        // Idling the main looper lets the spinner's selection callback run before apply is tapped.
        ShadowLooper.idleMainLooper();
        Seed.tap(filter.findViewById(R.id.apply_button));
        // In the past 90 days, Asha at 0 and Bina at -30 fall inside and Chandra at -120 falls
        // outside.
        assertEquals(List.of("Asha", "Bina"), shownNames(activity));
    }

    /** An individual in the ASHA's village with a screening, a CBAC record and an open M_ASHA/M follow-up pair due days from today. */
    private static void dueIn(SQLiteDatabase db, String name, int days) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, days);
        // The due date is written as yyyy-MM-dd text, the same form the range checks compare
        // against.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(due.getTime());
        Seed.record(db, "individual", "id", name, "name", name, "gender_id", "F", "family_id", "F2", "ind_state", 0, "date_of_birth", "1975-01-01");
        Seed.record(db, "screening", "id", "s" + name, "individual_id", name, "screening_type_id", 500, "controlled", 0, "ind_state", 0);
        // A CBAC health record (type 901) with a score of 5 goes with each screening.
        Seed.record(db, "health_record", "id", "h" + name, "individual_id", name, "health_record_type_id", 901, "data", "{\"911\":{\"score\":5}}");
        for (String type : new String[]{"M_ASHA", "M"}) {
            // Each individual gets two follow-ups, M_ASHA and M, both active and not completed,
            // yet the expected lists name each person once.
            Seed.record(db, "follow_up", "id", type + name, "screening_id", "s" + name, "individual_id", name, "type", type,
                    "due_date", date, "active", 1, "completed", 0);
        }
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The names on the work plan's current page, once its query has come back. */
    private static List<String> shownNames(MainActivity activity) throws InterruptedException {
        View plan = current(activity).getView();
        // Seed.until gives up after about 5 s; if the bar is still showing by then, the rows are
        // read as they stand.
        Seed.until(() -> plan.findViewById(R.id.progress_bar_view).getVisibility() == View.GONE);
        List<String> names = new ArrayList<>();
        // Only row views the RecyclerView has laid out are read, so the list holds the names
        // currently shown on screen.
        RecyclerView rows = current(activity).getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.workplan_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.workplan_row_name)).getText().toString());
        }
        return names;
    }
}
