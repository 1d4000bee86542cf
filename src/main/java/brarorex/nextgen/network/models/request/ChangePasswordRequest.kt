/*
 * Carries a password change for a dealer, with manager login defaulting to 1000, manager password
 * to a fixed string, and both new passwords to null. Equality and hash use all five properties,
 * while toString shows only dealer and manager login, under the label ChangePasswordRequestReact.
 */
package brarorex.nextgen.network.models.request

data class ChangePasswordRequest constructor(var dealer: String = "", var manager_login: Int = 1000, var manager_password: String = "MANAGER_PASSWORD_PLACEHOLDER", var master_password: String? = null, var investor_password: String? = null) {

    /**
     * Both passwords and the manager password are left out of the text.
     */
    override fun toString(): String {
        return "ChangePasswordRequestReact{" +
                "dealer='" + dealer + '\'' +
                ", manager_login=" + manager_login +
                '}'
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is ChangePasswordRequest) return false
        if (dealer != o.dealer) return false
        if (manager_login != o.manager_login) return false
        if (manager_password != o.manager_password) return false
        if (master_password != o.master_password) return false
        if (investor_password != o.investor_password) return false
        return true
    }

    /**
     * The dealer and manager password are non-null, so they are hashed directly; the optional
     * passwords count as 0 when null.
     */
    override fun hashCode(): Int {
        var result = dealer.hashCode()
        result = 31 * result + manager_login
        result = 31 * result + manager_password.hashCode()
        result = 31 * result + (master_password?.hashCode() ?: 0)
        result = 31 * result + (investor_password?.hashCode() ?: 0)
        return result
    }
}
