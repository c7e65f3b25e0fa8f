package incentivedata

import com.google.gson.annotations.SerializedName

/**
 * The two TB indicators of an incentive period: patients referred for screening and patients
 * who received treatment. TbIncentiveFragment shows both and writes back incentiveCategory.
 */
class TbMetricsPair {
    var screening: TbMetric? = null
    var treatment: TbMetric? = null

    /** One TB indicator: the entered figures, the computed percentage and category, the amounts. */
    class TbMetric {
        var numerator: String? = null
        var denominator: String? = null
        var percentage: String? = null

        /** "G", "O" or "A", as MathUtils.getIncentiveCategory gives it. */
        @SerializedName("incentive_category")
        var incentiveCategory: String? = null

        @SerializedName("approval_status")
        var approvalStatus: String? = null

        @SerializedName("approval_remarks")
        var approvalRemarks: String? = null

        @SerializedName("anm_amount")
        var anmAmount: String? = null

        @SerializedName("asha_amount")
        var ashaAmount: String? = null

        @SerializedName("mlhp_amount")
        var mlhpAmount: String? = null
    }
}
