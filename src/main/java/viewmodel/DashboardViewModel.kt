/*
 * Every database read runs as a task on one background executor, and each result is handed to
 * LiveData with postValue. load fills one shared LiveData with four counts. Each get method
 * instead returns a new LiveData that gets a single map from group title to individuals. Raw SQL
 * from FollowUpQueries goes through count, or through read and toIndividual, on MainActivity's
 * database helper.
 */
package viewmodel

import android.content.Context
import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dao.WorkPlanDao
import followup.query.FollowUpQueries
import model.Individual
import model.WorkplanItem
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import java.util.concurrent.Executors

/**
 * The ASHA dashboard: the four counts of its summary (enrolled first) and, per category, the
 * individuals grouped into tabs. filter is the dashboard's extra clause (" AND ..." over the
 * aliases i and f) or null. Enrolled and CBAC completed are grouped by age band, CBAC above 4 by
 * score, referred by early detection by the cancer it was referred for.
 */
class DashboardViewModel : ViewModel() {

    /**
     * One thread, so queued loads and groupings run one at a time in the order they were
     * submitted. onCleared shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val population = MutableLiveData<ArrayList<WorkplanItem>>()

    fun getPopulationLiveData(): LiveData<ArrayList<WorkplanItem>> = population

    fun load(context: Context?) {
        // A null context falls back to MainActivity's resources. The titles are read from them
        // inside the task.
        val res = (context ?: MainActivity.getInstance2()).resources
        executor.execute {
            val items = ArrayList<WorkplanItem>()
            // The count form of each query (first argument true) is expected to return its number
            // in the first column of the first row.
            items.add(WorkplanItem(res.getString(R.string.enrolled),
                count(FollowUpQueries.buildAgeRangeQuery(true, null, 0, 0)), R.color.darkgreen))
            items.add(WorkplanItem(res.getString(R.string.cbac_completed),
                count(FollowUpQueries.buildHealthRecord902Query(true, null)), R.color.blue))
            items.add(WorkplanItem(res.getString(R.string.cbac_above_four),
                count(FollowUpQueries.buildHighScoreQuery(true, null)), R.color.ht_red))
            items.add(WorkplanItem(res.getString(R.string.referred_by_early_detection),
                count(FollowUpQueries.buildEarlyDetectionQuery(true, 0, null)), R.color.cervical_purple))
            population.postValue(items)
        }
    }

    fun getEnrolled(filter: String?): LiveData<LinkedHashMap<String, List<Individual>>> =
        grouped { result ->
            for ((from, to) in listOf(0 to 30, 30 to 40, 40 to 50, 50 to 60, 60 to 0)) {
                // Groups are inserted in band order and the LinkedHashMap keeps that order.
                // addGroup leaves out any band with no rows. The last pair passes 0 as its upper
                // end.
                addGroup(result, WorkPlanDao.ageBand(from), FollowUpQueries.buildAgeRangeQuery(false, filter, from, to))
            }
        }

    fun getCbacCompleted(filter: String?): LiveData<LinkedHashMap<String, List<Individual>>> =
        grouped { result ->
            for (individual in read(FollowUpQueries.buildHealthRecord902Query(false, filter))) {
                // Keys appear in the order their first member comes from the query, so the bands
                // still have to be put in order.
                result.getOrPut(WorkPlanDao.ageBand(individual.age)) { ArrayList() }.add(individual)
            }
            // Only these five keys survive. A band name that ageBand returns but this list lacks
            // is dropped along with its individuals.
            sortKeys(result, listOf("<30", "30-39", "40-49", "50-59", "60+"))
        }

    /**
     * Rows are sorted by numeric score, with a null or non-numeric score counted as 0. Groups are
     * then created in that order: scores "7", "5", "5" give group "5" first and then "7". A null
     * score becomes the key "null".
     */
    fun getCbacAboveFour(filter: String?): LiveData<LinkedHashMap<String, List<Individual>>> =
        grouped { result ->
            val rows = read(FollowUpQueries.buildHighScoreQuery(false, filter))
                .sortedBy { it.cbacScore?.toIntOrNull() ?: 0 }
            for (individual in rows) {
                result.getOrPut("${individual.cbacScore}") { ArrayList() }.add(individual)
            }
        }

    fun getReferredByEarlyDetection(filter: String?): LiveData<LinkedHashMap<String, List<Individual>>> {
        val res = MainActivity.getInstance2().resources
        // Each code goes to buildEarlyDetectionQuery with its label as the group title, and groups
        // follow this list's order.
        val types = listOf(100 to res.getString(R.string.oral_cancer),
            200 to res.getString(R.string.breast_cancer), 300 to res.getString(R.string.cervical_cancer))
        return grouped { result ->
            for ((type, label) in types) {
                addGroup(result, label, FollowUpQueries.buildEarlyDetectionQuery(false, type, filter))
            }
        }
    }

    /**
     * Each call makes its own LiveData. It gets exactly one value, after build has run on the
     * executor.
     */
    private fun grouped(build: (LinkedHashMap<String, MutableList<Individual>>) -> Unit): LiveData<LinkedHashMap<String, List<Individual>>> {
        val live = MutableLiveData<LinkedHashMap<String, List<Individual>>>()
        executor.execute {
            val result = LinkedHashMap<String, MutableList<Individual>>()
            build(result)
            // The copy keeps the key order and shares the same list objects, now typed as
            // read-only.
            live.postValue(LinkedHashMap<String, List<Individual>>(result))
        }
        return live
    }

    private fun addGroup(result: LinkedHashMap<String, MutableList<Individual>>, key: String, query: String) {
        val rows = read(query)
        // Empty categories are skipped, so only groups that have individuals appear.
        if (rows.isNotEmpty()) result[key] = rows
    }

    private fun sortKeys(result: LinkedHashMap<String, MutableList<Individual>>, order: List<String>) {
        val copy = LinkedHashMap(result)
        result.clear()
        // Entries are put back from a copy because the map cannot be reordered in place. Keys
        // missing from order are lost.
        for (key in order) copy[key]?.let { result[key] = it }
    }

    private fun count(query: String): Int {
        val cursor = MainActivity.getInstance2().databaseHelper.getdbInstance().rawQuery(query, null)
        // use closes the cursor on every path. An empty result gives 0.
        cursor.use { return if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    private fun read(query: String): MutableList<Individual> {
        val rows = ArrayList<Individual>()
        val cursor = MainActivity.getInstance2().databaseHelper.getdbInstance().rawQuery(query, null)
        cursor.use {
            // A new cursor starts before the first row, so moveToNext visits every row, including
            // the first.
            while (it.moveToNext()) rows.add(toIndividual(it))
        }
        return rows
    }

    private fun toIndividual(c: Cursor): Individual {
        val row = WorkPlanDao.readRow(c)
        val individual = Individual()
        individual.id = row.id
        individual.name = row.name
        individual.setAge(row.ageinNumber)
        individual.setMobileNumber(row.mobileNumber)
        individual.setGenderId(row.gender)
        individual.photo = row.photo
        // The score is set only when the row has one, so a missing score leaves the Individual's
        // default in place.
        if (row.cbacScore != null) individual.setScore(row.cbacScore)
        return individual
    }

    override fun onCleared() {
        // shutdown lets tasks already queued finish but accepts no new ones. Calls made after this
        // throw.
        executor.shutdown()
    }
}
