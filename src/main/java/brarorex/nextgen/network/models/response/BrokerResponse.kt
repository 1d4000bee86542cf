/*
 * Holds a broker record with its servers, slave brokers and optional parent broker. Every field is
 * mutable with a default, so each record can be built empty and filled in later. The outer class
 * and both nested classes replace the data-class equals, hashCode and toString with versions that
 * each use a chosen subset of fields. The outer equality also compares servers element by element
 * through Server.equals.
 */
package brarorex.nextgen.network.models.response

data class BrokerResponse(
     var type: String? = null,
     var id: Int = 0,
     var name: String? = null,
     var isSuspend: Boolean = false,
     var parentId: Int? = null,
     var companyName: String? = null,
     var companyAddress: String? = null,
     var registrationCountry: String? = null,
     var website: String? = null,
     var contactEmail: String? = null,
     var complaintEmail: String? = null,
     var servers: Array<Server>? = null,
     var slaves: Array<SlaveBroker>? = null,
     var parent: BrokerResponse? = null
) {
    /**
     * A server of a broker; equality covers all five fields, while the text form leaves out
     * isSuspend.
     */
    data class Server(
         var id: Int = 0,
         var name: String? = null,
         var ipaddr: String? = null,
         var isSuspend: Boolean = false,
         var brokerId: Int? = null
    ) {
        override fun toString(): String {
            return "Server{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", ipaddr='" + ipaddr + '\'' +
                    ", brokerId=" + brokerId +
                    '}'
        }

        override fun equals(obj: Any?): Boolean {
            if (this === obj) return true
            if (obj !is Server) return false

            val server = obj
            if (id != server.id) return false
            if (name != server.name) return false
            if (ipaddr != server.ipaddr) return false
            if (isSuspend != server.isSuspend) return false
            if (brokerId != server.brokerId) return false

            return true
        }

        /**
         * Folds the fields in the same order equals checks them, with multiplier 31; e.g. id 1,
         * isSuspend true and the rest null gives 1, 31, 961, 29792, 923552.
         */
        override fun hashCode(): Int {
            var result = id
            result = 31 * result + (name?.hashCode() ?: 0)
            result = 31 * result + (ipaddr?.hashCode() ?: 0)
            result = 31 * result + (if (isSuspend) 1 else 0)
            result = 31 * result + (brokerId?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Slave broker entry; two entries that differ only in isSuspend or in the company and contact
     * fields count as equal, and their hashCode leaves those fields out too.
     */
    data class SlaveBroker(
         var type: String? = null,
         var id: Int = 0,
         var name: String? = null,
        var isSuspend: Boolean = false,
         var parentId: Int? = null,
         var companyName: String? = null,
         var companyAddress: String? = null,
         var registrationCountry: String? = null,
         var website: String? = null,
         var contactEmail: String? = null,
         var complaintEmail: String? = null
    ) {
        override fun toString(): String {
            return "SlaveBroker{" +
                    "type='" + type + '\'' +
                    ", id=" + id +
                    ", name='" + name + '\'' +
                    ", parentId=" + parentId +
                    '}'
        }

        override fun equals(obj: Any?): Boolean {
            if (this === obj) return true
            if (obj !is SlaveBroker) return false

            val that = obj
            if (id != that.id) return false
            if (type != that.type) return false
            if (name != that.name) return false
            if (parentId != that.parentId) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id
            result = 31 * result + (type?.hashCode() ?: 0)
            result = 31 * result + (name?.hashCode() ?: 0)
            // parentId is nullable; hashCode on a null Int? yields 0, matching the null branches
            // above.
            result = 31 * result + parentId.hashCode()
            return result
        }
    }

    override fun toString(): String {
        return "BrokerResponse{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", servers.length=" + (if (servers != null) servers!!.size else 0) +
                '}'
    }

    /**
     * Equality rests only on id, name and the contents of servers; type, parentId, slaves and the
     * company fields are ignored here, and in hashCode.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        // Comparing runtime classes rather than using an is-check also rejects null, since
        // obj?.javaClass is then null and differs from javaClass.
        if (javaClass != obj?.javaClass) return false

        val that = obj as BrokerResponse
        if (id != that.id) return false
        if (name != that.name) return false
        // Two null arrays count as equal, and null against an array as unequal; otherwise sizes
        // must match and each pair of elements must be equal under Server.equals.
        if (!servers.contentEquals(that.servers)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + (name?.hashCode() ?: 0)
        // contentHashCode is built from each Server.hashCode, so arrays equal under contentEquals
        // hash alike; a null array falls back to 0.
        result = 31 * result + ((servers?.contentHashCode()) ?: 0)
        return result
    }
}
