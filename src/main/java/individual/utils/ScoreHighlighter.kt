/*
 * Colours a score string for display. "/" stays black, and any other text is parsed as a number
 * and shown red or dark green.
 */
package individual.utils

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R

fun buildScoreSpan(str: String, min: Int, max: Int): SpannableString {
    val spanned = SpannableString(str)
    val numericScore = if (str != "/") str.toFloat() else 0f
    val colorSpan = when {
        str == "/" -> ForegroundColorSpan(Color.BLACK)
        // Both bounds count as out of range. With min 3 and max 10, "3" and "10" are red and "5"
        // is green.
        numericScore <= min || numericScore >= max ->
            ForegroundColorSpan(Color.RED)
        else -> ForegroundColorSpan(MainActivity.getInstance2().resources.getColor(R.color.darkgreen))
    }
    spanned.setSpan(colorSpan, 0, str.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    return spanned
}
