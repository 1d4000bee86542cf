/*
 * Holds app-wide UI flags and settings in one immutable data class whose defaults describe a
 * logged-out, disconnected, idle state with one-click trading locked.
 */
package brarorex.nextgen.states

import brarorex.nextgen.model.Broker

/**
 * Every property is a val, so changes are made with copy, which yields a new state value.
 */
data class GlobalUiState(
    val isLoggedIn: Boolean = false,
    val isConnected: Boolean = false,
    val connectionStatus: String = "disconnected",
    val isLoading: Boolean = false,
    val isChartLoading: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val errorMessage: String? = null,
    val message: String = "",
    val theme: String = "light",
    val language: String = "en",
    val oneClickTradeLocked: Boolean = true,
    val isBackground: Boolean = false,
    val isTradeInProgress: Boolean = false,
    val unreadMailCount: Int = 0,
    val brokers: List<Broker> = emptyList(),
)
