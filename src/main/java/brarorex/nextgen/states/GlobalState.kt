/*
 * Holds the app's shared session state in one process-wide object: a UI state published through
 * LiveData, concurrent maps and lists for positions, orders, history, symbols, quotes and mails,
 * per-account caches, and a chart guarded by its own lock. Setters replace or patch this data and
 * then bump a per-domain revision flow, so observers collect revisionOf(domain) and re-read the
 * maps rather than receiving the data. One-shot events and a 50 ms UI tick go out through
 * SharedFlows. initialize must run first, because without an application context, persisting,
 * restoring and journal saving do nothing.
 */
package brarorex.nextgen.states

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import brarorex.nextgen.model.Account
import brarorex.nextgen.model.Broker
import brarorex.nextgen.model.Candle
import brarorex.nextgen.model.ChartState
import brarorex.nextgen.model.Deal
import brarorex.nextgen.model.Mail
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

object GlobalState {

    private const val KEY_PERSISTED_STATE = "persisted_state"
    private const val PREFS_NAME = "brarorex_prefs"
    private const val TAG = "GlobalState"
    private const val PERSIST_DEBOUNCE_MS = 1_000L
    private const val UI_TICK_INTERVAL_MS = 50L
    private const val MAX_JOURNAL_CHARS = 200_000

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed child, such as a persist or journal write, from cancelling
     * the timer or other jobs launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var persistJob: Job? = null
    var appContext: Context? = null
        private set

    private val _uiState = MutableLiveData(GlobalUiState())
    val uiState: LiveData<GlobalUiState> = _uiState
    /**
     * Mirror of the LiveData value that any thread can read and update at once, because
     * LiveData.value may only be set on the main thread.
     */
    private val currentUi = AtomicReference(GlobalUiState())
    private val mainHandler = Handler(Looper.getMainLooper())
    val ui: GlobalUiState
        get() = currentUi.get()
    fun update(transform: (GlobalUiState) -> GlobalUiState) {
        // updateAndGet may call transform more than once if another thread updates at the same
        // time, so transforms must only build a copy and have no side effects. The main thread
        // gets the new value at once. Other threads post the latest state when the post runs, so a
        // main-thread update made in between is not overwritten by an older one, and quick
        // successive updates merge: observers may see only the latest state.
        val next = currentUi.updateAndGet { transform(it) }
        if (Looper.myLooper() == Looper.getMainLooper()) _uiState.value = next
        else mainHandler.post { currentUi.get().let { if (it !== _uiState.value) _uiState.value = it } }
    }
    fun setLoggedIn(value: Boolean) = update { it.copy(isLoggedIn = value) }
    fun setLoading(value: Boolean) = update { it.copy(isLoading = value) }
    fun setChartLoading(value: Boolean) = update { it.copy(isChartLoading = value) }
    fun setHistoryLoading(value: Boolean) = update { it.copy(isHistoryLoading = value) }
    fun setError(message: String?) = update { it.copy(errorMessage = message) }
    fun clearError() = update { it.copy(errorMessage = null) }
    fun setMessage(value: String) = update { it.copy(message = value) }
    fun setTheme(value: String) = update { it.copy(theme = value) }
    fun setLanguage(value: String) = update { it.copy(language = value) }
    fun setOneClickTradeLocked(value: Boolean) = update { it.copy(oneClickTradeLocked = value) }
    fun setBackground(value: Boolean) = update { it.copy(isBackground = value) }
    fun setTradeInProgress(value: Boolean) = update { it.copy(isTradeInProgress = value) }
    fun setBrokers(items: List<Broker>) = update { it.copy(brokers = items) }
    /**
     * The match ignores case, so "Connected" also sets isConnected, and every other status string
     * clears it.
     */
    fun setConnectionStatus(status: String) = update { it.copy(isConnected = status.equals("connected", true), connectionStatus = status) }

