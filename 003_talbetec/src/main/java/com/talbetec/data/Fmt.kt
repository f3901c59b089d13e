package com.talbetec.data

import java.util.Locale
import kotlin.math.pow

/**
 * Formato numérico: punto decimal (Locale.US), sin separador de miles, sin ceros sobrantes.
 */
object Fmt {

    /** Decimales por defecto. */
    const val DECIMALES = 3

    /** Hasta [decimales] decimales, sin ceros a la derecha. null, NaN o infinito → "". */
    fun num(valor: Double?, decimales: Int = 3): String {
        if (valor == null || valor.isNaN() || valor.isInfinite()) return ""
        // Locale.US keeps '.' as the decimal point on any device locale, so 2.5 with 3 decimals
        // gives "2.500" before trimming.
        val r = "%.${decimales}f".format(Locale.US, valor)
        // Solo se recortan los ceros de la parte decimal
        val s = if ('.' in r) r.trimEnd('0').trimEnd('.') else r
        return if (s.isEmpty()) "0" else s
    }

    /** Número con EXACTAMENTE [decimales]. null → "". */
    fun fijo(valor: Double?, decimales: Int = 3): String {
        if (valor == null || valor.isNaN() || valor.isInfinite()) return ""
        return "%.${decimales}f".format(java.util.Locale.US, valor)
    }

    /** Número redondeado a [decimales] para guardarlo (misma regla que se muestra). */
    fun redondeado(valor: Double?, decimales: Int = 3): Double? {
        if (valor == null || valor.isNaN() || valor.isInfinite()) return null
        val f = 10.0.pow(decimales)
        // Math.round rounds ties toward positive infinity: 2.3455 becomes 2346 / 1000 = 2.346,
        // while -0.0005 becomes 0.0.
        return Math.round(valor * f) / f
    }

    /** Para la tabla de detalle: si |valor| ≥ 0,001, hasta 3 decimales sin ceros;
     *  si es menor, con [cifras] cifras significativas (%g), nunca "0.000". */
    fun significativo(valor: Double?, cifras: Int = 4): String {
        if (valor == null || valor.isNaN() || valor.isInfinite()) return ""
        if (valor == 0.0) return "0"
        val a = kotlin.math.abs(valor)
        // Values below 1e-4 come out in scientific notation from %g, which keeps its trailing
        // zeros.
        return if (a >= 1e-3) num(valor)
               else "%.${cifras}g".format(java.util.Locale.US, valor)
    }

    /** num + unidad; vacío si no hay número. */
    fun conUnidad(valor: Double?, unidad: String, decimales: Int = 3): String {
        val n = num(valor, decimales)
        // Units are never shown without a number, so empty or invalid values stay blank.
        return if (n.isBlank()) "" else "$n $unidad"
    }

    /** Porcentaje: "41.2 %". */
    fun pct(valor: Double?, decimales: Int = 1): String = conUnidad(valor, "%", decimales)
}
