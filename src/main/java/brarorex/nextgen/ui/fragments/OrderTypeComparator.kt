package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Order

/**
 * Comparator for sorting orders by type
 */
private class OrderTypeComparator : Comparator<Order> {
    /**
     * Equal types return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.type, b.type)
    }
}
