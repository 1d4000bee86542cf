/*
 * Keeps one chart's symbol, interval, candle history and from–to range.
 */
package brarorex.nextgen.model

data class ChartState(
    var symbol: String = "",
    var interval: Int = 60,
    var history: MutableList<Candle> = mutableListOf(),
    var from: Long = 0,
    var to: Long = 0
) {

    fun updateCandle(candle: Candle) {
        // A candle with the last entry's timestamp replaces that entry; any other candle is
        // appended.
        if (history.isEmpty() || history.last().timestamp != candle.timestamp) {
            history.add(candle)
        } else {
            history[history.size - 1] = candle
        }
    }

    /**
     * Empties the existing list instead of replacing it.
     */
    fun clear() {
        symbol = ""
        interval = 60
        history.clear()
        from = 0
        to = 0
    }

    override fun toString(): String {
        return "ChartState(symbol=$symbol, interval=$interval, candles=${history.size})"
    }
}
