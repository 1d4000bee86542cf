package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Deal

/**
 * Comparator for sorting deals by type
 */
private class DealTypeComparator : Comparator<Deal> {
    /**
     * Equal types return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Deal, b: Deal): Int {
        return compareValues(a.type, b.type)
    }
}
