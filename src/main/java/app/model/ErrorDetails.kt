/*
 * Gson-mapped error payload holding an optional message and numeric code.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class ErrorDetails(
    @SerializedName("errorMessage") var errorMessage: String? = null,
    @SerializedName("errorCode") var errorCode: Int? = null
)
