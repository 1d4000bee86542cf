/*
 * Fills a ListView-style list with closed deals, reusing recycled row views and rebuilding the
 * formatters on each getView call. updateData swaps in a new list and notifies, and getView then
 * reads straight from that list. Deals with zero volume are shown as account operations labelled
 * balance, credit or charge, while the rest show side, lot size and price. Every row also shows
 * time, profit, ticket, order, swap, commission and an optional comment.
 */
package brarorex.nextgen.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import brarorex.nextgen.R
import brarorex.nextgen.model.Deal
import brarorex.nextgen.util.DateFormatter
import java.text.NumberFormat
import java.util.Locale

class HistoryDealAdapter(private var deals: List<Deal>) : BaseAdapter() {

    override fun getCount(): Int = deals.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateData(newDeals: List<Deal>) {
        deals = newDeals
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any = deals[position]
    /**
     * The id is just the index, so an id does not follow its deal when updateData reorders or
     * replaces the list.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView still carries the previous deal's text and colours, which is why
        // every branch below sets each field.
        val view = convertView ?: LayoutInflater.from(parent?.context)
            .inflate(R.layout.item_history_deal, parent, false)

        val deal = deals[position]

        val symbolText: TextView = view.findViewById(R.id.history_deal_symbol)
        val typeText: TextView = view.findViewById(R.id.history_deal_type)
        val volumePriceText: TextView = view.findViewById(R.id.history_deal_volume_price)
        val dateText: TextView = view.findViewById(R.id.history_deal_date)
        val profitText: TextView = view.findViewById(R.id.history_deal_profit)
        val dealText: TextView = view.findViewById(R.id.deal_deal)
        val orderText: TextView = view.findViewById(R.id.deal_order)
        val swapText: TextView = view.findViewById(R.id.deal_swap)
        val chargeText: TextView  = view.findViewById(R.id.order_charge)
        val commentText: TextView  = view.findViewById(R.id.deal_comment)
        val commentLayout: LinearLayout  = view.findViewById(R.id.comment_linear)

        // Prices keep two to five decimals, so 1.2 shows as 1.20 and 1.234567 as 1.23457, with
        // separators from the default locale.
        val priceFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 5
            minimumFractionDigits = 2
        }
        val profitFormat = NumberFormat.getInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
        }

        // Zero volume, compared exactly, is the only test for a non-trade row.
        val isBalanceOrCharge = deal.volume == 0.0

        var symbol : String? = deal.symbol
        if(isBalanceOrCharge) {
            // Type 2 is balance, 3 is credit and any other type is charge.
            symbol = if(deal.type == 2) { "balance" } else if(deal.type == 3) { "credit" } else { "charge" }
        }
        symbolText.text = symbol

        if (!isBalanceOrCharge) {
            // Type 0 is buy and every other type is shown as sell.
            typeText.text = if (deal.type == 0) "buy" else "sell"
            typeText.setTextColor(ContextCompat.getColor(view.context, if (deal.type == 0) R.color.primary_blue else R.color.red))

            // Volume is divided by 10000, so 1000 becomes a lot size of 0.10.
            val lotSize : Double = (deal.volume / 10000.0)
            val fmtLotSize : String  = String.format(Locale.getDefault(), "%.2f", lotSize)
            volumePriceText.text = "$fmtLotSize at ${priceFormat.format(deal.price)}"
        } else {
            typeText.text = ""
            // The empty type text still gets a colour so that a recycled row does not keep a buy
            // or sell colour.
            typeText.setTextColor(ContextCompat.getColor(view.context, R.color.secondary_blue))
            volumePriceText.text = "-"
        }

        dateText.text = DateFormatter.formatDateFromEpoch(deal.time)
        profitText.text = profitFormat.format(deal.profit)
        // Zero profit is coloured red like a loss, since only values above zero get blue.
        profitText.setTextColor(
            ContextCompat.getColor(
                view.context,
                if (deal.profit > 0) R.color.primary_blue else R.color.red
            )
        )
        dealText.text = deal.ticket.toString()
        orderText.text = deal.order.toString()
        swapText.text = profitFormat.format(deal.swap)
        chargeText.text = profitFormat.format(deal.commission)
        commentText.text = deal.comment
        commentLayout.visibility = if(deal.comment.isNullOrEmpty()) View.GONE else View.VISIBLE

        return view
    }
}
