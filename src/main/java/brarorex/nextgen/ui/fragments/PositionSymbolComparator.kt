package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionSymbolComparator : Comparator<Position> {
    /**
     * A null symbol sorts as an empty string, before any named symbol.
     */
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.symbol ?: "", b.symbol ?: "")
}
