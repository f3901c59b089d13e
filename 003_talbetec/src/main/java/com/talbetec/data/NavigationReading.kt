package com.talbetec.data

/** Lectura de navegación. */
data class NavigationReading(
    val distanceM: Double,
    val bearingDeg: Double,
    val cardinal: String,
    val accuracyM: Double,
    val headingDeg: Double? = null,
    val deviationDeg: Double? = null,
    val arrived: Boolean = false
)
