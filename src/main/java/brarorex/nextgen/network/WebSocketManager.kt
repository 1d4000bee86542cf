/*
 * Runs one trade-server WebSocket session at a time for the whole process. connect checks that the
 * account has a host and port, asks BrokerApiClient whether the account is suspended, and then
 * opens the socket on the main thread. The socket's listener sends the login request when the
 * socket opens and passes every text frame to the response handler. When the handler reports the
 * session ready, the connection is marked up and the mailbox is requested. An attempt counter ties
 * each check and socket to the connect that started it, so a disconnect or a newer connect makes
 * older callbacks do nothing. A drop of the current socket clears it and, while autoReconnect is
 * on, schedules a new connect after a delay. The trade, history, password and mail methods turn
 * request objects into JSON and send them on the current socket.
 */
package brarorex.nextgen.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import brarorex.nextgen.model.Account
import brarorex.nextgen.network.models.ws.WsMessageRequest
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.Constants
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * One WebSocket session with the broker's trade server: connects with the login account, sends
 * the requests of the screens and hands every text frame to one WebSocketResponseHandler.
 */
class WebSocketManager private constructor() {

    /**
     * Serializes every outgoing request and is also given to the response handler.
     */
    private val gson = Gson()
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a socket that stays quiet is not
     * closed for being idle. Only the connect step is limited, by REQUEST_TIMEOUT in milliseconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * The portal check's result and the delayed reconnects run through this handler on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds a socket from the moment it is created until disconnect, or until a drop of its own
     * attempt. ensureConnected treats a non-null value as open or opening.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * The last account given to connect. onOpen takes the login details from it, and
     * ensureConnected reuses it before falling back to GlobalState.
     */
    @Volatile
    private var account: Account? = null

    /** The screen currently listening; the handler looks it up again on every message. */
    @Volatile
    var protocolListener: ProtocolListener? = null

    /** Reconnect after a closed or failed socket; off on the login screens. */
    @Volatile
    var autoReconnect: Boolean = true

    /** Counts connects and disconnects; a check or socket of an earlier one is not reported. */
    @Volatile
    private var attempt = 0
    /**
     * True while the current attempt's suspension check is running, so ensureConnected does not
     * start a second one.
     */
    @Volatile
    private var checking = false
    /** From the socket's opening until the server answers the login. */
    @Volatile
    private var loginPending = false

    /**
     * The listener is read through the lambda on every message, so a screen that sets
     * protocolListener needs nothing else to receive replies. Any login answer clears
     * loginPending, whatever its outcome.
     */
    private val responseHandler = WebSocketResponseHandler(
        gson,
        listenerProvider = { protocolListener },
        onLoginStateChanged = { loggedIn ->
            Log.d(TAG, "login state: $loggedIn")
            loginPending = false
        },
        onSessionReady = { onSessionReady() }
    )

    /**
     * The JVM name keeps this function apart from the setter that the property generates with the
     * same signature.
     */
    @JvmName("updateProtocolListener")
    fun setProtocolListener(listener: ProtocolListener?) {
        protocolListener = listener
    }

    /** Opens the socket once the portal says the account's broker and server exist and are not suspended. */
    fun connect(account: Account) {
        // Stored before the host check, so a later ensureConnected retries with this same account.
        this.account = account
        val host = account.server?.host
        // A missing port becomes 0 and fails the check below, just as a missing host does.
        val port = account.server?.port ?: 0
        if (host.isNullOrEmpty() || port <= 0) {
            loginFailed("Broker Server not found")
            return
        }
        // Each connect takes a new number. For example, connect takes 1 and a disconnect then
        // bumps the counter to 2, so the check result posted for 1 is dropped.
        val current = ++attempt
        checking = true
        GlobalState.setLoading(true)
        GlobalState.setConnectionStatus("connecting")
        // The callback may arrive on another thread. Its work is posted to the main thread so that
        // it runs in order with connect and disconnect calls made there.
        BrokerApiClient.getInstance().isSuspendedAccount(account) { result ->
            mainHandler.post {
                // A disconnect or a newer connect since this check began makes the result stale.
                if (current != attempt) return@post
                checking = false
                // Any other result string is passed on as the reason the login failed.
                if (result == "success") {
                    // Set before the socket exists, so a failure before the server answers the
                    // login counts as a failed login.
                    loginPending = true
                    val request = Request.Builder().url("ws://$host:$port").build()
                    // A socket that fails at once waits in onDropped until it is stored, then is cleared.
                    synchronized(this) { webSocket = client.newWebSocket(request, SocketListener(current)) }
                } else {
                    // Listeners hear that the connection is down before they hear that the login
                    // failed.
                    setConnected(false)
                    loginFailed(result)
                }
            }
        }
    }

