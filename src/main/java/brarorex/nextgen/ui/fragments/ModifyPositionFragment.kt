/*
 * Shows a screen for changing the stop loss and take profit of one open position. newInstance puts
 * the position into the arguments, and onCreate reads it back. onViewCreated then caches the
 * quote, leaves the screen if there is no position, binds the views, wires the listeners and
 * starts a price loop that refreshes the quote and the equity on every timer tick. The plus and
 * minus buttons step the SL and TP fields by one price unit, and a text watcher rebuilds the
 * button label after each edit. The modify button sends the request through WebSocketManager and
 * replaces the form with a message, and onTradeResult shows the reply and navigates away.
 */
package brarorex.nextgen.ui.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import kotlin.math.pow

import kotlinx.coroutines.launch

import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState

/**
 * Implementing ProtocolListener lets trade replies reach onTradeResult, but only between onResume
 * and onPause, while this fragment is the registered listener.
 */
class ModifyPositionFragment : Fragment(), ProtocolListener {

    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var volumeText: TextView
    private lateinit var orderTypeText: TextView

    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button

    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button

    private lateinit var modifyButton: Button
    private lateinit var bidPriceText: TextView
    private lateinit var askPriceText: TextView
    private lateinit var messageTextView: TextView
    private lateinit var tradeContainer: ScrollView

    /**
     * Set only from the arguments in onCreate. When it is null, onViewCreated returns before
     * initializeViews, so the lateinit views stay unset and nothing that touches them may run.
     */
    private var position: Position? = null
    /**
     * Latest quote for the position's symbol, replaced by observeLivePrices whenever a lookup
     * succeeds. When it is null, the step methods fall back to 5 digits.
     */
    private var quote: Quote? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_modify_position, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cache the quote of the position's symbol
        position?.let { quote = GlobalState.getQuoteForSymbol(it.symbol!!) }

