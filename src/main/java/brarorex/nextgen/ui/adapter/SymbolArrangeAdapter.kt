package brarorex.nextgen.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import brarorex.nextgen.R

/**
 * RecyclerView adapter showing a reorderable list of symbols.
 */
class SymbolArrangeAdapter(
    symbols: List<String>
) : RecyclerView.Adapter<SymbolArrangeAdapter.SymbolArrangeViewHolder>() {
    
    /**
     * Reordering works on this list, a new list made by toMutableList, so moves never write into
     * the caller's list.
     */
    private val symbols = symbols.toMutableList()
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolArrangeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_symbol_arrange, parent, false)
        return SymbolArrangeViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: SymbolArrangeViewHolder, position: Int) {
        holder.bind(symbols[position])
    }
    
    override fun getItemCount(): Int = symbols.size
    
    /**
     * Moves a symbol to a new position; out-of-range positions are ignored.
     * @param fromPosition current position
     * @param toPosition target position
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition == toPosition) return
        // Both positions are checked before the removal. Remove-then-insert keeps the size, so
        // toPosition is still valid for add. Example: [A, B, C] moving 0 to 2 gives [B, C, A].
        if (fromPosition in symbols.indices && toPosition in symbols.indices) {
            val item = symbols.removeAt(fromPosition)
            symbols.add(toPosition, item)
            // Runs only after the list has changed, with the same two indices.
            notifyItemMoved(fromPosition, toPosition)
        }
    }
    
    /**
     * Returns a snapshot of the symbols in their current order.
     */
    fun currentSymbols(): List<String> = symbols.toList()
    
    inner class SymbolArrangeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolName: TextView = itemView.findViewById(R.id.tv_arrange_symbol_name)
        
        fun bind(symbol: String) {
            symbolName.text = symbol
        }
    }
}
