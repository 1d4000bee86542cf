package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

internal class PositionSymbolComparator : Comparator<Position> {
    /**
     * A null symbol sorts as an empty string, before any named symbol; equal symbols give 0.
     */
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.symbol ?: "", b.symbol ?: "")
}
