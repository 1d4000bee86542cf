/*
 * Orders positions by type, treating a null type as empty so it sorts first.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionTypeComparator : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.type ?: "", b.type ?: "")
}
