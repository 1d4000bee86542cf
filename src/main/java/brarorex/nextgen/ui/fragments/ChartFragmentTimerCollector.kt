/*
 * On each UI timer tick, this refreshes the volume controls when a quote exists for the chart
 * symbol. It then pushes the newest history bar to the page's realtime callback. The push only
 * happens when history is non-empty, the chart isn't loading, the loaded symbol and interval match
 * the global chart, and the throttle allows it.
 */
package brarorex.nextgen.ui.fragments

import kotlinx.coroutines.flow.FlowCollector
import brarorex.nextgen.states.GlobalState

private class ChartFragmentTimerCollector(
    private val fragment: ChartFragment
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (!fragment.isAdded) return

        if (GlobalState.getQuoteForSymbol(GlobalState.chart.symbol) != null) {
            fragment.requireActivity().runOnUiThread { fragment.updateVolumeControls() }
        }

        if (GlobalState.chart.history.isEmpty()) return

        val state = GlobalState.uiState.value
        if (state?.isChartLoading == true) return

        val viewModel = fragment.viewModel
        // Skips ticks while the web view still shows another symbol or interval, so the bar isn't
        // sent into the wrong series.
        if (viewModel.loadedSymbol != GlobalState.chart.symbol ||
            viewModel.loadedInterval != GlobalState.chart.interval
        ) {
            return
        }

        val serverTime = System.currentTimeMillis() + (viewModel.timezone * 3600)
        // Throttle: with lastRealtimeRefresh at 1000, a value of 1100 is skipped and 1101 passes.
        if (serverTime - viewModel.lastRealtimeRefresh <= 100) return
        viewModel.lastRealtimeRefresh = serverTime

        val last = GlobalState.chart.history.last()
        fragment.requireActivity().runOnUiThread {
            // Bar time has timezone*3600 subtracted and is then multiplied by 1000; timestamp 7200
            // with timezone 1 gives 3600000. Volume is always 0, and nothing happens unless the
            // page defined _onRealtimeCallback.
            val realtimeJs = """
                                        javascript:(function(){
                                            if(window._onRealtimeCallback){
                                                window._onRealtimeCallback({
                                                    time:${((last.timestamp - (fragment.viewModel.timezone * 3600)) * 1000L)},
                                                    open:${last.open},
                                                    high:${last.high},
                                                    low:${last.low},
                                                    close:${last.close},
                                                    volume:0
                                                });
                                            }
                                        })()
                                    """.trimIndent()
            fragment.chartWebView?.evaluateJavascript(realtimeJs, null)
        }
    }
}

internal suspend fun ChartFragment.collectUiTimerTicks() {
    GlobalState.uiTimerTicks.collect(ChartFragmentTimerCollector(this))
}
