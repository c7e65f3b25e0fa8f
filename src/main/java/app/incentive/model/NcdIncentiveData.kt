package app.incentive.model

import com.google.gson.annotations.SerializedName

/**
 * The five NCD incentive indicators of a month: hypertension, diabetes and oral screening, and
 * hypertension and diabetes treatment. NcdIncentiveFragment shows the stored ones and sets the
 * status of each as it recomputes them.
 */
class NcdIncentiveData {
    @SerializedName("oral_screened")
    private var oralScreened: Indicator? = Indicator()

    @SerializedName("htn_screened")
    private var htnScreened: Indicator? = Indicator()

    @SerializedName("dia_screened")
    private var diaScreened: Indicator? = Indicator()

    @SerializedName("htn_treatment")
    private var htnTreatment: Indicator? = Indicator()

    @SerializedName("dm_treatment")
    private var dmTreatment: Indicator? = Indicator()

    fun oralScreened(): Indicator? = oralScreened
    fun htnScreened(): Indicator? = htnScreened
    fun diaScreened(): Indicator? = diaScreened
    fun htnTreatment(): Indicator? = htnTreatment
    fun dmTreatment(): Indicator? = dmTreatment

    /**
     * One indicator: count over population as a percentage, its colour code ("G", "O" or "A",
     * the status), the amount for each role, and what was approved.
     */
    class Indicator {
        private var count: String? = null
        private var population: String? = null
        private var percentage: String? = null

        @SerializedName("color_code")
        private var colorCode: String? = null

        @SerializedName("anm_amount")
        private var anmAmount: String? = null

        @SerializedName("asha_amount")
        private var ashaAmount: String? = null

        @SerializedName("mlhp_amount")
        private var mlhpAmount: String? = null

        @SerializedName("approved_count")
        private var approvedCount: String? = null

        @SerializedName("approved_amount")
        private var approvedAmount: String? = null

        fun count(): String? = count
        fun population(): String? = population
        fun percentage(): String? = percentage
        fun colorCode(): String? = colorCode
        fun anmAmount(): String? = anmAmount
        fun ashaAmount(): String? = ashaAmount
        fun mlhpAmount(): String? = mlhpAmount
        fun approvedCount(): String? = approvedCount
        fun approvedAmount(): String? = approvedAmount

        /** The status is the colour code the indicator is shown with. */
        fun setStatus(status: String?) {
            colorCode = status
        }
    }
}
