package brarorex.nextgen

import android.app.Application
import android.os.Looper
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.PreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandIn

/** WebSocketManager against the stand-in trade server, without screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TradeSessionTest {

    private val standIn = StandIn.ensureRunning()
    private val events = java.util.Collections.synchronizedList(ArrayList<String>())
    private val listener = object : ProtocolListener {
        override fun onConnectionChanged(connected: Boolean) { events.add("connected=$connected") }
        override fun onLoginFailure(reason: String) { events.add("failure=$reason") }
        override fun onTradeResult(status: Int, message: String, orderId: Long, success: Boolean) {
            events.add("trade=$success $message")
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun account(login: Long, password: String) = Account(
        login = login, password = password, broker = Broker(name = "Alphaax Markets"),
        server = Server(name = "AlphaaxMarkets-Demo", host = "127.0.0.1", port = standIn.tradePort)
    )

    private fun logIn(account: Account) {
        GlobalState.switchAccount(account)
        WebSocketManager.getInstance().setProtocolListener(listener)
        WebSocketManager.restartWithNewAccount(account)
    }

    @Before
    fun setUp() {
        PreferencesManager.init(RuntimeEnvironment.getApplication())
        WebSocketManager.instance.autoReconnect = false
    }

    @After
    fun tearDown() {
        WebSocketManager.instance.disconnect()
        WebSocketManager.instance.setProtocolListener(null)
    }

    @Test
    fun loginBringsAccountSymbolsAndMovingQuotes() {
        val known = standIn.account(100001)
        logIn(account(known.login, known.masterPassword))
        waitUntil { "connected=true" in events && GlobalState.connected }
        assertEquals(known.login, GlobalState.currentAccount?.login)
        assertTrue(GlobalState.symbolsByName.keys.containsAll(listOf("EURUSD", "BTCUSD")))
        waitUntil { GlobalState.getQuoteForSymbol("EURUSD") != null }
        val first = GlobalState.getQuoteForSymbol("EURUSD")!!.bid
        waitUntil { GlobalState.getQuoteForSymbol("EURUSD")!!.bid != first }
    }

    @Test
    fun wrongPasswordEndsInLoginFailure() {
        logIn(account(100002, "not-the-password"))
        waitUntil { events.any { it.startsWith("failure=") } }
        assertEquals(null, GlobalState.currentAccount)
        assertTrue("connected=true" !in events)
    }

    @Test
    fun marketBuyOpensPositionWhoseProfitFollowsTicks() {
        val known = standIn.account(100002)
        logIn(account(known.login, known.masterPassword))
        waitUntil { GlobalState.connected && GlobalState.getQuoteForSymbol("EURUSD") != null }
        WebSocketManager.getInstance().createNewOrder("EURUSD", 0, 0.1)
        waitUntil { events.any { it.startsWith("trade=") } }
        assertTrue(events.toString(), events.any { it.startsWith("trade=true Buy 0.10 EURUSD") })
        waitUntil { GlobalState.openPositions.values.any { it.symbol == "EURUSD" && it.isBuyPosition() } }
        val ticket = GlobalState.openPositions.values.first { it.symbol == "EURUSD" }.ticket
        assertEquals(0.1, GlobalState.openPositions[ticket]!!.volume, 1e-9)
        val profit = GlobalState.openPositions[ticket]!!.currentProfit
        waitUntil { GlobalState.openPositions[ticket]!!.currentProfit != profit }
        WebSocketManager.getInstance().closePosition(ticket, "EURUSD", ticket, 1000)
        waitUntil { ticket !in GlobalState.openPositions }
    }
}
