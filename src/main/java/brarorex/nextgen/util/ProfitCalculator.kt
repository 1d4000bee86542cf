package brarorex.nextgen.util

import brarorex.nextgen.model.Position
import brarorex.nextgen.states.GlobalState

object ProfitCalculator {
    
    // Calculate total profit for all positions
    fun calculateTotalProfit(positions: List<Position>): Double {
        return positions.sumOf { calculatePositionProfit(it) }
    }
    
    // Calculate profit for a single position
    fun calculatePositionProfit(position: Position): Double {
        // Without a quote for the symbol, the position contributes zero profit.
        val quote = GlobalState.quotes[position.symbol] ?: return 0.0
        
        // Buy positions are valued at the bid and sell positions at the ask.
        val currentPrice = if (position.isBuyPosition()) quote.bid else quote.ask
        // A zero price is treated as no quote.
        if (currentPrice == 0.0) return 0.0
        
        val priceDiff = if (position.isBuyPosition()) {
            currentPrice - position.price
        } else {
            position.price - currentPrice
        }
        
        // For a buy at 1.1000 with bid 1.1050, rProfit 1, volume 2 and csize 100000, the result is
        // 0.005 × 1 × 2 × 100000 = 1000.
        return priceDiff * position.rProfit * position.volume * position.csize
    }
    
    // Calculate pip value
    private fun calculatePipValue(symbol: String?, volume: Double, digits: Int): Double {
        // Simplified pip value calculation
        // For most forex pairs (except JPY pairs)
        val pipSize = if (symbol?.endsWith("JPY") == true || symbol?.endsWith("jpy") == true) {
            0.01 // For JPY pairs
        } else {
            0.0001 // For other pairs
        }
        
        // Calculate base pip value
        return volume * pipSize
    }
    
    // Format profit for display
    fun formatProfit(profit: Double, digits: Int = 2): String {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.${digits}f", profit)
    }
    
    // Get profit color based on value
    fun getProfitColor(profit: Double): String {
        return when {
            profit > 0 -> "green"
            profit < 0 -> "red"
            else -> "gray"
        }
    }
    
    // Calculate margin required for a position
    fun calculateMarginRequired(volume: Long, openPrice: Double, leverage: Int = 100): Double {
        // Margin = Position Value / Leverage
        // Position Value = Volume * 100000 * Price
        val positionValue = calculatePositionSize(volume, openPrice)
        // Volume 1 at price 1.2 with leverage 100 gives 120000 / 100 = 1200. A leverage of 0 gives
        // Infinity, since the division is on Double.
        return positionValue / leverage
    }
    
    // Calculate position size (notional value)
    fun calculatePositionSize(volume: Long, openPrice: Double): Double {
        // Standard lot size is 100,000 units
        return volume * 100000 * openPrice
    }
}
