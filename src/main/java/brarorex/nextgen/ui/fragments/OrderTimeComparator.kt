package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Order

/**
 * Comparator for sorting orders by time
 */
private class OrderTimeComparator : Comparator<Order> {
    /**
     * Equal times return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.time, b.time)
    }
}
