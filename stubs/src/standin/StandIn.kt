// Stand-in for the broker's portal, account service and trade server, which can't be had: one
// in-process server on 127.0.0.1 (okhttp3 MockWebServer) working from the files in stubs/data.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** A test account as the trade server holds it now (passwords change with req 201). */
data class TestAccount(val login: Long, val masterPassword: String, val investorPassword: String, val name: String, val group: String)

class StandIn private constructor(val dataDir: File) {
    private val gson = Gson()
    private val market = Market(JsonParser.parseString(File(dataDir, "symbols.json").readText()).asJsonArray)
    private val trade = TradeServer(dataDir, market)
    private val portalServer = MockWebServer()
    private val accountServer = MockWebServer()
    private val tradeServer = MockWebServer()
    private val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "standin-ticks").apply { isDaemon = true }
    }

    /** When set, served as ANDROID_VERSION instead of the value in data/MobileAppUpdates.Json. */
    @Volatile var androidVersion: String? = null
    /** Servers served as suspended ("isSuspend": true), whatever data/brokers.json says. */
    @Volatile var suspendedServers: Set<String> = emptySet()
    /** While true, the trade server drops each connection at once, as a server that can't be reached. */
    @Volatile var tradeServerDown = false

    val portalPort: Int get() = portalServer.port
    val tradePort: Int get() = tradeServer.port
    val accountPort: Int get() = ACCOUNT_PORT
    /** False when port 9004 was taken (e.g. by a standalone stand-in), so demo accounts can't be created here. */
    @Volatile var accountServiceStarted = false
        private set
    /** Value of the `ng_center` property: the portal's host:port. */
    val ngCenter: String get() = "127.0.0.1:$portalPort"
    /** Value of the `update_url` property: base URL of MobileAppUpdates.Json. */
    val updateUrl: String get() = "http://127.0.0.1:$portalPort/$UPDATE_PATH"
    /** The trade server's address, as /brokers announces it. */
    val tradeAddress: String get() = "127.0.0.1:$tradePort"

    /** All accounts (data file and created demo ones) with their current passwords. */
    fun accounts(): List<TestAccount> = trade.testAccounts()

    fun account(login: Long): TestAccount = accounts().first { it.login == login }

    private fun start() {
        val localhost = InetAddress.getByName("127.0.0.1")
        tradeServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
                    MockResponse().withWebSocketUpgrade(trade.Session())
                } else {
                    MockResponse().setResponseCode(400).setBody("WebSocket only")
                }

            override fun peek(): MockResponse =
                if (tradeServerDown) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) else super.peek()
        }
        tradeServer.start(localhost, 0)
        portalServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = portal(request)
        }
        portalServer.start(localhost, 0)
        accountServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = accountService(request)
        }
        try {
            accountServer.start(localhost, ACCOUNT_PORT)
            accountServiceStarted = true
        } catch (e: Exception) {
            System.err.println("stand-in: account service not started, port $ACCOUNT_PORT is taken: ${e.message}")
        }
        trade.onTick(System.currentTimeMillis())
        ticker.scheduleAtFixedRate({
            try {
                trade.onTick(System.currentTimeMillis())
            } catch (e: Exception) {
                System.err.println("stand-in: tick failed: $e")
            }
        }, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS)
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun notFound() = MockResponse().setResponseCode(404).setBody("Not found")

    /** GET /brokers, GET /icon/<id>.png, GET /downloads/app/MobileAppUpdates.Json */
    private fun portal(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: return notFound()
        if (request.method != "GET") return notFound()
        return when {
            path == "/brokers" -> {
                val brokers = JsonParser.parseString(File(dataDir, "brokers.json").readText().replace("{trade_port}", "$tradePort"))
                for (broker in brokers.asJsonArray) for (server in broker.asJsonObject.getAsJsonArray("servers")) {
                    if (server.asJsonObject["name"].asString in suspendedServers) server.asJsonObject.addProperty("isSuspend", true)
                }
                json(gson.toJson(brokers))
            }
            path.startsWith("/icon/") -> {
                val name = path.removePrefix("/icon/")
                val file = File(File(dataDir, "icons"), name)
                if (name.matches(Regex("[A-Za-z0-9_-]+\\.png")) && file.isFile) {
                    MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(file.readBytes()))
                } else notFound()
            }
            path == "/${UPDATE_PATH}MobileAppUpdates.Json" -> {
                val update = JsonParser.parseString(File(dataDir, "MobileAppUpdates.Json").readText()).asJsonObject
                androidVersion?.let { update.addProperty("ANDROID_VERSION", it) }
                json(gson.toJson(update))
            }
            else -> notFound()
        }
    }

    /** POST /account/create with an AccountCreateRequest body. */
    private fun accountService(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.requestUrl?.encodedPath != "/account/create") return notFound()
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
            ?: return MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid JSON body\"}")
        return json(gson.toJson(trade.createAccount(body)))
    }

    /** Stops the servers and the ticks, and forgets this instance (ensureRunning starts a new one). */
    fun shutdown() {
        ticker.shutdownNow()
        trade.closeSessions()
        for (server in listOf(tradeServer, portalServer, accountServer)) runCatching { server.shutdown() }
        System.clearProperty("ng_center")
        System.clearProperty("update_url")
        synchronized(StandIn) { if (instance === this) instance = null }
    }

    companion object {
        const val ACCOUNT_PORT = 9004
        /** Path of ApiClient's update base URL. */
        const val UPDATE_PATH = "downloads/app/"
        const val TICK_MILLIS = 300L

        @Volatile private var instance: StandIn? = null

        /** Starts the stand-in once per class loader (or returns the running one) and points ng_center and update_url at it. */
        @JvmStatic
        fun ensureRunning(): StandIn = synchronized(this) {
            (instance ?: StandIn(dataDir()).also { it.start(); instance = it }).also {
                // Test classes in another Robolectric class loader run their own stand-in: point the app at this one.
                System.setProperty("ng_center", it.ngCenter)
                System.setProperty("update_url", it.updateUrl)
            }
        }

        /** stubs/data: the `standin_data` property, else found from the working directory. */
        fun dataDir(): File {
            System.getProperty("standin_data")?.let { return File(it) }
            return listOf("stubs/data", "data", "../stubs/data").map { File(it) }
                .firstOrNull { File(it, "symbols.json").isFile }?.absoluteFile
                ?: error("stand-in data not found: run from the project root or set -Dstandin_data=<path to stubs/data>")
        }
    }
}
