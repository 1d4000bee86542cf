/*
 * Shows a screen for editing an existing order. It reads the Order from the fragment arguments,
 * fills the volume, price, stop-price, SL and TP fields, and lets the +/- buttons move them by one
 * price step or by 0.01 volume. While the view is at least STARTED, bid/ask and an equity figure
 * are refreshed from GlobalState on each UI timer tick. Pressing modify parses the fields, works
 * out an expiration pair from the radio buttons, passes everything to
 * WebSocketManager.modifyOrder, and slides a waiting message over the form. The fragment is
 * registered as ProtocolListener only from onResume to onPause; in that window onTradeResult shows
 * the reply and returns to the trade screen.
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
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import java.util.Calendar

import kotlin.math.pow

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.TradeMessageFormatter

/**
 * Receives trade results as the ProtocolListener. order must be set from the arguments before the
 * view is built, and quote is replaced on every timer tick that finds a quote for the order's
 * symbol.
 */
class ModifyOrderFragment : Fragment(), ProtocolListener {

    // --- Model data ---
    var order: Order? = null
    /**
     * Latest quote for the order's symbol. Its digits set the decimal places and step size of the
     * price fields; when it is null, the step math falls back to 5 digits.
     */
    var quote: Quote? = null

    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var volumeInput: EditText
    private lateinit var volumePlusBtn: Button
    private lateinit var volumeMinusBtn: Button
    private lateinit var orderTypeText: TextView
    private lateinit var priceInput: EditText
    private lateinit var pricePlusBtn: Button
    private lateinit var priceMinusBtn: Button
    private lateinit var priceStopInput: EditText
    private lateinit var priceStopPlusBtn: Button
    private lateinit var priceStopMinusBtn: Button
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var modifyButton: Button
    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton

    private lateinit var priceLayout: LinearLayout
    private lateinit var priceStopLayout: LinearLayout
    private lateinit var tradeContainer: ScrollView
    private lateinit var bidPriceText: TextView
    private lateinit var askPriceText: TextView
    private lateinit var messageTextView: TextView
    private lateinit var expirationContainer: LinearLayout
    private lateinit var rbGtc: RadioButton
    private lateinit var rbToday: RadioButton
    private lateinit var rbSpecified: RadioButton
    private lateinit var datePicker: DatePicker

    companion object {
        private const val ARG_ORDER = "order"
        private const val TAG = "ModifyOrderFragment"

        /**
         * Stores the order as a Parcelable under ARG_ORDER, and initializeArguments reads it back
         * in onCreate. Because it travels in arguments, the order is still there when the fragment
         * is recreated.
         */
        fun newInstance(order: Order): ModifyOrderFragment {
            val fragment = ModifyOrderFragment()
            val args = Bundle()
            args.putParcelable(ARG_ORDER, order)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onViewCreated, so order is already set when the views are filled.
        initializeArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_modify_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The quote is looked up before the null check; with a null order or symbol it stays null.
        quote = order?.symbol?.let { GlobalState.getQuoteForSymbol(it) }

        // With no order, the screen closes before any lateinit view is bound. onResume checks
        // order for the same reason before registering as listener.
        if (order == null) {
            Toast.makeText(requireContext(), getString(R.string.order_data_not_available), Toast.LENGTH_SHORT).show()
            requireActivity().onBackPressed()
            return
        }

        // Views must be bound before listeners are attached and before the displays update, since
        // all of them read the lateinit fields.
        initializeViews(view)
        setupListeners()
        updateEquityDisplay()
        updatePriceDisplay()
        
        // Observe live prices
        observeLivePrices()
        
        // Handle clicks on trade container to hide keyboard and clear focus
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // On each touch-down the keyboard is hidden using the focused view's window token,
                // or a new detached View's token when nothing has focus.
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val currentFocusedView = requireActivity().currentFocus
                imm.hideSoftInputFromWindow(
                    (currentFocusedView ?: View(requireContext())).windowToken, 
                    0
                )
                priceInput.clearFocus()
                slInput.clearFocus()
                tpInput.clearFocus()
            }
            // Returning false leaves the event unconsumed, so scrolling and child clicks still
            // work.
            false
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Registers only when an order exists and a view was built, which matches the early return
        // in onViewCreated.
        if (order != null && view != null) {
            WebSocketManager.getInstance().setProtocolListener(this)
        }
    }
    
