/*
 * Gathers date helpers built on SimpleDateFormat, Calendar and Joda-Time, plus text formatting and
 * small dialog helpers for incentive screens. Month numbers follow two conventions. monthsBetween
 * reads its month as a calendar month counted from 1, while getDaysInMonth and getMonthName take
 * Calendar's zero-based index. getCurrentMonth and getCurrentMonthIndex return one of each. Key
 * builders prefix the id from AppHelper.getSubcenter(). The only state is subCenterProfile, which
 * loadSubcenterData fills from the local database and keeps between calls.
 */
package app.dialog

import android.app.Dialog
import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.StyleSpan
import android.view.Window

import androidx.fragment.app.FragmentActivity

import app.log.ResponseError
import app.util.AppHelper
import app.util.SessionUtils

import java.text.DateFormatSymbols
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import com.google.gson.GsonBuilder

import model.FacilityFlag as UserFlags

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import org.json.JSONException
import org.json.JSONObject

import org.joda.time.LocalDate
import org.joda.time.Period

object DateUtils {
    val monthNames: ArrayList<String> = arrayListOf(
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    )

    private var subCenterProfile: UserFlags? = null
    /**
     * Returns true only when todayDate is strictly later than cutOffDate, so equal days give
     * false. Both strings must be yyyy-MM-dd, or parse throws ParseException.
     */
    fun isBeforeLatest(todayDate: String, cutOffDate: String) : Boolean {
        var isValid = false
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val firstDate = sdf.parse(todayDate)
        val secondDate = sdf.parse(cutOffDate)

        if (firstDate > secondDate) {
            isValid = true
        }

        return isValid
    }

    fun formatYearMonth(selectedYear: Int, selectedMonth: Int): String {
        val ym: String
        // Months 0 to 9 get a leading zero: (2023, 4) gives "2023-04" and (2023, 11) gives
        // "2023-11". Negative months are written unpadded.
        if (selectedMonth >= 0) {
            if (selectedMonth < 10) ym = String.format("%s-0%s", selectedYear, selectedMonth)
            else ym = String.format("%s-%s", selectedYear, selectedMonth)
        } else
            ym = String.format("%s-%s", selectedYear, selectedMonth)

        return ym
    }

    /**
     * Builds subcenterId_yyyyMM. For example, subcenter id 17 with (2023, 4) gives "17_202304".
     * AppHelper.getSubcenter() is called in whichever branch runs.
     */
    fun getMonthKey(selectedYear: Int, selectedMonth: Int): String? {
        val key: String
        if (selectedMonth >= 0) {
            if (selectedMonth < 10) key =
                String.format("%s_%s0%s", AppHelper.getSubcenter().id, selectedYear, selectedMonth)
            else key =
                String.format("%s_%s%s", AppHelper.getSubcenter().id, selectedYear, selectedMonth)
        } else
            key =
                String.format("%s_%s%s", AppHelper.getSubcenter().id, selectedYear, selectedMonth)

        return key
    }

    /**
     * Produces exactly the same key as getMonthKey for the same arguments.
     */
    fun getMonthKeyForUser(selectedYear: Int, selectedMonth: Int): String? {
        val key: String
        if (selectedMonth >= 0) {
            if (selectedMonth < 10) key =
                String.format("%s_%s0%s", AppHelper.getSubcenter().id, selectedYear, selectedMonth)
            else key =
                String.format("%s_%s%s", AppHelper.getSubcenter().id, selectedYear, selectedMonth)
        } else
            key =
                String.format("%s_%s%s", AppHelper.getSubcenter().id, selectedYear, selectedMonth)

        return key
    }

    fun getTodayDate(): String {
        val todayDate = SimpleDateFormat("yyyy-MM-dd")
        return todayDate.format(Date())
    }


    fun getCurrentMonth(): Int {
        val selectedMonthFormat = SimpleDateFormat("MM")
        return selectedMonthFormat.format(Date()).toInt()
    }

    fun getCurrentYear(): String {
        val selectedMonthFormat = SimpleDateFormat("yyyy")
        return selectedMonthFormat.format(Date())
    }

    // Whole months from the first day of the selected month up to today
    fun monthsBetween(selectedYear: Int, selectedMonth: Int): Int {
        // The month is not padded, e.g. "2023-4-1", which the lenient yyyy-MM-dd parser still
        // reads as the first of April.
        val selectedDate: String =
            selectedYear.toString() + "-" + selectedMonth.toString() + "-" + "1"
        val validFormat = SimpleDateFormat("yyyy-MM-dd")
        val selectedDateFormat = validFormat.parse(selectedDate)
        validFormat.format(selectedDateFormat)

        val todayDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val todayDate = Date()
        todayDateFormat.format(todayDate)

        // Joda Period counts whole years and months and drops the leftover days: from the first of
        // April to the fifteenth of June gives 0 years 2 months, so the result is 2. A start after
        // today yields a negative count.
        val mStartDate = LocalDate.fromDateFields(selectedDateFormat)
        val mEndDate = LocalDate.fromDateFields(todayDate)
        val difference = Period(mStartDate, mEndDate)
        return difference.getYears() * 12 + difference.getMonths()
    }

