/*
 * Holds one species' derived stand figures as an immutable value; the figures are computed
 * wherever instances are built.
 */
package com.talbetec.data.squareplot

/**
 * Volume totals are nullable while resolved and missing tree counts are not, so a species can
 * carry counts with no volume. The Set keeps each method name only once.
 */
data class SquareSpeciesResult(
    val speciesKey: String,
    val speciesCode: String,
    val speciesName: String,
    val individuals: Int,
    val densityHa: Double,
    val abundanceAbsolute: Int,
    val abundanceRelativePct: Double,
    val frequencyOccurrences: Int,
    val frequencyAbsolutePct: Double,
    val frequencyRelativePct: Double,
    val basalAreaM2: Double,
    val basalAreaM2Ha: Double,
    val dominanceAbsoluteM2Ha: Double,
    val dominanceRelativePct: Double,
    val iviRaw: Double,
    val iviNormalizedPct: Double,
    val participationPct: Double,
    val volumeM3: Double?,
    val volumeM3Ha: Double?,
    val volumeResolvedTrees: Int,
    val volumeMissingTrees: Int,
    val volumeMethods: Set<String>
)
