/*
 * Narrows an individual query to the families in the villages mapped to a user, using two lookups
 * in a row, and loads an individual's latest stored score on the IO dispatcher. The score is
 * written into the given Individual, and the callback then runs on the main thread.
 */
package individual.utils

import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.Where
import model.Individual
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.common.ormlite.family
import org.daldanex.ncd.common.ormlite.individual_lite
import org.daldanex.ncd.common.ormlite.lc_user
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping
import search.IndividualSearchAdapter

fun filterIndividualsByVillage(
    individualWhere: Where<individual_lite, Int>,
    villageMappingDao: RuntimeExceptionDao<lc_user_village_mapping, Int>,
    familyDao: RuntimeExceptionDao<family, Int>,
    user: lc_user?
) {
    // Each step is its own query: first user to village ids through the mapping table, then
    // village ids to family ids, and only then is the family_id IN clause appended to the caller's
    // builder.
    val villageIds = villageIdsForUser(user, villageMappingDao)
    val familyIds = familyIdsInVillages(villageIds, familyDao)
    individualWhere.and()
        .`in`("family_id", familyIds)
}

fun familyIdsInVillages(
    villageList: ArrayList<String>,
    familyDao: RuntimeExceptionDao<family, Int>
): ArrayList<String> {
    // Only the id column is selected, so each returned family object is used only for its id.
    return familyDao.queryBuilder()
        .selectColumns("id")
        .where()
        .`in`("village_id", villageList)
        .query()
        .map { it.id }
        .toCollection(java.util.ArrayList())
}

fun villageIdsForUser(
    userRegister: lc_user?,
    villageMappingDao: RuntimeExceptionDao<lc_user_village_mapping, Int>
): ArrayList<String> {
    // Only village_id is fetched, and each mapping's village reference is reduced to its id
    // string.
    return villageMappingDao.queryBuilder()
        .selectColumns("village_id")
        .where()
        .eq("lc_user_id", userRegister?.id ?: "")
        .query()
        ?.map { it.village_id.id }
        .orEmpty()
        .toCollection(java.util.ArrayList())
}

/**
 * This is true only for a non-null user whose role id equals 9. A null user gives false.
 */
fun hasRoleNine(userRegister: lc_user?): Boolean = userRegister?.user_role_id == 9

@JvmName("fetchCbacScore")
fun fetchCBACScore(
    individualId: String,
    dbInstance: SQLiteDatabase,
    pojo: Individual,
    landingPageCallback: IndividualSearchAdapter.RefreshCallback
) {
    // The scope is created here and not tied to any lifecycle, so this call returns at once while
    // the query runs on its own.
    CoroutineScope(Dispatchers.IO).launch {
        // This reads the score field nested under key 911 in the JSON data column. Sorting by
        // created_time DESC with LIMIT 1 keeps only the newest matching record.
        val query = "select json_extract(json_extract(h.data, '\$.911'),'\$.score') as score " +
                "from health_record h " +
                "where h.health_record_type_id = 901 AND h.individual_id = ? " +
                "ORDER BY h.created_time DESC LIMIT 1"
        val cursor = dbInstance.rawQuery(query, arrayOf(individualId))
        if (cursor != null) {
            // When no record matches, the score becomes "-".
            val score = if (cursor.moveToFirst()) {
                cursor.getString(cursor.getColumnIndexOrThrow("score"))
            } else {
                "-"
            }
            pojo.setCbacScore(score)
            cursor.close()
        }

        // Loading is cleared even when the cursor is null, so the callback always sees a finished
        // row.
        pojo.isLoading = false
        withContext(Dispatchers.Main) {
            landingPageCallback.onRefresh()
        }
    }
}
