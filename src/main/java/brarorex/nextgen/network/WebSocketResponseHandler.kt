/*
 * Turns raw websocket text frames into app state. A quick scan for res_code sorts each frame into
 * one of three queues. A single-threaded background worker then drains them: account,
 * pending-order and trade-result frames first, other control frames next, price ticks last. Each
 * frame is parsed with Gson into WsMessageResponse and dispatched on res_code to a handler, which
 * converts Gson maps or already typed models into Candle, Position, Order, Deal, Mail and Symbol
 * objects and writes them to GlobalState. After every non-tick frame GlobalState is marked
 * changed, the code is emitted and the current listener is called.
 */
package brarorex.nextgen.network

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Mail
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.network.models.ws.WsMessageResponse
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.states.MailAttachmentEvent
import brarorex.nextgen.states.TradeResultEvent
import brarorex.nextgen.util.ChartDataProcessor
import brarorex.nextgen.util.ProfitCalculator

/**
 * parsing and routing of websocket responses.
 *
 * listeners are supplied via a provider and looked up again on every callback.
 */
class WebSocketResponseHandler(
    private val gson: Gson,
    private val listenerProvider: () -> ProtocolListener?,
    private val onLoginStateChanged: (Boolean) -> Unit = {},
    private val onSessionReady: () -> Unit = {}  // called once the symbols list has been loaded
) {

    // Calls the provider on every use instead of caching its result, so a listener swapped or
    // cleared after construction is seen by the next callback; a null result just skips
    // notification.
    private fun getListener(): ProtocolListener? = listenerProvider()

    companion object {
        private const val TAG = "WsResponseHandler"
    }

    // background scope for handling heavy operations
    private val backgroundScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    // reusable chart processor for tick updates
    private val chartProcessor = ChartDataProcessor()

    // thread-safe priority lanes: critical control events first, then best-effort ticks.
    private val laneLock = Any()
    // Kotlin's ArrayDeque is not synchronized, so every read or write of these three deques,
    // including the size reads in processData, happens under laneLock.
    private val priorityLane = ArrayDeque<String>()
    // Holds login, price history, trade history, symbols, password and mail frames, unknown codes,
    // and any frame whose res_code could not be read.
    private val controlLane = ArrayDeque<String>()
    // Only res_code 2 lands here, and it is taken only when both other lanes are empty, so a burst
    // of control frames delays ticks.
    private val tickLane = ArrayDeque<String>()

    /**
     * queues a raw websocket response and drains the queues
     * on a single background worker
     */
    fun handleMessage(rawMessage: String) {
        // Enqueueing happens on the caller's thread before the launch, so frames within one lane
        // keep the order in which handleMessage was called.
        enqueue(rawMessage)
        // Every call launches a drain, but the scope allows one coroutine at a time, so drains run
        // one after another. One drain may empty frames queued by many calls, and later drains
        // then find nothing and return at once.
        backgroundScope.launch {
            drain()
        }
    }

    private fun enqueue(rawMessage: String) {
        // The string scan runs outside the lock; only the deque insert is guarded.
        val resCode = extractResCode(rawMessage)
        synchronized(laneLock) {
            when (resCode) {
                // Frames with res_code 4, 6 and 7 go to handleAccountInfo, handlePendingOrders and
                // handleTradeResult, and they jump ahead of everything else.
                2 -> tickLane.add(rawMessage)
                4,
                6,
                7 -> priorityLane.add(rawMessage)
                else -> controlLane.add(rawMessage)
            }
        }
    }

    // Loops until all three lanes are empty. The priority lane is checked again before every
    // frame, so a priority frame that arrives mid-drain is taken next, ahead of any remaining
    // control or tick frames.
    private fun drain() {
        while (true) {
            // The lock is held only while popping; parsing and handling run outside it, so
            // handleMessage can keep enqueuing meanwhile.
            val next = synchronized(laneLock) {
                when {
                    priorityLane.isNotEmpty() -> priorityLane.removeFirst()
                    controlLane.isNotEmpty() -> controlLane.removeFirst()
                    tickLane.isNotEmpty() -> tickLane.removeFirst()
                    else -> null
                }
            } ?: break

            try {
                // Gson returns null rather than throwing for an empty frame, which is logged and
                // skipped.
                val response = gson.fromJson(next, WsMessageResponse::class.java)
                if (response == null) {
                    Log.w(TAG, "failed to parse response")
                    continue
                }
                processData(response, next)
            } catch (e: Exception) {
                val snippet = next.take(200)
                Log.e(TAG, "error handling message: ${e.message}, raw: $snippet", e)
            }
        }
    }

    /**
     * Fast-path extraction for "res_code" to prioritize tick/account/trade updates.
     * Returns null if the field is missing or malformed.
     */
    private fun extractResCode(raw: String): Int? {
        // The key must appear exactly as "res_code": with no space before the colon, and its first
        // occurrence anywhere in the text is used. Only spaces are skipped after the colon.
        // Example: {"res_code": 7} skips one space, reads "7" and returns 7. A quoted "7" or a
        // negative value returns null, and so does a digit run too long for Int, via toIntOrNull;
        // those frames go to the control lane.
        val key = "\"res_code\":"
        val keyIndex = raw.indexOf(key)
        if (keyIndex < 0) return null
        var i = keyIndex + key.length
        // skip spaces
        while (i < raw.length && raw[i] == ' ') i++
        val start = i
        // read digits
        while (i < raw.length && raw[i].isDigit()) i++
        if (i == start) return null
        return raw.substring(start, i).toIntOrNull()
    }

    /**
     * processes parsed response data and notifies listeners
     */
    private fun processData(response: WsMessageResponse, rawMessage: String) {
        // Ticks are not logged; for other frames the lane sizes are read under the lock to show
        // the backlog at that moment.
        if (response.resCode != 2) {
            val queueStats = synchronized(laneLock) {
                "priority=${priorityLane.size} control=${controlLane.size} ticks=${tickLane.size}"
            }
            // login responses carry the session token, so their body is not logged
            val body = if (response.resCode == 1) "<login response>" else rawMessage
            Log.d("Response", "[$queueStats] $body")
        }

        when (response.resCode) {
            1 -> handleLoginResponse(response)
            2 -> handlePriceQuote(response)
            3 -> handlePriceHistory(response)
            4 -> handleAccountInfo(response)
            5 -> handleTradeHistory(response)
            6 -> handlePendingOrders(response)
            7 -> handleTradeResult(response)
            8 -> handleSymbols(response)
            // Codes 610 and 201 both reach handleChangePassword and differ only in the success
            // flag passed.
            610 -> handleChangePassword(response, true)
            201 -> handleChangePassword(response, false)
            120 -> handleMailbox(response)
            121 -> handleMailRead(response)
            122 -> handleMailAttachment(response)
            else -> Log.w(TAG, "unknown res_code ${response.resCode}, raw: ${rawMessage.take(200)}")
        }

        // notify listener for every non-tick response
        if (response.resCode != 2) {
            // Runs after the handler, so anything reacting to the emitted code or to onResponse
            // sees state the handler already wrote. It also runs for unknown codes and for
            // handlers that returned early.
            GlobalState.markAllChanged()
            GlobalState.emitResponseCode(response.resCode)
            getListener()?.onResponse(response.resCode)
        }
    }

    /**
     * handles login responses (both success and failure)
     */
    private fun handleLoginResponse(response: WsMessageResponse) {
        // Cleared on every login response, before the success check; handlePriceQuote drops every
        // tick while this flag is false.
        GlobalState.symbolsReady = false
        // The login counts as failed when state is missing or errorMsg is non-empty, even if state
        // is present.
        if (response.state == null || !response.errorMsg.isNullOrEmpty()) {
            val errMsg = response.errorMsg
            // An error text containing four dot-separated groups of one to three digits is
            // replaced as a whole by "Communication error"; otherwise the server text is used, or
            // "Unknown error" when it is null.
            val clean = if (errMsg != null && "\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b".toRegex().containsMatchIn(errMsg)) {
                "Communication error"
            } else {
                response.errorMsg ?: "Unknown error"
            }
            Log.w(TAG, "login failed: $clean")
            onLoginStateChanged(false)
            GlobalState.onLoginFailure(clean)
            GlobalState.addJournalText("failed to login")
            GlobalState.saveJournalText()
            getListener()?.onLoginFailure(clean)
            return
        }

        // login succeeded - populate account state
        val me = GlobalState.loginAccount
        // On success the existing loginAccount is updated in place; without one, the method
        // returns without changing login state or notifying anyone.
        if (me == null) {
            Log.e(TAG, "login account is null after login response")
            return
        }
        // Update client name from response if provided
        if (!response.clientName.isNullOrEmpty()) {
            // clientName is replaced only by a non-empty value, while name below takes
            // response.clientName even when it is null or empty.
            me.clientName = response.clientName
        }
        // For example, group "Demo-USD" lowercases to contain "demo" and gives true; a null group
        // compares null == true and gives false.
        me.isDemoAccount = response.group?.lowercase()?.contains("demo") == true
        // Fields wrapped in let keep their previous value when absent from the response. The plain
        // assignments from country to timezone overwrite with null when absent.
        response.balance?.let { me.balance = it }
        response.credit?.let { me.credit = it }
        response.equity?.let { me.equity = it }
        response.marginFree?.let { me.marginFree = it }
        response.currency?.let { me.currency = it }
        response.leverage?.let { me.leverage = it }
        me.country = response.country
        me.email = response.email
        me.login = response.login
        me.name = response.clientName
        me.phone = response.phone
        me.registrationTime = response.registrationTime
        me.rights = response.rights
        me.timezone = response.timezone
        response.isInvestorPassword?.let { me.isInvestor = it }
        response.token?.let { me.token = it }

        // Order of effects: login-state callback, GlobalState success, persisting the account,
        // journal entry, then the listener.
        onLoginStateChanged(true)
        GlobalState.onLoginSuccess(me)
        GlobalState.saveLogin(me)
        GlobalState.addJournalText("succeed to login with ${me.login}")
        GlobalState.saveJournalText()
        getListener()?.onLoginSuccess(me)
    }

    /**
     * handles real-time price quote updates
     * updates quote, open positions, and chart if applicable
     */
    private fun handlePriceQuote(response: WsMessageResponse) {
        // wait for symbols to be loaded before processing quotes
        if (!GlobalState.symbolsReady) return
        // A tick lacking symbol, bid or ask is dropped without updating anything.
        val symbol = response.symbol ?: return
        val bid = response.bid ?: return
        val ask = response.ask ?: return

        // build quote object
        val q = Quote().apply {
            this.symbol = symbol
            this.bid = bid
            this.ask = ask
            val rawVol = response.volume ?: 0L
            // Integer division: a raw 25000 gives 2 and 9999 gives 0. The min, max and step
            // volumes below use floating division, so 100 gives 0.01.
            this.volume = rawVol / 10000L
            this.timestamp = response.timestamp.toSeconds()
            this.serverTime = response.serverTime.toSeconds()
            // Without server high and low values, the tick's own ask and bid stand in.
            this.high = response.high ?: ask
            this.low = response.low ?: bid
            response.bid_high?.let { this.bid_high = it }
            response.bid_low?.let { this.bid_low = it }
            response.ask_high?.let { this.ask_high = it }
            response.ask_low?.let { this.ask_low = it }
            response.min_vol?.let { this.min_vol = it / 10000.0 }
            response.max_vol?.let { this.max_vol = it / 10000.0 }
            response.step_vol?.let { this.step_vol = it / 10000.0 }
            this.digits = response.digits ?: 5
        }
        GlobalState.updateQuote(q)

        // update open positions for this symbol if any
        val ticketsForSymbol = GlobalState.symbolPositions[symbol]
        // Tickets listed for the symbol but missing from openPositions are skipped.
        if (ticketsForSymbol != null && ticketsForSymbol.isNotEmpty()) {
            val updated = ArrayList<Position>(ticketsForSymbol.size)
            for (ticket in ticketsForSymbol) {
                val position = GlobalState.openPositions[ticket] ?: continue
                // Buy positions are valued at bid and all others at ask. The Position objects in
                // openPositions are changed in place before applyPositionProfits receives them.
                position.currentPrice = if (position.isBuyPosition()) q.bid else q.ask
                position.currentProfit = ProfitCalculator.calculatePositionProfit(position)
                updated.add(position)
            }
            GlobalState.applyPositionProfits(updated)
        }

        // push tick to chart if this is the current symbol
        if (GlobalState.chart.symbol == symbol && GlobalState.chart.history.isNotEmpty()) {
            // Only pushed when the chart shows this symbol and already has history, so ticks
            // arriving before the history are not added to the chart.
            chartProcessor.pushPrice(q, GlobalState.chart)
        }

    }

    // Values above 100_000_000_000 are read as milliseconds, so 1_234_567_890_123 becomes
    // 1_234_567_890. Smaller values are taken as seconds, and null becomes the current wall-clock
    // seconds.
    private fun Long?.toSeconds(): Long = when {
        this == null -> System.currentTimeMillis() / 1000
        this > 100_000_000_000L -> this / 1000
        else -> this
    }

    /**
     * handles historical price bar data
     */
    private fun handlePriceHistory(response: WsMessageResponse) {
        // Cleared before any check, so a null or empty history still ends the loading state.
        GlobalState.setChartLoading(false)
        val raw = response.array ?: return

        val history = ArrayList<Candle>()
        // Items that are already Candle objects are kept, Maps (Gson's form of untyped JSON
        // objects) are converted, and any other type is ignored.
        for (item in raw) {
            when (item) {
                is Candle -> history.add(item)
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    // "x" is preferred over "datetime"; without either as a number, the item is
                    // skipped.
                    val timestamp = (m["x"] as? Number)?.toLong()
                        ?: (m["datetime"] as? Number)?.toLong()
                        ?: continue
                    // Same millisecond threshold as toSeconds.
                    val normalizedTimestamp = if (timestamp > 100_000_000_000L) {
                        timestamp / 1000
                    } else {
                        timestamp
                    }
                    // A single missing or non-numeric OHLC value drops the whole candle.
                    val open = (m["open"] as? Number)?.toDouble() ?: continue
                    val high = (m["high"] as? Number)?.toDouble() ?: continue
                    val low = (m["low"] as? Number)?.toDouble() ?: continue
                    val close = (m["close"] as? Number)?.toDouble() ?: continue
                    history.add(Candle(normalizedTimestamp, open, high, low, close))
                }
            }
        }

        if (history.isEmpty()) {
            Log.w(TAG, "price history received but empty")
            return
        }

        // A response without symbol or interval is filed under the chart's current ones.
        val symbol = response.symbol ?: GlobalState.chart.symbol
        val interval = response.interval ?: GlobalState.chart.interval
        GlobalState.addChartHistory(symbol, interval, history)

        // notify listener about chart history
        getListener()?.onChartHistoryReceived(symbol, interval, history.size)
    }

    /**
     * handles account info updates (balance, equity, margin, positions)
     */
    private fun handleAccountInfo(response: WsMessageResponse) {
        // update account figures
        GlobalState.updateAccountFigures(
            response.balance,
            response.credit,
            response.equity,
            response.margin
        )

        // update open positions if provided
        response.array?.let { items ->
            GlobalState.setOpenPositions(mapPositions(items))
        }
    }

    /**
     * handles trade history data (orders, deals, positions)
     */
    private fun handleTradeHistory(response: WsMessageResponse) {
        // Cleared first, so a response carrying no lists still ends history loading.
        GlobalState.setHistoryLoading(false)

        response.positions?.let {
            val mapped = mapPositions(it)
            // Positions whose ticket is already known are dropped, and the stored entry stays as
            // it was. Tickets repeated within one response are all kept, because the filter only
            // checks GlobalState. The setter runs only when something is new.
            val newItems = mapped.filter { position -> !GlobalState.positions.containsKey(position.ticket) }
            if (newItems.isNotEmpty()) {
                // The stored list becomes the existing values followed by the new items.
                GlobalState.setHistoryPositions(GlobalState.positions.values + newItems)
            }
        }

        response.orders?.let {
            val mapped = mapOrders(it)
            val newItems = mapped.filter { order -> !GlobalState.orders.containsKey(order.ticket) }
            if (newItems.isNotEmpty()) {
                GlobalState.setHistoryOrders(GlobalState.orders.values + newItems)
            }
        }

        // Deals merge by ticket the same way as positions and orders.
        response.deals?.let {
            val mapped = mapDeals(it)
            val newItems = mapped.filter { deal -> !GlobalState.deals.containsKey(deal.ticket) }
            if (newItems.isNotEmpty()) {
                GlobalState.setHistoryDeals(GlobalState.deals.values + newItems)
            }
        }

        // notify listener after history processing
        getListener()?.onTradeHistoryReceived()
    }

    /**
     * handles pending orders data
     */
    private fun handlePendingOrders(response: WsMessageResponse) {
        val items = response.array ?: return
        val orders = mapOrders(items)
        GlobalState.setPendingOrders(orders)

        // notify listener about pending orders
        getListener()?.onPendingOrdersReceived(orders.size)
    }

    /**
     * handles trade execution results
     */
    private fun handleTradeResult(response: WsMessageResponse) {
        // A missing status defaults to 10000, which is not one of the success codes below, so it
        // is reported as a failure.
        val status = response.tradeStatus ?: 10000
        val message = response.message ?: ""
        // Only these three statuses count as success; every other value, including the default, is
        // reported as failure.
        val success = status == 10003
            || status == 10009
            || status == 10010

        // publish result to global state flow
        GlobalState.emitTradeResult(
            TradeResultEvent(
                status = status,
                message = message,
                orderId = (response.resultOrder as? Number)?.toLong() ?: 0,
                success = success
            )
        )

        GlobalState.addJournalText("Trade ${if (success) "success" else "failed"}, status: $status")
        GlobalState.saveJournalText()

        // notify listener about trade result
        getListener()?.onTradeResult(status, message, (response.resultOrder as? Number)?.toLong() ?: 0, success)
    }

    /**
     * handles symbols list
     */
    private fun handleSymbols(response: WsMessageResponse) {
        val items = response.array
        // A null or empty list returns before onSessionReady, so the session is not signalled
        // ready.
        if (items.isNullOrEmpty()) {
            Log.w(TAG, "symbols response empty")
            return
        }

        val symbols = ArrayList<Symbol>()
        for (item in items) {
            val symbol = runCatching {
                // Each item is serialized back to JSON and parsed as Symbol, which turns a Gson
                // map into the typed model. Items that fail to parse or lack a symbol name are
                // skipped silently.
                gson.fromJson(gson.toJson(item), Symbol::class.java)
            }.getOrNull()
            if (symbol != null && symbol.symbol != null) {
                symbols.add(symbol)
            }
        }

        // onSessionReady and the listener still run when every item was skipped and the list is
        // empty.
        GlobalState.setSymbols(symbols)

        // Session is now ready
        onSessionReady()

        // notify listener about symbols received
        getListener()?.onSymbolsReceived(symbols.size)
    }

    /**
     * handles password change responses
     */
    private fun handleChangePassword(response: WsMessageResponse, success: Boolean) {
        val message = response.message ?: ""
        GlobalState.emitPasswordResult(message)

        // notify listener about password change
        getListener()?.onPasswordChanged(success, message)
    }

    /**
     * handles mailbox contents
     */
    private fun handleMailbox(response: WsMessageResponse) {
        // A missing array maps to an empty list, so setMails receives an empty mailbox.
        val mails = mapMails(response.array ?: emptyList())
        GlobalState.setMails(mails)

        // notify listener about mailbox received
        getListener()?.onMailboxReceived(mails.size)
    }

    /**
     * handles mail read confirmations
     */
    private fun handleMailRead(response: WsMessageResponse) {
        // A confirmation without mailId is ignored.
        response.mailId?.let { GlobalState.markMailRead(it) }
    }

    /**
     * handles mail attachment downloads
     */
    private fun handleMailAttachment(response: WsMessageResponse) {
        val dataStr = response.attachmentData ?: return
        // An empty payload returns before decoding, so no event is emitted.
        if (dataStr.isEmpty()) return

        val decoded = runCatching {
            // Malformed Base64 makes decode throw IllegalArgumentException; runCatching logs it
            // and the frame is dropped without an event or listener call.
            Base64.decode(dataStr, Base64.DEFAULT)
        }.onFailure {
            Log.e(TAG, "failed to decode attachment: ${it.message}", it)
        }.getOrNull() ?: return

        val fileName = response.attachmentName ?: "attachment"
        GlobalState.emitMailAttachment(
            MailAttachmentEvent(
                name = fileName,
                data = decoded
            )
        )

        // notify listener about mail attachment
        getListener()?.onMailAttachmentReceived(fileName, decoded)
    }

    /**
     * maps raw position data to typed Position objects
     * also enriches with current quote data for real-time pnl calculation
     */
    private fun mapPositions(items: List<Any?>): List<Position> {
        // Items already typed as Position are added unchanged, without the quote enrichment below.
        // Maps get 0 for any missing number, and digits defaults to 5. Used for both open
        // positions and history positions.
        val list = ArrayList<Position>()
        for (item in items) {
            when (item) {
                is Position -> list.add(item)
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    val symbol = m["symbol"] as? String
                    // Volume is divided by 10000.0, matching the scaling applied to quote volumes.
                    val p = Position(
                        ticket = m.long("ticket"),
                        symbol = symbol,
                        type = m["type"] as? String,
                        volume = m.double("volume") / 10000.0,
                        price = m.double("price"),
                        cPrice = m.double("c_price"),
                        closePrice = m.double("price_c"),
                        openPrice = m.double("price_o"),
                        time = m.long("time"),
                        timeClose = m.long("time_c"),
                        profit = m.double("profit"),
                        swap = m.double("swap"),
                        sl = m.double("sl"),
                        tp = m.double("tp"),
                        comment = m["comment"] as? String,
                        commission = m.double("commission"),
                        csize = m.double("csize"),
                        rProfit = m.double("r_profit"),
                        rMargin = m.double("r_margin"),
                        digits = m.int("digits", 5),
                        login = m.long("login"),
                        reason = m["reason"] as? String,
                        state = m.int("state")
                    )
                    // Live price and profit are first copied from the open position with the same
                    // ticket, so a position without a quote keeps its last known values. A quote
                    // found below then overwrites them.
                    GlobalState.openPositions[p.ticket]?.let {
                        p.currentPrice = it.currentPrice
                        p.currentProfit = it.currentProfit
                    }

                    // enrich position with current quote data for real-time pnl
                    p.symbol?.let { sym ->
                        GlobalState.getQuoteForSymbol(sym)?.let { quote ->
                            p.currentPrice = if (p.isBuyPosition()) quote.bid else quote.ask
                            // Profit is recomputed after currentPrice is set from the quote: bid
                            // for buy positions, ask for all others.
                            p.currentProfit = ProfitCalculator.calculatePositionProfit(p)
                        }
                    }
                    list.add(p)
                }
            }
        }
        return list
    }

    /**
     * maps raw order data to typed Order objects
     */
    private fun mapOrders(items: List<Any?>): List<Order> {
        val list = ArrayList<Order>()
        for (item in items) {
            when (item) {
                is Order -> list.add(item)
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    // Takes the first non-null of state, status, tradeStatus and st.
                    val stateValue = m["state"]
                        ?: m["status"]
                        ?: m["tradeStatus"]
                        ?: m["st"]
                    // Gson delivers untyped numbers as Double, so 1.0 becomes "1". Strings are
                    // kept as is, and a missing or other value falls back to "PENDING" below.
                    val stateText = when (stateValue) {
                        is Number -> stateValue.toInt().toString()
                        is String -> stateValue
                        else -> null
                    }
                    list.add(
                        Order(
                            ticket = m.long("ticket"),
                            symbol = m["symbol"] as? String,
                            type = m.int("type"),
                            volume = m.double("volume") / 10000.0,
                            price = m.double("price"),
                            sPrice = m.double("s_price"),
                            time = m.long("time"),
                            state = stateText ?: "PENDING",
                            comment = m["comment"] as? String,
                            sl = m.double("sl"),
                            tp = m.double("tp"),
                            digits = m.int("digits", 5),
                            login = m.long("login"),
                            reason = m["reason"] as? String
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * maps raw deal data to typed Deal objects
     */
    private fun mapDeals(items: List<Any?>): List<Deal> {
        val list = ArrayList<Deal>()
        for (item in items) {
            when (item) {
                is Deal -> list.add(item)
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    // Deal volume is stored as received, unlike positions and orders, which divide
                    // by 10000.
                    list.add(
                        Deal(
                            ticket = m.long("ticket"),
                            order = m.long("order"),
                            symbol = m["symbol"] as? String,
                            volume = m.double("volume"),
                            price = m.double("price"),
                            time = m.long("time"),
                            type = m.int("type"),
                            profit = m.double("profit"),
                            comment = m["comment"] as? String,
                            swap = m.double("swap"),
                            commission = m.double("commission"),
                            dealer = m.long("dealer"),
                            digits = m.int("digits", 5),
                            direction = m.int("direction"),
                            fee = m.double("fee"),
                            login = m.long("login"),
                            priceSl = m.double("price_sl"),
                            priceTp = m.double("price_tp"),
                            reason = m["reason"] as? String
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * maps raw mail data to typed Mail objects
     */
    private fun mapMails(items: List<Any?>): List<Mail> {
        val list = ArrayList<Mail>()
        for (item in items) {
            // Only Map items are converted; any other item, including an existing Mail, is
            // skipped.
            when (item) {
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = item as Map<String, Any?>
                    // A comma list such as "a.pdf, ,b.txt" becomes ["a.pdf", "b.txt"] once blanks
                    // are trimmed and removed; a missing value gives an empty list.
                    val attachments = m["attachments"] as? String
                    list.add(
                        Mail(
                            id = m.long("id"),
                            fromLogin = m.long("from_login"),
                            fromName = m["from_name"] as? String ?: "",
                            toLogin = m.long("to_login"),
                            toName = m["to_name"] as? String ?: "",
                            subject = m["subject"] as? String ?: "",
                            message = m["message"] as? String ?: "",
                            priority = m.int("priority"),
                            readReceipt = m["read_receipt"] as? Boolean ?: false,
                            attachments = attachments?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf(),
                            status = m.int("status"),
                            createTime = m.long("create_time")
                        )
                    )
                }
            }
        }
        return list
    }

    // A missing key or a non-number value, such as a numeric string, returns the fallback. Numbers
    // arrive from Gson as Double, so these helpers truncate toward zero: 3.9 gives 3.
    private fun Map<String, Any?>.long(key: String, fallback: Long = 0L): Long {
        return (this[key] as? Number)?.toLong() ?: fallback
    }

    private fun Map<String, Any?>.double(key: String, fallback: Double = 0.0): Double {
        return (this[key] as? Number)?.toDouble() ?: fallback
    }

    private fun Map<String, Any?>.int(key: String, fallback: Int = 0): Int {
        return (this[key] as? Number)?.toInt() ?: fallback
    }

}
