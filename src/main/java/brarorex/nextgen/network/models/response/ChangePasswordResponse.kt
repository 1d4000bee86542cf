/*
 * Carries the result of a password change: a status code, a message, a success flag and the
 * returned new password. Its toString leaves new_password out, while equals and hashCode use all
 * four fields in the same order, keeping the two consistent.
 */
package brarorex.nextgen.network.models.response

data class ChangePasswordResponse(
    var status: Int = 0,
    var message: String? = null,
    var success: Boolean = false,
    var new_password: String? = null
) {
    override fun toString(): String {
        return "ChangePasswordResponse{" +
                "status=" + status +
                ", success=" + success +
                ", message='" + message + '\'' +
                '}'
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChangePasswordResponse) return false

        if (status != other.status) return false
        if (message != other.message) return false
        if (success != other.success) return false
        if (new_password != other.new_password) return false

        return true
    }

    /**
     * For example, status 1, success true and both strings null give 1, 31, 962, 29822.
     */
    override fun hashCode(): Int {
        var result = status
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (if (success) 1 else 0)
        result = 31 * result + (new_password?.hashCode() ?: 0)
        return result
    }
}
