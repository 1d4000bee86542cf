package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Order

/**
 * Comparator for sorting orders by volume
 */
private class OrderVolumeComparator : Comparator<Order> {
    /**
     * Equal volumes return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.volume, b.volume)
    }
}
