/*
 * Holds one trading position as a mutable data class whose properties take their JSON keys from
 * the @SerializedName annotations, falling back to zero, null or five digits when a constructor
 * argument is left out. Instances move between Android components as a Parcelable: writeToParcel
 * flattens all 25 properties in a fixed sequence, and the nested Creator, published as CREATOR,
 * rebuilds a Position by reading that sequence back.
 */
package brarorex.nextgen.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Position model representing a trading position
 */
data class Position(
    @SerializedName("ticket") var ticket: Long = 0,
    @SerializedName("symbol") var symbol: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("volume") var volume: Double = 0.0,
    @SerializedName("price") var price: Double = 0.0,
    @SerializedName("c_price") var cPrice: Double = 0.0,
    @SerializedName("price_c") var closePrice: Double = 0.0,
    @SerializedName("price_o") var openPrice: Double = 0.0,
    @SerializedName("time") var time: Long = 0,
    @SerializedName("time_c") var timeClose: Long = 0,
    @SerializedName("profit") var profit: Double = 0.0,
    @SerializedName("swap") var swap: Double = 0.0,
    @SerializedName("sl") var sl: Double = 0.0,
    @SerializedName("tp") var tp: Double = 0.0,
    @SerializedName("comment") var comment: String? = null,
    @SerializedName("csize") var csize: Double = 0.0,
    @SerializedName("r_profit") var rProfit: Double = 0.0,
    @SerializedName("r_margin") var rMargin: Double = 0.0,
    @SerializedName("digits") var digits: Int = 5,
    @SerializedName("login") var login: Long = 0,
    @SerializedName("reason") var reason: String? = null,
    @SerializedName("state") var state: Int = 0,
    @SerializedName("commission") var commission: Double = 0.0,
    @SerializedName("currentPrice") var currentPrice: Double = 0.0,
    @SerializedName("currentProfit") var currentProfit: Double = 0.0
) : Parcelable {
    
    /**
     * The comparison is case-sensitive, so only exactly "buy" counts; "BUY", "sell" or a null type
     * all give false.
     */
    fun isBuyPosition(): Boolean {
        return "buy" == type
    }
    
    /**
     * Prints only eight properties, so positions differing only in, say, sl or tp print alike
     * though equals tells them apart.
     */
    override fun toString(): String {
        return "Position(ticket=$ticket, symbol='$symbol', type='$type', volume=$volume, " +
                "price=$price, cPrice=$cPrice, profit=$profit, swap=$swap)"
    }
    
    /**
     * No file descriptors are written, only primitives and strings.
     */
    override fun describeContents(): Int = 0
    
    /**
     * Values are written by position with no keys, so this order must match createFromParcel;
     * changing one side alone shifts every later read, such as a Long read where a Double was
     * written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ticket)
        parcel.writeString(symbol)
        parcel.writeString(type)
        parcel.writeDouble(volume)
        parcel.writeDouble(price)
        parcel.writeDouble(cPrice)
        parcel.writeDouble(closePrice)
        parcel.writeDouble(openPrice)
        parcel.writeLong(time)
        parcel.writeLong(timeClose)
        parcel.writeDouble(profit)
        parcel.writeDouble(swap)
        parcel.writeDouble(sl)
        parcel.writeDouble(tp)
        parcel.writeString(comment)
        parcel.writeDouble(csize)
        parcel.writeDouble(rProfit)
        parcel.writeDouble(rMargin)
        parcel.writeInt(digits)
        parcel.writeLong(login)
        parcel.writeString(reason)
        parcel.writeInt(state)
        parcel.writeDouble(commission)
        parcel.writeDouble(currentPrice)
        parcel.writeDouble(currentProfit)
    }
    
    class Creator : Parcelable.Creator<Position> {
        /**
         * Reads in writeToParcel's order and passes by name, so only the read order matters, not
         * the constructor's parameter order.
         */
        override fun createFromParcel(parcel: Parcel): Position {
            return Position(
                ticket = parcel.readLong(),
                symbol = parcel.readString(),
                type = parcel.readString(),
                volume = parcel.readDouble(),
                price = parcel.readDouble(),
                cPrice = parcel.readDouble(),
                closePrice = parcel.readDouble(),
                openPrice = parcel.readDouble(),
                time = parcel.readLong(),
                timeClose = parcel.readLong(),
                profit = parcel.readDouble(),
                swap = parcel.readDouble(),
                sl = parcel.readDouble(),
                tp = parcel.readDouble(),
                comment = parcel.readString(),
                csize = parcel.readDouble(),
                rProfit = parcel.readDouble(),
                rMargin = parcel.readDouble(),
                digits = parcel.readInt(),
                login = parcel.readLong(),
                reason = parcel.readString(),
                state = parcel.readInt(),
                commission = parcel.readDouble(),
                currentPrice = parcel.readDouble(),
                currentProfit = parcel.readDouble()
            )
        }
        
        /**
         * The caller fills this all-null array.
         */
        override fun newArray(size: Int): Array<Position?> {
            return arrayOfNulls(size)
        }
    }
    
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Position> = Creator()
    }
}
