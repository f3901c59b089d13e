package com.belleno.escritorio.cartostudio.etiquetas

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToLong

/** Nombres especiales que apuntan a atributos de identidad del objeto. */
internal val ESPECIALES = setOf("nombre", "descripcion", "id", "capa", "tipo")

/** Forma canónica (ES) de cada función a partir de sus sinónimos en otros idiomas. */
private val SINONIMOS = mapOf(
    "round" to "redondear", "upper" to "mayusculas", "lower" to "minusculas", "title" to "titulo",
    "left" to "izquierda", "right" to "derecha", "coalesce" to "si_vacio", "concat" to "concatenar",
    "format" to "formato", "trim" to "recortar", "area" to "area_ha",
    "perimeter" to "perimetro_m", "length" to "longitud_m", "longitud" to "longitud_m",
    "perimetro" to "perimetro_m", "arredondar" to "redondear", "maiusculas" to "mayusculas",
)

/**
 * Normalizes first, then maps synonyms; other names come back normalized and need not be in
 * FUNCIONES.
 */
internal fun canonica(nombre: String): String {
    val n = Expresion.normal(nombre)
    return SINONIMOS[n] ?: n
}

/** Nombres de función reconocidos (canónicos). */
internal val FUNCIONES = setOf(
    "redondear", "formato", "mayusculas", "minusculas", "titulo", "izquierda", "derecha",
    "si_vacio", "concatenar", "recortar", "area_ha", "area_m2", "perimetro_m", "longitud_m",
    "x", "y", "lat", "lon",
)

/**
 * Trims spaces and rejects NaN and infinities: " 2.5 " gives 2.5, "NaN" gives null.
 */
internal fun numero(t: String): Double? = t.trim().toDoubleOrNull()?.takeIf { it.isFinite() }

internal fun bonito(v: Double): String = when {
    // Checked first because roundToLong throws on NaN.
    v.isInfinite() || v.isNaN() -> ""
    // Near-whole values print as integers: 2.0000000001 gives "2"; otherwise 3.14159265 gives
    // "3.141593".
    abs(v - v.roundToLong()) < 1e-9 -> v.roundToLong().toString()
    else -> DecimalFormat("0.######", DecimalFormatSymbols(Locale.US)).format(v)
}
