package repository

import app.autofill.AutoFillWriter
import org.daldanex.ncd.common.ormlite.lc_user

/**
 * The search-suggestion cache (autofill_data) as the view models reach it, written through the
 * given writer (SearchCacheDao).
 */
class SearchCacheRepository(private val writer: AutoFillWriter) {

    suspend fun addEntry(individualId: String, value: String) {
        writer.insertAutoFill(individualId, value)
    }

    /** A null or empty individualId fills the cache for every individual not yet in it. */
    suspend fun refresh(individualId: String?, user: lc_user) {
        writer.updateSearchCache(individualId, user)
    }
}
