/*
 * Gson-mapped push reply; the JSON key psid fills psID, and any key absent from the JSON leaves
 * its property null.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class PushResponse(
    @SerializedName("status") var status: String? = null,
    @SerializedName("waitingTime") var waitingTime: Long? = null,
    @SerializedName("psid") var psID: String? = null,
    @SerializedName("wsSessionId") var wsSessionId: String? = null
)
