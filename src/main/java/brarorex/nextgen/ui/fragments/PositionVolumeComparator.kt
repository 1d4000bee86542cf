/*
 * Orders positions by volume, ascending; any null volume sorts first.
 */
package brarorex.nextgen.ui.fragments

import brarorex.nextgen.model.Position

private class PositionVolumeComparator : Comparator<Position> {
    override fun compare(a: Position, b: Position): Int =
        compareValues(a.volume, b.volume)
}
