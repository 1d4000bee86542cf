/*
 * Refreshes account info each time the account revision flow emits, but only while the fragment is
 * added.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState

internal suspend fun TradeFragment.watchAccountRevisions() {
    GlobalState.revisionOf(DataDomain.ACCOUNT).collect {
        if (isAdded) {
            updateAccountInfo()
        }
    }
}
