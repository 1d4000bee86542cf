/*
 * Builds and sends one trading order for a single symbol, reading the symbol and a one-click flag
 * from the arguments and the live quote from GlobalState. The spinner choice switches the form
 * between market mode (Buy/Sell buttons) and pending mode (limit price, stop price, expiry, one
 * New Order button). placeOrder checks the volume, works out the order type and expiry, and hands
 * everything to WebSocketManager. The form is then swapped for a sliding message panel. The
 * fragment is the socket's protocol listener only between onResume and onPause, and onTradeResult
 * shows the server message and returns to the trade screen after 500 ms.
 */
package brarorex.nextgen.ui.fragments

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import java.util.Calendar

import kotlin.math.max
import kotlin.math.pow

import kotlinx.coroutines.launch

import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.network.ProtocolListener
import brarorex.nextgen.network.WebSocketManager
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.TradeMessageFormatter

/**
 * Implements ProtocolListener so WebSocketManager can deliver trade results to onTradeResult while
 * this fragment is registered in onResume.
 */
class NewOrderFragment : Fragment(), ProtocolListener {

    companion object {
        private const val TAG = "NewOrderFragment"
        private const val ARG_SYMBOL = "symbol"
        /**
         * The one-click flag travels as a string and counts as set only when it equals "true".
         */
        private const val ARG_IS_ONE_CLICK= "is_one_click"
    }

    /**
     * A null symbol makes onViewCreated close the fragment before any view is bound.
     */
    internal var symbol: String? = null
    private var isOneClick = false
    /**
     * Stays null when GlobalState has no quote, which is why most readers fall back: 5 digits,
     * 0.01 minimum volume and step, 0.0 bid and ask.
     */
    internal var quote: Quote? = null

    // UI Elements
    private lateinit var backButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var titleText: TextView
    private lateinit var equityText: TextView
    private lateinit var orderTypeSpinner: Spinner
    private lateinit var volumeInput: EditText
    private lateinit var volumePlusBtn: Button
    private lateinit var volumeMinusBtn: Button
    private lateinit var slInput: EditText
    private lateinit var slPlusBtn: Button
    private lateinit var slMinusBtn: Button
    private lateinit var tpInput: EditText
    private lateinit var tpPlusBtn: Button
    private lateinit var tpMinusBtn: Button
    private lateinit var priceInput: EditText
    private lateinit var pricePlusBtn: Button
    private lateinit var priceMinusBtn: Button
    private lateinit var priceContainer: View
    private lateinit var priceStopInput: EditText
    private lateinit var priceStopPlusBtn: Button
    private lateinit var priceStopMinusBtn: Button
    private lateinit var priceStopContainer: View
    private lateinit var timeTypeContainer: View
    private lateinit var datePicker: DatePicker
    private lateinit var buyButton: Button
    private lateinit var sellButton: Button
    private lateinit var newOrderButton: Button
    private lateinit var disclaimerText: TextView
    private lateinit var bidPriceText: TextView
    private lateinit var askPriceText: TextView
    private lateinit var bidAskContainer: View
    private lateinit var messageTextView: TextView
    private lateinit var tradeContainer: ScrollView

    /**
     * Spinner positions skip code 1, which placeOrder uses only as a market sell. Even codes are
     * buys and odd codes are sells, and the price prefill relies on that parity.
     */
    private var currentOrderType = 0  // 0: Market, 2: Buy Limit, 3: Sell Limit, 4: Buy Stop, 5: Sell Stop, 6: Buy Stop Limit, 7: Sell Stop Limit

    /**
     * Set to true only after the volume passes validation and cleared in placeOrder's finally
     * block, so it spans a single placeOrder call.
     */
    private var isPlacingOrder = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            symbol = it.getString(ARG_SYMBOL)
            // Any other value, or no value, leaves isOneClick false.
            if(it.getString(ARG_IS_ONE_CLICK)== "true") {
                isOneClick = true
            }
            // Note: quote is retrieved from GlobalState in onViewCreated
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returning here matters because every lateinit view below would still be unbound.
        if (symbol == null) {
            Toast.makeText(requireContext(), getString(R.string.symbol_not_provided), Toast.LENGTH_SHORT).show()
            requireActivity().onBackPressed()
            return
        }

