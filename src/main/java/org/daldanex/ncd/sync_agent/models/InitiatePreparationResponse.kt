package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import o7.c_2

/**
 * Every field is nullable, including `syncRequestConfiguration`, so callers must handle any value
 * being absent.
 */
@Keep
data class InitiatePreparationResponse(

    @c_2( "syncRequestConfiguration")
    val syncRequestConfiguration: SyncRequestConfiguration?,
    @c_2( "status")
    val status:String?,
    @c_2( "metadataBucketSize")
    val metadataBucketSize:Long?,
    @c_2( "incrementalBucketSize")
    val incrementalBucketSize:Long?,
    @c_2( "retryNumber")
    val retryNumber: Long?,
    @c_2( "websocketSessionId")
    val websocketSessionId: String?
)
