/*
 * Gson-mapped push status reply, with any error nested as an ErrorDetails object.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class PushStatusResponse(
    @SerializedName("status") var status: String? = null,
    @SerializedName("psid") var psID: String? = null,
    @SerializedName("error") var error: ErrorDetails? = null
)