        // The quote is read once; the non-null assertion is safe after the check above.
        quote = GlobalState.getQuoteForSymbol(symbol!!)

        // Views must be bound before the setup and display calls, which all touch lateinit fields.
        // initializeViews also reads quote, so quote is fetched first.
        initializeViews(view)
        setupOrderTypeSpinner()
        setupListeners()
        updateEquityDisplay()
        updatePriceDisplay()

        observeLivePrices() // All views are initialized by now

        // The post defers the call until the view is attached. In one-click mode the form is
        // replaced by the waiting message at once.
        if(isOneClick) {
            view.post{
                showMessageLayout()
            }
        }

        // Hides the keyboard on any touch-down inside the form without consuming the touch, so
        // scrolling and clicks still work.
        tradeContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // With no focused view, a new View stands in so the call has a receiver for
                // windowToken.
                imm.hideSoftInputFromWindow((requireActivity().currentFocus ?: View(requireContext())).windowToken, 0)

                // Remove focus from EditText fields to prevent keyboard from reappearing.
                volumeInput.clearFocus()
                slInput.clearFocus()
                tpInput.clearFocus()
                priceInput.clearFocus()
                priceStopInput.clearFocus()
            }
            // Return false so the touch event is still handled by other views
            false
        }
    }


    override fun onResume() {
        super.onResume()

        // Registers only when the view was created with a symbol. onPause always clears the
        // listener, so results arriving while paused are not delivered here.
        if (symbol != null && view != null) {
            WebSocketManager.getInstance().protocolListener = this
        }
    }

    override fun onPause() {
        super.onPause()
        WebSocketManager.getInstance().protocolListener = null
    }

    /**
     * Binds every widget, then sets the title, the default volume and the initial visibility.
     */
    private fun initializeViews(view: View) {
        backButton = view.findViewById(R.id.btn_back)
        doneButton = view.findViewById(R.id.btn_done)
        titleText = view.findViewById(R.id.tv_title)
        equityText = view.findViewById(R.id.tv_equity)
        orderTypeSpinner = view.findViewById(R.id.spinner_order_type)

        volumeInput = view.findViewById(R.id.et_volume)
        volumePlusBtn = view.findViewById(R.id.btn_volume_plus)
        volumeMinusBtn = view.findViewById(R.id.btn_volume_minus)

        slInput = view.findViewById(R.id.et_sl)
        slPlusBtn = view.findViewById(R.id.btn_sl_plus)
        slMinusBtn = view.findViewById(R.id.btn_sl_minus)
        tpInput = view.findViewById(R.id.et_tp)
        tpPlusBtn = view.findViewById(R.id.btn_tp_plus)
        tpMinusBtn = view.findViewById(R.id.btn_tp_minus)

        priceInput = view.findViewById(R.id.et_price)
        pricePlusBtn = view.findViewById(R.id.btn_price_plus)
        priceMinusBtn = view.findViewById(R.id.btn_price_minus)
        priceContainer = view.findViewById(R.id.price_container)

        priceStopInput = view.findViewById(R.id.et_price_stop)
        priceStopPlusBtn = view.findViewById(R.id.btn_price_stop_plus)
        priceStopMinusBtn = view.findViewById(R.id.btn_price_stop_minus)
        priceStopContainer = view.findViewById(R.id.price_stop_container)

        timeTypeContainer = view.findViewById(R.id.time_type_container)
        datePicker = view.findViewById(R.id.date_picker)

        buyButton = view.findViewById(R.id.btn_buy)
        sellButton = view.findViewById(R.id.btn_sell)
        newOrderButton = view.findViewById(R.id.btn_new_order)
        disclaimerText = view.findViewById(R.id.tv_disclaimer)
        bidPriceText = view.findViewById(R.id.tv_bid_price)
        askPriceText = view.findViewById(R.id.tv_ask_price)
        bidAskContainer = view.findViewById(R.id.bid_ask_container)
        messageTextView = view.findViewById(R.id.tv_message)
        tradeContainer = view.findViewById(R.id.trade_container)

        // Hide keyboard when clicking outside EditText
        val rootLayout = view.findViewById<LinearLayout>(R.id.root_layout)
        // Tapping empty space in the root layout dismisses the keyboard.
        rootLayout.setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Set default values
        titleText.text = quote?.symbol ?: "Order"

        val symbol= this.symbol
        // Reuses the last amount traded on this symbol, kept per symbol in GlobalState.
        val storedAmount = if (symbol!=null)GlobalState.lastTradeAmount[symbol] else null

        // An absent or non-positive stored amount falls back to the quote's minimum volume, or
        // 0.01 without a quote. A stored 0.37 passes through snapVolume when a quote exists.
        val defaultVolume = if (storedAmount != null && storedAmount>0.0) {
            // Snap stored amount to broker step
            quote?.snapVolume(storedAmount) ?:storedAmount
        } else {
            // Fallback to minimum allowed volume
            quote?.effectiveMinVolume() ?:0.01
        }

        // String.format uses the default locale and may write a comma decimal, which is why every
        // parser here replaces ',' with '.'.
        volumeInput.setText(String.format("%.2f", defaultVolume))

        // Done starts INVISIBLE rather than GONE. showMessageLayout treats that state as "no trade
        // result shown yet".
        tradeContainer.visibility = View.VISIBLE
        doneButton.visibility = View.INVISIBLE
        messageTextView.visibility = View.GONE
    }

    private fun setupOrderTypeSpinner() {
        val orderTypes = arrayOf(
            "Market Order",
            "Buy Limit",
            "Sell Limit",
            "Buy Stop",
            "Sell Stop",
            "Buy Stop Limit",
            "Sell Stop Limit"
        )

        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_layout, orderTypes)
        adapter.setDropDownViewResource(R.layout.spinner_layout)
        orderTypeSpinner.adapter = adapter

        // Maps the spinner position to the order code and refreshes the form for it.
        orderTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The spinner skips code 1: position 2 becomes 3 (Sell Limit) and position 6
                // becomes 7 (Sell Stop Limit).
                currentOrderType = when (position) {
                    0 -> 0  // Market
                    1 -> 2  // Buy Limit
                    2 -> 3  // Sell Limit
                    3 -> 4  // Buy Stop
                    4 -> 5  // Sell Stop
                    5 -> 6  // Buy Stop Limit
                    6 -> 7  // Sell Stop Limit
                    else -> 0
                }
                updateUIForOrderType()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Market mode shows only Buy and Sell. Every other code shows the price fields, expiry options
     * and the single New Order button.
     */
    private fun updateUIForOrderType() {
        when (currentOrderType) {
            0 -> { // Market Order
                priceContainer.visibility = View.GONE
                priceStopContainer.visibility = View.GONE
                timeTypeContainer.visibility = View.GONE
                buyButton.visibility = View.VISIBLE
                sellButton.visibility = View.VISIBLE
                newOrderButton.visibility = View.GONE
                bidAskContainer.visibility = View.GONE
            }
            else -> { // Pending Orders
                priceContainer.visibility = View.VISIBLE
                // The stop price is needed only for the stop-limit codes 6 and 7.
                priceStopContainer.visibility =
                    if (currentOrderType == 6 || currentOrderType == 7) View.VISIBLE else View.GONE
                timeTypeContainer.visibility = View.VISIBLE
                buyButton.visibility = View.GONE
                sellButton.visibility = View.GONE
                newOrderButton.visibility = View.VISIBLE
                // The bid/ask row needs a quote to show anything.
                bidAskContainer.visibility = if (quote==null) View.GONE else View.VISIBLE
                updateNewOrderButtonText()
            }
        }
    }

    /**
     * Builds the New Order label from the current inputs, omitting any price that is zero or
     * unparseable.
     */
    private fun updateNewOrderButtonText() {
        val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val price = if (currentOrderType == 0) 0.0 else priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val priceStop = if (currentOrderType >= 6) priceStopInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0

        // With digits 5 and a price of "1,2345", the label gains ", Price: 1.23450"; a blank price
        // adds nothing.
        val priceText = if (price > 0) ", Price: %.${quote?.digits ?: 5}f".format(price) else ""
        val priceStopText = if (priceStop > 0) ", Price Stop: %.${quote?.digits ?: 5}f".format(priceStop) else ""

        newOrderButton.text = "New Order ${symbol}, Volume: ${String.format("%.2f", volume)}$priceText$priceStopText"
    }

    private fun setupListeners() {
        // Back button
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // Done button
        doneButton.setOnClickListener {
            // Navigates to the home graph first and then to the trade screen; onTradeResult
            // repeats the same pair.
            findNavController().navigate(R.id.home_graph)
            findNavController().navigate(R.id.tradeFragment)
        }

        // Volume adjust buttons
        volumePlusBtn.setOnClickListener { adjustVolume(true) }
        volumeMinusBtn.setOnClickListener { adjustVolume(false) }
        // Each input keeps the New Order label in sync through its own watcher.
        volumeInput.addTextChangedListener(newOrderButtonTextWatcher(volumeInput))

        // Stop Loss adjust buttons
        slPlusBtn.setOnClickListener { adjustField(slInput, true) }
        slMinusBtn.setOnClickListener { adjustField(slInput, false) }
        slInput.setOnFocusChangeListener{v, hasFocus ->
            if(hasFocus) {
                val slText= slInput.text.toString()
                // The field is prefilled only when it reads exactly "0"; empty or edited text is
                // left alone. Like the − / + buttons, the stop loss starts from the bid.
                if(slText=="0") {
                    val bid = quote?.bid ?:0.0
                    slInput.setText(getPrecisionValue(bid))
                }
            }
        }
        slInput.addTextChangedListener(newOrderButtonTextWatcher(slInput))

        // Take Profit adjust buttons
        tpPlusBtn.setOnClickListener { adjustField(tpInput, true) }
        tpMinusBtn.setOnClickListener { adjustField(tpInput, false) }
        tpInput.setOnFocusChangeListener{v, hasFocus ->
            if(hasFocus) {
                val tpText= tpInput.text.toString()
                // The take profit prefills from the ask, while the stop loss uses the bid.
                if(tpText=="0") {
                    val ask = quote?.ask ?:0.0
                    tpInput.setText(getPrecisionValue(ask))
                }
            }
        }
        tpInput.addTextChangedListener(newOrderButtonTextWatcher(tpInput))

        // Price adjust buttons
        pricePlusBtn.setOnClickListener { adjustField(priceInput, true) }
        priceMinusBtn.setOnClickListener { adjustField(priceInput, false) }
        priceInput.setOnFocusChangeListener{v, hasFocus ->
            if(hasFocus) {
                val priceText= priceInput.text.toString()
                if(priceText=="0") {

                    val priceVal =
                        when (currentOrderType % 2) {
                            0 -> {
                                quote?.ask ?: 0.0
                            }
                            else -> {
                                quote?.bid ?: 0.0
                            }
                        }

                    priceInput.setText(getPrecisionValue(priceVal))
                }

            }
        }
        priceInput.addTextChangedListener(newOrderButtonTextWatcher(priceInput))

        // Price Stop adjust buttons
        priceStopPlusBtn.setOnClickListener { adjustField(priceStopInput, true) }
        priceStopMinusBtn.setOnClickListener { adjustField(priceStopInput, false) }
        priceStopInput.setOnFocusChangeListener{v, hasFocus ->
            if(hasFocus) {
                val priceStopText = priceStopInput.text.toString()

                // Seeds the stop price from the limit price: 0.9 times it for Buy Stop Limit (6),
                // 1.1 times otherwise. A price of 1.20000 with code 7 gives 1.32000; an empty
                // price leaves the field as is.
                if (priceStopText == "0") {
                    val price = priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                    val multiplier = if (currentOrderType == 6) 0.9 else 1.1
                    if (price > 0) priceStopInput.setText(getPrecisionValue(price * multiplier))
                }
            }
        }
        priceStopInput.addTextChangedListener(newOrderButtonTextWatcher(priceStopInput))

        // Time type radio buttons
        val gtcRadio = view?.findViewById<RadioButton>(R.id.rb_gtc)
        val todayRadio = view?.findViewById<RadioButton>(R.id.rb_today)
        val specifiedRadio = view?.findViewById<RadioButton>(R.id.rb_specified)

        // Only the Specified option shows the date picker; GTC and Today hide it.
        gtcRadio?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                datePicker.visibility = View.GONE
            }
        }

        todayRadio?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                datePicker.visibility = View.GONE
            }
        }

        specifiedRadio?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                datePicker.visibility = View.VISIBLE
            }
        }

        // Order placement buttons
        buyButton.setOnClickListener { placeOrder(0) } // BUY direction
        sellButton.setOnClickListener { placeOrder(1) } // SELL direction
        newOrderButton.setOnClickListener { placeOrder(currentOrderType) }
    }

    /**
     * Steps the volume by one broker step, starting from the minimum when the value is below it.
     * With step 0.01 and minimum 0.01, a "0.005" plus-press gives 0.02. Without a quote, minus
     * clamps at 0.01 through max.
     */
    private fun adjustVolume(increase: Boolean) {
        val currentVolume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val step = quote?.step_vol?.takeIf { it > 0.0 } ?: 0.01
        val minVolume = quote?.effectiveMinVolume() ?: 0.01

        // Start from the minimum if the current volume is below it
        val baseVolume = if (currentVolume < minVolume) minVolume else currentVolume
        val newVolume = if (increase) baseVolume + step else baseVolume - step

        // With a quote, snapVolume's result is used as is.
        val finalVolume = quote?.snapVolume(newVolume) ?: max(minVolume, newVolume)
        volumeInput.setText(String.format("%.2f", finalVolume))
    }

    private fun adjustField(field: EditText, increase: Boolean) {
        val currentValue = field.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        // One unit in the last displayed digit: 5 digits give 0.00001, 2 digits give 0.01.
        val increment = 1.0 / 10.0.pow(quote?.digits?.toDouble() ?: 5.0)

        // A zero or unparseable value is seeded rather than stepped, the same way the focus
        // listeners seed it, so plus and minus act alike on the first press.
        if (currentValue == 0.0) {
            when (field) {
                slInput -> {
                    val bid = quote?.bid ?: 0.0
                    field.setText(getPrecisionValue(bid))
                    return
                }
                tpInput -> {
                    val ask = quote?.ask ?: 0.0
                    field.setText(getPrecisionValue(ask))
                    return
                }
                priceInput -> {
                    val priceVal = if (currentOrderType % 2 == 0) {
                        quote?.ask ?: 0.0  // Buy orders
                    } else {
                        quote?.bid ?: 0.0  // Sell orders
                    }

                    field.setText(getPrecisionValue(priceVal))
                    return
                }
                // With no positive limit price yet, the press changes nothing.
                priceStopInput -> {
                    val price = priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                    val multiplier = if (currentOrderType == 6) 0.9 else 1.1
                    if (price > 0) field.setText(getPrecisionValue(price * multiplier))
                    return
                }
            }
        }

        // Minus never goes below zero: 0.00001 minus 0.00001 shows "0.00000", which parses as 0.0,
        // so the next press seeds again.
        val newValue = if (increase) currentValue + increment else (currentValue - increment).coerceAtLeast(0.0)
        field.setText(getPrecisionValue(newValue))
    }

    /**
     * Formats a price to the quote's digits, or to 5 without a quote, in the default locale.
     */
    private fun getPrecisionValue(value: Double): String {
        return "%.${quote?.digits ?: 5}f".format(value)
    }

    /**
     * The label is refreshed only for pending orders, because the New Order button is hidden in
     * market mode.
     */
    private fun newOrderButtonTextWatcher(field: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if(currentOrderType!=0) updateNewOrderButtonText()
            }
        }
    }

    /**
     * Recomputes equity as balance plus credit plus every open position's profit and swap. When
     * that sum equals the balance, the account's own equity is shown instead: balance 1000, credit
     * 0 and no positions give 1000, so account.equity is displayed.
     */
    internal fun updateEquityDisplay() {
        try {
            val account = GlobalState.currentAccount ?: return
            val positions = GlobalState.openPositions.values

            val totalProfit = positions.sumOf { it.currentProfit }
            val totalSwap = positions.sumOf { it.swap }

            var equity = account.balance + account.credit + totalProfit + totalSwap
            if (equity == account.balance) equity = account.equity

            equityText.text = "Equity: %.2f".format(equity)
        } catch (e: Exception) {
            // Failures are only logged, leaving the previous text in place.
            Log.e(TAG, "Error updating equity: ${e.message}")
        }
    }

    /**
     * Buy shows the ask and Sell shows the bid, both at the quote's digits. Without a quote
     * nothing changes.
     */
    internal fun updatePriceDisplay() {
        quote?.let {
            val askStr = "%.${it.digits}f".format(it.ask)
            buyButton.text = "Buy\n$askStr"
            val bidStr = "%.${it.digits}f".format(it.bid)
            sellButton.text = "Sell\n$bidStr"
            val bidStrBidAsk = "%.${it.digits}f".format(it.bid)
            bidPriceText.text = "Bid: $bidStrBidAsk"
            val askStrBidAsk = "%.${it.digits}f".format(it.ask)
            askPriceText.text = "Ask: $askStrBidAsk"
        }
    }

    override fun onTradeResult(status: Int, message: String, orderId: Long, success: Boolean) {
        // Reacts only when the status is at least 10000 or the server sent a message.
        if (status >= 10000 || message.isNotEmpty()) {
            // Posting to the view runs the update on the UI thread. Making Done visible also stops
            // showMessageLayout from overwriting the result text.
            messageTextView.post {
                messageTextView.text = TradeMessageFormatter.colorize(requireContext(),message)
                doneButton.visibility = View.VISIBLE
                backButton.visibility = View.INVISIBLE
            }
            // Start redirect
            android.os.Handler(Looper.getMainLooper()).postDelayed({
                // The 500 ms delay lets the result show briefly, and isAdded keeps navigation from
                // running after the fragment is detached.
                if (isAdded) {
                    findNavController().navigate(R.id.home_graph)
                    findNavController().navigate(R.id.tradeFragment)
                }
            }, 500)
        }
    }

    // Collect live prices while the fragment is at least started
    private fun observeLivePrices() {
        // repeatOnLifecycle runs the block on each STARTED and cancels it on STOP, and the view
        // lifecycle scope ends it when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectLivePrices(this@NewOrderFragment)
            }
        }
    }

    /**
     * Reads every input, checks the volume, derives the order type and expiry, sends the order,
     * and then swaps to the message panel.
     */
    private fun placeOrder(orderDirection: Int) {
        if (isPlacingOrder) return   // Prevent spam

        val volume = volumeInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val sl = slInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val tp = tpInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val price = if (currentOrderType == 0) 0.0
            else priceInput.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
        val priceStop = if (currentOrderType >= 6) priceStopInput.text.toString()
            .replace(',', '.').toDoubleOrNull() ?: 0.0 else 0.0

        // --- Validate Volume ---
        val minVol = quote?.effectiveMinVolume() ?: 0.01
        val maxVol = quote?.max_vol ?: 0.0
        // A maximum of zero means no upper limit. With minimum 0.01 and maximum 100, both 0.005
        // and 150 are rejected before anything is sent.
        if (volume < minVol || (maxVol > 0 && volume > maxVol)) {
            Toast.makeText(
                requireContext(),
                "Volume must be between ${"%.2f".format(minVol)} and ${"%.2f".format(maxVol)}",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        isPlacingOrder = true
        try {
            // Market orders become type 0 (buy) or 1 (sell) from the button pressed; pending
            // orders keep the spinner code.
            val finalOrderType = if (currentOrderType == 0) {
                if (orderDirection == 0) 0 else 1
            } else {
                currentOrderType
            }

            // This return is inside the try, so the finally block still clears isPlacingOrder.
            if (!GlobalState.connected) {
                Toast.makeText(requireContext(), getString(R.string.internet_disconnected_toast), Toast.LENGTH_SHORT).show()
                return
            }

            // --- Get Terminate/ExpirationTime ---
            val gtcRadio = view?.findViewById<RadioButton>(R.id.rb_gtc)
            val todayRadio = view?.findViewById<RadioButton>(R.id.rb_today)
            val specifiedRadio = view?.findViewById<RadioButton>(R.id.rb_specified)

            // Yields the expiry pair passed to createNewOrder. A hidden expiry section (market
            // mode) or GTC gives nulls, Today gives (1, 0) and Specified gives (1, minutes).
            val (terminate, expirationTime) = when {
                timeTypeContainer.visibility != View.VISIBLE -> Pair(null, null)
                gtcRadio!!.isChecked -> Pair(null, null)
                todayRadio!!.isChecked -> Pair(1, 0)
                specifiedRadio!!.isChecked -> {
                    val year = datePicker.year
                    val month = datePicker.month
                    val day = datePicker.dayOfMonth
                    val now = Calendar.getInstance()
                    val target = Calendar.getInstance().apply {
                        set(year, month, day, 0,0,0); set(Calendar.MILLISECOND,0); add(Calendar.DAY_OF_MONTH, 1)
                    }
                    // The target is midnight at the end of the chosen day in the device's time
                    // zone, so picking today gives the minutes left in it.
                    val minutesFromNow = ((target.timeInMillis - now.timeInMillis) / 60_000).toInt()
                    // Picking the current date at 22:30 gives 90 minutes. A date before today
                    // gives a negative count, which is sent as is.
                    Pair(1, minutesFromNow)
                }
                else -> Pair(null, null)
            }

            // --- Send Order ---
            WebSocketManager.getInstance().createNewOrder(
                quote!!.symbol!!,
                finalOrderType,
                volume,
                priceOrderType = price,
                priceStopType = priceStop,
                slOrder = sl,
                tpOrder = tp,
                terminate = terminate,
                expirationTime = expirationTime
            )

            // Runs only when createNewOrder returns. Any exception from building or sending the
            // order, including the non-null assertions on the quote, goes to the catch block and
            // shows the failure toast instead.
            showMessageLayout()
        } catch (e: Exception) {
            Log.e(TAG, "Error placing order: ${e.message}", e)
            Toast.makeText(requireContext(), getString(R.string.failed_to_place_order), Toast.LENGTH_SHORT).show()
        } finally {
            isPlacingOrder = false
        }
    }

    /**
     * Hides the form at once and slides the message panel up from below it over 100 ms.
     */
    private fun showMessageLayout() {
        // The waiting text is written only while no trade result has arrived, so a fast result is
        // not overwritten.
        if (doneButton.visibility == View.INVISIBLE) {
            // Only show the waiting text while no trade result has been displayed
            messageTextView.text = "Please wait...\nOrder has been sent to server"
        }
        messageTextView.post{
            messageTextView.visibility = android.view.View.VISIBLE
            // Starting one form-height down makes the panel rise into the space the form occupied.
            // Reading the height inside post waits for layout.
            messageTextView.translationY = tradeContainer.height.toFloat()
            messageTextView
                .animate()
                .translationY(0f)
                .setDuration(100)
                .setInterpolator(android.view.animation.DecelerateInterpolator())
                .start()
        }
        tradeContainer.visibility = android.view.View.GONE
    }
}
