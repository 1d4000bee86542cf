/*
 * Drives the whole app under Robolectric to check the history tabs, sorting, the period filter,
 * the HTML statement export and the chart screen. Each test logs in through AppDriver and places
 * or closes trades with WebSocketManager. It then reads the results from list adapters, row views,
 * toasts, dialogs and the chart WebView's JavaScript bridge. The helpers build on each other:
 * loggedIn waits for servers, connection and quotes, tradeHistory uses open and closeAll to leave
 * two closed trades and one deleted pending order, and openHistory switches tabs and waits for
 * loading. GlobalState is process-wide, so reset clears its chart state before every test.
 */
package brarorex.nextgen

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.fragments.ChartFragment
import brarorex.nextgen.ui.fragments.HistoryFragment
import brarorex.nextgen.util.PreferencesManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.ZoneOffset

/** History, statement and chart (issue 8), run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryChartJobsTest {

    @Before
    fun reset() {
        // Chart data and the loading flag are global, so leftovers from an earlier test would let
        // chartLoaded pass before this test's chart has loaded.
        GlobalState.chart.clear()
        GlobalState.setChartLoading(false)
    }

    /**
     * JUnit runs this after every test, failed ones too, and leaves shutdown of the drivers to
     * AppDriver.closeAll.
     */
    @After
    fun close() = AppDriver.closeAll()

    // ---------------------------------------------------------------- helpers

    private fun loggedIn(login: Long): AppDriver {
        val app = AppDriver().start()
        // A filled server spinner means the server list has arrived. This wait gets an explicit
        // limit of 20000, unlike the other runUntil calls.
        assertTrue(app.runUntil(20000) { (app.activity.findViewById<Spinner?>(R.id.server_spinner)?.count ?: 0) > 0 })
        // The password comes from the driver's account data for this login number.
        app.logIn(login, app.standIn.account(login).masterPassword)
        // Both the navigation to the quotes screen and the global connected flag must hold before
        // trading starts.
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        // tradeHistory prices a buy limit from the EURUSD ask and trades GBPUSD, so both quotes
        // must exist first.
        assertTrue(app.runUntil { GlobalState.getQuoteForSymbol("EURUSD") != null && GlobalState.getQuoteForSymbol("GBPUSD") != null })
        return app
    }

    private fun tab(app: AppDriver, id: Int) {
        // Setting selectedItemId drives the bottom bar as a tap would. The wait and the 300 pause
        // let the new screen settle.
        app.view<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        assertTrue(app.runUntil { app.destination == id })
        app.run(300)
    }

    /** Taps a toolbar button of the current screen. */
    private fun toolbar(app: AppDriver, buttonId: Int) {
        // The action view only exists once the current screen has built its menu. Waiting first
        // keeps the forced unwraps below from throwing.
        assertTrue(app.runUntil { app.activity.toolbarMenu?.findItem(buttonId)?.actionView != null })
        app.activity.toolbarMenu!!.findItem(buttonId).actionView!!.performClick()
        app.run(200)
    }

    /** Taps item [index] of the list dialog on top. */
    private fun pick(app: AppDriver, index: Int) {
        // Assumes the dialog on top is a list AlertDialog. getChildAt only finds rows that are
        // laid out, which holds for the short menus picked here.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(index), index, index.toLong())
        app.run(200)
    }

    /**
     * The nav host's first child fragment is the screen being shown.
     */
    private fun currentFragment(app: AppDriver) =
        (app.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.first()

    /** Opens a market position through WebSocketManager and returns its ticket. */
    private fun open(app: AppDriver, symbol: String, type: Int, lots: Double): Long {
        // The ticket snapshot is taken before the order goes out. The new position is then the one
        // whose ticket is not in the set and whose symbol matches. Type 0 is a buy and 1 a sell.
        val before = GlobalState.openPositions.keys.toSet()
        WebSocketManager.instance.createNewOrder(symbol, type, lots)
        assertTrue(app.runUntil { GlobalState.openPositions.values.any { it.ticket !in before && it.symbol == symbol } })
        return GlobalState.openPositions.values.first { it.ticket !in before && it.symbol == symbol }.ticket
    }

    private fun closeAll(app: AppDriver, vararg tickets: Long) {
        for (t in tickets) {
            // Tickets that are already closed are skipped rather than failing.
            val p = GlobalState.openPositions[t] ?: continue
            // The volume goes to the server as a whole number: 0.01 lots gives round(100.0) = 100,
            // and 0.02 gives 200. The ticket fills two of the parameters.
            WebSocketManager.instance.closePosition(t, p.symbol!!, t, Math.round(p.volume * 10000))
            // Each close must finish before the next one is sent.
            assertTrue(app.runUntil { t !in GlobalState.openPositions })
        }
    }

    /** Two closed trades (buy EURUSD 0.01, sell GBPUSD 0.02) and a buy limit placed and deleted. */
    private fun tradeHistory(app: AppDriver): Triple<Long, Long, Long> {
        val buy = open(app, "EURUSD", 0, 0.01)
        val sell = open(app, "GBPUSD", 1, 0.02)
        // Lets both positions stay open for a while before they are closed.
        app.run(1000)
        closeAll(app, buy, sell)
        // Places the buy limit 0.01 below the ask and rounds to five decimals to drop floating
        // error. For example, ask 1.08523 gives 1.07523, times 100000 is 107523, divided back to
        // 1.07523.
        val price = Math.round((GlobalState.getQuoteForSymbol("EURUSD")!!.ask - 0.01) * 100000) / 100000.0
        WebSocketManager.instance.createNewOrder("EURUSD", 2, 0.01, price)
        assertTrue(app.runUntil { GlobalState.pendingOrders.values.any { it.type == 2 && it.symbol == "EURUSD" } })
        val order = GlobalState.pendingOrders.values.first { it.type == 2 && it.symbol == "EURUSD" }
        // Type 2 is the buy limit. The order's own price, volume and symbol are passed, with the
        // three other price fields at zero.
        WebSocketManager.instance.deleteOrder(order.ticket, 2, order.price, 0.0, 0.0, 0.0, order.volume, "EURUSD")
        assertTrue(app.runUntil { order.ticket !in GlobalState.pendingOrders })
        // Returns the buy ticket, the sell ticket and the deleted order's ticket, in that order.
        return Triple(buy, sell, order.ticket)
    }

    /** Back to the chart from the order screen a one-click trade opened (which may go on to the trade tab). */
    private fun backToChart(app: AppDriver) {
        // A one-click trade may land on the order screen or move on by itself. The pause lets that
        // navigation finish before the destination is read.
        app.run(1000)
        // Back is pressed only while the order screen is showing; a stray back press elsewhere
        // could leave the chart tab.
        if (app.destination == R.id.newOrderFragment) app.activity.onBackPressed()
        assertTrue(app.runUntil { app.destination != R.id.newOrderFragment })
        if (app.destination != R.id.chartFragment) tab(app, R.id.chartFragment)
        val host = app.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // Waits until the host holds exactly one fragment, a resumed ChartFragment, so bridge
        // calls reach the live chart and not one being torn down.
        assertTrue(app.runUntil { host.childFragmentManager.fragments.let { f -> f.size == 1 && f[0] is ChartFragment && f[0].isResumed } })
    }

    private fun historyList(app: AppDriver) = app.view<ListView>(R.id.history_listview)

    /**
     * A hidden list counts as empty even if its adapter still holds old rows. Otherwise every
     * adapter position is mapped to its item.
     */
    private fun items(app: AppDriver): List<Any> = historyList(app).adapter?.let { a ->
        if (historyList(app).visibility != View.VISIBLE) emptyList() else (0 until a.count).map { a.getItem(it) }
    } ?: emptyList()

    /** The row of the list item [match] picks, scrolled into view. */
    private fun row(app: AppDriver, match: (Any) -> Boolean): View {
        // ListView only has child views for visible positions, so the matching item is scrolled
        // into view before its row is read.
        val list = historyList(app)
        var found: View? = null
        app.runUntil {
            val index = items(app).indexOfFirst(match)
            if (index >= 0) list.setSelection(index)
            // The child index is the position minus the first visible one: item 12 with 9 first
            // visible is child 3. takeIf keeps a missing match from yielding a row.
            found = list.getChildAt(index - list.firstVisiblePosition)?.takeIf { index >= 0 }
            found != null
        }
        // On failure the message lists the current items.
        return found ?: throw AssertionError("no such row in ${items(app)}")
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun shown(app: AppDriver, id: Int) = app.view<TextView>(id).text.toString()

    private fun openHistory(app: AppDriver) {
        tab(app, R.id.historyFragment)
        // Waits on the history loading flag so the lists are read only after the request is
        // answered.
        assertTrue(app.runUntil { !GlobalState.ui.isHistoryLoading })
        app.run(300)
    }

    private fun chart(app: AppDriver) = currentFragment(app) as ChartFragment

    /**
     * Fetches the object the fragment registered on the WebView under the name AndroidBridge.
     */
    private fun bridge(app: AppDriver): Any = shadowOf(chart(app).chartWebView).getJavascriptInterface("AndroidBridge")

    /** Calls the page's bridge method as the page's script would. */
    private fun call(app: AppDriver, name: String, vararg args: Any): Any? {
        val b = bridge(app)
        // Picks the first declared method with this name and argument count. Overloads that share
        // a count would be ambiguous. isAccessible allows calling members that are not public.
        val m = b.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        m.isAccessible = true
        return m.invoke(b, *args)
    }

    /**
     * Asks for the current symbol with zero from and to and resolution "60". The H4 check further
     * down shows the served spacing follows the chart's interval, not this argument.
     */
    private fun bars(app: AppDriver): JSONArray =
        JSONArray(call(app, "getBarsJSON", GlobalState.chart.symbol, 0L, 0L, "60") as String)

    /**
     * Loaded means the right symbol and interval, more than one candle in history, and the loading
     * flag cleared.
     */
    private fun chartLoaded(app: AppDriver, symbol: String, interval: Int) = app.runUntil {
        GlobalState.chart.symbol == symbol && GlobalState.chart.interval == interval &&
            GlobalState.chart.history.size > 1 && !GlobalState.ui.isChartLoading
    }

    // ---------------------------------------------------------------- job 1: history tabs

    @Test
    fun historyListsTradesFillsAndDealsWithSummariesAndRowDetails() {
        // Account 100003 is used for the history tests, and the 30-day filter tests find a deposit
        // on it.
        val app = loggedIn(100003)
        val (buy, sell, deleted) = tradeHistory(app)
        openHistory(app)

        // Trades: the two closed positions, profit summed over the rows
        assertTrue(app.runUntil { items(app).map { (it as Position).ticket }.containsAll(listOf(buy, sell)) })
        val positions = items(app).map { it as Position }
        val buyRow = row(app) { (it as Position).ticket == buy }
        assertEquals("EURUSD", text(buyRow, R.id.history_symbol))
        assertEquals("buy", text(buyRow, R.id.history_type))
        assertEquals("0.01", text(buyRow, R.id.history_volume))
        val closed = positions.first { it.ticket == buy }
        // The price range shows open and close price to five decimals with an arrow between them.
        assertEquals("%.5f → %.5f".format(closed.openPrice, closed.closePrice), text(buyRow, R.id.history_price_range))
        assertEquals("sell", text(row(app) { (it as Position).ticket == sell }, R.id.history_type))
        // The profit summary is the sum of the listed profits to two decimals. The deposit is 0.00
        // because the default period, today, leaves out the deposit.
        assertEquals("%.2f".format(positions.sumOf { it.profit }), shown(app, R.id.text_profit))
        assertEquals("0.00", shown(app, R.id.text_deposit))
        assertEquals("%.2f".format(GlobalState.currentAccount!!.balance), shown(app, R.id.text_balance))
        // a row tap shows its details
        val details = buyRow.findViewById<View>(R.id.position_details)
        // The click uses the item's adapter position, and the id argument is not used by these
        // checks.
        historyList(app).performItemClick(buyRow, items(app).indexOfFirst { (it as Position).ticket == buy }, 0)
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals(buy.toString(), text(buyRow, R.id.position_ticket))
        app.run(300)
        app.screenshot("history_trades")

        // Fills: market orders and closing orders filled, the deleted buy limit canceled
        app.click(R.id.tab_fills)
        val orders = items(app).map { it as Order }
        // State "4" counts as filled and "2" as canceled. The two opening and two closing market
        // orders give at least four filled.
        val filled = orders.count { it.state == "4" }
        val canceled = orders.count { it.state == "2" }
        assertTrue(filled >= 4 && canceled >= 1)
        assertEquals(filled.toString(), shown(app, R.id.text_filled))
        assertEquals(canceled.toString(), shown(app, R.id.text_canceled))
        // The total shown equals filled plus canceled.
        assertEquals((filled + canceled).toString(), shown(app, R.id.text_total_fills))
        val deletedRow = row(app) { (it as Order).ticket == deleted }
        assertEquals("CANCELED", text(deletedRow, R.id.history_order_state))
        assertEquals("buy", text(deletedRow, R.id.history_order_type))
        // The buy's opening order is looked up by the position's ticket, so the two tickets are
        // the same here.
        assertEquals("buy", text(row(app) { (it as Order).ticket == buy }, R.id.history_order_type))
        historyList(app).performItemClick(deletedRow, items(app).indexOfFirst { (it as Order).ticket == deleted }, 0)
        assertEquals(View.VISIBLE, deletedRow.findViewById<View>(R.id.order_details).visibility)
        assertEquals(deleted.toString(), text(deletedRow, R.id.order_ticket))
        app.run(300)
        app.screenshot("history_fills")

        // Deals: the buy opened with a buy deal and closed with a sell deal, the sell the other way
        app.click(R.id.tab_deals)
        val deals = items(app).map { it as Deal }
        // Deals are tied to orders by Deal.order. Here direction 0 picks the opening deal of that
        // order.
        fun dealRow(order: Long, direction: Int) = row(app) { (it as Deal).order == order && it.direction == direction }
        assertEquals("buy", text(dealRow(buy, 0), R.id.history_deal_type))
        // Volume and price share one cell, and the EURUSD price starts with 1.0.
        assertTrue(text(dealRow(buy, 0), R.id.history_deal_volume_price).startsWith("0.01 at 1.0"))
        assertEquals("sell", text(dealRow(sell, 0), R.id.history_deal_type))
        // The closing deal is found by symbol, direction 1 and a price equal to the close price,
        // not by the buy ticket.
        val closing = deals.first { it.symbol == "EURUSD" && it.direction == 1 && it.price == closed.closePrice }
        assertEquals("sell", text(row(app) { (it as Deal).ticket == closing.ticket }, R.id.history_deal_type))
        // The deals tab shows the same total profit as the trades tab.
        assertEquals("%.2f".format(positions.sumOf { it.profit }), shown(app, R.id.text_profit))
        assertEquals("%.2f".format(deals.sumOf { it.swap }), shown(app, R.id.text_swap))
        assertEquals("%.2f".format(deals.sumOf { it.commission }), shown(app, R.id.text_commission))
        assertEquals("0.00", shown(app, R.id.text_withdrawal))
        app.screenshot("history_deals")
    }

    // ---------------------------------------------------------------- job 2: sort

    @Test
    fun sortByEachKeyAndTheSameKeyAgainFlipsTheOrder() {
        val app = loggedIn(100003)
        tradeHistory(app)
        openHistory(app)
        // Each tab's keys are listed in the order of its sort dialog, so the list index is the
        // dialog index to pick. Each label is paired with the field that key sorts on.
        val keys: List<Pair<Int, List<Pair<String, (Any) -> Comparable<*>?>>>> = listOf(
            R.id.tab_trades to listOf(
                "Symbol" to { it: Any -> (it as Position).symbol }, "Ticket" to { it: Any -> (it as Position).ticket },
                "Type" to { it: Any -> (it as Position).type }, "Volume" to { it: Any -> (it as Position).volume },
                "Open time" to { it: Any -> (it as Position).time }, "Close time" to { it: Any -> (it as Position).timeClose },
                "Profit" to { it: Any -> (it as Position).profit }
            ),
            R.id.tab_fills to listOf(
                "Symbol" to { it: Any -> (it as Order).symbol }, "Order" to { it: Any -> (it as Order).ticket },
                "Type" to { it: Any -> (it as Order).type }, "Volume" to { it: Any -> (it as Order).volume },
                "Open time" to { it: Any -> (it as Order).time }, "State" to { it: Any -> (it as Order).state }
            ),
            R.id.tab_deals to listOf(
                "Symbol" to { it: Any -> (it as Deal).symbol }, "Deal" to { it: Any -> (it as Deal).ticket },
                "Type" to { it: Any -> (it as Deal).type }, "Volume" to { it: Any -> (it as Deal).volume },
                "Open time" to { it: Any -> (it as Deal).time }, "Profit" to { it: Any -> (it as Deal).profit }
            )
        )
        for ((tabId, options) in keys) {
            app.click(tabId)
            assertTrue(items(app).size >= 2)
            options.forEachIndexed { index, (label, key) ->
                for (ascending in listOf(true, false)) {
                    toolbar(app, HistoryFragment.BUTTON_SORT)
                    pick(app, index)
                    assertEquals("Sorted by $label", ShadowToast.getTextOfLatestToast())
                    val values = items(app).map(key)
                    // compareValues orders null before any value, so a missing field cannot break
                    // the expected order.
                    val sorted = values.sortedWith { a, b -> compareValues(a, b) }
                    assertEquals("$label ascending=$ascending", if (ascending) sorted else sorted.reversed(), values)
                }
            }
        }
        // the last pick, profit descending, shows the biggest profit in the first row
        val list = historyList(app)
        // Scrolls to the top so child 0 is adapter position 0.
        list.setSelection(0)
        app.run(100)
        // After the loop the deals tab is sorted by profit, descending. The first row must
        // therefore show the largest profit and that deal's ticket.
        val top = items(app).first() as Deal
        assertEquals("%.2f".format(items(app).maxOf { (it as Deal).profit }), text(list.getChildAt(0), R.id.history_deal_profit))
        assertEquals(top.ticket.toString(), text(list.getChildAt(0), R.id.deal_deal))
    }

    // ---------------------------------------------------------------- job 3: period filter

    @Test
    fun periodFilterSetsTheListAndTheRequest() {
        val app = loggedIn(100003)
        val (buy, _, _) = tradeHistory(app)
        openHistory(app)
        app.click(R.id.tab_deals)
        // Filter dialog indexes: 0 today, 1 yesterday, 2 last 7 days, 3 last 30 days, 4 last 90
        // days, 5 custom range.
        fun period(index: Int) {
            toolbar(app, HistoryFragment.BUTTON_FILTER)
            pick(app, index)
            assertTrue(app.runUntil { !GlobalState.ui.isHistoryLoading })
            app.run(300)
        }
        // Type 2 deals are balance deposits.
        fun deposits() = items(app).map { it as Deal }.filter { it.type == 2 }
        fun traded() = items(app).any { (it as Deal).order == buy }

        // today (on opening): today's deals, not the deposit booked 7 days ago, which isn't even asked for
        assertTrue(traded())
        // GlobalState.deals holds no deposit either, so the deposit is kept out by the request
        // itself, not only by the list.
        assertTrue(deposits().isEmpty() && GlobalState.deals.values.none { it.type == 2 })
        period(2) // last 7 days start at 00:00 six days back, after the deposit
        assertTrue(traded() && deposits().isEmpty())
        period(3) // last 30 days: the request brings the deposit
        // The deposit only arrives with the 30-day request's reply, so the test waits for it.
        assertTrue(app.runUntil { deposits().size == 1 })
        assertTrue(traded())
        val depositRow = row(app) { (it as Deal).type == 2 }
        // A deposit row shows "balance" in the symbol cell and its amount in the profit cell. The
        // summary counts it as a deposit.
        assertEquals("balance", text(depositRow, R.id.history_deal_symbol))
        assertEquals("200.00", text(depositRow, R.id.history_deal_profit))
        assertEquals("200.00", shown(app, R.id.text_deposit))
        app.screenshot("history_30_days")
        period(4) // last 90 days
        assertTrue(traded() && deposits().size == 1)
        period(1) // yesterday: nothing was booked
        // With nothing booked yesterday, the empty state shows and the deposit summary drops back
        // to 0.00.
        assertTrue(items(app).isEmpty())
        assertEquals(View.VISIBLE, app.view<View>(R.id.empty_state_container).visibility)
        assertEquals("0.00", shown(app, R.id.text_deposit))
        period(0) // today again
        assertTrue(traded() && deposits().isEmpty())

        // custom range: from the deposit's day to the same day
        val day = Instant.ofEpochSecond(GlobalState.deals.values.first { it.type == 2 }.time).atZone(ZoneOffset.UTC).toLocalDate()
        toolbar(app, HistoryFragment.BUTTON_FILTER)
        pick(app, 5)
        // Two date pickers come one after the other, start then end, and both are set to the same
        // day. DatePicker months count from zero, hence the -1.
        repeat(2) {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            app.run(200)
        }
        // The toast shows both dates in ISO form.
        assertEquals("Filter: $day to $day", ShadowToast.getTextOfLatestToast())
        assertTrue(app.runUntil { !GlobalState.ui.isHistoryLoading })
        // Today's trades fall outside that day, so the deposit is the only item.
        assertEquals(1, items(app).size)
        assertEquals(1, deposits().size)
    }

    // ---------------------------------------------------------------- job 4: statement

    @Test
    fun downloadSavesTheHtmlStatementAndOffersItThroughTheFileProvider() {
        val app = loggedIn(100003)
        val (buy, sell, _) = tradeHistory(app)
        openHistory(app)
        toolbar(app, HistoryFragment.BUTTON_FILTER)
        // Index 3 is last 30 days, which brings the deposit into the statement.
        pick(app, 3) // last 30 days, with the deposit
        // The download is pressed only once the deposit is in GlobalState.deals, so the statement
        // includes it.
        assertTrue(app.runUntil { GlobalState.deals.values.any { it.type == 2 } })
        toolbar(app, HistoryFragment.BUTTON_DOWNLOAD)

        val documents = app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        // single fails if there is no matching HTML file for this account, or more than one.
        val file = documents.listFiles()!!.single { it.name.endsWith(".html") && "_100003_" in it.name }
        assertEquals("Statement saved to ${file.absolutePath}", ShadowToast.getTextOfLatestToast())
        val html = file.readText()
        assertTrue(html.contains("<p><strong>Account Number:</strong> 100003</p>"))
        assertTrue(html.contains("<td>$buy</td>") && html.contains("<td>$sell</td>"))
        // The deposit amount of 200.00 appears as a table cell.
        assertTrue(html.contains("<td>200.00</td>")) // the deposit
        // The account balance appears as a table cell to two decimals.
        assertTrue(html.contains("<td>%.2f</td>".format(GlobalState.currentAccount!!.balance)))

        // The first activity started is a chooser. It wraps the VIEW intent for the saved file.
        val chooser = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/html", view.type)
        // The file is offered through the FileProvider content URI for the documents path.
        assertEquals("content://alphaax.nextgen.fileprovider/documents/${file.name}", view.data.toString())
        // The read grant lets the chosen viewer open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    // ---------------------------------------------------------------- job 5: chart

    @Test
    fun chartFromTheTabServesCandlesThroughTheBridgeForTwoIntervals() {
        // Account 100001 is used for the chart tests.
        val app = loggedIn(100001)
        tab(app, R.id.chartFragment)
        // Opened from the tab, the chart shows the first listed symbol at interval 60.
        val symbol = GlobalState.symbols.first().symbol!!
        assertTrue(chartLoaded(app, symbol, 60))
        // The chart is a local asset page that takes a lang query parameter.
        assertTrue(shadowOf(chart(app).chartWebView).lastLoadedUrl.startsWith("file:///android_asset/tv/index.html?lang="))
        assertEquals(symbol, call(app, "getSelectedSymbol"))
        assertEquals(60, call(app, "getInterval"))
        // The price scale is 10 to the power of the symbol's digits, so 5 digits give 100000.
        assertEquals(Math.pow(10.0, GlobalState.getQuoteForSymbol(symbol)!!.digits.toDouble()).toInt(), call(app, "getPriceScale"))
        val h1 = bars(app)
        // One fewer bar is served than history holds. The next check shows the first bar is kept.
        assertEquals(GlobalState.chart.history.size - 1, h1.length())
        // Bar times are in milliseconds: 3,600,000 ms is one hour for interval 60.
        assertEquals(3_600_000L, h1.getJSONObject(1).getLong("time") - h1.getJSONObject(0).getLong("time"))
        assertEquals(GlobalState.chart.history[0].close, h1.getJSONObject(0).getDouble("close"), 0.0)

        // the page's interval list: H4, then a resolution the app doesn't know, which changes nothing
        call(app, "setInterval", "240")
        assertTrue(chartLoaded(app, symbol, 240))
        val h4 = bars(app)
        // 14,400,000 ms is four hours between bars.
        assertEquals(14_400_000L, h4.getJSONObject(1).getLong("time") - h4.getJSONObject(0).getLong("time"))
        // The app does not know "7", so the interval and the bar count stay as they were.
        call(app, "setInterval", "7")
        app.run(300)
        assertEquals(240, GlobalState.chart.interval)
        assertEquals(h4.length(), bars(app).length())

        // scrolled back: older candles are asked for and served
        val from = GlobalState.chart.from
        call(app, "requestMoreHistory", from - 100 * 14400L, from - 240L)
        assertTrue(app.runUntil { GlobalState.chart.from < from && !GlobalState.ui.isChartLoading })
        // The first served bar's time, turned from milliseconds back to seconds, equals the
        // requested start.
        assertEquals(from - 100 * 14400L, JSONArray(call(app, "getBarsJSON", symbol, 0L, 0L, "240") as String).getJSONObject(0).getLong("time") / 1000)

        // The saved layout string must come back unchanged from loadChartLayout.
        call(app, "saveChartLayout", "{\"theme\":\"dark\",\"interval\":240}")
        assertEquals("{\"theme\":\"dark\",\"interval\":240}", call(app, "loadChartLayout"))

        // refresh asks the stand-in again
        app.activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_REFRESH).actionView!!.performClick()
        assertEquals("Chart refreshed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, app.view<View>(R.id.loading_progress).visibility)
        assertTrue(chartLoaded(app, symbol, 240))
        app.screenshot("chart_tab")
    }

    @Test
    fun chartOpensFromTheQuotesSheetAndTheTradeSheetWithTheirSymbol() {
        val app = loggedIn(100001)
        val quotes = app.view<RecyclerView>(R.id.recycler_view_quotes)
        // A quote row may show its symbol in the compact or the detailed view, so both ids are
        // checked. Only laid-out children are searched.
        fun quoteRow(symbol: String) = (0 until quotes.childCount).map { quotes.getChildAt(it) }.firstOrNull { row ->
            listOf(R.id.quote_symbol, R.id.detail_symbol).any { row.findViewById<TextView>(it)?.text?.toString() == symbol }
        }
        assertTrue(app.runUntil { quoteRow("GBPUSD") != null })
        // Tapping a row opens its sheet, and the sheet's chart button goes to the chart for that
        // symbol.
        quoteRow("GBPUSD")!!.performClick()
        app.run(300)
        app.click(R.id.bs_btn_chart)
        assertTrue(app.runUntil { app.destination == R.id.chartFragment })
        assertTrue(chartLoaded(app, "GBPUSD", 60))
        // A close between 1.0 and 1.6 shows the bars belong to GBPUSD and not to the earlier
        // symbol.
        assertTrue(bars(app).getJSONObject(0).getDouble("close") in 1.0..1.6)

        val ticket = open(app, "XAUUSD", 0, 0.01)
        tab(app, R.id.tradeFragment)
        val positions = app.view<RecyclerView>(R.id.positions_recyclerview)
        fun positionRow() = (0 until positions.childCount).map { positions.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.position_symbol)?.text?.toString() == "XAUUSD" }
        assertTrue(app.runUntil { positionRow() != null })
        positionRow()!!.performClick()
        app.run(300)
        app.click(R.id.bs_btn_chart)
        assertTrue(app.runUntil { app.destination == R.id.chartFragment })
        assertTrue(chartLoaded(app, "XAUUSD", 60))
        // A close above 1000 shows the bars are gold prices.
        assertTrue(bars(app).getJSONObject(0).getDouble("close") > 1000)
        // The bridge's positions JSON names each open position as "#ticket".
        assertTrue((call(app, "getTradePositions") as String).contains("\"#$ticket\""))
        app.screenshot("chart_from_trade")
        // Closes the gold position so it is not left open on the account.
        closeAll(app, ticket)
    }

    @Test
    fun chartSymbolPickerThemeAndOneClickTradeControls() {
        val app = loggedIn(100001)
        tab(app, R.id.chartFragment)
        assertTrue(chartLoaded(app, GlobalState.symbols.first().symbol!!, 60))
        // The picker lists symbols in GlobalState.symbols order, so the index of a name is its
        // row.
        val names = GlobalState.symbols.map { it.symbol }

        // symbol picker: GBPUSD, then GBPUSD again only closes the picker
        toolbar(app, ChartFragment.BUTTON_CURRENCY)
        pick(app, names.indexOf("GBPUSD"))
        assertEquals("Symbol changed to GBPUSD", ShadowToast.getTextOfLatestToast())
        assertTrue(chartLoaded(app, "GBPUSD", 60))
        assertEquals("GBPUSD", call(app, "getSelectedSymbol"))
        // Picking the symbol already shown must only close the picker, with no new toast and no
        // reload.
        val toasts = ShadowToast.shownToastCount()
        toolbar(app, ChartFragment.BUTTON_CURRENCY)
        pick(app, names.indexOf("GBPUSD"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(toasts, ShadowToast.shownToastCount())

        // theme toggle: the page is told and the choice is kept
        val web = shadowOf(chart(app).chartWebView)
        // The first toggle goes from dark to light. The choice is saved in preferences, sent to
        // the page by JavaScript and reported by the bridge.
        app.activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_THEME).actionView!!.performClick()
        assertEquals("light", PreferencesManager.getInstance().getTheme())
        assertTrue(web.lastEvaluatedJavascript.contains("window.tvWidget.changeTheme('light')"))
        assertEquals("light", call(app, "getTheme"))
        app.run(200)
        app.activity.toolbarMenu!!.findItem(ChartFragment.BUTTON_THEME).actionView!!.performClick()
        assertEquals("dark", PreferencesManager.getInstance().getTheme())
        assertTrue(web.lastEvaluatedJavascript.contains("window.tvWidget.changeTheme('dark')"))
        app.run(200)

        // trade controls: lot - / + (not below the minimum), one-click buy and sell
        toolbar(app, ChartFragment.BUTTON_TRANSACT)
        assertEquals("Trade controls shown", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, app.view<View>(R.id.linear_transact_layout).visibility)
        // Lots start at 0.02. Two minuses stop at the minimum of 0.01, and two pluses then reach
        // 0.03.
        assertEquals("0.02", shown(app, R.id.volume_input))
        app.click(R.id.btn_minus)
        app.click(R.id.btn_minus)
        assertEquals("0.01", shown(app, R.id.volume_input))
        app.click(R.id.btn_plus)
        app.click(R.id.btn_plus)
        assertEquals("0.03", shown(app, R.id.volume_input))
        // The buy button shows BUY above the price, which starts with 1. for GBPUSD.
        assertTrue(shown(app, R.id.btn_buy).startsWith("BUY\n1."))
        app.screenshot("chart_trade_controls")
        val before = GlobalState.openPositions.keys.toSet()
        // The test relies on these titles gaining one GBPUSD entry for each one-click trade.
        val titles = app.textsOf(R.id.tv_title)
        app.click(R.id.btn_buy)
        assertTrue(app.runUntil { titles == listOf("GBPUSD") })
        assertTrue(app.runUntil { GlobalState.openPositions.values.any { it.ticket !in before && it.symbol == "GBPUSD" } })
        val bought = GlobalState.openPositions.values.first { it.ticket !in before && it.symbol == "GBPUSD" }
        assertEquals("buy", bought.type)
        // The position is opened with the 0.03 lots set on the controls.
        assertEquals(0.03, bought.volume, 1e-9)

        // After the order screen, the trade controls must still be showing and the chart must
        // still be on GBPUSD.
        backToChart(app)
        assertTrue(app.runUntil { app.activity.findViewById<View?>(R.id.linear_transact_layout)?.visibility == View.VISIBLE })
        assertEquals("GBPUSD", GlobalState.chart.symbol)
        app.click(R.id.btn_sell)
        assertTrue(app.runUntil { titles == listOf("GBPUSD", "GBPUSD") })
        // Adding the bought ticket to the snapshot makes the sell the only new GBPUSD position.
        assertTrue(app.runUntil { GlobalState.openPositions.values.any { it.ticket !in before + bought.ticket && it.symbol == "GBPUSD" } })
        val sold = GlobalState.openPositions.values.first { it.ticket !in before + bought.ticket && it.symbol == "GBPUSD" }
        assertEquals("sell", sold.type)
        backToChart(app)
        closeAll(app, bought.ticket, sold.ticket)
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    fun closedPositionWithoutClosePriceShowsTheCloseSideOfTheQuote() {
        val app = loggedIn(100003)
        // The pause lets the disconnect finish, so the quote read next stays the same during the
        // checks.
        WebSocketManager.instance.disconnect() // the quotes stand still once the socket has closed
        app.run(1500)
        val quote = GlobalState.getQuoteForSymbol("EURUSD")!!
        val now = System.currentTimeMillis() / 1000
        // These positions have no close price, so the row takes the close side of the live quote:
        // bid for a buy, ask for a sell.
        GlobalState.setHistoryPositions(listOf(
            Position(ticket = 1, symbol = "EURUSD", type = "buy", volume = 0.01, openPrice = 1.08, timeClose = now),
            Position(ticket = 2, symbol = "EURUSD", type = "sell", volume = 0.01, openPrice = 1.08, timeClose = now)
        ))
        openHistory(app)
        assertEquals("1.08000 → %.5f".format(quote.bid), text(row(app) { (it as Position).ticket == 1L }, R.id.history_price_range))
        assertEquals("1.08000 → %.5f".format(quote.ask), text(row(app) { (it as Position).ticket == 2L }, R.id.history_price_range))
    }

    @Test
    fun chartWithNoSymbolListedFallsBackToBtcusd() {
        val app = loggedIn(100001)
        // With no symbols listed, the chart falls back to BTCUSD with a price scale of 100. Its
        // closes above 10000 show those bars are served.
        GlobalState.symbols.clear()
        tab(app, R.id.chartFragment)
        assertTrue(chartLoaded(app, "BTCUSD", 60))
        assertEquals("BTCUSD", call(app, "getSelectedSymbol"))
        assertEquals(100, call(app, "getPriceScale"))
        assertTrue(bars(app).getJSONObject(0).getDouble("close") > 10000)
        toolbar(app, ChartFragment.BUTTON_CURRENCY)
        // The symbol picker shows a toast instead of an empty dialog.
        assertEquals("No symbols available", ShadowToast.getTextOfLatestToast())
    }
}
