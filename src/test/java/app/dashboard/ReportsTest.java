/*
 * Each test starts on the home screen over the seeded individual and adds hypertension follow-ups
 * due relative to today. The work-plan test opens the weekly report from the menu item's action
 * view. It then switches the frequency spinner to Today, Missed and back, checking which fragment
 * fills R.id.frame and its counts each time. The register summary test reads the rows of the
 * summary list after one screening and one follow-up are seeded.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppHelper;

/** The weekly, today's and missed task reports and the register summary count the seeded follow-ups and screenings. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        activity = Seed.anm();
        db = activity.getDatabaseHelper().getdbInstance();
        activity.navigateTo(MainActivity.HOME, null);
    }

    /**
     * Gives today shifted by offset days as yyyy-MM-dd; for example, day(-3) is three days ago.
     * The English locale keeps the output in ASCII digits whatever the default locale is.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }

    private void followUp(String id, String type, String due) {
        // Every follow-up is active and not completed, bound for facility 3100 and for
        // hypertension; only id, type and due date differ between calls.
        Seed.record(db, "follow_up", "id", id, "individual_id", Seed.INDIVIDUAL, "type", type, "due_date", due, "active", 1, "completed", 0,
                "to_facility", 3100, "disease_type_id", AppHelper.diseaseCodes.get("Hypertension"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a report frequency by its label, as a user reads the spinner. */
    private void frequency(String label) {
        Spinner spinner = activity.findViewById(R.id.spinner_task_frequency);
        // Selects the item whose label matches; if none does, the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
        // Lets the spinner's selection handling run, which swaps the report fragment.
        ShadowLooper.idleMainLooper();
    }

    private String shownFrequency() {
        return ((Spinner) activity.findViewById(R.id.spinner_task_frequency)).getSelectedItem().toString();
    }

    @Test
    public void weeklyTaskReportCountsOpenFollowUpsOfTheWeek() throws Exception {
        Seed.record(db, "photograph", "id", "PH1", "type", 1, "individual_id", Seed.INDIVIDUAL);
        followUp("FU1", "P", day(2));      // priority screening due this week
        followUp("FU2", "CBAC", day(-3));  // CBAC refill due three days ago
        followUp("FU3", "P", day(20));     // beyond the week: not listed
        followUp("FU4", "P", day(0));      // due today
        followUp("FU5", "P", day(-5));     // missed five days ago
        // The work-plan item is shown as an action view, so the test clicks that view rather than
        // selecting the menu item.
        MenuItemCompat.getActionView(activity.optionsMenu.findItem(R.id.menu_workplan)).performClick();

        // Three of the five count for the week: by the notes above, FU3 is beyond the week and FU5
        // is missed.
        Seed.until(() -> "3".contentEquals(((TextView) activity.findViewById(R.id.all_count)).getText()));
        assertEquals("3", text(R.id.screen_count));
        assertEquals("0", text(R.id.priority_count));
        assertEquals("3", text(R.id.all_count));
        // The info line gives the first and last rows shown and then the total.
        assertEquals("1 - 3 Of 3", text(R.id.search_result_info));
        assertEquals("This Week", shownFrequency());

        // The report's frequency switch to today's tasks (screen 7) keeps only the follow-up due today.
        frequency("Today");
        // Switching the frequency replaces the fragment in R.id.frame, so each label maps to a
        // fragment class.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ScreeningReportFragment);
        assertEquals("Today", shownFrequency());
        Seed.until(() -> "1".contentEquals(((TextView) activity.findViewById(R.id.screen_count)).getText()));
        assertEquals("1", text(R.id.screen_count));
        assertEquals("1", text(R.id.all_count));

        // ... and from there to the missed tasks (screen 9): the follow-up of the past 30 days left undone.
        frequency("Missed");
        // Missed brings in a search fragment whose counts hold only the one missed follow-up.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof PatientSearchFragment);
        assertEquals("Missed", shownFrequency());
        Seed.until(() -> "1".contentEquals(((TextView) activity.findViewById(R.id.all_count)).getText()));
        assertEquals("1", text(R.id.screen_count));
        assertEquals("1", text(R.id.all_count));

        // ... and back by its label "This Week" to the week's list (screen 8).
        frequency("This Week");
        // Choosing This Week restores the report fragment and its count of three.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ReportFragment);
        Seed.until(() -> "3".contentEquals(((TextView) activity.findViewById(R.id.all_count)).getText()));
        assertEquals("3", text(R.id.all_count));
    }

    @Test
    public void registerSummaryCountsFamiliesIndividualsScreenedAndOpenFollowUps() throws Exception {
        // 500 is the hypertension code the summary counts (as CbacLandingFragment reads it).
        Seed.record(db, "screening", "id", "S1", "individual_id", Seed.INDIVIDUAL, "screening_type_id", 500);
        followUp("FU1", "P", day(2));
        // Opened through onOptionsItemSelected directly, so the list is filled by the time it is
        // read.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_report));

        ListView list = activity.findViewById(R.id.register_summary_list);
        // Only rows 0 to 3 and 7 are checked; rows 4 to 6 are not asserted.
        assertEquals(activity.getString(R.string.summary_families) + ": 1", list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.summary_individuals) + ": 1", list.getAdapter().getItem(1));
        assertEquals(activity.getString(R.string.hypertension) + " - " + activity.getString(R.string.screened) + ": 1", list.getAdapter().getItem(2));
        // Diabetes counts 0 because only a hypertension screening was seeded.
        assertEquals(activity.getString(R.string.diabeties) + " - " + activity.getString(R.string.screened) + ": 0", list.getAdapter().getItem(3));
        assertEquals(activity.getString(R.string.summary_open_follow_ups) + ": 1", list.getAdapter().getItem(7));
    }
}
