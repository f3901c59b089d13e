/*
 * Holds one stratified estimate: its mean, error and confidence bounds, plus an optional total.
 */
package com.talbetec.data.squareplot

/**
 * If omitted, degreesOfFreedomPooled falls back to degreesOfFreedom and samplingFraction to 0.0.
 */
data class SquareStratifiedMetric(
    val mean: Double,
    val standardError: Double,
    val degreesOfFreedom: Int,
    val degreesOfFreedomPooled: Int = degreesOfFreedom,
    val samplingFraction: Double = 0.0,
    val confidence: Double,
    val criticalT: Double,
    val absoluteError: Double,
    val relativeErrorPct: Double?,
    val lower: Double,
    val upper: Double,
    val total: Double?
)
