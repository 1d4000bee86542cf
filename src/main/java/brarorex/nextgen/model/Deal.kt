/*
 * Holds one trading deal as a mutable data class. Gson @SerializedName annotations map each
 * property to its JSON key, which matches the property name except for price_sl and price_tp.
 * Every parameter has a default, so unset fields stay zero or null, and digits stays 5.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a trading deal/transaction
 */
data class Deal(
    @SerializedName("ticket")
    var ticket: Long = 0L,

    @SerializedName("order")
    var order: Long = 0L,

    @SerializedName("symbol")
    var symbol: String? = null,

    @SerializedName("volume")
    var volume: Double = 0.0,

    @SerializedName("price")
    var price: Double = 0.0,

    @SerializedName("time")
    var time: Long = 0L,

    @SerializedName("type")
    var type: Int = 0,

    @SerializedName("entry")
    var entry: String? = null,

    @SerializedName("profit")
    var profit: Double = 0.0,

    @SerializedName("comment")
    var comment: String? = null,

    @SerializedName("swap")
    var swap: Double = 0.0,

    @SerializedName("commission")
    var commission: Double = 0.0,

    @SerializedName("dealer")
    var dealer: Long = 0L,

    @SerializedName("digits")
    var digits: Int = 5,

    @SerializedName("direction")
    var direction: Int = 0,

    @SerializedName("fee")
    var fee: Double = 0.0,

    @SerializedName("login")
    var login: Long = 0L,

    @SerializedName("price_sl")
    var priceSl: Double = 0.0,

    @SerializedName("price_tp")
    var priceTp: Double = 0.0,

    @SerializedName("reason")
    var reason: String? = null
) {
    /**
     * Prints only six of the twenty properties. Symbol and type are wrapped in quotes, so a null
     * symbol shows as 'null' and a type of 1 shows as '1'.
     */
    override fun toString(): String {
        return "Deal(ticket=$ticket, symbol='$symbol', volume=$volume, price=$price, profit=$profit, type='$type')"
    }
}
