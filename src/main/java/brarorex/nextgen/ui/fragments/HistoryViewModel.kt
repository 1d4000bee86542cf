/*
 * Holds the history screen's selected tab, date range and sort order across configuration changes,
 * defaulting to descending by time.
 */
package brarorex.nextgen.ui.fragments

import androidx.lifecycle.ViewModel
import java.util.Calendar
import brarorex.nextgen.util.DateFormatter

class HistoryViewModel : ViewModel() {
    var currentTab: Int = 0
    /**
     * Start of today in the server time zone, in epoch seconds.
     */
    var fromDate: Long = Calendar.getInstance(DateFormatter.getServerTimeZone()).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis / 1000
    var toDate: Long = -1L
    var currentSortKey: String = "time"
    var isSortAsc: Boolean = false
}
