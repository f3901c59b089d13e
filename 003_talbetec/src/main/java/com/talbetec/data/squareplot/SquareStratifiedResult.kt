/*
 * Holds a stratified square-plot analysis: per-stratum results plus pooled per-hectare metrics,
 * each nullable.
 */
package com.talbetec.data.squareplot

data class SquareStratifiedResult(
    val strata: List<SquareStratumResult>,
    val totalAreaHa: Double?,
    val evaluatedAreaHa: Double,
    val degreesOfFreedom: Int,
    val confidence: Double,
    val densityHa: SquareStratifiedMetric?,
    val basalAreaM2Ha: SquareStratifiedMetric?,
    val volumeM3Ha: SquareStratifiedMetric?,
    val strataWithoutArea: List<String>,
    val strataWithoutVariance: List<String>,
) {
    /**
     * Weighting needs an area for every stratum and at least two strata, so one stratum alone
     * gives false.
     */
    val canWeight: Boolean get() = strataWithoutArea.isEmpty() && strata.size >= 2
}
