/*
 * Holds one diameter class's totals for a square plot, with bounds in cm; volumes are nullable,
 * and two counts record how many trees had volume resolved or missing.
 */
package com.talbetec.data.squareplot

data class SquareDiameterClassResult(
    val lowerInclusiveCm: Double,
    val upperExclusiveCm: Double,
    val individuals: Int,
    val speciesRichness: Int,
    val densityHa: Double,
    val basalAreaM2: Double,
    val basalAreaM2Ha: Double,
    val volumeM3: Double?,
    val volumeM3Ha: Double?,
    val volumeResolvedTrees: Int,
    val volumeMissingTrees: Int
)
