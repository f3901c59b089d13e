/*
 * Orders plot records by their number in ascending order, using compareValues.
 */
package com.talbetec.data.squareplot

private class PlotRecordByNumber : Comparator<SquarePlotRecord> {
    override fun compare(
        a: SquarePlotRecord,
        b: SquarePlotRecord
    ): Int = compareValues(a.number, b.number)
}
