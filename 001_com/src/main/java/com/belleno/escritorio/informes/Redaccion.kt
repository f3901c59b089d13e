package com.belleno.escritorio.informes

import java.util.Locale
import kotlin.math.abs

/**
 * Ayudas de redacción numérica para los informes.
 */
object Redaccion {

    // Separador de miles y punto decimal, siempre: no se heredan los
    // ajustes regionales del aparato.
    private val NUM = Locale.US

    /**
     * The masculine list uses "un" so it can precede a noun directly, as in "un árbol".
     */
    private val UNIDADES_M = listOf(
        "cero", "un", "dos", "tres", "cuatro",
        "cinco", "seis", "siete", "ocho", "nueve",
    )

    private val UNIDADES_F = listOf(
        "cero", "una", "dos", "tres", "cuatro",
        "cinco", "seis", "siete", "ocho", "nueve",
    )

    /** Cuenta redactada: "ocho parcelas", "23 parcelas", "una parcela". */
    fun cuenta(n: Int, singular: String, plural: String, femenino: Boolean = false): String {
        // Only 0 to 9 are spelled out. Negatives and values of 10 or more go through entero with
        // thousands separators.
        val nombre = if (n in 0..9) (if (femenino) UNIDADES_F else UNIDADES_M)[n] else entero(n)
        // Only exactly 1 takes the singular, so 0 and negatives read as plural ("cero parcelas").
        val sustantivo = if (n == 1) singular else plural
        return "$nombre $sustantivo"
    }

    /** Entero con separador de miles del programa: 12,345, 3,240,789. */
    fun entero(n: Int): String = "%,d".format(NUM, n)

    /** Valor numérico con separador de miles y los decimales exigidos. "—" para lo no evaluable. */
    fun numero(v: Double?, decimales: Int): String =
        if (v == null || v.isInfinite() || v.isNaN()) "—" else "%,.${decimales}f".format(NUM, v)

    /**
     * Coeficiente con [decimales] decimales y sin ceros a la cola; si solo
     * queda el punto, se deja un cero tras él.
     */
    fun coeficiente(v: Double, decimales: Int = 8): String =
        "%.${decimales}f".format(NUM, v).trimEnd('0').let { if (it.endsWith(".")) it + "0" else it }

    /**
     * The sign is written apart and the magnitude via abs(), so b = -0.25 reads "- 0.25" rather
     * than "+ -0.25".
     */
    private fun termino(v: Double): String =
        "${if (v < 0) "- " else "+ "}${coeficiente(abs(v))}"

    /**
     * Curva altura–diámetro redactada según el modelo, con sus coeficientes;
     * un modelo desconocido se cita de forma genérica.
     */
    fun curvaAltura(modelo: Int, a: Double, b: Double, c: Double): String = when (modelo) {
        // With a = 12 and b = -0.25 this gives "H = 12.0 - 0.25*D", since coeficiente keeps one
        // zero after the point.
        1 -> "H = ${coeficiente(a)} ${termino(b)}*D"
        2 -> "H = 1.3 ${termino(a)}*D ${termino(b)}*D^2"
        3 -> "H = ${coeficiente(a)} ${termino(b)}*ln(D)"
        4 -> "H = 1.3 + (D/(${coeficiente(a)} ${termino(b)}*D))^2"
        5 -> "H = ${coeficiente(a)} ${termino(b)}*exp(-0.06*D)"
        6 -> "H = 1.3 + exp(${coeficiente(a)} ${termino(b)}/(1 + D))"
        // Here c is the intercept, while a and b multiply D and D^2.
        7 -> "H = ${coeficiente(c)} ${termino(a)}*D ${termino(b)}*D^2"
        else -> "H = f(D), modelo M$modelo"
    }

    /**
     * Fórmula tal y como se lee en una tabla: sin notación científica, con
     * punto decimal, sin paréntesis alrededor de números sueltos y con ×
     * como signo de multiplicar.
     */
    fun formulaEnTabla(expresion: String): String =
        expresion
            .let(::sinNotacionCientifica)
            .let(::formulaDeTexto)
            .replace(Regex("""\((-?[0-9]+(?:\.[0-9]+)?)\)"""), "$1")
            .replace(Regex("""\s*\*\s*"""), " × ")
            // Cualquier tramo de dos o más espacios queda en tres.
            .replace(Regex("""\s{2,}"""), "   ")
            .trim()

    /**
     * La misma forma con los coeficientes acortados y el signo de
     * multiplicación.
     */
    fun ecuacionLegible(expresion: String): String =
        formulaEnTabla(coeficientesLegibles(expresion))

    /**
     * Acorta a [cifras] cifras significativas los decimales que las exceden;
     * los demás se dejan tal cual.
     */
    fun coeficientesLegibles(expresion: String, cifras: Int = 6): String =
        Regex("""\d+\.\d+""").replace(expresion.let(::sinNotacionCientifica)) { m ->
            val v = m.value.toBigDecimal()
            // precision() counts significant digits without leading zeros, so "0.123456789" (9)
            // becomes "0.123457", while "12.5" (3) is returned untouched.
            if (v.precision() <= cifras) m.value
            else v.round(java.math.MathContext(cifras)).stripTrailingZeros().toPlainString()
        }

    /** Desenrolla la notación científica en cifras corrientes. */
    fun sinNotacionCientifica(texto: String): String =
        Regex("""(-?\d+(?:\.\d+)?)[eE]([+-]?\d+)""").replace(texto) { m ->
            m.value.toBigDecimal().stripTrailingZeros().toPlainString()
        }

    /** Cambia la coma decimal entre dígitos por un punto. */
    fun formulaDeTexto(expresion: String): String =
        expresion.replace(Regex("""(\d),(\d)"""), "$1.$2")
}
