/*
 * Collects history revisions from GlobalState, refreshing the list and hiding the loading bar each
 * time.
 */
package brarorex.nextgen.ui.fragments

import android.view.View
import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState

internal suspend fun HistoryFragment.collectHistoryRevision() {
    GlobalState.run {
        revisionOf(DataDomain.HISTORY).collect {
            // Ignores emissions while the fragment is detached.
            if (!isAdded) return@collect
            updateHistoryList()
            loadingBar.visibility = View.GONE
        }
    }
}
