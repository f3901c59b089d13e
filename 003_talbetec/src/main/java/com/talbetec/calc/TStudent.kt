package com.talbetec.calc

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

/**
 * Cuantil t de Student: el número que cierra el intervalo
 * media ± t·error. Se obtiene por bisección sobre la cola doble,
 *
 *     P(|T| > t) = I_x( ν/2, ½ )   con   x = ν / ( ν + t² ),
 *
 * calculada con la beta incompleta regularizada.
 */
object TStudent {

    /** Los niveles de confianza de la tabla. */
    val CONFIANZAS: List<Double> = listOf(0.80, 0.90, 0.95, 0.98, 0.99)

    /**
     * Grados de libertad de la tabla: uno por uno hasta treinta, y
     * después la grilla clásica de las tablas viejas, hasta [INFINITO]
     * grados.
     */
    val GRADOS: List<Int> = (1..30).toList() +
        listOf(35, 40, 45, 50, 60, 70, 80, 90, 100, 120, INFINITO)

    /** Cien mil grados: en la tabla, el renglón de "infinito". */
    const val INFINITO = 100_000

    /**
     * Cuantil t de cola doble para [gl] grados de libertad y una
     * [confianza] entre 0 y 1 (exclusivos).
     */
    fun valor(gl: Int, confianza: Double = 0.95): Double {
        require(gl >= 1) {
            "Los grados de libertad tienen que ser al menos 1; llegaron $gl"
        }
        require(confianza > 0.0 && confianza < 1.0) {
            "La confianza se expresa entre 0 y 1; llego $confianza"
        }
        val alfa = 1.0 - confianza
        // Bisección en t ≥ 0: la cola doble baja de 1 en cero hacia 0 al
        // crecer t. El resultado es el punto medio del último intervalo.
        var baja = 0.0
        // The search is bounded at 1e4, so any larger quantile comes back just below that value.
        var alta = 1e4
        // 200 halvings of a 1e4-wide interval go far below double precision; the later steps leave
        // it unchanged.
        repeat(200) {
            val medio = (baja + alta) / 2.0
            // A tail still above alpha means t is too small, so the lower bound moves up.
            if (colaDoble(medio, gl) > alfa) baja = medio else alta = medio
        }
        return (baja + alta) / 2.0
    }

    /**
     * t para un muestreo de [parcelas] parcelas (parcelas − 1 grados de
     * libertad). Con menos de dos parcelas devuelve 0.
     */
    fun paraParcelas(parcelas: Int, confianza: Double = 0.95): Double =
        if (parcelas < 2) 0.0 else valor(parcelas - 1, confianza)

    /**
     * Cuantil t de cola simple: equivale al de cola doble con confianza
     * 2·[confianza] − 1, así que [confianza] tiene que pasar de 0,5.
     */
    fun unaCola(gl: Int, confianza: Double = 0.95): Double {
        // Example: one-tailed 0.95 becomes two-tailed 0.90.
        val colaDoble = 2.0 * confianza - 1.0
        require(colaDoble > 0.0) {
            "La confianza de una cola tiene que pasar de 0,5; llego $confianza"
        }
        return valor(gl, colaDoble)
    }

    /**
     * Grados de libertad como se leen: el número tal cual, y desde
     * [INFINITO] la leyenda "mas de 120".
     */
    fun etiquetaGrados(gl: Int): String =
        if (gl >= INFINITO) "mas de 120" else "$gl"

    /**
     * Probabilidad de que |T| supere [t] con [gl] grados de libertad,
     * vía la beta incompleta regularizada.
     */
    fun colaDoble(t: Double, gl: Int): Double {
        // At or below zero the whole distribution lies beyond t.
        if (t <= 0.0) return 1.0
        val v = gl.toDouble()
        val x = v / (v + t * t)
        return betaIncompleta(v / 2.0, 0.5, x)
    }

    /**
     * Beta incompleta regularizada I_x(a, b) por su fracción continua,
     * usando I_x(a, b) = 1 − I_{1−x}(b, a) cuando x pasa de
     * (a + 1) / (a + b + 2), donde la fracción directa converge mal.
     */
    private fun betaIncompleta(a: Double, b: Double, x: Double): Double {
        if (x <= 0.0) return 0.0
        if (x >= 1.0) return 1.0
        // Working in logarithms keeps the gamma functions from overflowing; a reaches 50000 when
        // gl is INFINITO.
        val lnPrefijo = lnGamma(a + b) - lnGamma(a) - lnGamma(b) +
            a * ln(x) + b * ln(1.0 - x)
        val prefijo = exp(lnPrefijo)
        // Each branch keeps its continued fraction on the side where it converges quickly.
        return if (x < (a + 1.0) / (a + b + 2.0)) {
            prefijo * fraccionContinua(a, b, x) / a
        } else {
            1.0 - prefijo * fraccionContinua(b, a, 1.0 - x) / b
        }
    }

    /**
     * Fracción continua de la beta incompleta, evaluada por el método
     * de Lentz con hasta 300 iteraciones.
     */
    private fun fraccionContinua(a: Double, b: Double, x: Double): Double {
        // Any denominator that gets closer to zero than this is replaced by this value.
        val fpmin = 1e-300 // Evita divisiones por cero.
        // Convergence tolerance close to double precision.
        val tolerancia = 3e-16
        var qab = a + b
        var qap = a + 1.0
        var qam = a - 1.0
        var c = 1.0
        var d = 1.0 - qab * x / qap
        if (abs(d) < fpmin) d = fpmin
        d = 1.0 / d
        var h = d
        // If 300 iterations are not enough, the last estimate is returned as is.
        for (m in 1..300) {
            val m2 = 2 * m
            // Even-numbered coefficient of the continued fraction; the odd-numbered one follows
            // after it.
            var aa = m * (b - m) * x / ((qam + m2) * (a + m2))
            d = 1.0 + aa * d
            if (abs(d) < fpmin) d = fpmin
            c = 1.0 + aa / c
            if (abs(c) < fpmin) c = fpmin
            d = 1.0 / d
            h *= d * c
            aa = -(a + m) * (qab + m) * x / ((a + m2) * (qap + m2))
            d = 1.0 + aa * d
            if (abs(d) < fpmin) d = fpmin
            c = 1.0 + aa / c
            if (abs(c) < fpmin) c = fpmin
            d = 1.0 / d
            val del = d * c
            h *= del
            if (abs(del - 1.0) < tolerancia) break
        }
        return h
    }

    /**
     * Log-gamma de Lanczos (g = 7, nueve términos). Argumentos chicos
     * pasan por la reflexión de Euler.
     */
    private fun lnGamma(x: Double): Double {
        val coef = doubleArrayOf(
            676.5203681218851, -1259.1392167224028, 771.3234287776531,
            -176.6150291621406, 12.507343278686905, -0.13857109526572012,
            9.984369578019572e-6, 1.5056327351493116e-7
        )
        if (x < 0.5) {
            // Reflection Γ(x)Γ(1−x) = π / sin(πx), taken in logarithms.
            return ln(Math.PI / sin(Math.PI * x)) - lnGamma(1.0 - x)
        }
        val z = x - 1.0
        var serie = 0.9999999999998099
        for (i in coef.indices) {
            serie += coef[i] / (z + i + 1.0)
        }
        // The shift z + 7.5 corresponds to g = 7 in the Lanczos formula.
        val t = z + coef.size - 0.5
        return 0.5 * ln(2.0 * Math.PI) + (z + 0.5) * ln(t) - t + ln(serie)
    }
}
