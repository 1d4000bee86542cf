/*
 * Drives MainActivity under Robolectric through the quotes tab and its symbol screens: the live
 * list and its search filter, one-click trading, the symbol sheet and details, and the screens
 * that add and arrange symbols. Each test logs in through loggedIn, which waits for at least five
 * quote rows. Helpers read a RecyclerView's attached children sorted by their top, so results
 * follow screen order rather than child order. Setup clears the visible symbols and saved order in
 * GlobalState and locks one-click trading, because these values stay in GlobalState between tests.
 * Buttons, drags and dialogs are driven by clicks and touch events, with app.run advancing time
 * between steps.
 */
package brarorex.nextgen

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.DrawerMenuAdapter
import brarorex.nextgen.ui.fragments.QuotesFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Quotes tab, one-click trading, the symbol sheet, symbol details, add and arrange symbols, run from
 * MainActivity against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuotesSymbolsJobsTest {

    /**
     * Without these resets, a selection, an order or an unlocked one-click state left by an
     * earlier test would change the rows and buttons this test expects.
     */
    @Before
    fun reset() {
        GlobalState.visibleSymbols.clear()
        GlobalState.savedSymbolOrder.clear()
        GlobalState.setOneClickTradeLocked(true)
    }

    /**
     * Shuts down the drivers through the companion, including the second driver the restart test
     * opens.
     */
    @After
    fun close() = AppDriver.closeAll()

    // ------------------------------------------------------------------ jobs

    @Test
    fun quotesTabShowsLiveQuotesAlphabeticallyAndFiltersBySearch() {
        val app = loggedIn()
        assertEquals(View.GONE, app.view<View>(R.id.loading_progress).visibility)
        // The adapter has six rows, while shown sees only the attached children, so the on-screen
        // checks use take(5).
        assertEquals(6, quotesList(app).adapter!!.itemCount)
        assertEquals(listOf("AUDUSD", "BTCUSD", "ETHUSD", "EURUSD", "GBPUSD"), shown(app).take(5))
        val eur = row(app, "EURUSD")
        // bid is a lambda, so each call reads the row's current text; the price is drawn as a main
        // part plus a separate last digit, and the two joined must form a price with five
        // decimals.
        val bid = { eur.text(R.id.quote_bid_price) + eur.text(R.id.quote_bid_last_digit) }
        assertTrue(bid().matches(Regex("""1\.\d{5}""")))
        assertTrue((eur.text(R.id.quote_ask_price) + eur.text(R.id.quote_ask_last_digit)).matches(Regex("""1\.\d{5}""")))
        assertTrue(eur.text(R.id.quote_spread_value).matches(Regex("""\d+""")))
        assertTrue(eur.text(R.id.quote_bid_low).matches(Regex("""1\.\d{5}""")))
        assertTrue(eur.text(R.id.quote_ask_high).matches(Regex("""1\.\d{5}""")))
        assertTrue(eur.text(R.id.quote_time).matches(Regex("""\d\d:\d\d:\d\d""")))
        val first = bid()
        // A changed bid shows that ticks keep rebinding the same row view.
        assertTrue(app.runUntil { bid() != first })

        // Lowercase eur still finds EURUSD, and an empty search brings all six rows back.
        app.type(R.id.et_search_symbol, "eur")
        assertEquals(listOf("EURUSD"), shown(app))
        app.type(R.id.et_search_symbol, "zzz")
        assertEquals(emptyList<String>(), shown(app))
        app.type(R.id.et_search_symbol, "")
        assertEquals(6, quotesList(app).adapter!!.itemCount)
    }

    @Test
    fun clearingTheSearchShowsTheLatestPricesOfTheRowsItHid() {
        val app = loggedIn()
        // gbp reads GBPUSD's row as drawn, and bid formats the same price from GlobalState to five
        // decimals, so the two can be compared as text.
        val gbp = { row(app, "GBPUSD").let { it.text(R.id.quote_bid_price) + it.text(R.id.quote_bid_last_digit) } }
        val bid = { String.format("%.5f", GlobalState.getQuoteForSymbol("GBPUSD")!!.bid) }
        app.type(R.id.et_search_symbol, "eur")
        // the account's figures reload the rows; then a tick moves GBPUSD
        val revision = GlobalState.revisionOf(DataDomain.SYMBOLS).value
        assertTrue(app.runUntil { GlobalState.revisionOf(DataDomain.SYMBOLS).value != revision })
        val reloaded = bid()
        // While the search hides GBPUSD, its stored bid has to move past the reloaded value, so
        // the hidden row misses at least one tick.
        assertTrue(app.runUntil { bid() != reloaded })
        app.run(100)
        // After another 100 ms the stored price is taken as the value the row must show once the
        // search is cleared.
        val latest = bid()
        // the rows as the list lays them out at once, before the next tick
        app.view<EditText>(R.id.et_search_symbol).setText("")
        quotesList(app).run {
            // Measuring and laying out by hand makes the RecyclerView bind its rows at once, so
            // gbp reads what the cleared search first shows.
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
        // The message carries the reloaded price, so a failure shows whether the row kept that
        // older value.
        assertEquals("reloaded at $reloaded", latest, gbp())
    }

    @Test
    fun oneClickRowsTradeFromTheQuotesAndAreRefusedWhileDisconnected() {
        val app = loggedIn()
        // The one-click bar stays GONE because setup locked one-click trading.
        assertEquals(View.GONE, app.view<View>(R.id.layout_one_click).visibility)
        // Unlocking goes through the drawer's confirmation dialog, and the toast then confirms it.
        unlockOneClick(app)
        assertEquals(app.activity.getString(R.string.one_click_trade_unlocked_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, app.view<View>(R.id.layout_one_click).visibility)
        // With the switch on, the rows become one-click rows with sell and buy buttons and a
        // volume field.
        app.click(R.id.switch_one_click)
        app.type(R.id.et_search_symbol, "eur")
        val eur = row(app, "EURUSD")
        assertTrue(eur.text(R.id.detail_btn_sell).startsWith("sell\n1."))
        assertTrue(eur.text(R.id.detail_btn_buy).startsWith("buy\n1."))
        val volume = eur.findViewById<EditText>(R.id.detail_volume_input)
        assertEquals("0.01", volume.text.toString())
        // Minus at 0.01 leaves the volume unchanged, so 0.01 is the lower limit; two pluses and
        // one minus then end at 0.02, a step of 0.01.
        eur.findViewById<Button>(R.id.detail_btn_minus).performClick()
        assertEquals("0.01", volume.text.toString())
        eur.findViewById<Button>(R.id.detail_btn_plus).performClick()
        eur.findViewById<Button>(R.id.detail_btn_plus).performClick()
        eur.findViewById<Button>(R.id.detail_btn_minus).performClick()
        assertEquals("0.02", volume.text.toString())

        // Both lists are read again after the click, so they collect texts shown under these ids
        // later on.
        val titles = app.textsOf(R.id.tv_title)
        val results = app.textsOf(R.id.tv_message)
        eur.findViewById<Button>(R.id.detail_btn_buy).performClick()
        assertTrue(app.runUntil { results.any { it.startsWith("Buy 0.02 EURUSD at ") } })
        assertEquals(listOf("EURUSD"), titles)
        val result = results.last { it.startsWith("Buy 0.02 EURUSD at ") }
        // Passing result as the message shows the whole text when it does not end in done.
        assertTrue(result, result.endsWith(" done"))
        // A successful order moves to the trade screen and leaves an open EURUSD position.
        assertTrue(app.runUntil { app.destination == R.id.tradeFragment })
        assertTrue(GlobalState.openPositions.values.any { it.symbol == "EURUSD" })

        // Selecting the quotes tab on the bottom bar goes back, and the search still filters the
        // list to EURUSD.
        app.view<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.quotesFragment
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app) == listOf("EURUSD") })
        // Once the socket is disconnected, a sell tap must only show the toast: the destination
        // and the position count stay as they were.
        WebSocketManager.instance.disconnect()
        val positions = GlobalState.openPositions.size
        row(app, "EURUSD").findViewById<Button>(R.id.detail_btn_sell).performClick()
        app.run(500)
        assertEquals(app.activity.getString(R.string.internet_disconnected_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.quotesFragment, app.destination)
        assertEquals(positions, GlobalState.openPositions.size)
    }

    @Test
    fun offlineRowsInterpolateWithoutChangingTheRecordedPrices() {
        val app = loggedIn()
        assertTrue(app.runUntil { shown(app).contains("EURUSD") })
        // The QuotesFragment instance is taken from the nav host's child fragments so the test can
        // feed it history directly.
        val quotes = (app.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments
            .filterIsInstance<QuotesFragment>().single()
        WebSocketManager.instance.disconnect()
        val now = System.currentTimeMillis()
        val last = GlobalState.getQuoteForSymbol("EURUSD")!!
        // a recorded sample at 1.0, then the last tick before the loss at 2.0, stamped 20 s later
        quotes.appendHistory(listOf(last.copy(bid = 1.0, timestamp = now - 10_000)))
        GlobalState.quotes["EURUSD"] = last.copy(bid = 2.0, timestamp = now + 10_000)
        // Worked numbers: the samples sit at now-10000 with 1.0 and now+10000 with 2.0; ticks
        // within the 500 ms interpolate at times from about now-200 to now+300, giving fractions
        // 0.49 to 0.515 and bids of about 1.49 to 1.515.
        app.run(500) // some UI ticks, each interpolating at 200 ms ago: about halfway
        app.type(R.id.et_search_symbol, "eur") // the rows are bound anew
        val row = row(app, "EURUSD")
        val bid = (row.text(R.id.quote_bid_price) + row.text(R.id.quote_bid_last_digit)).toDouble()
        // The range 1.45 to 1.55 allows for the exact tick times in the example above while still
        // excluding both recorded prices.
        assertTrue("bid $bid", bid in 1.45..1.55)
    }

    @Test
    fun oneClickWithTheVolumeClearedSendsNoOrder() {
        val app = loggedIn()
        unlockOneClick(app)
        app.click(R.id.switch_one_click)
        app.type(R.id.et_search_symbol, "eur")
        val eur = row(app, "EURUSD")
        val positions = GlobalState.openPositions.size
        // An emptied volume field is the case tested: the buy tap must neither navigate nor open a
        // position.
        eur.findViewById<EditText>(R.id.detail_volume_input).setText("")
        eur.findViewById<Button>(R.id.detail_btn_buy).performClick()
        // run(500) gives any order time to go out before the position count is compared.
        app.run(500)
        assertEquals(R.id.quotesFragment, app.destination)
        assertEquals(positions, GlobalState.openPositions.size)
    }

    @Test
    fun symbolSheetOpensNewOrderAndChart() {
        val app = loggedIn()
        // A tap opens the symbol sheet overlay, and a long press opens it too, as the AUDUSD step
        // below shows.
        row(app, "GBPUSD").performClick()
        app.run(200)
        assertEquals(View.VISIBLE, app.view<View>(R.id.symbol_detail_overlay_container).visibility)
        assertEquals("GBPUSD", app.view<TextView>(R.id.bs_symbol_title).text.toString())
        assertEquals(View.VISIBLE, app.view<View>(R.id.bs_btn_new_order).visibility)
        app.click(R.id.bs_btn_new_order)
        // The wait also needs the order screen's title to read GBPUSD, since shownText returns an
        // empty string until that view exists.
        assertTrue(app.runUntil { app.destination == R.id.newOrderFragment && shownText(app, R.id.tv_title) == "GBPUSD" })

        // onBackPressed leaves the order screen and returns to the quotes list.
        app.activity.onBackPressed()
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).isNotEmpty() })
        row(app, "AUDUSD").performLongClick()
        app.run(200)
        assertEquals("AUDUSD", app.view<TextView>(R.id.bs_symbol_title).text.toString())
        app.click(R.id.bs_btn_chart)
        assertTrue(app.runUntil { app.destination == R.id.chartFragment })
        // The chart's symbol is waited for separately from the destination.
        assertTrue(app.runUntil { GlobalState.chart.symbol == "AUDUSD" })
    }

    @Test
    fun symbolDetailsShowSpecificationSessionsAndLiveQuoteWithWayBack() {
        val app = loggedIn()
        row(app, "BTCUSD").performClick()
        app.run(200)
        app.click(R.id.bs_btn_details)
        assertTrue(app.runUntil { app.destination == R.id.detailFragment && shownText(app, R.id.symbol_detail_title) == "BTCUSD" })
        app.screenshot("issue6-details")
        // rows maps each label to its value, so the specification is checked by label whatever
        // order its rows have.
        val spec = rows(app.view(R.id.symbol_detail_spec_container))
        assertEquals("Bitcoin vs US Dollar", spec["Description"])
        assertEquals("Crypto\\BTCUSD", spec["Path"])
        assertEquals("BTC", spec["Base currency"])
        assertEquals("USD", spec["Profit currency"])
        assertEquals("2", spec["Digits"])
        assertEquals("1", spec["Contract size"])
        assertEquals("0.01", spec["Minimum volume"])
        assertEquals("10", spec["Maximum volume"])
        assertEquals("0.01", spec["Volume step"])
        assertEquals("2500", spec["Spread"])
        assertEquals("Market", spec["Execution"])
        assertEquals("Full access", spec["Trade"])
        assertTrue(spec.containsKey("Swap long") && spec.containsKey("Swap short"))
        val sessions = rows(app.view(R.id.symbol_detail_sessions_container))
        // There are seven session rows, and each must show the full-day range.
        assertEquals(7, sessions.size)
        assertTrue(sessions.values.all { it.contains("00:00-24:00") })

        val bid = app.view<TextView>(R.id.symbol_detail_bid)
        // The bid shows two decimals, matching the Digits value of 2 above.
        assertTrue(bid.text.matches(Regex("""\d+\.\d\d""")))
        val first = bid.text.toString()
        // A changed text shows that the details screen keeps updating from live quotes.
        assertTrue(app.runUntil { bid.text.toString() != first })

        app.click(R.id.btn_back)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment })
    }

    @Test
    fun addSymbolsShowsFolderTreeSearchesSelectsAndSaves() {
        val app = loggedIn()
        openAddSymbols(app)
        app.screenshot("issue6-add-symbols")
        // Before any search, the list mixes folder rows with symbol rows, and only Crypto's
        // symbols appear among them.
        assertEquals(listOf("Crypto", "BTCUSD", "ETHUSD", "Forex", "Metals"), selectRows(app))
        app.type(R.id.et_search_symbol, "xau")
        assertEquals(listOf("XAUUSD"), selectRows(app))
        app.type(R.id.et_search_symbol, "zzz")
        assertEquals(emptyList<String>(), selectRows(app))
        // gbp is picked twice, so the second tap deselects it and leaves EURUSD and XAUUSD
        // selected.
        pick(app, "xau", "eurusd", "gbp", "gbp")
        // The search is cleared before saving; the tab then shows exactly the two selected symbols
        // in alphabetical order.
        app.type(R.id.et_search_symbol, "")
        app.click(R.id.btn_save_symbol_select)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).isNotEmpty() })
        assertEquals(listOf("EURUSD", "XAUUSD"), shown(app))

        openAddSymbols(app)
        app.type(R.id.et_search_symbol, "usd")
        // After reopening, the saved symbols show as selected, which is read from their row
        // background colour.
        assertEquals(setOf("EURUSD", "XAUUSD"), selectRows(app).filter { selected(app, it) }.toSet())
    }

    @Test
    fun arrangeSymbolsByDragAndOkSavesTheOrder() {
        val app = loggedIn()
        openArrange(app)
        assertEquals(listOf("AUDUSD", "BTCUSD", "ETHUSD", "EURUSD", "GBPUSD", "XAUUSD"), arrangeRows(app))
        // Dragging row 3, EURUSD, onto row 0 moves it to the top and shifts the rows above it down
        // by one.
        drag(app, app.view(R.id.recycler_view_arrange_symbols), 3, 0)
        assertEquals(listOf("EURUSD", "AUDUSD", "BTCUSD", "ETHUSD", "GBPUSD", "XAUUSD"), arrangeRows(app))
        app.click(R.id.btn_ok_symbol_arrange)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).isNotEmpty() })
        assertEquals(listOf("EURUSD", "AUDUSD", "BTCUSD", "ETHUSD", "GBPUSD"), shown(app).take(5))
    }

    @Test
    fun visibleSymbolsAndOrderSurviveARestartAndArePerAccount() {
        val app = loggedIn()
        openAddSymbols(app)
        // Three symbols are picked and shown alphabetically at first: BTCUSD, GBPUSD, XAUUSD.
        pick(app, "btc", "gbp", "xau")
        app.click(R.id.btn_save_symbol_select)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).size == 3 })
        openArrange(app)
        // Dragging row 2, XAUUSD, to the top gives XAUUSD, BTCUSD, GBPUSD.
        drag(app, app.view(R.id.recycler_view_arrange_symbols), 2, 0)
        app.click(R.id.btn_ok_symbol_arrange)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app) == listOf("XAUUSD", "BTCUSD", "GBPUSD") })

        // The process goes to the background (state saved) and starts anew from the saved state;
        // the saved quotes are left out, so the tab waits for the first quotes of the new session.
        app.controller.pause().stop().destroy()
        // Idling the main looper for a second lets the destroy and any pending posts run before
        // GlobalState is rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The account, the session data and both symbol lists are cleared before
        // restorePersistedState, so the choice and order can only come from what was persisted.
        GlobalState.currentAccount = null
        GlobalState.clearSessionData()
        GlobalState.visibleSymbols.clear()
        GlobalState.savedSymbolOrder.clear()
        GlobalState.restorePersistedState()
        GlobalState.quotes.clear()
        val loadingWhenBuilt = ArrayList<Int>()
        // The watcher is registered before the activity opens, so it captures the loading view's
        // visibility at the moment the tab's view is built.
        watchQuotesTabCreation { loadingWhenBuilt.add(it.findViewById<View>(R.id.loading_progress).visibility) }
        val again = AppDriver().open()
        // Exactly one quotes tab view was built, and the progress indicator was showing when it
        // was built.
        assertEquals(listOf(View.VISIBLE), loadingWhenBuilt)
        // The restored order comes back once the new session connects and sends quotes.
        assertTrue(again.runUntil { GlobalState.connected && shown(again) == listOf("XAUUSD", "BTCUSD", "GBPUSD") })
        assertEquals(View.GONE, again.view<View>(R.id.loading_progress).visibility)
        AppDriver.closeAll()

        // another account has its own (here: no) choice; the closing socket may still hand over
        // account figures for a moment, which would leave an account behind the log-out
        Thread.sleep(500)
        // reset clears the lists and locks one-click trading again; account 100002 must then show
        // the default alphabetical rows.
        reset()
        assertEquals(listOf("AUDUSD", "BTCUSD", "ETHUSD", "EURUSD", "GBPUSD"), shown(loggedIn(100002)).take(5))
    }

    // ------------------------------------------------------------------ rules and branches

    @Test
    fun sheetOffersNoNewOrderWhileDisconnectedAndClosesOnTheBackground() {
        val app = loggedIn()
        WebSocketManager.instance.disconnect()
        // run(100) lets the disconnect reach the UI before the sheet is opened.
        app.run(100)
        row(app, "EURUSD").performClick()
        app.run(200)
        assertEquals(View.VISIBLE, app.view<View>(R.id.symbol_detail_overlay_container).visibility)
        // While disconnected, the sheet hides new order but still offers details.
        assertEquals(View.GONE, app.view<View>(R.id.bs_btn_new_order).visibility)
        assertEquals(View.VISIBLE, app.view<View>(R.id.bs_btn_details).visibility)
        // Tapping the background around the sheet closes it without navigating.
        app.click(R.id.overlay_background)
        assertTrue(app.runUntil { app.view<View>(R.id.symbol_detail_overlay_container).visibility == View.GONE })
        assertEquals(R.id.quotesFragment, app.destination)
    }

    @Test
    fun closingAddSymbolsAndBackFromArrangeDiscardTheChanges() {
        val app = loggedIn()
        openAddSymbols(app)
        pick(app, "btc")
        // Closing discards the btc pick, so the adapter still has all six rows.
        app.click(R.id.btn_close_symbol_select)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).isNotEmpty() })
        assertEquals(6, quotesList(app).adapter!!.itemCount)

        openArrange(app)
        // Moving AUDUSD from row 0 to row 2 shows on the arrange screen, but back discards it, so
        // the tab keeps the alphabetical order.
        drag(app, app.view(R.id.recycler_view_arrange_symbols), 0, 2)
        assertEquals("AUDUSD", arrangeRows(app)[2])
        app.click(R.id.btn_back_symbol_arrange)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).isNotEmpty() })
        assertEquals(listOf("AUDUSD", "BTCUSD", "ETHUSD", "EURUSD", "GBPUSD"), shown(app).take(5))
    }

    @Test
    fun symbolsAddedAfterArrangingFollowTheSavedOrder() {
        val app = loggedIn()
        openAddSymbols(app)
        pick(app, "gbp", "xau")
        app.click(R.id.btn_save_symbol_select)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app).size == 2 })
        openArrange(app)
        // Dragging row 1, XAUUSD, to the top gives XAUUSD, GBPUSD.
        drag(app, app.view(R.id.recycler_view_arrange_symbols), 1, 0)
        app.click(R.id.btn_ok_symbol_arrange)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app) == listOf("XAUUSD", "GBPUSD") })

        openAddSymbols(app)
        // AUDUSD is added after the order was saved; it is appended at the end rather than sorted
        // in, where it would come first.
        pick(app, "aud")
        app.click(R.id.btn_save_symbol_select)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && shown(app) == listOf("XAUUSD", "GBPUSD", "AUDUSD") })
        openArrange(app)
        // The arrange screen lists the same order as the tab.
        assertEquals(listOf("XAUUSD", "GBPUSD", "AUDUSD"), arrangeRows(app))
    }

    // ------------------------------------------------------------------ helpers

    private fun loggedIn(login: Long = 100001): AppDriver {
        val app = AppDriver().start()
        assertTrue(app.runUntil { app.view<Spinner>(R.id.server_spinner).count > 0 })
        app.logIn(login, app.standIn.account(login).masterPassword)
        assertTrue(app.runUntil { app.destination == R.id.quotesFragment && GlobalState.connected })
        // At least five rows must be attached before a test reads them; the take(5) checks in the
        // tests depend on this.
        assertTrue(app.runUntil { shown(app).size >= 5 })
        return app
    }

    /** The text of view [id] of the screen shown, empty while it is not there. */
    private fun shownText(app: AppDriver, id: Int): String =
        app.activity.findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Children are sorted by top because a RecyclerView's child order need not match screen order
     * after moves and drags.
     */
    private fun children(list: ViewGroup): List<View> =
        (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }

    private fun quotesList(app: AppDriver) = app.view<RecyclerView>(R.id.recycler_view_quotes)

    /**
     * Quote rows carry quote_symbol and one-click rows carry detail_symbol; a row with neither
     * gives null, which shown drops.
     */
    private fun symbolOf(row: View): String? =
        (row.findViewById<TextView>(R.id.quote_symbol) ?: row.findViewById(R.id.detail_symbol))?.text?.toString()

    /** The symbols of the quote rows on screen, top to bottom. */
    private fun shown(app: AppDriver): List<String> {
        // Returns an empty list while the quotes list is off screen, so waits can poll it during
        // navigation.
        val list = app.activity.findViewById<RecyclerView>(R.id.recycler_view_quotes) ?: return emptyList()
        return children(list).mapNotNull { symbolOf(it) }
    }

    /**
     * first throws NoSuchElementException when no attached row shows that symbol.
     */
    private fun row(app: AppDriver, symbol: String): View = children(quotesList(app)).first { symbolOf(it) == symbol }

    /** Label to value of the rows in a details section. */
    private fun rows(container: LinearLayout): Map<String, String> = children(container).associate {
        // associate keeps the last value if two rows share a label.
        it.text(R.id.symbol_detail_row_label) to it.text(R.id.symbol_detail_row_value)
    }

    private fun toolbarButton(app: AppDriver, id: Int) {
        // The item's action view is absent until the screen has set up the toolbar menu, so it is
        // waited for before the click.
        assertTrue(app.runUntil { app.view<Toolbar>(R.id.toolbar).menu.findItem(id)?.actionView != null })
        app.view<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!.performClick()
    }

    private fun openAddSymbols(app: AppDriver) {
        toolbarButton(app, QuotesFragment.BUTTON_ADD)
        assertTrue(app.runUntil { app.destination == R.id.symbolSelectFragment && selectRows(app).isNotEmpty() })
    }

    private fun openArrange(app: AppDriver) {
        toolbarButton(app, QuotesFragment.BUTTON_ARRANGE)
        assertTrue(app.runUntil { app.destination == R.id.symbolArrangeFragment && arrangeRows(app).isNotEmpty() })
    }

    private fun selectRows(app: AppDriver): List<String> =
        children(app.view(R.id.recycler_view_symbols)).map { it.text(R.id.tv_symbol_title) }

    private fun selected(app: AppDriver, symbol: String): Boolean {
        val row = children(app.view(R.id.recycler_view_symbols)).first { it.text(R.id.tv_symbol_title) == symbol }
        // A row counts as selected only when its background is a ColorDrawable of exactly this
        // colour; any other drawable reads as unselected.
        return (row.background as? ColorDrawable)?.color == Color.parseColor("#CDEFF8")
    }

    /** Searches each text on the add-symbols screen and taps the one symbol found. */
    private fun pick(app: AppDriver, vararg searches: String) {
        for (s in searches) {
            app.type(R.id.et_search_symbol, s)
            val found = children(app.view(R.id.recycler_view_symbols))
            // Each search must narrow the list to exactly one row, and run(50) lets the tap take
            // effect before the next search.
            assertEquals(1, found.size)
            found[0].performClick()
            app.run(50)
        }
    }

    private fun arrangeRows(app: AppDriver): List<String> =
        children(app.view(R.id.recycler_view_arrange_symbols)).map { it.text(R.id.tv_arrange_symbol_name) }

    /**
     * Long-presses row [from] of [list] and drags it onto row [to], as a finger would. The last
     * move and the release come at once: a row held at the list's edge keeps the list scrolling.
     */
    private fun drag(app: AppDriver, list: RecyclerView, from: Int, to: Int) {
        val rows = children(list)
        // x is the row's horizontal centre, and y starts at its vertical centre.
        val x = rows[from].width / 2f
        var y = (rows[from].top + rows[from].bottom) / 2f
        // down is the step's sign: +1 moves the finger toward the bottom of the list and -1 toward
        // the top.
        val down = (to > from).let { if (it) 1 else -1 }
        // the dragged row ends 2 px past the target row's far edge
        val target = y + if (to > from) rows[to].bottom + 2f - rows[from].bottom else rows[to].top - 2f - rows[from].top
        val start = SystemClock.uptimeMillis()
        // Every event shares the down time start, as the events of one gesture must, and its
        // coordinates are relative to the list.
        fun send(action: Int) = list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN)
        // Holding for 800 ms passes Android's default long-press timeout, so the drag starts.
        app.run(800)
        // The finger moves in 10 px steps 30 ms apart until it is within 20 px of the target; in
        // the example, 14 steps take y from 175 to 35.
        while (Math.abs(target - y) > 20f) {
            y += down * 10f
            send(MotionEvent.ACTION_MOVE)
            app.run(30)
        }
        y = target
        send(MotionEvent.ACTION_MOVE)
        send(MotionEvent.ACTION_UP)
        // run(500) lets the drop settle before the rows are read.
        app.run(500)
    }

    private fun unlockOneClick(app: AppDriver) {
        app.view<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        app.run(100)
        val menu = app.view<ListView>(R.id.nav_view)
        val item = (0 until menu.adapter.count).first {
            (menu.adapter.getItem(it) as DrawerMenuAdapter.DrawerMenuItem).id == R.id.menu_one_click_trade
        }
        // performItemClick with a null view still calls the list's click listener with the
        // position and id.
        menu.performItemClick(null, item, item.toLong())
        app.run(200)
        // The latest dialog is taken as the unlock confirmation, and checkBox searches its
        // window's views for the box to tick.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        checkBox(dialog.window!!.decorView)!!.performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.run(200)
    }

    /**
     * Depth-first search that returns the first CheckBox in child order, or null if there is none.
     */
    private fun checkBox(v: View): CheckBox? = when (v) {
        is CheckBox -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { checkBox(v.getChildAt(it)) }
        else -> null
    }

    /** Calls [seen] with the quotes tab's view as soon as the next activity has built it. */
    private fun watchQuotesTabCreation(seen: (View) -> Unit) {
        // Registered on the application so the next activity created is caught; it unregisters
        // itself at once, so only that activity is watched.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: android.app.Activity, state: android.os.Bundle?) {
                (activity as MainActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: android.os.Bundle?) {
                        if (f is QuotesFragment) seen(v)
                    }
                }, true)
                activity.application.unregisterActivityLifecycleCallbacks(this)
            }
            override fun onActivityStarted(activity: android.app.Activity) {}
            override fun onActivityResumed(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivityStopped(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, state: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {}
        })
    }
}
