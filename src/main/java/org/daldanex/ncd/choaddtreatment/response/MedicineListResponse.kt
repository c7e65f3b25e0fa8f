/*
 * Gson-mapped response holding assesDate plus Medicine and MedicinesPrescribed lists; both lists
 * default to empty and the date to null.
 */
package org.daldanex.ncd.choaddtreatment.response

import com.google.gson.annotations.SerializedName

data class MedicineListResponse(

        @SerializedName("assesDate")
    var assesDate: String? = null,

        @SerializedName("medicines")
	var medicines: List<Medicine>? = ArrayList(),

        @SerializedName("medicinesPrescribed")
	var medicinesPrescribed: List<MedicinesPrescribed>? = ArrayList()
)
