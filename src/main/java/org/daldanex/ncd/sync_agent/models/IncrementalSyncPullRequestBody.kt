package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import o7.c_2

/**
 * Only `pageNumber` and `syncType` have no default and must always be passed. Every other field
 * defaults to null, and all stay mutable.
 */
@Keep
class IncrementalSyncPullRequestBody(
            @c_2("syncIdentifier")
            var syncIdentifier: String? = null,

            @c_2("pullIdentifier")
            var pullIdentifier: String? = null,

            @c_2("txnUser")
            var txnUser: String? = null,

            @c_2("locationId")
            var locationId: String? = null,

            @c_2("lastUpdatedTime")
            var lastUpdatedTime: String? = null,

            @c_2("pageNumber")
            var pageNumber: Int,

            @c_2("stateCode")
            var stateCode: String? = null,

            @c_2("syncType")
            var syncType: Long,

            @c_2("syncMode")
            var syncMode: String? = null
)
