/*
 * Holds one immutable GPS reading with accuracy, altitude, satellite count and averaging details,
 * where every field has a default.
 */
package com.talbetec.data

/**
 * rawAccuracy defaults to accuracy and displayAccuracy to rawAccuracy, so passing only accuracy =
 * 5.0 sets all three to 5.0.
 */
data class GpsSnapshot(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val accuracy: Double = 0.0,
    val altitud: Double? = null,
    val satellites: Int = 0,
    val timestamp: Long = 0L,
    val rawAccuracy: Double = accuracy,
    val displayAccuracy: Double = rawAccuracy,
    val provider: String? = null,
    val speedMps: Float? = null,
    val samplesUsed: Int = 0,
    val averagingSeconds: Int = 0
)
