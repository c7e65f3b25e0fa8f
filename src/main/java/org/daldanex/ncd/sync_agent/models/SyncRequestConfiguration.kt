package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * How the server wants this download run: compressed or not, how long to wait before asking
 * whether the data is prepared, and the gap between the retries.
 */
@Keep
data class SyncRequestConfiguration(
    @SerializedName("compression")
    val compression: Boolean?,
    @SerializedName("waitTime")
    val waitTime: Long?,
    @SerializedName("retryGap")
    val retryGap: Long?
)
