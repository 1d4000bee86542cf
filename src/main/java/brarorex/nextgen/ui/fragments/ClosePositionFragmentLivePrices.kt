package brarorex.nextgen.ui.fragments

import brarorex.nextgen.states.GlobalState

internal suspend fun GlobalState.collectLivePrices(fragment: ClosePositionFragment) {
    uiTimerTicks.collect {
        // Ticks can arrive after the fragment is detached; those are dropped.
        if (!fragment.isAdded) return@collect
        // Without a newer quote for the symbol the last one is kept.
        fragment.position?.symbol?.let { getQuoteForSymbol(it) }?.let { fragment.quote = it }
        fragment.updateEquityDisplay()
        fragment.updateMarketBtnDisplay()
        fragment.updateProfitDisplay()
        fragment.updatePositionDetailDisplay()
    }
}
