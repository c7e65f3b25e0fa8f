/*
 * Fills the autofill_data search table from individual names and mobile numbers, family contact
 * details and ID numbers. updateSearchCache is the entry point: it picks either one individual,
 * after clearing that individual's old rows, or every active individual not yet in the table. For
 * role-nine users it narrows that set by village, then writes all three kinds of rows inside one
 * database transaction. Individual and ID rows go through insertAutoFill, which prints and
 * swallows its own errors, while family rows go through insertAutoFillRow, whose errors propagate
 * and roll the transaction back.
 */
package app.autofill

import android.util.Log
import com.j256.ormlite.dao.RuntimeExceptionDao
import individual.utils.filterIndividualsByVillage
import individual.utils.hasRoleNine
import java.sql.SQLException
import java.util.UUID
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.common.ormlite.autofill_data
import org.daldanex.ncd.common.ormlite.family
import org.daldanex.ncd.common.ormlite.id_mgmt
import org.daldanex.ncd.common.ormlite.individual_lite
import org.daldanex.ncd.common.ormlite.lc_user
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping
import app.util.SessionUtils

class SearchCacheDao(
    private val autoFillDao: RuntimeExceptionDao<autofill_data, Int>,
    private val individualDao: RuntimeExceptionDao<individual_lite, Int>,
    private val villageMappingDao: RuntimeExceptionDao<lc_user_village_mapping, Int>,
    private val familyDao: RuntimeExceptionDao<family, Int>,
    private val idDao: RuntimeExceptionDao<id_mgmt, Int>,
    private val database: SQLiteDatabase
) : AutoFillWriter {

    private val tag: String = SearchCacheDao::class.java.simpleName

    /**
     * Adds one row linking value to the individual under a fresh random UUID; a row that breaks a
     * constraint is skipped by insert or ignore, and any other error is only printed, so callers
     * never see a failure and go on with the next value.
     */
    override suspend fun insertAutoFill(individualId: String, value: String) {
        try {
            val query = "insert or ignore into autofill_data (id,individual_id,name) values (?,?,?)"
            val rowId = UUID.randomUUID().toString()
            if (database != null) {
                database.execSQL(query, arrayOf<Any>(rowId, individualId, value))
            } else {
                autoFillDao.executeRaw(query, rowId, individualId, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The delete must stay before the insert, since the reverse order would remove the row just
     * written. Unlike insertAutoFill, errors are printed and then rethrown, so a failure here
     * reaches the caller's transaction.
     */
    private fun insertAutoFillRow(
        familyId: String,
        value: String,
        autoFillDao: RuntimeExceptionDao<autofill_data, Int>,
        database: SQLiteDatabase?
    ) {
        try {
            val query = "insert or ignore into autofill_data (id,family_id,name) values (?,?,?)"
            // An earlier row for the same family is replaced rather than added to.
            val deleteQuery = "delete from autofill_data where family_id = ?"
            val rowId = UUID.randomUUID().toString()
            if (database != null) {
                database.execSQL(deleteQuery, arrayOf<Any>(familyId))
                database.execSQL(query, arrayOf<Any>(rowId, familyId, value))
            } else {
                autoFillDao.executeRaw(deleteQuery, familyId)
                autoFillDao.executeRaw(query, rowId, familyId, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Removes every row whose individual_id or family_id equals the given id, so a rebuilt
     * individual keeps no stale name, number or ID rows; the builder's checked SQLException is
     * rethrown unchecked.
     */
    private fun deleteAutoFillRows(
        individualId: String,
        autoFillDao: RuntimeExceptionDao<autofill_data, Int>
    ) {
        val deleteAutofills = autoFillDao.deleteBuilder()
        try {
            deleteAutofills
                .where()
                .eq("individual_id", individualId)
                .or()
                .eq("family_id", individualId)
            deleteAutofills.delete()
        } catch (e: SQLException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Never throws: any failure is logged, and the elapsed time is logged either way. A null or
     * empty individualId means a full incremental pass; otherwise only that individual is rebuilt.
     */
    override suspend fun updateSearchCache(individualId: String?, userRegister: lc_user) {
        val startTS = System.currentTimeMillis()
        try {
            val individualsQuery = individualDao.queryBuilder()
                .selectColumns("id", "name", "surname", "mobile_number", "family_id")
                .where().raw("(ind_state = 0 OR ind_state is NULL)")

            if (!individualId.isNullOrEmpty()) {
                // This delete runs before the transaction begins, so if the later writes fail the
                // old rows are already gone.
                deleteAutoFillRows(individualId, autoFillDao)
                individualsQuery.and().eq("id", individualId)
            } else {
                // Only individuals not yet present in the autofill table
                val existingAutoFills = autoFillDao.queryBuilder()
                    .distinct().selectColumns("individual_id").query()
                val existingIds = ArrayList<String>()
                if (existingAutoFills != null) {
                    for (autoFill in existingAutoFills) {
                        if (autoFill.individual_id != null) {
                            existingIds.add(autoFill.individual_id)
                        }
                    }
                }
                // For example, if the table already holds rows for individuals A and B, only other
                // active individuals are read, so a full pass adds newcomers but does not refresh
                // A or B.
                individualsQuery.and().notIn("id", existingIds)
            }

            if (hasRoleNine(userRegister)) {
                filterIndividualsByVillage(individualsQuery, villageMappingDao, familyDao,
                    userRegister)
            }

            val individuals = individualsQuery.query()
            // A null or empty result skips the transaction entirely, so a full pass that finds
            // nothing new leaves the searchCacheLoaded preference as it was.
            if ((individuals?.size ?: 0) > 0) {
                // endTransaction in the finally block commits only if setTransactionSuccessful was
                // reached, so an exception from the family or ID step rolls back the whole batch.
                database.beginTransaction()
                try {
                    insertIndividualsInAutofill(individuals, autoFillDao, database)
                    populateFamilyDetails(individuals, database, familyDao, autoFillDao, userRegister)
                    fetchAndInsertIds(individuals, idDao)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Only a full pass marks the cache as loaded; single-individual rebuilds leave the
                // flag alone.
                if (individualId.isNullOrEmpty()) {
                    SessionUtils.putBooleanPreference("searchCacheLoaded", true)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "updateSearchCacheTable:Excpetion:${e.message}")
        }
        Log.e(tag, "loadIndividualDetailForAutoPopulate:end:totalTime:${(System.currentTimeMillis() - startTS)}")
    }

    /**
     * Each individual gets one row for the name and, when present, a second row for the mobile
     * number, both keyed by the individual id.
     */
    private suspend fun insertIndividualsInAutofill(
        individuals: List<individual_lite>,
        autoFillDao: RuntimeExceptionDao<autofill_data, Int>,
        database: SQLiteDatabase
    ) {
        for (individual in individuals) {
            insertAutoFill(individual.id, individual.name)
            if (!individual.mobile_number.isNullOrEmpty()) {
                insertAutoFill(individual.id, individual.mobile_number)
            }
        }
    }

    /**
     * Gathers the family ids of the given individuals, reads those families, and writes one row
     * per family that has a usable contact_detail.
     */
    private fun populateFamilyDetails(
        individuals: List<individual_lite>,
        database: SQLiteDatabase,
        familyDao: RuntimeExceptionDao<family, Int>,
        autoFillDao: RuntimeExceptionDao<autofill_data, Int>,
        userRegister: lc_user
    ) {
        try {
            val startTS = System.currentTimeMillis()
            val familyIds = ArrayList<String>()

            for (individual in individuals) {
                if (individual.family_id != null && (individual.family_id.length > 0)) {
                    familyIds.add(individual.family_id)
                }
            }
            // With no family ids there is nothing to look up, so the in query is never run with an
            // empty list.
            if (familyIds.isEmpty()) {
                return
            }

            val families = familyDao.queryBuilder()
                .selectColumns("contact_detail", "head_name", "id")
                .where().isNotNull("head_name")
                .or().isNotNull("contact_detail")
                .and().`in`("id", familyIds).query()

            Log.e(tag, "loadFamilyDetailsForAutoPopulate:families:${families.size}")

            val ts = System.currentTimeMillis()
            Log.e(tag, "loadFamilyDetailsForAutoPopulate:TIME_READING_FAMILY(${families.size}):${(ts - startTS)}")

            for (family in families) {
                if (family != null) {
                    var name = family.contact_detail
                    // Skips empty values and the literal text null in any letter case, so a
                    // contact_detail stored as "NULL" yields no row.
                    if (name != null && name.length > 0 && !name.equals("null", true)) {
                        val familyId = family.id
                        insertAutoFillRow(familyId, name, autoFillDao, database)
                    }
                }
            }
            Log.e(tag, "loadFamilyDetailsForAutoPopulate:TIME_WRITING_FAMILY:${(System.currentTimeMillis() - ts)}")
        } catch (e: Exception) {
            // Errors here are passed on, so the outer transaction does not commit without family
            // rows.
            Log.e(tag, "loadFamilyDetailsForAutoPopulate:exception:${e.message}")
            e.printStackTrace()
            throw e
        }

    }

    /**
     * Reads every active id_mgmt row that has an id_no and is not of the two excluded id types,
     * and adds its number as a search value for the linked individual. Because insertAutoFill
     * swallows its errors, a failed row is skipped while the transaction still commits.
     */
    private suspend fun fetchAndInsertIds(
        individuals: List<individual_lite>,
        idDao: RuntimeExceptionDao<id_mgmt, Int>
    ) {
        val ids = idDao.queryBuilder().selectColumns("id_no", "individual_id")
            .where().isNotNull("id_no")
            .and().raw("(ind_state = 0 OR ind_state is NULL)")
            .and().ne("id_type", 51)
            .and().ne("id_type", 57).query()
        Log.e(tag, "fetchAndInsertIDsInAutoFillTable:ids:${ids.size}")
        for (id in ids) {
            val idNumber = id.id_no
            // Blank numbers are skipped so the search list gets no empty entries, and rows without
            // an individual so they do not fail the whole pass.
            if (idNumber != null && !idNumber.isBlank() && id.individual_id != null) {
                insertAutoFill(id.individual_id.id, id.id_no)
            }
        }
    }
}
