/*
 * Holds summary statistics for one metric over a sample, with 95% confidence figures.
 */
package com.talbetec.data.squareplot

/**
 * Every statistic but sampleSize may be null.
 */
data class SquareMetricStatistics(
    val sampleSize: Int,
    val mean: Double?,
    val sampleStandardDeviation: Double?,
    val standardError: Double?,
    val coefficientVariationPct: Double?,
    val criticalT95: Double?,
    val absoluteError95: Double?,
    val relativeError95Pct: Double?,
    val confidence95Lower: Double?,
    val confidence95Upper: Double?,
)