    fun getDaysInMonth(month: Int): Int {
        val cal = Calendar.getInstance()
        // The day is set to 1 before the month, so a current day such as 31 cannot roll the
        // calendar into the following month. The month is zero-based, and the current year decides
        // February's length.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.MONTH, month)
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    fun getCurrentYearMonth(): String {
        val c: Calendar = Calendar.getInstance()
        return DateFormat.format("yyyy-MM", c).toString()
    }

    fun getTodayDayOfMonth(): Int {
        val dateFormat = SimpleDateFormat("dd")
        return dateFormat.format(Date()).toInt()
    }

    /**
     * Recomputed on each read as every year from 2019 through the current year, as strings; e.g.
     * when the current year is 2021 it holds "2019", "2020" and "2021".
     */
    val yearRange: ArrayList<String>
        get() {
            val years = arrayListOf<String>()
            val minYear = 2019
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            for (i in minYear..currentYear)
                years.add(i.toString())

            return years
        }

    /**
     * Only the empty string maps to 0; blanks or non-digits make toInt throw
     * NumberFormatException.
     */
    fun parseIntOrZero(str: String): Int {
        return if (str.isEmpty()) {
            0
        } else {
            str.toInt()
        }
    }

    @JvmStatic
    fun loadSubcenterData(): UserFlags? {
        val dbInstance =
            MainActivity.getInstance2().databaseHelper.getdbInstance()
        // Every row matching type_of_update 6 is parsed and overwrites subCenterProfile, so the
        // last row returned wins.
        val c = dbInstance.rawQuery("select * from subcenter_profile s where s.type_of_update = 6", null)
        while(c.moveToNext()) {
            try {
                // Parsing into a JSONObject first makes malformed data raise JSONException. That
                // exception is caught per row, so later rows are still read.
                val s = c.getString(c.getColumnIndex("data"))
                val subCenterProfileData = JSONObject(s)

                subCenterProfile = GsonBuilder().create().fromJson(subCenterProfileData.toString(), UserFlags::class.java)
            } catch (e: JSONException) {
                ResponseError("JSON Exception", e)
            }
        }

        if (!c.isClosed) {
            c.close()
        }

        // With no matching rows, this returns the value from an earlier call, or null.
        return subCenterProfile
    }

    /**
     * Null or empty input gives "-"; otherwise the result is the text with % appended, e.g. "45"
     * gives "45%".
     */
    fun boldWithPercent(stringToBold: String?): String {
        return if (!TextUtils.isEmpty(stringToBold)) {
            val sb = SpannableString(stringToBold)
            val boldSpannable = StyleSpan(Typeface.BOLD)
            sb.setSpan(boldSpannable, 0, sb.length, 0)
            sb.toString() + "%"
        } else {
            "-"
        }
    }

    /**
     * Same as boldWithPercent, without the % suffix.
     */
    fun boldText(stringToBold: String?): String {
        return if (!TextUtils.isEmpty(stringToBold)) {
            val sb = SpannableString(stringToBold)
            val boldSpannable = StyleSpan(Typeface.BOLD)
            sb.setSpan(boldSpannable, 0, sb.length, 0)
            sb.toString()
        } else {
            "-"
        }
    }

    fun showIncentiveIndicator(activity: FragmentActivity?) {
        // Throws NullPointerException if activity is null. The dialog is cancelable, so the back
        // key or an outside tap closes it.
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.cutsom_incentive_indicator_layout)
        dialog.show()
    }

    fun showScreeningIncentiveIndicator(activity: FragmentActivity?) {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.cutsom_screening_incentive_indicator_layout)
        dialog.show()
    }

    /**
     * Maps the indicator codes G, A and O to green, amber and orange ovals; null or any other
     * value gives the grey oval.
     */
    fun getIncentiveDrawable(incentiveIndicator: String?): Int {
        return when (incentiveIndicator) {
            "G" -> {
                R.drawable.green_oval
            }
            "A" -> {
                R.drawable.amber_oval
            }
            "O" -> {
                R.drawable.orange_oval
            }
            else -> {
                R.drawable.grey_incentive_oval
            }
        }
    }

    /**
     * Zero-based, unlike getCurrentMonth: in April this returns 3 where getCurrentMonth returns 4.
     */
    fun getCurrentMonthIndex(): Int {
        return Calendar.getInstance()
            .get(Calendar.MONTH)
    }

    fun getLastSyncTime(): String? {
        val dateFormat: Format = SimpleDateFormat("dd MMM yyyy")
        // The stored Long is read as epoch milliseconds and formatted as day, short month name and
        // four-digit year. The !! throws if the preference yields null.
        return dateFormat.format(SessionUtils.getLongPreference("lastSyncTime")!!)
    }

    fun getMonthName(month: Int): String? {
        val dateFormat = DateFormatSymbols()
        // Zero-based index into the default locale's month names, so 0 gives January in English;
        // negative indexes throw ArrayIndexOutOfBoundsException.
        return dateFormat.months[month]
    }
}
