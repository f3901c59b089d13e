package com.talbetec.data

import kotlin.ranges.coerceIn

/** Operaciones angulares puras para la brújula visual. */
object CompassGeometry {
    /** Mantiene el ángulo controlado por el ciclo [0, 360). */
    fun normalizar(grados: Double): Double = ((grados % 360.0) + 360.0) % 360.0

    /** Rumbo relativo del destino respecto al rumbo del teléfono. */
    fun anguloAgujaDestino(rumboDestino: Double, rumboTelefono: Double): Double =
        normalizar(rumboDestino - rumboTelefono)

    /** Camino angular más corto desde [desde] hasta [hasta]. */
    fun giroMasCorto(desde: Double, hasta: Double): Double =
        ((hasta - desde + 540.0) % 360.0) - 180.0

    /** Avanza por el arco más breve hacia [objetivo] y devuelve el ángulo normalizado. */
    fun acercar(actual: Double, objetivo: Double, factor: Double): Double =
        normalizar(actual + giroMasCorto(actual, objetivo) * factor.coerceIn(0.0, 1.0))
}
