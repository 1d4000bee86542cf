/*
 * Orders positions by close time, ascending; any null close time sorts first.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionTimeCloseComparator : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.timeClose, b.timeClose)
}
