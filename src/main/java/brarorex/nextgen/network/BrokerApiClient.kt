/*
 * Fetches the broker and server list and broker logo images over HTTP, falling back to a list of
 * backup portal URLs when the main source fails. Broker requests go first through the shared
 * ApiClient; on error, a text file of backup URLs is downloaded and each URL is tried in order
 * through a one-off Retrofit client until one answers. Every successful broker response passes
 * through processBrokerResponse, which filters and maps it into Broker and Server models and
 * refreshes a five-minute cache that fetchBrokers reads. Logo loads follow the same
 * primary-then-backup order on background threads, share per-broker loading flags and pending
 * callbacks, and store decoded bitmaps in GlobalState.savedLogos.
 */
package brarorex.nextgen.network

import android.graphics.BitmapFactory
import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Server
import brarorex.nextgen.network.models.response.BrokerResponse
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.Constants

import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Process-wide singleton: the private constructor leaves getInstance as the only way to obtain it,
 * so the cache and the logo maps below are shared by all callers.
 */
class BrokerApiClient private constructor() {

    /**
     * Main broker endpoint; backup portals bypass it and build their own Retrofit clients.
     */
    private val apiClient = ApiClient.getInstance()

    /**
     * Wall-clock millis of the last successful processBrokerResponse; with this initial 0 and the
     * empty list below, the first fetchBrokers call always goes to the network.
     */
    private var lastFetchTime: Long = 0
    private var cachedBrokers: List<Broker> = emptyList()

    // Thread-safe logo loading status tracking
    private val logoLoadingStatus = ConcurrentHashMap<String, Boolean>() // brokerId -> isLoading
    /**
     * Completion callbacks waiting on each brokerId's logo; loadBrokerLogo fills them, and
     * notifyLogoLoaded drains and removes them together with the matching logoLoadingStatus entry.
     */
    private val logoCallbacks = ConcurrentHashMap<String, MutableList<() -> Unit>>()

    companion object {
        private const val TAG = "BrokerApiClient"
        // Example: data cached at time T is returned for calls up to T+299999 ms; at T+300000 the
        // comparison fails and a new fetch starts.
        private const val CACHE_DURATION = 300000L // 5 minutes in milliseconds

        private var instance: BrokerApiClient? = null

        // Synchronized so that two threads making the first call at the same time cannot each
        // create an instance.
        @Synchronized
        fun getInstance(): BrokerApiClient {
            if (instance == null) {
                instance = BrokerApiClient()
            }
            return instance!!
        }
    }

    /**
     * For one request, the success path calls onBrokersFetched with the filtered list, and the
     * failure paths call onBrokersFetchFailed with a user-facing message.
     */
    interface BrokerCallback {
        fun onBrokersFetched(brokers: List<Broker>)
        fun onBrokersFetchFailed(e: Exception)
    }

    /**
     * Reports one of three strings through callback. It calls fetchBrokersWithFallback directly,
     * so it skips the cache and always hits the network, and it also stores the fresh list in
     * GlobalState. "success" requires a non-suspended broker with the account's broker name that
     * holds a non-suspended server with the account's server name. A suspended or absent match at
     * either step gives the same "Broker Server not found", and any fetch failure, whatever its
     * cause, is reported as "Internet disconnected".
     */
    fun isSuspendedAccount(account: Account, callback: (String) -> Unit) {
        Log.d(TAG, "Suspend check: ${account.broker?.name},  ${account.server?.name}")

        fetchBrokersWithFallback(object : BrokerCallback {
            override fun onBrokersFetched(brokers: List<Broker>) {
                GlobalState.setBrokers(brokers)

                // A null account broker name matches only a broker whose name is also null, and
                // processBrokerResponse drops those, so that case ends in the not-found branch.
                val broker = brokers.find { it.name == account.broker?.name && !it.isSuspend }
                if (broker == null) {
                    callback("Broker Server not found")
                    return
                }

                // A broker whose servers list is null is treated the same as one with no matching
                // server.
                val server = broker.servers?.find { it.name == account.server?.name && !it.isSuspend }
                if (server == null) {
                    callback("Broker Server not found")
                    return
                }

                callback("success")
            }

            override fun onBrokersFetchFailed(e: Exception) {
                callback("Internet disconnected")
            }
        })
    }

