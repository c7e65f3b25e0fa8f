/*
 * Checks DateUtils2's age and date-range helpers against dates computed from the current clock, so
 * the expectations hold whenever the tests run.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

    /** Age counts completed years: the day before the 30th birthday is still 29. */
    @Test
    public void ageCountsCompletedYears() {
        Calendar dob = Calendar.getInstance();
        dob.add(Calendar.YEAR, -30);
        assertEquals(30, DateUtils2.getAge(dob.getTime()));
        // Moving the birth date one day later puts the 30th birthday tomorrow, so the completed
        // years drop to 29.
        dob.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, DateUtils2.getAge(dob.getTime()));
        assertNull(DateUtils2.calculateAge(null));
    }

    /** The follow-up lists' past 90 days run from 90 days ago to today, as SQL dates. */
    @Test
    public void past90DaysEndsToday() {
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar start = Calendar.getInstance();
        // Today is formatted before the calendar is moved back 90 days, because start is then
        // reused for the start date.
        String today = sql.format(start.getTime());
        start.add(Calendar.DAY_OF_MONTH, -90);
        Map<String, String> range = DateUtils2.getDateRange(FollowUpConstants.DateFilterType.PAST90DAYS);
        assertEquals(sql.format(start.getTime()), range.get("start_date"));
        assertEquals(today, range.get("end_date"));
        // normalizeDate reorders day-month-year text into the year-month-day SQL form.
        assertEquals("2024-03-15", DateUtils2.normalizeDate("15-03-2024"));
    }
}
