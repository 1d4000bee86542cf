/*
 * Renders trading positions as list rows for an AdapterView through BaseAdapter. The caller sets
 * the list at construction or through updateData, which triggers a redraw; getView then reuses or
 * inflates a row and fills each field from one Position. The right side of the price range reads
 * the shared GlobalState.quotes map for live bid/ask when the position has no close price. Prices,
 * profits and volumes are formatted with the device's default locale.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.NumberFormat
import java.util.Locale

import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter

class HistoryPositionAdapter(
    private var positions: List<Position>
) : BaseAdapter() {

    override fun getCount(): Int = positions.size

    /**
     * Swaps in the caller's list as-is and redraws every row; no diff is computed.
     */
    fun updateData(newPositions: List<Position>) {
        positions = newPositions
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any = positions[position]
    /**
     * The id is just the row index, so ids do not follow a position across updateData.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused as-is; otherwise the row is inflated with attachToRoot
        // false, because the AdapterView adds it itself.
        val view = convertView ?: LayoutInflater.from(parent?.context)
            .inflate(R.layout.item_history_position, parent, false)

        val item = positions[position]

        val symbol = view.findViewById<TextView>(R.id.history_symbol)
        val type = view.findViewById<TextView>(R.id.history_type)
        val volume = view.findViewById<TextView>(R.id.history_volume)
        val priceRange = view.findViewById<TextView>(R.id.history_price_range)
        val date = view.findViewById<TextView>(R.id.history_date)
        val profit = view.findViewById<TextView>(R.id.history_profit)
        val slView = view.findViewById<TextView>(R.id.position_sl)
        val tpView = view.findViewById<TextView>(R.id.position_tp)
        val openTimeView = view.findViewById<TextView>(R.id.position_open_time)
        val ticketView = view.findViewById<TextView>(R.id.position_ticket)
        val swapView = view.findViewById<TextView>(R.id.position_swap)
        val commissionView = view.findViewById<TextView>(R.id.position_commission)

        // Both formatters are rebuilt on every call. Prices show 2 to 5 decimals: 1.1 gives "1.10"
        // and 1.234567 gives "1.23457".
        val priceFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 5
            minimumFractionDigits = 2
        }
        val profitFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
        }

        symbol.text = item.symbol
        // Only "buy" (any case) shows as buy; null or any other value shows as "sell", for example
        // "BUY" → "buy" and "hold" → "sell".
        type.text = when (item.type?.lowercase()) {
            "buy" -> "buy"
            "sell" -> "sell"
            else -> "sell"
        }

        // The colour uses the same rule as the label, so unknown types are red.
        type.setTextColor(
            ContextCompat.getColor(
                view.context,
                when (item.type?.lowercase()) {
                    "buy" -> R.color.primary_blue
                    "sell" -> R.color.red
                    else -> R.color.red
                }
            )
        )

        // A null symbol is looked up under an empty key; if no quote is found, the close side
        // falls back to currentPrice.
        val quote = GlobalState.quotes[item.symbol.orEmpty()]
        // digits becomes the format precision, so with digits 3 an open price of 1.23456 prints as
        // "1.235".
        val digits = item.digits
        // Volume always has two decimals, so 0.1 prints as "0.10".
        volume.text = String.format(Locale.getDefault(), "%.2f", item.volume)
        // Closed positions show their close price; open ones fall back to the live quote
        priceRange.text = String.format(
            Locale.getDefault(),
            "%.${digits}f",
            item.openPrice,
        ) + " → " + String.format(
            Locale.getDefault(),
            "%.${digits}f",
            when {
                // A closePrice of zero or below counts as not closed; buys then use the bid and
                // sells the ask.
                item.closePrice > 0.0 -> item.closePrice
                quote != null && item.type?.lowercase() == "buy" -> quote.bid
                quote != null && item.type?.lowercase() == "sell" -> quote.ask
                else -> item.currentPrice
            },
        )
        // This column shows the close time; the open time is shown separately below.
        date.text = DateFormatter.formatDateFromEpoch(item.timeClose)
        profit.text = profitFormat.format(item.profit)
        // Zero profit is coloured red like a loss; only values above 0.0 get blue.
        profit.setTextColor(
            ContextCompat.getColor(
                view.context,
                if (item.profit > 0.0) R.color.primary_blue else R.color.red
            )
        )

        // An SL or TP of exactly 0.0 means none is set and is shown as "--".
        slView.text = if (item.sl == 0.0) "--" else priceFormat.format(item.sl)
        tpView.text = if (item.tp == 0.0) "--" else priceFormat.format(item.tp)
        openTimeView.text = DateFormatter.formatDateFromEpoch(item.time)
        ticketView.text = item.ticket.toString()
        // Swap is always printed, even as "0.00", while a zero commission shows "--".
        swapView.text = profitFormat.format(item.swap)
        commissionView.text = if (item.commission == 0.0) "--" else profitFormat.format(item.commission)

        return view
    }
}
