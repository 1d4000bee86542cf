package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Deal

/**
 * Comparator for sorting deals by symbol
 */
private class DealSymbolComparator : Comparator<Deal> {
    /**
     * A null symbol sorts as an empty string, before any named symbol.
     */
    override fun compare(a: Deal, b: Deal): Int {
        return compareValues(a.symbol ?: "", b.symbol ?: "")
    }
}
