/*
 * Shows the current account's quote symbols in a list the user can reorder by long-press drag, and
 * saves the new order. On view creation, initializeViews wires the buttons, then setupRecyclerView
 * builds the list through buildDisplayedSymbols and attaches the drag helper. All shared state
 * lives in GlobalState, keyed by the current account's string form. OK writes both the saved order
 * and the visible symbols, while Back writes nothing, and both return to the quotes tab.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.SymbolArrangeAdapter
import brarorex.nextgen.util.PreferencesManager
import java.util.Locale

class SymbolArrangeFragment : Fragment() {
    
    /**
     * Both lateinit fields are assigned only during onViewCreated, so reading them before then
     * throws.
     */
    private lateinit var recyclerViewSymbols: RecyclerView
    private lateinit var symbolArrangeAdapter: SymbolArrangeAdapter
    
    companion object {
        const val TAG = "SymbolArrangeFragment"
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, 
        container: ViewGroup?, 
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_symbol_arrange, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Buttons are wired before the adapter exists, which works because the OK listener reads
        // the adapter only when tapped.
        initializeViews(view)
        setupRecyclerView()
    }
    
    override fun onResume() {
        super.onResume()
        
        // Save current fragment state for persistence
        PreferencesManager.getInstance().setLastFragment(R.id.symbolArrangeFragment)
    }
    
    private fun initializeViews(view: View) {
        recyclerViewSymbols = view.findViewById(R.id.recycler_view_arrange_symbols)
        
        // Set up back and OK buttons
        val btnBack = view.findViewById<ImageButton>(R.id.btn_back_symbol_arrange)
        val btnOk = view.findViewById<ImageButton>(R.id.btn_ok_symbol_arrange)
        
        // Drag changes live only in the adapter, so leaving here discards them.
        btnBack.setOnClickListener {
            (activity as MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }
        
        btnOk.setOnClickListener {
            // Get the rearranged symbol order
            val newOrder = symbolArrangeAdapter.currentSymbols()
            // This key must match the one buildDisplayedSymbols uses, or the saved order will
            // never be found again.
            val accountKey = GlobalState.currentAccount.toString()
            
            // Save the new order for this account
            GlobalState.savedSymbolOrder[accountKey] = newOrder.toMutableList()
            
            // Update the visible symbols with the reordered list
            GlobalState.setVisibleSymbols(newOrder)
            
            Log.d(TAG, "Saved symbol order with ${newOrder.size} symbols")
            
            // Return to quotes fragment
            (activity as MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }
    }
    
    private fun setupRecyclerView() {
        val displaySymbols = buildDisplayedSymbols()
        
        symbolArrangeAdapter = SymbolArrangeAdapter(displaySymbols)
        recyclerViewSymbols.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewSymbols.adapter = symbolArrangeAdapter
        
        // Vertical long-press drag to reorder, no swipe
        val touchCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Positions come from the adapter. Returning true tells ItemTouchHelper the move
                // happened, so the drag keeps following the finger.
                symbolArrangeAdapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }
            
            // Any row starts dragging on long-press, with no separate handle needed.
            override fun isLongPressDragEnabled(): Boolean = true
            
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // The idle state can pass a null holder, hence the safe calls. Only the drag state
                // enlarges the row.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.animate()?.scaleX(1.05f)?.scaleY(1.05f)?.setDuration(120)?.start()
                }
            }
            
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // This resets the scale after a drop or a cancelled drag.
                viewHolder.itemView.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
            
            // The swipe directions are 0, so this is never triggered.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }

        ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerViewSymbols)
    }
    
    private fun buildDisplayedSymbols(): List<String> {
        val accountKey = GlobalState.currentAccount.toString()
        // A missing or empty visible list means no symbol filter is applied.
        val visibleSymbols = GlobalState.visibleSymbols[accountKey] ?: emptyList<String>()

        // Build list from available quotes
        val filteredQuotes = if (visibleSymbols.isNotEmpty()) {
            GlobalState.quotes.values.filter { quote ->
                val symbol = quote.symbol
                // Quotes whose spread is Int.MAX_VALUE are left out in both branches.
                symbol != null && visibleSymbols.contains(symbol) && quote.spread != Int.MAX_VALUE
            }
        } else {
            GlobalState.quotes.values.filter { quote ->
                quote.spread != Int.MAX_VALUE
            }
        }

        // distinct keeps a symbol shared by several quotes from appearing more than once.
        val initialSymbols = filteredQuotes.mapNotNull { it.symbol }.distinct().toMutableList()
        val savedOrder = GlobalState.savedSymbolOrder[accountKey] ?: emptyList<String>()

        // Apply saved order if present, append any remaining symbols alphabetically
        return if (savedOrder.isNotEmpty()) {
            // Saved entries no longer present are dropped. For example, saved [C, A, X] and
            // available [A, B, C] give ordered [C, A], remaining [B], result [C, A, B].
            val ordered = savedOrder.filter { it in initialSymbols }.toMutableList()
            val remaining = initialSymbols.filter { it !in ordered }.sortedBy { it.uppercase(Locale.getDefault()) }
            ordered.addAll(remaining)
            ordered
        } else {
            // Sorting by the default-locale uppercase form ignores letter case.
            initialSymbols.sortedBy { it.uppercase(Locale.getDefault()) }
        }
    }
}
