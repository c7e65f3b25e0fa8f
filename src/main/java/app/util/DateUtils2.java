package app.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.FollowUpConstants.DateFilterType;

/**
 * Ages, date formats, date ranges and the date and duration pickers of the forms. A form first
 * sets the listener (any of the set...Listener names) and then shows a picker; the picked date
 * goes to that listener and, as dd-MM-yyyy, into the field.
 */
public class DateUtils2 {

    /** Unit of the span a picker may go back from today. */
    public enum PickerType { TYPE_DAYS, TYPE_YEAR }

    public interface DurationListener {
        void onDurationSet(int years, int months);
    }

    private static final String DISPLAY_FORMAT = "dd-MM-yyyy";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static DateListener dateListener;
    private static DurationListener durationListener;

    // ---- ages ----

    /** Completed years from the date of birth to today; 0 without a date. */
    public static int getAge(Date dateOfBirth) {
        Integer age = calculateAge(dateOfBirth);
        return age == null ? 0 : age;
    }

    public static int getAgeInYears(Date dateOfBirth) {
        return getAge(dateOfBirth);
    }

    public static int getAgeYears(Date dateOfBirth) {
        return getAge(dateOfBirth);
    }

    /** Completed years, or null without a date: a birthday later this year counts one less. */
    public static Integer calculateAge(Date dateOfBirth) {
        if (dateOfBirth == null) {
            return null;
        }
        Calendar dob = Calendar.getInstance();
        dob.setTime(dateOfBirth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static String formatAge(Date dateOfBirth) {
        Integer age = calculateAge(dateOfBirth);
        return age == null ? "" : String.valueOf(age);
    }

    // ---- formats ----

    /** As the DB stores screened and created times: yyyy-MM-dd HH:mm:ss. */
    public static String toDbDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    /** As the date fields show it: dd-MM-yyyy. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DISPLAY_FORMAT, Locale.ENGLISH).format(date);
    }

    /**
     * A date typed or shown as dd-MM-yyyy becomes yyyy-MM-dd; a date already in yyyy-MM-dd, an
     * empty text or null comes back unchanged.
     */
    public static String normalizeDate(String date) {
        if (date == null || date.isEmpty() || date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return date;
        }
        try {
            SimpleDateFormat display = new SimpleDateFormat(DISPLAY_FORMAT, Locale.ENGLISH);
            display.setLenient(false);
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(display.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static String formatDuration(int years, int months) {
        return String.format(Locale.ENGLISH, "%d Years %d Months", years, months);
    }

    // ---- ranges ----

    /**
     * "start_date" and "end_date" as yyyy-MM-dd, for SQL date comparisons: today, this week
     * (Monday to Sunday), this month, the past 90 days up to today, and ALL spanning every date.
     */
    public static Map<String, String> getDateRange(DateFilterType type) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        HashMap<String, String> range = new HashMap<>();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        switch (type) {
            case TODAY:
                break;
            case THISWEEK:
                start.setFirstDayOfWeek(Calendar.MONDAY);
                start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                end.setTime(start.getTime());
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case THISMONTH:
                start.set(Calendar.DAY_OF_MONTH, 1);
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case PAST90DAYS:
                start.add(Calendar.DAY_OF_MONTH, -90);
                break;
            default:
                range.put("start_date", "1900-01-01");
                range.put("end_date", "9999-12-31");
                return range;
        }
        range.put("start_date", format.format(start.getTime()));
        range.put("end_date", format.format(end.getTime()));
        return range;
    }

    /**
     * The same range for the filter screen's fields, as dd-MM-yyyy; ALL gives two empty dates,
     * which that screen reads as no date filter.
     */
    public static Map<String, String> getDateRangeMap(DateFilterType type) {
        HashMap<String, String> range = new HashMap<>();
        if (type == DateFilterType.ALL) {
            range.put("start_date", "");
            range.put("end_date", "");
            return range;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        for (Map.Entry<String, String> entry : getDateRange(type).entrySet()) {
            try {
                range.put(entry.getKey(), formatDate(format.parse(entry.getValue())));
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        return range;
    }

    // ---- listeners ----

    public static void setDateListener(DateListener listener) {
        dateListener = listener;
    }

    public static void setOnDateSetListener(DateListener listener) {
        dateListener = listener;
    }

    public static void setOnDateSelected(DateListener listener) {
        dateListener = listener;
    }

    public static void setOnDateSelectedListener(DateListener listener) {
        dateListener = listener;
    }

    public static void setDateSelectionListener(DateListener listener) {
        dateListener = listener;
    }

    public static void setDateSelectedListener(DateListener listener) {
        dateListener = listener;
    }

    public static void setPickedDateListener(DateListener listener) {
        dateListener = listener;
    }

    public static void registerDateListener(DateListener listener) {
        dateListener = listener;
    }

    public static void pickDate(DateListener listener) {
        dateListener = listener;
    }

    public static void setOnDurationSetListener(DurationListener listener) {
        durationListener = listener;
    }

    // ---- pickers ----

    /** Opens on current (today when null); a null bound leaves that side open. */
    public static void showDatePicker(Context context, boolean fillField, TextView field, Date current, Date minDate, Date maxDate) {
        Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day, 0, 0, 0);
            picked.set(Calendar.MILLISECOND, 0);
            if (fillField && field != null) {
                field.setText(formatDate(picked.getTime()));
            }
            if (dateListener != null) {
                dateListener.onDateSelected(picked.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        dialog.show();
    }

    public static void showDatePicker(Context context, boolean fillField, TextView field, Date current) {
        showDatePicker(context, fillField, field, current, null, null);
    }

    public static void showDatePicker(Context context, TextView field, Date current) {
        showDatePicker(context, true, field, current, null, null);
    }

    /** From minDate up to today. */
    public static void showDatePicker(Context context, TextView field, Date current, Date minDate) {
        showDatePicker(context, true, field, current, minDate, new Date());
    }

    /** Back from today by amount days or years, up to today. */
    public static void showDatePicker(Context context, TextView field, Date current, int amount, PickerType type) {
        Calendar min = Calendar.getInstance();
        min.add(type == PickerType.TYPE_YEAR ? Calendar.YEAR : Calendar.DAY_OF_MONTH, -amount);
        showDatePicker(context, true, field, current, min.getTime(), new Date());
    }

    public static void showDatePickerWithType(Context context, TextView field, Date current, int amount, PickerType type) {
        showDatePicker(context, field, current, amount, type);
    }

    public static void showDatePickerDialog(Context context, TextView field, Date current, Date minDate) {
        showDatePicker(context, field, current, minDate);
    }

    public static void showDatePickerDialog(Context context, boolean fillField, TextView field, Date current) {
        showDatePicker(context, fillField, field, current, null, null);
    }

    public static void showDatePickerDialog(Context context, boolean fillField, TextView field, Date current, Date minDate, Date maxDate) {
        showDatePicker(context, fillField, field, current, minDate, maxDate);
    }

    public static void showDatePickerWithValue(Context context, boolean fillField, TextView field, Date current) {
        showDatePicker(context, fillField, field, current, null, null);
    }

    public static void showDatePickerWithMin(Context context, TextView field, Date current, Date minDate) {
        showDatePicker(context, field, current, minDate);
    }

    public static void showDatePickerWithMinDate(Context context, TextView field, Date current, Date minDate) {
        showDatePicker(context, field, current, minDate);
    }

    /** The end of a range: not before its start, not after today. */
    public static void showDateRangePicker(Context context, boolean fillField, Date startDate, TextView field, Date endDate) {
        showDatePicker(context, fillField, field, endDate, startDate, new Date());
    }

    /** Years 0-120 and months 0-11; OK passes both to the duration listener. */
    public static void showDurationPicker(Context context, int years, int months) {
        NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(120);
        yearPicker.setValue(years);
        NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setValue(months);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(yearPicker);
        layout.addView(monthPicker);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (durationListener != null) {
                        durationListener.onDurationSet(yearPicker.getValue(), monthPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
