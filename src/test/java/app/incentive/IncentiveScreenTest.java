/*
 * Seeds a subcenter profile, incentive indicators, individuals and screenings straight into the
 * database. It then opens the incentive screen from the options menu and reads the NCD child
 * fragment's counts. The rows are chosen so that each indicator excludes something: a repeat
 * screening, a screening of another type and a screening from a year ago. The menu is rebuilt
 * after seeding so that the item's enabled state reflects the seeded flag.
 */
package app.incentive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.incentive.tb.NcdIncentiveFragment;

/** The incentive screen (18), enabled by the subcenter's flag, shows this month's NCD indicators counted from the DB. */
@RunWith(RobolectricTestRunner.class)
public class IncentiveScreenTest {

    @Test
    public void ncdTabShowsThisMonthsIndicators() throws Exception {
        MainActivity activity = Seed.anm();
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // One SQL-style timestamp format is used for both this month's rows and last year's.
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        String now = sql.format(Calendar.getInstance().getTime()), old = sql.format(lastYear.getTime());
        // The type-6 row carries the flag that enables the incentive item; the type-1 row gives
        // the village population that the screening target is computed from.
        Seed.record(db, "subcenter_profile", "id", "sp1", "type_of_update", 6, "data", "{\"flag\":\"1\"}", "created_time", old);
        Seed.record(db, "subcenter_profile", "id", "sp2", "village_id", "500101", "type_of_update", 1, "data", "{\"POP\":\"2400\"}");
        // The value 50 on the two screening codes is the percentage applied to the population in
        // the target check below.
        Seed.row(db, "incentive_indicators", "id", 1, "category", "NCD", "code", "NCD_HTN_SCREEN", "value", 50);
        Seed.row(db, "incentive_indicators", "id", 2, "category", "NCD", "code", "NCD_DIA_SCREEN", "value", 50);
        Seed.row(db, "incentive_indicators", "id", 3, "category", "NCD", "code", "NCD_HTN_TREAT", "value", 0, "first_threshold", 60, "second_threshold", 40);
        // Only I2 and I3 get individual rows, yet I1's screenings still count in the figures.
        for (String i : new String[]{"I2", "I3"}) {
            Seed.record(db, "individual", "id", i, "name", i, "gender_id", "F", "family_id", "F1", "ind_state", 1, "date_of_birth", "1970-01-01");
        }
        // This month: I1 and I2 screened for hypertension (I1 twice), I1 for diabetes; I3 a year ago.
        screening(db, "s1", "I1", 500, now, "3102");
        screening(db, "s2", "I1", 500, now, "3106");
        screening(db, "s3", "I2", 500, now, "3102");
        screening(db, "s4", "I1", 600, now, "3102");
        screening(db, "s5", "I3", 500, old, "3106");
        // These history rows record I1 and I3 under action 3106 a year ago; I3 has no screening
        // this month but still counts toward treatment.
        Seed.record(db, "screening_history", "id", "h1", "individual_id", "I1", "screening_type_id", 500, "workflow_action_id", "3106", "form_date", old, "ind_state", 1);
        Seed.record(db, "screening_history", "id", "h2", "individual_id", "I3", "screening_type_id", 500, "workflow_action_id", "3106", "form_date", old, "ind_state", 1);

        // Rebuilding the menu makes it read the flag just seeded; idling lets that finish before
        // the item is checked.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = activity.optionsMenu.findItem(R.id.menu_incentive_earned);
        assertTrue(item.isEnabled());
        activity.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();

        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // The NCD figures live in the first child fragment of the incentive screen.
        NcdIncentiveFragment ncd = (NcdIncentiveFragment) screen.getChildFragmentManager().getFragments().get(0);
        View view = ncd.getView();
        // Type 500 this month covers I1 (twice) and I2, giving 2; type 600 covers only I1, giving
        // 1.
        assertEquals("2", text(view, R.id.txtScreenedHypertensionCount));
        assertEquals("1", text(view, R.id.txtScreenedDiabetesCount));
        assertEquals("100", text(view, R.id.txtScreenedHtnTotalPopulationCount)); // 50% of 2400, a twelfth
        assertEquals("2", text(view, R.id.txtTreatmentHtnNumerator));            // I1 and I3 under treatment
        assertEquals("2", text(view, R.id.txtTreatmentHtnDenominator));
    }

    /**
     * Every screening gets ind_state 1; only the type, date and action vary.
     */
    private static void screening(SQLiteDatabase db, String id, String individual, int type, String date, String step) {
        Seed.record(db, "screening", "id", id, "individual_id", individual, "screening_type_id", type,
                "screened_date", date, "workflow_action_id", step, "ind_state", 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
