/*
 * Holds a broker record as Gson maps it from JSON keys, with its servers, slave entries and an
 * optional parent broker of the same type. Equality and hashing use only id and name, so brokers
 * that differ in servers, type or company details still compare equal and collide in hash-based
 * sets and maps. The secondary constructors always set a non-null server list and leave the other
 * fields at their defaults.
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

class Broker(
    @SerializedName("id")
    var id: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("isSuspend")
    var isSuspend: Boolean = false,

    @SerializedName("servers")
    var servers: List<Server>? = null,

    @SerializedName("companyName")
    var companyName: String? = null,

    @SerializedName("companyAddress")
    var companyAddress: String? = null,

    @SerializedName("registrationCountry")
    var registrationCountry: String? = null,

    @SerializedName("website")
    var website: String? = null,

    @SerializedName("contactEmail")
    var contactEmail: String? = null,

    @SerializedName("complaintEmail")
    var complaintEmail: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("parentId")
    var parentId: String? = null,

    @SerializedName("slaves")
    var slaves: List<Slave>? = null,

    @SerializedName("parent")
    var parent: Broker? = null
) {

    constructor(id: String, name: String) : this(id, name, false, emptyList())

    /**
     * A numeric id becomes its decimal string, so 7 becomes "7", and a null server list is
     * replaced by an empty one.
     */
    constructor(id: Int, name: String, servers: List<Server>?)
            : this(id.toString(), name, false, servers ?: emptyList())

    override fun toString(): String {
        return "Broker(id='$id', name='$name', type='$type')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Broker) return false

        // Only id and name are checked, and two nulls count as a match.
        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal brokers hash alike; a null adds 0, so id
        // "a" with a null name gives 31 times the hash of "a".
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    /**
     * Being a data class, Slave compares all of its fields, unlike Broker.
     */
    data class Slave(
        @SerializedName("id")
        var id: String? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("isSuspend")
        var isSuspend: Boolean = false,

        @SerializedName("type")
        var type: String? = null,

        @SerializedName("parentId")
        var parentId: String? = null,

        @SerializedName("companyName")
        var companyName: String? = null,

        @SerializedName("companyAddress")
        var companyAddress: String? = null,

        @SerializedName("registrationCountry")
        var registrationCountry: String? = null,

        @SerializedName("website")
        var website: String? = null,

        @SerializedName("contactEmail")
        var contactEmail: String? = null,

        @SerializedName("complaintEmail")
        var complaintEmail: String? = null
    ) {
        override fun toString(): String {
            return "Slave(id='$id', name='$name')"
        }
    }

    companion object {
        private const val TAG = "AlphaaX"
    }

}
