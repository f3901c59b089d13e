package com.talbetec.calc

import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Ajuste no lineal por mínimos cuadrados con **Levenberg–Marquardt**.
 *
 * - Jacobiano **numérico** por diferencias centrales (no requiere derivadas
 *   simbólicas): `∂f/∂b_i ≈ [f(b+h e_i) − f(b−h e_i)] / 2h`.
 * - Sistema normal amortiguado `(JᵀJ + λ·diag(JᵀJ))·δ = Jᵀr`, resuelto por
 *   eliminación gaussiana con pivoteo parcial. El amortiguamiento de Marquardt
 *   (escala la diagonal) hace al método robusto para parámetros con escalas
 *   muy distintas.
 * - Varía el λ por paso: baja (hacia Gauss–Newton) si reduce el SCE, sube (hacia
 *   gradiente descendente) si no.
 *
 * Requiere `n > p`. Tolera singularidad del gradiente (sube λ y reintenta) pero
 * falla ante **no identificabilidad estructural** del modelo (parámetros que no
 * se pueden separar con los datos) — el resultado sale sin error estándar.
 */
object AjusteNoLineal {

    data class Ajuste(
        val parametros: DoubleArray,
        val sce: Double,
        val n: Int,
        val iteraciones: Int,
        val convergio: Boolean,
        /** Error estándar de cada parámetro (`sqrt(SCE/(n−p) · diag((JᵀJ)⁻¹))`). */
        val erroresEstandar: DoubleArray?,
    ) {
        val p: Int get() = parametros.size
        /**
         * Floor of 1 avoids division by zero when n equals p.
         */
        val rmse: Double get() = sqrt(sce / (n - p).coerceAtLeast(1))
        /**
         * Counts p+1 parameters, the error variance included; with SCE = 0 the logarithm is −∞.
         */
        val aic: Double get() = n * ln(sce / n) + 2.0 * (p + 1)
        val bic: Double get() = n * ln(sce / n) + (p + 1) * ln(n.toDouble())
    }

    /**
     * Ajusta `y ≈ f(b, x[i])`. Devuelve el mejor ajuste entre varios inicios
     * (multi-start), o `null` si no hay inicio válido.
     *
     * @param modelo   función `(parametros, xFila) → valor predicho`.
     * @param x        una fila de covariables por observación.
     * @param y        valores observados.
     * @param inicios  puntos de partida (se prueba cada uno y queda el de menor SCE).
     * @param pesos    WLS opcional (`null` = igual peso).
     * @param valido   predicado de factibilidad del vector de parámetros
     *                 (b1_min ≤ b1 ≤ b1_max, signo de exponentes…).
     */
    fun ajustar(
        modelo: (DoubleArray, DoubleArray) -> Double,
        x: List<DoubleArray>,
        y: DoubleArray,
        inicios: List<DoubleArray>,
        pesos: DoubleArray? = null,
        valido: (DoubleArray) -> Boolean = { true },
        maxIteraciones: Int = 300,
    ): Ajuste? = inicios
        .mapNotNull { inicio -> unaVez(modelo, x, y, inicio.copyOf(), pesos, valido, maxIteraciones) }
        .filter { !it.sce.isInfinite() && !it.sce.isNaN() }
        .minByOrNull { it.sce }

