/*
 * Shows one symbol's trading specification, its weekly sessions and its live bid, ask, high, low
 * and time. onViewCreated reads the name from the arguments and looks the symbol up in
 * GlobalState.symbolsByName. It fills the specification and session containers once, with rows
 * built by addRow. It then draws the quote and redraws it on every GlobalState.uiTimerTicks
 * emission while the view is at least STARTED. The formatting helpers turn doubles, wire volumes,
 * minute offsets and mode codes into text, and they fall back to "-" or the raw number when a
 * value is blank or unknown.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import java.math.BigDecimal
import java.text.DateFormatSymbols
import java.util.Locale

import kotlinx.coroutines.launch

import brarorex.nextgen.R
import brarorex.nextgen.model.Quote
import brarorex.nextgen.model.Symbol
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter

/**
 * Specification of one symbol (argument "symbol") with its live quote, refreshed on the UI timer.
 */
class SymbolDetailFragment : Fragment() {
    /**
     * Set in onViewCreated from the "symbol" argument. It is the key bindQuote uses for every
     * quote lookup.
     */
    private var symbolName: String = ""

    /**
     * These are bound in onViewCreated before bindQuote first runs, so bindQuote must never be
     * called earlier.
     */
    private lateinit var tvBid: TextView
    private lateinit var tvAsk: TextView
    private lateinit var tvHigh: TextView
    private lateinit var tvLow: TextView
    private lateinit var tvTime: TextView

    /**
     * The quote last drawn. Every tick stores a new Quote object, so an identical reference means
     * nothing changed.
     */
    private var shownQuote: Quote? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_symbol_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument gives an empty name, which is also what the title shows.
        symbolName = arguments?.getString("symbol").orEmpty()

        tvBid = view.findViewById(R.id.symbol_detail_bid)
        tvAsk = view.findViewById(R.id.symbol_detail_ask)
        tvHigh = view.findViewById(R.id.symbol_detail_high)
        tvLow = view.findViewById(R.id.symbol_detail_low)
        tvTime = view.findViewById(R.id.symbol_detail_time)

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { requireActivity().onBackPressed() }
        view.findViewById<TextView>(R.id.symbol_detail_title).text = symbolName

        // An unknown symbol leaves the specification empty; the quote rows still follow any quote.
        val symbol = GlobalState.symbolsByName[symbolName]
        if (symbol != null) {
            bindSpecification(view.findViewById(R.id.symbol_detail_spec_container), symbol)
        }
        // The && short-circuits, so bindSessions is never called for an unknown symbol and the
        // sessions title stays hidden.
        val hasSessions = symbol != null && bindSessions(view.findViewById(R.id.symbol_detail_sessions_container), symbol)
        view.findViewById<TextView>(R.id.symbol_detail_sessions_title).visibility = if (hasSessions) View.VISIBLE else View.GONE

