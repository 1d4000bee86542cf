/*
 * Creates demo trading accounts: it generates two random passwords, puts them and the user's
 * details into an AccountCreateRequest, and hands that to the shared ApiClient, which posts it to
 * the chosen server. The result comes back through AccountCreationCallback, and on success the
 * locally generated passwords are delivered with the server's response. The companion object holds
 * the lazily built singleton, one SecureRandom shared by every password, and two format checks for
 * email and phone input.
 */
package brarorex.nextgen.network

import android.util.Log
import java.security.SecureRandom
import brarorex.nextgen.network.models.request.AccountCreateRequest
import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.util.Constants

/**
 * Singleton wrapper for account-related API calls
 */
class AccountApiClient private constructor() {
    /**
     * Taken from the ApiClient singleton once, when this instance is constructed.
     */
    private val apiClient: ApiClient = ApiClient.getInstance()

    interface AccountCreationCallback {
        fun onAccountCreated(account: AccountCreateResponse, masterPassword: String, investorPassword: String)
        fun onAccountCreationFailed(e: Exception)
    }

    /**
     * Create a demo account with server-specific endpoint
     */
    fun createDemoAccount(
        email: String,
        firstName: String,
        lastName: String,
        phone: String,
        leverage: Int,
        deposit: Int,
        serverAddress: String,
        callback: AccountCreationCallback
    ) {
        // The two passwords come from separate draws, so they match only by chance, and both are
        // fixed before the request exists.
        val masterPassword = generatePassword()
        val investorPassword = generatePassword()

        // The name goes out as a single field: first and last name joined by one space, so "First"
        // and "Last" become "First Last".
        val request = AccountCreateRequest(
            email,
            "$firstName $lastName",
            phone,
            leverage,
            deposit,
            masterPassword,
            investorPassword
        )

        Log.d(TAG, "createDemoAccount()")

        apiClient.createAccount(request, serverAddress, object : ApiClient.ApiCallback<AccountCreateResponse> {
            override fun onSuccess(data: AccountCreateResponse) {
                Log.d(TAG, "Demo account created successfully: ${data.login}")
                // The passwords are only in this closure and the request, so a failed creation
                // drops them.
                callback.onAccountCreated(data, masterPassword, investorPassword)
            }

            override fun onError(e: Exception) {
                Log.e(TAG, "Failed to create demo account: ${e.message}", e)
                callback.onAccountCreationFailed(e)
            }
        })
    }

    companion object {
        private const val TAG = "AccountApiClient"
        private var instance: AccountApiClient? = null
        private val random = SecureRandom()

        @Synchronized
        fun getInstance(): AccountApiClient {
            if (instance == null) {
                instance = AccountApiClient()
            }
            return instance!!
        }

        /**
         * Generate a random password
         */
        private fun generatePassword(): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            // Builds Constants.PASSWORD_LENGTH characters, each picked uniformly from the 62
            // letters and digits with the shared SecureRandom.
            return (1..Constants.PASSWORD_LENGTH).map { chars[random.nextInt(chars.length)] }.joinToString("")
        }

        /**
         * Validate email format
         */
        fun isValidEmail(email: String?): Boolean {
            // Only checks shape: at least one letter, digit or + _ . - before an @, and at least
            // one character of any kind after it. So "a@b" passes, while "@b" and null fail.
            return email != null && email.matches(Regex("^[A-Za-z0-9+_.-]+@(.+)$"))
        }

        /**
         * Validate phone number format
         */
        fun isValidPhone(phone: String?): Boolean {
            // Requires 10 or more characters, all digits, +, -, whitespace or parentheses. For
            // example, "(555) 123-4567" passes, "12345" is too short, and any letter fails.
            return phone != null && phone.length >= 10 && phone.matches(Regex("^[0-9+\\-\\s()]*$"))
        }
    }
}
