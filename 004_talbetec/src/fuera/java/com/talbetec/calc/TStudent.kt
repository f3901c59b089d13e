package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin

/**
 * La t de Student: el factor con el que se convierte el rastreo a una banda de
 * certeza. Parcelas de sobra dan una t de 1.96; con pocas parcelas el factor
 * crece (t con 5 de gl al 95 % son 2.57), justo para que el intervalo con poca
 * evidencia se vea mas ancho y honesto aunque caiga el mismo numero de parcelas.
 *
 * La t no se guarda en la app como tabla: se resuelve con la distribucion t de
 * verdad, invirtiendo su distribucion acumulada.
 */
object TStudent {

    /** Las confianzas que se ofrecen en la tabla. */
    val CONFIANZAS = listOf(0.80, 0.90, 0.95, 0.98, 0.99)

    /** Los grados de libertad que cuentan como infinitos. */
    const val INFINITO = 100_000

    /** Los grados de libertad de la tabla: del 1 al 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 120 y el infinito. */
    val GRADOS: List<Int> =
        (1..30).toList() + listOf(35, 40, 45, 50, 60, 70, 80, 90, 100, 120) + listOf(INFINITO)

    /**
     * El factor t para unos grados de libertad [gl] con confianza bilateral
     * [confianza], buscado por biseccion sobre la cola doble.
     */
    fun valor(gl: Int, confianza: Double = 0.95): Double {
        require(gl >= 1) { "Los grados de libertad tienen que ser al menos 1; llegaron $gl" }
        require(confianza > 0.0 && confianza < 1.0) { "La confianza se expresa entre 0 y 1; llego $confianza" }
        val alfa = 1.0 - confianza
        // Como una t de Student nunca baja de la normal (1,96 a 1,645), basta buscar en (0, 10000).
        var bajo = 0.0
        var alto = 10_000.0
        // Each of the 200 halvings narrows the bracket. 10000 / 2^200 is far below double spacing,
        // so the loop ends with bajo and alto adjacent and needs no convergence test.
        repeat(200) {
            val medio = (bajo + alto) / 2.0
            // The two-tailed tail shrinks as t grows. A tail still above alfa means t is too
            // small, so the lower bound moves up.
            if (colaDoble(medio, gl) > alfa) bajo = medio else alto = medio
        }
        return (bajo + alto) / 2.0
    }

    /** El factor t para las parcelas medidas: se cuentan los grados de libertad, (parcelas - 1) en una formula. */
    fun paraParcelas(parcelas: Int, confianza: Double = 0.95): Double =
        if (parcelas < 2) 0.0 else valor(parcelas - 1, confianza)

    /**
     * El factor t a una cola con confianza [confianza]: es el de dos colas con
     * confianza 2 * confianza - 1, por lo que la confianza tiene que pasar de 0,5.
     */
    fun unaCola(gl: Int, confianza: Double = 0.95): Double {
        // Example: 0.95 one-tailed becomes 0.90 two-tailed, which leaves 5% in the single upper
        // tail.
        val dos = 2.0 * confianza - 1.0
        require(dos > 0.0) { "La confianza de una cola tiene que pasar de 0,5; llego $confianza" }
        return valor(gl, dos)
    }

    /** La etiqueta de los grados de libertad en el encabezado de la columna: "30" o "más de 120". */
    fun etiquetaGrados(gl: Int): String =
        if (gl >= INFINITO) "más de 120" else "$gl"

    /**
     * La cola doble de la t de Student para una t no negativa con [gl] grados de
     * libertad, por medio de la beta incompleta. t = sqrt(gl * (1 - x) / x) con
     * x = gl / (gl + t²), y la cola es la beta incompleta (gl/2, 1/2) evaluada en x.
     */
    fun colaDoble(t: Double, gl: Int): Double {
        if (t <= 0.0) return 1.0
        val v = gl.toDouble()
        // Example: gl = 5 and t = 2.57 give x = 5 / (5 + 6.60) ≈ 0.43.
        return betaIncompleta(v / 2.0, 0.5, v / (v + t * t))
    }

    /** La beta incompleta regularizada I_x(a, b), con la fraccion continua. */
    private fun betaIncompleta(a: Double, b: Double, x: Double): Double {
        if (x <= 0.0) return 0.0
        if (x >= 1.0) return 1.0
        // The prefactor x^a (1-x)^b / B(a,b) is built in logs because gl reaches 100000, so a
        // reaches 50000 and Gamma(a) alone would overflow.
        val frente = kotlin.math.exp(
            lnGamma(a + b) - lnGamma(a) - lnGamma(b) + a * ln(x) + b * ln(1.0 - x)
        )
        // Below the mean of the beta the fraction converges quickly. Above it, the symmetry
        // I_x(a,b) = 1 - I_(1-x)(b,a) is used instead.
        return if (x < (a + 1.0) / (a + b + 2.0)) {
            frente * fraccionContinua(a, b, x) / a
        } else {
            1.0 - frente * fraccionContinua(b, a, 1.0 - x) / b
        }
    }

    private fun fraccionContinua(a: Double, b: Double, x: Double): Double {
        val diminuto = 1.0e-300
        val precision = 3.0e-16
        val qab = a + b
        val qap = a + 1.0
        val qam = a - 1.0
        var c = 1.0
        var d = 1.0 - qab * x / qap
        // Any denominator near zero is replaced by 1e-300 so the divisions below never divide by
        // zero.
        if (kotlin.math.abs(d) < diminuto) d = diminuto
        d = 1.0 / d
        var resultado = d
        for (m in 1..300) {
            val m2 = 2.0 * m
            var aa = m * (b - m) * x / ((qam + m2) * (a + m2))
            d = 1.0 + aa * d
            if (kotlin.math.abs(d) < diminuto) d = diminuto
            c = 1.0 + aa / c
            if (kotlin.math.abs(c) < diminuto) c = diminuto
            d = 1.0 / d
            resultado *= d * c
            aa = -(a + m) * (qab + m) * x / ((a + m2) * (qap + m2))
            d = 1.0 + aa * d
            if (kotlin.math.abs(d) < diminuto) d = diminuto
            c = 1.0 + aa / c
            if (kotlin.math.abs(c) < diminuto) c = diminuto
            d = 1.0 / d
            val paso = d * c
            resultado *= paso
            // Stops once a full step changes the product by less than 3e-16. Otherwise the product
            // after 300 rounds is returned.
            if (kotlin.math.abs(paso - 1.0) < precision) break
        }
        return resultado
    }

    /** ln(Gamma(x)) por la aproximacion de Lanczos; para los valores enteros y semienteros que hacen falta basta. */
    private fun lnGamma(x: Double): Double {
        val coeficientes = doubleArrayOf(
            676.5203681218851, -1259.1392167224028, 771.32342877765313, -176.61502916214059,
            12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7
        )
        if (x < 0.5) {
            return ln(PI / sin(PI * x)) - lnGamma(1.0 - x)
        }
        val z = x - 1.0
        var suma = 0.99999999999980993
        coeficientes.forEachIndexed { i, c -> suma += c / (z + i + 1.0) }
        val t = z + coeficientes.size - 0.5
        return 0.5 * ln(2.0 * PI) + (z + 0.5) * ln(t) - t + ln(suma)
    }
}
