package com.talbetec.data

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Ajuste de los 7 modelos hipsometricos altura-diametro.
 *
 * Los ajustes lineales (1, 3) se hacen por minimos cuadrados ordinarios en la
 * variable transformada (D o ln D); el potencial (6) en escala log-log. Los
 * no-lineales (2, 5, 7) se ajustan por busqueda en rejilla minimizando SSE.
 */
object HypsometricModels {

    data class FitResult(
        val modelo: Int,
        val a: Double,
        val b: Double,
        /** Coeficiente adicional: parametro c del modelo 4, no usado en el resto. */
        val c: Double,
        val r: Double,
        val r2: Double,
        val errorEstandar: Double,
        val n: Int,
        val ok: Boolean
    )

    /** Nombre de cada modelo con su forma algebraica. */
    val nombres: Map<Int, String> = mapOf(
        1 to "H = a + b\u00b7D  (lineal)",
        2 to "H = a + b/D",
        3 to "H = a + b\u00b7ln(D)  (logaritmico)",
        4 to "H = a + b\u00b7D + c\u00b7D\u00b2  (parabolico)",
        5 to "H = exp(a + b/D)",
        6 to "H = a\u00b7D^b  (potencial)",
        7 to "H = 1.3 + (D/(a + b\u00b7D))\u00b3"
    )

    /**
     * Aplica el modelo elegido sobre un DBH.
     * Retorna siempre altura >= 1.3 (altura de pecho). Si el modelo predice menos, se
     * recorta al valor de pecho.
     */
    fun evaluate(modelo: Int, d: Double, a: Double, b: Double, c: Double): Double {
        val h = when (modelo) {
            1 -> a + b * d
            2 -> a + b / d
            3 -> a + b * ln(d)
            4 -> a + b * d + c * d * d
            5 -> exp(a + b / d)
            6 -> a * d.pow(b)
            7 -> 1.3 + (d / (a + b * d)).pow(3.0)
            else -> a + b * d
        }
        /**
         * The 1.3 floor also applies inside the grid search, so predictions below breast height
         * count as 1.3 in the SSE. A zero denominator in models 2, 5 or 7 gives an infinite value,
         * which passes through max unchanged.
         */
        return max(h, 1.3)
    }

    /** Ajusta el modelo seleccionado con los pares (dbh, altura) dados. */
    fun fit(modelo: Int, pares: List<Pair<Double, Double>>): FitResult {
        // D must be positive because models 2, 3, 5 and 6 divide by D or take its logarithm.
        val datos = pares.filter { it.first > 0.0 && it.second >= 1.3 }
        val n = datos.size
        // At least 3 points are required because the standard error uses n - 2 degrees of freedom.
        if (n < 3) return FitResult(modelo, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, n, false)

        return when (modelo) {
            1 -> {
                val (x, y) = datos.unzip()
                fitLinear(x, y, modelo)
            }
            2, 5, 7 -> fitNonLinear(modelo, datos)
            3 -> {
                val (x, y) = datos.unzip()
                fitLinear(x.map { ln(it) }, y, modelo)
            }
            4 -> fitQuadratic(datos, modelo)
            6 -> {
                // H = a * D^b  ->  ln(H) = ln(a) + b * ln(D)
                val lx = datos.map { ln(it.first) }
                val ly = datos.map { ln(it.second) }
                // Only the coefficients of the log-log fit are kept. r and the standard error are
                // recomputed on H in metres so that fitBest compares every model on the same
                // scale.
                val r = fitLinear(lx, ly, modelo)
                // a = exp(intercept); for example, an intercept of 1.0 gives a ≈ 2.718.
                val a = exp(r.a)
                val (rr, se) = correlationFor(modelo, datos, a, r.b, 0.0)
                FitResult(modelo, a, r.b, 0.0, rr, rr * rr, se, n, true)
            }
            else -> fitLinear(datos.map { it.first }, datos.map { it.second }, 1)
        }
    }

    // ---------- Lineales (minimos cuadrados) ----------

