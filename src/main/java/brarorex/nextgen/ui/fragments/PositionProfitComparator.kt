/*
 * Orders positions by profit, ascending; any null profit sorts first.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionProfitComparator : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.profit, b.profit)
}
