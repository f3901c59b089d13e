package com.belleno.escritorio.analisis

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor

/**
 * Números legibles para las respuestas del agente.
 */
object Formato {

    /**
     * `153.942857` en vez de `153.94285714285717`. Se quitan los ceros de más.
     *
     * Seis decimales como máximo; los enteros se muestran sin decimales y
     * NaN o infinito como `-`.
     */
    fun numero(v: Double): String {
        if (v.isNaN() || v.isInfinite()) return "-"
        // Whole values below 1e15 print as integers, for example 42.0 as "42".
        if (v == floor(v) && abs(v) < 1e15) return v.toLong().toString()
        // Rounds half-up to six places and never uses exponent notation.
        return BigDecimal(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}
