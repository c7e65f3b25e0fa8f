package app.events

import com.google.gson.annotations.SerializedName

/**
 * This data class represents a telemetry log entry.
 * This is serialized to a JSON string using com.google.gson.Gson.
 */

data class TelemetryInfo(
    @SerializedName("date_time") val dateTime: String? = null,
    @SerializedName("feature") val feature: String? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("content_id") val contentId: String? = null,
    @SerializedName("remarks") val remarks: String? = null,
    @SerializedName("user_id") val userId: String? = null
)