        // Clears the reference left from an earlier view of the same fragment instance. The new
        // TextViews hold no quote text yet, so this first bindQuote must draw even if the quote
        // object has not changed.
        shownQuote = null
        bindQuote()
        // Collecting in the view's lifecycle scope ends with the view. repeatOnLifecycle stops
        // collecting below STARTED and starts again on return, so the first tick after a restart
        // brings the rows up to date.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                GlobalState.uiTimerTicks.collect { bindQuote() }
            }
        }
    }

    private fun bindQuote() {
        val quote = GlobalState.getQuoteForSymbol(symbolName)
        // Skips only a repeated non-null reference. A quote that stays null rewrites the dashes on
        // every tick.
        if (quote === shownQuote && quote != null) return
        shownQuote = quote
        if (quote == null) {
            listOf(tvBid, tvAsk, tvHigh, tvLow, tvTime).forEach { it.text = "-" }
            return
        }
        // The quote's own digits set the decimals of all four prices. price clamps them to 0..8.
        val digits = quote.digits
        tvBid.text = price(quote.bid, digits)
        tvAsk.text = price(quote.ask, digits)
        tvHigh.text = price(quote.high, digits)
        tvLow.text = price(quote.low, digits)
        tvTime.text = DateFormatter.formatDateWithPatternFromEpoch(quote.timestamp, "yyyy.MM.dd HH:mm:ss")
    }

    private fun bindSpecification(container: LinearLayout, s: Symbol) {
        // Clearing first keeps rows from piling up if the specification is bound again into the
        // same container.
        container.removeAllViews()
        addRow(container, getString(R.string.symbol_detail_description), text(s.desc))
        addRow(container, getString(R.string.symbol_detail_path), text(s.path))
        // An ISIN is only given for exchange instruments, so the row is left out when blank.
        if (!s.isin.isNullOrBlank()) addRow(container, getString(R.string.symbol_detail_isin), s.isin!!)
        addRow(container, getString(R.string.symbol_detail_base_currency), text(s.baseCurrency))
        addRow(container, getString(R.string.symbol_detail_profit_currency), text(s.profitCurrency))
        addRow(container, getString(R.string.symbol_detail_margin_currency), text(s.marginCurrency))
        // Digits and spread are printed as plain integers, with no unit.
        addRow(container, getString(R.string.symbol_detail_digits), s.digits.toString())
        addRow(container, getString(R.string.symbol_detail_contract_size), plain(s.contractSize))
        // Volumes travel as lots x 10000: 100 is 0.01 lots.
        addRow(container, getString(R.string.symbol_detail_min_volume), lots(s.minVolume))
        addRow(container, getString(R.string.symbol_detail_max_volume), lots(s.maxVolume))
        addRow(container, getString(R.string.symbol_detail_step_volume), lots(s.stepVolume))
        addRow(container, getString(R.string.symbol_detail_spread), s.spread.toString())
        addRow(container, getString(R.string.symbol_detail_initial_margin), plain(s.initialMargin))
        addRow(container, getString(R.string.symbol_detail_maintenance_margin), plain(s.maintainMargin))
        addRow(container, getString(R.string.symbol_detail_hedged_margin), plain(s.hedgedMargin))
        addRow(container, getString(R.string.symbol_detail_execution), executionName(s.execution))
        addRow(container, getString(R.string.symbol_detail_trade_mode), tradeModeName(s.tradeOperation))
        // Copying to a local allows the smart cast. A missing swap or a disabled swap both give
        // one "disabled" row instead of the long and short rows.
        val swap = s.swap
        if (swap != null && swap.enable) {
            addRow(container, getString(R.string.symbol_detail_swap_long), plain(swap.long))
            addRow(container, getString(R.string.symbol_detail_swap_short), plain(swap.short))
        } else {
            addRow(container, getString(R.string.symbol_detail_swaps), getString(R.string.symbol_detail_swaps_disabled))
        }
    }

    /**
     * One row per weekday, Sunday first, with the quote and trade hours. Returns false when the
     * symbol has no sessions.
     */
    private fun bindSessions(container: LinearLayout, s: Symbol): Boolean {
        container.removeAllViews()
        val days = s.marketSession?.weekdays
        // A null marketSession, null weekdays or an empty list all leave the container empty and
        // hide the sessions title.
        if (days.isNullOrEmpty()) return false
        // DateFormatSymbols.weekdays is indexed 1 (Sunday) to 7 (Saturday).
        val names = DateFormatSymbols.getInstance().weekdays
        // Entry i takes name i + 1, so entry 0 is labelled Sunday. An eighth entry, or a blank
        // locale name, falls back to the number, for example "8".
        days.forEachIndexed { i, d ->
            val label = names.getOrNull(i + 1)?.takeIf { it.isNotEmpty() } ?: (i + 1).toString()
            addRow(container, label, getString(R.string.symbol_detail_session_value,
                range(d.quoteOpen, d.quoteClose), range(d.tradeOpen, d.tradeClose)))
        }
        return true
    }

    private fun addRow(container: LinearLayout, label: String, value: String) {
        // Inflating with attachToRoot false takes the container's layout params. addView then
        // attaches the row exactly once.
        val row = layoutInflater.inflate(R.layout.item_symbol_detail_row, container, false)
        row.findViewById<TextView>(R.id.symbol_detail_row_label).text = label
        row.findViewById<TextView>(R.id.symbol_detail_row_value).text = value
        container.addView(row)
    }

    /**
     * Null, empty or whitespace-only values all show as "-".
     */
    private fun text(value: String?): String = value?.takeIf { it.isNotBlank() } ?: "-"

    /**
     * With digits 5, the value 1.234567 prints as "1.23457". With digits 12 it prints 8 decimals.
     * The default locale may use a comma as the decimal separator.
     */
    private fun price(value: Double, digits: Int): String =
        String.format(Locale.getDefault(), "%.${digits.coerceIn(0, 8)}f", value)

    /**
     * toPlainString avoids exponent form: 100000.0 gives "100000" rather than "1E+5", and 0.50
     * gives "0.5".
     */
    private fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    /**
     * The wire integer becomes a decimal with scale 4: 100 becomes 0.0100 and prints "0.01", while
     * 10000 prints "1".
     */
    private fun lots(wire: Int): String = BigDecimal.valueOf(wire.toLong(), 4).stripTrailingZeros().toPlainString()

    /**
     * Session bounds are minutes from midnight: 0 and 1440 give "00:00-24:00". Equal bounds mean
     * no session that day.
     */
    private fun range(open: Int, close: Int): String {
        if (open == close) return getString(R.string.symbol_detail_session_closed)
        // For example, 570 and 1020 give "09:30-17:00". Bounds are not range-checked.
        return "%02d:%02d-%02d:%02d".format(open / 60, open % 60, close / 60, close % 60)
    }

    /**
     * Codes outside 0..3 are shown as the bare number.
     */
    private fun executionName(mode: Int): String = when (mode) {
        0 -> getString(R.string.symbol_execution_request)
        1 -> getString(R.string.symbol_execution_instant)
        2 -> getString(R.string.symbol_execution_market)
        3 -> getString(R.string.symbol_execution_exchange)
        else -> mode.toString()
    }

    /**
     * Codes outside 0..4 are shown as the bare number.
     */
    private fun tradeModeName(mode: Int): String = when (mode) {
        0 -> getString(R.string.symbol_trade_disabled)
        1 -> getString(R.string.symbol_trade_long_only)
        2 -> getString(R.string.symbol_trade_short_only)
        3 -> getString(R.string.symbol_trade_close_only)
        4 -> getString(R.string.symbol_trade_full)
        else -> mode.toString()
    }
}