    private var connected_: Boolean = false
    /**
     * Setting this also rewrites connectionStatus in the UI state, so the two never disagree after
     * a write here.
     */
    var connected: Boolean
        get() = connected_
        set(value) {
            connected_ = value
            setConnectionStatus(if (value) "connected" else "disconnected")
        }
    @Volatile
    var symbolsReady: Boolean = false
    var currentAccount: Account? = null
    var loginAccount: Account? = null
    val openPositions: MutableMap<Long, Position> = ConcurrentHashMap()
    val pendingOrders: MutableMap<Long, Order> = ConcurrentHashMap()
    private val openPositionOrder: MutableList<Long> = CopyOnWriteArrayList()
    private val pendingOrderOrder: MutableList<Long> = CopyOnWriteArrayList()
    /**
     * Keeps the order in which tickets were listed or first inserted, which the maps cannot keep;
     * a ticket in the order list but missing from the map is skipped.
     */
    fun getOrderedOpenPositions(): List<Position> = openPositionOrder.mapNotNull { openPositions[it] }
    fun getOrderedPendingOrders(): List<Order> = pendingOrderOrder.mapNotNull { pendingOrders[it] }
    val positions: MutableMap<Long, Position> = ConcurrentHashMap()
    val orders: MutableMap<Long, Order> = ConcurrentHashMap()
    val deals: MutableMap<Long, Deal> = ConcurrentHashMap()
    val symbolPositions: MutableMap<String, MutableSet<Long>> = ConcurrentHashMap()
    val quotes: MutableMap<String, Quote> = ConcurrentHashMap()
    val symbols: MutableList<Symbol> = CopyOnWriteArrayList()
    val symbolsByName: MutableMap<String, Symbol> = ConcurrentHashMap()
    val mails: MutableMap<Long, Mail> = ConcurrentHashMap()
    val chart = ChartState()
    private val chartLock = Any()
    val visibleSymbols: MutableMap<String, MutableList<String>> = ConcurrentHashMap()
    val savedSymbolOrder: MutableMap<String, MutableList<String>> = ConcurrentHashMap()
    val savedOpenPositions: MutableMap<String, MutableList<Position>> = ConcurrentHashMap()
    val savedPendingOrders: MutableMap<String, MutableList<Order>> = ConcurrentHashMap()
    val lastTradeAmount: MutableMap<String, Double> = ConcurrentHashMap()
    val savedLogos: MutableMap<String, Bitmap> = ConcurrentHashMap()
    val savedAccounts: MutableList<Account> = CopyOnWriteArrayList()

    /**
     * Key for all per-account caches; it is empty when no account is set, and
     * cacheCurrentMarketData skips caching in that case.
     */
    fun getAccountKey(): String = currentAccount?.toString().orEmpty()
    /**
     * One flow per DataDomain value, each starting at 0, so revisionOf only fails for a domain
     * missing from the map.
     */
    private val revisions = DataDomain.values().associateWith { MutableStateFlow(0L) }
    private val revisionCounter = AtomicLong()
    fun revisionOf(domain: DataDomain): StateFlow<Long> = checkNotNull(revisions[domain]) { "unknown domain $domain" }
    /**
     * Every value comes from one shared counter, so each change is larger than any earlier value
     * and the StateFlow never drops it as equal; for example, OPEN_POSITIONS then SYMBOLS then
     * OPEN_POSITIONS yields 1, 2, 3.
     */
    fun markChanged(domain: DataDomain) {
        val flow = revisions[domain] ?: return
        flow.value = revisionCounter.incrementAndGet()
    }
    fun markChanged(vararg domains: DataDomain) = domains.forEach { markChanged(it) }
    /**
     * Gives every domain the same new value and, unlike markChanged, also schedules a debounced
     * save of the whole state.
     */
    fun markAllChanged() {
        val v = revisionCounter.incrementAndGet()
        revisions.values.forEach { it.value = v }
        schedulePersist()
    }
    /**
     * replay = 1 lets a new collector get the latest tick at once; tryEmit never suspends, so a
     * tick that finds the buffer full is dropped and a slow collector can see numbers skip.
     */
    private val _uiTimerTicks = MutableSharedFlow<Long>(replay = 1, extraBufferCapacity = 1)
    val uiTimerTicks: SharedFlow<Long> = _uiTimerTicks
    fun startTimer() {
        // A second call while the loop runs does nothing, so only one ticking job exists at a
        // time.
        if (uiTimerJob?.isActive == true) return
        uiTimerJob = scope.launch {
            var tick = 0L
            _uiTimerTicks.tryEmit(tick++)
            while (true) {
                delay(UI_TICK_INTERVAL_MS)
                _uiTimerTicks.tryEmit(tick++)
            }
        }
    }
    fun stopTimer() {
        uiTimerJob?.cancel()
        uiTimerJob = null
    }

