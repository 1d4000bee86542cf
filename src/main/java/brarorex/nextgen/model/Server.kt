/*
 * Holds one trading server's settings, with JSON keys mapped for Gson through SerializedName.
 * Equality and hashing use only id, host and port, so servers that differ just in name, isSuspend
 * or brokerId count as the same.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * Represents a trading server configuration.
 */
class Server(
    @SerializedName("id")
    var id: String? = null,
    
    @SerializedName("name")
    var name: String? = null,
    
    @SerializedName("host")
    var host: String? = null,
    
    @SerializedName("port")
    var port: Int = 0,
    
    @SerializedName("isSuspend")
    var isSuspend: Boolean = false,
    
    @SerializedName("brokerId")
    var brokerId: String? = null
) {
    
    override fun toString(): String {
        return "Server(id='$id', name='$name', host='$host', port=$port, isSuspend=$isSuspend)"
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Server) return false
        if (id != other.id) return false
        if (host != other.host) return false
        if (port != other.port) return false
        return true
    }
    
    /**
     * Mixes the same three fields that equals compares, with a null id or host adding 0, so equal
     * servers always hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (host?.hashCode() ?: 0)
        result = 31 * result + port
        return result
    }
}
