/*
 * Describes a grid of square subplots and compares the side used with the side requested.
 */
package com.talbetec.data.squareplot

import kotlin.math.abs

data class SquareSubdivisionGrid(
    val rows: Int,
    val columns: Int,
    val totalSubplots: Int,
    val subplotAreaM2: Double,
    val coveredAreaM2: Double,
    val subplotSideM: Double = 0.0,
    val requestedSideM: Double = 0.0
) {
    /**
     * A 1e-9 m tolerance ignores floating-point noise.
     */
    val adjusted: Boolean
        get() = abs(subplotSideM - requestedSideM) > 1e-9

    /**
     * Difference in centimetres, e.g. 10.0 used versus 10.05 requested gives 5.0.
     */
    val adjustmentCm: Double
        get() = abs(subplotSideM - requestedSideM) * 100.0
}
