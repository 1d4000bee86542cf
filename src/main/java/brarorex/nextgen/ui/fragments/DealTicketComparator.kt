package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Deal

/**
 * Comparator for sorting deals by ticket
 */
private class DealTicketComparator : Comparator<Deal> {
    /**
     * Equal tickets return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Deal, b: Deal): Int {
        return compareValues(a.ticket, b.ticket)
    }
}
