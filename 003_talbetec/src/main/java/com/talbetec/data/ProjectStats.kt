/*
 * Per-project counts and averages; every field defaults to zero, so an empty project needs no
 * arguments.
 */
package com.talbetec.data

data class ProjectStats(
    val totalTrees: Int = 0,
    val totalFeatures: Int = 0,
    val pendingSync: Int = 0,
    val averageDap: Double = 0.0,
    val averageAlt: Double = 0.0
)
