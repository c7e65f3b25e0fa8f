package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import o7.c_2

/**
 * `locationIDS` is a String here, not the List<Long> sent in the request. Two property names
 * differ from their annotation strings.
 */
@Keep
data class PreparationCheckResponse(

    @c_2("locationIds" )
    val locationIDS :String?,
    @c_2("status" )
    val status: String?,
    @c_2("folderSignature" )
    val folderSignature :String?,
    @c_2("syncIdentifier" )
    val syncIdentifier :String?,
    @c_2("failureMessage" )
    val failureMessage :String?,
    @c_2("errorCode" )
    val errorCode :String?,
    @c_2("latest" )
    val latestData: Boolean?,
    @c_2("lastUpdatedTime" )
    val lastUpdatedTime :String?


)
