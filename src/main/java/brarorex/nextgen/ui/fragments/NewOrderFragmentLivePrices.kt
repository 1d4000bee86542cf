package brarorex.nextgen.ui.fragments

import brarorex.nextgen.states.GlobalState

internal suspend fun collectLivePrices(fragment: NewOrderFragment) {
    GlobalState.uiTimerTicks.collect {
        // Ticks can arrive after the fragment is detached; those are dropped.
        if (!fragment.isAdded) return@collect
        // Without a newer quote for the symbol the last one is kept.
        fragment.symbol?.let { GlobalState.getQuoteForSymbol(it) }?.let { fragment.quote = it }
        fragment.updatePriceDisplay()
        fragment.updateEquityDisplay()
    }
}
