package app.incentive.calculator

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The amount each role earns for one incentive indicator, from incentive_configure_details: a
 * role's monthly maximum is shared equally by the indicators (no_of_indicators), an indicator pays
 * its share at the rate its category earns (100% green, 75% orange, 0 amber), and when a role has
 * more people than its max_no_of_people the paid places are shared among them. ANM and MPW count
 * together as ANM.
 */
object IncentiveAmountCalculator {

    /** Percent of an indicator's share that a category ("G", "O" or "A") pays. */
    @JvmStatic
    fun getIncentiveRate(category: String?): Int = when (category) {
        "G" -> 100
        "O" -> 75
        else -> 0
    }

    /**
     * Checks entered figures: "pass" when both are whole numbers and the numerator does not
     * exceed a non-zero denominator, "0" when both are 0-valued with nothing to count, otherwise
     * the message to show.
     */
    @JvmStatic
    fun validateValues(numerator: String, denominator: String): String {
        if (numerator.isBlank() || denominator.isBlank()) return "Enter both the numerator and the denominator"
        val num = numerator.trim().toIntOrNull()
        val den = denominator.trim().toIntOrNull()
        if (num == null || den == null || num < 0 || den < 0) return "Enter whole numbers only"
        if (num > den) return "The numerator cannot be more than the denominator"
        return if (den == 0) "0" else "pass"
    }

    /** The amount for each role label (ANM, ASHA, MLHP) at the given rate (percent). */
    @JvmStatic
    fun calculate(paymentStatus: Int, anmCount: Int?, ashaCount: Int?, mlhpCount: Int?, mpwCount: Int?): Map<String, String> {
        val amounts = LinkedHashMap<String, String>()
        val activity = MainActivity.getInstance2()
        val db = activity.databaseHelper.getdbInstance()
        db.rawQuery("SELECT anm_max_amount, asha_max_amount, mlhp_max_amount, anm_max_no_of_people, asha_max_no_of_people," +
                " mlhp_max_no_of_people, no_of_indicators FROM incentive_configure_details LIMIT 1", null).use { c ->
            val found = c.moveToFirst()
            val indicators = if (found) c.getInt(6) else 0
            fun amount(column: Int, people: Int?): String {
                if (!found || indicators <= 0 || people == null || people <= 0) return "0"
                val maxPeople = c.getInt(column + 3)
                var share = c.getDouble(column) / indicators * paymentStatus / 100
                if (maxPeople in 1 until people) share = share * maxPeople / people
                return BigDecimal(share).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            }
            amounts[activity.getString(R.string.anm_tv)] = amount(0, (anmCount ?: 0) + (mpwCount ?: 0))
            amounts[activity.getString(R.string.asha_tv)] = amount(1, ashaCount)
            amounts[activity.getString(R.string.mlhp_tv)] = amount(2, mlhpCount)
        }
        return amounts
    }

    @JvmStatic
    fun getIncentiveAmounts(rate: Int, anmCount: Int?, ashaCount: Int?, mlhpCount: Int?, mpwCount: Int?): Map<String, String> =
        calculate(rate, anmCount, ashaCount, mlhpCount, mpwCount)
}
