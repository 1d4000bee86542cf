package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

internal class PositionSymbolComparator : Comparator<Position> {

    /**
     * compareValues orders a null symbol before any non-null one; equal symbols give 0.
     */
    override fun compare(a: Position, b: Position): Int = compareValues(a.symbol, b.symbol)
}
