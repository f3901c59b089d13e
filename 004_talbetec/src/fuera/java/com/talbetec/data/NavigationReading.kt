package com.talbetec.data

// Estado en vivo para la pantalla
data class NavigationReading(
    val distanceM: Double,
    val bearingDeg: Double,
    val cardinal: String,
    val accuracyM: Double,
    val headingDeg: Double? = null,
    val deviationDeg: Double? = null,
    val arrived: Boolean = false,
    // De dónde sale el rumbo, con transparencia (MARCHA / BRUJULA / NINGUNA).
    val fuenteRumbo: FuenteDeRumbo = if (headingDeg != null) FuenteDeRumbo.BRUJULA else FuenteDeRumbo.NINGUNA,
    val velocidadMps: Double? = null,
    // Llegada estimada en segundos (calculada con EstimadorDeLlegada); null si no hay.
    val llegadaSegundos: Double? = null,
)
