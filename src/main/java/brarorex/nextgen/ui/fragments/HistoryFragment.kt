/*
 * Shows the account's history in three tabs (closed positions, orders and deals), all read from
 * the shared GlobalState maps, narrowed to a period and ordered by a sort key. It can also export
 * an HTML statement. The tab, the period bounds and the sort settings live in an activity-scoped
 * HistoryViewModel. Each path that changes them (tab click, sort dialog, period dialog, onResume)
 * writes there first and then calls updateHistoryList, which filters, sorts, fills the list
 * adapter and recomputes the summary row. Period changes may also ask WebSocketManager for older
 * history and show the loading bar, which otherwise follows GlobalState.uiState.
 */
package brarorex.nextgen.ui.fragments

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.launch
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.HistoryDealAdapter
import brarorex.nextgen.ui.adapter.HistoryOrderAdapter
import brarorex.nextgen.ui.adapter.HistoryPositionAdapter
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

/**
 * Registers as MainActivity.ToolbarButtonListener: getToolbarButtons hands out the three buttons
 * and onToolbarButtonClick receives their ids back. Every view field is lateinit and is usable
 * only after onViewCreated has run initializeViews, so no helper that touches views may run before
 * that.
 */
class HistoryFragment : Fragment(), MainActivity.ToolbarButtonListener {

    companion object {
        /**
         * Toolbar button ids given to MainActivity in getToolbarButtons. onToolbarButtonClick
         * matches on the same constants, so the three values must stay distinct from each other.
         */
        const val BUTTON_DOWNLOAD = 5
        const val BUTTON_SORT = 6
        const val BUTTON_FILTER = 7
        /**
         * Tab ids stored in viewModel.currentTab. They are the branch keys in the item click
         * listener, showSortMenu, handleSort, updateTabButtonStyles and updateHistoryList, so
         * adding a tab means adding a branch in each of those.
         */
        const val TAB_TRADES = 0
        const val TAB_FILLS = 1
        const val TAB_DEALS = 2
    }

    // UI Views
    private lateinit var listView: ListView
    /**
     * Shown in place of listView whenever the filtered and sorted list for the current tab is
     * empty.
     */
    private lateinit var emptyStateContainer: LinearLayout
    /**
     * Money totals (profit, deposit, withdrawal, swap, commission, balance) for the trades and
     * deals tabs. fillsSummaryContainer holds the order counts for the fills tab, and each display
     * method makes exactly one of the two visible.
     */
    private lateinit var summaryContainer: LinearLayout
    private lateinit var fillsSummaryContainer: LinearLayout
    /**
     * Visibility is written from three places: the uiState observer in subscribeToState, the
     * snapshot at the end of onResume, and requestHistoryFromServer when it sends a request.
     */
    internal lateinit var loadingBar: ProgressBar

    // Summary TextViews
    private lateinit var textProfit: TextView
    private lateinit var textDeposit: TextView
    private lateinit var textWithdrawal: TextView
    private lateinit var textSwap: TextView
    private lateinit var textCommission: TextView
    private lateinit var textBalance: TextView
    private lateinit var textFilled: TextView
    private lateinit var textCanceled: TextView
    private lateinit var textTotalFills: TextView

    // Tab buttons
    private lateinit var tabTrades: Button
    private lateinit var tabFills: Button
    private lateinit var tabDeals: Button

    // Adapter
    private var adapter: BaseAdapter? = null

    // ViewModel
    private lateinit var viewModel: HistoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the ViewModel to requireActivity() gives one HistoryViewModel per activity. Tab,
        // period and sort therefore outlive this fragment's view being destroyed and rebuilt, and
        // onViewCreated can restore the last tab from it.
        viewModel = ViewModelProvider(requireActivity()).get(HistoryViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views must be bound before the tab listeners, the observers and showTab touch the
        // lateinit fields. showTab then draws the list for whatever tab the ViewModel remembers.
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        initializeViews(view)

        // Setup tab buttons
        setupTabButtons()

        // Subscribe to global state for loading visibility and list refresh
        subscribeToState()

        // Show the current tab
        showTab(viewModel.currentTab)
    }

    /**
     * Redraws the current tab and records this destination. If the account has a login, it then
     * asks the server for history and resets the period to today and the sort to newest close time
     * first. The list drawn at the top uses the period and sort from before that reset.
     */
    override fun onResume() {
        super.onResume()

        // Show the selected tab
        showTab(viewModel.currentTab)

        PreferencesManager.getInstance().setLastFragment(R.id.historyFragment)

        val serverTimeZone = DateFormatter.getServerTimeZone()

        // With no closed positions cached, the period is reset to today before the request below
        // reads fromDate. In that case the request starts at today's midnight in server time.
        if (GlobalState.positions.isEmpty()) {
            // Truncates "now" to midnight in the server time zone. For example, 14:37:12.500
            // server time becomes 00:00:00.000 on the same date. Dividing by 1000 stores epoch
            // seconds, the unit every period comparison in this class uses.
            val calendar = Calendar.getInstance(serverTimeZone).apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            viewModel.fromDate = calendar.timeInMillis / 1000
            viewModel.toDate = -1
        }

        val currentAccount = GlobalState.currentAccount
        if (currentAccount != null) {
            val accountNumber = currentAccount.login
            if (accountNumber != null) {
                // The request starts at the history end time GlobalState already holds. When that
                // is -1, meaning nothing is held yet, it starts at the current viewModel.fromDate
                // instead. The end argument is always -1 here.
                var historyToRequest = GlobalState.getHistoryEndTime()
                if (GlobalState.getHistoryEndTime() == -1L) {
                    historyToRequest = viewModel.fromDate
                }

                // The request is skipped while disconnected, but the filter and sort reset below
                // still happen.
                if (GlobalState.connected) {
                    WebSocketManager.getInstance().requestTradeHistory(
                        accountNumber, historyToRequest, -1
                    )
                }

                val calendar = Calendar.getInstance(serverTimeZone).apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                // Applied on every resume that has a login, so a period or sort picked on an
                // earlier visit does not survive. The key "time" means timeClose in
                // sortedPositions and time in sortedOrders and sortedDeals, and isSortAsc false
                // makes it newest first.
                viewModel.fromDate = calendar.timeInMillis / 1000
                viewModel.toDate = -1
                viewModel.currentSortKey = "time"
                viewModel.isSortAsc = false

                // Show the loading bar while history is loading
                val isLoadingNow = GlobalState.uiState.value?.isHistoryLoading == true
                // A one-off snapshot taken on resume; a null uiState value counts as not loading.
                // Later changes arrive through the observer set up in subscribeToState.
                loadingBar.visibility = if (isLoadingNow) View.VISIBLE else View.GONE
            }
        }
    }

