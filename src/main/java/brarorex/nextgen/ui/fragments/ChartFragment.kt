/*
 * Shows a price chart in a WebView that loads a bundled HTML page, and places a volume field and
 * buy/sell buttons for one-click orders below it. The fragment works out the symbol and interval
 * from navigation arguments or GlobalState, then asks WebSocketManager for price history. The page
 * reads candles, positions, layout and settings back through the AndroidChartBridge JavaScript
 * interface. GlobalState holds the shared chart symbol, interval, history and loading flag. The
 * activity-scoped ChartViewModel keeps the requested symbol and interval, theme, volume and saved
 * WebView state while the view is recreated. The WebView instance outlives onDestroyView, so the
 * next view reuses it.
 */
package brarorex.nextgen.ui.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import com.google.gson.Gson

import java.util.Locale

import kotlin.math.max
import kotlin.math.pow

import kotlinx.coroutines.launch

import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

import org.json.JSONArray

/**
 * Implements MainActivity.ToolbarButtonListener, so the activity asks this fragment which toolbar
 * buttons to show and passes their clicks back by id.
 */
class ChartFragment : Fragment(), MainActivity.ToolbarButtonListener {
    /**
     * Obtained from the activity's ViewModelProvider, so its fields survive this fragment's view
     * being destroyed and recreated.
     */
    internal lateinit var viewModel: ChartViewModel

    private lateinit var transactLinear: LinearLayout
    private lateinit var chartContainer: FrameLayout
    /**
     * Created by createWebView and kept through onDestroyView so it can be re-added to the next
     * container; it is only set to null in onDestroy while the fragment is being removed.
     */
    var chartWebView: WebView? = null
    private lateinit var loadingProgress: ProgressBar
    private lateinit var volumeInput: EditText
    private lateinit var buyButton: Button
    private lateinit var sellButton: Button
    private lateinit var btnMinus: Button
    private lateinit var btnPlus: Button

