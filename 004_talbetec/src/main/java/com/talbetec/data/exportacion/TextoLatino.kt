package com.talbetec.data.exportacion

import java.text.Normalizer

/**
 * Conversión de texto a Latin-1.
 */
object TextoLatino {
    /**
     * Lleva el texto a Latin-1: los caracteres hasta U+00FF se conservan; la
     * puntuación tipográfica y el euro pasan a sus equivalentes; el resto se
     * descompone quitándole los diacríticos y, si aun así queda fuera de
     * Latin-1 (o vacío), se sustituye por `?`: perder una letra se acepta,
     * inventar otra no.
     */
    fun aLatino1(texto: String): String {
        // When every char is already in Latin-1, the text is returned unchanged.
        if (texto.all { it <= '\u00FF' }) return texto
        val sb = StringBuilder(texto.length)
        // Works per UTF-16 char, so a character beyond U+FFFF arrives as two surrogates and
        // becomes "??".
        for (c in texto) when {
            c <= '\u00FF' -> sb.append(c)
            c in equivalentes -> sb.append(equivalentes.getValue(c))
            else -> {
                // Stripping combining marks leaves the base letter, e.g. U+0151 decomposes to "o"
                // plus a mark.
                val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
                    .replace(Regex("\\p{Mn}+"), "")

                sb.append(if (base.isNotEmpty() && base.all { it <= '\u00FF' }) base else "?")
            }
        }

        return sb.toString()
    }

    /**
     * Puntuación tipográfica y símbolos fuera de Latin-1 con su equivalente
     * más cercano dentro de él.
     */
    private val equivalentes = mapOf(
        '\u201C' to "\"", '\u201D' to "\"", '\u201E' to "\"", '\u201F' to "\"",
        '\u2033' to "\"",
        '\u2018' to "'", '\u2019' to "'", '\u201A' to "'", '\u201B' to "'",
        '\u2032' to "'",
        '\u2010' to "-", '\u2011' to "-", '\u2012' to "-", '\u2013' to "-",
        '\u2014' to "-", '\u2015' to "-", '\u2212' to "-",
        '\u2026' to "...",
        '\u2022' to "·",
        '\u2039' to "<", '\u203A' to ">",
        '\u00A0' to " ", '\u2007' to " ", '\u2009' to " ", '\u202F' to " ",
        '\u20AC' to "EUR",
    )
}
