package app.util

object MathUtils {

    /** Whole percent of numerator over denominator, rounded down; 0 when the denominator is 0. */
    @JvmStatic
    fun calculatePercentage(numerator: Int, denominator: Int): Int =
        if (denominator == 0) 0 else (numerator.toLong() * 100 / denominator).toInt()
}
