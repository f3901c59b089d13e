package com.talbetec.data

/**
 * Salida del filtro de GPS: la posición, si ya es estable y su sigma en metros.
 *
 * @param reinicio true si en este evento la posición se reinició. Defecto `false`.
 */
data class SalidaDelFiltro(
    val lat: Double,
    val lon: Double,
    val estable: Boolean,
    val sigmaM: Double,
    val reinicio: Boolean = false,

    /* Velocidad corroborada (m/s). Defecto 0. */
    val velocidadCorroboradaMps: Double = 0.0,

    /* true si el arranque de la sesión se hizo con una lectura vieja. Defecto `false`. */
    val arranqueConLecturaVieja: Boolean = false,
)
