package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Deal

/**
 * Comparator for sorting deals by profit
 */
private class DealProfitComparator : Comparator<Deal> {
    /**
     * Equal profits return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Deal, b: Deal): Int {
        return compareValues(a.profit, b.profit)
    }
}
