package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import o7.c_2

/**
 * Every field is nullable yet has no default, so each argument must be given, even as null.
 */
@Keep
data class InitiatePreparationRequest(

    @c_2("compression")
    val compression:   Boolean?,
    @c_2("forceSync")
    val forceSync: Boolean?,
    @c_2("locationIds")
    val locationIds: List<Long>?,
    @c_2("syncIdentifier")
    val syncIdentifier: String?,
    @c_2("syncType")
    val syncType: Long?,
    @c_2("userId")
    val userId: String?

)
