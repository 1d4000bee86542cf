/*
 * Shows a tree of categories and symbols as one flat, indented list that can collapse branches or
 * switch to a flat search view, and records which symbols the user picks. The code expects
 * allItems in depth-first order, with each child after its parent at a greater level.
 * rebuildFromExpansion derives the visible list from that order, and filterSymbols can replace it
 * with search matches. A category click flips its expanded flag and rebuilds the list. A symbol
 * click toggles its name in selectedSymbols and recolors that row. Each symbol row also shows two
 * flags taken from the first six characters of its name.
 */
package brarorex.nextgen.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import brarorex.nextgen.R

class SymbolSelectionAdapter(private val allItems: List<ListItem>) :
    RecyclerView.Adapter<SymbolSelectionAdapter.SymbolViewHolder>() {

    // Expandable category model
    sealed class ListItem {
        /**
         * Depth in the tree; the collapse scan compares it between items, and bind multiplies it
         * by the indent step.
         */
        abstract val level: Int

        /**
         * expanded is mutable so a click can flip it on the shared object in allItems, which keeps
         * the state across rebuilds and searches.
         */
        data class Category(
            val name: String,
            val path: String,
            override val level: Int,
            var expanded: Boolean = false
        ) : ListItem()

        data class Symbol(
            val parentPath: String,
            val name: String,
            val time: String,
            override val level: Int
        ) : ListItem()
    }

    companion object {
        private const val INDENT_DP = 16
    }

    /**
     * The rows actually displayed; init replaces this copy at once so collapsed branches start
     * hidden.
     */
    private var filtered: MutableList<ListItem> = allItems.toMutableList()
    /**
     * Holds symbol names, not positions, so a selection survives filtering and rebuilding.
     */
    val selectedSymbols: MutableList<String> = mutableListOf()

    init {
        rebuildFromExpansion()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_symbol_selection, parent, false)
        return SymbolViewHolder(view)
    }

    override fun onBindViewHolder(holder: SymbolViewHolder, position: Int) {
        holder.bind(filtered[position])
    }

    override fun getItemCount(): Int = filtered.size

    /**
     * The query is uppercased but names are not, so "eur" becomes "EUR" and matches "EURUSD" and
     * "GBPEUR" only if names are stored uppercase; categories are dropped from results.
     */
    fun filterSymbols(query: String) {
        if (query.isEmpty()) {
            // Re-apply expanded/collapsed state filtering from the tree
            rebuildFromExpansion()
        } else {
            val upperQuery = query.uppercase(Locale.ROOT)
            // In search mode, show only matching symbols as a flat list
            filtered = allItems.filter { it is ListItem.Symbol && it.name.contains(upperQuery) }.toMutableList()
            notifyDataSetChanged()
        }
    }

    fun setSelectedSymbols(symbols: List<String>) {
        selectedSymbols.clear()
        selectedSymbols.addAll(symbols)
        notifyDataSetChanged()
    }

    /**
     * Tracks the level of the last collapsed category and skips deeper items until one at that
     * level or shallower appears. Example with levels A(0, collapsed), s(1), B(0): A is added and
     * sets the hide level to 0, s at 1 is skipped, and B at 0 resets it and is added.
     */
    private fun rebuildFromExpansion() {
        val out = mutableListOf<ListItem>()
        var hideBelowLevel = Int.MAX_VALUE
        for (item in allItems) {
            val level = item.level
            // If we have an active hide level, skip children until we find a sibling/ancestor at same level
            if (level <= hideBelowLevel) {
                // We are out of the collapsed subtree
                hideBelowLevel = Int.MAX_VALUE
            } else {
                // Still inside a collapsed branch
                continue
            }

            out.add(item)

            if (item is ListItem.Category && !item.expanded) {
                // Collapsed: hide everything below this node until next sibling/parent
                hideBelowLevel = item.level
            }
        }
        filtered = out
        notifyDataSetChanged()
    }

    inner class SymbolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addIcon: ImageView = itemView.findViewById(R.id.iv_expand)
        private val folderIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        private val flag: TextView = itemView.findViewById(R.id.tv_flag)
        private val title: TextView = itemView.findViewById(R.id.tv_symbol_title)
        private val sub: TextView = itemView.findViewById(R.id.tv_symbol_sub)
        private val basePaddingLeft: Int = itemView.paddingLeft

        fun bind(item: ListItem) {
            val density = itemView.resources.displayMetrics.density
            // At density 2.0 the step is 32 px, so a level-2 row starts 64 px past its base
            // padding.
            val indentPx = (INDENT_DP * density).toInt()
            val startPadding = basePaddingLeft + (item.level * indentPx)
            itemView.setPadding(startPadding, itemView.paddingTop, itemView.paddingRight, itemView.paddingBottom)
            if (item is ListItem.Category) {
                // Show folder icon, hide add icon
                addIcon.visibility = View.GONE
                folderIcon.visibility = View.VISIBLE
                folderIcon.setImageResource(R.drawable.ic_blue_folder_icon)

                flag.visibility = View.GONE
                sub.visibility = View.GONE
                title.text = item.name
                // Clears any selection tint left when a recycled symbol row is reused for a
                // category.
                itemView.setBackgroundColor(0)
                // The listener captures this item, so flipping expanded updates the tree entry
                // itself before the visible list is recomputed.
                itemView.setOnClickListener {
                    // Toggle expand/collapse by flipping state and recomputing visible items
                    item.expanded = !item.expanded
                    rebuildFromExpansion()
                }
            } else if (item is ListItem.Symbol) {
                // Show add icon, hide folder icon
                addIcon.visibility = View.VISIBLE
                addIcon.setImageResource(R.drawable.ic_add)
                folderIcon.visibility = View.GONE

                flag.visibility = View.VISIBLE
                sub.visibility = View.VISIBLE
                title.text = item.name
                sub.text = item.time
                flag.text = symbolFlag(item.name)
                val selected = selectedSymbols.contains(item.name)
                applySelectionBackground(selected)

                // Recolors only this row directly instead of notifying the adapter, so the list
                // does not rebind.
                val toggle: (View) -> Unit = {
                    if (selectedSymbols.contains(item.name)) {
                        selectedSymbols.remove(item.name)
                    } else {
                        selectedSymbols.add(item.name)
                    }
                    val nowSelected = selectedSymbols.contains(item.name)
                    applySelectionBackground(nowSelected)
                }

                itemView.setOnClickListener(toggle)
                addIcon.setOnClickListener(toggle)
            }
        }

        private fun applySelectionBackground(selected: Boolean) {
            itemView.setBackgroundColor(if (selected) Color.parseColor("#CDEFF8") else Color.TRANSPARENT)
        }
    }

    // region: flag emoji helpers
    private fun toFlagEmoji(countryCode: String): String {
        val cc = countryCode.uppercase(Locale.ROOT)
        // Maps a letter onto the Unicode regional indicator range, so 'U' gives 0x1F1E6 + 20; it
        // needs at least two letters, and currencyFlag only passes two-letter codes.
        val first = 0x1F1E6 + (cc[0].code - 'A'.code)
        val second = 0x1F1E6 + (cc[1].code - 'A'.code)
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    private fun currencyFlag(ccyOrSymbol: String?): String {
        val code = ccyOrSymbol?.uppercase(Locale.ROOT)
        val cc = when (code) {
            "USD" -> "US"
            "EUR" -> "EU"
            "GBP" -> "GB"
            "JPY" -> "JP"
            "CAD" -> "CA"
            "AUD" -> "AU"
            "NZD" -> "NZ"
            "CHF" -> "CH"
            "CNY" -> "CN"
            else -> ""
        }
        // Codes not in the table get a fallback glyph instead of a flag.
        return if (cc.isNotEmpty()) toFlagEmoji(cc) else "\uD83D\uDCB0"
    }

    private fun symbolFlag(symbol: String): String {
        // Reads the first six characters as two three-letter codes, so "EURUSD" gives the EU flag
        // and then the US flag. Characters past six are ignored, and shorter names get two
        // fallback glyphs.
        if (symbol.length >= 6) {
            val base = symbol.substring(0, 3)
            val quote = symbol.substring(3, 6)
            return currencyFlag(base) + currencyFlag(quote)
        }
        return "\uD83D\uDCB0\uD83D\uDCB0"
    }
    // endregion
}