    /**
     * A cache hit needs both a non-empty list and an age under CACHE_DURATION, so a successful
     * fetch that yielded zero brokers is fetched again on every call.
     */
    fun fetchBrokers(callback: BrokerCallback) {
        val currentTime = System.currentTimeMillis()

        // Return cached data if still valid
        if (cachedBrokers.isNotEmpty() && (currentTime - lastFetchTime) < CACHE_DURATION) {
            Log.d(TAG, "Returning cached brokers")
            callback.onBrokersFetched(cachedBrokers)
            return
        }

        // Try to fetch from NG_CENTER first
        fetchBrokersWithFallback(callback)
    }

    /**
     * Any primary failure reported through onError starts the backup chain. A successful primary
     * response goes straight to processBrokerResponse, and failures there are not retried on
     * backups.
     */
    private fun fetchBrokersWithFallback(callback: BrokerCallback) {
        // Try the main API first
        apiClient.getBrokers(Constants.REQUEST_TIMEOUT, object : ApiClient.ApiCallback<Array<BrokerResponse>> {
            override fun onSuccess(data: Array<BrokerResponse>) {
                processBrokerResponse(data, callback)
            }

            override fun onError(e: Exception) {
                Log.w(TAG, "NG_CENTER failed: ${e.message}")
                // Try backup portals
                fetchFromBackupPortals(callback)
            }
        })
    }

    /**
     * Both failure exits give the caller the same generic message, so an unreachable backup list
     * cannot be told apart from backups that all failed.
     */
    private fun fetchFromBackupPortals(callback: BrokerCallback) {
        // Fetch PortalBackups.txt
        fetchBackupPortalUrls { backupUrls ->
            if (backupUrls.isEmpty()) {
                Log.e(TAG, "No backup portals available")
                callback.onBrokersFetchFailed(Exception("Unable to find servers. Please check your internet or contact support."))
                return@fetchBackupPortalUrls
            }

            // Try each backup portal recursively
            tryBackupUrlsRecursively(backupUrls, 0, callback)
        }
    }

