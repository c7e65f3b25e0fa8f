/*
 * Defines sound-alike name indexing for one individual, one name, or everyone.
 */
package app.autofill

interface SoundexIndexer {
    suspend fun indexIndividual(id: String)
    suspend fun indexName(id: String, firstName: String, lastName: String?)
    suspend fun indexAll()
}
