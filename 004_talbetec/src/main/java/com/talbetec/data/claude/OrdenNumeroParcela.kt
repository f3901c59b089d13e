/*
 * Comparator that orders SquarePlotRecord entries by number ascending with compareValues; ties
 * return zero, so a stable sort keeps their input order.
 */
package com.talbetec.data.claude

import com.talbetec.data.squareplot.SquarePlotRecord
import kotlin.comparisons.compareValues

private class OrdenNumeroParcela : Comparator<SquarePlotRecord> {
    override fun compare(a: SquarePlotRecord, b: SquarePlotRecord): Int = compareValues(a.number, b.number)
}
