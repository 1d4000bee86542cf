/*
 * Orders positions by their time field, ascending; any null time sorts first.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionTimeComparator : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.time, b.time)
}
