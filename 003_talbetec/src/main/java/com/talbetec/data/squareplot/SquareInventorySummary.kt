/*
 * Holds the totals of a square-plot inventory as one immutable value: plot and evaluated area in
 * square metres and hectares, counts, density, basal area and volume.
 */
package com.talbetec.data.squareplot

/**
 * Volume fields are nullable, while separate counts record how many trees had a volume resolved or
 * missing.
 */
data class SquareInventorySummary(
    val plotAreaM2: Double,
    val plotSideM: Double,
    val plotAreaHa: Double,
    val plotExpansionFactorHa: Double,
    val evaluatedAreaM2: Double,
    val evaluatedAreaHa: Double,
    val inventoryExpansionFactorHa: Double,
    val plots: Int,
    val subplots: Int,
    val frequencyUnitUsed: SquareFrequencyUnit,
    val samplingUnitsForFrequency: Int,
    val individuals: Int,
    val speciesRichness: Int,
    val densityHa: Double,
    val basalAreaM2: Double,
    val basalAreaM2Ha: Double,
    val volumeM3: Double?,
    val volumeM3Ha: Double?,
    val volumeResolvedTrees: Int,
    val volumeMissingTrees: Int,
)
