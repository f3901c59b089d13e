/*
 * Converts latitude and longitude in radians to Albers conic coordinates on the given ellipsoid
 * and back. The constructor fixes the cone constant n, the constant c and the origin radius
 * rhoOrigen once, and both adelante and atras read them.
 */
package com.talbetec.data.georref

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Cónica de Albers con áreas equivalentes, sobre el elipsoide dado.
 */
class AlbersEquivalente(
    private val elipsoide: Elipsoide,
    private val lon0: Double,
    latOrigen: Double,
    paralelo1: Double,
    paralelo2: Double,
    private val falsoEste: Double,
    private val falsoNorte: Double,
) : Proyeccion {

    override val nombre = "Albers Equal Area"

    private val n: Double
    private val c: Double
    private val rhoOrigen: Double

    init {
        val m1 = m(paralelo1); val m2 = m(paralelo2)
        val q1 = q(paralelo1); val q2 = q(paralelo2)
        // Equal parallels would zero the denominator, so n = sin(paralelo1) is used instead; for
        // example, 30° gives n = 0.5, which halves longitude differences in theta.
        n = if (abs(paralelo1 - paralelo2) < 1e-12) sin(paralelo1)
            else (m1 * m1 - m2 * m2) / (q2 - q1)
        c = m1 * m1 + n * q1
        rhoOrigen = elipsoide.a * sqrt(c - n * q(latOrigen)) / n
    }

    private fun m(lat: Double) =
        cos(lat) / sqrt(1 - elipsoide.e2 * sin(lat) * sin(lat))

    private fun q(lat: Double): Double {
        val e = elipsoide.e
        val s = sin(lat)
        return if (e < 1e-12) 2 * s  // esfera
        else (1 - elipsoide.e2) * (s / (1 - elipsoide.e2 * s * s) -
                (1 / (2 * e)) * ln((1 - e * s) / (1 + e * s)))
    }

    override fun adelante(lat: Double, lon: Double): DoubleArray {
        // Clamping at zero stops sqrt from returning NaN when rounding leaves c − n·q slightly
        // negative.
        val r = elipsoide.a * sqrt((c - n * q(lat)).coerceAtLeast(0.0)) / n
        val theta = n * normalizarAngulo(lon - lon0)
        return doubleArrayOf(
            falsoEste + r * sin(theta),
            falsoNorte + rhoOrigen - r * cos(theta),
        )
    }

    override fun atras(x: Double, y: Double): DoubleArray {
        val dx = x - falsoEste
        val dy = rhoOrigen - (y - falsoNorte)
        // With negative n, both atan2 arguments flip sign, so theta is measured on the side the
        // cone opens toward.
        val signo = if (n < 0) -1.0 else 1.0
        val r = hypot(dx, dy)
        val theta = atan2(signo * dx, signo * dy)
        // Solves the forward radius formula r = a·sqrt(c − n·q)/n for q.
        val qq = (c - r * r * n * n / (elipsoide.a * elipsoide.a)) / n
        // Invertir q(lat) por Newton
        val e = elipsoide.e
        val e2 = elipsoide.e2
        // The spherical inverse asin(q/2) is the starting guess and, on a sphere, already the
        // result. Otherwise Newton's method runs at most 25 steps and stops once a step is below
        // 1e-14.
        var lat = asin((qq / 2).coerceIn(-1.0, 1.0))
        if (e > 1e-12) for (i in 0 until 25) {
            val s = sin(lat)
            val uno = 1 - e2 * s * s
            val d = (uno * uno / (2 * cos(lat))) *
                (qq / (1 - e2) - s / uno +
                    (1 / (2 * e)) * ln((1 - e * s) / (1 + e * s)))
            lat += d
            if (abs(d) < 1e-14) break
        }
        return doubleArrayOf(lat, normalizarAngulo(lon0 + theta / n))
    }
}
