/*
 * Pure decision functions for GPS fixes: a jump gate width in metres, a gain value picked from
 * movement evidence, and rules for accepting network or coarse fixes after a satellite fix.
 */
package com.talbetec.data

import kotlin.math.max
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object GpsJumpPolicy {
    const val COMPUERTA_MAXIMA_M = 150.0

    private const val ACC_TOPE_COMPUERTA_M = 35.0

    /**
     * For example, sigma 5 and acc 50 gives 3 × (5 + 35) = 120, while sigma 2 and acc 3 gives 15,
     * which is raised to 20.
     */
    fun compuertaMetros(sigmaM: Double, accM: Double): Double =
        (3.0 * (sigmaM + accM.coerceAtMost(ACC_TOPE_COMPUERTA_M)))
            .coerceIn(20.0, COMPUERTA_MAXIMA_M)

    fun pisoGanancia(
        velocidadReceptorMps: Double,
        velocidadSuavizadaPreviaMps: Double,
        distanciaM: Double,
        accM: Double,
        velocidadSostenidaMps: Double = 0.0,
        aparato: EstadoDelAparato = EstadoDelAparato.DESCONOCIDO,
    ): Double {
        val derivadaDeLaPosicion = velocidadSuavizadaPreviaMps
        val movimientoCorroborado = velocidadReceptorMps >= 0.45
        val sostenido = movimientoCreible(velocidadSostenidaMps, aparato) >= 0.45
        // The first matching case wins, so a receiver speed of 1 m/s or more returns 0.82 whatever
        // the device state.
        return when {
            velocidadReceptorMps >= 1.0 -> 0.82
            movimientoCorroborado && distanciaM >= max(6.0, accM * 1.25) -> 0.82
            movimientoCorroborado -> 0.58
            sostenido -> 0.58
            aparato == EstadoDelAparato.QUIETO -> 0.0
            else -> 0.25
        }
    }

    /**
     * Reports no movement when the device state is QUIETO and the speed is at most 6 m/s.
     */
    fun movimientoCreible(velocidadDeLaFormaMps: Double, aparato: EstadoDelAparato): Double =
        if (aparato == EstadoDelAparato.QUIETO && velocidadDeLaFormaMps <= 6.0) 0.0
        else velocidadDeLaFormaMps

    fun aceptaLecturaDeRed(huboSatelital: Boolean, msDesdeUltimoSatelital: Long): Boolean =
        !huboSatelital || msDesdeUltimoSatelital >= 8_000

    /**
     * Accepted when there was no satellite fix, when 6 s have passed, or when accuracy is at most
     * 15 m. A NaN accuracy also passes, because NaN > 15 is false.
     */
    fun aceptaLecturaGruesa(accM: Double, huboSatelital: Boolean, msDesdeUltimoSatelital: Long): Boolean =
        !huboSatelital || msDesdeUltimoSatelital >= 6_000 || !(accM > 15.0)
}
