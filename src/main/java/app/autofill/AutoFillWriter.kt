/*
 * Defines writing single autofill search values and rebuilding the search cache for individuals.
 */
package app.autofill

import org.daldanex.ncd.common.ormlite.lc_user

interface AutoFillWriter {
    suspend fun insertAutoFill(individualId: String, value: String)
    suspend fun updateSearchCache(individualId: String?, userRegister: lc_user)
}
