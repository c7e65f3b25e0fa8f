package repository

import app.autofill.SoundexIndexer

/**
 * The Soundex name index (soundex_individual) as the view models reach it.
 */
class SoundexRepository(private val indexer: SoundexIndexer) {

    suspend fun indexAll() = indexer.indexAll()

    suspend fun indexIndividual(id: String) = indexer.indexIndividual(id)

    suspend fun indexName(id: String, firstName: String, lastName: String?) =
        indexer.indexName(id, firstName, lastName)
}
