package org.daldanex.ncd.choaddtreatment.response

import com.google.gson.annotations.SerializedName

/**
 * A medicine prescribed by a doctor, as the server sends it in medicinesPrescribed. The rows are
 * edited in place (MedicineAdapter2). Like Medicine, every parameter has a default, so Gson keeps
 * the defaults for absent keys.
 */
data class MedicinesPrescribed(

        @SerializedName("conditn")
        var conditn: String? = "",

        @SerializedName("date")
        var date: String? = "",

        @SerializedName("duratn")
        var duratn: String? = "",

        @SerializedName("duratnMonths")
        var duratnMonths: String? = "",

        @SerializedName("duratnYears")
        var duratnYears: String? = "",

        @SerializedName("freq")
        var freq: String? = "",

        @SerializedName("medicineSourceType")
        var medicineSourceType: Int? = 0,

        @SerializedName("name")
        var name: String? = "",

        @SerializedName("quan")
        var quan: Int? = 0,

        @SerializedName("spInst")
        var spInst: String? = "",

        @SerializedName("lastUpdatedBy")
        var lastUpdatedBy: String? = "",

        @SerializedName("lastUpdatedFacility")
        var lastUpdatedFacility: String? = ""
)
