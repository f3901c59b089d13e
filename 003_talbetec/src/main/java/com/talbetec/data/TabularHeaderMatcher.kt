package com.talbetec.data

import kotlin.math.roundToInt

/**
 * Compara encabezados ya normalizados con los alias de un campo: igual es 100; si no, la
 * semejanza de Levenshtein (0–100) con el alias más parecido. Desde 80 cuenta como el mismo campo.
 */
object TabularHeaderMatcher {

    private const val UMBRAL = 80

    /** La mejor puntuación (0–100) del encabezado contra los alias. */
    fun bestScore(header: String, aliases: Set<String>): Int {
        if (header.isEmpty()) return 0
        if (header in aliases) return 100
        return aliases.filter { it.isNotEmpty() }.maxOfOrNull { alias ->
            val largo = maxOf(header.length, alias.length)
            (100.0 * (1.0 - distancia(header, alias).toDouble() / largo)).roundToInt()
        } ?: 0
    }

    fun matches(header: String, aliases: Set<String>): Boolean = bestScore(header, aliases) >= UMBRAL

    /**
     * El índice del encabezado que coincide con algún alias: primero el exacto, si no el de mayor
     * puntuación desde el umbral; -1 si ninguno.
     */
    fun findColumn(headers: List<String>, aliases: Set<String>): Int {
        val exacto = headers.indexOfFirst { it.isNotEmpty() && it in aliases }
        if (exacto >= 0) return exacto
        val (indice, puntaje) = headers.mapIndexed { i, h -> i to bestScore(h, aliases) }
            .maxByOrNull { it.second } ?: return -1
        return if (puntaje >= UMBRAL) indice else -1
    }

    /** Distancia de edición (inserciones, borrados y cambios de un carácter). */
    private fun distancia(a: String, b: String): Int {
        var previa = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val fila = IntArray(b.length + 1)
            fila[0] = i
            for (j in 1..b.length) {
                val cambio = if (a[i - 1] == b[j - 1]) 0 else 1
                fila[j] = minOf(previa[j] + 1, fila[j - 1] + 1, previa[j - 1] + cambio)
            }
            previa = fila
        }
        return previa[b.length]
    }
}
