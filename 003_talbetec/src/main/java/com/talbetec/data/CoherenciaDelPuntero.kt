/*
 * Emits each fix with a radius that widens when the fix jumps farther than speed times elapsed
 * time allows. emitir keeps that excess in a Memoria that decays between calls. By default this is
 * one shared global instance, so calls must follow fix order, and reset clears it when a track
 * restarts.
 */
package com.talbetec.data

import kotlin.math.cos
import kotlin.math.hypot

object CoherenciaDelPuntero {

    data class Emision(
        val lat: Double,
        val lon: Double,
        val radioM: Double,
    )

    /**
     * The inflation carried between calls; it decays by PERSISTENCIA per call and is cleared by
     * reset() or a missing previous fix.
     */
    class Memoria {
        internal var inflacionM: Double = 0.0
        fun reset() { inflacionM = 0.0 }
    }

    private val global = Memoria()
    private const val PERSISTENCIA = 0.85

    fun reset() {
        global.reset()
    }

    fun emitir(
        anteriorLat: Double?,
        anteriorLon: Double?,
        lat: Double,
        lon: Double,
        radioPropuestoM: Double,
        velocidadMps: Double,
        dtSegundos: Double,
        memoria: Memoria = global,
    ): Emision {
        val radioBase = radioPropuestoM.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        if (anteriorLat == null || anteriorLon == null || !anteriorLat.isFinite() || !anteriorLon.isFinite()) {
            memoria.inflacionM = 0.0
            return Emision(lat, lon, radioBase)
        }

        val paso = distanciaMetros(anteriorLat, anteriorLon, lat, lon)
        if (!paso.isFinite()) {
            return Emision(lat, lon, radioBase)
        }

        // dt is capped at 10 s, so a long gap can credit at most ten seconds of travel.
        val recorridoReal = velocidadMps.coerceAtLeast(0.0) * dtSegundos.coerceIn(0.0, 10.0)
        val radioNecesario = paso - recorridoReal
        // Example: a 30 m step at 2 m/s over 5 s needs 20 m. A prior inflation of 10 decays to
        // 8.5, so 20 is kept.
        memoria.inflacionM = maxOf(radioNecesario, memoria.inflacionM * PERSISTENCIA)
        if (memoria.inflacionM < 0.0) memoria.inflacionM = 0.0
        return Emision(lat, lon, maxOf(radioBase, memoria.inflacionM, 1.0))
    }

    fun distanciaMetros(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        // Flat approximation, with longitude scaled by the cosine of the mean latitude.
        val metrosPorGradoLat = 110_540.0
        val metrosPorGradoLon = 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        val dy = (lat2 - lat1) * metrosPorGradoLat
        val dx = (lon2 - lon1) * metrosPorGradoLon
        return hypot(dx, dy)
    }
}