    private fun fitLinear(xs: List<Double>, ys: List<Double>, modelo: Int): FitResult {
        val n = xs.size
        val mx = xs.average()
        val my = ys.average()
        var sxx = 0.0
        var sxy = 0.0
        var syy = 0.0
        for (i in xs.indices) {
            val dx = xs[i] - mx
            val dy = ys[i] - my
            sxx += dx * dx
            sxy += dx * dy
            syy += dy * dy
        }
        // When all x are equal, sxx is zero, giving a flat line through the mean with r = 0.
        val b = if (sxx != 0.0) sxy / sxx else 0.0
        val a = my - b * mx
        val r = if (sxx != 0.0 && syy != 0.0) sxy / sqrt(sxx * syy) else 0.0
        var sse = 0.0
        for (i in xs.indices) {
            val yh = a + b * xs[i]
            sse += (ys[i] - yh).pow(2.0)
        }
        val se = if (n > 2) sqrt(sse / (n - 2)) else 0.0
        return FitResult(modelo, a, b, 0.0, r, r * r, se, n, true)
    }

    // ---------- Cuadratico (resolver 3x3 por Gauss-Jordan) ----------

    private fun fitQuadratic(datos: List<Pair<Double, Double>>, modelo: Int): FitResult {
        val n = datos.size
        var sx = 0.0; var sx2 = 0.0; var sx3 = 0.0; var sx4 = 0.0
        var sy = 0.0; var sxy = 0.0; var sx2y = 0.0
        for ((x, y) in datos) {
            sx += x; sx2 += x * x; sx3 += x * x * x; sx4 += x * x * x * x
            sy += y; sxy += x * y; sx2y += x * x * y
        }
        // [ n   sx  sx2 | sy  ]
        // [ sx  sx2 sx3 | sxy ]
        // [ sx2 sx3 sx4 | sx2y]
        val arr = arrayOf(
            doubleArrayOf(n.toDouble(), sx, sx2, sy),
            doubleArrayOf(sx, sx2, sx3, sxy),
            doubleArrayOf(sx2, sx3, sx4, sx2y)
        )
        // The system is singular when fewer than three distinct D values remain; the fit is then
        // marked not ok.
        val sol = gauss3(arr) ?: return FitResult(modelo, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, n, false)
        val a = sol[0]; val b = sol[1]; val c = sol[2]
        val (r, se) = correlationFor(modelo, datos, a, b, c)
        return FitResult(modelo, a, b, c, r, r * r, se, n, true)
    }

    // ---------- No lineales por rejilla bidimensional (a, b en rango razonable) ----------
    // Rejilla gruesa de 40x40 pasos en rangos fijos por modelo, seguida de tres
    // refinamientos alrededor del mejor punto.
    private fun fitNonLinear(modelo: Int, datos: List<Pair<Double, Double>>): FitResult {
        // NaN or infinite SSE never compares below MAX_VALUE. If no grid point gives a finite
        // error, a and b stay at 1.0.
        var bestA = 1.0; var bestB = 1.0; var bestErr = Double.MAX_VALUE
        val (aRange, bRange) = when (modelo) {
            5 -> doubleArrayOf(0.5, 4.0) to doubleArrayOf(-30.0, 0.0)
            7 -> doubleArrayOf(0.1, 60.0) to doubleArrayOf(0.01, 3.0)
            else -> doubleArrayOf(-20.0, 60.0) to doubleArrayOf(-50.0, 50.0)
        }
        // Forty steps over each range give about 41 nodes per axis. Accumulated float error can
        // drop the last node.
        var stepA = (aRange[1] - aRange[0]) / 40.0
        var stepB = (bRange[1] - bRange[0]) / 40.0
        var a0 = aRange[0]
        while (a0 <= aRange[1]) {
            var b0 = bRange[0]
            while (b0 <= bRange[1]) {
                val e = sse(datos, modelo, a0, b0)
                if (e < bestErr) {
                    bestErr = e; bestA = a0; bestB = b0
                }
                b0 += stepB
            }
            a0 += stepA
        }
        // refinamiento
        repeat(3) {
            // Each round divides the step by 8 and scans ±8 new steps, a 17x17 window spanning one
            // old step on each side of the best point. After three rounds the step is 1/512 of the
            // coarse one: for model 7, a goes from 59.9/40 = 1.4975 to about 0.0029. The window
            // may extend past the coarse range.
            stepA /= 8.0; stepB /= 8.0
            // The centre is frozen so that improvements found during this scan do not shift the
            // window.
            val ca = bestA; val cb = bestB
            var a1 = ca - stepA * 8
            while (a1 <= ca + stepA * 8) {
                var b1 = cb - stepB * 8
                while (b1 <= cb + stepB * 8) {
                    val e = sse(datos, modelo, a1, b1)
                    if (e < bestErr) {
                        bestErr = e; bestA = a1; bestB = b1
                    }
                    b1 += stepB
                }
                a1 += stepA
            }
        }
        val (r, se) = correlationFor(modelo, datos, bestA, bestB, 0.0)
        return FitResult(modelo, bestA, bestB, 0.0, r, r * r, se, datos.size, true)
    }

