package com.talbetec.data.georref

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Proyección de Mercator conforme, sobre elipsoide o esfera.
 *
 * La inversa se resuelve por punto fijo en la latitud.
 */
class ProyeccionMercator(
    private val elipsoide: Elipsoide,
    private val lon0: Double,
    private val k0: Double,
    private val falsoEste: Double,
    private val falsoNorte: Double,
) : Proyeccion {

    override val nombre: String =
        if (elipsoide.e2 == 0.0) "Mercator (esfera)" else "Mercator"

    override fun adelante(lat: Double, lon: Double): DoubleArray {
        val e = elipsoide.e
        // Isometric latitude times a·k0. At lat = ±π/2, atanh(1) is infinite.
        val y = elipsoide.a * k0 * (atanh(sin(lat)) - e * atanh(e * sin(lat)))
        val x = falsoEste + elipsoide.a * k0 * normalizarAngulo(lon - lon0)
        return doubleArrayOf(x, falsoNorte + y)
    }

    override fun atras(x: Double, y: Double): DoubleArray {
        val e = elipsoide.e
        // g = exp(-ψ). With e = 0, the line below is already the exact latitude.
        val g = exp(-(y - falsoNorte) / (elipsoide.a * k0))
        // Latitud esférica de partida; en el elipsoide se corrige iterando.
        var lat = PI / 2 - 2 * atan(g)
        if (e > 0.0) {
            // Fixed point capped at 20 steps. It stops once the change is below 1e-14, otherwise
            // it keeps the last value.
            for (i in 0 until 20) {
                val s = e * sin(lat)
                val siguiente = PI / 2 - 2 * atan(g * (((1 - s) / (1 + s))
                    .pow(e / 2)))
                if (abs(siguiente - lat) < 1e-14) {
                    lat = siguiente
                    break
                }
                lat = siguiente
            }
        }
        // Longitude is linear in x, the reverse of adelante.
        return doubleArrayOf(lat, normalizarAngulo(lon0 + (x - falsoEste) / (elipsoide.a * k0)))
    }

    /**
     * With paralelo = 0 the factor is 1. It falls toward 0 as paralelo nears a pole.
     */
    companion object {
        /** Factor de escala k0 que hace de [paralelo] el paralelo estándar. */
        fun factorDesdeParalelo(elipsoide: Elipsoide, paralelo: Double): Double =
            cos(paralelo) / sqrt(1 - elipsoide.e2 * sin(paralelo) * sin(paralelo))
    }
}
