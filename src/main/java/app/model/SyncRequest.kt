/*
 * Outgoing sync body whose private fields have no getters, so Gson reads them by reflection and
 * writes them under the annotated keys.
 */
package app.model

import com.google.gson.annotations.SerializedName

class SyncRequest(
    @SerializedName("data") private val data: String?,
    @SerializedName("syncIdentifier") private val syncIdentifier: String?,
    @SerializedName("pushIdentifier") private val pushIdentifier: String?,
    @SerializedName("locationId") private val locationId: String?,
    @SerializedName("syncType") private val syncType: Long?,
    @SerializedName("syncMode") private val syncMode: String?
)
