// Stand-in for the broker's trade server (which can't be had): accounts, trading, history and mail
// over the WebSocket protocol the app speaks (req_code in, res_code out).
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.File
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

internal class Acc(
    val login: Long, var master: String, var investor: String, val name: String, val email: String,
    val phone: String, val country: String, val group: String, val leverage: Int, val currency: String,
    var balance: Double, val credit: Double, val registered: Long, val rights: Int, val timezone: String
)

internal class Pos(
    val ticket: Long, val login: Long, val sym: Sym, val buy: Boolean, var volume: Long, val openPrice: Double,
    val time: Long, var sl: Double, var tp: Double, val comment: String
) {
    val initialVolume = volume
    var realized = 0.0
    var closePrice = 0.0
    var closeTime = 0L
}

internal class Ord(
    val ticket: Long, val login: Long, val sym: Sym, var type: Int, var volume: Long, var price: Double,
    var stopPrice: Double, var sl: Double, var tp: Double, val time: Long, var expiration: Long
) {
    var state = 1 // 1 placed, 4 filled, 2 canceled
    var doneTime = 0L
    var comment = ""
}

internal class DealRec(
    val ticket: Long, val order: Long, val positionId: Long, val login: Long, val symbol: String, val type: Int,
    val direction: Int, val volume: Long, val price: Double, val time: Long, val profit: Double,
    val comment: String, val digits: Int, val sl: Double = 0.0, val tp: Double = 0.0
)

internal class MailRec(val id: Long, val toLogin: Long, val json: JsonObject, val createTime: Long, val attachments: List<String>)

/** A refused trade request: res 7 with [status] and the message. */
internal class Refused(val status: Int, message: String) : Exception(message)

internal class TradeServer(private val dataDir: File, val market: Market) {
    private val gson = Gson()
    private val lock = Any()
    private val accounts = LinkedHashMap<Long, Acc>()
    private val positions = LinkedHashMap<Long, Pos>()
    private val orders = LinkedHashMap<Long, Ord>()
    private val closedPositions = ArrayList<Pos>()
    private val doneOrders = ArrayList<Ord>()
    private val deals = ArrayList<DealRec>()
    private val mails: List<MailRec>
    private val readMails = HashSet<Pair<Long, Long>>()
    val sessions = CopyOnWriteArrayList<Session>()
    private var nextTicket = 500001L

    init {
        val now = nowSec()
        for (e in readJson("accounts.json").asJsonArray) {
            val o = e.asJsonObject
            val registered = now - (o.num("registered_days_ago") * 86400).toLong()
            addAccount(
                Acc(
                    o["login"].asLong, o.str("master_password"), o.str("investor_password"), o.str("name"),
                    o.str("email"), o.str("phone"), o.str("country"), o.str("group"), o.num("leverage").toInt(),
                    o.str("currency").ifEmpty { "USD" }, 0.0, o.num("credit"), registered,
                    o.num("rights").toInt(), o.str("timezone")
                ),
                o.num("balance")
            )
        }
        mails = readJson("mails.json").asJsonArray.map { e ->
            val o = e.asJsonObject
            MailRec(
                o["id"].asLong, o.num("to_login").toLong(), o, now - (o.num("days_ago") * 86400).toLong(),
                o.getAsJsonArray("attachments")?.map { it.asString } ?: emptyList()
            )
        }
    }

    private fun readJson(name: String) = JsonParser.parseString(File(dataDir, name).readText())

    /** Registers [acc] with a balance deposit deal of [deposit] at its registration time. */
    private fun addAccount(acc: Acc, deposit: Double) {
        accounts[acc.login] = acc
        if (deposit != 0.0) {
            acc.balance += deposit
            deals += DealRec(ticket(), 0, 0, acc.login, "", 2, 0, 0, 0.0, acc.registered, deposit, "Deposit", 2)
        }
    }

    private fun ticket() = nextTicket++
    private fun nowSec() = System.currentTimeMillis() / 1000

    // ---------------------------------------------------------------- account service (port 9004)

