/*
 * Holds one decoded WebSocket reply in a single flat Gson-mapped class whose fields span
 * login/account details, quotes, chart ranges, margin and balance, trade lists and mail
 * attachments. Since every constructor parameter has a default, Kotlin emits a no-argument
 * constructor, so keys absent from the JSON keep those defaults: null, or 0 for resCode.
 */
package brarorex.nextgen.network.models.ws

import com.google.gson.annotations.SerializedName

data class WsMessageResponse(
    @SerializedName("res_code") var resCode: Int = 0,
    @SerializedName("state") var state: Any? = null,
    @SerializedName("err_msg") var errorMsg: String? = null,
    @SerializedName("msg") var message: String? = null,
    @SerializedName("login") var login: Long? = null,
    @SerializedName("phone") var phone: String? = null,
    @SerializedName("registrationTime") var registrationTime: Long? = null,
    @SerializedName("rights") var rights: Int? = null,
    @SerializedName("timezone") var timezone: String? = null,
    @SerializedName("hashcode") var token: String? = null,
    @SerializedName("name") var clientName: String? = null,
    @SerializedName("group") var group: String? = null,
    @SerializedName("is_investor_password") var isInvestorPassword: Boolean? = null,
    @SerializedName("country") var country: String? = null,
    @SerializedName("email") var email: String? = null,
    @SerializedName("leverage") var leverage: Int? = null,
    @SerializedName("symbol") var symbol: String? = null,
    @SerializedName("bid") var bid: Double? = null,
    @SerializedName("ask") var ask: Double? = null,
    @SerializedName("last") var last: Double? = null,
    @SerializedName("volume") var volume: Long? = null,
    @SerializedName("timestamp") var timestamp: Long? = null,
    @SerializedName("server_time") var serverTime: Long? = null,
    @SerializedName("bid_high") var bid_high: Double? = null,
    @SerializedName("bid_low") var bid_low: Double? = null,
    @SerializedName("ask_high") var ask_high: Double? = null,
    @SerializedName("ask_low") var ask_low: Double? = null,
    @SerializedName("high") var high: Double? = null,
    @SerializedName("low") var low: Double? = null,
    @SerializedName("digits") var digits: Int? = null,
    @SerializedName("min_vol") var min_vol: Long? = null,
    @SerializedName("max_vol") var max_vol: Long? = null,
    @SerializedName("step_vol") var step_vol: Long? = null,
    @SerializedName("array") var array: List<Any?>? = null,
    @SerializedName("interval") var interval: Int? = null,
    @SerializedName("from") var from: Long? = null,
    @SerializedName("to") var to: Long? = null,
    @SerializedName("margin") var margin: Double? = null,
    @SerializedName("freeMargin") var marginFree: Double? = null,
    @SerializedName("credit") var credit: Double? = null,
    @SerializedName("equity") var equity: Double? = null,
    @SerializedName("balance") var balance: Double? = null,
    @SerializedName("currency") var currency: String? = null,
    @SerializedName("positions") var positions: List<Any?>? = null,
    @SerializedName("orders") var orders: List<Any?>? = null,
    @SerializedName("deals") var deals: List<Any?>? = null,
    @SerializedName("status") var tradeStatus: Int? = null,
    @SerializedName("res_ord") var resultOrder: Any? = null,
    @SerializedName("id") var mailId: Long? = null,
    @SerializedName("attachment_name") var attachmentName: String? = null,
    @SerializedName("data") var attachmentData: String? = null
) {
    // Replaces the data-class toString, so only these four fields appear and the other properties
    // are left out of logs.
    override fun toString(): String {
        // String concatenation prints nulls as text inside the quotes, so resCode 0 with only
        // symbol "X" set yields WsMessageResponse{resCode=0, state=null, errorMsg='null',
        // symbol='X'}.
        return "WsMessageResponse{" +
                "resCode=" + resCode +
                ", state=" + state +
                ", errorMsg='" + errorMsg + '\'' +
                ", symbol='" + symbol + '\'' +
                '}'
    }
}
