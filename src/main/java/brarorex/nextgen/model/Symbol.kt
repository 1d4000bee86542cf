/*
 * Holds one tradable symbol's settings as read from JSON by Gson. Each property is bound to a wire
 * key through @SerializedName, so Kotlin names can differ from the keys; for example, base_cur
 * fills baseCurrency. Nested Swap and MarketSession objects come from their own JSON objects, and
 * MarketSession in turn holds a list of Weekday entries. All properties are mutable and defaulted,
 * so an instance can be built empty and filled field by field.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can use. Keys missing from the JSON then keep these defaults (null for strings and nested
 * objects, zero for numbers) rather than being left unset.
 */
data class Symbol(
    @SerializedName("symbol") var symbol: String? = null,
    @SerializedName("desc") var desc: String? = null,
    @SerializedName("path") var path: String? = null,
    @SerializedName("ISIN") var isin: String? = null,
    @SerializedName("base_cur") var baseCurrency: String? = null,
    @SerializedName("base_digits") var baseDigits: Int = 0,
    @SerializedName("basis") var basis: String? = null,
    @SerializedName("c_size") var contractSize: Double = 0.0,
    @SerializedName("digits") var digits: Int = 0,
    @SerializedName("execution") var execution: Int = 0,
    @SerializedName("fixed_spread") var fixedSpread: Int = 0,
    @SerializedName("hedged_margin") var hedgedMargin: Double = 0.0,
    @SerializedName("init_margin") var initialMargin: Double = 0.0,
    @SerializedName("maintain_margin") var maintainMargin: Double = 0.0,
    @SerializedName("margin_cur") var marginCurrency: String? = null,
    @SerializedName("margin_digits") var marginDigits: Int = 0,
    @SerializedName("market_depth") var marketDepth: Int = 0,
    @SerializedName("market_session") var marketSession: MarketSession? = null,
    @SerializedName("max_vol") var maxVolume: Int = 0,
    @SerializedName("min_vol") var minVolume: Int = 0,
    @SerializedName("profit_cur") var profitCurrency: String? = null,
    @SerializedName("profit_digits") var profitDigits: Int = 0,
    @SerializedName("source") var source: String? = null,
    @SerializedName("spread") var spread: Int = 0,
    @SerializedName("spread_balance") var spreadBalance: Int = 0,
    @SerializedName("spread_diff") var spreadDiff: Int = 0,
    @SerializedName("spread_diff_balance") var spreadDiffBalance: Int = 0,
    @SerializedName("spread_mode") var spreadMode: Int = 0,
    @SerializedName("step_vol") var stepVolume: Int = 0,
    @SerializedName("swap") var swap: Swap? = null,
    @SerializedName("sym_type") var symbolType: Int = 0,
    @SerializedName("tradeOperation") var tradeOperation: Int = 0
) {

    // Replaces the generated data-class toString with only the symbol, desc and path values, which
    // keeps logs short. Equals, hashCode and copy still cover every constructor property. A null
    // field prints as the text null inside the quotes.
    override fun toString(): String {
        return "Symbol(name='$symbol', description='$desc', path='$path')"
    }

    // Nested, not inner, so it holds no reference to the enclosing Symbol and Gson can create it
    // on its own. Days stays 360 whenever its key is absent.
    data class Swap(
        @SerializedName("days") var days: Int = 360,
        @SerializedName("enable") var enable: Boolean = false,
        @SerializedName("holiday") var holiday: Boolean = false,
        @SerializedName("long") var long: Double = 0.0,
        @SerializedName("multi") var multi: List<Double>? = null,
        @SerializedName("short") var short: Double = 0.0,
        @SerializedName("type") var type: Int = 0
    )

    // The time-limit flags and the open and close numbers are kept exactly as delivered; nothing
    // here checks or converts them.
    data class MarketSession(
        @SerializedName("isQuoteTimeLimitEnabled") var isQuoteTimeLimitEnabled: Boolean = false,
        @SerializedName("isTimeLimitEnabled") var isTimeLimitEnabled: Boolean = false,
        @SerializedName("nQuoteTimeLimitClose") var quoteTimeLimitClose: Int = 0,
        @SerializedName("nQuoteTimeLimitOpen") var quoteTimeLimitOpen: Int = 0,
        @SerializedName("nTimeLimitClose") var timeLimitClose: Int = 0,
        @SerializedName("nTimeLimitOpen") var timeLimitOpen: Int = 0,
        @SerializedName("weekdays") var weekdays: List<Weekday>? = null
    )

    // One instance per element of the weekdays array, kept in the order the JSON lists them.
    data class Weekday(
        @SerializedName("nQuoteClose") var quoteClose: Int = 0,
        @SerializedName("nQuoteOpen") var quoteOpen: Int = 0,
        @SerializedName("nTradeClose") var tradeClose: Int = 0,
        @SerializedName("nTradeOpen") var tradeOpen: Int = 0
    )

}
