/*
 * Defines the JSON messages the client sends to the server as Gson-annotated data classes grouped
 * in one object. SerializedName maps each property to its wire key, and each class has a req_code
 * default that tells the server which kind of request it is. TradeOperationRequest and
 * BatchTradeRequest both default req_code to 4, so the type field tells them apart, and the batch
 * form defaults type to 9. With Gson's default settings, nullable fields left null are left out of
 * the JSON rather than sent as null.
 */
package brarorex.nextgen.network.models.ws

import brarorex.nextgen.util.Constants
import com.google.gson.annotations.SerializedName

/**
 * Messages sent by the client to the server.
 */
object WsMessageRequest {
    /**
     * Only login and password are required, and broker is sent as an empty string unless it is
     * set.
     */
    data class LoginRequest(
        @SerializedName("id") val login: Long,
        @SerializedName("password") val password: String,
        @SerializedName("type") val connectionType: Int = Constants.CONNECTION_TYPE_ANDROID,
        @SerializedName("broker") val broker: String = "",
        @SerializedName("req_code") val reqCode: Int = 1
    )

    /**
     * Fields that an operation does not use keep their zero defaults, so an unset price and a real
     * 0.0 look the same on the wire. tTime and expMinutes are nullable, so they can be left out.
     */
    data class TradeOperationRequest(
        @SerializedName("type") val type: Int,
        @SerializedName("sub_type") val subType: Int = 0,
        @SerializedName("symbol") val symbol: String = "",
        @SerializedName("login") val login: Long,
        @SerializedName("order_id") val orderId: Long = 0,
        @SerializedName("order_type") val orderType: Int = 0,
        @SerializedName("position_id") val positionId: Long = 0,
        @SerializedName("position_by_id") val positionById: Long = 0,
        @SerializedName("price") val price: Double = 0.0,
        @SerializedName("s_price") val stopPrice: Double = 0.0,
        @SerializedName("sl") val stopLoss: Double = 0.0,
        @SerializedName("tp") val takeProfit: Double = 0.0,
        @SerializedName("volume") val volume: Long = 0,
        @SerializedName("t_time") val tTime: Int? = null,
        @SerializedName("exp_mins") val expMinutes: Int? = null,
        @SerializedName("dealer") val dealer: Int = 0,
        @SerializedName("req_code") val reqCode: Int = 4
    )

    /**
     * All fields except req_code are nullable, so a caller can send only one of the two new
     * passwords.
     */
    data class ChangePasswordRequest(
        @SerializedName("req_code") val reqCode: Int = 201,
        @SerializedName("login") val login: Long? = null,
        @SerializedName("current_password") val currentPassword: String? = null,
        @SerializedName("new_master_password") val newMasterPassword: String? = null,
        @SerializedName("new_investor_password") val newInvestorPassword: String? = null
    )

    data class TradeHistoryRequest(
        @SerializedName("login") val login: Long? = null,
        @SerializedName("from") val fromDate: Long? = null,
        @SerializedName("to") val toDate: Long? = null,
        @SerializedName("req_code") val reqCode: Int = 5
    )

    /**
     * Every field except req_code must be given.
     */
    data class PriceHistoryRequest(
        @SerializedName("symbol") val symbol: String,
        @SerializedName("from") val from: Long,
        @SerializedName("to") val to: Long,
        @SerializedName("interval") val interval: Int,
        @SerializedName("req_code") val reqCode: Int = 3
    )

    /**
     * Unlike TradeOperationRequest, login is nullable here and can be left out.
     */
    data class BatchTradeRequest(
        @SerializedName("type") val type: Int = 9,
        @SerializedName("sub_type") val subType: Int = 0,
        @SerializedName("login") val login: Long? = null,
        @SerializedName("dealer") val dealer: Int = 0,
        @SerializedName("req_code") val reqCode: Int = 4
    )

    data class MailboxRequest(
        @SerializedName("login") val login: Long? = null,
        @SerializedName("req_code") val reqCode: Int = 120
    )

    data class MailReadRequest(
        @SerializedName("mail_id") val mailId: Long,
        @SerializedName("req_code") val reqCode: Int = 121
    )

    /**
     * index picks one attachment within the mail named by mailId.
     */
    data class MailAttachmentRequest(
        @SerializedName("mail_id") val mailId: Long,
        @SerializedName("index") val index: Int,
        @SerializedName("req_code") val reqCode: Int = 122
    )
}
