/*
 * Fills a list with historical orders using the same recycled-view pattern as the deal history,
 * with updateData replacing the list and notifying. Each row shows symbol, side, volume and price,
 * time, a state label, stop loss, take profit and ticket. The state comes from the order itself
 * when present and is otherwise inferred from GlobalState.deals. Either way it passes through
 * formatOrderState to get a display label.
 */
package brarorex.nextgen.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.DateFormatter
import java.text.NumberFormat
import java.util.Locale

class HistoryOrderAdapter(private var orders: List<Order>) : BaseAdapter() {

    override fun getCount(): Int = orders.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateData(newOrders: List<Order>) {
        orders = newOrders
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any = orders[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(parent?.context)
            .inflate(R.layout.item_history_order, parent, false)

        val order = orders[position]
        val symbolText: TextView = view.findViewById(R.id.history_order_symbol)
        val typeText: TextView = view.findViewById(R.id.history_order_type)
        val volumePriceText: TextView = view.findViewById(R.id.history_order_volume_price)
        val dateText: TextView = view.findViewById(R.id.history_order_date)
        val stateText: TextView = view.findViewById(R.id.history_order_state)
        val slText: TextView = view.findViewById(R.id.order_sl)
        val tpText: TextView = view.findViewById(R.id.order_tp)
        val ticketText: TextView = view.findViewById(R.id.order_ticket)

        val numberFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 5
            minimumFractionDigits = 2
        }

        symbolText.text = order.symbol
        // Even type codes are buy and odd ones are sell, so 0 and 2 are buy while 1 and 3 are
        // sell.
        typeText.text = if (order.type % 2 == 0) "buy" else "sell"
        typeText.setTextColor(ContextCompat.getColor(view.context, if (order.type % 2 == 0) R.color.primary_blue else R.color.red))

        // Volume is shown as stored to two decimals, without the division by 10000 applied to
        // deals.
        volumePriceText.text = "${String.format(Locale.getDefault(), "%.2f", order.volume)} at ${numberFormat.format(order.price)}"
        dateText.text = DateFormatter.formatDateFromEpoch(order.time)

        // Without a state, an order counts as filled when some deal references it
        val derivedState: String? = order.state.let { state ->
            if (state.isNullOrBlank()) {
                // Every deal in GlobalState.deals is scanned for each row bound, so the cost grows
                // with the deal count. The FILLED or PENDING result then maps to itself in
                // formatOrderState.
                if (GlobalState.deals.values.any { it.order == order.ticket }) "FILLED" else "PENDING"
            } else {
                state
            }
        }

        stateText.text = formatOrderState(derivedState)

        // A zero stop loss or take profit is shown as -- rather than as a number.
        slText.text = if (order.sl == 0.0) "--" else numberFormat.format(order.sl)
        tpText.text = if (order.tp == 0.0) "--" else numberFormat.format(order.tp)
        ticketText.text = order.ticket.toString()

        return view
    }

    // Maps textual and numeric state codes to a display label
    private fun formatOrderState(state: String?): String {
        // Null becomes an empty string, which maps to PENDING, and trimming plus upper-casing let
        // " filled " match FILLED.
        val normalized = state?.trim()?.uppercase(Locale.ROOT) ?: ""
        // Codes not listed fall to the last branch and are title-cased, so "started" becomes
        // "Started".
        return when (normalized) {
            "", "0", "PENDING", "10007" -> "PENDING"
            "FILLED", "10010", "4" -> "FILLED"
            "PARTIALLY_FILLED", "FILLED_PARTIALLY", "PARTIAL_FILL", "10004", "10009" -> "PARTIALLY FILLED"
            "CANCELED", "CANCELLED", "EXPIRED", "REJECTED", "2", "10005", "10006", "10002" -> "CANCELED"
            else -> normalized.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
    }
}
