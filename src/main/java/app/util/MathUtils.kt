package app.util

import app.incentive.calculator.IncentiveCalculator

object MathUtils {

    /** Whole percent of numerator over denominator, rounded down; 0 when the denominator is 0. */
    @JvmStatic
    fun calculatePercentage(numerator: Int, denominator: Int): Int =
        if (denominator == 0) 0 else (numerator.toLong() * 100 / denominator).toInt()

    /** The year and month ("yyyy-M") the incentives start from. */
    @JvmStatic
    fun startYearMonth(): String = IncentiveCalculator.startYearMonth()

    /**
     * The category a percentage earns on the indicator of the given code, by its thresholds as
     * the NCD treatment indicators apply them: "O" from the second threshold up to the first,
     * "G" above the first, otherwise "A".
     */
    @JvmStatic
    fun getIncentiveCategory(percentage: Int, code: String): String {
        val indicator = IncentiveCalculator.indicator(code)
        val first = indicator?.firstThreshold()?.toIntOrNull()
        val second = indicator?.secondThreshold()?.toIntOrNull()
        return when {
            ComparisonUtils.isAtLeast(percentage, second) && ComparisonUtils.isAtMost(percentage, first) -> "O"
            ComparisonUtils.isAtLeast(percentage, first) -> "G"
            else -> "A"
        }
    }
}
