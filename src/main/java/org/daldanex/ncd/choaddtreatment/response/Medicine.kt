/*
 * Gson binds each field to the JSON key in its @SerializedName annotation. Every field is nullable
 * and defaults to an empty string or zero, so an explicit JSON null still yields null.
 */
package org.daldanex.ncd.choaddtreatment.response

import com.google.gson.annotations.SerializedName

data class Medicine(

        @SerializedName("conditn")
	var conditn: String? = "",

        @SerializedName("conditnOthr")
	var conditnOthr: String? = "",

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
