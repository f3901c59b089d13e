package com.talbetec.calc

/**
 * Alturas de las rodajas que quedan por debajo ([debajoM]) y por encima ([encimaM]) de los 6 m.
 */
data class SeccionadoYD6(
    val debajoM: Double,
    val encimaM: Double,
) {
    /** Distancia de los 6 m a la rodaja más cercana. */
    val cercaniaM: Double get() = minOf(6.0 - debajoM, encimaM - 6.0)

    /** Tramo entre las dos rodajas que rodean los 6 m. */
    val tramoM: Double get() = encimaM - debajoM

    /** true si alguna rodaja cae a 0,50 m o menos de los 6 m. */
    val bueno: Boolean get() = cercaniaM <= 0.5
}
