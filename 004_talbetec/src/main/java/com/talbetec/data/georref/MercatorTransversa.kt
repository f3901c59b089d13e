/*
 * Converts between geographic coordinates in radians and planar east/north coordinates in metres,
 * using a sixth-order Krüger series transverse Mercator. The constructor computes the third
 * flattening n, the rectifying radius and the alfa/beta coefficient arrays once. adelante turns
 * latitude into the tangent of conformal latitude, builds spherical ξ′ and η′, adds the alfa
 * series and scales by k0·A. atras removes the offsets, subtracts the beta series and recovers
 * latitude by Newton iteration. Both directions shift north by norteDelOrigen, so northings are
 * measured from lat0.
 */
package com.talbetec.data.georref

import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * Proyección de Mercator Transversa (TM) por la serie de Krüger de sexto
 * orden.
 */
class MercatorTransversa(
    private val elipsoide: Elipsoide,
    private val lon0: Double,
    private val lat0: Double,
    private val k0: Double,
    private val falsoEste: Double,
    private val falsoNorte: Double,
) : Proyeccion {

    override val nombre: String = "Transverse Mercator"

    /** Tercer aplanamiento `n` de la serie de Krüger. */
    private val n = elipsoide.f / (2 - elipsoide.f)

    /** Radio rectificante A: norte = k0 · A · (ξ + Σ …). */
    private val radioRectificante: Double = run {
        // A = a/(1+n)·(1 + n²/4 + n⁴/64 + n⁶/256); on a sphere f = 0 gives n = 0, so A equals a
        // and every alfa and beta coefficient is zero.
        val n2 = n * n; val n3 = n2 * n; val n4 = n3 * n; val n5 = n4 * n; val n6 = n5 * n
        (elipsoide.a / (1 + n)) * (1 + n2 / 4 + n4 / 64 + n6 / 256)
    }

    /** Coeficientes alfa (directa) y beta (inversa) por potencias de n. */
    private val alfa = DoubleArray(7)
    /**
     * Slot 0 of each array stays zero and the loops read slots 1 to 6, so index j holds the
     * coefficient whose lowest term is n^j.
     */
    private val beta = DoubleArray(7)

    /** Norte del origen (lat0); nulo cuando lat0 == 0. */
    private val norteDelOrigen: Double

    init {
        val n2 = n * n; val n3 = n2 * n; val n4 = n3 * n; val n5 = n4 * n; val n6 = n5 * n
        alfa[1] = n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800
        alfa[2] = 13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360
        alfa[3] = 61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440
        alfa[4] = 49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600
        alfa[5] = 34729 * n5 / 80640 - 3418889 * n6 / 1995840
        alfa[6] = 212378941 * n6 / 319334400

        beta[1] = n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360 - 81 * n5 / 512 + 96199 * n6 / 604800
        beta[2] = n2 / 48 + n3 / 15 - 437 * n4 / 1440 + 46 * n5 / 105 - 1118711 * n6 / 3870720
        beta[3] = 17 * n3 / 480 - 37 * n4 / 840 - 209 * n5 / 4480 + 5569 * n6 / 90720
        beta[4] = 4397 * n4 / 161280 - 11 * n5 / 504 - 830251 * n6 / 7257600
        beta[5] = 4583 * n5 / 161280 - 108847 * n6 / 3991680
        beta[6] = 20648693 * n6 / 638668800

        // At lat0 = 0 the origin lies on the equator, where ξ is zero, so the offset is zero
        // without calling xiEta.
        norteDelOrigen = if (lat0 == 0.0) 0.0 else {
            val m = k0 * radioRectificante *
                xiEta(lat0, 0.0).let { it[0] }
            m
        }
    }

    /** Coordenadas ξ, η sobre la esfera conforme, corregidas por la serie de Krüger. */
    private fun xiEta(lat: Double, dlon: Double): DoubleArray {
        val e = elipsoide.e
        // Tangente de la latitud conforme.
        val tau = sin(lat)
        // Tangent of the conformal latitude, computed from sin(lat); with e = 0 it reduces to
        // tan(lat).
        val tau1 = sinh(atanh(tau) - e * atanh(e * tau))
        val xiP = atan2(tau1, cos(dlon))
        val etaP = asinh(sin(dlon) / hypot(tau1, cos(dlon)))
        var xi = xiP
        var eta = etaP
        for (j in 1..6) {
            xi += alfa[j] * sin(2 * j * xiP) * cosh(2 * j * etaP)
            eta += alfa[j] * cos(2 * j * xiP) * sinh(2 * j * etaP)
        }
        return doubleArrayOf(xi, eta)
    }

    override fun adelante(lat: Double, lon: Double): DoubleArray {
        // Wrapping keeps the longitude difference in [-π, π]: lon = 179° and lon0 = -179° give
        // 358°, which wraps to -2°.
        val xe = xiEta(lat, normalizarAngulo(lon - lon0))
        val este = falsoEste + k0 * radioRectificante * xe[1]
        val norte = falsoNorte + k0 * radioRectificante * xe[0] - norteDelOrigen
        return doubleArrayOf(este, norte)
    }

    override fun atras(x: Double, y: Double): DoubleArray {
        val e = elipsoide.e
        val e2 = elipsoide.e2
        // Undoes the offsets that adelante applied, adding norteDelOrigen back before dividing by
        // k0·A.
        val xi = (y - falsoNorte + norteDelOrigen) / (k0 * radioRectificante)
        val eta = (x - falsoEste) / (k0 * radioRectificante)
        var xiP = xi
        var etaP = eta
        for (j in 1..6) {
            // The beta terms are evaluated at the unprimed ξ and η and subtracted, which inverts
            // the alfa series to sixth order.
            xiP -= beta[j] * sin(2 * j * xi) * cosh(2 * j * eta)
            etaP -= beta[j] * cos(2 * j * xi) * sinh(2 * j * eta)
        }
        val tau1 = sin(xiP) / hypot(sinh(etaP), cos(xiP))
        val dlon = atan2(sinh(etaP), cos(xiP))

        // Inversión por Newton de la tangente de la latitud a partir de la conforme.
        var tau = tau1
        // Runs at most 12 Newton steps on τ = tan(lat), starting from the conformal tangent. It
        // returns as soon as a step falls below 1e-14; otherwise the estimate after the twelfth
        // step is returned.
        repeat(12) {
            val sigma = sinh(e * atanh(e * tau / sqrt(1 + tau * tau)))
            val tau1b = tau * sqrt(1 + sigma * sigma) - sigma * sqrt(1 + tau * tau)
            val dTau = (tau1 - tau1b) / sqrt(1 + tau1b * tau1b) *
                (1 + (1 - e2) * tau * tau) / ((1 - e2) * sqrt(1 + tau * tau))
            tau += dTau
            if (abs(dTau) < 1e-14) return doubleArrayOf(
                atan(tau), normalizarAngulo(lon0 + dlon)
            )
        }
        return doubleArrayOf(atan(tau), normalizarAngulo(lon0 + dlon))
    }
}
