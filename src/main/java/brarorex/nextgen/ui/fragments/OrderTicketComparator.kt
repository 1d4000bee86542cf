package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Order

/**
 * Comparator for sorting orders by ticket
 */
private class OrderTicketComparator : Comparator<Order> {
    /**
     * Equal tickets return zero, leaving their relative order to the sort.
     */
    override fun compare(a: Order, b: Order): Int {
        return compareValues(a.ticket, b.ticket)
    }
}
