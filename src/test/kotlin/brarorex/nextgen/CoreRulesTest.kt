/*
 * Feeds JSON replies to the app's WebSocketResponseHandler and checks the GlobalState and
 * preferences that result, without a server or a screen. The handler's results show up later on
 * the main looper, so each check polls with waitUntil. setUp opens the preferences and empties the
 * account and session before each test. The cases cover login replies and refusals, quote ticks
 * repricing positions, candles built from ticks, the order of state updates, broker equality,
 * merging trade history, saving and restoring a snapshot, and the saved-accounts list.
 */
package brarorex.nextgen

import android.os.Looper
import android.app.Application
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Server
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketResponseHandler
import brarorex.nextgen.network.models.response.BrokerResponse
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager
import brarorex.nextgen.util.ProfitCalculator
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the network and state layers rest on, fed through the app's own response handler. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreRulesTest {

    /**
     * Set by the listener below and cleared by the test before it waits on the next refusal.
     */
    private var loginFailure: String? = null
    private val listener = object : ProtocolListener {
        override fun onLoginFailure(reason: String) { loginFailure = reason }
    }
    /**
     * The listener is passed through a lambda, so the handler asks for it each time it reports.
     */
    private val handler = WebSocketResponseHandler(Gson(), { listener })

    /**
     * Runs the main looper every 10 ms for up to 5 s, then asserts, so a reply that never takes
     * effect fails the test instead of hanging it.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Before
    fun setUp() {
        PreferencesManager.init(RuntimeEnvironment.getApplication())
        GlobalState.currentAccount = null
        GlobalState.clearSessionData()
    }

    @Test
    fun loginResponseBecomesCurrentAccountAndRefusalHidesAddresses() {
        GlobalState.loginAccount = Account(login = 5001, password = "pw", broker = Broker(name = "Alphaax"))
        // In a raw string \\ stays two characters, which JSON reads as one backslash, so the group
        // arrives as Demo\USD.
        handler.handleMessage("""{"res_code":1,"state":1,"login":5001,"name":"Ann","group":"Demo\\USD","balance":1000.0,"leverage":100}""")
        waitUntil { GlobalState.currentAccount != null }
        val account = GlobalState.currentAccount!!
        assertEquals(5001L, account.login)
        assertEquals("Ann", account.clientName)
        assertTrue(account.isDemoAccount)
        assertEquals(1000.0, account.balance, 0.0)

        // A refusal that names an address is reported only as "Communication error", and the
        // account set just above is cleared.
        handler.handleMessage("""{"res_code":1,"err_msg":"cannot reach 10.1.2.3:443"}""")
        waitUntil { loginFailure != null }
        assertEquals("Communication error", loginFailure)
        assertNull(GlobalState.currentAccount)

        loginFailure = null
        handler.handleMessage("""{"res_code":1,"err_msg":"Invalid password"}""")
        waitUntil { loginFailure != null }
        assertEquals("Invalid password", loginFailure)
    }

    @Test
    fun quoteTickRepricesOpenPositionsOfItsSymbol() {
        GlobalState.setSymbols(listOf(Symbol(symbol = "EURUSD"), Symbol(symbol = "GBPUSD")))
        GlobalState.symbolsReady = true
        // Three positions: a buy and a sell on EURUSD and a buy on GBPUSD, so a tick for one
        // symbol can be seen to leave the other alone.
        handler.handleMessage(
            """{"res_code":4,"balance":1000.0,"equity":1000.0,"margin":0.0,"array":[
              {"ticket":1,"symbol":"EURUSD","type":"buy","volume":10000,"price":1.1,"csize":100000,"r_profit":1},
              {"ticket":2,"symbol":"EURUSD","type":"sell","volume":20000,"price":1.1,"csize":100000,"r_profit":1},
              {"ticket":3,"symbol":"GBPUSD","type":"buy","volume":10000,"price":1.3,"csize":100000,"r_profit":1}]}"""
        )
        waitUntil { GlobalState.openPositions.size == 3 }
        assertEquals(1.1, GlobalState.openPositions[1]!!.price, 0.0)
        // A volume of 10000 is stored as 1.0.
        assertEquals(1.0, GlobalState.openPositions[1]!!.volume, 0.0)

        // A buy is priced at the bid and a sell at the ask. Buy: (1.105 − 1.1) × 1.0 × 100000 =
        // 500. Sell with volume 2.0: (1.1 − 1.107) × 2.0 × 100000 = −1400. Together they make the
        // −900 checked below.
        handler.handleMessage("""{"res_code":2,"symbol":"EURUSD","bid":1.105,"ask":1.107}""")
        waitUntil { GlobalState.openPositions.values.count { it.currentProfit != 0.0 } == 2 }
        val buy = GlobalState.openPositions[1]!!
        val sell = GlobalState.openPositions[2]!!
        assertEquals(1.105, buy.currentPrice, 0.0)
        assertEquals(1.107, sell.currentPrice, 0.0)
        assertEquals(500.0, buy.currentProfit, 1e-6)
        assertEquals(-1400.0, sell.currentProfit, 1e-6)
        // GBPUSD had no tick, so ticket 3 keeps a current price of 0 and is left out of the two
        // changed profits.
        assertEquals(0.0, GlobalState.openPositions[3]!!.currentPrice, 0.0)
        assertEquals(-900.0, ProfitCalculator.calculateTotalProfit(GlobalState.openPositions.values.toList()), 1e-6)
    }

    @Test
    fun ticksStartCandlesAtCalendarWeeksAndAfterAGap() {
        GlobalState.setSymbols(listOf(Symbol(symbol = "EURUSD")))
        GlobalState.symbolsReady = true
        GlobalState.setChartSymbol("EURUSD")
        // Loads one history bar at first, then sends ticks whose bids are 1.20, 1.21 and so on, so
        // each tick's close can be recognised. It returns the candle times and clears the chart
        // for the next call.
        fun candleTimes(interval: Int, first: Long, vararg ticks: Long): List<Long> {
            handler.handleMessage("""{"res_code":3,"symbol":"EURUSD","interval":$interval,"array":[{"x":$first,"open":1.1,"high":1.1,"low":1.1,"close":1.1}]}""")
            waitUntil { GlobalState.chart.interval == interval && GlobalState.chart.history.size == 1 }
            ticks.forEachIndexed { i, time ->
                handler.handleMessage("""{"res_code":2,"symbol":"EURUSD","bid":1.2$i,"ask":1.3,"server_time":$time}""")
                waitUntil { GlobalState.chart.history.last().close == "1.2$i".toDouble() }
            }
            return GlobalState.chart.history.map { it.timestamp }.also { GlobalState.chart.clear() }
        }
        // Weekly: Friday 6 March 2026 12:00 UTC; Saturday the 7th is the same week, Tuesday the 10th the next.
        assertEquals(listOf(1772798400L, 1773144000L), candleTimes(10080, 1772798400, 1772884800, 1773144000))
        // 4 hours: Friday 20:10 UTC, then Monday 20:50 after the weekend's close.
        assertEquals(listOf(1772827800L, 1773089400L), candleTimes(240, 1772827800, 1773089400))
    }

    @Test
    fun aMainThreadStateUpdateIsNotUndoneByAnEarlierBackgroundOne() {
        // join() makes the background update happen first; the main-thread update after it must
        // still win once the looper has run.
        Thread { GlobalState.setLoading(true) }.apply { start(); join() }
        GlobalState.setLoading(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, GlobalState.uiState.value!!.isLoading)
    }

    @Test
    fun brokersThatAreEqualHashAlike() {
        val broker = BrokerResponse(type = "live", id = 3, name = "Alphaax", parentId = 1)
        val sameBroker = broker.copy(type = "demo", parentId = 2)
        // Brokers that differ only in type and parentId count as equal, and the one-element set
        // shows that their hash codes agree too.
        assertEquals(broker, sameBroker)
        assertEquals(1, setOf(broker, sameBroker).size)
    }

    @Test
    fun tradeHistoryKeepsAlreadyKnownTickets() {
        GlobalState.setHistoryPositions(listOf(Position(ticket = 7, symbol = "EURUSD", type = "buy", profit = 5.0)))
        handler.handleMessage(
            """{"res_code":5,"positions":[{"ticket":7,"symbol":"EURUSD","type":"buy","profit":99.0},
              {"ticket":8,"symbol":"GBPUSD","type":"sell","profit":-2.0}],
              "deals":[{"ticket":70,"symbol":"EURUSD","volume":1.0,"type":0}]}"""
        )
        waitUntil { GlobalState.positions.size == 2 && GlobalState.deals.size == 1 }
        // Ticket 7 was already known, so its profit of 5.0 stays and the reply's 99.0 is ignored;
        // only the new ticket 8 is added.
        assertEquals(5.0, GlobalState.positions[7]!!.profit, 0.0)
        assertEquals(-2.0, GlobalState.positions[8]!!.profit, 0.0)
    }

    @Test
    fun snapshotIsPersistedAndRestoredDisconnected() {
        GlobalState.initialize(RuntimeEnvironment.getApplication())
        val account = Account(login = 42, name = "Bob", server = Server(host = "127.0.0.1", port = 1))
        GlobalState.switchAccount(account)
        GlobalState.onLoginSuccess(account)
        GlobalState.setSymbols(listOf(Symbol(symbol = "XAUUSD")))
        GlobalState.setOpenPositions(listOf(Position(ticket = 11, symbol = "XAUUSD", type = "sell")))
        GlobalState.updateQuote(Quote(symbol = "XAUUSD", bid = 2000.0, ask = 2001.0))
        // The snapshot is taken while connected, yet after the restore the UI reports logged in
        // but not connected.
        GlobalState.connected = true
        GlobalState.persistData()

        GlobalState.currentAccount = null
        GlobalState.clearSessionData()
        GlobalState.restorePersistedState()

        assertEquals(42L, GlobalState.currentAccount?.login)
        assertEquals(listOf(11L), GlobalState.openPositions.keys.toList())
        assertEquals("XAUUSD", GlobalState.symbolsByName["XAUUSD"]?.symbol)
        assertEquals(2001.0, GlobalState.getQuoteForSymbol("XAUUSD")!!.ask, 0.0)
        assertTrue(GlobalState.ui.isLoggedIn)
        assertEquals(false, GlobalState.ui.isConnected)
    }

    @Test
    fun preferencesKeepSavedAccountsAndLastFragment() {
        val prefs = PreferencesManager.getInstance()
        prefs.clear()
        assertNull(prefs.getLastFragment())
        prefs.setLastFragment(1234)
        assertEquals(1234, prefs.getLastFragment())

        prefs.saveAccountInfo(Account(login = 1, password = "a", broker = Broker(id = "b1")))
        prefs.saveAccountInfo(Account(login = 2, password = "b", broker = Broker(id = "b1")))
        prefs.saveAccountInfo(Account(login = 1, password = "c", broker = Broker(id = "b1")))
        // Saving the same login and broker id again replaces the old entry and puts it last: after
        // the third save the list is 2, then 1 with c. The fourth save has a different broker, so
        // it is added as a new entry, which gives 2, 1, 1 with passwords b, c, d.
        prefs.saveAccountInfo(Account(login = 1, password = "d", broker = Broker(id = "b2")))
        val saved = prefs.getSavedAccounts()
        assertEquals(listOf(2L, 1L, 1L), saved.map { it.login })
        assertEquals(listOf("b", "c", "d"), saved.map { it.password })
    }
}
