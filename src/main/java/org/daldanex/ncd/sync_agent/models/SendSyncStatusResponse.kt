package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The server's acknowledgement of a sync status.
 */
@Keep
data class SendSyncStatusResponse(
    @SerializedName("status")
    val status: String?,
    @SerializedName("message")
    val message: String?
)
