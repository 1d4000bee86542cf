/*
 * Holds chart screen state that outlives the fragment: saved web view state, the loaded symbol and
 * interval, refresh trackers and display settings.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import androidx.lifecycle.ViewModel

class ChartViewModel : ViewModel() {
    var webViewState: Bundle? = null
    var isWebViewInitialized: Boolean = false

    // SMART RELOAD TRACKERS
    var loadedSymbol: String = ""
    var loadedInterval: Int = 60
    var lastRealtimeRefresh: Long = 0
    var lastHistorySize: Int = 0

    var currentTheme: String = "dark"
    var isTradeControlsVisible: Boolean = false
    var volume: Double = 0.01
    /**
     * A non-empty value marks a pending cache reset for the next revision.
     */
    var prepareUrl: String = ""
    var timezone: Int = 0

    override fun onCleared() {
        super.onCleared()
        webViewState = null
    }
}
