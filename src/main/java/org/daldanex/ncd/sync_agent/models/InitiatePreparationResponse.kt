/*
 * Reply to the initiate-preparation call, read by Gson; every field is nullable, so a missing key
 * comes back as null.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Bucket sizes and retry number are Long, so values beyond Int range still parse.
 */
@Keep
data class InitiatePreparationResponse(

    @SerializedName( "syncRequestConfiguration")
    val syncRequestConfiguration: SyncRequestConfiguration?,
    @SerializedName( "status")
    val status:String?,
    @SerializedName( "metadataBucketSize")
    val metadataBucketSize:Long?,
    @SerializedName( "incrementalBucketSize")
    val incrementalBucketSize:Long?,
    @SerializedName( "retryNumber")
    val retryNumber: Long?,
    @SerializedName( "websocketSessionId")
    val websocketSessionId: String?
)