    /**
     * No replay, so an event emitted while no one collects is lost; the small buffer only absorbs
     * bursts for collectors that are already subscribed.
     */
    private val _tradeResults = MutableSharedFlow<TradeResultEvent>(extraBufferCapacity = 4)
    val tradeResults: SharedFlow<TradeResultEvent> = _tradeResults
    fun emitTradeResult(event: TradeResultEvent) {
        // The in-progress flag is cleared before the event goes out, so a collector reacting to
        // the result already sees trading unlocked.
        setTradeInProgress(false)
        _tradeResults.tryEmit(event)
    }

    private val _responseCodes = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val responseCodes: SharedFlow<Int> = _responseCodes
    fun emitResponseCode(code: Int) = _responseCodes.tryEmit(code)
    private val _mailAttachments = MutableSharedFlow<MailAttachmentEvent>(extraBufferCapacity = 1)
    val mailAttachments: SharedFlow<MailAttachmentEvent> = _mailAttachments
    fun emitMailAttachment(event: MailAttachmentEvent) = _mailAttachments.tryEmit(event)
    private val _passwordResults = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val passwordResults: SharedFlow<String> = _passwordResults
    fun emitPasswordResult(message: String) {
        setMessage(message)
        _passwordResults.tryEmit(message)
    }

    private var uiTimerJob: Job? = null

    val savedSymbols: MutableMap<String, List<Symbol>> = ConcurrentHashMap()
    val savedQuotes: MutableMap<String, Map<String, Quote>> = ConcurrentHashMap()

    /**
     * Replaces all open positions. symbolPositions is rebuilt from scratch here, so it only ever
     * indexes open positions, and the list is also cached under the current account for
     * switchAccount to restore.
     */
    fun setOpenPositions(items: List<Position>) {
        openPositions.clear()
        symbolPositions.clear()
        openPositionOrder.clear()
        openPositionOrder.addAll(items.map { it.ticket })
        for (item in items) {
            openPositions[item.ticket] = item
            item.symbol?.let { symbolPositions.getOrPut(it) { ConcurrentHashMap.newKeySet() }.add(item.ticket) }
        }
        currentAccount?.let { savedOpenPositions[it.toString()] = items.toMutableList() }
        markChanged(DataDomain.OPEN_POSITIONS)
    }

    fun upsertOpenPosition(p: Position) {
        openPositions[p.ticket] = p
        // A new ticket goes to the end of the order; an existing one keeps its place while its
        // data is replaced.
        if (p.ticket !in openPositionOrder) openPositionOrder.add(p.ticket)
        p.symbol?.let { symbolPositions.getOrPut(it) { ConcurrentHashMap.newKeySet() }.add(p.ticket) }
        markChanged(DataDomain.OPEN_POSITIONS)
    }

    fun removeOpenPosition(ticket: Long) {
        val removed = openPositions.remove(ticket)
        openPositionOrder.remove(ticket)
        // The ticket is dropped from its symbol's set, but the set stays in symbolPositions even
        // when it becomes empty.
        removed?.let { p -> p.symbol?.let { symbolPositions[it]?.remove(ticket) } }
        markChanged(DataDomain.OPEN_POSITIONS)
    }

