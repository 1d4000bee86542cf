/*
 * On each UI timer tick while added, refreshes account info, the detail card and every visible
 * row.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.states.GlobalState

internal suspend fun TradeFragment.watchUiTimerTicks() {
    GlobalState.uiTimerTicks.collect {
        if (!isAdded) {
            return@collect
        }
        updateAccountInfo()
        refreshPositionDetailCard()

        val count = positionAdapter.itemCount
        if (count > 0) {
            // The payload arrives in onBindViewHolder's payload list, so the adapter can tell live
            // ticks from full rebinds.
            positionAdapter.notifyItemRangeChanged(0, count, "live_update")
        }
    }
}
