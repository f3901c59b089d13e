/*
 * Formats rows as pipe-delimited text. celda turns each value into a string, tabla drops columns
 * that are empty in every row unless conserved, and normal folds text to lowercase without
 * accents.
 */
package com.talbetec.data.claude

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.Normalizer

/** Serializa filas como tablas compactas delimitadas por '|'. */
object TablaCompacta {

    private val SALTOS = Regex("[\\r\\n]+")

    fun numero(valor: Double, decimales: Int = 4): String {
        // NaN and infinities become empty cells, since BigDecimal cannot represent them.
        if (valor.isNaN() || valor.isInfinite()) return ""
        // Example: 2.50004 rounds to 2.5000 and is stripped to 2.5; 1200.0 prints as 1200, not
        // 1.2E+3.
        val texto = BigDecimal(valor).setScale(decimales, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        return if (texto == "-0") "0" else texto
    }

    /**
     * false and null both give an empty cell, so such columns can vanish in tabla; pipes and line
     * breaks in text are replaced to keep one row per line.
     */
    fun celda(valor: Any?): String = when (valor) {
        null -> ""
        is Double -> numero(valor)
        is Float -> numero(valor.toDouble())
        is Number -> valor.toString()
        is Boolean -> if (valor) "sí" else ""
        else -> valor.toString()
            .replace('|', '/')
            .replace(SALTOS, " ")
            .trim()
    }

    fun tabla(columnas: List<String>, filas: List<List<Any?>>, conservar: Set<String> = emptySet()): String {
        if (filas.isEmpty()) return ""
        // Short rows are padded with empty cells through getOrNull.
        val valores = filas.map { fila -> columnas.indices.map { celda(fila.getOrNull(it)) } }
        val visibles = columnas.indices.filter { columnas[it] in conservar || valores.any { fila -> fila[it].isNotEmpty() } }
        return buildString {
            append(visibles.joinToString("|") { columnas[it] })
            for (fila in valores) append('\n').append(visibles.joinToString("|") { fila[it] })
        }
    }

    /**
     * Example: "  Árbol   Alto " becomes "arbol alto".
     */
    fun normal(texto: String): String =
        Normalizer.normalize(texto.trim().lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("\\s+"), " ")
}