    private fun unaVez(
        f: (DoubleArray, DoubleArray) -> Double,
        x: List<DoubleArray>,
        y: DoubleArray,
        inicio: DoubleArray,
        w: DoubleArray?,
        valido: (DoubleArray) -> Boolean,
        maxIt: Int,
    ): Ajuste? {
        val n = y.size
        val p = inicio.size
        if (n <= p) return null
        var b = inicio
        fun sce(par: DoubleArray): Double {
            // An infeasible or non-finite point scores +∞, so the step is rejected and λ grows.
            if (!valido(par)) return Double.POSITIVE_INFINITY
            var s = 0.0
            for (i in 0 until n) {
                val r = y[i] - f(par, x[i])
                if (r.isInfinite() || r.isNaN()) return Double.POSITIVE_INFINITY
                s += (w?.get(i) ?: 1.0) * r * r
            }
            return s
        }
        var actual = sce(b)
        // A start that is already infeasible yields null and is dropped by the caller.
        if (actual.isInfinite() || actual.isNaN()) return null

        var lambda = 1e-3
        var convergio = false
        var iter = 0
        var jtjFinal: Array<DoubleArray>? = null

        while (iter < maxIt) {
            iter++
            val (jtj, jtr) = normales(f, x, y, b, w)
            jtjFinal = jtj
            var mejorado = false

            var intentos = 0
            while (intentos < 12) {
                intentos++
                // (JᵀJ + λ·diag(JᵀJ)); una diagonal nula recibe λ
                val a = Array(p) { i -> DoubleArray(p) { j -> jtj[i][j] * (if (i == j) 1.0 + lambda else 1.0) + (if (i == j && jtj[i][i] == 0.0) lambda else 0.0) } }
                val paso = resolver(a, jtr)
                if (paso == null) { lambda *= 10.0; continue }
                val nuevo = DoubleArray(p) { i -> b[i] + paso[i] }
                val s = sce(nuevo)
                if (s < actual) {
                    // Floor keeps the ratio finite when the previous SCE is exactly zero.
                    val relativo = (actual - s) / actual.coerceAtLeast(1e-300)
                    b = nuevo
                    actual = s
                    lambda = (lambda / 10).coerceAtLeast(1e-12)
                    mejorado = true
                    // Stops when the SCE drops by less than 1e-10 relative, or every step
                    // component is below 1e-9 of its parameter's size.
                    if (relativo < 1e-10 ||
                        paso.indices.all { kotlin.math.abs(paso[it]) <= 1e-9 * (kotlin.math.abs(b[it]) + 1e-9) }
                    ) convergio = true
                    break
                } else {
                    lambda *= 10.0
                }
            }
            // After 12 rejected attempts (λ raised up to 10¹² times), the current point is kept
            // and reported as converged.
            if (!mejorado) { convergio = true; break }     // no se pudo mejorar más
            if (convergio) break
        }

        // n > p holds here because of the early return above.
        val varianza = actual / (n - p)
        val jtjF = jtjFinal
        // This JᵀJ was built at the start of the last iteration, at the parameters before that
        // iteration's accepted step.
        val inversa = jtjF?.let { invertir(it) }
        val ee = inversa?.let { DoubleArray(p) { i -> sqrt((it[i][i] * varianza).coerceAtLeast(0.0)) } }
        return Ajuste(b, actual, n, iter, convergio, ee)
    }

    /** Jacobiano numérico + términos del sistema normal. */
    private fun normales(
        f: (DoubleArray, DoubleArray) -> Double,
        x: List<DoubleArray>,
        y: DoubleArray,
        b: DoubleArray,
        w: DoubleArray?,
    ): Pair<Array<DoubleArray>, DoubleArray> {
        val p = b.size
        val jtj = Array(p) { DoubleArray(p) }
        val jtr = DoubleArray(p)
        val fila = DoubleArray(p)
        for (i in 0 until y.size) {
            val wi = w?.get(i) ?: 1.0
            // Jacobiano de la observación i
            for (k in 0 until p) {
                // Step is relative to the parameter: b=2 gives h≈2.000001e-6, b=0 gives h=1e-12.
                val h = 1e-6 * (kotlin.math.abs(b[k]) + 1e-6)
                val mas = b.copyOf(); mas[k] += h
                val menos = b.copyOf(); menos[k] -= h
                fila[k] = (f(mas, x[i]) - f(menos, x[i])) / (2 * h)
            }
            val r = y[i] - f(b, x[i])
            // omite las derivadas no finitas (parámetro mal condicionado, etc.)
            for (k in 0 until p) {
                // A skipped derivative leaves zeros in its row and column of JᵀJ, which can make
                // the system singular.
                if (fila[k].isInfinite() || fila[k].isNaN()) continue
                jtr[k] += wi * fila[k] * r
                for (l in 0 until p) {
                    if (fila[l].isInfinite() || fila[l].isNaN()) continue
                    jtj[k][l] += wi * fila[k] * fila[l]
                }
            }
        }
        return jtj to jtr
    }

    /** Resuelve A·x = b (eliminación gaussiana con pivoteo parcial). null si singular. */
    internal fun resolver(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        val m = Array(n) { i -> DoubleArray(n + 1) { j -> if (j < n) a[i][j] else b[i] } }
        for (c in 0 until n) {
            val piv = (c until n).maxByOrNull { kotlin.math.abs(m[it][c]) } ?: return null
            if (kotlin.math.abs(m[piv][c]) < 1e-300) return null
            // Swaps the rows in place.
            m[c] = m[piv].also { m[piv] = m[c] }
            // Gauss–Jordan clears both above and below the pivot, so the result is read straight
            // off the diagonal.
            for (r in 0 until n) if (r != c) {
                val k = m[r][c] / m[c][c]
                for (j in c..n) m[r][j] -= k * m[c][j]
            }
        }
        val r = DoubleArray(n) { i -> m[i][n] / m[i][i] }
        return if (r.all { !it.isInfinite() && !it.isNaN() }) r else null
    }

    /** Matriz inversa por columnas (Gauss). null si singular. */
    internal fun invertir(a: Array<DoubleArray>): Array<DoubleArray>? {
        val n = a.size
        val columnas = (0 until n).map { j ->
            val e = DoubleArray(n) { i -> if (i == j) 1.0 else 0.0 }
            resolver(a, e) ?: return null
        }
        return Array(n) { i -> DoubleArray(n) { j -> columnas[j][i] } }
    }
}
