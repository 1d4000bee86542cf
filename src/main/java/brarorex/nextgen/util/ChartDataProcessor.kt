package brarorex.nextgen.util

import android.util.Log
import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.ChartState
import brarorex.nextgen.model.Quote
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * Builds candles in chartState.history from incoming quotes, using the bid price only.
 */
class ChartDataProcessor {
    companion object {
        private const val TAG = "ChartDataProcessor"
    }

    // Push new price to chart
    fun pushPrice(quote: Quote, chartState: ChartState) {
        // Validate symbol
        if (quote.symbol.isNullOrEmpty()) {
            Log.w(TAG, "pushPrice: Invalid symbol")
            return
        }

        // Validate price data
        if (quote.bid <= 0 || quote.ask <= 0) {
            Log.w(TAG, "pushPrice: Invalid price - bid: ${quote.bid}, ask: ${quote.ask}")
            return
        }

        // Validate timestamp
        if (quote.serverTime <= 0) {
            Log.w(TAG, "pushPrice: Invalid serverTime: ${quote.serverTime}")
            return
        }

        // The history list is changed in place, so the caller's ChartState sees each update
        // without any reassignment.
        val candles = chartState.history
        
        if (candles.isNotEmpty()) {
            // Check if we need to create a new candle based on interval
            val shouldCreateNewCandle = isIntervalChanged(
                candles.last().timestamp,
                quote.serverTime,
                chartState.interval
            )

            // A new candle opens at the previous close rather than at the tick's bid, so
            // consecutive candles join without a gap. High, low and close start from the bid.
            if (shouldCreateNewCandle) {
                // Create new candle
                val newCandle = Candle(
                    timestamp = quote.serverTime,
                    open = candles.last().close,
                    high = quote.bid,
                    low = quote.bid,
                    close = quote.bid
                )
                candles.add(newCandle)
            } else {
                // Update existing candle
                val lastCandle = candles.last()
                lastCandle.close = quote.bid
                lastCandle.high = max(lastCandle.high, quote.bid)
                // A low of 0.0 is treated as unset and replaced by the bid, since min() would
                // otherwise keep 0 forever.
                lastCandle.low = if (lastCandle.low == 0.0) quote.bid else min(lastCandle.low, quote.bid)
            }
        } else {
            // Create first candle
            val newCandle = Candle(
                timestamp = quote.serverTime,
                open = quote.bid,
                high = quote.bid,
                low = quote.bid,
                close = quote.bid
            )
            candles.add(newCandle)
        }
    }

    // Check if time interval has changed
    private fun isIntervalChanged(oldTimestamp: Long, newTimestamp: Long, interval: Int): Boolean {
        // Convert Unix timestamps (seconds) to milliseconds for Date constructor
        val oldDate = Date(oldTimestamp * 1000)
        val newDate = Date(newTimestamp * 1000)
        // Calendar.getInstance uses the device's default time zone, so bucket boundaries follow
        // local wall-clock time.
        val oldCal = Calendar.getInstance()
        oldCal.time = oldDate
        val newCal = Calendar.getInstance()
        newCal.time = newDate

        // Buckets compare one calendar field after integer division. For example, with interval 5,
        // minute 14 falls in bucket 2 and minute 15 in bucket 3, so a new candle starts. Weeks follow
        // the calendar's week start. Ticks an interval or more apart (across a market close, say)
        // always start a new candle, even when the compared field matches. Unknown intervals return
        // false, so every tick updates the last candle.
        return when (interval) {
            1 -> newCal.get(Calendar.MINUTE) != oldCal.get(Calendar.MINUTE)
            5 -> (newCal.get(Calendar.MINUTE) / 5) != (oldCal.get(Calendar.MINUTE) / 5)
            15 -> (newCal.get(Calendar.MINUTE) / 15) != (oldCal.get(Calendar.MINUTE) / 15)
            30 -> (newCal.get(Calendar.MINUTE) / 30) != (oldCal.get(Calendar.MINUTE) / 30)
            60 -> newCal.get(Calendar.HOUR_OF_DAY) != oldCal.get(Calendar.HOUR_OF_DAY)
            240 -> (newCal.get(Calendar.HOUR_OF_DAY) / 4) != (oldCal.get(Calendar.HOUR_OF_DAY) / 4)
            1440 -> newCal.get(Calendar.DAY_OF_MONTH) != oldCal.get(Calendar.DAY_OF_MONTH)
            10080 -> newCal.get(Calendar.WEEK_OF_YEAR) != oldCal.get(Calendar.WEEK_OF_YEAR)
            40001 -> newCal.get(Calendar.MONTH) != oldCal.get(Calendar.MONTH) || newCal.get(Calendar.YEAR) != oldCal.get(Calendar.YEAR)
            else -> return false
        } || (interval != 40001 && newTimestamp - oldTimestamp >= interval * 60L)
    }
}
