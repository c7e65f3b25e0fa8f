package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Tells the server how the sync of syncSignature ended: "Success", or the error message.
 */
@Keep
data class SendSyncStatusRequest(
    @SerializedName("syncIdentifier")
    val syncSignature: String,
    @SerializedName("message")
    val errorMessage: String,
    @SerializedName("userId")
    val userName: String,
    @SerializedName("syncType")
    val syncType: Long
)
