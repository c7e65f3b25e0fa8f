package app.incentive.calculator

import app.util.IndividualQueries
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.incentive_indicators
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil

/**
 * The NCD and TB incentive figures read from the local database for one subcenter. programId is
 * the disease code of the db_codes 'Disease' rows (100 oral, 500 hypertension, 600 diabetes),
 * which is the screening_type_id of screening and screening_history. Rows with ind_state 2 are
 * deleted and never count.
 */
object IncentiveCalculator {

    /** Users of one staff role (user_role_id: 4 ANM, 28 MPW, 9 ASHA, 25 MLHP) in a subcenter. */
    class StaffCount(val categoryId: String?, val count: Int?) {
        fun staffCode(): String? = categoryId
        fun staffId(): Int? = count
    }

    private fun db(): SQLiteDatabase = MainActivity.getInstance2().databaseHelper.getdbInstance()

    private fun count(sql: String, vararg args: String): String {
        db().rawQuery(sql, args).use { c -> return if (c.moveToFirst()) c.getInt(0).toString() else "0" }
    }

    private fun yearMonth(year: Int, month: Int) = String.format(Locale.ENGLISH, "%04d-%02d", year, month)

    private const val SCREENED =
        "SELECT COUNT(DISTINCT s.individual_id) FROM screening s WHERE s.subcenter_id = ? AND s.screening_type_id = ?" +
                " AND (s.ind_state IS NULL OR s.ind_state != 2)"

    /** Individuals of the subcenter screened for the disease in the month (1-based). */
    @JvmStatic
    fun screenedCount(subcenterId: String?, programId: Int, year: Int, month: Int): String =
        count("$SCREENED AND strftime('%Y-%m', s.screened_date) = ?", subcenterId.toString(), programId.toString(), yearMonth(year, month))

    /** Individuals of the subcenter screened for the disease so far this year: the yearly count set against its population. */
    @JvmStatic
    fun targetPopulation(subcenterId: String?, programId: Int): String =
        count("$SCREENED AND strftime('%Y', s.screened_date) = ?", subcenterId.toString(), programId.toString(),
            Calendar.getInstance().get(Calendar.YEAR).toString())

    /** The share of the target population, populationPercentage percent of it, to be screened in the year. */
    @JvmStatic
    fun calculatePopulation(totalTargetPopulation: Int, populationPercentage: Int): Int? =
        (totalTargetPopulation.toLong() * populationPercentage / 100).toInt()

    /** The monthly target: a twelfth of the yearly population, rounded up. */
    @JvmStatic
    fun calculateTarget(population: Int?): Int? = population?.let { ceil(it / 12.0).toInt() }

    /** Individuals of the subcenter whose current screening for the disease is at an Under Treatment step. */
    @JvmStatic
    fun treatmentNumerator(subcenterId: String?, programId: Int): String =
        count("SELECT COUNT(DISTINCT s.individual_id) FROM screening s INNER JOIN workflow_action w ON w.id = s.workflow_action_id" +
                " WHERE s.subcenter_id = ? AND s.screening_type_id = ? AND (s.ind_state IS NULL OR s.ind_state != 2) AND w.tablet_status = ?",
            subcenterId.toString(), programId.toString(), "Under Treatment")

    /**
     * Individuals of the subcenter diagnosed with the disease (a history step Confirmed or Under
     * Treatment) by the end of the month.
     */
    private fun diagnosedBy(subcenterId: String?, programId: Int, year: Int, month: Int): String =
        count("SELECT COUNT(DISTINCT sh.individual_id) FROM screening_history sh" +
                " INNER JOIN workflow_action w ON w.id = sh.workflow_action_id INNER JOIN individual i ON i.id = sh.individual_id" +
                " WHERE i.subcenter_id = ? AND sh.screening_type_id = ? AND (sh.ind_state IS NULL OR sh.ind_state != 2)" +
                " AND w.tablet_status IN (?, ?) AND DATE(COALESCE(sh.form_date, sh.created_time)) < DATE(?, '+1 month')",
            subcenterId.toString(), programId.toString(), "Confirmed", "Under Treatment", yearMonth(year, month) + "-01")

    @JvmStatic
    fun htnTreatmentDenominator(subcenterId: String?, programId: Int, year: Int, month: Int): String =
        diagnosedBy(subcenterId, programId, year, month)

    @JvmStatic
    fun diaTreatmentDenominator(subcenterId: String?, programId: Int, year: Int, month: Int): String =
        diagnosedBy(subcenterId, programId, year, month)

    /** Every incentive indicator row pulled from the server. */
    @JvmStatic
    fun programRecords(): List<incentive_indicators> =
        MainActivity.getInstance2().databaseHelper.getRuntimeExceptionDao<
                com.j256.ormlite.dao.RuntimeExceptionDao<incentive_indicators, Int>, incentive_indicators>(incentive_indicators::class.java)
            .queryForAll()

    /** The indicator row of one code, or null when none was pulled. */
    @JvmStatic
    fun indicator(code: String): incentive_indicators? = programRecords().firstOrNull { it.code() == code }

    /** The number of users of each staff role in the subcenter. */
    @JvmStatic
    fun staffEntries(subcenterId: String?): List<StaffCount> {
        val entries = ArrayList<StaffCount>()
        db().rawQuery("SELECT user_role_id, COUNT(*) FROM lc_user WHERE subcenter_id = ? GROUP BY user_role_id",
            arrayOf(subcenterId.toString())).use { c ->
            while (c.moveToNext()) entries.add(StaffCount(c.getString(0), c.getInt(1)))
        }
        return entries
    }

    @JvmStatic
    fun getStaffCounts(subcenterId: String?): List<StaffCount> = staffEntries(subcenterId)

    /**
     * The year and month ("yyyy-M") incentives start from: when the subcenter's facility flags
     * (subcenter_profile type 6, which turn incentives on) were first recorded; this month when
     * there are none.
     */
    @JvmStatic
    fun startYearMonth(): String {
        db().rawQuery("SELECT strftime('%Y', MIN(created_time)), strftime('%m', MIN(created_time)) FROM subcenter_profile" +
                " WHERE type_of_update = ? AND created_time IS NOT NULL", arrayOf("6")).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return c.getString(0) + "-" + c.getString(1).toInt()
        }
        val now = Calendar.getInstance()
        return now.get(Calendar.YEAR).toString() + "-" + (now.get(Calendar.MONTH) + 1)
    }

    /** The day of the month after which last month's figures are closed (calc_cutt_off_day); 0 when not pulled. */
    @JvmStatic
    fun cutOffDay(): Int {
        db().rawQuery("SELECT calc_cutt_off_day FROM incentive_configure_details LIMIT 1", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /** The subcenter's population: the POP of its village profiles. */
    @JvmStatic
    fun totalTargetPopulation(): Int =
        IndividualQueries.sumVillagePopulation(MainActivity.getInstance2().databaseHelper.anmProfileRuntimeExcetionDao)
}
