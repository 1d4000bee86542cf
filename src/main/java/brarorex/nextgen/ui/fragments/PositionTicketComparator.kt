/*
 * Orders positions by ticket, ascending; any null ticket sorts first.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionTicketComparator : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.ticket, b.ticket)
}
