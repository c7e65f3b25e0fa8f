/*
 * Exercises IncentiveCalculator's counts and IncentiveAmountCalculator's amounts on a real
 * activity database. step and screen insert workflow_action and screening rows through the runtime
 * DAOs. Each test seeds rows, then checks the figures the static calculators return as strings. In
 * the first test each row differs in one attribute (month, state, type, subcenter or action), so
 * each filter is shown to exclude its row.
 */
package app.incentive;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Map;

import app.incentive.calculator.IncentiveAmountCalculator;
import app.incentive.calculator.IncentiveCalculator;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.daldanex.ncd.common.ormlite.workflow_action;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** NCD incentive figures counted from the subcenter's screenings, and the amounts they pay. */
@RunWith(RobolectricTestRunner.class)
public class IncentiveCalculatorTest {
    private MainActivity activity;
    private DatabaseHelper helper;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        helper = activity.getDatabaseHelper();
    }

    /**
     * The status text goes into both action and tablet_status, so the row matches whichever column
     * the calculator compares.
     */
    private workflow_action step(String id, String status) {
        workflow_action w = new workflow_action();
        w.setId(id);
        w.setAction(status);
        w.setTablet_status(status);
        helper.getWorkflowActionRuntimeDao().create(w);
        return w;
    }

    /**
     * subcenter and individual are bare objects holding only an id, enough to fill the foreign-key
     * columns.
     */
    private void screen(String id, String subcenterId, String individualId, int type, int monthsAgo, workflow_action step, int state) {
        subcenter sc = new subcenter();
        sc.setId(subcenterId);
        individual ind = new individual();
        ind.setId(individualId);
        Calendar date = Calendar.getInstance();
        // Moving to day 1 before subtracting keeps the date in the intended month and never later
        // than now; monthsAgo 0 gives the first of this month.
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, -monthsAgo);
        screening s = new screening();
        s.setId(id);
        s.setSubcenter_id(sc);
        s.setIndividual_id(ind);
        s.setScreening_type_id(type);
        s.setScreened_date(date.getTime());
        s.setTxn_time(date.getTime());
        s.setWorkflow_action_id(step);
        s.setInd_state(state);
        helper.getScreeningRuntimeDao().create(s);
    }

    @Test
    public void screenedThisMonthAndUnderTreatmentCountIndividualsOnce() {
        workflow_action treated = step("3106", "Under Treatment");
        workflow_action screened = step("3102", "Screened");
        screen("s1", "sc1", "A", 500, 0, treated, 1);
        screen("s2", "sc1", "A", 500, 0, screened, 1);
        screen("s3", "sc1", "B", 500, 1, treated, 1);
        screen("s4", "sc1", "C", 500, 0, treated, 2);   // deleted
        screen("s5", "sc1", "D", 600, 0, treated, 1);   // diabetes
        screen("s6", "sc2", "E", 500, 0, treated, 1);   // another subcenter
        screen("s7", "sc1", "F", 500, 0, screened, 1);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1. Type 500 in sc1 this month with state 1
        // leaves s1 and s2 (both A) and s7 (F), which is two distinct individuals.
        assertEquals("2", IncentiveCalculator.screenedCount("sc1", 500, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1));
        // The treated type-500 rows in sc1 with state 1 are s1 (A) and s3 (B). B's screening is
        // from last month, so this count has no month limit.
        assertEquals("2", IncentiveCalculator.treatmentNumerator("sc1", 500));
    }

    @Test
    public void amountsShareTheRoleMaximumByIndicatorRateAndPeople() {
        // A single config row supplies the per-role maxima, the people limits and the indicator
        // count the amounts are derived from.
        helper.getdbInstance().execSQL("INSERT INTO incentive_configure_details(id, anm_max_amount, asha_max_amount,"
                + " mlhp_max_amount, anm_max_no_of_people, asha_max_no_of_people, mlhp_max_no_of_people, no_of_indicators,"
                + " calc_cutt_off_day) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{1, 1000, 500, 800, 1, 2, 1, 4, 5});
        assertEquals(75, IncentiveAmountCalculator.getIncentiveRate("O"));
        // Amounts come back keyed by the localized role labels, so the lookups below use the same
        // string resources.
        Map<String, String> amounts = IncentiveAmountCalculator.getIncentiveAmounts(
                IncentiveAmountCalculator.getIncentiveRate("O"), 1, 2, 0, 1);
        assertEquals("93.75", amounts.get(activity.getString(org.daldanex.ncd.anm.staging.R.string.anm_tv)));
        assertEquals("93.75", amounts.get(activity.getString(org.daldanex.ncd.anm.staging.R.string.asha_tv)));
        assertEquals("0", amounts.get(activity.getString(org.daldanex.ncd.anm.staging.R.string.mlhp_tv)));
    }
}
