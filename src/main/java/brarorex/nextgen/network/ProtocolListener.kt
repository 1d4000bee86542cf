package brarorex.nextgen.network

import brarorex.nextgen.model.Account

/**
 * Listener interface for protocol events.
 * All callbacks have empty default implementations.
 */
interface ProtocolListener {

    /**
     * Called when login succeeds and account data is received.
     */
    fun onLoginSuccess(account: Account) { }

    /**
     * Called when login fails.
     *
     * @param reason Failure reason
     */
    fun onLoginFailure(reason: String) { }

    /**
     * Called with the result of a trade request.
     *
     * @param status Result status
     * @param message Result message
     * @param orderId Order id
     * @param success true if the trade request succeeded
     */
    fun onTradeResult(status: Int, message: String, orderId: Long, success: Boolean) { }

    /**
     * Called when a response is received from the server.
     *
     * @param resCode Response code identifying the type of response
     */
    fun onResponse(resCode: Int) { }

    /**
     * Called when chart history/candle data is received.
     *
     * @param symbol Symbol name
     * @param interval Chart interval
     * @param candles Number of candles received
     */
    fun onChartHistoryReceived(symbol: String, interval: Int, candles: Int) { }

    /**
     * Called when mailbox is received.
     *
     * @param count Number of mail items received
     */
    fun onMailboxReceived(count: Int) { }

    /**
     * Called when a mail attachment is received.
     *
     * @param name Name of the file
     * @param data File data
     */
    fun onMailAttachmentReceived(name: String, data: ByteArray) { }

    /**
     * Called when trade history is received.
     */
    fun onTradeHistoryReceived() { }

    /**
     * Called when the connection state changes.
     *
     * @param connected true if connected to server, false otherwise
     */
    fun onConnectionChanged(connected: Boolean) { }

    /**
     * Called when password change operation completes.
     *
     * @param success true if password was changed successfully, false otherwise
     * @param message Result message (success or error description)
     */
    fun onPasswordChanged(success: Boolean, message: String) { }

    /**
     * Called when symbols are received.
     *
     * @param count Number of symbols
     */
    fun onSymbolsReceived(count: Int) { }

    /**
     * Called when pending orders are received.
     *
     * @param count Number of pending orders
     */
    fun onPendingOrdersReceived(count: Int) { }
}