    // Toolbar button IDs for chart
    companion object {
        private const val TAG = "ChartFragment"
        /**
         * These ids go into each ToolbarButton and are also passed to
         * toolbarMenu.findItem(BUTTON_THEME), so every value must stay distinct.
         */
        const val BUTTON_REFRESH = 2
        const val BUTTON_CURRENCY = 3
        const val BUTTON_TRANSACT = 4
        const val BUTTON_THEME = 8
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ChartViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chart, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Keep track of last interface
        PreferencesManager.getInstance().setLastFragment(R.id.chartFragment)
        // Restore loading progress visibility from the global UI state
        val inLoading = GlobalState.uiState.value?.isChartLoading
        // onPause writes the progress bar's visibility into GlobalState, so reading it back here
        // shows the spinner again if a history load was still pending.
        loadingProgress.isVisible = inLoading == true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Check if we have arguments from navigation
        arguments?.let { args ->
            val symbol = args.getString("symbol")
            // Only a non-empty symbol that differs from the current chart symbol is taken;
            // otherwise loadedSymbol keeps whatever the view model already holds.
            if (!symbol.isNullOrEmpty() && symbol != GlobalState.chart.symbol) {
                // Initialize chart with symbol from navigation
                viewModel.loadedSymbol = symbol
                Log.d(TAG, "Chart initialized with symbol from position: $symbol")
            }
            // A missing interval reads as 60, and a non-positive one is ignored, so loadedInterval
            // then keeps its previous value.
            val interval = args.getInt("interval", 60)
            if (interval > 0 && interval != GlobalState.chart.interval) {
                // Initialize chart with interval from navigation
                viewModel.loadedInterval = interval
                Log.d(TAG, "Chart initialized with interval from position: $interval")
            }
        }

        // Without arguments, take symbol and interval from the global chart state
        if (arguments == null) {
            viewModel.loadedSymbol = GlobalState.chart.symbol
            viewModel.loadedInterval = GlobalState.chart.interval
            // An empty global symbol falls back to the first listed symbol, or "BTCUSD" if there
            // is none or that entry has no name. The global chart is updated to match.
            if (viewModel.loadedSymbol.isEmpty()) {
                val symbol = GlobalState.symbols.firstOrNull()?.symbol ?: "BTCUSD"
                viewModel.loadedSymbol = symbol
                GlobalState.chart.symbol = symbol
            }
        }
        // Initialize theme from preferences, default to dark if it is not a known theme
        viewModel.currentTheme = PreferencesManager.getInstance().getTheme()
        if (viewModel.currentTheme != "dark" && viewModel.currentTheme != "light") {
            viewModel.currentTheme = "dark"
        }
        // No timezone offset (hours)
        viewModel.timezone = 0
        
        // The order matters: initializeViews creates the WebView that setupWebView configures.
        // loadChart pushes loadedSymbol into GlobalState before restoreUIState reads
        // GlobalState.chart.symbol to pick the default volume.
        initializeViews(view)
        setupWebView()
        setupTradeButtons()
        subscribeToState()
        loadChart()
        restoreUIState()

        // Hide soft keyboard when touching outside, and clear focus from lot size field
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // When no view has focus, a new View is used as a fallback so there is still an
                // object to read windowToken from.
                val focusedView = requireActivity().currentFocus ?: View(requireContext())
                inputMethodManager.hideSoftInputFromWindow(
                    focusedView.windowToken,
                    0
                )
                volumeInput.clearFocus()
            }
            false // Return false to allow default touch handling to continue
        }
    }

    /**
     * Rebuilds the trade panel from saved state. Visibility comes from
     * viewModel.isTradeControlsVisible, which onPause records, and the volume comes from the
     * per-symbol lastTradeAmount map or the quote-based default.
     */
    private fun restoreUIState() {
        transactLinear.visibility = if (viewModel.isTradeControlsVisible) View.VISIBLE else View.GONE
        // A remembered amount for the symbol wins. Otherwise the default is the quote's min_vol
        // plus 0.01, e.g. 0.01 -> 0.02, and 0.01 while the symbol has no quote yet.
        val volume = if (GlobalState.lastTradeAmount[GlobalState.chart.symbol] == null)
            GlobalState.getQuoteForSymbol(GlobalState.chart.symbol)
                ?.let { it.min_vol + 1 * 0.01 } ?: 0.01
        else
            GlobalState.lastTradeAmount[GlobalState.chart.symbol]
        // String.format without a Locale uses the default locale, so this text can contain a comma
        // decimal separator; every parse of volumeInput therefore replaces ',' with '.'.
        volumeInput.setText(String.format("%.2f", volume))
        // Refreshes the bid/ask labels for the symbol now in GlobalState.
        updateVolumeControls()
    }

    private fun initializeViews(view: View) {
        transactLinear = view.findViewById(R.id.linear_transact_layout)
        chartContainer = view.findViewById(R.id.chart_container)
        loadingProgress = view.findViewById(R.id.loading_progress)
        volumeInput = view.findViewById(R.id.volume_input)
        buyButton = view.findViewById(R.id.btn_buy)
        sellButton = view.findViewById(R.id.btn_sell)
        btnMinus = view.findViewById(R.id.btn_minus)
        btnPlus = view.findViewById(R.id.btn_plus)
        // Sets the spinner from the global loading flag right away, because the uiState observer
        // is attached later, in subscribeToState.
        val inLoading = GlobalState.uiState.value?.isChartLoading
        loadingProgress.isVisible = inLoading == true
        
        // Create WebView dynamically
        createWebView()
    }

    /**
     * Creates the chart WebView or reattaches the existing one. A reused instance was detached in
     * onDestroyView, so its parent is null and it is added again at index 0.
     */
    private fun createWebView() {
        // Reuse existing WebView if available (for swipe back scenario)
        chartWebView?.let { existingWebView ->
            // WebView already exists, just make sure it's in the container
            if (existingWebView.parent == null) {
                chartContainer.addView(existingWebView, 0) // Add at index 0 (behind other views)
            }
            // The early return skips restoreState for a reused WebView, because that instance
            // still holds its own page and history.
            return
        }
        
        // Create new WebView
        try {
            val webView = WebView(requireContext()).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(requireContext().getColor(android.R.color.white))
            }
            // If the constructor throws, chartWebView stays null, so setupWebView returns early
            // and every later chartWebView?. call is skipped.
            chartWebView = webView
            chartContainer.addView(webView, 0) // Add at index 0 (behind other views)
            
            // Restore WebView state if we have saved state
            viewModel.webViewState?.let { state ->
                chartWebView?.restoreState(state)
            }
            
            viewModel.isWebViewInitialized = true
            Log.d(TAG, "WebView created successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create WebView: ${e.message}", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.error_initializing_chart, e.message ?: "Unknown"),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Without a WebView created by createWebView, nothing is configured and the bridge is not
        // installed.
        val webView = chartWebView ?: return
        
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK // Use cache when available
            allowFileAccess = true // Allow file access for TradingView assets
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
        }

        // Only onReceivedError is overridden. This overload is called for failed subresource
        // requests as well as the main page, so each failure shows its own toast.
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                val errorMsg = error?.description?.toString() ?: getString(R.string.unknown_error)
                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
        
        // The page sees the bridge as window.AndroidBridge. WebView calls @JavascriptInterface
        // methods on its own background thread, not the main thread, which is why the bridge posts
        // UI work to the main looper.
        webView.addJavascriptInterface(AndroidChartBridge(), "AndroidBridge")
    }

    // ToolbarButtonListener implementation
    override fun getToolbarButtons(): List<MainActivity.ToolbarButton> {
        // The theme button's icon reflects currentTheme at the moment the activity asks;
        // toggleTheme changes the icon directly and then invalidates the menu.
        return listOf(
            MainActivity.ToolbarButton(
                BUTTON_REFRESH,
                R.drawable.ic_refresh,
                getString(R.string.toolbar_refresh)
            ),
            MainActivity.ToolbarButton(
                BUTTON_CURRENCY,
                R.drawable.ic_money,
                getString(R.string.toolbar_price)
            ),
            MainActivity.ToolbarButton(
                BUTTON_TRANSACT,
                R.drawable.ic_transact,
                getString(R.string.toolbar_transact)
            ),
            MainActivity.ToolbarButton(
                BUTTON_THEME,
                if (viewModel.currentTheme == "dark") R.drawable.ic_dark_mode else R.drawable.ic_light_mode,
                getString(R.string.theme_label)
            )
        )
    }

    override fun onToolbarButtonClick(buttonId: Int) {
        // Ids not listed here are ignored.
        when (buttonId) {
            BUTTON_REFRESH -> refreshChart()
            BUTTON_CURRENCY -> showSymbolPicker()
            BUTTON_TRANSACT -> toggleTradeControls()
            BUTTON_THEME -> toggleTheme()
        }
    }
    private fun refreshChart() {
        try {
            // Passing true skips loadChart's already-loaded check, so history is requested again
            // even for an unchanged symbol and interval.
            loadChart(true)
            Toast.makeText(
                requireContext(),
                getString(R.string.chart_refreshed),
                Toast.LENGTH_SHORT
            ).show()
            Log.d(TAG, "Chart refreshed for symbol: ${viewModel.loadedSymbol}, interval: ${viewModel.loadedInterval}")
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing chart: ${e.message}", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.error_refreshing_chart, e.message ?: "Unknown"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showSymbolPicker() {
        try {
            val symbols = GlobalState.symbols
            if (symbols.isEmpty()) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.no_symbols_available),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            val symbolNames = symbols.map { it.symbol }.toTypedArray()
            // indexOf returns -1 when the current symbol is not in the list, and the dialog then
            // opens with no item checked.
            val currentIndex = symbolNames.indexOf(GlobalState.chart.symbol)
            
            AlertDialog.Builder(requireContext(), R.style.AppAlertDialog).apply {
                setTitle(getString(R.string.select_symbol_dialog))
                setSingleChoiceItems(symbolNames, currentIndex) { dialog, which ->
                    val selectedSymbol = symbolNames[which]
                    // Only a different symbol reloads: loadChart pushes it into GlobalState and
                    // requests history, then restoreUIState recalculates the default volume for
                    // the new symbol.
                    if (selectedSymbol != null && selectedSymbol != GlobalState.chart.symbol) {
                        viewModel.loadedSymbol = selectedSymbol
                        loadChart()
                        restoreUIState()

                        Toast.makeText(
                            requireContext(),
                            getString(R.string.symbol_changed_to, selectedSymbol),
                            Toast.LENGTH_SHORT
                        ).show()
                        
                        Log.d(TAG, "Symbol changed to: $selectedSymbol")
                    }
                    dialog.dismiss()
                }
                show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing symbol picker: ${e.message}", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.error_opening_symbol_picker, e.message ?: "Unknown"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun toggleTradeControls() {
        try {
            // The new visibility is only held in the view; onPause copies it to the view model so
            // restoreUIState can restore it.
            val newVisibility = if (transactLinear.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            transactLinear.visibility = newVisibility
            val message = if (newVisibility == View.VISIBLE) {
                getString(R.string.trade_controls_shown)
            } else {
                getString(R.string.trade_controls_hidden)
            }
            Toast.makeText(
                requireContext(),
                message,
                Toast.LENGTH_SHORT
            ).show()
            Log.d(TAG, message)
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling trade controls: ${e.message}", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.error_toggling_trade_controls, e.message ?: "Unknown"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun toggleTheme() {
        // Flips between the only two themes, persists the choice and applies it in place. The
        // persisted value matters because loadChart reads the theme back from preferences each
        // time it runs.
        if (viewModel.currentTheme == "dark") {
            viewModel.currentTheme = "light"
            // Update toolbar icon
            (activity as MainActivity).toolbarMenu?.findItem(BUTTON_THEME)?.setIcon(R.drawable.ic_light_mode)
        } else {
            viewModel.currentTheme = "dark"
            // Update toolbar icon
            (activity as MainActivity).toolbarMenu?.findItem(BUTTON_THEME)?.setIcon(R.drawable.ic_dark_mode)
        }
        
        // Invalidate options menu to refresh icons
        (activity as MainActivity).invalidateOptionsMenu()
        
        PreferencesManager.getInstance().setTheme(viewModel.currentTheme)
        // Apply theme on the fly without reloading
        applyTheme()
    }

    private fun applyTheme() {
        // Calls tvWidget.changeTheme only when the page has defined it, so on a page that has not
        // finished loading the script does nothing and the theme comes from the URL instead.
        val js = "javascript:(function(){if(window.tvWidget&&window.tvWidget.changeTheme){window.tvWidget.changeTheme('${viewModel.currentTheme}');}})()"
        chartWebView?.evaluateJavascript(js, null)
    }

    internal fun updateVolumeControls() {
        // Without a quote for the chart symbol, the buttons keep their previous text.
        val quote = GlobalState.getQuoteForSymbol(GlobalState.chart.symbol) ?: return
        // The quote's digits set the number of decimals; e.g. digits 3 and bid 1.23456 give
        // "1.235".
        val bid = String.format("%.${quote.digits}f", quote.bid)
        val ask = String.format("%.${quote.digits}f", quote.ask)

        sellButton.text = "${getString(R.string.sell_label)}\n$bid"
        buyButton.text = "${getString(R.string.buy_label)}\n$ask"
    }

    private fun setupTradeButtons() {
        // Decreases by step_vol but never goes below min_vol. E.g. 0.05 with step 0.01 and min
        // 0.01 gives 0.04. Unparsable text counts as 0.01 and is then clamped to the minimum.
        btnMinus.setOnClickListener {
            val quote = GlobalState.getQuoteForSymbol(GlobalState.chart.symbol)
            val current = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            val newVal = max(quote?.min_vol ?: 0.01, current - (quote?.step_vol ?: 0.01))
            volumeInput.setText(String.format("%.2f", newVal))
        }

        btnPlus.setOnClickListener {
            val quote = GlobalState.getQuoteForSymbol(GlobalState.chart.symbol)
            val current = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            // Increases by step_vol and is capped at max_vol. With no quote, both the cap and the
            // step are 0.01, so the value is held at 0.01 at most.
            val newVal = kotlin.math.min(quote?.max_vol ?: 0.01, current + (quote?.step_vol ?: 0.01))
            volumeInput.setText(String.format("%.2f", newVal))
        }

        // Places a market order immediately and then opens newOrderFragment with is_one_click set
        // as the string "true". This handler passes 0 as the order type, and the sell handler
        // passes 1.
        buyButton.setOnClickListener {
            val symbolQuote = GlobalState.getQuoteForSymbol(GlobalState.chart.symbol)
            val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            // The connection check comes first, so no order is sent and no navigation happens
            // while GlobalState reports a disconnected state.
            if (!GlobalState.connected) {
                Toast.makeText(requireContext(), 
                    getString(R.string.internet_disconnected_toast), 
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (symbolQuote != null) {
                WebSocketManager.instance.createNewOrder(symbolQuote.symbol!!, 0, volume)
                val bundle = Bundle().apply {
                    putString("symbol", GlobalState.chart.symbol)
                    putString("is_one_click", "true")
                }
                findNavController().navigate(R.id.newOrderFragment, bundle)
            } else {
                Toast.makeText(requireContext(), 
                    getString(R.string.no_quote_data),
                    Toast.LENGTH_SHORT).show()
            }
        }

        // Mirrors the buy handler with order type 1; the quote's bid is what the button shows.
        sellButton.setOnClickListener {
            val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.01
            val symbolQuote = GlobalState.getQuoteForSymbol(GlobalState.chart.symbol)
            if (!GlobalState.connected) {
                Toast.makeText(requireContext(), 
                    getString(R.string.internet_disconnected_toast), 
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (symbolQuote != null) {
                WebSocketManager.instance.createNewOrder(symbolQuote.symbol!!, 1, volume)
                val bundle = Bundle().apply {
                    putString("symbol", GlobalState.chart.symbol)
                    putString("is_one_click", "true")
                }
                findNavController().navigate(R.id.newOrderFragment, bundle)
            } else {
                Toast.makeText(requireContext(), getString(R.string.no_quote_data), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Makes sure the page is loaded and requests history unless matching data is already present
     * or on its way. The theme is re-read from preferences on every call, so an unknown stored
     * value falls back to dark here too.
     */
    private fun loadChart(isRefresh: Boolean = false) {
        // Check if current theme changed
        viewModel.currentTheme = PreferencesManager.getInstance().getTheme()
        if (viewModel.currentTheme != "dark" && viewModel.currentTheme != "light") {
            viewModel.currentTheme = "dark"
        }
        val url = "file:///android_asset/tv/index.html?lang=${Locale.getDefault().language}&theme=${viewModel.currentTheme}"
        // The page is loaded only while the WebView has no URL, which happens on a freshly created
        // instance.
        if (chartWebView?.url == null) {
            chartWebView?.loadUrl(url)
            applyTheme()
        }
        Log.d(TAG, "loadedSymbol: ${viewModel.loadedSymbol}, currentSymbol: ${GlobalState.chart.symbol}")
        Log.d(TAG, "loadedInterval: ${viewModel.loadedInterval}, currentInterval: ${GlobalState.chart.interval}")
        Log.d(TAG, "history size: ${GlobalState.chart.history.size}")
        // Check if we already have the chart data for this symbol and interval
        if (!isRefresh && viewModel.loadedSymbol == GlobalState.chart.symbol && viewModel.loadedInterval == GlobalState.chart.interval && (GlobalState.chart.history.isNotEmpty() || GlobalState.chart.history.isEmpty() && GlobalState.uiState.value?.isChartLoading == true)) {
            Log.d(TAG, "Chart data already loaded for ${viewModel.loadedSymbol}, skipping reload")
            chartWebView?.loadUrl(url)
            loadingProgress.isVisible = false
            return
        }
        
        Log.d(TAG, "Url: $url")
        // GlobalState is changed only when the values differ, so the setters do not run for an
        // unchanged symbol or interval.
        if (viewModel.loadedSymbol != GlobalState.chart.symbol) {
            GlobalState.setChartSymbol(viewModel.loadedSymbol)
        }
        if (viewModel.loadedInterval != GlobalState.chart.interval) {
            GlobalState.setChartInterval(viewModel.loadedInterval)
        }
        
        val now = System.currentTimeMillis() / 1000
        // With timezone 0 the value stays the current Unix time in seconds.
        val adjustedNow = now + viewModel.timezone * 3600
        val intervalSec = intervalSeconds(viewModel.loadedInterval)
        // Fetch history (around 300 candles)
        val from = (adjustedNow - intervalSec * 300)
        WebSocketManager.instance.requestPriceHistory(
            viewModel.loadedSymbol,
            from,
            -1,
            viewModel.loadedInterval
        )
        // The spinner is shown here and hidden by the uiState observer once GlobalState reports
        // that loading has stopped.
        loadingProgress.isVisible = true

        viewModel.prepareUrl = url
    }

    private fun subscribeToState() {
        // The observer is tied to viewLifecycleOwner, so it is removed when this view is destroyed
        // and a recreated view registers a new one.
        GlobalState.uiState.observe(viewLifecycleOwner) { uiState ->
            loadingProgress.isVisible = uiState.isChartLoading
        }

        // Each collector runs only while the fragment is at least STARTED; repeatOnLifecycle
        // cancels it on stop and launches it again on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            this@ChartFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectChartRevisions()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            this@ChartFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectUiTimerTicks()
            }
        }
    }

    /**
     * Saves what the next view or resume needs.
     */
    override fun onPause() {
        super.onPause()
        
        // Save WebView state
        chartWebView?.let { webView ->
            val state = viewModel.webViewState ?: Bundle().also { viewModel.webViewState = it }
            webView.saveState(state)
        }
        
        // Posting queues the call to saveNow() on the WebView's message queue rather than running
        // it inline during onPause.
        chartWebView?.post {
            chartWebView?.evaluateJavascript("javascript:saveNow();", null)
        }
        // Keep track of entered volume
        volumeInput.text.toString().replace(',', '.').toDoubleOrNull()?.let { viewModel.volume = it }
        viewModel.isTradeControlsVisible = transactLinear.visibility == View.VISIBLE
        // Save loading progress state
        GlobalState.setChartLoading(loadingProgress.isVisible)
    }

    /**
     * A View can have only one parent, so the WebView is removed here to let createWebView add it
     * to the next container without an exception.
     */
    override fun onDestroyView() {
        // Detach WebView from container while keeping the WebView instance
        chartWebView?.let { webView ->
            if (webView.parent != null) {
                (webView.parent as ViewGroup).removeView(webView)
            }
        }
        // Don't null out chartWebView or call destroy() here - keep it for reuse
        // The WebView instance can be reused when navigating back
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The view model's WebView state is dropped only when the fragment is truly being removed
        if (isRemoving) {
            // Setting chartWebView to null here makes the call after this block skip, so this path
            // destroys the WebView once.
            chartWebView?.let { webView ->
                webView.stopLoading()
                webView.destroy()
                chartWebView = null
                viewModel.isWebViewInitialized = false
                viewModel.webViewState = null
            }
        }
        // An activity that finishes or is recreated ends this instance too, and its WebView with it
        chartWebView?.let { it.stopLoading(); it.destroy() }
        super.onDestroy()
    }

    /**
     * Inner class, so it reads viewModel and the fragment's views directly. Its methods are called
     * from the page on WebView's background thread.
     */
    private inner class AndroidChartBridge {
        private val gson = Gson()
        
        @JavascriptInterface
        fun getBarsJSON(symbol: String, from: Long, to: Long, resolution: String): String {
            // Convert milliseconds -> seconds to match candle timestamps
            val fromSec = from / 1000
            // A non-positive end means "up to now", shifted by the timezone offset in hours.
            val toSec = if (to > 0) {
                to / 1000
            } else {
                (System.currentTimeMillis()/1000 + viewModel.timezone * 3600)
            }
            
            // The newest stored candle is always left out, and the range check includes both ends.
            // E.g. from 1,700,000,000,000 ms becomes 1,700,000,000 s before the comparison.
            val filtered = GlobalState.chart.history.dropLast(1).filter { candle ->
                candle.timestamp in fromSec..toSec
            }
            
            // Times are converted back to milliseconds; with timezone 0, timestamp 1,700,000,000
            // becomes 1,700,000,000,000. Volume is always sent as 0.
            val data = filtered.map { candle ->
                mapOf(
                    "time" to ((candle.timestamp-viewModel.timezone*3600)*1000),  // ms timestamp, adjusted for timezone
                    "open" to candle.open,
                    "high" to candle.high,
                    "low" to candle.low,
                    "close" to candle.close,
                    "volume" to 0
                )
            }
            
            // Gson writes the list of maps as a JSON array of objects with these six keys.
            return gson.toJson(data)
        }

        @JavascriptInterface
        fun getFromTimestamp(): Long = GlobalState.chart.from

        @JavascriptInterface
        fun getToTimestamp(): Long = GlobalState.chart.to

        @JavascriptInterface
        fun getSelectedSymbol(): String {
            Log.d(TAG, "getSelectedSymbol(): ${GlobalState.chart.symbol}")
            return GlobalState.chart.symbol
        }

        @JavascriptInterface
        fun getPriceScale(): Int {
            val quote = GlobalState.getQuoteForSymbol(GlobalState.chart.symbol)
            // Turns the quote's digits into a scale factor; e.g. digits 5 gives 100000. Five
            // digits are assumed while no quote exists.
            return 10.0.pow(quote?.digits ?: 5).toInt()
        }

        @JavascriptInterface
        fun requestMoreHistory(from: Long, to: Long) {
            Log.d(TAG, "requestMoreHistory()")
            
            WebSocketManager.instance.requestPriceHistory(
                GlobalState.chart.symbol,
                from,
                if (to <= 0) -1 else to,
                GlobalState.chart.interval
            )
            
            // Show loading indicator on UI thread
            Handler(Looper.getMainLooper()).post {
                loadingProgress.visibility = View.VISIBLE
            }
        }

        @JavascriptInterface
        fun getInterval(): Int {
            Log.d(TAG, "getInterval(): ${GlobalState.chart.interval}")
            return GlobalState.chart.interval
        }

        @JavascriptInterface
        fun setInterval(resolution: String) {
            // Maps the page's resolution strings to minutes; "1M" becomes 40001, which
            // intervalSeconds treats as 30 days. An unknown string maps to the current interval
            // and so causes no reload.
            val interval =  when (resolution) {
                "1" -> 1
                "5" -> 5
                "15" -> 15
                "30" -> 30
                "60" -> 60
                "240" -> 240
                "1D" -> 1440
                "1W" -> 10080
                "1M" -> 40001
                else -> GlobalState.chart.interval
            }
            // loadChart touches views, so it has to run on the UI thread rather than on the bridge
            // thread.
            if (interval != GlobalState.chart.interval) {
                viewModel.loadedInterval = interval
                requireActivity().runOnUiThread {
                    loadChart()
                }
            }
        }

        @JavascriptInterface
        fun onVisibleRangeChanged(from: Long, to: Long) {
            // Loads older bars when the visible range nears the start of the stored history. For
            // interval 60, a visible start within 360,000 s (100 hourly candles) of
            // GlobalState.chart.from triggers a request that begins 720,000 s (200 candles) before
            // the visible start.
            if(from != 0L && to != 0L) {
                Log.d(TAG, "${from} - ${to}")
                val fromSec = (from / 1000)
                val requestFrom = fromSec-intervalSeconds(viewModel.loadedInterval)*200
                if (fromSec-intervalSeconds(viewModel.loadedInterval)*100 <= GlobalState.chart.from) {
                    // More data can be loaded
                    if (GlobalState.uiState.value?.isChartLoading != true) {
                        val size = Point()
                        (activity as MainActivity).windowManager.defaultDisplay.getSize(size)
                        (activity as MainActivity).simulateTapAt(
                            size.x / 2.0f, size.y / 2.0f
                        )
                        Log.d(TAG, "Clicking ${size.x / 2.0f}, ${size.y / 2.0f}")
                        // The request ends at GlobalState.chart.from minus loadedInterval; e.g.
                        // for interval 60 that is 60 less than chart.from.
                        val requestTo = GlobalState.chart.from - viewModel.loadedInterval
                        requestMoreHistory(requestFrom, requestTo)
                    }
                }
            }
        }

        @JavascriptInterface
        fun getChartFrom(): Long = GlobalState.chart.from

        @JavascriptInterface
        fun getChartTo(): Long = GlobalState.chart.to

        @JavascriptInterface
        fun getTimezone(): Int = viewModel.timezone

        @JavascriptInterface
        fun getServerTimezoneOffsetMinutes(): Int {
            return DateFormatter.getServerTimezoneOffsetMinutes()
        }

        @JavascriptInterface
        fun saveChartLayout(json: String) {
            Log.d(TAG, "saveChartLayout")
            PreferencesManager.getInstance().setChartLayout(json)
        }

        @JavascriptInterface
        fun loadChartLayout(): String {
            return PreferencesManager.getInstance().getChartLayout() ?: ""
        }

        @JavascriptInterface
        fun setSymbol(symbol: String) {
            // An empty symbol or the current one is ignored; otherwise the chart reloads for the
            // new symbol and the button prices are refreshed on the UI thread.
            if (symbol.isNotEmpty() && symbol != GlobalState.chart.symbol) {
                viewModel.loadedSymbol = symbol
                requireActivity().runOnUiThread {
                    loadChart()
                    updateVolumeControls()
                }
            }
        }

        @JavascriptInterface
        fun getTheme(): String = viewModel.currentTheme

        /**
         * Returns the open positions of the current chart symbol for use in TradingView trade marks.
         * Each item contains { ticket, price, volume }
         */
        @JavascriptInterface
        fun getTradePositions(): String {
            // Only positions on the current chart symbol are kept, and each ticket is prefixed
            // with "#"; e.g. ticket 42 becomes "#42". JSONArray turns each map into a JSON object.
            val positions = GlobalState.openPositions.values
                .toList()
                .filter { it.symbol == GlobalState.chart.symbol }
                .map {
                    mapOf(
                        "ticket" to "#${it.ticket}",
                        "price" to it.price,
                        "volume" to it.volume
                    )
                }

            Log.d(TAG, "${GlobalState.chart.symbol}, $positions")
            return JSONArray(positions).toString()
        }
    }

    /**
     * Converts an interval in minutes to seconds for history ranges; e.g. 240 gives 14400. 40001
     * stands for a 30-day month, and any other value is treated as one hour.
     */
    private fun intervalSeconds(interval: Int): Long = when (interval) {
        1 -> 60; 5 -> 300; 15 -> 900; 30 -> 1800; 60 -> 3600; 240 -> 14400;
        1440 -> 86400; 10080 -> 604800; 40001 -> 2592000; else -> 3600
    }
}
