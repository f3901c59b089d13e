/*
 * Groups one inventory's computed outputs, from summary and per-species rows to per-plot and
 * between-plot statistics; stratified defaults to null when not supplied.
 */
package com.talbetec.data.squareplot

data class SquareInventoryResult(
    val summary: SquareInventorySummary,
    val species: List<SquareSpeciesResult>,
    val diversity: SquareDiversityResult,
    val diameterClasses: List<SquareDiameterClassResult>,
    val plots: List<SquarePlotResult>,
    val samplingUnits: List<SquareSamplingUnitResult>,
    val betweenPlots: SquareBetweenPlotStatistics,
    val stratified: SquareStratifiedResult? = null,
)
