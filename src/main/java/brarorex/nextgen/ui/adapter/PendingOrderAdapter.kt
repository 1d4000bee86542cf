/*
 * Displays a list of pending trading orders as RecyclerView rows, each showing symbol, order type,
 * volume at price and a fixed "placed" status. A long press opens or closes a details panel with
 * time, stop loss, price, take profit and ticket. Which rows are open is kept in an adapter-level
 * set keyed by ticket, so the state outlives recycled view holders. Each bind reads that set, and
 * a long press updates it and then rebinds the row. A plain click is passed to the optional
 * callback.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.model.Order
import brarorex.nextgen.util.DateFormatter

class PendingOrderAdapter(
    private val pendingOrders: List<Order>,
    private val onClick: ((Order) -> Unit)? = null
) : RecyclerView.Adapter<PendingOrderAdapter.PendingOrderViewHolder>() {

    init {
        // Stable ids rely on getItemId returning a distinct ticket per order. The call sits in
        // init because RecyclerView rejects it once an observer is registered.
        setHasStableIds(true)
    }

    /**
     * Holds the tickets of expanded orders rather than positions, so an open panel stays with its
     * order if the list changes order.
     */
    private val expandedOrders = mutableSetOf<Long>()

    override fun getItemId(position: Int): Long = pendingOrders[position].ticket

    companion object {
        const val PAYLOAD_LIVE_UPDATE = "live_update"
    }

    inner class PendingOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolView: TextView = itemView.findViewById(R.id.pending_order_symbol)
        private val typeView: TextView = itemView.findViewById(R.id.pending_order_type)
        private val volumeAtPriceView: TextView = itemView.findViewById(R.id.pending_order_volume_at_price)
        private val statusView: TextView = itemView.findViewById(R.id.pending_order_status)
        private val detailsView: LinearLayout = itemView.findViewById(R.id.pending_order_details)
        private val timeView: TextView = itemView.findViewById(R.id.pending_order_time)
        private val slView: TextView = itemView.findViewById(R.id.pending_order_sl)
        private val priceValueView: TextView = itemView.findViewById(R.id.pending_order_price_value)
        private val tpView: TextView = itemView.findViewById(R.id.pending_order_tp)
        private val ticketView: TextView = itemView.findViewById(R.id.pending_order_ticket)

        fun bind(order: Order) {
            // Listeners are set again on every bind because holders are reused, so each closure
            // captures the order now shown.
            itemView.setOnClickListener {
                onClick?.invoke(order)
            }
            // Long click toggles the expanded details of this order
            itemView.setOnLongClickListener {
                if (expandedOrders.contains(order.ticket)) {
                    expandedOrders.remove(order.ticket)
                } else {
                    expandedOrders.add(order.ticket)
                }
                // Rebinding the row makes bind read the updated set and show or hide the details
                // panel.
                notifyItemChanged(bindingAdapterPosition)
                true
            }
            symbolView.text = order.symbol ?: "N/A"

            // Type
            val typeText = when (order.type) {
                // Codes 0 to 7 get names, and any other value shows the generic "order".
                0 -> "buy"
                1 -> "sell"
                2 -> "buy limit"
                3 -> "sell limit"
                4 -> "buy stop"
                5 -> "sell stop"
                6 -> "buy stop limit"
                7 -> "sell stop limit"
                else -> "order"
            }
            typeView.text = typeText

            // Set text color based on order type
            val textColor = if (order.type % 2 == 0)
                ContextCompat.getColor(typeView.context, R.color.primary_blue)
            else
                ContextCompat.getColor(typeView.context, R.color.red)
            // Even codes are buy variants and are shown blue, while odd codes are sell variants
            // and are shown red. For example, 3 (sell limit) is red.
            typeView.setTextColor(textColor)

            // Volume at price
            val digits = order.digits
            val volumeStr = "%.2f".format(order.volume)
            // Volume always gets two decimals and price gets the order's digits. For example,
            // volume 0.1, price 1.1 and digits 5 give "0.10 at 1.10000".
            val priceStr = "%.${digits}f".format(order.price)
            volumeAtPriceView.text = "$volumeStr at $priceStr"

            // Status
            statusView.text = "placed"

            // Expandable details
            val expanded = expandedOrders.contains(order.ticket)
            if (expanded) {
                detailsView.visibility = View.VISIBLE
                timeView.text = DateFormatter.formatDateWithPatternFromEpoch(order.time, "yyyy.MM.dd HH:mm:ss")
                // A stop loss or take profit of zero or less is shown as an em dash.
                slView.text = if (order.sl > 0) "%.${order.digits}f".format(order.sl) else "\u2014"
                priceValueView.text = "%.${order.digits}f".format(order.price)
                tpView.text = if (order.tp > 0) "%.${order.digits}f".format(order.tp) else "\u2014"
                ticketView.text = "#${order.ticket}"
            } else {
                // Collapsing only hides the panel, and the detail texts are overwritten on the
                // next expand.
                detailsView.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingOrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pending_order, parent, false)
        return PendingOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PendingOrderViewHolder, position: Int) {
        val order = pendingOrders[position]
        holder.bind(order)
    }

    override fun getItemCount() = pendingOrders.size
}
