/*
 * Result of a preparation check read by Gson; each field is nullable and stays null when its key
 * is missing.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Key locationIds arrives as one String in locationIDS, unlike the list sent in the request, and
 * key latest fills latestData.
 */
@Keep
data class PreparationCheckResponse(

    @SerializedName("locationIds" )
    val locationIDS :String?,
    @SerializedName("status" )
    val status: String?,
    @SerializedName("folderSignature" )
    val folderSignature :String?,
    @SerializedName("syncIdentifier" )
    val syncIdentifier :String?,
    @SerializedName("failureMessage" )
    val failureMessage :String?,
    @SerializedName("errorCode" )
    val errorCode :String?,
    @SerializedName("latest" )
    val latestData: Boolean?,
    @SerializedName("lastUpdatedTime" )
    val lastUpdatedTime :String?


)
