/*
 * Converts latitude and longitude in radians to Lambert conformal conic coordinates and back. The
 * constructor fixes n, efe and rhoOrigen once from the parallels and the origin latitude. Every
 * radius from rho is scaled by k0, so adelante and atras stay consistent only through that shared
 * k0.
 */
package com.talbetec.data.georref

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Cónica conforme de Lambert (1SP con k0, o 2SP con dos paralelos tipo). */
class ConicaConformeLambert(
    private val elipsoide: Elipsoide,
    private val lon0: Double,
    latOrigen: Double,
    paralelo1: Double,
    paralelo2: Double,
    private val k0: Double,
    private val falsoEste: Double,
    private val falsoNorte: Double,
) : Proyeccion {

    override val nombre = "Lambert Conformal Conic"
    private val n: Double
    private val efe: Double
    private val rhoOrigen: Double

    init {
        val m1 = m(paralelo1)
        val t1 = isometrica(paralelo1)
        // Equal parallels would zero the log ratio, so the single-parallel case uses n =
        // sin(paralelo1).
        n = if (abs(paralelo1 - paralelo2) < 1e-12) sin(paralelo1)
            else (ln(m1) - ln(m(paralelo2))) /
                 (ln(t1) - ln(isometrica(paralelo2)))
        efe = m1 / (n * t1.pow(n))
        rhoOrigen = rho(latOrigen)
    }

    private fun m(lat: Double) =
        cos(lat) / sqrt(1 - elipsoide.e2 * sin(lat) * sin(lat))

    private fun isometrica(lat: Double): Double {
        val e = elipsoide.e
        val s = e * sin(lat)
        return tan(PI / 4 - lat / 2) / ((1 - s) / (1 + s)).pow(e / 2)
    }

    /**
     * The pole whose sign matches n is the cone's apex and gets radius 0 directly; the other pole
     * goes through the general formula.
     */
    private fun rho(lat: Double): Double =
        // Polo del mismo signo que n (vértice del cono): rho = 0.
        if (abs(abs(lat) - PI / 2) < 1e-15 && lat * n > 0) 0.0
        else elipsoide.a * efe * isometrica(lat).pow(n) * k0

    override fun adelante(lat: Double, lon: Double): DoubleArray {
        val r = rho(lat)
        val theta = n * normalizarAngulo(lon - lon0)
        return doubleArrayOf(
            falsoEste + r * sin(theta),
            falsoNorte + rhoOrigen - r * cos(theta),
        )
    }

    override fun atras(x: Double, y: Double): DoubleArray {
        val dx = x - falsoEste
        val dy = rhoOrigen - (y - falsoNorte)
        val signo = if (n < 0) -1.0 else 1.0
        // r carries the sign of n, and efe does too, so the ratio raised to 1/n below stays
        // positive for negative n as well.
        val r = signo * hypot(dx, dy)
        val theta = atan2(signo * dx, signo * dy)
        // Inverts rho = a·efe·k0·t^n to recover the isometric value tt.
        val tt = (r / (elipsoide.a * efe * k0)).pow(1 / n)
        val e = elipsoide.e
        // Iteración de punto fijo para la latitud a partir de la isométrica.
        var lat = PI / 2 - 2 * atan(tt)
        // Starts from the spherical latitude and repeats the fixed-point update at most 20 times,
        // stopping once it moves less than 1e-14. With e = 0, the first update equals the start.
        for (i in 0 until 20) {
            val s = e * sin(lat)
            val nueva = PI / 2 - 2 * atan(tt * ((1 - s) / (1 + s)).pow(e / 2))
            if (abs(nueva - lat) < 1e-14) { lat = nueva; break }
            lat = nueva
        }
        return doubleArrayOf(lat, normalizarAngulo(lon0 + theta / n))
    }
}
