package com.talbetec.data

/** Último fix GNSS observado. */
data class GpsSnapshot(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    /** Radio de incertidumbre [m]. */
    val accuracy: Double = 0.0,
    val altitud: Double? = null,
    val satellites: Int = 0,
    val timestamp: Long = 0L,
    val rawAccuracy: Double = accuracy,
    val displayAccuracy: Double = rawAccuracy,
    val provider: String? = null,
    val speedMps: Float? = null,
    val samplesUsed: Int = 0,
    val averagingSeconds: Int = 0,
    val rawLat: Double = lat,
    val rawLon: Double = lon,
    /** Si la posición proviene de un receptor externo. */
    val receptorExterno: Boolean = false,
    /** Evaluación de la posición, si la hay. */
    val evaluacion: EvaluacionDeLaPosicion? = null,
    /** Calidad GNSS asociada al fix, si la hay. */
    val calidadGnss: CalidadGnss? = null,
    val conPasos: Boolean = false
)
