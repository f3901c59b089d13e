/*
 * Fits a Weibull distribution to a list of diameters by maximum likelihood, either with origin 0
 * or with a location threshold chosen by scanning candidates. Both public entry points go through
 * ajustarCon, which shifts the data, solves for the shape by Newton's method, derives the scale,
 * and then scores the fit with a Kolmogorov statistic and a grouped chi-square over fixed-width
 * classes. P-values come from Distribuciones.
 */
package com.talbetec.calc

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

object Weibull {

    data class Clase(val desdeCm: Double, val hastaCm: Double, val observados: Int, val esperados: Double)

    data class Ajuste(
        val localizacion: Double, // a (0 en el ajuste a 2 parámetros)
        val escala: Double,       // b
        val forma: Double,        // c
        val n: Int,
        val logVerosimilitud: Double,
        val kolmogorov: Double,
        val pKolmogorov: Double,
        val jiCuadrado: Double?,  // null si tras agrupar quedan muy pocas clases
        val pJiCuadrado: Double?,
        val clases: List<Clase>,
    ) {
        /** Función de distribución acumulada F(d). */
        fun acumulada(d: Double): Double =
            if (d <= localizacion) 0.0
            else 1.0 - exp(-(((d - localizacion) / escala).pow(forma)))
    }

    /** Ajuste Weibull a 2 parámetros (origen 0), método de máxima verosimilitud. n ≥ 5. */
    fun dosParametros(diametros: List<Double>, amplitudCm: Double = 5.0): Ajuste? =
        ajustarCon(diametros, 0.0, amplitudCm)

    /**
     * Ajuste a 3 parámetros: se prueban umbrales en [0, 0,98·d_min] y se elige por
     * máxima verosimilitud.
     */
    fun tresParametros(diametros: List<Double>, amplitudCm: Double = 5.0): Ajuste? {
        val dMin = diametros.minOrNull() ?: return null
        // 41 evenly spaced thresholds; for example, dMin = 20 gives 0, 0.49, 0.98, …, 19.6.
        // Thresholds that leave fewer than 5 values above them yield null and are dropped.
        val candidatos = (0..40).map { dMin * 0.98 * it / 40.0 }
        return candidatos.mapNotNull { ajustarCon(diametros, it, amplitudCm) }
            .maxByOrNull { it.logVerosimilitud }
    }

    private fun ajustarCon(diametros: List<Double>, umbral: Double, amplitud: Double): Ajuste? {
        // Only values strictly above the threshold enter the likelihood, shifted so the threshold
        // becomes the origin.
        val x = diametros.filter { it > umbral }.map { it - umbral }
        val n = x.size
        if (n < 5) return null

        // Ecuación de máxima verosimilitud en c, resuelta por Newton.
        val lnx = x.map { ln(it) }
        val mediaLn = lnx.average()
        // Newton iterates on g(c) = Σx^c·ln x / Σx^c − 1/c − mean(ln x), with dg as its
        // derivative; the 0.05 floor keeps c positive.
        var c = 1.2
        repeat(200) {
            val xc = x.map { it.pow(c) }
            val s0 = xc.sum()
            val s1 = x.indices.sumOf { xc[it] * lnx[it] }
            val s2 = x.indices.sumOf { xc[it] * lnx[it] * lnx[it] }
            val g = s1 / s0 - 1.0 / c - mediaLn
            val dg = (s2 * s0 - s1 * s1) / (s0 * s0) + 1.0 / (c * c)
            val paso = g / dg
            c = (c - paso).coerceAtLeast(0.05)
            if (abs(paso) < 1e-12) return@repeat
        }
        // For a fixed c, the likelihood-maximizing scale is (Σx^c/n)^(1/c); for example, x = [1,
        // 2] with c = 1 gives b = 1.5.
        val b = (x.sumOf { it.pow(c) } / n).pow(1.0 / c)
        val logL = x.sumOf { ln(c / b) + (c - 1.0) * ln(it / b) - (it / b).pow(c) }

        // Bondad de ajuste.
        val ordenados = diametros.sorted()
        // Same CDF as Ajuste.acumulada; values at or below the threshold get 0 in the Kolmogorov
        // statistic.
        fun f(d: Double): Double =
            if (d <= umbral) 0.0 else 1.0 - exp(-(((d - umbral) / b).pow(c)))

        // Kolmogorov
        val dks = ordenados.withIndex().maxOf { (i, d) ->
            val fi = f(d); max(abs((i + 1).toDouble() / ordenados.size - fi), abs(i.toDouble() / ordenados.size - fi))
        }

        // Ji-cuadrado con clases de la amplitud elegida, agrupando celdas < 5.
        val desde = floor(ordenados.first() / amplitud) * amplitud
        val hasta = ceil(ordenados.last() / amplitud) * amplitud
        // Classes span from min rounded down to max rounded up to the width; for example, 7.3 to
        // 23.0 with width 5 gives 5–10 up to 20–25.
        val clases = generateSequence(desde) { it + amplitud }.takeWhile { it < hasta - 1e-9 }.map { li ->
            val ls = li + amplitud
            // The last class also counts a value exactly equal to its upper bound.
            val obs = ordenados.count { it >= li && it < ls || (ls >= hasta - 1e-9 && it == hasta) }
            val esp = ordenados.size * (f(ls) - f(li))
            Clase(li, ls, obs, esp)
        }.toList()
        // Agrupar por la izquierda las celdas con esperado < 5.
        val agrupados = mutableListOf<Pair<Int, Double>>()
        var accObs = 0; var accEsp = 0.0
        for (k in clases) {
            accObs += k.observados; accEsp += k.esperados
            // Adjacent classes are merged left to right until their expected count reaches 5.
            if (accEsp >= 5.0) { agrupados += accObs to accEsp; accObs = 0; accEsp = 0.0 }
        }
        // Any trailing remainder is added to the last group; if no group reached 5, the list stays
        // empty and ji becomes null.
        if (accEsp > 0.0 && agrupados.isNotEmpty()) {
            agrupados[agrupados.size - 1] = agrupados.last().first + accObs to
                agrupados.last().second + accEsp
        }
        // Degrees of freedom are groups − 1 − the number of estimated parameters; for example, 6
        // groups with the 2-parameter fit give 3.
        val gl = agrupados.size - 1 - (if (umbral > 0.0) 3 else 2)
        val ji = if (gl >= 1) agrupados.sumOf { (o, e) -> (o - e).pow(2) / e } else null

        return Ajuste(
            localizacion = umbral, escala = b, forma = c, n = n, logVerosimilitud = logL,
            kolmogorov = dks, pKolmogorov = Distribuciones.pKolmogorov(dks, ordenados.size),
            jiCuadrado = ji, pJiCuadrado = ji?.let { Distribuciones.pJiCuadrado(it, gl.toDouble()) },
            clases = clases,
        )
    }
}
