package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Deal

/**
 * Comparator for sorting deals by volume
 */
private class DealVolumeComparator : Comparator<Deal> {
    /**
     * Equal volumes return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Deal, b: Deal): Int {
        return compareValues(a.volume, b.volume)
    }
}
