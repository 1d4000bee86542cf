/*
 * Highlights trade instructions inside a plain text message and returns the styled text. A buy or
 * sell phrase that ends in a number is made bold, blue for buy and red for sell. A number after
 * the word at is made bold in the primary text colour. An empty message is returned unchanged.
 */
package brarorex.nextgen.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import brarorex.nextgen.R

object TradeMessageFormatter {

    /**
     * For "Sell limit 1.25 at 1.30", this pattern matches "Sell limit 1.25", and the price pattern
     * captures "1.30". A bare "buy" with no number after it gets no colour.
     */
    private val directionRegex = "(?i)\\b(buy|sell)(?:\\s+(?:limit|stop))?\\s+\\d+(?:\\.\\d+)?".toRegex()
    private val priceRegex = "(?i)\\bat\\s+(\\d+(?:\\.\\d+)?)".toRegex()

    fun colorize(context: Context, message: String): CharSequence {
        if (message.isEmpty()) return message

        val spannable = SpannableStringBuilder(message)
        val primaryColor = ContextCompat.getColor(context, R.color.primary_blue)
        val negativeColor = ContextCompat.getColor(context, R.color.red)
        val priceColor = ContextCompat.getColor(context, R.color.text_primary)

        directionRegex.findAll(message).forEach { match ->
            val isBuy = match.groupValues[1].equals("buy", ignoreCase = true)
            val color = if (isBuy) primaryColor else negativeColor
            // range.last is inclusive, so adding 1 gives the exclusive end that setSpan expects.
            applySpans(spannable, match.range.first, match.range.last + 1, color)
        }

        priceRegex.findAll(message).forEach { match ->
            val priceGroup = match.groups[1]
            priceGroup?.let {
                applySpans(spannable, it.range.first, it.range.last + 1, priceColor)
            }
        }

        return spannable
    }

    private fun applySpans(spannable: SpannableStringBuilder, start: Int, end: Int, color: Int) {
        spannable.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
