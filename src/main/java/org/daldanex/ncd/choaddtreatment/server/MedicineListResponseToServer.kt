package org.daldanex.ncd.choaddtreatment.server

import com.google.gson.annotations.SerializedName
import org.daldanex.ncd.choaddtreatment.response.Medicine

/**
 * The medicine list of one condition as it is saved (portal_health_record types 949 and 950) and
 * sent: the assessment date as shown in the form and the medicines, in the keys MedicineListResponse
 * reads back.
 */
data class MedicineListResponseToServer(
    @SerializedName("assesDate") var assesDate: String? = null,
    @SerializedName("medicines") var medicines: MutableList<Medicine>? = ArrayList()
)
