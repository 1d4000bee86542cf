package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Deal

/**
 * Comparator for sorting deals by time
 */
private class DealTimeComparator : Comparator<Deal> {
    /**
     * Equal times return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Deal, b: Deal): Int {
        return compareValues(a.time, b.time)
    }
}
