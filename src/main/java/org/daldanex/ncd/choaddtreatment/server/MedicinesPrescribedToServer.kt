/*
 * Holds one prescribed medicine for Gson mapping; each property is mutable and nullable, and its
 * JSON key is fixed by SerializedName.
 */
package org.daldanex.ncd.choaddtreatment.server

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so an empty constructor gives empty strings, quan 0 and
 * medicineSourceType 2.
 */
data class MedicinesPrescribedToServer(
    @SerializedName(value = "conditn") var conditn: String? = "",
   @SerializedName(value = "date") var date: String? = "",
   @SerializedName(value = "duratn") var duratn: String? = "",
   @SerializedName(value = "freq") var freq: String? = "",
   @SerializedName(value = "medicineSourceType") var medicineSourceType: Int? = 2,
   @SerializedName(value = "name") var name: String? = "",
   @SerializedName(value = "quan") var quan: Int? = 0,
   @SerializedName(value = "spInst") var spInst: String? = "",
    @SerializedName(value = "lastUpdatedBy") var lastUpdatedBy: String? = "",
    @SerializedName(value = "lastUpdatedFacility") var lastUpdatedFacility: String? = ""
)
