package brarorex.nextgen.states

import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Mail
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol

/**
 * Complete in-memory state snapshot to be persisted.
 */
data class PersistedStateSnapshot(
    val uiState: GlobalUiState = GlobalUiState(),
    val currentAccount: Account? = null,
    val loginAccount: Account? = null,
    val openPositions: List<Position> = emptyList(),
    val pendingOrders: List<Order> = emptyList(),
    val positions: List<Position> = emptyList(),
    val orders: List<Order> = emptyList(),
    val deals: List<Deal> = emptyList(),
    val symbols: List<Symbol> = emptyList(),
    val quotes: Map<String, Quote> = emptyMap(),
    val mails: List<Mail> = emptyList(),
    val visibleSymbols: Map<String, List<String>> = emptyMap(),
    val savedSymbolOrder: Map<String, List<String>> = emptyMap(),
    val lastTradeAmount: Map<String, Double> = emptyMap(),
    val savedSymbols: Map<String, List<Symbol>> = emptyMap(),
    val savedQuotes: Map<String, Map<String, Quote>> = emptyMap()
)
