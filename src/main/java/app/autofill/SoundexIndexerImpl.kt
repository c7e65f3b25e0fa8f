/*
 * Maintains the soundex_individual table, one row per individual id holding an encoded form of the
 * person's name. indexIndividual and indexAll read active individuals through queryIndividuals,
 * which applies the same state and village filters as the search cache. indexName writes a
 * supplied name directly, and all three end in upsertSoundex.
 */
package app.autofill

import com.j256.ormlite.dao.RuntimeExceptionDao
import individual.utils.filterIndividualsByVillage
import individual.utils.hasRoleNine
import org.daldanex.ncd.common.ormlite.family
import org.daldanex.ncd.common.ormlite.individual_lite
import org.daldanex.ncd.common.ormlite.lc_user
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping
import org.daldanex.ncd.common.ormlite.soundex_individual
import app.util.AppHelper

class SoundexIndexerImpl(
    private val userRegister: lc_user?,
    private val soundexDao: RuntimeExceptionDao<soundex_individual, Int>,
    private val individualDao: RuntimeExceptionDao<individual_lite, Int>,
    private val villageDao: RuntimeExceptionDao<lc_user_village_mapping, Int>,
    private val familyDao: RuntimeExceptionDao<family, Int>
) : SoundexIndexer {

    /**
     * Encodes "first last" with one space when lastName is non-empty, otherwise firstName alone.
     * For example, Asha and Rao give the encoding of "Asha Rao", while Asha with an empty surname
     * gives that of "Asha". createOrUpdate then overwrites any row with this id, so reindexing
     * never adds duplicates.
     */
    private fun upsertSoundex(id: String?, firstName: String?, lastName: String?) {
        val encoded = if (lastName != null && lastName.isNotEmpty()) {
            AppHelper.encodeString("$firstName $lastName")
        } else {
            AppHelper.encodeString(firstName)
        }
        val soundexIndividual = soundex_individual().apply {
            this.id = id
            name = encoded
        }
        soundexDao.createOrUpdate(soundexIndividual)
    }

    private fun queryIndividuals(individualId: String? = null): List<individual_lite> {
        val query = individualDao.queryBuilder()
            .selectColumns("id", "name", "surname", "mobile_number", "family_id")
            .where().raw("(ind_state = 0 OR ind_state is NULL)")

        // A null or empty id reads every active individual, so indexIndividual("") indexes
        // everyone.
        if (individualId != null && individualId.isNotEmpty()) {
            query.and().eq("id", individualId)
        }

        if (hasRoleNine(userRegister)) {
            filterIndividualsByVillage(query, villageDao, familyDao, userRegister)
        }

        return query.query()
    }

    override suspend fun indexIndividual(id: String) {
        val individuals = queryIndividuals(id)
        for (individual in individuals) {
            upsertSoundex(individual.id, individual.name, individual.surname)
        }
    }

    override suspend fun indexName(id: String, firstName: String, lastName: String?) {
        upsertSoundex(id, firstName, lastName)
    }

    override suspend fun indexAll() {
        val individuals = queryIndividuals()
        for (individual in individuals) {
            upsertSoundex(individual.id, individual.name, individual.surname)
        }
    }
}
