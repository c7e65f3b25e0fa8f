/*
 * Describes one page of an incremental pull request, and Gson writes each property under the JSON
 * key named in its @SerializedName.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only pageNumber and syncType have no default, so every Kotlin caller must pass them; all other
 * fields start as null unless set.
 */
@Keep
class IncrementalSyncPullRequestBody(
            @SerializedName("syncIdentifier")
            var syncIdentifier: String? = null,

            @SerializedName("pullIdentifier")
            var pullIdentifier: String? = null,

            @SerializedName("txnUser")
            var txnUser: String? = null,

            @SerializedName("locationId")
            var locationId: String? = null,

            @SerializedName("lastUpdatedTime")
            var lastUpdatedTime: String? = null,

            @SerializedName("pageNumber")
            var pageNumber: Int,

            @SerializedName("stateCode")
            var stateCode: String? = null,

            @SerializedName("syncType")
            var syncType: Long,

            @SerializedName("syncMode")
            var syncMode: String? = null
)
