/*
 * Shows a fixed list of hedge positions in a RecyclerView, each row giving symbol, side, volume,
 * profit and entry versus current price. A full bind sets the static fields, installs the click
 * callback and then fills the dynamic fields through updateDynamic. A bind with any payload calls
 * only updateDynamic, so profit and price can be refreshed without rebinding the row. Live prices
 * come from GlobalState quotes looked up by symbol, and profit comes from ProfitCalculator.
 */
package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.R
import brarorex.nextgen.model.Position
import brarorex.nextgen.model.Quote
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.util.ProfitCalculator

class HedgePositionAdapter(
    private val hedgePositions: List<Position>,
    private val onHedgeClick: (Position) -> Unit
) : RecyclerView.Adapter<HedgePositionAdapter.HedgePositionViewHolder>() {

    init {
        // Stable ids let RecyclerView keep row identity across notifications, and they rely on
        // getItemId below returning a distinct value for each row.
        setHasStableIds(true)
    }

    /**
     * The position ticket is the row id, so tickets must be unique within hedgePositions or rows
     * will be confused with each other.
     */
    override fun getItemId(position: Int): Long = hedgePositions[position].ticket

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HedgePositionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hedge_position, parent, false)
        return HedgePositionViewHolder(view)
    }

    override fun onBindViewHolder(holder: HedgePositionViewHolder, position: Int) {
        holder.bind(hedgePositions[position], position)
    }

    // With payloads only the dynamic fields are refreshed.
    override fun onBindViewHolder(holder: HedgePositionViewHolder, position: Int, payloads: MutableList<Any>) {
        // The payload contents are never inspected, so any non-empty list takes the partial path.
        if (payloads.isNotEmpty()) {
            holder.updateDynamic(hedgePositions[position])
        } else {
            // The base implementation forwards to the two-argument onBindViewHolder, which gives a
            // full bind.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = hedgePositions.size

    inner class HedgePositionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolText: TextView = itemView.findViewById(R.id.hedge_symbol)
        private val typeVolumeText: TextView = itemView.findViewById(R.id.hedge_type_volume)
        private val profitText: TextView = itemView.findViewById(R.id.hedge_profit)
        private val pricesText: TextView = itemView.findViewById(R.id.hedge_prices)

        fun bind(position: Position, index: Int) {
            // Symbol
            symbolText.text = position.symbol

            // Type & volume
            val type = if (position.isBuyPosition()) "buy" else "sell"
            // For example, a buy of volume 0.1 reads "buy 0.1".
            typeVolumeText.text = "$type ${position.volume}"
            typeVolumeText.setTextColor(
                ContextCompat.getColor(
                    typeVolumeText.context,
                    if (position.isBuyPosition()) R.color.primary_blue else R.color.red
                )
            )

            // Dynamic bits
            updateDynamic(position)

            // Click
            itemView.setOnClickListener { onHedgeClick(position) }
        }

        fun updateDynamic(position: Position) {
            // Profit
            val profitValue = ProfitCalculator.calculatePositionProfit(position)
            // The value is formatted with the default locale to two decimals, so 12.3456 shows as
            // 12.35.
            profitText.text = String.format("%.2f", profitValue)
            profitText.setTextColor(
                ContextCompat.getColor(
                    profitText.context,
                    when {
                        // A profit of exactly zero falls through to the neutral text_secondary
                        // colour.
                        profitValue > 0 -> R.color.primary_blue
                        profitValue < 0 -> R.color.red
                        else   -> R.color.text_secondary
                    }
                )
            )

            // Prices (live)
            val quote: Quote? = position.symbol?.let { GlobalState.getQuoteForSymbol(it) }
            // Decimal places follow the live quote when one exists and the position's own digits
            // otherwise; with 5 the pattern becomes "%.5f → %.5f".
            val numDigits = quote?.digits ?: position.digits
            // A buy is priced at the bid and a sell at the ask. A known symbol with no quote yet
            // shows 0.0 as the current price.
            val curPrice: Number? = if (position.symbol != null) ((if (position.isBuyPosition()) quote?.bid else quote?.ask) ?: 0.0) else null
            pricesText.text = String.format(
                "%.${numDigits}f → %.${numDigits}f",
                position.price,
                curPrice
            )
        }
    }
}
