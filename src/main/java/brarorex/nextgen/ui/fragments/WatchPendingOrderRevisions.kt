/*
 * Reloads pending orders whenever the pending-orders revision flow emits, with no isAdded check.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState

internal suspend fun TradeFragment.watchPendingOrderRevisions() {
    GlobalState.revisionOf(DataDomain.PENDING_ORDERS).collect {
        reloadPendingOrders()
    }
}
