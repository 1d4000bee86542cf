/*
 * Lets the user choose which symbols are visible. It builds a folder tree from each symbol's path,
 * falling back to its desc and then to "All", flattens that tree into category and symbol rows for
 * SymbolSelectionAdapter, and pre-selects the current account's visible symbols. Typing in the
 * search box filters the rows. Save writes the adapter's selection to GlobalState and navigates
 * up, while close returns to the quotes tab without writing anything.
 */
package brarorex.nextgen.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.SortedMap
import brarorex.nextgen.MainActivity
import brarorex.nextgen.R
import brarorex.nextgen.states.GlobalState
import brarorex.nextgen.ui.adapter.SymbolSelectionAdapter
import brarorex.nextgen.util.DateFormatter
import brarorex.nextgen.util.PreferencesManager

/**
 * Symbol Selection Fragment for managing symbol visibility in QuotesFragment.
 * Shows symbols grouped in a folder hierarchy built from their paths.
 */
class SymbolSelectFragment : Fragment() {

    companion object {
        const val TAG = "SymbolSelectFragment"
    }

    private lateinit var searchInput: EditText
    private lateinit var recyclerViewSymbols: RecyclerView
    private lateinit var symbolAdapter: SymbolSelectionAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_symbol_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This order matters because initializeViews sets the two view fields and
        // setupRecyclerView sets symbolAdapter, which the search listener and the save click both
        // read; running them in another order would hit an uninitialized lateinit property.
        initializeViews(view)
        setupRecyclerView()
        setupSearchListener()
    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the last fragment on every resume, not just on first creation.
        PreferencesManager.getInstance().setLastFragment(R.id.symbolSelectFragment)
    }

    private fun initializeViews(view: View) {
        searchInput = view.findViewById(R.id.et_search_symbol)
        recyclerViewSymbols = view.findViewById(R.id.recycler_view_symbols)

        val closeButton = view.findViewById<ImageButton>(R.id.btn_close_symbol_select)
        val saveButton = view.findViewById<ImageButton>(R.id.btn_save_symbol_select)

        // Nothing is written to GlobalState here, so checkbox changes made since the screen opened
        // are dropped.
        closeButton.setOnClickListener {
            Log.d(TAG, "Close button clicked - discarding changes")
            (activity as MainActivity).navigateFromOtherToTab(R.id.quotesFragment)
        }
        saveButton.setOnClickListener {
            Log.d(TAG, "Save button clicked - persisting symbol visibility changes")

            // Update the volatile memory with current selection
            val selectedSymbols = symbolAdapter.selectedSymbols
            // The save click is the only place the adapter's selection reaches GlobalState.
            GlobalState.setVisibleSymbols(selectedSymbols)

            // Return to parent fragment
            Navigation.findNavController(view).navigateUp()
        }
    }

    private fun setupRecyclerView() {
        val items = buildRealItems()

        // Create adapter
        symbolAdapter = SymbolSelectionAdapter(items.toMutableList())

        // Pre-select symbols currently visible (from GlobalState volatile memory)
        val visibleSymbols = GlobalState.visibleSymbols[GlobalState.currentAccount.toString()] ?: emptyList()

        // Collect all symbol names
        val allSymbolNames = items.filterIsInstance<SymbolSelectionAdapter.ListItem.Symbol>()
            .map { symbol -> symbol.name }
            .toSet()

        // Visible symbols are looked up by the current account's string form, and a missing entry
        // counts as empty. Both branches call setSelectedSymbols, so the adapter always starts
        // from an explicit selection.
        if (visibleSymbols.isNotEmpty()) {
            // Restore the previous selection
            symbolAdapter.setSelectedSymbols(visibleSymbols)
            Log.d(TAG, "Initialized adapter with ${visibleSymbols.size} visible symbols")
        } else {
            symbolAdapter.setSelectedSymbols(emptyList())
            Log.d(TAG, "No visible symbols set")
        }

        recyclerViewSymbols.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewSymbols.adapter = symbolAdapter

        Log.d(TAG, "RecyclerView setup with ${allSymbolNames.size} symbols")
    }

    private fun setupSearchListener() {
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString() ?: ""
                // Runs on every keystroke with the full current text, and a null text is filtered
                // as "".
                symbolAdapter.filterSymbols(query)
                Log.d(TAG, "Filtering symbols with query: $query")
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Build a folder hierarchy from real symbols using their 'path' metadata.
     * Emits a flat list suitable for RecyclerView, with indentation by level.
     */
    private fun buildRealItems(): MutableList<SymbolSelectionAdapter.ListItem> {
        // Entries without a symbol name are dropped before the tree is built.
        val symbols = GlobalState.symbols.filter { it.symbol != null }
        val quotes = GlobalState.quotes

        // Build a simple path tree
        val root = FolderNode("", "", -1)

        for (sym in symbols) {
            val symName = sym.symbol

            if (symName != null) {
                val rawPath = sym.path ?: sym.desc ?: "All"
                // Backslash and slash both split the path, and blank segments are discarded. For
                // example, "Forex\Majors/" becomes ["Forex", "Majors"], while "/" yields no
                // segments and falls back to ["All"].
                val parts = rawPath.split('\\', '/')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .ifEmpty { listOf("All") }

                var current = root
                var parentPath = ""
                for (part in parts) {
                    // Folder paths are always rejoined with a backslash, so "Forex/Majors" yields
                    // the nodes "Forex" and "Forex\Majors". getOrPut reuses an existing child, so
                    // symbols with a shared prefix share folders.
                    parentPath = if (parentPath.isEmpty()) part else "$parentPath\\$part"
                    val child = current.children.getOrPut(part) {
                        FolderNode(part, parentPath, current.level + 1)
                    }
                    current = child
                }
                // A symbol is filed only in its deepest folder, and a repeated name is added again
                // rather than merged.
                current.symbolNames.add(symName)
            }
        }

        val result = mutableListOf<SymbolSelectionAdapter.ListItem>()

        // The walk is depth-first over children in sorted name order. Each category row is
        // followed by all of its subfolders and only then by its own sorted symbols at level + 1.
        // For example, Forex holding subfolder Majors and symbol XAU emits Forex, Majors, the
        // symbols in Majors, and then XAU.
        fun emit(node: FolderNode) {
            for ((_, child) in node.children) {
                result.add(
                    SymbolSelectionAdapter.ListItem.Category(
                        name = child.name,
                        path = child.path,
                        level = child.level,
                        expanded = false
                    )
                )
                emit(child)
                // Emit symbols in this folder
                for (sym in child.symbolNames.sorted()) {
                    val q = quotes[sym]
                    // A missing quote or a timestamp of zero or less leaves the time column empty
                    // instead of formatting it.
                    val ts = q?.timestamp ?: 0L
                    val time = if (ts > 0) DateFormatter.formatTimeFromEpoch(ts) else ""
                    result.add(
                        SymbolSelectionAdapter.ListItem.Symbol(
                            parentPath = child.path,
                            name = sym,
                            time = time,
                            level = child.level + 1
                        )
                    )
                }
            }
        }

        emit(root)

        // Expand the first top-level category by default
        val firstCategory = result.firstOrNull { it is SymbolSelectionAdapter.ListItem.Category && it.level == 0 }
                as? SymbolSelectionAdapter.ListItem.Category
        // Only the alphabetically first top-level folder starts expanded. When there are no
        // symbols, the list is empty and nothing is expanded.
        firstCategory?.expanded = true

        return result
    }

    /**
     * The root node has an empty name and path and level -1, so top-level folders come out at
     * level 0. The sorted children map sets the display order.
     */
    private class FolderNode(val name: String, val path: String, val level: Int) {
        val children: SortedMap<String, FolderNode> = sortedMapOf()
        val symbolNames: MutableList<String> = mutableListOf()
    }

}
