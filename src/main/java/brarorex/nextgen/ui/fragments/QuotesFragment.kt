package brarorex.nextgen.ui.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayDeque

import kotlinx.coroutines.launch

import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.DataDomain
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.QuoteAdapter
import brarorex.nextgen.util.PreferencesManager

class QuotesFragment : Fragment(), MainActivity.ToolbarButtonListener, QuoteAdapter.OnQuoteActionListener {
    private lateinit var viewModel: QuotesViewModel
    private val quotes = mutableListOf<Quote>() // состояние списка котировок внутри фрагмента
    private lateinit var quoteAdapter: QuoteAdapter
    private lateinit var switchOneClick: SwitchCompat
    private lateinit var recyclerViewQuotes: RecyclerView
    private lateinit var etSearchSymbol: EditText
    private lateinit var layoutOneClick: LinearLayout
    private lateinit var loadingProgress: ProgressBar
    private lateinit var quotesContainer: LinearLayout

    /**
     * Per-symbol sample history, oldest first, trimmed to the last 20 seconds by appendHistory and
     * read by pickQuoteForTime. Writes happen under a lock on this map.
     */
    private val quoteHistory = HashMap<String, ArrayDeque<Quote>>() // история + интерполяция
    /**
     * -1 never equals a map size, so until loadQuotes has run once, the first timer tick always
     * rebuilds the list.
     */
    private var renderedQuoteCount: Int = -1
    private var mainActivity: MainActivity? = null
    private val uiIntervalMs = 30L
    /**
     * When offline, quotes are drawn 200 ms in the past, so a newer sample usually exists after
     * the target time to interpolate toward.
     */
    private val uiDelayMs = 200L     // render delay used for interpolation

