/*
 * Carries a numeric status together with an error label and a message.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

@Keep
data class ErrorResponse(
    val status: Long,
    val error: String,
    val message: String
)
