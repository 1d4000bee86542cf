/*
 * Handles chart revision emissions by telling the chart web view to reset its cache when a
 * prepared URL is pending or the history length changed. It then records that length in the view
 * model.
 */
package brarorex.nextgen.ui.fragments

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState

private class ChartFragmentRevisionCollector(
    private val fragment: ChartFragment
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (!fragment.isAdded) return

        val count = GlobalState.chart.history.size
        // With zero or one history entries nothing runs, and lastHistorySize keeps its old value.
        if (count <= 1) return

        fragment.requireActivity().runOnUiThread {
            Log.d("ChartFragment", "Applying data")
            val viewModel = fragment.viewModel

            // A pending prepareUrl is consumed here and forces a reset whatever the history size
            // is.
            if (viewModel.prepareUrl.isNotEmpty()) {
                viewModel.prepareUrl = ""
                fragment.chartWebView?.evaluateJavascript("javascript:resetCacheNeeded();", null)
            } else if (count != viewModel.lastHistorySize) {
                Log.d("ChartFragment", "resetCacheNeeded()")
                fragment.chartWebView?.evaluateJavascript("javascript:resetCacheNeeded();", null)
            }
        }
        fragment.viewModel.lastHistorySize = count
    }
}

internal suspend fun ChartFragment.collectChartRevisions() {
    GlobalState.revisionOf(DataDomain.CHART).collect(ChartFragmentRevisionCollector(this))
}
