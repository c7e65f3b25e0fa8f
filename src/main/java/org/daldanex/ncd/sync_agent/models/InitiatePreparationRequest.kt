/*
 * Request body for initiating preparation, which Gson writes under the keys given in
 * @SerializedName.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * No field has a default, so callers pass each one, even when it is null.
 */
@Keep
data class InitiatePreparationRequest(

    @SerializedName("compression")
    val compression:   Boolean?,
    @SerializedName("forceSync")
    val forceSync: Boolean?,
    @SerializedName("locationIds")
    val locationIds: List<Long>?,
    @SerializedName("syncIdentifier")
    val syncIdentifier: String?,
    @SerializedName("syncType")
    val syncType: Long?,
    @SerializedName("userId")
    val userId: String?

)
