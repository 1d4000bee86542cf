package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Order

/**
 * Comparator for sorting orders by symbol
 */
private class OrderSymbolComparator : Comparator<Order> {
    /**
     * A null symbol sorts as an empty string, before any named symbol.
     */
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.symbol ?: "", b.symbol ?: "")
    }
}
