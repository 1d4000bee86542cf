/*
 * Holds the data for an account creation request as a mutable data class. Its equality and hash
 * cover all twelve properties, but its text form shows only six of them. A secondary constructor
 * fills in the rest: country as an empty string, group "demo", agent 0, manager login 1000 and a
 * fixed manager password string. Callers of that constructor therefore supply only contact
 * details, leverage, amount and the two passwords.
 */
package brarorex.nextgen.network.models.request

/**
 * Nullable string properties default to null and integer ones to 0, so an instance can be built
 * with no arguments and filled in later through the var setters.
 */
data class AccountCreateRequest(
    var email: String? = null,
    var country: String? = null,
    var group: String? = null,
    var leverage: Int = 0,
    var amount: Int = 0,
    var agent: Int = 0,
    var master_password: String? = null,
    var investor_password: String? = null,
    var name: String? = null,
    var phone: String? = null,
    var manager_login: Int = 0,
    var manager_password: String? = null
) {

    /** Convenience constructor for required fields */
    constructor(
        email: String,
        name: String,
        phone: String,
        leverage: Int,
        amount: Int,
        masterPwd: String,
        investorPwd: String
    ) : this(
        email,
        "",
        "demo", // Defaulting to demo group
        leverage,
        amount,
        0,
        masterPwd,
        investorPwd,
        name,
        phone,
        1000,      // Default Manager ID
        "MANAGER_PASSWORD_PLACEHOLDER" // Default Manager Password
    )

    /**
     * Leaves out country, agent, both account passwords and the manager login and password, so
     * printing a request never shows them. A null field prints as the text null, for example
     * email='null'.
     */
    override fun toString(): String {
        return "AccountCreateRequest{" +
                "email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", leverage=" + leverage +
                ", amount=" + amount +
                ", group='" + group + '\'' +
                '}'
    }

    /**
     * Two requests are equal only when all twelve properties match, strings compared by value and
     * null equal only to null.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is AccountCreateRequest) return false
        if (email != o.email) return false
        if (country != o.country) return false
        if (group != o.group) return false
        if (leverage != o.leverage) return false
        if (amount != o.amount) return false
        if (agent != o.agent) return false
        if (master_password != o.master_password) return false
        if (investor_password != o.investor_password) return false
        if (name != o.name) return false
        if (phone != o.phone) return false
        if (manager_login != o.manager_login) return false
        if (manager_password != o.manager_password) return false
        return true
    }

    /**
     * Folds the properties in declaration order with multiplier 31, counting null strings as 0, so
     * equal requests get equal hashes. An all-default instance hashes to 0, and large sums wrap
     * around silently in Int arithmetic.
     */
    override fun hashCode(): Int {
        var result = email?.hashCode() ?: 0
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + leverage
        result = 31 * result + amount
        result = 31 * result + agent
        result = 31 * result + (master_password?.hashCode() ?: 0)
        result = 31 * result + (investor_password?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + manager_login
        result = 31 * result + (manager_password?.hashCode() ?: 0)
        return result
    }
}
