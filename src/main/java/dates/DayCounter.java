package dates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Rescreening dates: a screening with a referral may be repeated RESCREEN_DAYS after it was
 * screened; that day is both the next eligible date and the date the rescreen falls due.
 */
public class DayCounter {

    /** Days from a screening to its rescreen (AppHelper.rescreenDuration's default). */
    public static final int RESCREEN_DAYS = 180;
    private static final long DAY_MILLIS = 86400000L;
    private static final String DISPLAY_FORMAT = "dd-MM-yyyy";

    /** null when the text does not match the pattern. */
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole days from the first date to the second (negative when the second is earlier). */
    public static long daysBetween(Date from, Date to) {
        return (to.getTime() - from.getTime()) / DAY_MILLIS;
    }

    /** An individual's enrollment_date, stored as yyyy-MM-dd. */
    public static Date parseEnrollmentDate(String enrollmentDate) {
        return parseDate(enrollmentDate, "yyyy-MM-dd");
    }

    public static Date toDate(String enrollmentDate) {
        return parseEnrollmentDate(enrollmentDate);
    }

    public static Date getEligibleDate(Date screenedDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(screenedDate);
        calendar.add(Calendar.DAY_OF_MONTH, RESCREEN_DAYS);
        return calendar.getTime();
    }

    public static Date nextEligibleDate(Date screenedDate) {
        return getEligibleDate(screenedDate);
    }

    /** The eligible date as dd-MM-yyyy. */
    public static String formatEligibleDate(Date screenedDate) {
        return new SimpleDateFormat(DISPLAY_FORMAT, Locale.ENGLISH).format(getEligibleDate(screenedDate));
    }

    public static String formatNextEligibleDate(Date screenedDate) {
        return formatEligibleDate(screenedDate);
    }

    public static String formatDueDate(Date screenedDate) {
        return formatEligibleDate(screenedDate);
    }

    public static String formatRescreenDueDate(Date screenedDate) {
        return formatEligibleDate(screenedDate);
    }

    /** True once RESCREEN_DAYS have passed since the screening (useCase 1: after a referral). */
    public static boolean isWithinWindow(long screenedMillis, int useCase) {
        return (System.currentTimeMillis() - screenedMillis) / DAY_MILLIS >= RESCREEN_DAYS;
    }
}