    /** POST /account/create: a new demo account from an AccountCreateRequest body. */
    fun createAccount(req: JsonObject): Map<String, Any?> = synchronized(lock) {
        val login = (accounts.keys.maxOrNull() ?: 100000L) + 1
        val master = req.str("master_password").ifEmpty { password() }
        val investor = req.str("investor_password").ifEmpty { password() }
        val leverage = req.num("leverage").toInt().takeIf { it > 0 } ?: 100
        val amount = req.num("amount").takeIf { it > 0 } ?: 10000.0
        val acc = Acc(
            login, master, investor, req.str("name"), req.str("email"), req.str("phone"), req.str("country"),
            req.str("group").ifEmpty { "demo" }, leverage, "USD", 0.0, 0.0, nowSec(), 1, "UTC"
        )
        addAccount(acc, amount)
        linkedMapOf(
            "login" to login, "master_password" to master, "investor_password" to investor, "name" to acc.name,
            "email" to acc.email, "phone" to acc.phone, "group" to acc.group, "leverage" to leverage,
            "created_at" to acc.registered, "balance" to acc.balance, "equity" to acc.balance, "margin" to 0.0,
            "free_margin" to acc.balance, "credit" to 0.0, "margin_level" to 0.0,
            "is_investor_password" to false, "status" to 0, "currency" to acc.currency
        )
    }

    private fun password(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
        return (1..8).map { chars.random() }.joinToString("")
    }

    // ---------------------------------------------------------------- WebSocket sessions

    inner class Session : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        @Volatile var login = 0L
        @Volatile var investor = false

