/*
 * One position reading: a point, its accuracy in meters, and a millisecond timestamp.
 */
package com.talbetec.data

data class NavigationFix(
    val point: GeoPoint,
    val accuracyM: Double,
    val timestampMillis: Long,
)