    override fun onPause() {
        // Clearing the listener here means results are not routed to this fragment through this
        // registration while it is paused.
        super.onPause()
        // Unregister protocol listener when leaving the fragment
        WebSocketManager.getInstance().setProtocolListener(null)
    }

    private fun initializeArguments() {
        arguments?.let {
            // getParcelable returns null when the key is missing, which leaves order null for the
            // check in onViewCreated.
            order = it.getParcelable(ARG_ORDER)
        }
    }

    private fun initializeViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        volumeInput = view.findViewById(R.id.et_volume)
        volumePlusBtn = view.findViewById(R.id.btn_volume_plus)
        volumeMinusBtn = view.findViewById(R.id.btn_volume_minus)
        orderTypeText = view.findViewById(R.id.tv_order_type)
        priceInput = view.findViewById(R.id.et_price)
        pricePlusBtn = view.findViewById(R.id.btn_price_plus)
        priceMinusBtn = view.findViewById(R.id.btn_price_minus)
        priceStopInput = view.findViewById(R.id.et_price_stop)
        priceStopPlusBtn = view.findViewById(R.id.btn_price_stop_plus)
        priceStopMinusBtn = view.findViewById(R.id.btn_price_stop_minus)
        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)
        modifyButton = view.findViewById(R.id.btn_modify)
        bidPriceText = view.findViewById(R.id.tv_bid_price)
        askPriceText = view.findViewById(R.id.tv_ask_price)
        messageTextView = view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)
        priceLayout = view.findViewById(R.id.ll_price)
        priceStopLayout = view.findViewById(R.id.ll_price_stop)
        expirationContainer = view.findViewById(R.id.expiration_container)
        rbGtc = view.findViewById(R.id.rb_gtc)
        rbToday = view.findViewById(R.id.rb_today)
        rbSpecified = view.findViewById(R.id.rb_specified)
        datePicker = view.findViewById(R.id.date_picker)

        // Set up root layout click listener to hide keyboard
        val rootLayout = view.findViewById<LinearLayout>(R.id.root_layout)
        // A tap on the bare root layout hides the keyboard using the fragment view's window token.
        rootLayout.setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Initialize fields with order data
        order?.let { ord ->
            titleText.text = getString(R.string.modify_order_label, ord.ticket.toString(), ord.symbol)
            // Volume always shows two decimals, matching the 0.01 step of adjustVolume.
            volumeInput.setText(String.format("%.2f", ord.volume))
            orderTypeText.text = getOrderTypeName(ord.type)
            // Price, SL and TP are shown with Double.toString. Their digits can differ from the
            // quote's digits until a +/- press reformats them.
            priceInput.setText(ord.price.toString())
            slInput.setText(ord.sl.toString())
            tpInput.setText(ord.tp.toString())
            modifyButton.text = getString(R.string.modify_order_button, ord.ticket.toString())
            
            // Show/hide price fields based on order type
            // For market orders (type 0, 1), hide price field
            if (ord.type > 1) {
                // Types 2 to 7 are the pending kinds named in getOrderTypeName. For 0 and 1 the
                // price field is hidden, and performModifyOrder keeps ord.price instead.
                priceLayout.visibility = View.VISIBLE
            } else {
                priceLayout.visibility = View.GONE
            }
            
            // Set price stop visibility based on order type (only for stop limit orders: 6 and 7)
            if (ord.type == 6 || ord.type == 7) {
                priceStopLayout.visibility = View.VISIBLE
                // The stop price is filled from sPrice only for types 6 and 7.
                priceStopInput.setText(ord.sPrice.toString())
            } else {
                priceStopLayout.visibility = View.GONE
            }
            
            // Show expiration container for pending orders (type > 1)
            if (ord.type > 1) {
                // This visibility also acts as the switch performModifyOrder checks to decide
                // whether expiration values are sent.
                expirationContainer.visibility = View.VISIBLE
            } else {
                expirationContainer.visibility = View.GONE
            }
        }
        
        // Initial state: show trade container, hide done button, hide message
        tradeContainer.visibility = View.VISIBLE
        // INVISIBLE keeps the button's space in the layout. showMessageLayout reads this state to
        // tell whether a result has already arrived.
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }

    /**
     * Maps the numeric type to a display label; any value outside 0 to 7 shows "Unknown Order".
     */
    private fun getOrderTypeName(type: Int): String {
        return when (type) {
            0 -> "Buy"
            1 -> "Sell"
            2 -> "Buy Limit"
            3 -> "Sell Limit"
            4 -> "Buy Stop"
            5 -> "Sell Stop"
            6 -> "Buy Stop Limit"
            7 -> "Sell Stop Limit"
            else -> "Unknown Order"
        }
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
        
        // Goes to home_graph and then to tradeFragment, the same two-step navigation onTradeResult
        // does after its delay.
        doneButton.setOnClickListener {
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }

        // Price adjustments
        pricePlusBtn.setOnClickListener {
            adjustPrice(1)
        }
        priceMinusBtn.setOnClickListener {
            adjustPrice(-1)
        }
        // Every field watcher only refreshes the modify button label.
        priceInput.addTextChangedListener(createFieldWatcher())

        // Price Stop adjustments
        priceStopPlusBtn.setOnClickListener {
            adjustPriceStop(1)
        }
        priceStopMinusBtn.setOnClickListener {
            adjustPriceStop(-1)
        }
        priceStopInput.addTextChangedListener(createFieldWatcher())

        // Volume adjustments
        volumePlusBtn.setOnClickListener {
            adjustVolume(1)
        }
        volumeMinusBtn.setOnClickListener {
            adjustVolume(-1)
        }
        volumeInput.addTextChangedListener(createFieldWatcher())

        // SL adjustments
        slPlusBtn.setOnClickListener {
            adjustSL(1)
        }
        slMinusBtn.setOnClickListener {
            adjustSL(-1)
        }
        slInput.addTextChangedListener(createFieldWatcher())

        // TP adjustments
        tpPlusBtn.setOnClickListener {
            adjustTP(1)
        }
        tpMinusBtn.setOnClickListener {
            adjustTP(-1)
        }
        tpInput.addTextChangedListener(createFieldWatcher())

        // Expiration radio buttons
        rbGtc.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) datePicker.visibility = View.GONE
        }
        rbToday.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) datePicker.visibility = View.GONE
        }
        // Only the specified-date choice shows the picker; its date is read only when modify is
        // pressed.
        rbSpecified.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) datePicker.visibility = View.VISIBLE
        }

        // Modify button
        modifyButton.setOnClickListener {
            performModifyOrder()
        }
    }

    /**
     * Returns a new watcher for each field; only afterTextChanged acts.
     */
    private fun createFieldWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateModifyButtonState()
            }
        }
    }

    /**
     * Moves the pending price by one step. An empty, unparsable or zero field is seeded instead
     * from the quote: bid for the sell types 1, 3, 5 and 7, ask for all others.
     */
    private fun adjustPrice(direction: Int) {
        try {
            val currentPrice = priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val quote = quote
            if (currentPrice == 0.0) {
                val fallback = when (order?.type) {
                    1, 3, 5, 7 -> quote?.bid
                    else -> quote?.ask
                }
                priceInput.setText(String.format("%." + quote?.digits + "f", fallback))
            } else {
                val digits = quote?.digits ?: 5
                // The step is one unit in the last quoted digit. With 5 digits it is 1/10^5 =
                // 0.00001, so one plus press turns 1.23450 into 1.23451.
                val priceStep = 1.0 / 10.0.pow(digits.toDouble())
                // The price is floored at zero. At 0.00001 a minus press gives 0.0, and the next
                // press seeds again from the quote.
                val newPrice = (currentPrice + direction * priceStep).coerceAtLeast(0.0)
                priceInput.setText(String.format("%." + digits + "f", newPrice))
            }
        } catch (e: Exception) {
            // Any failure is logged and leaves the field unchanged.
            Log.e(TAG, "Error adjusting price: ${e.message}")
        }
    }

    /**
     * Uses the same step logic as adjustPrice, but an empty or zero SL is always seeded from the
     * bid, whatever the order side.
     */
    private fun adjustSL(direction: Int) {
        try {
            val currentSL = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val quote = quote
            if (currentSL == 0.0) {
                slInput.setText(String.format("%." + quote?.digits + "f", quote?.bid))
            } else {
                val digits = quote?.digits ?: 5
                val priceStep = 1.0 / 10.0.pow(digits.toDouble())
                val newSL = (currentSL + direction * priceStep).coerceAtLeast(0.0)
                slInput.setText(String.format("%." + digits + "f", newSL))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting SL: ${e.message}")
        }
    }

    /**
     * Uses the same step logic as adjustPrice, but an empty or zero TP is always seeded from the
     * ask, whatever the order side.
     */
    private fun adjustTP(direction: Int) {
        try {
            val currentTP = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val quote = quote
            if (currentTP == 0.0) {
                tpInput.setText(String.format("%." + quote?.digits + "f", quote?.ask))
            } else {
                val digits = quote?.digits ?: 5
                val priceStep = 1.0 / 10.0.pow(digits.toDouble())
                val newTP = (currentTP + direction * priceStep).coerceAtLeast(0.0)
                tpInput.setText(String.format("%." + digits + "f", newTP))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting TP: ${e.message}")
        }
    }

    private fun adjustPriceStop(direction: Int) {
        try {
            val currentPriceStop = priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            val quote = quote
            if (currentPriceStop == 0.0) {
                val fallback = when (order?.type) {
                    // Only type 7 seeds the stop price from the bid; every other type, including
                    // 6, uses the ask.
                    7 -> quote?.bid
                    else -> quote?.ask
                }
                priceStopInput.setText(String.format("%." + quote?.digits + "f", fallback))
            } else {
                val digits = quote?.digits ?: 5
                val priceStep = 1.0 / 10.0.pow(digits.toDouble())
                val newPriceStop = (currentPriceStop + direction * priceStep).coerceAtLeast(0.0)
                priceStopInput.setText(String.format("%." + digits + "f", newPriceStop))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting Price Stop: ${e.message}")
        }
    }

    private fun adjustVolume(direction: Int) {
        try {
            val currentVolume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
            if (currentVolume == 0.0) {
                // An empty, unparsable or zero volume starts at 0.01 instead of being stepped.
                volumeInput.setText(String.format("%.2f", 0.01))
            } else {
                val volumeStep = 0.01
                // Floored at 0.01, so 0.01 minus 0.01 stays 0.01 and the buttons cannot bring
                // volume to zero.
                val newVolume = (currentVolume + direction * volumeStep).coerceAtLeast(0.01)
                volumeInput.setText(String.format("%.2f", newVolume))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting Volume: ${e.message}")
        }
    }

    /**
     * Rebuilds only the button label from the current fields; it never enables or disables the
     * button. For market types the price is the stored order price, not the hidden field.
     */
    private fun updateModifyButtonState() {
        order?.let { ord ->
            try {
                val enteredPrice = if (ord.type > 1) {
                    priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                } else {
                    ord.price
                }
                val enteredSL = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                val enteredTP = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

                // With SL 1.1 and TP empty, the label reads "Modify order #123 (SL: 1.1, TP:
                // 0.0)". When both are zero or empty, the plain label is used.
                modifyButton.text = if (enteredSL > 0.0 || enteredTP > 0.0) {
                    "Modify order #${ord.ticket} (SL: $enteredSL, TP: $enteredTP${if (ord.type > 1) ", Price: $enteredPrice" else ""})"
                } else {
                    "Modify order #${ord.ticket}"
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error updating modify button state: ${e.message}")
            }
        }
    }

    /**
     * Internal so the tick observer can call it. It formats with the quote's digits and does
     * nothing while quote is null.
     */
    internal fun updatePriceDisplay() {
        quote?.let { q ->
            bidPriceText.text = "Bid: ${String.format("%." + q.digits + "f", q.bid)}"
            askPriceText.text = "Ask: ${String.format("%." + q.digits + "f", q.ask)}"
        }
    }

    internal fun updateEquityDisplay() {
        try {
            // Returns without touching the text when no account is loaded.
            val account = GlobalState.currentAccount ?: return
            val positions = GlobalState.openPositions.values
            val pnl = positions.sumOf { it.currentProfit }
            val swap = positions.sumOf { it.swap }
            // Equity is rebuilt as balance + credit + summed profit + summed swap. For example,
            // balance 1000, credit 0, profit 25 and swap -2 show "Equity: 1023.00".
            var calculatedEquity = account.balance + account.credit + pnl + swap
            // When that sum equals the balance exactly, for example with no positions and no
            // credit, the account's own equity field is shown instead.
            if (calculatedEquity == account.balance) {
                calculatedEquity = account.equity
            }
            equityText.text = String.format("Equity: %.2f", calculatedEquity)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }

    /**
     * Parses every field and sends one modify request. Unparsable values become 0.0, except
     * volume, which falls back to the order's volume; the only check is for negative SL or TP.
     */
    private fun performModifyOrder() {
        order?.let { ord ->
            try {
                val price = if (ord.type > 1) {
                    priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                } else {
                    ord.price
                }
                val priceStop = if (ord.type == 6 || ord.type == 7) {
                    priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                // An unparsable volume keeps the order's current volume rather than sending zero.
                val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: ord.volume
                val sl = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                val tp = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0

                if (sl < 0 || tp < 0) {
                    Toast.makeText(requireContext(), "SL and TP values cannot be negative", Toast.LENGTH_SHORT).show()
                    return
                }

                // A missing symbol ends here with no toast.
                val symbol = ord.symbol ?: return
                // When not connected nothing is sent and the form stays visible.
                if (GlobalState.connected) {
                    // Compute expiration values from UI
                    val (terminate, expirationTime) = if (expirationContainer.visibility == View.VISIBLE) {
                        // Expiration is read only while the container is visible, that is for
                        // pending types. GTC, and no radio checked, send null for both values.
                        when {
                            rbGtc.isChecked -> Pair(null, null) // Good Till Cancel
                            // Same-day expiry is terminate 1 with expiration 0; a picked date sends terminate 1
                            // with the minute offset computed below.
                            rbToday.isChecked -> Pair(1, 0) // Today: terminate = 1, expiration = 0
                            rbSpecified.isChecked -> {
                                // DatePicker's month is zero-based, like Calendar.MONTH, so it is
                                // passed through unchanged.
                                val year = datePicker.year
                                val month = datePicker.month
                                val day = datePicker.dayOfMonth
                                val now = Calendar.getInstance()
                                val selected = Calendar.getInstance().apply {
                                    set(Calendar.YEAR, year)
                                    set(Calendar.MONTH, month)
                                    set(Calendar.DAY_OF_MONTH, day)
                                    set(Calendar.HOUR_OF_DAY, 0)
                                    set(Calendar.MINUTE, 0)
                                    set(Calendar.SECOND, 0)
                                    set(Calendar.MILLISECOND, 0)
                                    // Adding a day after zeroing the time rolls month and year
                                    // over as needed; 31 December becomes 1 January of the next
                                    // year.
                                    add(Calendar.DAY_OF_MONTH, 1)
                                }
                                // Minutes from now until local midnight at the end of the chosen
                                // date, truncated toward zero. At 22:30, picking today gives 90
                                // (1.5 h); picking tomorrow gives 1530.
                                val diffMinutes = ((selected.timeInMillis - now.timeInMillis) / 60000).toInt()
                                // A date before today gives a negative minute count, which is
                                // passed on unchanged.
                                Pair(1, diffMinutes) // Specified: terminate = 1, expiration = diffMinutes
                            }
                            else -> Pair(null, null)
                        }
                    } else {
                        Pair(null, null) // No expiration for market orders
                    }
                    
                    // The request goes out before the message layout is shown; the reply arrives
                    // later through onTradeResult.
                    WebSocketManager.getInstance().modifyOrder(
                        ord.ticket, type = ord.type, price = price, sl = sl, tp = tp,
                        priceStop = priceStop, volume = volume, symbol = symbol, terminate = terminate, expirationTime = expirationTime
                    )
                    
                    // Switch to message layout
                    showMessageLayout()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception during parsing or sending shows its message in a toast and is
                // logged; the form stays in place.
                Toast.makeText(requireContext(), getString(R.string.error_occurred, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
                Log.e(TAG, "Error modifying order: ${e.message}")
            }
        }
    }

    /**
     * Acts only when status is at least 10000 or the message is non-empty; otherwise the screen
     * keeps the waiting text.
     */
    override fun onTradeResult(status: Int, message: String, orderId: Long, success: Boolean) {
        if (status >= 10000 || message.isNotEmpty()) {
            // The UI changes are posted to messageTextView's queue so they run on the main thread.
            messageTextView.post {
                val context = requireContext()
                messageTextView.text = TradeMessageFormatter.colorize(context, message)
                // Once done is visible, showMessageLayout no longer overwrites this text if it
                // runs afterwards.
                doneButton.visibility = View.VISIBLE
                backButton.visibility = View.INVISIBLE
            }
            // After 500 ms the screen moves to the trade screen. isAdded skips the navigation if
            // the fragment has already been removed, for example after pressing done first.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    findNavController().navigate(R.id.home_graph)
                    findNavController().navigate(R.id.tradeFragment)
                }
            }, 500)
        }
    }

    private fun observeLivePrices() {
        // Refresh quote and equity from GlobalState on each global UI timer tick
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle stops collecting below STARTED and restarts on return. The launch
            // is tied to the view lifecycle, so it ends with the view.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.uiTimerTicks.collect {
                    if (!isAdded || view == null) return@collect
                    val sym = order?.symbol
                    if (sym != null) {
                        // When no quote is found, the previous one is kept, so bid/ask do not
                        // blank out.
                        GlobalState.getQuoteForSymbol(sym)?.let { latest ->
                            quote = latest
                            updatePriceDisplay()
                        }
                    }
                    // Equity is refreshed on every tick, even when the order has no symbol.
                    updateEquityDisplay()
                }
            }
        }
    }
    
    private fun showMessageLayout() {
        // Update message text
        if (doneButton.visibility == View.INVISIBLE) {
            // The waiting text is set only if no result has arrived yet, that is while done is
            // still invisible.
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }
        
        // Slide messageTextView up from the bottom and hide tradeContainer
        messageTextView.post {
            // The slide starts one container height below and moves to 0 over 100 ms. The height
            // used is whatever tradeContainer reports when the posted block runs.
            messageTextView.visibility = View.VISIBLE
            messageTextView.translationY = tradeContainer.height.toFloat()
            messageTextView.animate()
                .translationY(0f)
                .setDuration(100)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        // The form is hidden at once, while the message's visibility and slide wait for the posted
        // block.
        tradeContainer.visibility = View.GONE
    }
}