    /**
     * Downloads the backup portal list on a new thread and hands onComplete the parsed URLs, or an
     * empty list for a non-2xx status or any exception. onComplete is invoked on that background
     * thread, so callers continue their fallback chains off the calling thread.
     */
    private fun fetchBackupPortalUrls(onComplete: (List<String>) -> Unit) {
        Thread {
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .url("https://portal.example/downloads/app/PortalBackups.txt")
                    .build()

                // execute blocks until the response arrives, which is why this work runs on its
                // own thread.
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // A missing body is read as empty text, which parses to an empty list and so
                    // counts as having no backups.
                    val content = response.body?.string() ?: ""
                    val urls = parseBackupUrls(content)
                    Log.d(TAG, "Found ${urls.size} backup portal URLs")
                    onComplete(urls)
                } else {
                    Log.e(TAG, "Failed to fetch backup portals: ${response.code}")
                    response.close()
                    onComplete(emptyList())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching backup portals: ${e.message}", e)
                onComplete(emptyList())
            }
        }.start()
    }

    /**
     * Keeps trimmed lines that start with "http" and drops repeats while keeping first-seen order;
     * for example, the lines "  http-a ", "", "ftp-b" and "http-a" give just ["http-a"].
     */
    private fun parseBackupUrls(content: String): List<String> {
        return content.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() && it.startsWith("http") }
            .distinct()
    }

    /**
     * Walks the backup list one URL at a time. Each attempt is asynchronous, and the next index is
     * tried only from the previous attempt's failure report, so only one backup request is started
     * at a time. With three URLs that all fail, indices 0, 1 and 2 are tried, and index 3 ends the
     * chain with the failure callback.
     */
    private fun tryBackupUrlsRecursively(
        urls: List<String>,
        index: Int,
        callback: BrokerCallback
    ) {
        if (index >= urls.size) {
            Log.e(TAG, "All backup portals failed")
            callback.onBrokersFetchFailed(Exception("Unable to find servers. Please check your internet or contact support."))
            return
        }

        val url = urls[index]
        Log.d(TAG, "Trying backup portal $index: $url")

        // Create a temporary client for the backup URL
        createAndUseTemporaryApiClient(url, callback) { success ->
            if (!success) {
                Log.w(TAG, "Backup portal $index failed, trying next...")
                tryBackupUrlsRecursively(urls, index + 1, callback)
            }
        }
    }

    /**
     * Builds a one-off OkHttp and Retrofit client for a single backup portal and enqueues its
     * getBrokers call. onComplete(true) follows delivery of the parsed result to callback.
     * onComplete(false) covers a non-2xx status, a null body, a transport failure or an exception
     * while building the client; in those cases callback is left untouched so the caller can move
     * on.
     */
    private fun createAndUseTemporaryApiClient(
        baseUrl: String,
        callback: BrokerCallback,
        onComplete: (Boolean) -> Unit
    ) {
        try {
            // Extract base URL (remove path if any)
            val cleanBaseUrl = baseUrl.substringBeforeLast("/")

            Log.d(TAG, "Creating temporary client for: $cleanBaseUrl")

            val client = OkHttpClient.Builder()
                .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(cleanBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()

            val apiService = retrofit.create(ApiService::class.java)

            apiService.getBrokers().enqueue(object : Callback<Array<BrokerResponse>> {
                override fun onResponse(
                    call: Call<Array<BrokerResponse>>,
                    response: Response<Array<BrokerResponse>>
                ) {
                    if (response.isSuccessful) {
                        val brokerResponses = response.body()
                        if (brokerResponses != null) {
                            Log.d(TAG, "Backup portal succeeded: $cleanBaseUrl")
                            // processBrokerResponse reports its own outcome to callback, so
                            // onComplete(true) here only stops further backup attempts, even when
                            // the mapping failed.
                            processBrokerResponse(brokerResponses, callback)
                            onComplete(true)
                        } else {
                            Log.e(TAG, "Empty response body from backup portal")
                            onComplete(false)
                        }
                    } else {
                        Log.e(TAG, "Backup portal failed with HTTP: ${response.code()}")
                        onComplete(false)
                    }
                }

                override fun onFailure(call: Call<Array<BrokerResponse>>, t: Throwable) {
                    Log.w(TAG, "Backup portal request failed: ${t.message}")
                    onComplete(false)
                }
            })

        } catch (e: Exception) {
            Log.e(TAG, "Error creating temporary client: ${e.message}", e)
            onComplete(false)
        }
    }

    /**
     * Converts raw responses into Broker models, keeping only those whose name contains a fixed
     * text, compared without regard to case; entries with a null name are dropped. Nested servers,
     * slaves and the parent become Server, Broker.Slave and Broker objects, and string templates
     * turn their ids and parent ids into text. On success it replaces the cache and stamps
     * lastFetchTime before calling onBrokersFetched. Any exception during mapping leaves the
     * previous cache untouched and yields onBrokersFetchFailed with a generic message.
     */
    private fun processBrokerResponse(
        brokerResponses: Array<BrokerResponse>,
        callback: BrokerCallback
    ) {
        try {
            val brokers = brokerResponses.mapNotNull { brokerResponse ->
                brokerResponse.name?.takeIf { it.contains("Alphaax", ignoreCase = true) }?.let {
                    Broker().apply {
                        id = "${brokerResponse.id}"
                        name = brokerResponse.name
                        isSuspend = brokerResponse.isSuspend
                        website = brokerResponse.website
                        type = brokerResponse.type
                        parentId = brokerResponse.parentId?.toString()
                        companyName = brokerResponse.companyName
                        companyAddress = brokerResponse.companyAddress
                        registrationCountry = brokerResponse.registrationCountry
                        contactEmail = brokerResponse.contactEmail
                        complaintEmail = brokerResponse.complaintEmail

                        // A missing server or slave list becomes an empty list rather than null.
                        servers = brokerResponse.servers?.map { serverResponse ->
                            Server().apply {
                                id = "${serverResponse.id}"
                                name = serverResponse.name
                                brokerId = serverResponse.brokerId?.toString()

                                // ipaddr is split at colons into host and port. For example,
                                // "h:8080" sets host "h" and port 8080; "h:abc" sets host "h",
                                // logs the bad port and leaves port unassigned; "h" alone sets
                                // only the host. A null or empty ipaddr is copied to host as it
                                // is.
                                if (!serverResponse.ipaddr.isNullOrEmpty()) {
                                    if (serverResponse.ipaddr!!.contains(":")) {
                                        val parts = serverResponse.ipaddr!!.split(":")
                                        host = parts[0]
                                        try {
                                            port = parts[1].toInt()
                                        } catch (e: NumberFormatException) {
                                            Log.w(TAG, "Invalid port in ipaddr: ${serverResponse.ipaddr}")
                                        }
                                    } else {
                                        host = serverResponse.ipaddr
                                    }
                                } else {
                                    host = serverResponse.ipaddr
                                }

                                isSuspend = serverResponse.isSuspend
                            }
                        } ?: emptyList()

                        slaves = brokerResponse.slaves?.map { slaveResponse ->
                            Broker.Slave().apply {
                                id = "${slaveResponse.id}"
                                name = slaveResponse.name
                                isSuspend = slaveResponse.isSuspend
                                type = slaveResponse.type
                                parentId = slaveResponse.parentId?.toString()
                                companyName = slaveResponse.companyName
                                companyAddress = slaveResponse.companyAddress
                                registrationCountry = slaveResponse.registrationCountry
                                website = slaveResponse.website
                                contactEmail = slaveResponse.contactEmail
                                complaintEmail = slaveResponse.complaintEmail
                            }
                        } ?: emptyList()

                        // The parent is mapped without its own servers, slaves or parent, so the
                        // hierarchy stops one level up.
                        parent = brokerResponse.parent?.let { parentResponse ->
                            Broker().apply {
                                id = "${parentResponse.id}"
                                name = parentResponse.name
                                type = parentResponse.type
                                isSuspend = parentResponse.isSuspend
                                parentId = parentResponse.parentId?.toString()
                                companyName = parentResponse.companyName
                                companyAddress = parentResponse.companyAddress
                                registrationCountry = parentResponse.registrationCountry
                                website = parentResponse.website
                                contactEmail = parentResponse.contactEmail
                                complaintEmail = parentResponse.complaintEmail
                            }
                        }
                    }
                }
            }

            // The cache and timestamp are written only here, so primary and backup successes both
            // refresh them.
            cachedBrokers = brokers
            lastFetchTime = System.currentTimeMillis()
            Log.d(TAG, "Brokers fetched and cached: ${brokers.size}")
            Log.d(TAG, "First broker type: ${brokers.firstOrNull()?.type}, slaves: ${brokers.firstOrNull()?.slaves?.size}")
            callback.onBrokersFetched(brokers)

        } catch (e: Exception) {
            Log.e(TAG, "Error processing broker response", e)
            callback.onBrokersFetchFailed(Exception("Failed to process server response"))
        }
    }

    /**
     * Load broker logo asynchronously with completion callback
     * Thread-safe logo loading with callback support
     * Tries primary server first, then backup servers from backup portals
     */
    fun loadBrokerLogo(brokerId: String?, onComplete: (() -> Unit)? = null) {
        // A null id completes at once, and no request is made.
        if (brokerId == null) {
            onComplete?.invoke()
            return
        }

        // Check if already loaded
        val cachedBitmap = GlobalState.savedLogos[brokerId]
        // A recycled bitmap counts as absent, and the logo is fetched again.
        if (cachedBitmap != null && !cachedBitmap.isRecycled) {
            onComplete?.invoke()
            return
        }

        // Check if already loading
        if (logoLoadingStatus[brokerId] == true) {
            // Add callback to pending list if provided
            onComplete?.let {
                // A load is already running for this id, so the callback is queued to run when
                // that load finishes, and no second request starts.
                logoCallbacks.getOrPut(brokerId) { mutableListOf() }.add(it)
            }
            return
        }

        // Mark as loading and add callback
        logoLoadingStatus[brokerId] = true
        // The starter's callback goes in the same list as the waiters' callbacks, so
        // notifyLogoLoaded serves all of them.
        onComplete?.let {
            logoCallbacks.getOrPut(brokerId) { mutableListOf() }.add(it)
        }

        // Try primary server first
        loadLogoFromPrimaryServer(brokerId)
    }

    /**
     * Try loading logo from primary server
     */
    private fun loadLogoFromPrimaryServer(brokerId: String) {
        // Runs the blocking OkHttp call on a new thread. Each path ends either in notifyLogoLoaded
        // after a decoded bitmap is cached, or in loadLogoFromBackupServers for a non-2xx status,
        // a missing body, an undecodable image or an exception.
        Thread {
            try {
                // A ng_center system property, if set, replaces Constants.NG_CENTER as the host;
                // for example, brokerId "42" requests /icon/42.png on that host over plain HTTP.
                val urlString = "http://${System.getProperty("ng_center", Constants.NG_CENTER)}/icon/$brokerId.png"

                Log.d(TAG, "Loading broker logo from: $urlString")

                val client = OkHttpClient.Builder()
                    .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .url(urlString)
                    .build()

                val response = client.newCall(request).execute()

                if (!response.isSuccessful) {
                    Log.w(TAG, "Primary server logo load failed with HTTP: ${response.code}")
                    response.close()
                    loadLogoFromBackupServers(brokerId)
                    return@Thread
                }

                val responseBody = response.body ?: run {
                    loadLogoFromBackupServers(brokerId)
                    return@Thread
                }

                // use closes the stream whether decoding succeeds or not, and the return@Thread
                // inside it skips the backup fallback below.
                responseBody.byteStream().use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    if (bitmap != null) {
                        // Cache the logo
                        GlobalState.savedLogos[brokerId] = bitmap
                        Log.d(TAG, "Broker logo loaded from primary: $brokerId")

                        // Notify callbacks
                        notifyLogoLoaded(brokerId)
                        return@Thread
                    } else {
                        Log.w(TAG, "Failed to decode bitmap from primary for broker: $brokerId")
                    }
                }

                // If decoding failed, try backups
                loadLogoFromBackupServers(brokerId)

            } catch (e: Exception) {
                Log.w(TAG, "Primary server logo load failed: ${e.message}", e)
                loadLogoFromBackupServers(brokerId)
            }
        }.start()
    }

    /**
     * Try loading logo from backup servers
     */
    private fun loadLogoFromBackupServers(brokerId: String) {
        // Fetch backup URLs
        fetchBackupPortalUrls { backupUrls ->
            if (backupUrls.isEmpty()) {
                // With no backup list, the waiting callbacks still run, but no logo is stored;
                // callers must check GlobalState.savedLogos themselves.
                Log.e(TAG, "No backup portals for logo loading")
                notifyLogoLoaded(brokerId) // Complete with no logo
                return@fetchBackupPortalUrls
            }

            // Try backups recursively
            tryBackupUrlsForLogoRecursively(backupUrls, brokerId, 0)
        }
    }

    /**
     * Same one-at-a-time walk as for brokers, but each attempt runs on its own new thread, and the
     * next attempt starts from inside that thread.
     */
    private fun tryBackupUrlsForLogoRecursively(
        urls: List<String>,
        brokerId: String,
        index: Int
    ) {
        if (index >= urls.size) {
            Log.e(TAG, "All backup portals failed for logo: $brokerId")
            notifyLogoLoaded(brokerId) // Complete with no logo
            return
        }

        // A backup URL "P/brokers" yields the logo URL "P/icon/42.png" for brokerId "42"; a URL
        // without "/brokers" is used whole, so "Q" becomes "Q/icon/42.png".
        val baseUrl = urls[index]
        Log.d(TAG, "Trying backup portal $index for logo: $baseUrl")

        // Logo URL: portal URL without "/brokers" + "/icon/" + brokerId + ".png"
        val urlString = baseUrl.substringBeforeLast("/brokers") + "/icon/$brokerId.png"

        Thread {
            try {
                Log.d(TAG, "Loading logo from backup: $urlString")

                val client = OkHttpClient.Builder()
                    .connectTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Constants.REQUEST_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build()

                val request = Request.Builder()
                    .url(urlString)
                    .build()

                val response = client.newCall(request).execute()

                // Any failure at this index moves on to index + 1; after the last index, the end
                // case above completes the waiters without a logo.
                if (!response.isSuccessful) {
                    Log.w(TAG, "Logo HTTP error from backup: ${response.code}")
                    response.close()
                    tryBackupUrlsForLogoRecursively(urls, brokerId, index + 1)
                    return@Thread
                }

                val responseBody = response.body ?: run {
                    tryBackupUrlsForLogoRecursively(urls, brokerId, index + 1)
                    return@Thread
                }

                responseBody.byteStream().use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    if (bitmap != null) {
                        // Cache the logo
                        GlobalState.savedLogos[brokerId] = bitmap
                        Log.d(TAG, "Broker logo loaded from backup: $brokerId")

                        // Notify callbacks
                        notifyLogoLoaded(brokerId)
                        return@Thread
                    } else {
                        Log.w(TAG, "Failed to decode bitmap from backup for broker: $brokerId")
                    }
                }

                // If decoding failed, try the next backup
                tryBackupUrlsForLogoRecursively(urls, brokerId, index + 1)

            } catch (e: Exception) {
                Log.w(TAG, "Backup portal $index logo load failed: ${e.message}")
                tryBackupUrlsForLogoRecursively(urls, brokerId, index + 1)
            }
        }.start()
    }

    /**
     * Runs every queued callback on the calling thread, which on these paths is one of the worker
     * threads started here. Each callback sits in its own try block, so one that throws does not
     * stop the rest. The callback list and the loading flag are removed only afterwards, so the
     * next loadBrokerLogo call for this id can start a fresh load if no bitmap was stored.
     */
    private fun notifyLogoLoaded(brokerId: String) {
        logoCallbacks[brokerId]?.forEach { callback ->
            try {
                callback()
            } catch (e: Exception) {
                Log.e(TAG, "Error executing logo load callback: ${e.message}", e)
            }
        }

        // Clear callbacks and loading status
        logoCallbacks.remove(brokerId)
        logoLoadingStatus.remove(brokerId)
    }
}
