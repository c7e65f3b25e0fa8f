/*
 * Checks that the THISWEEK range from DateUtils2.getDateRange, given as yyyy-MM-dd strings under
 * start_date and end_date, starts on a Monday, ends six days later and holds today's date.
 */
package app.workplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.DateUtils2;
import app.util.FollowUpConstants.DateFilterType;

@RunWith(RobolectricTestRunner.class)
public class WorkPlanDateRangeTest {

    /** The work plan opens on this week: Monday to Sunday, today inside it. */
    @Test
    public void thisWeekRunsMondayToSundayAroundToday() throws Exception {
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Map<String, String> range = DateUtils2.getDateRange(DateFilterType.THISWEEK);
        Calendar start = Calendar.getInstance();
        start.setTime(sql.parse(range.get("start_date")));
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        // Six days after the Monday must equal end_date, so the range covers seven days counted
        // inclusively.
        start.add(Calendar.DAY_OF_MONTH, 6);
        assertEquals(sql.format(start.getTime()), range.get("end_date"));
        String today = sql.format(Calendar.getInstance().getTime());
        // Zero-padded yyyy-MM-dd strings sort in date order, so string comparison checks
        // start_date <= today <= end_date.
        assertTrue(today.compareTo(range.get("start_date")) >= 0 && today.compareTo(range.get("end_date")) <= 0);
    }
}
