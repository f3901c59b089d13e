/*
 * Summarises one stratum's plots, areas, optional weight and per-hectare statistics; volume may be
 * absent.
 */
package com.talbetec.data.squareplot

data class SquareStratumResult(
    val name: String,
    val plots: Int,
    val evaluatedAreaHa: Double,
    val areaHa: Double?,
    val weight: Double?,
    val individuals: Int,
    val speciesRichness: Int,
    val densityHa: SquareMetricStatistics,
    val basalAreaM2Ha: SquareMetricStatistics,
    val volumeM3Ha: SquareMetricStatistics?,
) {
    /**
     * Variance needs two or more plots, so a single plot gives false.
     */
    val hasOwnVariance: Boolean get() = plots >= 2
}
