/*
 * An order record that Gson maps from JSON keys named by its annotations and that Android can pass
 * between components as a Parcelable. writeToParcel and Creator.createFromParcel handle the same
 * fourteen fields in the same order, so the two must change together. The CREATOR field in the
 * companion is where the framework finds the Creator when it rebuilds an Order.
 */
package brarorex.nextgen.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Order(
    @SerializedName("ticket") var ticket: Long = 0L,
    @SerializedName("symbol") var symbol: String? = null,
    @SerializedName("type") var type: Int = 0,
    @SerializedName("volume") var volume: Double = 0.0,
    @SerializedName("price") var price: Double = 0.0,
    @SerializedName("s_price") var sPrice: Double = 0.0,
    @SerializedName("time") var time: Long = 0L,
    @SerializedName("state") var state: String? = null,
    @SerializedName("comment") var comment: String? = null,
    @SerializedName("sl") var sl : Double = 0.0,
    @SerializedName("tp") var tp : Double = 0.0,
    @SerializedName("digits") var digits : Int = 5,
    @SerializedName("login") var login : Long = 0L,
    @SerializedName("reason") var reason: String? = null,
) : Parcelable {

    /**
     * Each write here pairs by position with a read in createFromParcel, so reordering, adding or
     * removing a field here without the same change there shifts every later value. Null strings
     * are written as null and read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ticket)
        parcel.writeString(symbol)
        parcel.writeInt(type)
        parcel.writeDouble(volume)
        parcel.writeDouble(price)
        parcel.writeDouble(sPrice)
        parcel.writeLong(time)
        parcel.writeString(state)
        parcel.writeString(comment)
        parcel.writeDouble(sl)
        parcel.writeDouble(tp)
        parcel.writeInt(digits)
        parcel.writeLong(login)
        parcel.writeString(reason)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only six fields are shown, so two orders that differ only in sl, tp or comment print the
     * same.
     */
    override fun toString(): String {
        return "Order(ticket=$ticket, symbol='$symbol', type='$type', volume=$volume, price=$price, state='$state')"
    }

    /**
     * Double fields are compared with compareTo rather than ==, so NaN matches NaN and 0.0 differs
     * from -0.0. This stays consistent with the bit-based Double.hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Order) return false

        if (ticket != other.ticket) return false
        if (symbol != other.symbol) return false
        if (type != other.type) return false
        if (volume.compareTo(other.volume) != 0) return false
        if (price.compareTo(other.price) != 0) return false
        if (sPrice.compareTo(other.sPrice) != 0) return false
        if (time != other.time) return false
        if (state != other.state) return false
        if (comment != other.comment) return false
        if (sl.compareTo(other.sl) != 0) return false
        if (tp.compareTo(other.tp) != 0) return false
        if (digits != other.digits) return false
        if (login != other.login) return false
        if (reason != other.reason) return false

        return true
    }

    /**
     * Each field is folded in as result times 31 plus its hash, and a null string adds 0. The
     * fields are exactly those that equals checks.
     */
    override fun hashCode(): Int {
        var result = ticket.hashCode()
        result = 31 * result + (symbol?.hashCode() ?: 0)
        result = 31 * result + type
        result = 31 * result + volume.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + sPrice.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + sl.hashCode()
        result = 31 * result + tp.hashCode()
        result = 31 * result + digits
        result = 31 * result + login.hashCode()
        result = 31 * result + (reason?.hashCode() ?: 0)
        return result
    }

    /**
     * The arguments are positional and follow the write order in writeToParcel.
     */
    class Creator : Parcelable.Creator<Order> {
        override fun createFromParcel(parcel: Parcel): Order {
            return Order(
                parcel.readLong(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<Order?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Order> = Creator()
    }

}