    /**
     * Only overwrites map entries: neither the order list nor any revision changes, so observers
     * see the new figures the next time they read the map.
     */
    fun applyPositionProfits(updated: Collection<Position>) {
        for (p in updated) openPositions[p.ticket] = p
    }

    fun setPendingOrders(items: List<Order>) {
        pendingOrders.clear()
        pendingOrderOrder.clear()
        pendingOrderOrder.addAll(items.map { it.ticket })
        for (item in items) pendingOrders[item.ticket] = item
        currentAccount?.let { savedPendingOrders[it.toString()] = items.toMutableList() }
        markChanged(DataDomain.PENDING_ORDERS)
    }

    fun setHistoryPositions(items: List<Position>) {
        positions.clear()
        for (item in items) positions[item.ticket] = item
        markChanged(DataDomain.HISTORY)
    }

    fun setHistoryOrders(items: List<Order>) {
        orders.clear()
        for (item in items) orders[item.ticket] = item
        markChanged(DataDomain.HISTORY)
    }

    fun setHistoryDeals(items: List<Deal>) {
        deals.clear()
        for (item in items) deals[item.ticket] = item
        markChanged(DataDomain.HISTORY)
    }

    /**
     * Both bounds come from deal times only and are -1 when no deals are loaded.
     */
    fun getHistoryStartTime(): Long = deals.values.minOfOrNull { it.time } ?: -1L
    fun getHistoryEndTime(): Long = deals.values.maxOfOrNull { it.time } ?: -1L

    fun setSymbols(items: List<Symbol>) {
        symbols.clear()
        symbols.addAll(items)
        symbolsByName.clear()
        // A symbol with a null name stays in the list but cannot be found by name.
        items.forEach { s -> s.symbol?.let { symbolsByName[it] = s } }
        // Quotes for symbols no longer listed are dropped, so quotes only holds names that are in
        // the new list.
        quotes.keys.retainAll(items.mapNotNull { it.symbol }.toSet())
        symbolsReady = true
        markChanged(DataDomain.SYMBOLS, DataDomain.QUOTES)
    }

    /**
     * Stores without marking QUOTES changed, so frequent ticks do not wake revision observers;
     * readers pick them up on their own schedule or via the UI tick.
     */
    fun updateQuote(quote: Quote) {
        val name = quote.symbol ?: return
        quotes[name] = quote
    }

    fun getQuoteForSymbol(symbol: String): Quote? = quotes[symbol]

    fun setVisibleSymbols(items: List<String>) {
        // Without a current account nothing is stored, but SYMBOLS is still marked changed.
        currentAccount?.let { visibleSymbols[it.toString()] = items.toMutableList() }
        markChanged(DataDomain.SYMBOLS)
    }

    fun setChartSymbol(symbol: String) {
        // The history is emptied and from/to reset to 0 so candles of the old symbol or interval
        // cannot mix with the next loaded range.
        synchronized(chartLock) {
            chart.symbol = symbol
            chart.history.clear()
            chart.from = 0
            chart.to = 0
        }
        markChanged(DataDomain.CHART)
    }

    fun setChartInterval(interval: Int) {
        synchronized(chartLock) {
            chart.interval = interval
            chart.history.clear()
            chart.from = 0
            chart.to = 0
        }
        markChanged(DataDomain.CHART)
    }

