/*
 * Shows one open trading position and lets the user close some or all of its volume, close it
 * against an opposite position on the same symbol, or place a new market order on that symbol.
 * onCreate reads the arguments, and onViewCreated binds and fills the views, then picks either the
 * normal controls or the hedge picker. Between onResume and onPause the fragment is the WebSocket
 * manager's protocol listener, so onTradeResult shows the server's reply and then navigates away.
 * Each send action checks GlobalState.connected, sends through WebSocketManager, then swaps the
 * trade container for a sliding waiting message.
 */
package brarorex.nextgen.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.pow
import kotlin.math.roundToLong

import kotlinx.coroutines.launch

import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.HedgePositionAdapter
import brarorex.nextgen.util.ProfitCalculator
import brarorex.nextgen.util.TradeMessageFormatter

/**
 * Implements ProtocolListener so WebSocketManager can hand trade results back. The fragment
 * registers itself only while resumed.
 */
class ClosePositionFragment : Fragment(), ProtocolListener {

    companion object {
        private const val ARG_POSITION = "position"
        private const val ARG_CLOSE_BY_HEDGE = "close_by_hedge"
        private const val TAG = "ClosePositionFragment"

        /**
         * Packs the position and the hedge flag into the fragment arguments. initializeArguments
         * reads them back in onCreate, so both are present again when the fragment is recreated
         * from its arguments.
         */
        fun newInstance(
            position: Position,
            closeByHedge: Boolean = false
        ): ClosePositionFragment {
            return ClosePositionFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_POSITION, position)
                    putBoolean(ARG_CLOSE_BY_HEDGE, closeByHedge)
                }
            }
        }
    }

    /**
     * Stays null when the arguments lack a position. onViewCreated then pops back before any view
     * is bound, and onResume skips registering the listener.
     */
    internal var position: Position? = null
    private var closeByHedge: Boolean = false
    /**
     * Read once from GlobalState in onViewCreated and not refreshed here. It may stay null, so
     * most uses fall back to defaults or sit inside try blocks.
     */
    internal var quote: Quote? = null
    // ── Header views ──────────────────────────────────────────────────────────
    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView

    // ── Order / close‑order controls ──────────────────────────────────────────
    private lateinit var volumeInput: EditText
    private lateinit var volumePlusBtn: Button
    private lateinit var volumeMinusBtn: Button
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var shortMarketBtn: Button
    private lateinit var longMarketBtn: Button
    private lateinit var closeButton: Button
    private lateinit var disclaimerText: TextView

    // ── Position detail card ──────────────────────────────────────────────────
    private lateinit var positionDetailCard: LinearLayout
    private lateinit var pdSymbol: TextView
    private lateinit var pdVolume: TextView
    private lateinit var pdType: TextView
    private lateinit var pdPriceRange: TextView
    private lateinit var pdProfit: TextView

    // ── Hedge section ─────────────────────────────────────────────────────────
    private lateinit var hedgeSection: LinearLayout
    lateinit var hedgeRecycler: RecyclerView

    // ── Utility & message layout ──────────────────────────────────────────────
    private lateinit var orderControlsScroll: LinearLayout
    private lateinit var messageTextView: TextView
    private lateinit var tradeContainer: ScrollView

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_close_position, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The pop is posted so navigation runs after onViewCreated returns. Returning here leaves
        // every lateinit view unbound, so nothing below may run on this path.
        if (position == null) {
            Toast.makeText(requireContext(), getString(R.string.position_data_not_available), Toast.LENGTH_SHORT).show()
            view.post { findNavController().popBackStack() }
            return
        }

        // Load quote from GlobalState
        quote = GlobalState.getQuoteForSymbol(position?.symbol!!)

        initializeViews(view)
        setupListeners()
        updateEquityDisplay()
        updateMarketBtnDisplay()
        updateProfitDisplay()
        updatePositionDetailDisplay()
        observeLivePrices()

        // In hedge mode only the hedge picker remains visible. Volume, SL, TP and market controls
        // are hidden together with the single close button.
        if (closeByHedge) {
            // Hide order‑controls & position detail card so only hedge picker is shown
            orderControlsScroll.visibility = View.GONE
            closeButton.visibility = View.GONE            // ← hide standalone close button
            positionDetailCard.visibility = View.GONE     // ← hide position detail card

            // With no opposite position on the symbol there is nothing to pick, so the user is
            // told and the screen pops back.
            val hedgePositions = getHedgePositions()
            if (hedgePositions.isNotEmpty()) {
                hedgeSection.visibility = View.VISIBLE
                setupHedgeRecycler(hedgePositions)
            } else {
                Toast.makeText(requireContext(), getString(R.string.no_hedge_positions_available), Toast.LENGTH_SHORT).show()
                view.post { findNavController().popBackStack() }
            }
        } else {
            hedgeSection.visibility = View.GONE
        }

        // Returning false leaves the touch unconsumed, so scrolling and child views still get it.
        // On each press down the keyboard is hidden and the three inputs lose focus. When nothing
        // has focus, a fresh unattached View stands in to supply a window token.
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm = requireContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    (requireActivity().currentFocus ?: View(requireContext()))
                        .windowToken,
                    0
                )
                volumeInput.clearFocus()
                slInput.clearFocus()
                tpInput.clearFocus()
            }
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // These are the same two conditions under which onViewCreated finished. onPause always
        // clears the listener with null, so registration tracks the resumed state.
        if (position != null && view != null) {
            WebSocketManager.getInstance().setProtocolListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        WebSocketManager.getInstance().setProtocolListener(null)
    }

    // ── Initialisation helpers ────────────────────────────────────────────────

    private fun initializeArguments() {
        // Without arguments, position stays null and closeByHedge stays false.
        arguments?.let {
            position = it.getParcelable(ARG_POSITION)
            closeByHedge = it.getBoolean(ARG_CLOSE_BY_HEDGE, false)
        }
    }

    private fun initializeViews(v: View) {
        // Header
        backButton = v.findViewById(R.id.btn_back)
        doneButton = v.findViewById(R.id.btn_done)
        titleText = v.findViewById(R.id.tv_title)
        equityText = v.findViewById(R.id.tv_equity)

        // Order controls
        volumeInput = v.findViewById(R.id.et_volume)
        volumePlusBtn = v.findViewById(R.id.btn_volume_plus)
        volumeMinusBtn = v.findViewById(R.id.btn_volume_minus)
        slInput = v.findViewById(R.id.et_sl)
        slPlusBtn = v.findViewById(R.id.btn_sl_plus)
        slMinusBtn = v.findViewById(R.id.btn_sl_minus)
        tpInput = v.findViewById(R.id.et_tp)
        tpPlusBtn = v.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = v.findViewById(R.id.btn_tp_minus)
        shortMarketBtn = v.findViewById(R.id.btn_market_short)
        longMarketBtn = v.findViewById(R.id.btn_market_long)
        closeButton = v.findViewById(R.id.btn_close)

        // Position detail card
        positionDetailCard = v.findViewById(R.id.position_detail_card)
        pdSymbol = v.findViewById(R.id.pd_symbol)
        pdVolume = v.findViewById(R.id.pd_volume)
        pdType = v.findViewById(R.id.pd_type)
        pdPriceRange = v.findViewById(R.id.pd_price_range)
        pdProfit = v.findViewById(R.id.pd_profit)

        disclaimerText = v.findViewById(R.id.tv_disclaimer)
        // Hedge
        hedgeSection = v.findViewById(R.id.hedge_section)
        hedgeRecycler = v.findViewById(R.id.hedge_positions_recycler)

        // Utility / message
        orderControlsScroll = v.findViewById(R.id.order_controls_scroll)
        messageTextView = v.findViewById(R.id.tv_message)
        tradeContainer = v.findViewById(R.id.trade_container)

        // Tapping empty space in the root layout hides the keyboard through this view's window
        // token.
        v.findViewById<LinearLayout>(R.id.root_layout).setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        // Populate from position data
        position?.let { pos ->
            titleText.text = pos.symbol

            // Order‑control inputs
            volumeInput.setText("%.2f".format(pos.volume))
            // Zero stays as "0", which adjustSL and adjustTP treat as "no level yet". Levels show
            // the position's digits.
            slInput.setText(if (pos.sl == 0.0) "0" else "%.${pos.digits}f".format(pos.sl))
            tpInput.setText(if (pos.tp == 0.0) "0" else "%.${pos.digits}f".format(pos.tp))

            // Position detail card
            val typeColor = if (pos.isBuyPosition()) R.color.primary_blue else R.color.red
            // Blue marks a buy and red a sell. The same color is used for both the volume and the
            // side label.
            pdSymbol.text = pos.symbol ?: "N/A"
            pdVolume.text = "%.2f".format(pos.volume)
            pdVolume.setTextColor(ContextCompat.getColor(requireContext(), typeColor))
            pdType.text = if (pos.isBuyPosition()) "BUY" else "SELL"
            pdType.setTextColor(ContextCompat.getColor(requireContext(), typeColor))
        }
        // Initial state: the done button stays hidden until a trade result arrives, and the
        // message stays hidden until showMessageLayout runs.
        tradeContainer.visibility = View.VISIBLE
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }

    private fun setupListeners() {
        backButton.setOnClickListener { requireActivity().onBackPressed() }
        // Makes the same two navigate calls as the delayed step in onTradeResult, in the same
        // order.
        doneButton.setOnClickListener {
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }

        // Volume
        volumePlusBtn.setOnClickListener { adjustVolume(true) }
        volumeMinusBtn.setOnClickListener { adjustVolume(false) }
        // Each keystroke in the volume field rebuilds the close button label through
        // updateProfitDisplay.
        volumeInput.addTextChangedListener(createVolumeWatcher())

        // SL / TP
        slPlusBtn.setOnClickListener { adjustSL(1) }
        slMinusBtn.setOnClickListener { adjustSL(-1) }
        // The SL and TP watchers have empty bodies, so typing in those fields triggers nothing.
        slInput.addTextChangedListener(createFieldWatcher())

        tpPlusBtn.setOnClickListener { adjustTP(1) }
        tpMinusBtn.setOnClickListener { adjustTP(-1) }
        tpInput.addTextChangedListener(createFieldWatcher())

        closeButton.setOnClickListener { performClosePosition() }

        // Market order buttons
        shortMarketBtn.setOnClickListener { placeOrder(1) }
        longMarketBtn.setOnClickListener { placeOrder(0) }
    }

    // ── TextWatchers ──────────────────────────────────────────────────────────

    private fun createVolumeWatcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateProfitDisplay()
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    private fun createFieldWatcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {}
    }

    // ── Input adjusters ───────────────────────────────────────────────────────

    private fun adjustVolume(increase: Boolean) {
        // Increase is capped at the position's volume, and decrease has a floor at the quote's
        // min_vol, or 0.01 without a quote. For example, with 0.50 lots open and a step of 0.01,
        // plus keeps 0.50 and minus gives 0.49. Empty or unparsable text counts as 0.
        position?.let { pos ->
            val maxVolume = pos.volume
            val cur = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val step = quote?.step_vol ?: 0.01
            val next = if (increase) (cur + step).coerceAtMost(maxVolume) else (cur - step).coerceAtLeast(quote?.min_vol ?: 0.01)
            volumeInput.setText("%.2f".format(next))
        }
    }

    private fun adjustSL(dir: Int) {
        // A value of 0, which also covers empty or unparsable text, makes the first press in
        // either direction seed the field with the current bid instead of stepping. Later presses
        // move one pip and never go below 0.0. Any exception is only logged.
        try {
            val cur = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (cur==0.0) {
                Log.d(TAG, "Position: ${position}")
                val oppositePrice = quote?.bid
                slInput.setText(String.format("%.${quote?.digits}f", oppositePrice))
                return
            }
            // One step equals one unit of the last quoted digit. For example, digits 5 gives
            // 0.00001 and digits 2 gives 0.01. With no quote the step and the format assume 5 digits.
            val pip = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            // Example: 1.23450 at digits 5 becomes 1.23451 on plus and 1.23449 on minus.
            val next = (cur + pip * dir).coerceAtLeast(0.0)
            slInput.setText(String.format("%.${quote?.digits ?: 5}f", next))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting SL: ${e.message}")
        }
    }

    private fun adjustTP(dir: Int) {
        // Mirrors adjustSL, except that a field at 0 is seeded with the current ask rather than
        // the bid.
        try {
            val cur = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (cur==0.0) {
                val oppositePrice = quote?.ask
                tpInput.setText(String.format("%.${quote?.digits}f", oppositePrice))
                return
            }
            val pip = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val next = (cur + pip * dir).coerceAtLeast(0.0)
            tpInput.setText(String.format("%.${quote?.digits ?: 5}f", next))
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting TP: ${e.message}")
        }
    }

    // ── Display updaters ──────────────────────────────────────────────────────

    fun updateProfitDisplay() {
        position?.let { pos ->
            try {
                val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull()
                val volumeStr = if (volume == null) "" else "%.2f".format(volume)
                val type = if (pos.isBuyPosition()) "buy" else "sell"
                val profit = ProfitCalculator.calculatePositionProfit(pos)
                val profitStr = ProfitCalculator.formatProfit(profit)
                closeButton.text = getString(R.string.close_position_button, pos.ticket.toString(), type, volumeStr, profitStr)
            } catch (_: Exception) {}
        }
    }

    fun updatePositionDetailDisplay() {
        // Reads a fresh quote from GlobalState on each call instead of using the quote field. It
        // falls back to the position's own price and digits when no quote exists.
        position?.let { pos ->
            try {
                val liveQuote = pos.symbol?.let { GlobalState.getQuoteForSymbol(it) }
                val digits = liveQuote?.digits ?: pos.digits
                // A buy is shown against the bid and a sell against the ask, which is the side
                // each one would close at. Example with digits 3 for a buy opened at 150.120 with
                // bid 150.455: "150.120 → 150.455".
                val currentPrice = when {
                    liveQuote == null     -> pos.currentPrice
                    pos.isBuyPosition()   -> liveQuote.bid
                    else                  -> liveQuote.ask
                }
                pdPriceRange.text = String.format("%.${digits}f → %.${digits}f", pos.price, currentPrice)
                val profit = ProfitCalculator.calculatePositionProfit(pos)
                pdProfit.text = "%.2f".format(profit)
                // Blue for a gain, red for a loss, black for exactly zero.
                val profitColor = when {
                    profit > 0   -> R.color.primary_blue
                    profit < 0   -> R.color.red
                    else         -> R.color.black
                }
                pdProfit.setTextColor(ContextCompat.getColor(requireContext(), profitColor))
            } catch (_: Exception) {}
        }
    }

    fun updateEquityDisplay() {
        try {
            // With no current account the method returns and the label keeps its previous text.
            val acc = GlobalState.currentAccount ?: return
            val openPositions = GlobalState.openPositions.values
            val profit = openPositions.sumOf { it.currentProfit }
            val swap = openPositions.sumOf { it.swap }
            // Sums profit and swap over all open positions in GlobalState, not just this one.
            // Example: balance 1000, credit 0, profit 25.5, swap -0.5 gives 1025.0.
            var equity = acc.balance + acc.credit + profit + swap
            // When the sum equals the balance exactly, as happens with no open positions and no
            // credit, the account's reported equity is shown instead.
            if (equity==acc.balance) {
                equity=acc.equity
            }
            equityText.text = getString(R.string.equity_label, equity)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }
    /**
     * Called once from onViewCreated. Any exception is ignored and the buttons keep their layout
     * text.
     */
    fun updateMarketBtnDisplay() {
        try {
            val liveQuote = position?.symbol?.let { GlobalState.getQuoteForSymbol(it) }

            // Only update the button text when a quote is available.
            if (liveQuote != null) {
                // The short button shows the bid it sells at and the long button the ask it buys
                // at, both formatted to the quote's digits.
                shortMarketBtn.text = ProfitCalculator.formatProfit(liveQuote.bid, liveQuote.digits)
                longMarketBtn.text  = ProfitCalculator.formatProfit(liveQuote.ask, liveQuote.digits)
            }
        } catch (e: Exception) {
        }
    }

    // ── Hedge helpers ─────────────────────────────────────────────────────────

    private fun getHedgePositions(): List<Position> {
        // Keeps the ordered list's order. A position counts as a hedge when it has the same symbol
        // and a different type, which also excludes the main position itself.
        return position?.let { pos ->
            GlobalState.getOrderedOpenPositions().filter {
                it.symbol == pos.symbol && it.type != pos.type
            }
        } ?: emptyList()
    }

    private fun setupHedgeRecycler(positions: List<Position>) {
        // Selecting a row closes the main position against that row's position. Nothing happens if
        // the main position is null.
        val adapter = HedgePositionAdapter(positions) { hedgePos ->
            position?.let { main -> closePositionByHedge(main, hedgePos) }
        }
        hedgeRecycler.layoutManager = LinearLayoutManager(requireContext())
        hedgeRecycler.adapter = adapter
    }

    // ── Order actions ─────────────────────────────────────────────────────────

    private fun performClosePosition() {
        // The volume must be above zero and no larger than the open volume. With 1.00 lots open,
        // 1.5 or 0 are rejected with a toast and nothing is sent. The ticket is passed as both the
        // first and the third argument of closePosition.
        position?.let { pos ->
            try {
                val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                val posVolume = pos.volume
                if (volume <= 0.0 || volume > posVolume) {
                    Toast.makeText(requireContext(), "Invalid volume: must be between 0 and $posVolume", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!GlobalState.connected) {
                    Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                    return
                }
                // Volume is sent to the server in units of 1/10000 lot, rounded: 0.57 lots is 5700
                WebSocketManager.getInstance().closePosition(pos.ticket, pos.symbol ?: "", pos.ticket, (volume * 10000L).roundToLong())
                showMessageLayout()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), getString(R.string.error_occurred, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
                Log.e(TAG, "Error closing position: ${e.message}")
            }
        }
    }

    private fun placeOrder(orderType: Int) {
        // Empty or unparsable SL and TP fields are sent as 0.0.
        val volume   = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val stopLoss   = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val takeProfit = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

        // This check runs before the connection check and outside the try. Without a quote both
        // bounds fall back to 0.01, so only a volume of exactly 0.01 passes.
        if (volume < (quote?.min_vol?: 0.01) || volume > (quote?.max_vol?: 0.01)) {
            Toast.makeText(requireContext(), "Volume must be between ${quote?.min_vol?: 0.01} and ${quote?.max_vol?: 0.01}", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            if (!GlobalState.connected) {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                return
            }
            // A null quote or symbol throws here. The catch turns that into the failed-order
            // toast, and showMessageLayout is skipped.
            WebSocketManager.getInstance().createNewOrder(quote!!.symbol!!, orderType, volume, 0.0, 0.0, stopLoss, takeProfit)
            showMessageLayout()
        } catch (e: Exception) {
            Log.e(TAG, "Error placing order: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.failed_to_place_order), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the main and hedge tickets together with the hedge position's symbol. An empty string
     * stands in when that symbol is null.
     */
    private fun closePositionByHedge(mainPosition: Position, hedgePosition: Position) {
        try {
            if (!GlobalState.connected) {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                return
            }
            WebSocketManager.getInstance().closePositionByHedge(mainPosition.ticket, hedgePosition.ticket, hedgePosition.symbol ?: "")
            showMessageLayout()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.error_occurred, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
            Log.e(TAG, "Error closing position by hedge: ${e.message}")
        }
    }

    // ── Protocol callbacks ────────────────────────────────────────────────────

    override fun onTradeResult(status: Int, message: String, orderId: Long, success: Boolean) {
        // The early return needs both a status below 10000 and an empty message. Status 0 with no
        // text is ignored, while status 0 with text is still shown.
        if (status < 10000 && message.isEmpty()) return
        // The view updates are posted so they run on the UI thread. Showing the done button while
        // hiding back limits the user to the navigation done performs.
        messageTextView.post {
            messageTextView.text = TradeMessageFormatter.colorize(requireContext(), message)
            doneButton.visibility = View.VISIBLE
            backButton.visibility = View.INVISIBLE
        }
        // After 500 ms the screen leaves whether or not done was pressed. isAdded guards against
        // navigating from a fragment that has since been removed.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isAdded) {
                findNavController().navigate(R.id.home_graph)
                findNavController().navigate(R.id.tradeFragment)
            }
        }, 500)
    }

    // ── Live‑price observation ────────────────────────────────────────────────

    private fun observeLivePrices() {
        // The coroutine belongs to the view lifecycle, so it ends when the view is destroyed.
        // repeatOnLifecycle starts collection at STARTED, cancels it below that state, and
        // restarts it on the next start.
        viewLifecycleOwner.lifecycleScope.launch {
            this@ClosePositionFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.collectLivePrices(this@ClosePositionFragment)
            }
        }
    }

    // ── Message layout helper ─────────────────────────────────────────────────

    private fun showMessageLayout() {
        // The done button becomes visible only in onTradeResult, together with the result text.
        // The waiting text is therefore written only while no result has been shown, and an
        // earlier result is never overwritten.
        if (doneButton.visibility == View.INVISIBLE) {
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }
        // The container is hidden at once. The message is made visible in a posted block that
        // starts it offset by the container's height and slides it up to 0 over 100 ms with
        // deceleration.
        messageTextView.post {
            messageTextView.visibility = View.VISIBLE
            messageTextView.translationY = tradeContainer.height.toFloat()
            messageTextView.animate().translationY(0f).setDuration(100).setInterpolator(DecelerateInterpolator()).start()
        }
        tradeContainer.visibility = View.GONE
    }
}