    /** Ends a login the way a refusal from the server does. */
    private fun loginFailed(reason: String) {
        // GlobalState is told first; the screen is told only if one is listening.
        GlobalState.onLoginFailure(reason)
        protocolListener?.onLoginFailure(reason)
    }

    /** Connects with the login (or current) account unless a socket is already open or opening. */
    fun ensureConnected() {
        // No second connect is started while a socket exists or a check is pending.
        if (webSocket != null || checking) return
        // Prefers the account of the last connect, then the login account, then the current
        // account; with none of these it does nothing.
        val target = account ?: GlobalState.loginAccount ?: GlobalState.currentAccount ?: return
        connect(target)
    }

    fun disconnect() {
        // Bumping the counter turns the pending check and the current socket's callbacks into
        // no-ops, so the close below is neither reported as a drop nor followed by a reconnect.
        attempt++
        checking = false
        // With no socket there is nothing to close, and the connection state is left untouched.
        val socket = webSocket ?: return
        webSocket = null
        // 1000 is the WebSocket code for a normal closure.
        socket.close(1000, null)
        setConnected(false)
    }

    /**
     * The mailbox is requested only once the server has accepted the login.
     */
    private fun onSessionReady() {
        setConnected(true)
        requestMailbox()
    }

    /**
     * The shared state is updated before the screen, so a screen that reads GlobalState inside the
     * callback sees the new value.
     */
    private fun setConnected(value: Boolean) {
        GlobalState.connected = value
        protocolListener?.onConnectionChanged(value)
    }