    fun addChartHistory(symbol: String, interval: Int, candles: List<Candle>) {
        if (candles.isEmpty()) {
            Log.w(TAG, "price history received but empty")
            return
        }
        synchronized(chartLock) {
            chart.symbol = symbol
            chart.interval = interval
            // Received candles are older ones, so they go in front. The map keeps the last candle
            // put for each timestamp, which means an existing candle wins over a received one with
            // the same time. Example: history [300, 360] plus candles [240, 300] gives 240, 300
            // (existing), 360, with from = 240 and to = 360.
            chart.history.addAll(0, candles)
            // One candle per timestamp, then ordered by time
            val unique = LinkedHashMap<Long, Candle>()
            for (c in chart.history) unique[c.timestamp] = c
            chart.history = unique.values.sortedBy { it.timestamp }.toMutableList()
            // history is not empty here because the received candles were checked above.
            chart.from = chart.history.first().timestamp
            chart.to = chart.history.last().timestamp
        }
        setChartLoading(false)
        markChanged(DataDomain.CHART)
    }

    fun pushChartCandle(candle: Candle) {
        // Live candles update the chart under the lock but mark nothing changed, so chart
        // observers are not woken per tick.
        synchronized(chartLock) { chart.updateCandle(candle) }
    }

    fun setMails(items: List<Mail>) {
        mails.clear()
        for (item in items) mails[item.id] = item
        refreshUnreadMailCount()
        markChanged(DataDomain.MAILS)
    }

    fun markMailRead(mailId: Long) {
        // Status 1 counts as read and 0 as unread in refreshUnreadMailCount; an unknown id changes
        // nothing, but the count and revision are still refreshed.
        mails[mailId]?.status = 1
        refreshUnreadMailCount()
        markChanged(DataDomain.MAILS)
    }

    private fun refreshUnreadMailCount() {
        var count = 0
        for (mail in mails.values) {
            if (mail.status == 0) count++
        }
        update { it.copy(unreadMailCount = count) }
    }

    fun updateAccountFigures(balance: Double?, credit: Double?, equity: Double?, margin: Double?) {
        // With no current account an empty Account is created and kept; a null argument leaves
        // that figure as it was.
        val account = currentAccount ?: Account().also { currentAccount = it }
        balance?.let { account.balance = it }
        credit?.let { account.credit = it }
        equity?.let { account.equity = it }
        margin?.let { account.margin = it }
        markChanged(DataDomain.ACCOUNT)
    }

    fun loadSavedAccounts(items: List<Account>) {
        savedAccounts.clear()
        // Accounts without a name are dropped.
        items.filter { it.name != null }.forEach { savedAccounts.add(it) }
        markChanged(DataDomain.SAVED_ACCOUNTS)
    }

    fun saveLogin(account: Account) {
        // Matched by login and server id, so saving an existing login replaces it and moves it to
        // the end of the list.
        savedAccounts.removeAll { it.login == account.login && it.server?.id == account.server?.id }
        savedAccounts.add(account)
        persistSavedAccounts()
        markChanged(DataDomain.SAVED_ACCOUNTS)
    }

    fun removeLogin(account: Account) {
        // This match uses server host and port, not id as saveLogin does.
        savedAccounts.removeAll {
            it.login == account.login &&
            it.server?.host == account.server?.host &&
            it.server?.port == account.server?.port
        }
        persistSavedAccounts()
        markChanged(DataDomain.SAVED_ACCOUNTS)
    }

    private fun persistSavedAccounts() {
        scope.launch(Dispatchers.IO) {
            // The list is copied inside the IO job, so it holds the accounts as they are when the
            // job runs, not when it was launched.
            runCatching { PreferencesManager.getInstance().saveSavedAccounts(savedAccounts.toList()) }
                .onFailure { Log.e(TAG, "failed to save accounts", it) }
        }
    }

    fun onLoginSuccess(account: Account?) {
        // A null account keeps whatever account was current before.
        account?.let { currentAccount = it }
        setLoggedIn(true)
        setLoading(false)
        emitResponseCode(1)
        markChanged(DataDomain.ACCOUNT)
    }

    fun onLoginFailure(reason: String?) {
        currentAccount = null
        setLoggedIn(false)
        setLoading(false)
        setError(reason)
        emitResponseCode(1)
        markChanged(DataDomain.ACCOUNT)
    }