    private fun sse(datos: List<Pair<Double, Double>>, modelo: Int, a: Double, b: Double): Double {
        var s = 0.0
        for ((d, h) in datos) {
            val hh = evaluate(modelo, d, a, b, 0.0)
            s += (h - hh).pow(2.0)
        }
        return s
    }

    /** Correlacion de Pearson y error estandar entre las predicciones y las observaciones. */
    private fun correlationFor(
        modelo: Int,
        datos: List<Pair<Double, Double>>,
        a: Double,
        b: Double,
        c: Double
    ): Pair<Double, Double> {
        val obs = datos.map { it.second }
        val pred = datos.map { evaluate(modelo, it.first, a, b, c) }
        val mo = obs.average()
        val mp = pred.average()
        var sop = 0.0; var soo = 0.0; var spp = 0.0; var sse = 0.0
        for (i in obs.indices) {
            sop += (obs[i] - mo) * (pred[i] - mp)
            soo += (obs[i] - mo).pow(2.0)
            spp += (pred[i] - mp).pow(2.0)
            sse += (obs[i] - pred[i]).pow(2.0)
        }
        val r = if (soo != 0.0 && spp != 0.0) sop / sqrt(soo * spp) else 0.0
        val n = datos.size
        val se = if (n > 2) sqrt(sse / (n - 2)) else 0.0
        return r to se
    }

    // ---------- Resolucion de sistema 3x3 por Gauss-Jordan ----------

    private fun gauss3(m: Array<DoubleArray>): DoubleArray? {
        val n = 3
        for (i in 0 until n) {
            // intercambio de fila si el pivote es casi nulo
            var piv = m[i][i]
            if (kotlin.math.abs(piv) < 1e-12) {
                var swap = -1
                for (k in i + 1 until n) {
                    if (kotlin.math.abs(m[k][i]) > 1e-12) { swap = k; break }
                }
                if (swap < 0) return null
                val tmp = m[i]; m[i] = m[swap]; m[swap] = tmp
                piv = m[i][i]
            }
            // Gauss-Jordan normalises the pivot row and eliminates the column in every other row.
            // The last column then holds a, b and c, and the input array is modified in place.
            for (j in i until n + 1) m[i][j] /= piv
            for (k in 0 until n) {
                if (k == i) continue
                val f = m[k][i]
                for (j in i until n + 1) m[k][j] -= f * m[i][j]
            }
        }
        return doubleArrayOf(m[0][n], m[1][n], m[2][n])
    }

    /**
     * Prueba todos los modelos y devuelve el ajuste con mayor |r|. Si un modelo falla
     * o no da un ajuste valido se descarta y se evalua el siguiente.
     */
    fun fitBest(pares: List<Pair<Double, Double>>): FitResult {
        // Because the comparison is strict, a tie in |r| keeps the earlier model, so this order
        // sets precedence.
        val candidatos = listOf(1, 3, 4, 7, 2, 5, 6)
        var best: FitResult? = null
        for (m in candidatos) {
            // Any exception from a model discards only that model.
            val f = runCatching { fit(m, pares) }.getOrNull() ?: continue
            if (!f.ok || f.r.isInfinite() || f.r.isNaN()) continue
            if (best == null || kotlin.math.abs(f.r) > kotlin.math.abs(best.r)) {
                best = f
            }
        }
        // This n counts the unfiltered pairs, unlike fit, which counts only the pairs that pass
        // the filter.
        return best ?: FitResult(1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, pares.size, false)
    }
}
