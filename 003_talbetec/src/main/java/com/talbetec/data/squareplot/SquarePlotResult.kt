/*
 * Holds one plot's computed summary: tree and species counts, per-species tallies, density, basal
 * area, nullable volume totals with counts of resolved and missing trees, and diversity.
 */
package com.talbetec.data.squareplot

data class SquarePlotResult(
    val plotId: String,
    val plotNumber: Int,
    val individuals: Int,
    val speciesRichness: Int,
    val speciesCounts: Map<String, Int>,
    val densityHa: Double,
    val basalAreaM2: Double,
    val basalAreaM2Ha: Double,
    val volumeM3: Double?,
    val volumeM3Ha: Double?,
    val volumeResolvedTrees: Int,
    val volumeMissingTrees: Int,
    val diversity: SquareDiversityResult
)