    private lateinit var symbolDetailOverlayContainer: FrameLayout
    private lateinit var overlayBackground: View
    private lateinit var symbolDetailBottomSheet: LinearLayout
    private lateinit var bsSymbolTitle: TextView
    private lateinit var bsBtnNewOrder: Button
    private lateinit var bsBtnDetails: Button
    private lateinit var bsBtnChart: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is scoped to the host activity, which retrieves or creates the
        // QuotesViewModel.
        viewModel = ViewModelProvider(requireActivity()).get(QuotesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_quotes, container, false)
    }

    override fun onDestroyView() {
        // Saved before super while the layout manager is still attached. The ViewModel belongs to
        // the activity, so the state outlives this view.
        saveScrollState()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        PreferencesManager.getInstance().setLastFragment(R.id.quotesFragment)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity = activity as? MainActivity

        initializeViews(view)
        setupRecyclerView()
        setupListeners()
        loadQuotes()        // Setup initial state
        // This runs after setupListeners, so setting these values fires the listeners. They write
        // the same values back and push them to the adapter.
        restoreUIState()    // Restore UI state after loading quotes

        // layout must be calculated first => required by restore part
        recyclerViewQuotes.post {
            restoreScrollState()
        }

        subscribeToState()

        // Auto-dismiss keyboard when tapping outside EditText
        view.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // currentFocus can be null. A bare View is used so a window token can still be
                // requested.
                val currentFocusView = requireActivity().currentFocus ?: View(requireContext())
                imm.hideSoftInputFromWindow(currentFocusView.windowToken, 0)
                etSearchSymbol.clearFocus()
            }
            // Returns false so the touch is not consumed and normal handling continues.
            false
        }
    }

    private fun initializeViews(view: View) {
        switchOneClick = view.findViewById(R.id.switch_one_click)
        recyclerViewQuotes = view.findViewById(R.id.recycler_view_quotes)
        etSearchSymbol = view.findViewById(R.id.et_search_symbol)
        layoutOneClick = view.findViewById(R.id.layout_one_click)
        loadingProgress = view.findViewById(R.id.loading_progress)
        quotesContainer = view.findViewById(R.id.quotes_container)

        // Symbol detail views
        symbolDetailOverlayContainer = view.findViewById(R.id.symbol_detail_overlay_container)
        overlayBackground = view.findViewById(R.id.overlay_background)
        symbolDetailBottomSheet = view.findViewById(R.id.symbol_detail_bottom_sheet)
        bsSymbolTitle = view.findViewById(R.id.bs_symbol_title)
        bsBtnNewOrder = view.findViewById(R.id.bs_btn_new_order)
        bsBtnDetails = view.findViewById(R.id.bs_btn_details)
        bsBtnChart = view.findViewById(R.id.bs_btn_chart)
    }

    override fun getToolbarButtons(): List<MainActivity.ToolbarButton> {
        return listOf(
            MainActivity.ToolbarButton(
                id = BUTTON_ARRANGE,
                iconRes = R.drawable.ic_sort,
                title = getString(R.string.toolbar_arrange)
            ),
            MainActivity.ToolbarButton(
                id = BUTTON_ADD,
                iconRes = R.drawable.ic_add,
                title = getString(R.string.add_symbol)
            )
        )
    }

    override fun onToolbarButtonClick(buttonId: Int) {
        when (buttonId) {
            BUTTON_ADD -> {
                // Handle Add Symbol action
                showSymbolsFragment()
            }
            BUTTON_ARRANGE -> {
                // Handle Arrange Symbol action
                showSymbolArrangeFragment()
            }
        }
    }

    private fun setupRecyclerView() {
        quoteAdapter = QuoteAdapter(quotes).apply {
            setOnQuoteActionListener(this@QuotesFragment)
            setOneClickEnabled(viewModel.oneClickEnabled)
            setSearchQuery(viewModel.searchQuery)
        }
        recyclerViewQuotes.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewQuotes.adapter = quoteAdapter
        // Rows change on every tick. Without an item animator, notify calls do not animate the
        // rows.
        recyclerViewQuotes.itemAnimator = null
    }

    private fun restoreUIState() {
        switchOneClick.isChecked = viewModel.oneClickEnabled
        etSearchSymbol.setText(viewModel.searchQuery)
    }

    private fun saveScrollState() {
        val layoutManager = recyclerViewQuotes.layoutManager
        layoutManager?.let {
            viewModel.recyclerViewState = Bundle().apply {
                putParcelable("layout_state", it.onSaveInstanceState())
            }
        }
     }

    private fun restoreScrollState() {
        val layoutManager = recyclerViewQuotes.layoutManager
        val state = viewModel.recyclerViewState
        if (state != null) {
            state.getParcelable<Parcelable>("layout_state")?.let {
                layoutManager?.onRestoreInstanceState(it)
            }
        }
    }

    private fun setupListeners() {
        switchOneClick.setOnCheckedChangeListener { _, isChecked ->
            viewModel.oneClickEnabled = isChecked
            // Update adapter state
            quoteAdapter.setOneClickEnabled(isChecked)
            Log.d(TAG, "One-click trading: ${if (isChecked) "ENABLED" else "DISABLED"}")
        }

        etSearchSymbol.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString() ?: ""
                viewModel.searchQuery = query
                quoteAdapter.setSearchQuery(query)
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Setup bottom sheet button listeners
        bsBtnNewOrder.setOnClickListener {
            viewModel.currentDetailQuote?.let {
                onNewOrderClick(it)
                hideSymbolDetail()
            }
        }

        bsBtnDetails.setOnClickListener {
            viewModel.currentDetailQuote?.let {
                onDetailsClick(it)
                hideSymbolDetail()
            }
        }

        bsBtnChart.setOnClickListener {
            viewModel.currentDetailQuote?.let {
                onChartClick(it)
                hideSymbolDetail()
            }
        }

        // Close on overlay background click
        overlayBackground.setOnClickListener {
            hideSymbolDetail()
        }
    }

    /*
     * Two modes:
     * 1. Restore User's Chosen Order: Display visible symbols in the order the user has arranged them
     * 2. Default Fallback: When no custom order exists, display symbols alphabetically
    */
    internal fun loadQuotes() {
        // Get data from GlobalState
        val key = GlobalState.getAccountKey()
        val allowed = GlobalState.visibleSymbols[key]
        val savedOrder = GlobalState.savedSymbolOrder[key] ?: emptyList()

        // Select source pool (prefer symbols, fallback to quotes keys)
        val symbolsList = GlobalState.symbols.mapNotNull { it.symbol }
        // If no symbols are known yet, the quote keys become the pool. A null or empty visibility
        // set shows the whole pool.
        val pool = symbolsList.ifEmpty { GlobalState.quotes.keys.toList() }

        // Filter by visibility if any are selected
        val eligible = allowed?.takeIf { it.isNotEmpty() }?.let { pool.filter(it::contains) } ?: pool

        // Prepare lists
        val eligibleSet = eligible.toMutableSet()
        // Example: saved order [C, A, X] with eligible {A, B, C, D} gives [C, A, B, D]. X is
        // dropped because it is not eligible, and B and D follow alphabetically. Quotes whose
        // spread is Int.MAX_VALUE, or that have no quote at all, are left out afterwards.
        val ordered = mutableListOf<String>()

        // Preserve saved order
        savedOrder.forEach {
            if (eligibleSet.remove(it)) {
                ordered.add(it)
            }
        }
        // Append alphabetically sorted the rest
        ordered.addAll(eligibleSet.sorted())

        // Map symbols to quotes, skipping missing ones and those without a spread
        val quotesOrdered = ordered.mapNotNull { symbol ->
            GlobalState.quotes[symbol]?.takeIf { it.spread != Int.MAX_VALUE }
        }

        // Remember how many quotes were rendered to detect new data
        renderedQuoteCount = GlobalState.quotes.size

        // Update loading state based on whether we have quotes
        if (quotesOrdered.isEmpty()) {
            // Show loading overlay, hide quotes container
            loadingProgress.visibility = View.VISIBLE
            quotesContainer.visibility = View.GONE
        } else {
            // Hide loading overlay, show quotes container
            loadingProgress.visibility = View.GONE
            quotesContainer.visibility = View.VISIBLE
        }

        // Update Adapter
        quotes.clear()
        // renderedQuoteCount holds the total map size, not the number shown. Filtered or
        // spread-less entries therefore do not cause a reload on every tick. The adapter receives
        // its own list via toList.
        quotes.addAll(quotesOrdered)
        quoteAdapter.updateQuotes(quotes.toList())
        quoteAdapter.notifyDataSetChanged()
    }

    private fun showSymbolsFragment() {
        try {
            // Navigate to symbol selection fragment within the trading host using delegation
            mainActivity?.navigateFromTabToOther(R.id.symbolSelectFragment)
            Log.d(TAG, "Navigating to symbol selection fragment for managing symbol visibility")
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to symbol selection fragment: ${e.message}")
            Toast.makeText(requireContext(), "Error opening symbol selector", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSymbolArrangeFragment() {
        try {
            // Navigate to symbol arrange fragment within the trading host using delegation
            mainActivity?.navigateFromTabToOther(R.id.symbolArrangeFragment)
            Log.d(TAG, "Navigating to symbol arrange fragment")
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to symbol arrange fragment: ${e.message}")
            Toast.makeText(requireContext(), "Error opening symbol arrange", Toast.LENGTH_SHORT).show()
        }
    }

    /*
     * Subscribes to state changes for quotes and symbols: updates history + quotes on each UI
     * timer tick, synchronizes quotes/symbols with GlobalState, and controls one-click layout
     * visibility based on UI state.
     */
    private fun subscribeToState() {
        // Timer tick (interpolation + history)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. Ticks missed in the
            // background leave a gap in the history.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.uiTimerTicks.collect {
                    // History is recorded before the branch, so both the rebuild path and the
                    // interpolate path keep the buffer filled.
                    appendHistory(GlobalState.quotes.values)          // buffer raw snapshots
                    // A change in the number of quotes means symbols were added or removed, which
                    // needs the full filter and order pass. Otherwise only prices move.
                    if (GlobalState.quotes.size != renderedQuoteCount) {
                        loadQuotes()                                  // Refreshes after DOM/order
                    } else {
                        updateUiTick()                                // otherwise interpolate+push
                    }
                }
            }
        }

        // Symbols / order changes
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.revisionOf(DataDomain.SYMBOLS)                 // order / DOM
                    .collect { loadQuotes() }
            }
        }

        // Hide one-click layout while one-click trading is locked, and leave one-click mode
        GlobalState.uiState.observe(viewLifecycleOwner) { state ->
            layoutOneClick.visibility = if (state.oneClickTradeLocked) View.GONE else View.VISIBLE
            if (state.oneClickTradeLocked) switchOneClick.isChecked = false
        }

    }

    /*
     * Iterates over displayed quotes and refreshes their values. When online, takes the latest
     * quote from GlobalState; when offline, picks an interpolated quote from history for
     * [now - uiDelayMs].
     */
    internal fun updateUiTick() {
        if (!isAdded) return // Fragment is not attached to an activity

        val now = System.currentTimeMillis()
        // Example: now = 10_000 gives renderTs = 9_800.
        val renderTs = now - uiDelayMs     // rendering time = now - delay

        val online = GlobalState.connected

        for (i in quotes.indices) {
            val old = quotes[i]
            val sym = old.symbol ?: continue
            // Online uses the live quote. Offline tries the history at renderTs, then the live
            // quote, then the value already shown.
            val cur = if (online) GlobalState.quotes[sym] ?: old else pickQuoteForTime(sym, renderTs) ?: (GlobalState.quotes[sym] ?: old)

            // Only bid/ask are compared, so a change in high/low alone does not repaint the row.
            // Only changed rows are pushed to the adapter.
            if (old.bid != cur.bid || old.ask != cur.ask) {
                quotes[i] = cur
                quoteAdapter.updateQuoteBySymbol(sym, cur)
            }
        }
    }

    internal fun appendHistory(newQuotes: Collection<Quote>) {
        val now = System.currentTimeMillis()
        val keepWindowMs = 20_000L // keep last 20 seconds
        newQuotes.forEach { quote ->
            val sym = quote.symbol ?: return@forEach
            synchronized(quoteHistory) {
                // Samples are appended in arrival order, so trimming from the front stops at the
                // first sample inside the window.
                val samples = quoteHistory.getOrPut(sym) { ArrayDeque() }
                // A copy is stored so each entry stays a snapshot of this tick rather than the
                // shared object in GlobalState.
                samples.addLast(quote.copy()) // Store a copy
                // Remove old entries past keepWindowMs
                while (samples.isNotEmpty() && samples.first.timestamp < now - keepWindowMs) {
                    samples.removeFirst()
                }
            }
        }
    }

    /*
     * Attempts linear interpolation between the two samples [before, after] around the target
     * time, and sets bid/ask and high/low fields using the same weight.
     */
    private fun pickQuoteForTime(symbol: String, targetTs: Long): Quote? {
        // weight = 0 returns from, weight = 1 returns to.
        fun interpolate(from: Double, to: Double, weight: Double): Double = from + (to - from) * weight

        // Get history for symbol
        val samples = quoteHistory[symbol] ?: return null

        // before: newest sample not after targetTs, after: the sample following it
        var before: Quote? = null
        var after: Quote? = null

        // Find bracketing samples using descending iterator
        val newestFirst = samples.descendingIterator()
        // Walks from newest to oldest. after ends as the oldest sample newer than targetTs, so
        // after.timestamp > targetTs >= before.timestamp and the weight's denominator is always
        // positive, giving a weight in [0, 1). An empty deque leaves before null, and peekLast then
        // returns null, so the caller falls back to the live quote.
        while (newestFirst.hasNext()) {
            val sample = newestFirst.next()
            if (sample.timestamp <= targetTs) {
                before = sample
                break
            }
            after = sample
        }

        // Target timestamp before all history: fall back to latest quote
        if (before == null) return samples.peekLast()

        // No sample after the target: return the one before it
        if (after == null) return before

        // Calculate interpolation weight
        val weight = (targetTs - before.timestamp).toDouble() / (after.timestamp - before.timestamp)

        // Interpolate bid/ask values, on a copy so the stored sample keeps its prices
        before = before.copy()
        before.bid = interpolate(before.bid, after.bid, weight)
        before.ask = interpolate(before.ask, after.ask, weight)

        // Interpolate high/low values
        before.bid_high = interpolate(before.bid_high, after.bid_high, weight)
        before.ask_high = interpolate(before.ask_high, after.ask_high, weight)
        before.bid_low = interpolate(before.bid_low, after.bid_low, weight)
        before.ask_low = interpolate(before.ask_low, after.ask_low, weight)

        // Return the copy of the older sample with interpolated prices
        return before
    }


    /**
     * Trading from a row is refused while disconnected. The same check repeats in onSellClick.
     */
    override fun onBuyClick(quote: Quote, volume: Double) {
        // Check if online before allowing any trading activity
        if (!GlobalState.connected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
            return
        }

        // In one-click mode the order is sent at once with the row's volume, and the sheet is
        // never shown.
        if (viewModel.oneClickEnabled) {
            // One-click trading enabled: skip new order screen and place order instantly
            // Navigate to new order fragment in one-click mode
            val bundle = Bundle().apply {
                putString("symbol", quote.symbol)
                putString("is_one_click", "true")
            }
            findNavController().navigate(R.id.newOrderFragment, bundle)
            // Posted behind the navigation, so the result screen is resumed and listening when the
            // trade result comes back.
            requireView().post { WebSocketManager.instance.createNewOrder(quote.symbol!!, 0, volume) }
        } else {
            // Show symbol detail bottom sheet
            showSymbolDetail(quote)
        }
    }

    override fun onSellClick(quote: Quote, volume: Double) {
        // Check if online before allowing any trading activity
        if (!GlobalState.connected) {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
            return
        }

        if (viewModel.oneClickEnabled) {
            // One-click trading enabled: skip new order screen and place order instantly
            // Navigate to new order fragment in one-click mode
            val bundle = Bundle().apply {
                putString("symbol", quote.symbol)
                putString("is_one_click", "true")
            }
            findNavController().navigate(R.id.newOrderFragment, bundle)
            // Posted behind the navigation, so the result screen is resumed and listening when the
            // trade result comes back.
            requireView().post { WebSocketManager.instance.createNewOrder(quote.symbol!!, 1, volume) }
        } else {
            // Show symbol detail bottom sheet
            showSymbolDetail(quote)
        }
    }

    /**
     * A long press opens the sheet even in one-click mode.
     */
    override fun onSymbolLongPress(quote: Quote) {
        showSymbolDetail(quote)
    }

    private fun onNewOrderClick(quote: Quote) {
        Log.d(TAG, "New Order for ${quote.symbol}")
        try {
            Navigation.findNavController(requireView()).navigate(
                R.id.action_quotes_to_new_order,
                Bundle().apply {
                    putString("symbol", quote.symbol)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to new order: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_new_order), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onDetailsClick(quote: Quote) {
        Log.d(TAG, "Details for ${quote.symbol}")
        try {
            // Navigate within the trading host using delegation
            mainActivity?.navigateFromTabToOther(
                R.id.detailFragment,
                Bundle().apply {
                    putString("symbol", quote.symbol)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to details: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_details), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onChartClick(quote: Quote) {
        Log.d(TAG, "Chart for ${quote.symbol}")
        try {
            Navigation.findNavController(requireView()).navigate(
                R.id.action_quotes_to_chart,
                Bundle().apply {
                    putString("symbol", quote.symbol)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to chart: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.error_opening_chart), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSymbolDetail(quote: Quote) {
        // Kept in the ViewModel so the sheet buttons act on the quote that was opened.
        viewModel.currentDetailQuote = quote

        // Update bottom sheet content
        bsSymbolTitle.text = quote.symbol ?: "Unknown"

        // Only show New Order button if online
        // This ensures users can only perform trading actions when connected to the server
        if (GlobalState.connected) {
            // Visibility is decided only when the sheet opens. A connection change while it is
            // open does not update it.
            bsBtnNewOrder.visibility = View.VISIBLE
        } else {
            // Hide New Order button when offline to prevent trading when disconnected
            bsBtnNewOrder.visibility = View.GONE
        }

        // Show overlay and slide in bottom sheet
        symbolDetailOverlayContainer.visibility = View.VISIBLE
        val slideInAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up)
        // 50 ms overrides whatever duration the animation resource declares.
        slideInAnimation.duration = 50L
        symbolDetailBottomSheet.startAnimation(slideInAnimation)
    }

    private fun hideSymbolDetail() {
        val slideOutAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_down)
        slideOutAnimation.duration = 50L

        slideOutAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                symbolDetailOverlayContainer.visibility = View.GONE
                // Cleared only when the slide-out ends, so the sheet buttons still find the quote
                // until then.
                viewModel.currentDetailQuote = null
            }
        })

        symbolDetailBottomSheet.startAnimation(slideOutAnimation)
    }

    companion object {
        /**
         * IDs must differ from each other. They are handed to the activity and matched back in
         * onToolbarButtonClick.
         */
        const val BUTTON_ARRANGE = 9
        const val BUTTON_ADD = 1
        const val TAG = "QuotesFragment"
    }
}
