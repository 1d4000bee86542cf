/*
 * On each account revision, refreshes the drawer header and toolbar equity, and skips emissions
 * once the activity is destroyed.
 */
package brarorex.nextgen

import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState

internal suspend fun MainActivity.collectAccountRevision() {
    GlobalState.revisionOf(DataDomain.ACCOUNT)
        .collect {
            if (isDestroyed) return@collect

            updateDrawerHeader()
            refreshToolbarEquity()
        }
}
