package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Asks for the prepared data of the given tables from the folder the server prepared them in.
 */
@Keep
data class TableDataDownloadRequest(
    @SerializedName("userId")
    val userName: String,
    @SerializedName("folderSignature")
    val folderSignature: String,
    @SerializedName("syncIdentifier")
    val syncIdentifier: String,
    @SerializedName("tables")
    val tables: List<String>,
    @SerializedName("compression")
    val compression: Boolean,
    @SerializedName("syncType")
    val syncType: Long
)
