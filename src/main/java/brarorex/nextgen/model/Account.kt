/*
 * Holds one trading account's login details, broker and server, and its balance, margin and
 * leverage figures, mapped to JSON keys through Gson's SerializedName. Two properties differ from
 * their keys: savePassword reads "saved_password" and token reads "hashcode".
 */
package brarorex.nextgen.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; text fields
 * and broker or server links stay null and the money figures stay 0.0 unless set.
 */
data class Account (
    @SerializedName("login")
    var login: Long? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("password")
    var password: String? = null,

    @SerializedName("email")
    var email: String? = null,

    @SerializedName("phone")
    var phone: String? = null,

    @SerializedName("country")
    var country: String? = null,

    @SerializedName("registrationTime")
    var registrationTime: Long? = null,

    @SerializedName("rights")
    var rights: Int? = null,

    @SerializedName("timezone")
    var timezone: String? = null,

    @SerializedName("broker")
    var broker: Broker? = null,

    @SerializedName("server")
    var server: Server? = null,

    @SerializedName("saved_password")
    var savePassword: Boolean = false,

    @SerializedName("balance")
    var balance: Double = 0.0,

    @SerializedName("equity")
    var equity: Double = 0.0,

    @SerializedName("credit")
    var credit: Double = 0.0,

    @SerializedName("margin")
    var margin: Double = 0.0,

    @SerializedName("marginFree")
    var marginFree: Double = 0.0,

    @SerializedName("marginLevel")
    var marginLevel: Double = 0.0,

    @SerializedName("currency")
    var currency: String? = null,

    @SerializedName("isInvestor")
    var isInvestor: Boolean = false,

    @SerializedName("leverage")
    var leverage: Int = 0,

    @SerializedName("deposit")
    var deposit: Double = 0.0,

    @SerializedName("clientName")
    var clientName: String? = null,

    @SerializedName("isDemoAccount")
    var isDemoAccount: Boolean = false,

    @SerializedName("hashcode")
    var token: String? = null

) {
    // Replaces the generated data-class text, which would list every property including password
    // and token, with login, name and server host and port only.
    override fun toString(): String {
        // The safe calls print a missing server as null twice, e.g. login 123 with no name or
        // server gives Account(login='123', name='null', server: 'null, null'.
        return "Account(login='$login', name='$name', server: '${server?.host}, ${server?.port}'"
    }
}
