package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.round

data class Quote(
    @SerializedName("symbol") var symbol: String? = null,
    @SerializedName("bid") var bid: Double = 0.0,
    @SerializedName("ask") var ask: Double = 0.0,
    @SerializedName("change") var change: Double = 0.0,
    @SerializedName("changePercent") var changePercent: Double = 0.0,
    @SerializedName("high") var high: Double = 0.0,
    @SerializedName("low") var low: Double = 0.0,
    @SerializedName("bid_high") var bid_high: Double = 0.0,
    @SerializedName("bid_low") var bid_low: Double = 0.0,
    @SerializedName("ask_high") var ask_high: Double = 0.0,
    @SerializedName("ask_low") var ask_low: Double = 0.0,
    // Current traded volume for the quoted symbol.
    @SerializedName("volume") var volume: Long = 0,
    @SerializedName("timestamp") var timestamp: Long = System.currentTimeMillis(),
    @SerializedName("server_time") var serverTime: Long = System.currentTimeMillis(),
    @SerializedName("digits") var digits: Int = 5, // Quote decimal places.
    @SerializedName("min_vol") var min_vol: Double = 0.0,
    @SerializedName("max_vol") var max_vol: Double = 0.0,
    @SerializedName("step_vol") var step_vol: Double = 0.0
) {
    // Convenience constructor
    constructor(symbol: String, bid: Double, ask: Double) : this(
        symbol = symbol,
        bid = bid,
        ask = ask,
        change = 0.0,
        changePercent = 0.0,
        high = 0.0,
        low = 0.0,
        bid_high = 0.0,
        bid_low = 0.0,
        ask_high = 0.0,
        ask_low = 0.0,
        volume = 0,
        timestamp = System.currentTimeMillis(),
        serverTime = System.currentTimeMillis(),
        digits = 5,
        min_vol = 0.0,
        max_vol = 0.0,
        step_vol = 0.0
    )

    // Helper to calculate spread in points (e.g. 10 for 1.10050 vs 1.10040 if point is 0.00001)
    // The raw value is narrowed to Float before rounding half to even.
    val spread: Int
        get() = round(((ask - bid) * 10.0.pow(digits)).toFloat()).toInt()

    // Helpers for styling - Returns the last digit as a String
    val lastDigitOfBid: String
        get() = String.format("%.${digits}f", bid).substring(String.format("%.${digits}f", bid).length - 1)
    val lastDigitOfAsk: String
        get() = String.format("%.${digits}f", ask).substring(String.format("%.${digits}f", ask).length - 1)

    // Helpers for three-part price layout
    val bidWithoutLastDigit: String
        get() = String.format("%.${digits}f", bid).dropLast(1)
    /**
     * The full formatted price is this text followed by lastDigitOfAsk.
     */
    val askWithoutLastDigit: String
        get() = String.format("%.${digits}f", ask).dropLast(1)

    /**
     * Smallest accepted lot for this symbol, rounded up to a multiple of the volume step.
     */
    fun effectiveMinVolume(): Double {
        // A zero or negative step_vol falls back to 0.01.
        val step = step_vol.takeIf { it > 0.0 } ?: 0.01
        val minimum = min_vol.takeIf { it > 0.0 } ?: step
        return if (minimum <= step) {
            step
        } else {
            // A minimum that is off the step grid rounds up: min 0.15, step 0.1 gives ceil(1.5) =
            // 2, so 0.2, possibly with binary rounding error.
            ceil(minimum / step) * step
        }
    }

    /**
     * Returns a volume that is valid for the broker's configured step and min/max range.
     */
    fun snapVolume(volume: Double): Double {
        val step = step_vol.takeIf { it > 0.0 } ?: 0.01
        val minVolume = effectiveMinVolume()
        // A zero or negative request becomes one step, and rounding is half to even: step 0.01,
        // volume 0.037 gives round(3.7) = 4, so 0.04.
        var snapped = (round(volume / step)).coerceAtLeast(1.0) * step
        if (snapped < minVolume) snapped = minVolume
        if (max_vol > 0 && snapped > max_vol) {
            // Above the cap, the volume drops to the largest step multiple not over max_vol: max
            // 0.55, step 0.1 gives 0.5.
            snapped = floor(max_vol / step) * step
            // When that multiple is below the minimum, the minimum wins, so the result can exceed
            // max_vol.
            if (snapped < minVolume) snapped = minVolume
        }
        return snapped
    }

    /**
     * Only four fields are printed, in place of the data class's generated form.
     */
    override fun toString(): String {
        return "Quote(symbol='$symbol', bid=$bid, ask=$ask, change=$change)"
    }
}