    private fun initializeViews(view: View) {
        listView = view.findViewById(R.id.history_listview)
        emptyStateContainer = view.findViewById(R.id.empty_state_container)
        summaryContainer = view.findViewById(R.id.summary_container)
        fillsSummaryContainer = view.findViewById(R.id.fills_summary_container)
        loadingBar = view.findViewById(R.id.loading_bar)

        // Summary TextViews
        textProfit = view.findViewById(R.id.text_profit)
        textDeposit = view.findViewById(R.id.text_deposit)
        textWithdrawal = view.findViewById(R.id.text_withdrawal)
        textSwap = view.findViewById(R.id.text_swap)
        textCommission = view.findViewById(R.id.text_commission)
        textBalance = view.findViewById(R.id.text_balance)
        textFilled = view.findViewById(R.id.text_filled)
        textCanceled = view.findViewById(R.id.text_canceled)
        textTotalFills = view.findViewById(R.id.text_total_fills)

        // Tab buttons
        tabTrades = view.findViewById(R.id.tab_trades)
        tabFills = view.findViewById(R.id.tab_fills)
        tabDeals = view.findViewById(R.id.tab_deals)

        // Set click listener for list items
        listView.setOnItemClickListener { _, itemView, _, _ ->
            when (viewModel.currentTab) {
                // Tapping a row flips a details section between VISIBLE and GONE. Its id depends
                // on the current tab, and the safe call ignores rows that have no such view.
                TAB_TRADES -> itemView.findViewById<View?>(R.id.position_details)?.let { details ->
                    details.visibility = when (details.visibility) {
                        View.VISIBLE -> View.GONE
                        else -> View.VISIBLE
                    }
                }
                TAB_FILLS -> itemView.findViewById<View?>(R.id.order_details)?.let { details ->
                    details.visibility = when (details.visibility) {
                        View.VISIBLE -> View.GONE
                        else -> View.VISIBLE
                    }
                }
                TAB_DEALS -> itemView.findViewById<View?>(R.id.deal_details)?.let { details ->
                    details.visibility = when (details.visibility) {
                        View.VISIBLE -> View.GONE
                        else -> View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Each button pairs a companion id with an icon and a label. The ids are what MainActivity
     * passes back to onToolbarButtonClick.
     */
    override fun getToolbarButtons(): List<MainActivity.ToolbarButton> {
        return listOf(
            MainActivity.ToolbarButton(
                BUTTON_DOWNLOAD, R.drawable.ic_download, getString(R.string.toolbar_download)
            ),
            MainActivity.ToolbarButton(
                BUTTON_SORT, R.drawable.ic_sort, getString(R.string.toolbar_sort)
            ),
            MainActivity.ToolbarButton(
                BUTTON_FILTER, R.drawable.ic_period_filter, getString(R.string.toolbar_filter)
            )
        )
    }

    /**
     * Any id not listed here is ignored, so buttons from other listeners cannot trigger these
     * actions.
     */
    override fun onToolbarButtonClick(buttonId: Int) {
        when (buttonId) {
            BUTTON_DOWNLOAD -> downloadStatement()
            BUTTON_SORT -> showSortMenu()
            BUTTON_FILTER -> showPeriodFilter()
        }
    }

    // ====================================================================
    // DOWNLOAD FUNCTIONALITY
    // ====================================================================

    private fun downloadStatement() {
        // Flow: require an account, build the HTML, save it, then show the saved path and open it
        // in a viewer. Any exception thrown while building it, such as requireContext on a
        // detached fragment, is shown as a toast with its message, or "Unknown" when the message
        // is null.
        try {
            val currentAccount = GlobalState.currentAccount
            if (currentAccount == null) {
                Toast.makeText(requireContext(), getString(R.string.no_account_selected), Toast.LENGTH_SHORT).show()
                return
            }

            val htmlContent = generateStatementHTML(currentAccount)
            // A null login becomes the text "null" inside the file name, because Kotlin's toString
            // on a nullable value does that.
            val savedFile = saveStatementHtml(htmlContent, currentAccount.login.toString())

            // A null file means saving failed and was already logged; the user is told so.
            if (savedFile != null) {
                Toast.makeText(requireContext(), getString(R.string.statement_saved, savedFile.absolutePath), Toast.LENGTH_LONG).show()
                // Called only after the file exists on disk. openFile catches and prints its own
                // failures, so the success toast has already shown.
                openFile(savedFile)
            } else {
                // Reached when saveStatementHtml returned null. The exception detail is only in
                // the printed stack trace, so the user sees a generic reason.
                Toast.makeText(requireContext(), getString(R.string.error_downloading_statement, "Unknown"), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(
                requireContext(), getString(R.string.error_downloading_statement, e.message ?: "Unknown"), Toast.LENGTH_LONG
            ).show()
        }
    }

    // Escapes text for safe embedding in the HTML report
    private fun escapeHtml(value: Any?): String = TextUtils.htmlEncode(value.toString())

    /**
     * Builds the whole statement as one string: a header, a summary table, closed positions in the
     * selected period, then all open positions. It reuses the on-screen period filter and sort
     * settings, so the closed-position rows match the trades tab's order.
     */
    private fun generateStatementHTML(account: Account): String {
        val issuingDate: String = DateFormatter.formatNowWithPattern("yyyy-MM-dd HH:mm:ss")
        val brokerName = account.broker?.name ?: "Unknown"
        val accountNumber = account.login
        // The client name falls back in order: a non-empty clientName, then name, then the login
        // number.
        val displayClientName = account.clientName?.takeIf { it.isNotEmpty() }
            ?: account.name ?: accountNumber

        // Both lists go through the same filter-then-sort path as the screen: deals by their time
        // and positions by their close time, each against viewModel.fromDate and toDate.
        val relevantDeals = filterDealsByPeriod(GlobalState.deals.values.toList())
            .let { sortedDeals(it) }
        val relevantPositions = filterPositionsByPeriod(GlobalState.positions.values.toList())
            .let { sortedPositions(it) }

        var totalProfit = 0.0
        var totalSwap = 0.0
        var totalCommission = 0.0

        // Totals from closed positions
        relevantPositions.forEach { position ->
            totalProfit += position.profit
            totalSwap += position.swap
            totalCommission += position.commission
        }

        var deposit = 0.0
        var withdrawal = 0.0

        // Only deals whose type equals 2 count here. A non-negative profit adds to deposit and a
        // negative one to withdrawal, which therefore holds a negative sum. For example, +500,
        // -200 and +100 give deposit 600 and withdrawal -200, which is printed later as 200.00.
        relevantDeals.forEach { deal ->
            if (deal.type == 2) {
                if (deal.profit >= 0) {
                    deposit += deal.profit
                } else {
                    withdrawal += deal.profit
                }
            }
        }

        val balance = account.balance
        var totalFloatingProfit = 0.0
        var totalSwapOpenPositions = 0.0

        GlobalState.openPositions.values.forEach { position ->
            totalFloatingProfit += position.currentProfit
            totalSwapOpenPositions += position.swap
        }

        // Equity adds floating profit and swap from the currently open positions to balance and
        // credit. For example, balance 1000, credit 0, floating 25.5 and swap -1.5 give 1024.00.
        val equity = balance + account.credit + totalFloatingProfit + totalSwapOpenPositions
        val accountCurrency = account.currency?.trim().orEmpty()
        // The currency label is added only when the trimmed currency text is non-empty, and it is
        // escaped like the other free-text fields.
        val currencyDisplay = if (accountCurrency.isNotEmpty()) {
            "<div class=\"account-currency\">${escapeHtml(accountCurrency)}</div>"
        } else {
            ""
        }

        // Formatted values (2 decimal places)
        val balanceStr = String.format("%.2f", balance)
        // String.format without a Locale uses the device default, so the decimal separator follows
        // the phone's settings, for example "1234,50" under a German locale.
        val depositStr = String.format("%.2f", deposit)
        val withdrawalStr = String.format("%.2f", Math.abs(withdrawal))
        val equityStr = String.format("%.2f", equity)
        // Net profit is split into two cells. A total of -12.3 prints Profit 0.00 and Loss -12.30,
        // both styled negative. A total of 40 prints Profit 40.00 and Loss 0.00, both styled
        // positive.
        val profitValue  = if (totalProfit >= 0.0) totalProfit else 0.0
        val lossValue = if (totalProfit < 0.0) totalProfit else 0.0
        val profitStr  = String.format("%.2f", profitValue)
        val lossStr   = String.format("%.2f", lossValue)

        // trimIndent strips the common leading indentation. Free-text values (client name, broker,
        // currency) pass through escapeHtml, while formatted numbers, the date and the account
        // number are inserted as they are.
        var html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    h1 { color: #333; text-align: center; margin: 0; }
                    .report-header { position: relative; text-align: center; margin: 20px 0; }
                    .account-currency { position: absolute; right: 0; top: 50%; transform: translateY(-50%);
                        font-weight: bold; font-size: 16px; color: #333; }
                    table { border-collapse: collapse; width: 100%; margin: 20px 0; }
                    th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }
                    th { background-color: #f2f2f2; font-weight: bold; }
                    .summary { margin: 20px 0; }
                    .summary-item { display: inline-block; margin-right: 30px; }
                    .positive { color: green; }
                    .negative { color: red; }
                </style>
            </head>
            <body>
                <div class="report-header">
                    <h1>Trade History Report</h1>
                    $currencyDisplay
                </div>
                <div class="summary">
                    <p><strong>Client Name:</strong> ${escapeHtml(displayClientName)}</p>
                    <p><strong>Account Number:</strong> $accountNumber</p>
                    <p><strong>Broker:</strong> ${escapeHtml(brokerName)}</p>
                    <p><strong>Issuing Date:</strong> $issuingDate</p>
                </div>
                
                <h2>Summary</h2>
                <table>
                    <tr>
                        <th>Balance</th>
                        <th>Deposit</th>
                        <th>Withdraw</th>
                        <th>Equity</th>
                        <th>Profit</th>
                        <th>Loss</th>
                    </tr>
                    <tr>
                        <td>$balanceStr</td>
                        <td>$depositStr</td>
                        <td>$withdrawalStr</td>
                        <td>$equityStr</td>
                        <td class="${if (totalProfit >= 0) "positive" else "negative"}">$profitStr</td>
                        <td class="${if (totalProfit < 0) "negative" else "positive"}">$lossStr</td>
                    </tr>
                </table>
        """.trimIndent()

        // Add Positions section if we have closed positions for this period
        if (GlobalState.positions.isNotEmpty()) {
            // This section appears whenever any closed position is cached, even if none fall in
            // the period, in which case the table holds only its header row. isClosed picks the
            // layout with close time and close price columns.
            html += "<h2>Closed Positions</h2>"
            // Pass true to indicate these are closed positions
            html += generatePositionsTable(relevantPositions, isClosed = true)
        }

        // Add Open Positions section if we have current open positions
        if (GlobalState.openPositions.isNotEmpty()) {
            // Open positions are taken straight from openPositions with no period filter or sort,
            // so their order is the map's iteration order.
            html += "<h2>Open Positions</h2>"
            // No period filter for open positions
            html += generatePositionsTable(
                GlobalState.openPositions.values.toList(),
                isClosed = false
            )
        }

        // The closing tags go last, after every table has been appended.
        html += "</body></html>"
        return html
    }

    /**
     * The closed layout has 13 columns and the open layout 11; the extra two are close time and
     * close price. The header strings here and the two row templates below must stay in step
     * column for column.
     */
    private fun generatePositionsTable(positions: List<Position>, isClosed: Boolean = false): String {
        // Different headers for closed vs open positions
        var html = if (isClosed) {
            """
    <table>
        <tr>
            <th>Open Time</th>
            <th>Position</th>
            <th>Symbol</th>
            <th>Type</th>
            <th>Volume</th>
            <th>Open Price</th>
            <th>S/L</th>
            <th>T/P</th>
            <th>Close Time</th>
            <th>Close Price</th>
            <th>Commission</th>
            <th>Swap</th>
            <th>Profit</th>
        </tr>
            """.trimIndent()
        } else {
            """
    <table>
        <tr>
            <th>Open Time</th>
            <th>Position</th>
            <th>Symbol</th>
            <th>Type</th>
            <th>Volume</th>
            <th>Open Price</th>
            <th>S/L</th>
            <th>T/P</th>
            <th>Commission</th>
            <th>Swap</th>
            <th>Profit</th>
        </tr>
            """.trimIndent()
        }

        // Each position adds one row. profitClass colours the last cell from position.profit,
        // using the same positive and negative CSS classes as the summary table.
        positions.forEach { position ->
            val profitClass = if (position.profit >= 0) "positive" else "negative"

            // Format open time
            val openTime = try {
                // A time that cannot be formatted prints "N/A" for that cell instead of aborting
                // the whole report.
                DateFormatter.formatDateWithPatternFromEpoch(position.time, "yyyy.MM.dd HH:mm:ss")
            } catch (e: Exception) {
                "N/A"
            }

            // Price field depends on position state
            val digits = position.digits
            // Prices use the position's own digits count to build a pattern such as "%.5f". With
            // digits 5, 1.083214 prints as 1.08321. Closed rows show openPrice and open rows show
            // price.
            val openPrice = if (isClosed) {
                // Closed positions use openPrice field (entry price)
                String.format("%.${digits}f", position.openPrice)
            } else {
                // Open positions use the price field
                String.format("%.${digits}f", position.price)
            }

            // Format S/L and T/P
            val sl = if (position.sl > 0) {
                String.format("%.${digits}f", position.sl)
            } else {
                "-"
            }

            // As with S/L above, a zero or negative target prints as a dash rather than as a zero
            // price with many decimals.
            val tp = if (position.tp > 0) {
                String.format("%.${digits}f", position.tp)
            } else {
                "-"
            }

            // Format commission and swap
            val commission = String.format("%.2f", position.commission)
            val swap = String.format("%.2f", position.swap)

            // Handle close time for closed positions
            if (isClosed) {
                // A close time of zero or less prints "-", and a formatting error prints "N/A",
                // the same as the open time.
                val closeTime = if (position.timeClose > 0) {
                    try {
                        DateFormatter.formatDateWithPatternFromEpoch(position.timeClose, "yyyy.MM.dd HH:mm:ss")
                    } catch (e: Exception) {
                        "N/A"
                    }
                } else {
                    "-"
                }

                // A close price of zero or less prints "-"; otherwise it uses the same
                // digits-based pattern as the open price.
                val closePrice = if (position.closePrice > 0) {
                    String.format("%.${digits}f", position.closePrice)
                } else {
                    "-"
                }

                val profit = String.format("%.2f", position.profit)

                // Symbol and type are escaped; the ticket, times and formatted numbers are
                // inserted as they are. Cell order must match the 13-column closed header.
                html += """
                    <tr>
                        <td>$openTime</td>
                        <td>${position.ticket}</td>
                        <td>${escapeHtml(position.symbol)}</td>
                        <td>${escapeHtml(position.type)}</td>
                        <td>${String.format("%.2f", position.volume)}</td>
                        <td>$openPrice</td>
                        <td>$sl</td>
                        <td>$tp</td>
                        <td>$closeTime</td>
                        <td>$closePrice</td>
                        <td>$commission</td>
                        <td>$swap</td>
                        <td class="$profitClass">$profit</td>
                    </tr>
                """.trimIndent()
            } else {
                // Open position row (no close time fields)
                val profit = String.format("%.2f", position.profit)

                // Same cells as the closed row minus close time and close price, matching the
                // 11-column open header.
                html += """
                    <tr>
                        <td>$openTime</td>
                        <td>${position.ticket}</td>
                        <td>${escapeHtml(position.symbol)}</td>
                        <td>${escapeHtml(position.type)}</td>
                        <td>${String.format("%.2f", position.volume)}</td>
                        <td>$openPrice</td>
                        <td>$sl</td>
                        <td>$tp</td>
                        <td>$commission</td>
                        <td>$swap</td>
                        <td class="$profitClass">$profit</td>
                    </tr>
                """.trimIndent()
            }
        }

        // Each call closes its own table, so the caller can append several tables one after
        // another.
        html += "</table>"
        return html
    }

    private fun generateOrdersTable(orders: List<Order>): String {
        var html = """
            <table>
                <tr>
                    <th>Symbol</th>
                    <th>Type</th>
                    <th>Volume</th>
                    <th>Price</th>
                    <th>State</th>
                </tr>
        """.trimIndent()

        orders.forEach { order ->
            // Format volume and price (2 decimal places for volume, 4 for price)
            val volume = String.format("%.2f", order.volume)
            val price = String.format("%.4f", order.price)

            html += """
                <tr>
                    <td>${order.symbol}</td>
                    <td>${order.type}</td>
                    <td>$volume</td>
                    <td>$price</td>
                    <td>${order.state}</td>
                </tr>
            """.trimIndent()
        }

        html += "</table>"
        return html
    }

    private fun generateDealsTable(deals: List<Deal>): String {
        var html = """
            <table>
                <tr>
                    <th>Symbol</th>
                    <th>Type</th>
                    <th>Volume</th>
                    <th>Price</th>
                    <th>Profit</th>
                </tr>
        """.trimIndent()

        deals.forEach { deal ->
            val profitClass = if (deal.profit >= 0) "positive" else "negative"

            // Format volume (2 decimals), price (4 decimals), and profit (2 decimals)
            val volume = String.format("%.2f", deal.volume)
            val price = String.format("%.4f", deal.price)
            val profit = String.format("%.2f", deal.profit)

            html += """
                <tr>
                    <td>${deal.symbol}</td>
                    <td>${deal.type}</td>
                    <td>$volume</td>
                    <td>$price</td>
                    <td class="$profitClass">$profit</td>
                </tr>
            """.trimIndent()
        }

        html += "</table>"
        return html
    }

    /**
     * Writes the report into the app's external documents directory. On any failure it prints the
     * stack trace and returns null, for which the caller shows the error toast.
     */
    private fun saveStatementHtml(html: String, accountLogin: String): File? {
        return try {
            // The timestamp has one-second resolution. Two exports for the same login within one
            // second produce the same name, and FileOutputStream then truncates and overwrites the
            // earlier file.
            val timestamp = DateFormatter.formatNowWithPattern("yyyy_MM_dd_HH_mm_ss")

            // For example, login 12345 gives a name of the form
            // ExampleTrader_12345_<timestamp>.html.
            val fileName = "ExampleTrader_${accountLogin}_${timestamp}.html"

            // App-specific documents directory
            val file = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName)
            // Creates the documents directory if it is missing. The boolean result is ignored; if
            // the directory still cannot be used, the FileOutputStream below throws and the catch
            // returns null.
            file.parentFile?.mkdirs()

            // use closes the stream even when the write throws. The bytes are UTF-8, matching the
            // charset meta tag in the generated head.
            FileOutputStream(file).use { outputStream ->
                outputStream.write(html.toByteArray(Charsets.UTF_8))
                outputStream.flush()
            }

            file

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun shareFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/html"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Trade History Report")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(shareIntent, "Share Report"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The authority must match a FileProvider declared for this package, and that provider's paths
     * must cover the external documents directory; otherwise getUriForFile throws
     * IllegalArgumentException. This method catches that, prints it, and shows nothing to the
     * user.
     */
    private fun openFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/html")
                // Grants the receiving app read access to the content URI. Without this grant, a
                // viewer outside this app cannot open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // The chooser lets the user pick any installed app that handles text/html for this
            // URI.
            startActivity(Intent.createChooser(intent, "Open Report"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ====================================================================
    // SORT FUNCTIONALITY
    // ====================================================================

    private fun showSortMenu() {
        // The option order for each tab must match the sortIndex cases in handleSort exactly:
        // seven entries for trades, six each for fills and deals.
        val sortOptions = when (viewModel.currentTab) {
            TAB_TRADES -> arrayOf(
                getString(R.string.symbol_option),
                getString(R.string.ticket_option),
                getString(R.string.type_option),
                getString(R.string.volume_option),
                getString(R.string.open_time_option),
                getString(R.string.close_time_option),
                getString(R.string.profit_option)
            )
            TAB_FILLS -> arrayOf(
                getString(R.string.symbol_option),
                getString(R.string.order_option),
                getString(R.string.type_option),
                getString(R.string.volume_option),
                getString(R.string.open_time_option),
                getString(R.string.state_option)
            )
            TAB_DEALS -> arrayOf(
                getString(R.string.symbol_option),
                getString(R.string.deal_option),
                getString(R.string.type_option),
                getString(R.string.volume_option),
                getString(R.string.open_time_option),
                getString(R.string.profit_option)
            )
            else -> emptyArray()
        }

        // A plain item list with no OK or Cancel button. Picking an item passes its index to
        // handleSort and closes the dialog.
        val dialog = AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
            .setTitle(getString(R.string.sort_by_title))
            .setItems(sortOptions) { _, sortIndex ->
                handleSort(sortIndex)
            }
            .create()

        // Styling runs in the show listener because the dialog's title, buttons and content views
        // exist only once it is shown. The null-safe calls skip the buttons this dialog does not
        // have.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            dialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        }
        // No dismiss handling is needed; closing without a pick leaves the sort settings
        // unchanged.
        dialog.show()
    }

    private fun handleSort(sortIndex: Int) {
        // The same index maps to different keys per tab. Index 4 is "openTime" on trades but
        // "time" on fills and deals, and index 5 is "time" (close time) on trades. Labels are used
        // only for the confirmation toast.
        val (sortKey, label) = when (viewModel.currentTab) {
            TAB_TRADES -> when (sortIndex) {
                0 -> "symbol" to getString(R.string.symbol_option)
                1 -> "ticket" to getString(R.string.ticket_option)
                2 -> "type" to getString(R.string.type_option)
                3 -> "volume" to getString(R.string.volume_option)
                4 -> "openTime" to getString(R.string.open_time_option)
                5 -> "time" to getString(R.string.close_time_option)
                6 -> "profit" to getString(R.string.profit_option)
                else -> "" to ""
            }
            TAB_FILLS -> when (sortIndex) {
                0 -> "symbol" to getString(R.string.symbol_option)
                1 -> "ticket" to getString(R.string.order_option)
                2 -> "type" to getString(R.string.type_option)
                3 -> "volume" to getString(R.string.volume_option)
                4 -> "time" to getString(R.string.open_time_option)
                5 -> "state" to getString(R.string.state_option)
                else -> "" to ""
            }
            TAB_DEALS -> when (sortIndex) {
                0 -> "symbol" to getString(R.string.symbol_option)
                1 -> "ticket" to getString(R.string.deal_option)
                2 -> "type" to getString(R.string.type_option)
                3 -> "volume" to getString(R.string.volume_option)
                4 -> "time" to getString(R.string.open_time_option)
                5 -> "profit" to getString(R.string.profit_option)
                else -> "" to ""
            }
            else -> "" to ""
        }

        // An index outside a tab's list, or an unknown tab, yields an empty key and leaves the
        // sort unchanged.
        if (sortKey.isEmpty()) return

        // Picking the active key again flips the direction, so "time" ascending becomes
        // descending. A new key always starts ascending.
        if (viewModel.currentSortKey == sortKey) {
            viewModel.isSortAsc = !viewModel.isSortAsc
        } else {
            viewModel.currentSortKey = sortKey
            viewModel.isSortAsc = true
        }

        Toast.makeText(requireContext(), getString(R.string.sorted_by, label), Toast.LENGTH_SHORT).show()
        // Redraws only the current tab; other tabs pick up the new key when shown, because the key
        // lives in the ViewModel.
        updateHistoryList()
    }

    /**
     * The sort key is shared by all tabs. A key with no branch here, such as "state" left from the
     * fills tab, returns the list in filtered map order. reversed() inverts the whole comparator
     * for descending order, and sortedWith keeps equal elements in their input order.
     */
    private fun sortedPositions(list: List<Position>): List<Position> {
        val comparator = when (viewModel.currentSortKey) {
            "symbol" -> compareBy<Position> { it.symbol }
            "type" -> compareBy { it.type }
            "volume" -> compareBy { it.volume }
            "openTime" -> compareBy { it.time }
            "time" -> compareBy { it.timeClose }
            "profit" -> compareBy { it.profit }
            "ticket" -> compareBy { it.ticket }
            else -> return list
        }
        return list.sortedWith(if (viewModel.isSortAsc) comparator else comparator.reversed())
    }

    /**
     * Keys "openTime" and "profit" have no branch for orders, so after switching from trades with
     * either key active, orders stay unsorted.
     */
    private fun sortedOrders(list: List<Order>): List<Order> {
        val comparator = when (viewModel.currentSortKey) {
            "symbol" -> compareBy<Order> { it.symbol }
            "type" -> compareBy { it.type }
            "volume" -> compareBy { it.volume }
            "time" -> compareBy { it.time }
            "state" -> compareBy { it.state }
            "ticket" -> compareBy { it.ticket }
            else -> return list
        }
        return list.sortedWith(if (viewModel.isSortAsc) comparator else comparator.reversed())
    }

    /**
     * Keys "openTime" and "state" have no branch for deals, so the deals list stays in filtered
     * map order when either is active.
     */
    private fun sortedDeals(list: List<Deal>): List<Deal> {
        val comparator = when (viewModel.currentSortKey) {
            "symbol" -> compareBy<Deal> { it.symbol }
            "type" -> compareBy { it.type }
            "volume" -> compareBy { it.volume }
            "time" -> compareBy { it.time }
            "profit" -> compareBy { it.profit }
            "ticket" -> compareBy { it.ticket }
            else -> return list
        }
        return list.sortedWith(if (viewModel.isSortAsc) comparator else comparator.reversed())
    }

    // ====================================================================
    // PERIOD FILTER FUNCTIONALITY
    // ====================================================================

    private fun showPeriodFilter() {
        // The option order must match the indices 0 to 5 in handlePeriodSelection; the last one
        // opens the custom date pickers.
        val options = arrayOf(
            getString(R.string.today_option),
            getString(R.string.yesterday_option),
            getString(R.string.last_7_days_option),
            getString(R.string.last_30_days_option),
            getString(R.string.last_90_days_option),
            getString(R.string.custom_range_option)
        )

        val dialog = AlertDialog.Builder(requireContext(), R.style.AppAlertDialog)
            .setTitle(getString(R.string.filter_by_period_title))
            .setItems(options) { _, which ->
                handlePeriodSelection(which)
            }
            .create()

        // The same dialog styling as in showSortMenu, applied once the dialog's views exist.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            dialog.window?.decorView?.findViewById<View>(android.R.id.content)?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        }
        dialog.show()
    }

    /**
     * All bounds are computed in the server time zone and stored as epoch seconds, and a toDate of
     * -1 means open-ended, as isInRange reads it. Each preset branch sets both bounds before the
     * shared request and redraw at the end.
     */
    private fun handlePeriodSelection(which: Int) {
        val serverTimeZone = DateFormatter.getServerTimeZone()
        val calendar = Calendar.getInstance(serverTimeZone)

        when (which) {
            0 -> {
                // Each branch works on its own clone, so later adds and sets never disturb the
                // base calendar or another branch's copy.
                var todayStart = calendar.clone() as Calendar
                todayStart.timeZone = serverTimeZone
                todayStart = startOfDay(serverTimeZone, todayStart)
                viewModel.fromDate = todayStart.timeInMillis / 1000
                viewModel.toDate = -1
            }
            // Yesterday is closed at both ends. If today is the 10th in server time, the range
            // runs from the 9th at 00:00:00.000 to the 9th at 23:59:59.999.
            1 -> {
                var yesterdayStart = calendar.clone() as Calendar
                yesterdayStart.timeZone = serverTimeZone
                yesterdayStart.add(Calendar.DAY_OF_MONTH, -1)
                yesterdayStart = startOfDay(serverTimeZone, yesterdayStart)

                var yesterdayEnd = calendar.clone() as Calendar
                yesterdayEnd.timeZone = serverTimeZone
                yesterdayEnd.add(Calendar.DAY_OF_MONTH, -1)
                yesterdayEnd = endOfDay(serverTimeZone, yesterdayEnd)

                viewModel.fromDate = yesterdayStart.timeInMillis / 1000
                viewModel.toDate = yesterdayEnd.timeInMillis / 1000
            }
            // Subtracting 6 days counts today as one of the seven. On the 10th, the range starts
            // on the 4th at 00:00 and stays open-ended.
            2 -> {
                var sevenDaysStart = calendar.clone() as Calendar
                sevenDaysStart.timeZone = serverTimeZone
                sevenDaysStart.add(Calendar.DAY_OF_MONTH, -6)
                sevenDaysStart = startOfDay(serverTimeZone, sevenDaysStart)
                viewModel.fromDate = sevenDaysStart.timeInMillis / 1000
                viewModel.toDate = -1
            }
            // Likewise, -29 days gives thirty calendar days including today.
            3 -> {
                var thirtyDaysStart = calendar.clone() as Calendar
                thirtyDaysStart.timeZone = serverTimeZone
                thirtyDaysStart.add(Calendar.DAY_OF_MONTH, -29)
                thirtyDaysStart = startOfDay(serverTimeZone, thirtyDaysStart)
                viewModel.fromDate = thirtyDaysStart.timeInMillis / 1000
                viewModel.toDate = -1
            }
            // And -89 days gives ninety calendar days including today.
            4 -> {
                var ninetyDaysStart = calendar.clone() as Calendar
                ninetyDaysStart.timeZone = serverTimeZone
                ninetyDaysStart.add(Calendar.DAY_OF_MONTH, -89)
                ninetyDaysStart = startOfDay(serverTimeZone, ninetyDaysStart)
                viewModel.fromDate = ninetyDaysStart.timeInMillis / 1000
                viewModel.toDate = -1
            }
            // Returns at once; the picker callbacks set the bounds and run the request and redraw
            // themselves once both dates are chosen.
            5 -> {
                showCustomDateRangePicker()
                return
            }
        }

        // The request may send nothing if the cached history already covers fromDate. The redraw
        // uses the cache immediately, before any reply arrives.
        requestHistoryFromServer()
        updateHistoryList()
    }

    /**
     * Mutates and returns the same Calendar instance, which is why callers pass a clone.
     */
    private fun startOfDay(zone: TimeZone, calendar: Calendar): Calendar {
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeZone = zone
        }
        return calendar
    }

    /**
     * Ends at 23:59:59.999, so dividing by 1000 gives the last whole second of that day.
     */
    private fun endOfDay(zone: TimeZone, calendar: Calendar): Calendar {
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
            timeZone = zone
        }
        return calendar
    }

    /**
     * Sends nothing when GlobalState already holds history from a start time at or before
     * fromDate. For example, with a cached start of 1000, a fromDate of 1200 returns at once,
     * while 800 requests 800 to 1000. With no cached start (-1), it requests from fromDate with
     * end -1. Without an account or login, nothing is sent and the loading bar is left alone.
     */
    private fun requestHistoryFromServer() {
        // Debug logs of the requested period and the cached history window, for comparing the two.
        Log.d("HistoryFragment", "${viewModel.fromDate}, ${viewModel.toDate}")
        Log.d("HistoryFragment", "${GlobalState.getHistoryStartTime()}, ${GlobalState.getHistoryEndTime()}")

        if (GlobalState.getHistoryStartTime() != -1L && viewModel.fromDate >= GlobalState.getHistoryStartTime()) {
            return
        }

        val currentAccount = GlobalState.currentAccount
        currentAccount?.login?.let { accountNumber ->
            val start = if (GlobalState.getHistoryStartTime() != -1L && viewModel.fromDate >= GlobalState.getHistoryStartTime()) {
                GlobalState.getHistoryStartTime()
            } else {
                viewModel.fromDate
            }
            val end = GlobalState.getHistoryStartTime()

            WebSocketManager.getInstance().requestTradeHistory(accountNumber, start, end)
            loadingBar.visibility = View.VISIBLE
        }
    }

    /**
     * Both pickers share one Calendar in the server zone, and the first picker opens on today's
     * date there.
     */
    private fun showCustomDateRangePicker() {
        val calendar = Calendar.getInstance(DateFormatter.getServerTimeZone())

        DatePickerDialog(
            requireContext(),
            android.R.style.Theme_Material_Light_Dialog,
            { _, year, month, day ->
                calendar.set(year, month, day, 0, 0, 0)
                // DatePicker months are zero-based, like Calendar's, so they pass through
                // unchanged. set() leaves the millisecond field from getInstance in place, but
                // dividing by 1000 drops it.
                viewModel.fromDate = calendar.timeInMillis / 1000

                // Opened only after a start date is picked, so it starts on that chosen date,
                // because the shared calendar was just set to it.
                DatePickerDialog(
                    requireContext(),
                    android.R.style.Theme_Material_Light_Dialog,
                    { _, endYear, endMonth, endDay ->
                        calendar.set(endYear, endMonth, endDay, 23, 59, 59)
                        // Ends at 23:59:59 of the chosen day, so that whole day is inside the
                        // range.
                        viewModel.toDate = calendar.timeInMillis / 1000

                        Toast.makeText(
                            requireContext(),
                            "Filter: ${DateFormatter.formatDateWithPatternFromEpoch(viewModel.fromDate, "yyyy-MM-dd")} to ${
                                DateFormatter.formatDateWithPatternFromEpoch(viewModel.toDate, "yyyy-MM-dd")
                            }",
                            Toast.LENGTH_SHORT
                        ).show()

                        // The same request-then-redraw order as the preset periods.
                        requestHistoryFromServer()
                        updateHistoryList()
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                ).show()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // ====================================================================
    // TAB SWITCHING
    // ====================================================================

    private fun setupTabButtons() {
        // Each button only changes the tab; showTab handles the restyle and the redraw.
        tabTrades.setOnClickListener { showTab(TAB_TRADES) }
        tabFills.setOnClickListener { showTab(TAB_FILLS) }
        tabDeals.setOnClickListener { showTab(TAB_DEALS) }
    }

    /**
     * The tab is stored first because updateTabButtonStyles and updateHistoryList both read it
     * from the ViewModel.
     */
    private fun showTab(tab: Int) {
        viewModel.currentTab = tab
        updateTabButtonStyles()
        updateHistoryList()
    }

    /**
     * The active tab gets the tab_button drawable and primary text; the others get a transparent
     * background and secondary text. A tab value outside the three constants leaves every button
     * as it was.
     */
    private fun updateTabButtonStyles() {
        val activeBackground = R.drawable.tab_button
        val activeTextColor = requireContext().getColor(R.color.text_primary)
        val inactiveBackgroundColor = requireContext().getColor(R.color.transparent)
        val inactiveSecondaryColor = requireContext().getColor(R.color.text_secondary)

        when (viewModel.currentTab) {
            TAB_TRADES -> {
                tabTrades.setBackgroundResource(activeBackground)
                tabTrades.setTextColor(activeTextColor)
                tabFills.setBackgroundColor(inactiveBackgroundColor)
                tabFills.setTextColor(inactiveSecondaryColor)
                tabDeals.setBackgroundColor(inactiveBackgroundColor)
                tabDeals.setTextColor(inactiveSecondaryColor)
            }
            TAB_FILLS -> {
                tabTrades.setBackgroundColor(inactiveBackgroundColor)
                tabTrades.setTextColor(inactiveSecondaryColor)
                tabFills.setBackgroundResource(activeBackground)
                tabFills.setTextColor(activeTextColor)
                tabDeals.setBackgroundColor(inactiveBackgroundColor)
                tabDeals.setTextColor(inactiveSecondaryColor)
            }
            TAB_DEALS -> {
                tabTrades.setBackgroundColor(inactiveBackgroundColor)
                tabTrades.setTextColor(inactiveSecondaryColor)
                tabFills.setBackgroundColor(inactiveBackgroundColor)
                tabFills.setTextColor(inactiveSecondaryColor)
                tabDeals.setBackgroundResource(activeBackground)
                tabDeals.setTextColor(activeTextColor)
            }
        }
    }

    // ====================================================================
    // DATA DISPLAY
    // ====================================================================

    internal fun updateHistoryList() {
        // The single redraw entry point for tab changes, sorting, period changes and lifecycle
        // refreshes. A tab value outside the constants draws nothing.
        when (viewModel.currentTab) {
            TAB_TRADES -> {
                displayPositions()
            }
            TAB_FILLS -> {
                displayOrders()
            }
            TAB_DEALS -> {
                displayDeals()
            }
        }
    }

    /**
     * Closed positions are kept by close time and then sorted. The summary below is refreshed even
     * when the list is empty.
     */
    private fun displayPositions() {
        val list = filterPositionsByPeriod(GlobalState.positions.values.toList())
            .let { sortedPositions(it) }

        if (list.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listView.visibility = View.VISIBLE

            // The adapter is reused when it is already the right kind; otherwise a new one is
            // created and attached. Switching tabs therefore always replaces it. An empty list
            // leaves the adapter as it is and only hides the list.
            if (adapter is HistoryPositionAdapter) {
                (adapter as HistoryPositionAdapter).updateData(list)
            } else {
                adapter = HistoryPositionAdapter(list)
                listView.adapter = adapter
            }
        }

        // The money summary is shown for this tab and the order-count summary is hidden.
        summaryContainer.visibility = View.VISIBLE
        fillsSummaryContainer.visibility = View.GONE

        updateSummaryForPositions(list)
    }

    /**
     * Orders are kept by their time and sorted; the order-count summary is shown instead of the
     * money totals.
     */
    private fun displayOrders() {
        val list = filterOrdersByPeriod(GlobalState.orders.values.toList())
            .let { sortedOrders(it) }

        if (list.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listView.visibility = View.VISIBLE

            // The same adapter reuse rule as displayPositions, keyed on HistoryOrderAdapter.
            if (adapter is HistoryOrderAdapter) {
                (adapter as HistoryOrderAdapter).updateData(list)
            } else {
                adapter = HistoryOrderAdapter(list)
                listView.adapter = adapter
            }
        }

        summaryContainer.visibility = View.GONE
        fillsSummaryContainer.visibility = View.VISIBLE

        updateSummaryForOrders(list)
    }

    /**
     * Deals are kept by their time and sorted, and they share the money summary layout with the
     * trades tab.
     */
    private fun displayDeals() {
        val list = filterDealsByPeriod(GlobalState.deals.values.toList())
            .let { sortedDeals(it) }

        if (list.isEmpty()) {
            emptyStateContainer.visibility = View.VISIBLE
            listView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            listView.visibility = View.VISIBLE

            // The same adapter reuse rule, keyed on HistoryDealAdapter.
            if (adapter is HistoryDealAdapter) {
                (adapter as HistoryDealAdapter).updateData(list)
            } else {
                adapter = HistoryDealAdapter(list)
                listView.adapter = adapter
            }
        }

        summaryContainer.visibility = View.VISIBLE
        fillsSummaryContainer.visibility = View.GONE

        updateSummaryForDeals(list)
    }

    // ====================================================================
    // SUMMARY UPDATES
    // ====================================================================

    private fun updateSummaryForPositions(positions: List<Position>) {
        // Profit, swap and commission come from the given positions, while deposit and withdrawal
        // come from type-2 deals in the same period. Withdrawal is shown signed here, for example
        // -200.00, whereas the statement prints its absolute value. Balance shows 0.00 with no
        // account.
        val relevantDeals = filterDealsByPeriod(GlobalState.deals.values.toList())
            .let { sortedDeals(it) }

        val balance = GlobalState.currentAccount?.balance ?: 0.0

        var profit = 0.0
        var swap = 0.0
        var commission = 0.0

        positions.forEach {
            profit += it.profit
            swap += it.swap
            commission += it.commission
        }

        var withdrawal = 0.0
        var deposit = 0.0

        relevantDeals.forEach {
            if (it.type == 2) {
                if (it.profit >= 0) {
                    deposit += it.profit
                } else {
                    withdrawal += it.profit
                }
            }
        }

        // Profit is blue when zero or above and red below zero. Number formatting follows the
        // device's default locale.
        textProfit.text = "%.2f".format(profit)
        textProfit.setTextColor(
            if (profit >= 0) requireContext().getColor(R.color.primary_blue)
            else requireContext().getColor(R.color.error_red)
        )
        textDeposit.text = "%.2f".format(deposit)
        textWithdrawal.text = "%.2f".format(withdrawal)
        textSwap.text = "%.2f".format(swap)
        textCommission.text = "%.2f".format(commission)
        textBalance.text = "%.2f".format(balance)
    }

    /**
     * Only filled and canceled states are counted, and the total is their sum. For example, 3
     * filled, 1 canceled and 2 in other states show a total of 4.
     */
    private fun updateSummaryForOrders(orders: List<Order>) {
        val filledCount = orders.count { isFilledState(it.state) }
        val canceledCount = orders.count { isCanceledState(it.state) }
        val totalFills = filledCount + canceledCount

        textFilled.text = filledCount.toString()
        textCanceled.text = canceledCount.toString()
        textTotalFills.text = totalFills.toString()
    }

    /**
     * Profit here is summed from closed positions in the period, while swap, commission, deposit
     * and withdrawal come from the given deals. The profit figure therefore matches the trades tab
     * for the same period.
     */
    private fun updateSummaryForDeals(deals: List<Deal>) {
        val relevantPositions = filterPositionsByPeriod(GlobalState.positions.values.toList())
            .let { sortedPositions(it) }

        val balance = GlobalState.currentAccount?.balance ?: 0.0

        var profit = 0.0
        relevantPositions.forEach { profit += it.profit }

        var swap = 0.0
        var commission = 0.0
        var withdrawal = 0.0
        var deposit = 0.0

        deals.forEach {
            if (it.type == 2) {
                if (it.profit >= 0) {
                    deposit += it.profit
                } else {
                    withdrawal += it.profit
                }
            }
            swap += it.swap
            commission += it.commission
        }

        textProfit.text = "%.2f".format(profit)
        textProfit.setTextColor(
            if (profit >= 0) requireContext().getColor(R.color.primary_blue)
            else requireContext().getColor(R.color.error_red)
        )
        textDeposit.text = "%.2f".format(deposit)
        textWithdrawal.text = "%.2f".format(withdrawal)
        textSwap.text = "%.2f".format(swap)
        textCommission.text = "%.2f".format(commission)
        textBalance.text = "%.2f".format(balance)
    }

    // ====================================================================
    // HELPER FUNCTIONS
    // ====================================================================

    private fun isInRange(tsSec: Long): Boolean {
        // A toDate of zero or less means no upper bound. With fromDate 1000 and toDate -1, a
        // timestamp of 1500 is in range and 999 is not. Both ends are inclusive.
        val from = viewModel.fromDate
        val to = if (viewModel.toDate <= 0) Long.MAX_VALUE else viewModel.toDate
        return tsSec in from..to
    }

    /**
     * Positions are filtered by close time, so one opened before the period but closed inside it
     * is included.
     */
    private fun filterPositionsByPeriod(positions: List<Position>) =
        positions.filter { isInRange(it.timeClose) }

    private fun filterOrdersByPeriod(orders: List<Order>) =
        orders.filter { isInRange(it.time) }

    private fun filterDealsByPeriod(deals: List<Deal>) =
        deals.filter { isInRange(it.time) }

    /**
     * The state is trimmed and upper-cased before matching, and null becomes an empty string that
     * matches nothing. Both the named and the numeric forms listed count as filled.
     */
    private fun isFilledState(state: String?): Boolean {
        val normalized = state?.trim()?.uppercase().orEmpty()
        return normalized == "FILLED" ||
                normalized == "FILLED_PARTIALLY" ||
                normalized == "PARTIALLY_FILLED" ||
                normalized == "PARTIAL_FILL" ||
                normalized == "4" ||
                normalized == "10010" ||
                normalized == "10004" ||
                normalized == "10009"
    }

    /**
     * Uses the same normalisation as isFilledState. A state found in neither list counts toward
     * neither total in updateSummaryForOrders.
     */
    private fun isCanceledState(state: String?): Boolean {
        val normalized = state?.trim()?.uppercase().orEmpty()
        return normalized == "CANCELED" ||
                normalized == "CANCELLED" ||
                normalized == "EXPIRED" ||
                normalized == "REJECTED" ||
                normalized == "2" ||
                normalized == "10005" ||
                normalized == "10002" ||
                normalized == "10006"
    }

    // ====================================================================
    // STATE OBSERVATION
    // ====================================================================

    private fun subscribeToState() {
        // Toggle the loading bar with the history loading flag
        GlobalState.uiState.observe(viewLifecycleOwner) { state ->
            loadingBar.visibility = if (state.isHistoryLoading) View.VISIBLE else View.GONE
        }

        // Launched in the view lifecycle's scope, so the whole loop ends when the view is
        // destroyed. repeatOnLifecycle runs on the fragment's own lifecycle: it starts the block
        // each time the fragment reaches STARTED and cancels it when the fragment stops.
        viewLifecycleOwner.lifecycleScope.launch {
            this@HistoryFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Refresh the list each time the fragment is started and on every history revision
                collectHistoryRevision()
            }
        }
    }
}