    fun logout() {
        // Caching must come first: it keys the data by the current account, which is set to null
        // on the next line, and reads symbols and quotes before clearSessionData empties them.
        cacheCurrentMarketData()
        currentAccount = null
        setLoggedIn(false)
        clearSessionData()
        emitResponseCode(1)
    }

    /**
     * Leaves the per-account caches, visible symbols, saved accounts and the chart untouched, so
     * they survive logout and switchAccount.
     */
    fun clearSessionData() {
        openPositions.clear()
        pendingOrders.clear()
        openPositionOrder.clear()
        pendingOrderOrder.clear()
        positions.clear()
        orders.clear()
        deals.clear()
        symbolPositions.clear()
        mails.clear()
        symbols.clear()
        symbolsByName.clear()
        quotes.clear()
        symbolsReady = false
        markChanged(DataDomain.OPEN_POSITIONS, DataDomain.PENDING_ORDERS, DataDomain.HISTORY, DataDomain.MAILS, DataDomain.SYMBOLS, DataDomain.QUOTES)
    }

    private fun cacheCurrentMarketData() {
        val key = getAccountKey()
        if (key.isEmpty()) return
        // Empty collections do not overwrite an earlier cache for the same account.
        if (symbols.isNotEmpty()) savedSymbols[key] = symbols.toList()
        if (quotes.isNotEmpty()) savedQuotes[key] = quotes.toMap()
    }

    fun switchAccount(account: Account) {
        // Caches the old account's market data under its own key before the current account
        // changes.
        cacheCurrentMarketData()
        currentAccount = account
        loginAccount = account
        clearSessionData()
        val key = account.toString()
        // Restores cached symbols straight into the collections, so symbolsReady stays false until
        // setSymbols runs.
        savedSymbols[key]?.let { cached ->
            symbols.addAll(cached)
            cached.forEach { s -> s.symbol?.let { symbolsByName[it] = s } }
        }
        savedQuotes[key]?.let { quotes.putAll(it) }
        // setOpenPositions and setPendingOrders write these lists back into the caches for the new
        // account, which now is current.
        setOpenPositions(savedOpenPositions[key] ?: mutableListOf())
        setPendingOrders(savedPendingOrders[key] ?: mutableListOf())
        markChanged(DataDomain.ACCOUNT, DataDomain.SYMBOLS, DataDomain.QUOTES)
    }

    private val journalBuffer = StringBuilder()
    private val journalLock = Any()

    fun getJournalText(): String = synchronized(journalLock) { journalBuffer.toString() }

    fun addJournalText(text: String) {
        val line = DateFormatter.formatNowWithPattern("hh:mm:ss.SSS a") + " $text\n"
        synchronized(journalLock) {
            journalBuffer.append(line)
            // Trims from the front so only the newest MAX_JOURNAL_CHARS characters stay; the cut
            // can fall inside a line.
            if (journalBuffer.length > MAX_JOURNAL_CHARS) {
                journalBuffer.delete(0, journalBuffer.length - MAX_JOURNAL_CHARS)
            }
        }
    }

    /**
     * Replaces the whole buffer without applying the size limit.
     */
    fun setJournalText(text: String) {
        synchronized(journalLock) {
            journalBuffer.setLength(0)
            journalBuffer.append(text)
        }
    }

    fun saveJournalText() {
        // Text is read on the calling thread, so the file holds the journal as it is at call time.
        val text = getJournalText()
        scope.launch(Dispatchers.IO) {
            runCatching {
                // There is one file per day; saving again on the same day overwrites it. It goes to
                // the package's Documents folder, where the app restores and lists the journal.
                val timestamp = DateFormatter.formatNowWithPattern("dd-MM-yyyy")
                // Without a context or external files directory the save ends quietly with no
                // error logged.
                val directory = appContext?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: return@runCatching
                if (!directory.exists()) directory.mkdirs()
                val file = File(directory, "$timestamp.txt")
                file.writeText(text)
            }.onFailure { Log.e(TAG, "failed to save journal", it) }
        }
    }

