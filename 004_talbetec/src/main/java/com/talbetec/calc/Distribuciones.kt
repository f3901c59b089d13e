package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Funciones acumuladas de las distribuciones usadas en significación, calculadas
 * internamente (sin librerías estadísticas) a partir de la función Gamma regularizada.
 */
internal object Distribuciones {

    /** Coeficientes de Lanczos (g = 7) para ln Γ(z). */
    private val LANCZOS = doubleArrayOf(
        676.5203681218851, -1259.1392167224028, 771.32342877765313,
        -176.61502916214059, 12.507343278686905, -0.13857109526572012,
        9.9843695780195716e-6, 1.5056327351493116e-7
    )

    /** ln Γ(z); para x < 0,5 usa la fórmula de reflexión. */
    fun lnGamma(x: Double): Double {
        // Reflection Γ(x)Γ(1−x) = π/sin(πx) keeps the Lanczos sum at arguments of at least 0.5,
        // where it is accurate.
        if (x < 0.5) {
            return Math.log(PI / sin(PI * x)) - lnGamma(1.0 - x)
        }
        val z = x - 1.0
        var a = 0.99999999999980993
        // t = z + g + 0.5 with g = 7.
        val t = z + 7.5
        for (i in LANCZOS.indices) {
            a += LANCZOS[i] / (z + i + 1)
        }
        return 0.5 * Math.log(2.0 * PI) + (z + 0.5) * Math.log(t) - t + Math.log(a)
    }

    /**
     * Función beta incompleta regularizada I_x(a, b).
     * Usa la fracción continua de Lentz con la simetría
     * I_x(a,b) = 1 − I_{1−x}(b,a) según el valor de x.
     */
    fun betaRegularizada(x: Double, a: Double, b: Double): Double {
        if (x <= 0.0) return 0.0
        if (x >= 1.0) return 1.0
        // The prefactor x^a(1−x)^b/B(a,b) is built in log space so large a or b do not overflow.
        val frente = exp(
            lnGamma(a + b) - lnGamma(a) - lnGamma(b) +
                a * Math.log(x) + b * Math.log(1.0 - x)
        )
        // Below (a+1)/(a+b+2) the fraction converges quickly; above it, the swapped form is used.
        // With a = b = 1 the switch is at 0.5.
        return if (x < (a + 1.0) / (a + b + 2.0)) {
            frente * fraccionBeta(x, a, b) / a
        } else {
            1.0 - frente * fraccionBeta(1.0 - x, b, a) / b
        }
    }

    /** Fracción continua de la beta incompleta (algoritmo de Lentz). */
    private fun fraccionBeta(x: Double, a: Double, b: Double): Double {
        val eps = 1.0e-15
        val tiny = 1.0e-300
        var c = 1.0
        var d = 1.0 - (a + b) * x / (a + 1.0)
        // Lentz's method swaps near-zero denominators for tiny so no step divides by zero.
        if (abs(d) < tiny) d = tiny
        d = 1.0 / d
        var h = d
        // Stops after 300 rounds even without convergence and returns the last h.
        for (m in 1..300) {
            val m2 = 2 * m
            var aa = m * (b - m) * x / ((a + m2 - 1.0) * (a + m2))
            d = 1.0 + aa * d; if (abs(d) < tiny) d = tiny
            c = 1.0 + aa / c; if (abs(c) < tiny) c = tiny
            d = 1.0 / d; h *= d * c
            aa = -(a + m) * (a + b + m) * x / ((a + m2) * (a + m2 + 1.0))
            d = 1.0 + aa * d; if (abs(d) < tiny) d = tiny
            c = 1.0 + aa / c; if (abs(c) < tiny) c = tiny
            d = 1.0 / d
            val del = d * c
            h *= del
            if (abs(del - 1.0) < eps) break
        }
        return h
    }

    /** Función Gamma incompleta inferior regularizada P(a, x) = γ(a,x)/Γ(a). */
    fun gammaRegularizada(a: Double, x: Double): Double {
        if (x <= 0.0) return 0.0
        // The series converges fast for x < a + 1; beyond that the continued fraction does.
        return if (x < a + 1.0) {
            // Serie
            var ap = a
            var sum = 1.0 / a
            var del = sum
            for (n in 1..1000) {
                ap += 1.0
                del *= x / ap
                sum += del
                if (abs(del) < abs(sum) * 1.0e-15) break
            }
            // Multiplies by x^a·e^(−x)/Γ(a), taken in log space to avoid overflow.
            sum * exp(-x + a * Math.log(x) - lnGamma(a))
        } else {
            // Fracción continua (Q), después P = 1 − Q
            val tiny = 1.0e-300
            var b = x + 1.0 - a
            var c = 1.0 / tiny
            var d = 1.0 / b
            var h = d
            for (i in 1..1000) {
                val an = -i.toDouble() * (i - a)
                b += 2.0
                d = an * d + b; if (abs(d) < tiny) d = tiny
                c = b + an / c; if (abs(c) < tiny) c = tiny
                d = 1.0 / d
                val del = d * c
                h *= del
                if (abs(del - 1.0) < 1.0e-15) break
            }
            1.0 - exp(-x + a * Math.log(x) - lnGamma(a)) * h
        }
    }

    /** P(|T| > t) con gl grados de libertad (dos colas). */
    fun pT(t: Double, gl: Double): Double =
        betaRegularizada(gl / (gl + t * t), gl / 2.0, 0.5)

    /** P(X² > x) con gl grados de libertad (cola derecha). */
    fun pJiCuadrado(x: Double, gl: Double): Double =
        if (x <= 0) 1.0 else 1.0 - gammaRegularizada(gl / 2.0, x / 2.0)

    /** P(F > f) con gl1 (numerador) y gl2 (denominador) grados de libertad. */
    fun pF(f: Double, gl1: Double, gl2: Double): Double =
        if (f <= 0) 1.0 else betaRegularizada(gl2 / (gl2 + gl1 * f), gl2 / 2.0, gl1 / 2.0)

    /** Normal acumulada Φ(z). */
    fun normal(z: Double): Double = 0.5 * (1.0 + erf(z / Math.sqrt(2.0)))

    /**
     * Función error erf(x), vía la Gamma incompleta regularizada:
     * erf(x) = sgn(x) · P(1/2, x²).
     */
    fun erf(x: Double): Double =
        if (x >= 0) gammaRegularizada(0.5, x * x) else -gammaRegularizada(0.5, x * x)

    /** P de Kolmogórov aproximada para el estadístico d con n efectivo. */
    fun pKolmogorov(d: Double, n: Int): Double {
        val raiz = Math.sqrt(n.toDouble())
        // For n = 100 and d = 0.1: (10 + 0.12 + 0.011)·0.1 = 1.0131.
        val lambda = (raiz + 0.12 + 0.11 / raiz) * d
        // Near zero the terms barely shrink, so the truncated series would not settle; the limit 1
        // is returned.
        if (lambda < 0.001) return 1.0
        var suma = 0.0
        for (k in 1..100) {
            // Odd k add and even k subtract.
            val termino = (if (k % 2 == 1) 2.0 else -2.0) * exp(-2.0 * k * k * lambda * lambda)
            suma += termino
            if (abs(termino) < 1e-12) break
        }
        // The truncated sum can land slightly outside [0, 1].
        return suma.coerceIn(0.0, 1.0)
    }
}
