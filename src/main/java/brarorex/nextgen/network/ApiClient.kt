/*
 * Sends three kinds of HTTP requests with Retrofit and Gson: it fetches the broker list, posts a
 * new account to a given trading server, and fetches app update info. Each method builds its own
 * OkHttpClient, with equal connect, read and write timeouts, and its own Retrofit instance for its
 * base URL, then enqueues the call asynchronously, so no connection state is shared between calls.
 * Each outcome goes to ApiCallback: a successful response with a body reaches onSuccess, while a
 * non-2xx status, a missing body or a transport failure becomes an Exception passed to onError.
 */
package brarorex.nextgen.network

import android.util.Log
import java.util.concurrent.TimeUnit
import brarorex.nextgen.network.models.request.AccountCreateRequest
import brarorex.nextgen.network.models.response.AccountCreateResponse
import brarorex.nextgen.network.models.response.AppUpdateResponse
import brarorex.nextgen.network.models.response.BrokerResponse
import brarorex.nextgen.util.Constants
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton API client for broker, account and update requests
 */
open class ApiClient protected constructor() {
    /**
     * Callback interface for API responses
     */
    interface ApiCallback<T> {
        /**
         * Called at most once per request, with the parsed body; the methods here never pass null
         * to it.
         */
        fun onSuccess(data: T)
        /**
         * Receives HTTP-status errors as "HTTP <code>: <message>", a missing body as "Empty
         * response body", and a transport failure as an Exception wrapping the original Throwable.
         */
        fun onError(e: Exception)
    }

    /**
     * Fetch brokers list
     */
    fun getBrokers(
        timeoutMillis: Long,
        callback: ApiCallback<Array<BrokerResponse>>
    ) {
        // The host can be overridden through the ng_center system property and otherwise comes
        // from Constants.NG_CENTER. Because ApiService uses the absolute path /brokers, Retrofit
        // ignores any path in this base URL.
        val baseUrl = "http://${System.getProperty("ng_center", Constants.NG_CENTER)}"
        Log.d(TAG, "getBrokers() from baseUrl: $baseUrl")

        // Unlike the other two requests, this one uses the caller's timeout rather than
        // Constants.REQUEST_TIMEOUT.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .build()

        // None of this setup is inside a try/catch, so an exception from building the URL or
        // client reaches the caller directly instead of the callback.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()

        val apiService = retrofit.create(ApiService::class.java)
        val call = apiService.getBrokers()

        call.enqueue(object : Callback<Array<BrokerResponse>> {
            override fun onResponse(
                call: Call<Array<BrokerResponse>>,
                response: Response<Array<BrokerResponse>>
            ) {
                if (response.isSuccessful) {
                    val brokers = response.body()
                    if (brokers != null) {
                        Log.d(TAG, "Brokers fetched successfully: ${brokers.size}")
                        callback.onSuccess(brokers)
                    } else {
                        callback.onError(Exception("Empty response body"))
                    }
                } else {
                    Log.e(TAG, "Brokers fetch failed: ${response.code()}")
                    callback.onError(Exception("HTTP ${response.code()}: ${response.message()}"))
                }
            }

            override fun onFailure(call: Call<Array<BrokerResponse>>, t: Throwable) {
                Log.e(TAG, "Brokers fetch error: ${t.message}", t)
                callback.onError(Exception(t))
            }
        })
    }

    /**
     * Create an account on the server
     */
    fun createAccount(
        request: AccountCreateRequest,
        serverAddress: String,
        callback: ApiCallback<AccountCreateResponse>
    ) {
        Log.d(TAG, "createAccount()")
        try {
            // An empty address is reported through the callback rather than thrown, and no request
            // is built.
            if (serverAddress.isEmpty()) {
                callback.onError(Exception("Server address not configured"))
                return
            }

            // Extract just the host from server address (remove port if present)
            val serverIp = serverAddress.split(":")[0]
            val baseUrl = "http://$serverIp:9004"
            Log.d(TAG, "Creating account at: $baseUrl")

            val httpClient = OkHttpClient.Builder()
                .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .build()

            // The trailing slash lets ApiService's relative path account/create be appended to the
            // base URL.
            val retrofit = Retrofit.Builder()
                .baseUrl("$baseUrl/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()

            val apiService = retrofit.create(ApiService::class.java)
            val call = apiService.createAccount(request)

            call.enqueue(object : Callback<AccountCreateResponse> {
                override fun onResponse(
                    call: Call<AccountCreateResponse>,
                    response: Response<AccountCreateResponse>
                ) {
                    if (response.isSuccessful) {
                        val account = response.body()
                        if (account != null) {
                            Log.d(TAG, "Account created successfully: ${account.login}")
                            callback.onSuccess(account)
                        } else {
                            callback.onError(Exception("Empty response body"))
                        }
                    } else {
                        // The error body is read only for the log; the Exception passed to the
                        // callback carries just the status code and message.
                        val errorBody = response.errorBody()?.string() ?: "Unknown error"
                        Log.e(TAG, "Account creation failed: ${response.code()} - $errorBody")
                        callback.onError(Exception("HTTP ${response.code()}: ${response.message()}"))
                    }
                }

                override fun onFailure(call: Call<AccountCreateResponse>, t: Throwable) {
                    Log.e(TAG, "Account creation error: ${t.message}", t)
                    callback.onError(Exception(t))
                }
            })
        } catch (e: Exception) {
            // Catches synchronous failures, such as an invalid base URL built from a malformed
            // address, so createAccount reports them through onError instead of throwing.
            Log.e(TAG, "Failed to create account: ${e.message}", e)
            callback.onError(e)
        }
    }

    /**
     * Check for app updates
     */
    fun checkForUpdates(callback: ApiCallback<AppUpdateResponse>) {
        Log.d(TAG, "checkForUpdates()")

        // The update_url system property can override this base URL. Retrofit rejects a base URL
        // whose path does not end with a slash, and MobileAppUpdates.Json is resolved beneath it.
        val baseUrl = System.getProperty("update_url", "https://updates.example/downloads/app/")
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()

        // Uses UpdateService, where the update endpoint is declared, rather than ApiService.
        val apiService = retrofit.create(UpdateService::class.java)
        val call = apiService.getAppUpdate()

        call.enqueue(object : Callback<AppUpdateResponse> {
            override fun onResponse(
                call: Call<AppUpdateResponse>,
                response: Response<AppUpdateResponse>
            ) {
                if (response.isSuccessful) {
                    val updateInfo = response.body()
                    if (updateInfo != null) {
                        Log.d(TAG, "App update info fetched successfully")
                        callback.onSuccess(updateInfo)
                    } else {
                        callback.onError(Exception("Empty response body"))
                    }
                } else {
                    Log.e(TAG, "App update fetch failed: ${response.code()}")
                    callback.onError(Exception("HTTP ${response.code()}: ${response.message()}"))
                }
            }

            override fun onFailure(call: Call<AppUpdateResponse>, t: Throwable) {
                Log.e(TAG, "App update fetch error: ${t.message}", t)
                callback.onError(Exception(t))
            }
        })
    }

    companion object {
        private const val TAG = "ApiClient"
        private var instance: ApiClient? = null

        /**
         * Creates the instance lazily under the companion's lock, so concurrent first calls share
         * one instance. It is always a plain ApiClient, even though the class is open.
         */
        @Synchronized
        fun getInstance(): ApiClient {
            if (instance == null) {
                instance = ApiClient()
            }
            return instance!!
        }
    }
}
