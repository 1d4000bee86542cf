package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * A [Candle] is a graphic representation of price movements for a given symbol
 * over a period of time.
 */
data class Candle(
    @SerializedName("x")
    var timestamp: Long = 0, // second

    @SerializedName("open")
    var open: Double = 0.0,

    @SerializedName("high")
    var high: Double = 0.0,

    @SerializedName("low")
    var low: Double = 0.0,

    @SerializedName("close")
    var close: Double = 0.0
) {

    /**
     * A low of 0.0 counts as unset, so the first price becomes the low.
     */
    fun updateWithPrice(price: Double) {
        high = max(high, price)
        low = if (low == 0.0) price else min(low, price)
        close = price
    }

    /**
     * Only the calendar field for the interval is compared, in the default time zone. For 5,
     * minute 7 falls in bucket 1 and minute 10 in bucket 2, so the quote starts a new candle. Weeks
     * follow the calendar's week start, and a quote an interval or more after the candle always
     * starts a new one. A zero quote timestamp or an unlisted interval gives false.
     */
    fun isNewCandle(quote: Quote, interval: Int): Boolean {
        if (quote.timestamp == 0L) return false

        val candleDate = Date(timestamp * 1_000)
        val quoteDate = Date(quote.timestamp * 1_000)

        val candleCal = Calendar.getInstance().apply { time = candleDate }
        val quoteCal = Calendar.getInstance().apply { time = quoteDate }

        return when (interval) {
            1 -> quoteCal[Calendar.MINUTE] != candleCal[Calendar.MINUTE]
            5 -> quoteCal[Calendar.MINUTE] / 5 != candleCal[Calendar.MINUTE] / 5
            15 -> quoteCal[Calendar.MINUTE] / 15 != candleCal[Calendar.MINUTE] / 15
            30 -> quoteCal[Calendar.MINUTE] / 30 != candleCal[Calendar.MINUTE] / 30
            60 -> quoteCal[Calendar.HOUR_OF_DAY] != candleCal[Calendar.HOUR_OF_DAY]
            240 -> quoteCal[Calendar.HOUR_OF_DAY] / 4 != candleCal[Calendar.HOUR_OF_DAY] / 4
            1440 -> quoteCal[Calendar.DATE] != candleCal[Calendar.DATE]
            10080 -> quoteCal[Calendar.WEEK_OF_YEAR] != candleCal[Calendar.WEEK_OF_YEAR]
            40001 -> quoteCal[Calendar.MONTH] != candleCal[Calendar.MONTH] || quoteCal[Calendar.YEAR] != candleCal[Calendar.YEAR]
            else -> return false
        } || (interval != 40001 && quote.timestamp - timestamp >= interval * 60L)
    }

    override fun toString(): String {
        return "Candle(time=$timestamp, O=$open, H=$high, L=$low, C=$close)"
    }
}
