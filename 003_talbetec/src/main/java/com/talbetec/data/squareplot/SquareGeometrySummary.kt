/*
 * Bundles square-plot area, side, hectares, per-hectare expansion factor and an optional
 * subdivision grid.
 */
package com.talbetec.data.squareplot

data class SquareGeometrySummary(
    val areaM2: Double,
    val sideM: Double,
    val areaHa: Double,
    val expansionFactorHa: Double,
    val subdivision: SquareSubdivisionGrid?
)
