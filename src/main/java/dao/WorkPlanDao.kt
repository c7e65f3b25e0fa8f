/*
 * Each public getter turns its filters into one or two SQL strings through FollowUpQueries and
 * passes them to load. load runs them on the ViewModel's background thread, merges the rows by
 * individual id, groups them with groupByAge and posts the result to a new LiveData. That LiveData
 * holds no value until the work finishes, and every call starts a fresh run, even with the same
 * arguments. readRow, ageBand and groupByAge are static so Java code can map and group cursor rows
 * the same way.
 */
package dao

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.util.FollowUpConstants.FollowUpRole
import app.util.FollowUpConstants.FollowUpType
import followup.query.FollowUpQueries
import org.daldanex.ncd.anm.MainActivity
import workplan.model.WorkPlanModel
import java.util.concurrent.Executors

/**
 * The ASHA work plan lists, one per action, read with the FollowUpQueries builders (the same
 * queries the home screen counts). actionSQL is the caller's extra clause (village, gender,
 * search, controlled); startDate and endDate (YYYY-MM-DD) bound the follow-up due dates. Each
 * list is grouped by age band ("<30", "30-39", ... "60+"), in that order, empty bands left out.
 */
class WorkPlanDao : ViewModel() {

    /**
     * With one thread, the lists of one ViewModel are read one after another, in the order they
     * were asked for. After onCleared shuts the executor down, load cannot schedule work, because
     * a shut-down executor rejects new tasks.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun getPendingScreening(startDate: String?, endDate: String?, actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(FollowUpQueries.buildPendingUncontrolledQuery(startDate, endDate,
            FollowUpType.CS.toString(), FollowUpRole.CS_ASHA.roleName(), actionSQL))

    fun getPendingCbac(actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(FollowUpQueries.buildUnscreenedAdultsQuery(false, actionSQL))

    fun getPendingEnrollmentInfo(actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(FollowUpQueries.buildMissingDetailsQuery(false, actionSQL))

    fun getUncontrolledMonthlyCheckUp(startDate: String?, endDate: String?, actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(pair(startDate, endDate, FollowUpType.M.toString(), FollowUpRole.M_ASHA.roleName(), actionSQL))

    fun getControlledMonthlyCheckUp(startDate: String?, endDate: String?, actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(pair(startDate, endDate, FollowUpType.M.toString(), FollowUpRole.M_ASHA.roleName(), actionSQL))

    fun getSpecialistAdvised(startDate: String?, endDate: String?, actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(pair(startDate, endDate, FollowUpType.E.toString(), FollowUpRole.E_ASHA.roleName(), actionSQL))

    fun getReferredNotReached(startDate: String?, endDate: String?, actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(FollowUpQueries.buildReferralFollowUpQuery(startDate, endDate, actionSQL, false))

    /** The S pairs and the LA pairs, as the home screen's lost-patients count adds them. */
    fun getLostToFollowUp(startDate: String?, endDate: String?, actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(pair(startDate, endDate, FollowUpType.S.toString(), FollowUpType.S.toString(), actionSQL),
            pair(startDate, endDate, FollowUpType.LA.toString(), FollowUpRole.LA_ASHA.roleName(), actionSQL))

    /** Lost follow-ups addressed to the subcenter, which the ASHA cannot act on. */
    fun getUnactionable(actionSQL: String?): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> =
        load(FollowUpQueries.buildSubcenterLostFollowUpQuery(false, actionSQL))

    /**
     * Only reorders the arguments for buildPendingFollowUpPairQuery and fixes its last flag to
     * false.
     */
    private fun pair(startDate: String?, endDate: String?, secondType: String, firstType: String, actionSQL: String?) =
        FollowUpQueries.buildPendingFollowUpPairQuery(startDate, endDate, secondType, firstType, actionSQL, false)

    private fun load(vararg queries: String): LiveData<LinkedHashMap<String, List<WorkPlanModel>>> {
        val result = MutableLiveData<LinkedHashMap<String, List<WorkPlanModel>>>()
        executor.execute {
            val db = MainActivity.getInstance2().databaseHelper.getdbInstance()
            // Rows are keyed by id in arrival order, so a row with a null id is dropped. An
            // individual returned by more than one query is kept once, as the first query gave it:
            // in getLostToFollowUp, someone in both the S and the LA results keeps the S row.
            val rows = LinkedHashMap<String, WorkPlanModel>()
            for (query in queries) {
                val cursor = db.rawQuery(query, null)
                cursor.use {
                    while (it.moveToNext()) {
                        val row = readRow(it)
                        if (row.id != null && !rows.containsKey(row.id)) rows[row.id!!] = row
                    }
                }
            }
            // postValue rather than setValue, because this runs off the main thread.
            result.postValue(groupByAge(rows.values))
        }
        return result
    }

    override fun onCleared() {
        executor.shutdown()
    }

    companion object {
        @JvmStatic
        fun readRow(c: Cursor): WorkPlanModel {
            // Gives null both for a column the query does not select and for an SQL NULL, so
            // models read from narrower queries just leave those fields unset.
            fun text(column: String): String? {
                val i = c.getColumnIndex(column)
                return if (i < 0 || c.isNull(i)) null else c.getString(i)
            }
            val model = WorkPlanModel()
            model.id = text("id")
            model.name = text("name")
            model.age = text("age")
            // A non-numeric age gives null, which ageBand files under "<30": "45" becomes 45,
            // while "45y" becomes null.
            model.ageinNumber = model.age?.toIntOrNull()
            model.mobileNumber = text("mobile_number")
            model.gender = text("gender_id")
            model.cbacScore = text("score")
            model.followupId = text("followupId")
            model.reason = text("reason")
            val photo = c.getColumnIndex("photo")
            if (photo >= 0 && !c.isNull(photo)) model.photo = c.getBlob(photo)
            return model
        }

        /**
         * Decades from 30 to 59 come from integer division: 47 / 10 * 10 = 40 gives "40-49" and 59
         * gives "50-59". Ages of 60 and above give "60+", and null or anything under 30, negatives
         * included, gives "<30".
         */
        @JvmStatic
        fun ageBand(age: Int?): String = when {
            age == null || age < 30 -> "<30"
            age >= 60 -> "60+"
            else -> "${age / 10 * 10}-${age / 10 * 10 + 9}"
        }

        @JvmStatic
        fun groupByAge(rows: Collection<WorkPlanModel>): LinkedHashMap<String, List<WorkPlanModel>> {
            // Seeded with every label ageBand can return, in display order, so getValue never
            // misses. The result keeps this order whatever order the rows arrive in, and within a
            // band rows keep their input order.
            val bands = linkedMapOf<String, MutableList<WorkPlanModel>>(
                "<30" to ArrayList(), "30-39" to ArrayList(), "40-49" to ArrayList(),
                "50-59" to ArrayList(), "60+" to ArrayList())
            for (row in rows) bands.getValue(ageBand(row.ageinNumber)).add(row)
            val grouped = LinkedHashMap<String, List<WorkPlanModel>>()
            for ((band, list) in bands) if (list.isNotEmpty()) grouped[band] = list
            return grouped
        }
    }
}
