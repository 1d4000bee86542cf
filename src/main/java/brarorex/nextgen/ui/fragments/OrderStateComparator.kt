package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Order

/**
 * Comparator for sorting orders by state
 */
private class OrderStateComparator : Comparator<Order> {
    /**
     * A null state sorts as an empty string, before any named state.
     */
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.state ?: "", b.state ?: "")
    }
}
