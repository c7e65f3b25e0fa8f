/*
 * Each test opens a screen from the home screen's options menu over one shared seed. I1 is a woman
 * of 45 and I2 a man born in 2006, both in family F1, with three hypertension screenings: two
 * created by user 29-700001 and one by 29-700009. The screens fill their counts after opening, so
 * each test waits on one known value with Seed.until before it asserts the rest. The last test
 * also presses the sync button and waits for the status dialog's success message.
 */
package app.dashboard;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppHelper;

/** The cancer dashboard, the ANM dashboard and the sync status screen count the seeded rows; the status screen's button syncs. */
@RunWith(RobolectricTestRunner.class)
public class DashboardsTest {
    private MainActivity activity;
    private SQLiteDatabase db;

    /** The seeded woman I1 (45) and a man of 20 in family F1; two hypertension screenings by the user, one by another. */
    @Before
    public void setUp() throws Exception {
        activity = Seed.anm();
        db = activity.getDatabaseHelper().getdbInstance();
        // I2 is under 30, so he counts toward enrolled_total (2) but not enrolled_total_age (1).
        Seed.record(db, "individual", "id", "I2", "name", "Ravi", "gender_id", "M", "date_of_birth", "2006-01-01", "family_id", "F1",
                "ind_state", 0, "created_user", "29-700001");
        String ht = String.valueOf(AppHelper.diseaseCodes.get("Hypertension"));
        // S1 and S2 are by 29-700001 and S3 by 29-700009, which gives the sync screen's self count
        // of 2 against a total of 3.
        String[][] screenings = {{"S1", "I1", "29-700001"}, {"S2", "I2", "29-700001"}, {"S3", "I1", "29-700009"}};
        for (String[] s : screenings) {
            Seed.record(db, "screening", "id", s[0], "individual_id", s[1], "created_user", s[2], "screening_type_id", ht);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void openFromMenu(int item) {
        // Returns to HOME first, then sends the chosen item straight to onOptionsItemSelected
        // without opening the menu on screen.
        activity.navigateTo(MainActivity.HOME, null);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(item));
    }

    @Test
    public void cancerDashboardCountsEnrolledOver30AndScreened() throws Exception {
        // The woman's hypertension screening completed by the ANM, under the codes the dashboard's summary names (3102:500).
        Seed.record(db, "screening_history", "id", "SH1", "individual_id", Seed.INDIVIDUAL, "workflow_action_id", 3102, "screening_type_id", 500);
        openFromMenu(R.id.menu_dashboard);
        // Polls until the enrolled total reaches 2, so the assertions that follow don't read
        // fields before they are filled.
        Seed.until(() -> "2".contentEquals(((TextView) activity.findViewById(R.id.enrolled_total)).getText()));
        assertEquals("2", text(R.id.enrolled_total));
        assertEquals("1", text(R.id.enrolled_total_age));
        assertEquals("1", text(R.id.cancer_hypertension_screened));
        assertEquals("1", text(R.id.screened_total_partial));
    }

    @Test
    public void anmDashboardCountsVillagePopulationAndTarget() throws Exception {
        Seed.record(db, "subcenter_profile", "id", "P1", "type_of_update", 2, "village_id", "500101", "data", "{\"NAME\":\"Amrapur\",\"POP\":\"1000\",\"ASHA\":[]}");
        openFromMenu(R.id.menu_new_dashboard);
        Seed.until(() -> "1000".contentEquals(((TextView) activity.findViewById(R.id.txt_total_population_value)).getText()));
        assertEquals("1000", text(R.id.txt_total_population_value));
        // The target of 370 is what the screen shows for a population of 1000; enrollment over 30
        // counts only I1.
        assertEquals("370", text(R.id.target_population_value));
        assertEquals("1", text(R.id.enrollment_30_plus_value));
    }

    @Test
    public void syncStatusCountsOwnAndAllScreeningsAndFailedPushes() throws Exception {
        Seed.row(db, "sync_status", "TBL_NAME", "ALL_INDS", "push_success", 3, "push_failed", 5, "pull_success", 7, "pull_failed", 2,
                "fail_reason", "timeout");
        openFromMenu(R.id.menu_sync_status);
        // The fail reason "timeout" comes from the seeded sync_status row, and waiting for it
        // marks the screen as loaded.
        Seed.until(() -> "timeout".contentEquals(((TextView) activity.findViewById(R.id.textview_fail_reason)).getText()));
        assertEquals("2", text(R.id.textview_hypertension_current_self));
        assertEquals("3", text(R.id.textview_hypertension_current_total));
        assertEquals("2", text(R.id.textview_ind_push_failed));
        assertEquals("0", text(R.id.textview_ind_pull_failed));
        assertEquals("timeout", text(R.id.textview_fail_reason));
    }

    @Test
    public void syncStatusScreensSyncButtonSyncsWithTheServer() throws Exception {
        // Set before the screen opens so the sync uses this address; the finally block clears it
        // so later tests in the same JVM don't inherit it.
        System.setProperty("ncd.server", sync.StandIn.url());
        try {
            openFromMenu(R.id.menu_sync_status);
            Seed.tap(activity.findViewById(R.id.buttonSyncService));
            // Polls until a status dialog is showing with its message view.
            Seed.until(() -> syncStatus() != null);
            assertEquals(activity.getString(R.string.sync_success), syncStatus());
        } finally {
            System.clearProperty("ncd.server");
        }
    }

    /** The message of the sync's status dialog, once it shows. */
    private String syncStatus() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, when it isn't showing, or when it lacks the message
        // view, so the poll keeps waiting.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.cphm_gen_message_value);
        return text == null ? null : text.getText().toString();
    }
}
