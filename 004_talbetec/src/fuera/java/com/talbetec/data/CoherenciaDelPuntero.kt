package com.talbetec.data

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max

/**
 * Marcador pedestre coherente según movimiento real.
 *
 * Si el siguiente marcador se separa del anterior más que la velocidad
 * instantánea × tiempo, esa separación extra se acumula como incertidumbre
 * del radio. En cada nuevo marcador la incertidumbre acumulada decae y lo
 * persistente continúa reflejándose en los marcadores siguientes. No se
 * altera la coordenada estimada.
 */
object CoherenciaDelPuntero {

    class Memoria {
        internal var inflacionM: Double = 0.0
        fun reset() { inflacionM = 0.0 }
    }

    /**
     * Shared by every call that passes no Memoria of its own; reset() clears it.
     */
    private val global = Memoria()

    fun reset() {
        global.reset()
    }

    data class Emision(
        val lat: Double,
        val lon: Double,
        val radioM: Double
    )

    /** Fracción de la inflación acumulada que se conserva en cada marcador. */
    private const val PERSISTENCIA = 0.85

    /**
     * @param anteriorLat/Lon Último punto válido del intervalo; nulo al iniciar.
     * @param lat/Lon Punto real propuesto por el dispositivo.
     * @param radioPropuestoM Radio propuesto para este punto.
     * @param velocidadMps Velocidad instantánea GPS aportada por el sistema.
     * @param dtSegundos Segundos entre el último punto válido y el actual.
     * @param memoria Memoria a usar; por defecto, la compartida del proceso.
     */
    fun emitir(
        anteriorLat: Double?,
        anteriorLon: Double?,
        lat: Double,
        lon: Double,
        radioPropuestoM: Double,
        velocidadMps: Double,
        dtSegundos: Double,
        memoria: Memoria = global
    ): Emision {
        // A non-finite, zero or negative proposed radius falls back to 1 m.
        val base = radioPropuestoM
            .takeIf { it.isFinite() && it > 0.0 }
            ?: 1.0

        if (
            anteriorLat == null || anteriorLon == null ||
            anteriorLat.isNaN() || anteriorLat.isInfinite() ||
            anteriorLon.isNaN() || anteriorLon.isInfinite()
        ) {
            // Without a usable previous point, the accumulated inflation restarts from zero.
            memoria.inflacionM = 0.0
            return Emision(lat, lon, base)
        }

        val recorrida = distanciaMetros(anteriorLat, anteriorLon, lat, lon)
        if (recorrida.isNaN() || recorrida.isInfinite()) {
            // An unusable distance leaves the accumulated inflation untouched.
            return Emision(lat, lon, base)
        }
        val v = velocidadMps.coerceAtLeast(0.0)
        // A negative gap counts as zero, and any gap over 10 s counts as 10 s.
        val dt = dtSegundos.coerceIn(0.0, 10.0)
        val recorridoFisico = v * dt
        val errorPuntual = recorrida - recorridoFisico
        // Example: 12 m covered at 1.5 m/s over 4 s gives 6 m extra; with 10 m accumulated, 8.5 m
        // carries over, so 8.5 m is kept.
        memoria.inflacionM = max(errorPuntual, memoria.inflacionM * PERSISTENCIA)
        if (memoria.inflacionM < 0.0) memoria.inflacionM = 0.0
        // The radius never drops below the proposed one or below 1 m.
        val radioFinal = max(base, max(memoria.inflacionM, 1.0))
        return Emision(lat, lon, radioFinal)
    }

    /**
     * Distancia aproximada en metros. Plana y local (no geodésica), pensada
     * para segmentos cortos entre puntos GPS consecutivos.
     */
    fun distanciaMetros(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val metrosPorGradoLat = 110_540.0
        val metrosPorGradoLon = 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        val dy = (lat2 - lat1) * metrosPorGradoLat
        val dx = (lon2 - lon1) * metrosPorGradoLon
        return hypot(dx, dy)
    }
}