    /**
     * Remembers the attempt number of the connect that created this socket. onDropped compares it
     * with the current number.
     */
    private inner class SocketListener(private val attempt: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val acc = account ?: return
            // Sent on the socket passed to this callback rather than the field, because the field
            // may not be assigned yet when the socket opens.
            send(
                WsMessageRequest.LoginRequest(
                    login = acc.login ?: 0L,
                    password = acc.password.orEmpty(),
                    broker = acc.broker?.name.orEmpty()
                ),
                webSocket
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Runs on OkHttp's reader thread; the frame is handled right there.
            responseHandler.handleMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with the same code, which completes the closing
            // handshake; onClosed follows.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A normal close is never reported as a login failure, even on the login screens.
            onDropped(attempt)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "socket failure: ${t.message}")
            // Turns off the loading indicator that connect turned on.
            GlobalState.setLoading(false)
            // On the login screens nothing reconnects, so a login that can't reach its server ends here.
            if (onDropped(attempt) && loginPending && !autoReconnect) {
                // Cleared so the same login is not reported as failed twice.
                loginPending = false
                loginFailed("Communication error")
            }
        }
    }

    /** False for a socket replaced by a newer connection or closed on purpose, which is not reported again. */
    private fun onDropped(socketAttempt: Int): Boolean {
        // Uses the same lock as the assignment in connect, so the check sees the stored socket
        // before clearing it.
        synchronized(this) {
            if (socketAttempt != attempt) return false
            webSocket = null
        }
        setConnected(false)
        if (autoReconnect) {
            // autoReconnect is checked again when the delay ends, so turning it off in the
            // meantime cancels the reconnect. ensureConnected also does nothing if another connect
            // has already started.
            mainHandler.postDelayed({ if (autoReconnect) ensureConnected() }, Constants.WS_RECONNECT_DELAY)
        }
        return true
    }

    /**
     * Defaults to the current socket. With no socket, or when OkHttp's send refuses the frame
     * because the socket is closing or its queue is full, the first 80 characters are logged and
     * false is returned.
     */
    private fun send(message: Any, socket: WebSocket? = webSocket): Boolean {
        val json = gson.toJson(message)
        val sent = socket?.send(json) ?: false
        if (!sent) Log.w(TAG, "not sent: req ${json.take(80)}")
        return sent
    }

    /**
     * Trade and mail requests use the current account's login first, then the connecting
     * account's, then 0.
     */
    private fun login(): Long = GlobalState.currentAccount?.login ?: account?.login ?: 0L

    /**
     * Converts lots to wire units: 1.25 lots becomes 12500. Rounding instead of truncating keeps a
     * product that lands a hair below a whole number from losing a unit.
     */
    private fun toWireVolume(lots: Double): Long = (lots * 10000).roundToLong()

    /** Order types 0/1 are market deals, 2-7 pending orders. */
    fun createNewOrder(
        symbol: String,
        type: Int,
        volume: Double,
        priceOrderType: Double = 0.0,
        priceStopType: Double = 0.0,
        slOrder: Double = 0.0,
        tpOrder: Double = 0.0,
        terminate: Int? = null,
        expirationTime: Int? = null
    ) = sendOrderOperation(
        if (type <= 1) TRADE_DEAL else TRADE_PENDING, 0, type, priceOrderType, priceStopType, slOrder, tpOrder,
        volume, symbol, terminate, expirationTime
    )

    /** Closes [volume] (lots x 10000) of a position with an opposite deal. */
    fun closePosition(ticket: Long, symbol: String, positionId: Long, volume: Long) {
        // The closing deal runs opposite to the position: a buy position is closed with type 1,
        // anything else with 0. A ticket not found in openPositions also gets 0.
        val type = GlobalState.openPositions[ticket]?.let { if (it.isBuyPosition()) 1 else 0 } ?: 0
        // The volume here is already in wire units and is sent without conversion.
        send(
            WsMessageRequest.TradeOperationRequest(
                type = TRADE_DEAL,
                symbol = symbol,
                login = login(),
                orderId = ticket,
                orderType = type,
                positionId = positionId,
                volume = volume
            )
        )
    }

    /**
     * The position is closed against the one given by positionById; no volume is sent.
     */
    fun closePositionByHedge(positionId: Long, positionById: Long, symbol: String) {
        send(
            WsMessageRequest.TradeOperationRequest(
                type = TRADE_CLOSE_BY,
                symbol = symbol,
                login = login(),
                positionId = positionId,
                positionById = positionById
            )
        )
    }

    /**
     * The three batch closes differ only in subType: 0, 1 or 2.
     */
    fun closeAllPositions() = send(WsMessageRequest.BatchTradeRequest(subType = 0, login = login()))

    fun closeAllProfitablePositions() = send(WsMessageRequest.BatchTradeRequest(subType = 1, login = login()))

    fun closeAllLossPositions() = send(WsMessageRequest.BatchTradeRequest(subType = 2, login = login()))

    /**
     * The action travels as orderType and the ticket as positionId. The volume is given in lots
     * and converted here.
     */
    fun modifyPosition(ticket: Long, action: Int, sl: Double, tp: Double, vol: Double, symbol: String) {
        send(
            WsMessageRequest.TradeOperationRequest(
                type = TRADE_POSITION_SLTP,
                symbol = symbol,
                login = login(),
                orderType = action,
                positionId = ticket,
                stopLoss = sl,
                takeProfit = tp,
                volume = toWireVolume(vol)
            )
        )
    }

    /**
     * Sends the ticket as orderId, together with the full new price, stops, volume and expiry.
     */
    fun modifyOrder(
        ticket: Long,
        type: Int,
        price: Double,
        sl: Double,
        tp: Double,
        priceStop: Double,
        volume: Double,
        symbol: String,
        terminate: Int?,
        expirationTime: Int?
    ) = sendOrderOperation(TRADE_MODIFY_ORDER, ticket, type, price, priceStop, sl, tp, volume, symbol, terminate, expirationTime)

    /**
     * A delete sends no expiry fields; both stay null.
     */
    fun deleteOrder(
        ticket: Long,
        type: Int,
        price: Double,
        priceStop: Double,
        sl: Double,
        tp: Double,
        volume: Double,
        symbol: String
    ) = sendOrderOperation(TRADE_DELETE_ORDER, ticket, type, price, priceStop, sl, tp, volume, symbol)

    /**
     * The shared path for new, modified and deleted orders. The volume is converted from lots
     * here, and terminate and expirationTime go out as tTime and expMinutes.
     */
    private fun sendOrderOperation(
        operation: Int,
        ticket: Long,
        type: Int,
        price: Double,
        priceStop: Double,
        sl: Double,
        tp: Double,
        volume: Double,
        symbol: String,
        terminate: Int? = null,
        expirationTime: Int? = null
    ) = send(
        WsMessageRequest.TradeOperationRequest(
            type = operation,
            symbol = symbol,
            login = login(),
            orderId = ticket,
            orderType = type,
            price = price,
            stopPrice = priceStop,
            stopLoss = sl,
            takeProfit = tp,
            volume = toWireVolume(volume),
            tTime = terminate,
            expMinutes = expirationTime
        )
    )

    /** [to] -1 asks for everything up to now. */
    fun requestPriceHistory(symbol: String, from: Long, to: Long, interval: Int) {
        // The chart loading flag is set before the request is handed to send.
        GlobalState.setChartLoading(true)
        send(WsMessageRequest.PriceHistoryRequest(symbol, from, to, interval))
    }

    /**
     * The login comes from the caller and may be null, unlike the trade requests, which use
     * login().
     */
    fun requestTradeHistory(login: Long?, from: Long, to: Long) {
        GlobalState.setHistoryLoading(true)
        send(WsMessageRequest.TradeHistoryRequest(login, from, to))
    }

    fun changePassword(
        login: Long?,
        currentPassword: String,
        masterPassword: String? = null,
        investorPassword: String? = null
    ) {
        // Gson leaves out null fields by default, so a password that is not being changed is
        // absent from the frame.
        send(
            WsMessageRequest.ChangePasswordRequest(
                login = login,
                currentPassword = currentPassword,
                newMasterPassword = masterPassword,
                newInvestorPassword = investorPassword
            )
        )
    }

    /**
     * Also sent by onSessionReady after every successful login.
     */
    fun requestMailbox() = send(WsMessageRequest.MailboxRequest(login()))

    fun markMailRead(mailId: Long) = send(WsMessageRequest.MailReadRequest(mailId))

    fun downloadMailAttachment(mailId: Long, index: Int) =
        send(WsMessageRequest.MailAttachmentRequest(mailId, index))

    companion object {
        private const val TAG = "WebSocketManager"

        // trade operation types on the wire
        private const val TRADE_DEAL = 1
        private const val TRADE_PENDING = 5
        private const val TRADE_POSITION_SLTP = 6
        private const val TRADE_MODIFY_ORDER = 7
        private const val TRADE_DELETE_ORDER = 8
        private const val TRADE_CLOSE_BY = 10

        // The JVM getter name keeps the property apart from the getInstance function below, which
        // has the same signature.
        @get:JvmName("sharedInstance")
        val instance: WebSocketManager by lazy { WebSocketManager() }

        fun getInstance(): WebSocketManager = instance

        /** Drops the current session and logs in with [account]. */
        fun restartWithNewAccount(account: Account) {
            // disconnect runs first so that the old socket's closing is not treated as a drop and
            // cannot start a reconnect. connect then takes a fresh attempt number.
            instance.disconnect()
            instance.connect(account)
        }
    }
}