        // This check comes after the quote lookup. Returning here skips all view setup, which is
        // why onResume also tests position before registering.
        val pos = position
        if (pos == null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.position_data_not_available),
                Toast.LENGTH_SHORT
            ).show()
            requireActivity().onBackPressed()
            return
        }

        initializeViews(view)
        setupListeners()
        updateEquityDisplay()
        updatePriceDisplay()
        observeLivePrices()

        // On ACTION_DOWN, the keyboard is hidden and both fields lose focus. Returning false
        // leaves the event unconsumed, so the ScrollView still scrolls.
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // A throwaway View stands in when nothing has focus, so the window token lookup
                // has a receiver.
                val focusedView = requireActivity().currentFocus ?: View(requireContext())
                imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                slInput.clearFocus()
                tpInput.clearFocus()
            }
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Only set protocol listener if we have position data
        if (position != null && view != null) {
            // Registration needs a created view, because onTradeResult writes to messageTextView
            // and the buttons.
            WebSocketManager.getInstance().setProtocolListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the listener on pause stops replies from being delivered to this fragment while
        // it is off screen.
        WebSocketManager.getInstance().setProtocolListener(null)
    }

    private fun initializeArguments() {
        arguments?.let { args ->
            position = args.getParcelable(ARG_POSITION)
        }
    }

    private fun initializeViews(view: View) {
        // Header
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        volumeText = view.findViewById(R.id.tv_volume)
        orderTypeText = view.findViewById(R.id.tv_order_type)

        // SL inputs
        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)

        // TP inputs
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)

        modifyButton = view.findViewById(R.id.btn_close)
        bidPriceText = view.findViewById(R.id.tv_bid_price)
        askPriceText = view.findViewById(R.id.tv_ask_price)
        messageTextView = view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)

        val rootLayout = view.findViewById<LinearLayout>(R.id.root_layout)
        rootLayout.setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Null check for position
        position?.let { pos ->
            // Set position data
            titleText.text = getString(R.string.modify_position_label,
                pos.ticket.toString(),
                pos.symbol
            )
            // Volume is always shown with two decimals, e.g. 0.1 becomes "0.10".
            volumeText.text = String.format("%.2f", pos.volume)
            orderTypeText.text = "Market Order"

            // Set initial SL/TP values, to the position's digits
            slInput.setText(if (pos.sl == 0.0) "0" else String.format("%.${pos.digits}f", pos.sl))
            // A value of exactly 0.0 means no level is set. It shows as "0", which the step
            // methods treat as empty. Otherwise the value is padded to the position's digits, e.g.
            // sl 1.2345 with digits 5 becomes "1.23450".
            tpInput.setText(if (pos.tp == 0.0) "0" else String.format("%.${pos.digits}f", pos.tp))

            // Set button text
            modifyButton.text = getString(R.string.modify_position_button, pos.ticket.toString())
        }

        // Initial state: form visible, done hidden, message gone. showMessageLayout and
        // onTradeResult later flip these.
        tradeContainer.visibility = View.VISIBLE
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Navigates to the home graph and then to the trade fragment, the same pair that
        // onTradeResult uses after a reply.
        doneButton.setOnClickListener {
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }

        // SL adjustment buttons
        slPlusBtn.setOnClickListener { adjustSL(1) }
        slMinusBtn.setOnClickListener { adjustSL(-1) }
        // Each edit, including the setText calls from adjustSL and adjustTP, runs
        // updateModifyButtonState.
        slInput.addTextChangedListener(createFieldWatcher())

        // TP adjustment buttons
        tpPlusBtn.setOnClickListener { adjustTP(1) }
        tpMinusBtn.setOnClickListener { adjustTP(-1) }
        tpInput.addTextChangedListener(createFieldWatcher())

        // Modify button
        modifyButton.setOnClickListener { performModifyPosition() }
    }

    private fun createFieldWatcher(): android.text.TextWatcher {
        return object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                updateModifyButtonState()
            }
        }
    }

    private fun adjustSL(direction: Int) {
        try {
            // Commas become dots, so "1,2345" parses. Empty or unparsable text counts as 0.0.
            val currentValue = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            // A zero or empty field is treated as unset. The first press seeds it with the current
            // bid, whatever the direction.
            if(currentValue == 0.0){
                slInput.setText(String.format("%." + quote?.digits + "f",quote?.bid))
                return
            }

            // One step is one unit in the last quoted digit. For example, digits 5 gives 0.00001
            // and digits 2 gives 0.01. Without a quote the step and the formatting assume 5 digits.
            val stepSize = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val adjustment = stepSize * direction

            // The result is clamped at zero. With digits 5, pressing minus at 0.00001 gives
            // "0.00000", and the next press re-seeds the field from the bid.
            val newValue = (currentValue + adjustment).coerceAtLeast(0.0)
            slInput.setText(String.format("%." + (quote?.digits ?: 5) + "f", newValue))

        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting SL: ${e.message}")
        }
    }

    private fun adjustTP(direction: Int) {
        try {
            val currentValue = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            // An empty TP field is seeded from the ask price instead of the bid.
            if(currentValue == 0.0){
                tpInput.setText(String.format("%." + quote?.digits + "f",quote?.ask))
                return
            }

            // Same step as adjustSL. With digits 3, pressing plus at 150.123 gives 150.124.
            val stepSize = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)
            val adjustment = stepSize * direction

            val newValue = (currentValue + adjustment).coerceAtLeast(0.0)
            tpInput.setText(String.format("%." + (quote?.digits ?: 5) + "f", newValue))

        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting TP: ${e.message}")
        }
    }

    /**
     * The label echoes the parsed values rather than the raw text. For example, SL "1,1" and an
     * empty TP give "(SL: 1.1, TP: 0.0)".
     */
    private fun updateModifyButtonState() {
        val pos = position ?: return
        try {
            val slValue = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val tpValue = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

            // Show SL/TP in the button text when either is set (above 0)
            val hasChanges = slValue > 0.0 || tpValue > 0.0

            val buttonText = if (hasChanges) {
                "Modify position #${pos.ticket} (SL: $slValue, TP: $tpValue)"
            } else {
                "Modify position #${pos.ticket}"
            }

            modifyButton.text = buttonText

        } catch (e: Exception) {
            Log.e(TAG, "Error updating modify button state: ${e.message}")
        }
    }

    /**
     * Called once from onViewCreated and then on every tick from observeLivePrices. It does
     * nothing while the quote is null.
     */
    fun updatePriceDisplay() {
        quote?.let { quote ->
            val bidFormatted = String.format("%." + quote.digits + "f", quote.bid)
            bidPriceText.text = "Bid: $bidFormatted"

            val askFormatted = String.format("%." + quote.digits + "f", quote.ask)
            askPriceText.text = "Ask: $askFormatted"
        }
    }

    fun updateEquityDisplay() {
        try {
            val account = GlobalState.currentAccount ?: return
            val openPositions = GlobalState.openPositions.values

            val totalProfit = openPositions.sumOf { it.currentProfit }
            val totalSwap = openPositions.sumOf { it.swap }

            // Sums profit and swap over all open positions, not only this one. For example,
            // balance 1000, credit 0, profit 25 and swap -5 give 1020. When the sum equals the
            // balance, as with no positions and no credit, the account's reported equity is shown
            // instead.
            var equity = account.balance + account.credit + totalProfit + totalSwap
            if (equity == account.balance) {
                equity = account.equity
            }

            equityText.text = String.format("Equity: %.2f", equity)

        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }

    /**
     * Parses both fields the same way as the step methods, rejects negative values and requires a
     * symbol. The request is sent only while GlobalState reports a connection.
     */
    private fun performModifyPosition() {
        val pos = position ?: return

        try {
            val slValue = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val tpValue = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

            // Validate SL and TP values
            if (slValue < 0.0 || tpValue < 0.0) {
                Toast.makeText(requireContext(), "SL and TP values cannot be negative", Toast.LENGTH_SHORT).show()
                return
            }

            val symbol = pos.symbol ?: return

            if (!GlobalState.connected) {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
            } else {
                // Position type "buy" maps to action 0, and any other type maps to 1.
                WebSocketManager.getInstance().modifyPosition(
                    pos.ticket,           // Position ticket
                    action = if (pos.type == "buy") 0 else 1, // Action (buy/sell side)
                    sl = slValue,         // Stop Loss
                    tp = tpValue,         // Take Profit
                    vol = pos.volume,     // Volume from position
                    symbol = symbol       // Symbol from position
                )
                // The form is swapped for the waiting message only after the request has been
                // handed off.
                showMessageLayout()
            }

        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.error_occurred, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
            Log.e(TAG, "Error modifying position: ${e.message}")
        }
    }

    override fun onTradeResult(status: Int, message: String, orderId: Long, success: Boolean) {
        // A reply is shown only when the status is at least 10000 or the message is non-empty.
        // Anything else is ignored.
        if (status >= 10000 || message.isNotEmpty()) {
            // post queues the update on the view's UI thread, so it does not depend on the thread
            // that delivers the callback.
            messageTextView.post {
                messageTextView.text = brarorex.nextgen.util.TradeMessageFormatter.colorize(requireContext(), message)
                doneButton.visibility = View.VISIBLE
                backButton.visibility = View.INVISIBLE
            }
            // After 500 ms, the app navigates home and then to the trade fragment. The isAdded
            // check skips this if the fragment has already been detached.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    findNavController().navigate(R.id.home_graph)
                    findNavController().navigate(R.id.tradeFragment)
                }
            }, 500)
        }
    }

    private fun observeLivePrices() {
        // The view lifecycle scope cancels the loop when the view is destroyed. repeatOnLifecycle
        // collects only while the view is STARTED and restarts collection when the view returns.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.uiTimerTicks.collect {
                    if (isAdded && view != null) {
                        position?.symbol?.let { symbol ->
                            val currentQuote = GlobalState.getQuoteForSymbol(symbol)
                            // A failed lookup keeps the last known quote on screen.
                            if (currentQuote != null) {
                                quote = currentQuote
                                updatePriceDisplay()
                            }
                        }
                        updateEquityDisplay()
                    }
                }
            }
        }
    }

    private fun showMessageLayout() {
        // If the done button is already visible, onTradeResult has written the reply, so the
        // waiting text must not overwrite it.
        if (doneButton.visibility == View.INVISIBLE) {
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }

        // The message starts offset by the form's height and slides up to zero over 100 ms, while
        // the form itself is hidden right away.
        messageTextView.post {
            messageTextView.visibility = View.VISIBLE
            messageTextView.translationY = tradeContainer.height.toFloat()
            messageTextView.animate()
                .translationY(0f)
                .setDuration(100)
                .setInterpolator(android.view.animation.DecelerateInterpolator())
                .start()
        }
        tradeContainer.visibility = View.GONE
    }

    companion object {
        private const val ARG_POSITION = "position"
        private const val TAG = "ModifyPositionFragment"

        /**
         * The position is stored under ARG_POSITION, the key that initializeArguments reads back
         * in onCreate.
         */
        fun newInstance(position: Position): ModifyPositionFragment {
            val fragment = ModifyPositionFragment()
            val args = Bundle()
            args.putParcelable(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