        fun send(msg: Map<String, Any?>) { ws?.send(gson.toJson(msg)) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            sessions += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val req = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            try {
                handle(this, req)
            } catch (e: Exception) {
                System.err.println("stand-in: request failed: ${e.message}: $text")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sessions -= this }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sessions -= this }
    }

    private fun handle(s: Session, req: JsonObject) {
        val code = req.num("req_code").toInt()
        if (code == 1) return login(s, req)
        if (s.login == 0L) {
            if (code == 4) s.send(result(10013, "Not logged in", 0))
            return
        }
        when (code) {
            3 -> priceHistory(s, req)
            4 -> synchronized(lock) { trade(s, req) }
            5 -> synchronized(lock) { history(s, req) }
            120 -> synchronized(lock) { mailbox(s) }
            121 -> synchronized(lock) { mailRead(s, req) }
            122 -> mailAttachment(s, req)
            201 -> synchronized(lock) { changePassword(s, req) }
            else -> System.err.println("stand-in: unknown req_code $code")
        }
    }

    private fun login(s: Session, req: JsonObject) {
        val acc = synchronized(lock) { accounts[req.num("id").toLong()] }
        val password = req.str("password")
        val investor = when {
            acc == null -> null
            password == acc.master -> false
            password == acc.investor -> true
            else -> null
        }
        if (acc == null || investor == null) {
            s.send(linkedMapOf("res_code" to 1, "err_msg" to "Invalid account or password"))
            return
        }
        s.investor = investor
        s.login = acc.login
        s.send(
            linkedMapOf(
                "res_code" to 1, "state" to 1, "login" to acc.login, "name" to acc.name, "group" to acc.group,
                "email" to acc.email, "phone" to acc.phone, "country" to acc.country,
                "registrationTime" to acc.registered, "rights" to acc.rights, "timezone" to acc.timezone,
                "hashcode" to "standin-${acc.login}-${System.nanoTime()}", "is_investor_password" to investor,
                "leverage" to acc.leverage, "currency" to acc.currency, "balance" to acc.balance,
                "credit" to acc.credit, "equity" to synchronized(lock) { figures(acc).equity },
                "freeMargin" to synchronized(lock) { figures(acc).free }
            )
        )
        s.send(linkedMapOf("res_code" to 8, "array" to market.symbols.values.map { it.wire }))
        synchronized(lock) { push(acc.login, s) }
    }

    // ---------------------------------------------------------------- account figures

    class Figures(val profit: Double, val equity: Double, val margin: Double, val free: Double, val level: Double)

    private fun profitOf(p: Pos, volume: Long = p.volume, price: Double = currentPrice(p)): Double {
        val diff = if (p.buy) price - p.openPrice else p.openPrice - price
        return Math.round(diff * volume / 10000.0 * p.sym.contractSize * 100) / 100.0
    }

    private fun currentPrice(p: Pos): Double = market.last[p.sym.name]?.let { if (p.buy) it.bid else it.ask } ?: p.openPrice

    private fun marginOf(sym: Sym, volume: Long, price: Double, acc: Acc): Double =
        volume / 10000.0 * sym.contractSize * price * sym.marginRate / acc.leverage

    private fun figures(acc: Acc): Figures {
        val open = positions.values.filter { it.login == acc.login }
        val profit = open.sumOf { profitOf(it) }
        val margin = open.sumOf { marginOf(it.sym, it.volume, it.openPrice, acc) }
        val equity = acc.balance + acc.credit + profit
        val level = if (margin > 0) round2(equity / margin * 100) else 0.0
        return Figures(round2(profit), round2(equity), round2(margin), round2(equity - margin), level)
    }

    private fun positionWire(p: Pos, closed: Boolean): Map<String, Any?> = linkedMapOf(
        "ticket" to p.ticket, "login" to p.login, "symbol" to p.sym.name, "type" to if (p.buy) "buy" else "sell",
        "volume" to if (closed) p.initialVolume else p.volume, "price" to p.openPrice, "price_o" to p.openPrice,
        "c_price" to if (closed) p.closePrice else currentPrice(p), "price_c" to if (closed) p.closePrice else 0.0,
        "time" to p.time, "time_c" to p.closeTime, "profit" to if (closed) round2(p.realized) else profitOf(p),
        "swap" to 0.0, "commission" to 0.0, "sl" to p.sl, "tp" to p.tp, "comment" to p.comment,
        "csize" to p.sym.contractSize, "r_profit" to 1.0, "r_margin" to p.sym.marginRate,
        "digits" to p.sym.digits, "reason" to "client", "state" to if (closed) 1 else 0
    )

    private fun orderWire(o: Ord): Map<String, Any?> = linkedMapOf(
        "ticket" to o.ticket, "login" to o.login, "symbol" to o.sym.name, "type" to o.type, "volume" to o.volume,
        "price" to o.price, "s_price" to o.stopPrice, "sl" to o.sl, "tp" to o.tp, "time" to o.time,
        "time_done" to o.doneTime, "expiration" to o.expiration, "state" to o.state, "comment" to o.comment,
        "digits" to o.sym.digits, "reason" to "client"
    )

    private fun dealWire(d: DealRec): Map<String, Any?> = linkedMapOf(
        "ticket" to d.ticket, "order" to d.order, "position_id" to d.positionId, "login" to d.login,
        "symbol" to d.symbol, "type" to d.type, "direction" to d.direction, "entry" to if (d.direction == 0) "in" else "out",
        "volume" to d.volume, "price" to d.price, "time" to d.time, "profit" to d.profit, "swap" to 0.0,
        "commission" to 0.0, "fee" to 0.0, "dealer" to 0, "comment" to d.comment, "digits" to d.digits,
        "price_sl" to d.sl, "price_tp" to d.tp, "reason" to "client"
    )

    /** res 4 (figures + open positions) and res 6 (pending orders) to [only] or every session of [login]. */
    private fun push(login: Long, only: Session? = null) {
        val acc = accounts[login] ?: return
        val f = figures(acc)
        val res4 = linkedMapOf(
            "res_code" to 4, "login" to login, "balance" to round2(acc.balance), "credit" to acc.credit,
            "equity" to f.equity, "margin" to f.margin, "freeMargin" to f.free, "margin_level" to f.level,
            "profit" to f.profit, "currency" to acc.currency, "leverage" to acc.leverage,
            "array" to positions.values.filter { it.login == login }.map { positionWire(it, false) }
        )
        val res6 = linkedMapOf("res_code" to 6, "login" to login, "array" to orders.values.filter { it.login == login }.map { orderWire(it) })
        for (s in sessions) {
            if (s.login != login || (only != null && s !== only)) continue
            s.send(res4)
            s.send(res6)
        }
    }

    // ---------------------------------------------------------------- ticks (called every ~300 ms)

    private var tickCount = 0

    fun onTick(nowMillis: Long) {
        val ticks = market.tick(nowMillis)
        val changed = synchronized(lock) { checkTriggers(nowMillis / 1000) }
        val messages = ticks.map { gson.toJson(market.tickMessage(it)) }
        for (s in sessions) if (s.login != 0L) messages.forEach { s.ws?.send(it) }
        val everyone = ++tickCount % 3 == 0
        synchronized(lock) {
            val logins = if (everyone) sessions.map { it.login }.filter { it != 0L }.toSet() else changed
            logins.forEach { push(it) }
        }
    }

    /** Pending orders that the price reached or that expired, and SL/TP hits; returns logins changed. */
    private fun checkTriggers(now: Long): Set<Long> {
        val changed = HashSet<Long>()
        for (o in orders.values.toList()) {
            val t = market.last[o.sym.name] ?: continue
            if (o.expiration in 1..now) {
                finishOrder(o, 2, now, "expired")
                changed += o.login
                continue
            }
            val reached = when (o.type) {
                2 -> t.ask <= o.price
                3 -> t.bid >= o.price
                4, 6 -> t.ask >= o.price
                5, 7 -> t.bid <= o.price
                else -> false
            }
            if (!reached) continue
            changed += o.login
            if (o.type >= 6) { // stop limit: becomes a limit order at its limit price
                o.type -= 4
                o.price = o.stopPrice
                o.stopPrice = 0.0
                continue
            }
            val acc = accounts[o.login] ?: continue
            val price = if (o.type % 2 == 0) t.ask else t.bid
            if (figures(acc).free < marginOf(o.sym, o.volume, price, acc)) {
                finishOrder(o, 2, now, "rejected: not enough money")
                continue
            }
            finishOrder(o, 4, now, "triggered")
            openPosition(acc, o.sym, o.type % 2 == 0, o.volume, price, o.sl, o.tp, o.ticket, now)
        }
        for (p in positions.values.toList()) {
            val t = market.last[p.sym.name] ?: continue
            val price = if (p.buy) t.bid else t.ask
            val hit = when {
                p.sl > 0 && (if (p.buy) price <= p.sl else price >= p.sl) -> "[sl ${p.sym.format(p.sl)}]"
                p.tp > 0 && (if (p.buy) price >= p.tp else price <= p.tp) -> "[tp ${p.sym.format(p.tp)}]"
                else -> continue
            }
            closePart(p, p.volume, price, now, hit)
            changed += p.login
        }
        return changed
    }

    // ---------------------------------------------------------------- trading (req 4)

    private fun result(status: Int, msg: String, order: Long) =
        linkedMapOf("res_code" to 7, "status" to status, "msg" to msg, "res_ord" to order)

    private fun trade(s: Session, req: JsonObject) {
        val reply = try {
            if (s.investor) throw Refused(10017, "Trade is disabled: logged in with the investor password")
            val acc = accounts[s.login]!!
            val (msg, order) = when (val type = req.num("type").toInt()) {
                1 -> if (req.num("position_id") > 0) closePosition(acc, req) else marketDeal(acc, req)
                5 -> placeOrder(acc, req)
                6 -> modifyPosition(acc, req)
                7 -> modifyOrder(acc, req)
                8 -> deleteOrder(acc, req)
                9 -> batchClose(acc, req.num("sub_type").toInt())
                10 -> closeBy(acc, req)
                else -> throw Refused(10013, "Invalid request: unknown trade operation $type")
            }
            push(acc.login)
            result(10009, msg, order)
        } catch (e: Refused) {
            result(e.status, e.message ?: "Refused", 0)
        }
        s.send(reply)
    }

    private fun symbolOf(req: JsonObject): Sym =
        market.symbols[req.str("symbol")] ?: throw Refused(10013, "Unknown symbol '${req.str("symbol")}'")

    private fun quoteOf(sym: Sym): Tick = market.last[sym.name] ?: throw Refused(10021, "No prices for ${sym.name}")

    private fun checkVolume(sym: Sym, volume: Long) {
        if (volume < sym.minVol || volume > sym.maxVol || volume % sym.stepVol != 0L) {
            throw Refused(
                10014, "Invalid volume ${lots(volume)} for ${sym.name}: min ${lots(sym.minVol)}, " +
                    "max ${lots(sym.maxVol)}, step ${lots(sym.stepVol)}"
            )
        }
    }

    /** SL below and TP above [ref] for a buy, the other way round for a sell; 0 means none. */
    private fun checkStops(sym: Sym, buy: Boolean, ref: Double, sl: Double, tp: Double) {
        val slBad = sl > 0 && (if (buy) sl >= ref else sl <= ref)
        val tpBad = tp > 0 && (if (buy) tp <= ref else tp >= ref)
        if (sl < 0 || tp < 0 || slBad || tpBad) {
            throw Refused(10016, "Invalid stops: SL ${sym.format(sl)}, TP ${sym.format(tp)} for ${if (buy) "buy" else "sell"} at ${sym.format(ref)}")
        }
    }

    private fun checkMargin(acc: Acc, sym: Sym, volume: Long, price: Double) {
        val need = marginOf(sym, volume, price, acc)
        val free = figures(acc).free
        if (need > free) throw Refused(10019, "Not enough money: margin ${fmt2(need)} needed, free margin ${fmt2(free)}")
    }

    private fun marketDeal(acc: Acc, req: JsonObject): Pair<String, Long> {
        val sym = symbolOf(req)
        val type = req.num("order_type").toInt()
        if (type != 0 && type != 1) throw Refused(10013, "Invalid order type $type for a market deal")
        val volume = req.num("volume").toLong()
        checkVolume(sym, volume)
        val t = quoteOf(sym)
        val buy = type == 0
        val price = if (buy) t.ask else t.bid
        val sl = req.num("sl")
        val tp = req.num("tp")
        checkStops(sym, buy, if (buy) t.bid else t.ask, sl, tp)
        checkMargin(acc, sym, volume, price)
        val now = nowSec()
        val order = Ord(ticket(), acc.login, sym, type, volume, price, 0.0, sl, tp, now, 0)
        finishOrder(order, 4, now, "")
        openPosition(acc, sym, buy, volume, price, sl, tp, order.ticket, now)
        return "${side(buy)} ${lots(volume)} ${sym.name} at ${sym.format(price)} done" to order.ticket
    }

    private fun openPosition(acc: Acc, sym: Sym, buy: Boolean, volume: Long, price: Double, sl: Double, tp: Double, order: Long, now: Long) {
        positions[order] = Pos(order, acc.login, sym, buy, volume, price, now, sl, tp, "")
        deals += DealRec(ticket(), order, order, acc.login, sym.name, if (buy) 0 else 1, 0, volume, price, now, 0.0, "", sym.digits, sl, tp)
    }

    private fun finishOrder(o: Ord, state: Int, now: Long, comment: String) {
        orders.remove(o.ticket)
        o.state = state
        o.doneTime = now
        o.comment = comment
        doneOrders += o
    }

    /** Closes [volume] of [p] at [price] with an opposite deal (and its filled order); returns the profit. */
    private fun closePart(p: Pos, volume: Long, price: Double, now: Long, comment: String): Double {
        val profit = profitOf(p, volume, price)
        val order = Ord(ticket(), p.login, p.sym, if (p.buy) 1 else 0, volume, price, 0.0, 0.0, 0.0, now, 0)
        finishOrder(order, 4, now, comment)
        deals += DealRec(
            ticket(), order.ticket, p.ticket, p.login, p.sym.name, if (p.buy) 1 else 0, 1, volume, price, now,
            profit, comment, p.sym.digits, p.sl, p.tp
        )
        accounts[p.login]?.let { it.balance = round2(it.balance + profit) }
        p.realized += profit
        p.volume -= volume
        p.closePrice = price
        if (p.volume <= 0) {
            p.closeTime = now
            positions.remove(p.ticket)
            closedPositions += p
        }
        return profit
    }

    private fun positionOf(acc: Acc, id: Long): Pos =
        positions[id]?.takeIf { it.login == acc.login } ?: throw Refused(10013, "Position #$id not found")

    private fun closePosition(acc: Acc, req: JsonObject): Pair<String, Long> {
        val p = positionOf(acc, req.num("position_id").toLong())
        val volume = req.num("volume").toLong().takeIf { it > 0 } ?: p.volume
        if (volume > p.volume) throw Refused(10014, "Invalid volume ${lots(volume)}: position #${p.ticket} has ${lots(p.volume)}")
        if (volume % p.sym.stepVol != 0L) checkVolume(p.sym, volume)
        val t = quoteOf(p.sym)
        val price = if (p.buy) t.bid else t.ask
        closePart(p, volume, price, nowSec(), "")
        return "Close ${side(p.buy).lowercase()} ${lots(volume)} ${p.sym.name} at ${p.sym.format(price)} done" to doneOrders.last().ticket
    }

    private fun closeBy(acc: Acc, req: JsonObject): Pair<String, Long> {
        val a = positionOf(acc, req.num("position_id").toLong())
        val b = positionOf(acc, req.num("position_by_id").toLong())
        if (a.sym !== b.sym || a.buy == b.buy) {
            throw Refused(10013, "Close by needs opposite positions of one symbol: #${a.ticket}, #${b.ticket}")
        }
        val volume = minOf(a.volume, b.volume)
        val now = nowSec()
        closePart(a, volume, b.openPrice, now, "close by #${b.ticket}")
        closePart(b, volume, b.openPrice, now, "close by #${a.ticket}")
        return "Close ${side(a.buy).lowercase()} ${lots(volume)} ${a.sym.name} #${a.ticket} by #${b.ticket} " +
            "at ${a.sym.format(b.openPrice)} done" to doneOrders.last().ticket
    }

    private fun batchClose(acc: Acc, subType: Int): Pair<String, Long> {
        val list = positions.values.filter { p ->
            p.login == acc.login && when (subType) {
                1 -> profitOf(p) > 0
                2 -> profitOf(p) < 0
                else -> true
            }
        }
        if (list.isEmpty()) throw Refused(10013, "No positions to close")
        val now = nowSec()
        val profit = list.sumOf { p -> closePart(p, p.volume, currentPrice(p), now, "") }
        val what = when (subType) { 1 -> "profitable "; 2 -> "losing "; else -> "" }
        val count = if (list.size == 1) "1 ${what}position" else "${list.size} ${what}positions"
        return "Closed $count, profit ${fmt2(profit)} done" to doneOrders.last().ticket
    }

    private fun modifyPosition(acc: Acc, req: JsonObject): Pair<String, Long> {
        val p = positionOf(acc, req.num("position_id").toLong())
        val sl = req.num("sl")
        val tp = req.num("tp")
        checkStops(p.sym, p.buy, currentPrice(p), sl, tp)
        p.sl = sl
        p.tp = tp
        return "Modify #${p.ticket} ${side(p.buy).lowercase()} ${lots(p.volume)} ${p.sym.name} " +
            "sl: ${p.sym.format(sl)} tp: ${p.sym.format(tp)} done" to p.ticket
    }

    private val orderNames = listOf("Buy", "Sell", "Buy limit", "Sell limit", "Buy stop", "Sell stop", "Buy stop limit", "Sell stop limit")

    private fun orderName(type: Int) = orderNames[type]

    /** Checks the order price against the market for pending order [type]. */
    private fun checkOrderPrice(sym: Sym, type: Int, price: Double, stopPrice: Double) {
        val t = quoteOf(sym)
        val ok = price > 0 && when (type) {
            2 -> price < t.ask
            3 -> price > t.bid
            4 -> price > t.ask
            5 -> price < t.bid
            6 -> price > t.ask && stopPrice > 0 && stopPrice < price
            7 -> price < t.bid && stopPrice > price
            else -> false
        }
        if (!ok) {
            throw Refused(
                10015, "Invalid price ${sym.format(price)} for ${orderName(type).lowercase()} ${sym.name} " +
                    "(bid ${sym.format(t.bid)}, ask ${sym.format(t.ask)})"
            )
        }
    }

    /** t_time 1 with exp_mins: 0 = end of today (UTC), otherwise exp_mins from now (the app sends the picked day's end). */
    private fun expiration(req: JsonObject, now: Long): Long {
        if (req.num("t_time").toInt() != 1) return 0
        val minutes = req.num("exp_mins").toLong()
        return if (minutes == 0L) (now / 86400 + 1) * 86400 else now + minutes * 60
    }

    private fun placeOrder(acc: Acc, req: JsonObject): Pair<String, Long> {
        val sym = symbolOf(req)
        val type = req.num("order_type").toInt()
        if (type !in 2..7) throw Refused(10013, "Invalid order type $type for a pending order")
        val volume = req.num("volume").toLong()
        checkVolume(sym, volume)
        val price = req.num("price")
        val stopPrice = req.num("s_price")
        checkOrderPrice(sym, type, price, stopPrice)
        val sl = req.num("sl")
        val tp = req.num("tp")
        checkStops(sym, type % 2 == 0, if (type >= 6) stopPrice else price, sl, tp)
        val now = nowSec()
        val o = Ord(ticket(), acc.login, sym, type, volume, sym.round(price), sym.round(stopPrice), sl, tp, now, expiration(req, now))
        orders[o.ticket] = o
        return "${orderName(type)} ${lots(volume)} ${sym.name} at ${sym.format(o.price)} done" to o.ticket
    }

    private fun orderOf(acc: Acc, id: Long): Ord =
        orders[id]?.takeIf { it.login == acc.login } ?: throw Refused(10013, "Order #$id not found")

    private fun modifyOrder(acc: Acc, req: JsonObject): Pair<String, Long> {
        val o = orderOf(acc, req.num("order_id").toLong())
        val price = req.num("price").takeIf { it > 0 } ?: o.price
        val stopPrice = if (o.type >= 6) req.num("s_price").takeIf { it > 0 } ?: o.stopPrice else 0.0
        val volume = req.num("volume").toLong().takeIf { it > 0 } ?: o.volume
        checkVolume(o.sym, volume)
        checkOrderPrice(o.sym, o.type, price, stopPrice)
        val sl = req.num("sl")
        val tp = req.num("tp")
        checkStops(o.sym, o.type % 2 == 0, if (o.type >= 6) stopPrice else price, sl, tp)
        o.price = o.sym.round(price)
        o.stopPrice = o.sym.round(stopPrice)
        o.volume = volume
        o.sl = sl
        o.tp = tp
        if (req.has("t_time")) o.expiration = expiration(req, nowSec())
        return "Modify #${o.ticket} ${orderName(o.type).lowercase()} ${lots(o.volume)} ${o.sym.name} at ${o.sym.format(o.price)} done" to o.ticket
    }

    private fun deleteOrder(acc: Acc, req: JsonObject): Pair<String, Long> {
        val o = orderOf(acc, req.num("order_id").toLong())
        finishOrder(o, 2, nowSec(), "canceled")
        return "Delete #${o.ticket} ${orderName(o.type).lowercase()} ${lots(o.volume)} ${o.sym.name} at ${o.sym.format(o.price)} done" to o.ticket
    }

    // ---------------------------------------------------------------- history, prices, mail, password

    private fun history(s: Session, req: JsonObject) {
        val from = req.num("from").toLong()
        val to = req.num("to").toLong().takeIf { it > 0 } ?: Long.MAX_VALUE
        fun inRange(t: Long) = t in from..to
        s.send(
            linkedMapOf(
                "res_code" to 5, "login" to s.login, "from" to from, "to" to req.num("to").toLong(),
                "positions" to closedPositions.filter { it.login == s.login && inRange(it.closeTime) }.map { positionWire(it, true) },
                "orders" to doneOrders.filter { it.login == s.login && (inRange(it.doneTime) || inRange(it.time)) }.map { orderWire(it) },
                "deals" to deals.filter { it.login == s.login && inRange(it.time) }.map { dealWire(it) }
            )
        )
    }

    private fun priceHistory(s: Session, req: JsonObject) {
        val sym = market.symbols[req.str("symbol")]
        val interval = req.num("interval").toInt()
        val from = req.num("from").toLong()
        val to = req.num("to").toLong()
        val bars = if (sym == null) emptyList() else market.candles(sym, from, to, interval)
        s.send(
            linkedMapOf(
                "res_code" to 3, "symbol" to req.str("symbol"), "interval" to interval, "from" to from,
                "to" to to, "digits" to (sym?.digits ?: 5), "array" to bars
            )
        )
    }

    private fun mailsOf(login: Long) = mails.filter { it.toLogin == 0L || it.toLogin == login }

    private fun mailbox(s: Session) {
        val acc = accounts[s.login]
        val list = mailsOf(s.login).sortedByDescending { it.createTime }.map { m ->
            linkedMapOf(
                "id" to m.id, "from_login" to m.json.num("from_login").toLong(), "from_name" to m.json.str("from_name"),
                "to_login" to s.login, "to_name" to (acc?.name ?: ""), "subject" to m.json.str("subject"),
                "message" to m.json.str("message"), "priority" to m.json.num("priority").toInt(),
                "read_receipt" to (m.json["read_receipt"]?.asBoolean ?: false),
                "attachments" to m.attachments.joinToString(","), "create_time" to m.createTime,
                "status" to if ((s.login to m.id) in readMails) 1 else 0
            )
        }
        s.send(linkedMapOf("res_code" to 120, "login" to s.login, "array" to list))
    }

    private fun mailRead(s: Session, req: JsonObject) {
        val id = req.num("mail_id").toLong()
        if (mailsOf(s.login).none { it.id == id }) {
            s.send(linkedMapOf("res_code" to 121, "err_msg" to "Mail $id not found"))
            return
        }
        readMails += s.login to id
        s.send(linkedMapOf("res_code" to 121, "id" to id, "status" to 1))
    }

    private fun mailAttachment(s: Session, req: JsonObject) {
        val id = req.num("mail_id").toLong()
        val index = req.num("index").toInt()
        val name = mailsOf(s.login).find { it.id == id }?.attachments?.getOrNull(index)
        val file = name?.let { File(File(dataDir, "mail"), it) }
        if (file == null || !file.isFile) {
            s.send(linkedMapOf("res_code" to 122, "id" to id, "err_msg" to "Attachment $index of mail $id not found"))
            return
        }
        s.send(
            linkedMapOf(
                "res_code" to 122, "id" to id, "index" to index, "attachment_name" to name,
                "data" to Base64.getEncoder().encodeToString(file.readBytes())
            )
        )
    }

    private fun changePassword(s: Session, req: JsonObject) {
        val acc = accounts[s.login]!!
        val current = req.str("current_password")
        val newMaster = req.str("new_master_password")
        val newInvestor = req.str("new_investor_password")
        val refusal = when {
            s.investor -> "Password change is not allowed with the investor password"
            newMaster.isEmpty() && newInvestor.isEmpty() -> "No new password given"
            current != acc.master && !(newMaster.isEmpty() && current == acc.investor) -> "Current password is wrong"
            (newMaster.ifEmpty { newInvestor }).length < 5 -> "The new password must have at least 5 characters"
            else -> null
        }
        if (refusal != null) {
            s.send(linkedMapOf("res_code" to 201, "msg" to refusal))
            return
        }
        if (newMaster.isNotEmpty()) acc.master = newMaster
        if (newInvestor.isNotEmpty()) acc.investor = newInvestor
        val which = if (newMaster.isNotEmpty()) "Master" else "Investor"
        s.send(linkedMapOf("res_code" to 610, "login" to acc.login, "msg" to "$which password changed"))
    }

    fun testAccounts(): List<TestAccount> = synchronized(lock) {
        accounts.values.map { TestAccount(it.login, it.master, it.investor, it.name, it.group) }
    }

    fun closeSessions() {
        for (s in sessions) s.ws?.close(1001, "server shutdown")
        sessions.clear()
    }

    companion object {
        fun lots(volume: Long) = "%.2f".format(Locale.US, volume / 10000.0)
        fun fmt2(v: Double) = "%.2f".format(Locale.US, v)
        fun round2(v: Double) = Math.round(v * 100) / 100.0
        fun side(buy: Boolean) = if (buy) "Buy" else "Sell"
    }
}

internal fun JsonObject.num(key: String): Double =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: 0.0

internal fun JsonObject.str(key: String): String =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
