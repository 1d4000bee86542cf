/*
 * Holds one account's login, passwords, contact details, group, leverage and balance figures as
 * mutable properties; every property has a default (zero, false or null), so an instance can be
 * built with any subset of values.
 */
package brarorex.nextgen.network.models.response

data class AccountCreateResponse(
    var login: Long = 0,
    var master_password: String? = null,
    var investor_password: String? = null,
    var name: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var group: String? = null,
    var leverage: Int = 0,
    var created_at: Long = 0,

    var balance: Double = 0.0,
    var equity: Double = 0.0,
    var margin: Double = 0.0,
    var free_margin: Double = 0.0,
    var credit: Double = 0.0,
    var margin_level: Double = 0.0,
    var is_investor_password: Boolean = false,
    var status: Int = 0,
    var currency: String? = null
) {

    /**
     * Replaces the data-class toString with one that prints only login, name, balance, equity,
     * margin and group, leaving both passwords, email and phone out of the text.
     */
    override fun toString(): String {
        return "AccountCreateResponse{login=" + login + ", name='" + name + "', balance=" + balance + ", equity=" + equity + ", margin=" + margin + ", group='" + group + "'}"
    }
}