    fun initialize(context: Context) {
        // Stores the application context rather than the given one, so holding it here does not
        // keep an activity alive.
        appContext = context.applicationContext
        restorePersistedState()
    }

    /**
     * Debounce: each call cancels the pending save, so a burst of calls writes once, 1 s after the
     * last one; calls 300 ms apart write once, 1 s after the final call.
     */
    private fun schedulePersist() {
        if (appContext == null) return
        persistJob?.cancel()
        persistJob = scope.launch(Dispatchers.IO) {
            delay(PERSIST_DEBOUNCE_MS)
            persistData()
        }
    }

    fun persistData() {
        val context = appContext ?: return
        // Caches the current account's symbols and quotes first so they go into savedSymbols and
        // savedQuotes in the snapshot.
        cacheCurrentMarketData()
        runCatching {
            // Collections are copied before serializing so concurrent writers cannot change them
            // mid-write. The open position and pending order caches, saved accounts and logos are
            // not part of the snapshot.
            val snapshot = PersistedStateSnapshot(
                uiState = ui,
                currentAccount = currentAccount,
                loginAccount = loginAccount,
                openPositions = openPositions.values.toList(),
                pendingOrders = pendingOrders.values.toList(),
                positions = positions.values.toList(),
                orders = orders.values.toList(),
                deals = deals.values.toList(),
                symbols = symbols.toList(),
                quotes = quotes.toMap(),
                mails = mails.values.toList(),
                visibleSymbols = visibleSymbols.mapValues { it.value.toList() },
                savedSymbolOrder = savedSymbolOrder.mapValues { it.value.toList() },
                lastTradeAmount = lastTradeAmount.toMap(),
                savedSymbols = savedSymbols.toMap(),
                savedQuotes = savedQuotes.toMap()
            )
            // apply() writes the preferences file asynchronously, so this call returns before the
            // data reaches disk.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PERSISTED_STATE, gson.toJson(snapshot))
                .apply()
        }.onFailure { Log.e(TAG, "failed to persist state", it) }
    }

    fun restorePersistedState() {
        val context = appContext ?: return
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PERSISTED_STATE, null) ?: return
        // JSON that fails to parse leaves all state as it is, with nothing logged.
        val snapshot = runCatching {
            gson.fromJson<PersistedStateSnapshot>(
                json, object : TypeToken<PersistedStateSnapshot>() {}.type
            )
        }.getOrNull() ?: return

        // No connection exists right after a restore, so the saved connection flags are replaced
        // with disconnected.
        update { snapshot.uiState.copy(isConnected = false, connectionStatus = "disconnected") }
        // The accounts are set before the setters below, which cache open positions and pending
        // orders under the current account's key.
        currentAccount = snapshot.currentAccount
        loginAccount = snapshot.loginAccount
        setOpenPositions(snapshot.openPositions)
        setPendingOrders(snapshot.pendingOrders)
        setHistoryPositions(snapshot.positions)
        setHistoryOrders(snapshot.orders)
        setHistoryDeals(snapshot.deals)
        // setSymbols runs before quotes are restored, so its filter does not drop restored quotes
        // for unlisted symbols.
        setSymbols(snapshot.symbols)
        setMails(snapshot.mails)
        this.quotes.putAll(snapshot.quotes)
        snapshot.visibleSymbols.forEach { (key, value) -> visibleSymbols[key] = value.toMutableList() }
        snapshot.savedSymbolOrder.forEach { (key, value) -> savedSymbolOrder[key] = value.toMutableList() }
        savedSymbols.putAll(snapshot.savedSymbols)
        savedQuotes.putAll(snapshot.savedQuotes)
        lastTradeAmount.putAll(snapshot.lastTradeAmount)
    }

}
