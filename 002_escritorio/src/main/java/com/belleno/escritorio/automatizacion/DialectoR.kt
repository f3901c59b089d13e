/*
 * Renders Resultado and Valor trees as R source text. respuesta wraps a result in a list carrying
 * an ok flag. escribir recurses over values, and tables become data.frame structures built column
 * by column through vector. Every string literal passes through texto for escaping.
 */
package com.belleno.escritorio.automatizacion

import kotlin.math.abs
import kotlin.math.floor

object DialectoR : Dialecto {

    override val nombre = "r"

    override fun respuesta(r: Resultado): String = when (r) {
        is Resultado.Bien -> "list(ok=TRUE, valor=${escribir(r.valor)})"
        is Resultado.Fallo -> "list(ok=FALSE, error=${texto(r.mensaje)})"
    }

    /**
     * Lists whose present items are all text, all numbers or all booleans become atomic c()
     * vectors; mixed or nested lists stay list() calls that recurse per item.
     */
    fun escribir(v: Valor): String = when (v) {
        is Valor.Nulo -> "NA"
        is Valor.Texto -> texto(v.v)
        is Valor.Numero -> numero(v.v)
        is Valor.Entero -> "${v.v}L"
        is Valor.Booleano -> if (v.v) "TRUE" else "FALSE"
        is Valor.Lista ->
            if (homogenea(v.v)) vector(v.v) else v.v.joinToString(", ", "list(", ")") { escribir(it) }
        is Valor.Registro -> v.v.entries.joinToString(", ", "list(", ")") { (k, x) ->
            "${nombreDeCampo(k)}=${escribir(x)}"
        }
        is Valor.Tabla -> tabla(v)
    }

    private fun tabla(t: Valor.Tabla): String {
        // Each column takes cell i from every row, so every row needs at least as many cells as
        // there are columns.
        val columnas = t.columnas.mapIndexed { i, nombre ->
            "${nombreDeCampo(nombre)}=${vector(t.filas.map { it[i] })}"
        }.joinToString(", ")
        // Compact R form for automatic row names: c(NA, -n)
        val filas = if (t.filas.isEmpty()) "integer(0)" else "c(NA, -${t.filas.size}L)"
        return "structure(list($columnas), class=\"data.frame\", row.names=$filas)"
    }

    private fun vector(celdas: List<Valor>): String {
        // An empty list yields character(0), so an empty table column is typed character.
        if (celdas.isEmpty()) return "character(0)"
        val presentes = celdas.filter { it != Valor.Nulo }
        val todoEntero = presentes.isNotEmpty() && presentes.all { it is Valor.Entero }
        val todoNumero = presentes.isNotEmpty() && presentes.all { it is Valor.Numero || it is Valor.Entero }
        val todoLogico = presentes.isNotEmpty() && presentes.all { it is Valor.Booleano }
        return when {
            // All-null input gives typed NAs: three nulls become c(NA_real_, NA_real_, NA_real_).
            presentes.isEmpty() -> celdas.joinToString(", ", "c(", ")") { "NA_real_" }
            todoEntero -> celdas.joinToString(", ", "c(", ")") {
                if (it == Valor.Nulo) "NA_integer_" else escribir(it)
            }
            // Integers mixed with doubles drop the L suffix so the vector is double: [1L, 2.5]
            // becomes c(1, 2.5).
            todoNumero -> celdas.joinToString(", ", "c(", ")") {
                when (it) {
                    is Valor.Nulo -> "NA_real_"
                    is Valor.Entero -> "${it.v}"
                    else -> escribir(it)
                }
            }
            todoLogico -> celdas.joinToString(", ", "c(", ")") {
                if (it == Valor.Nulo) "NA" else escribir(it)
            }
            else -> celdas.joinToString(", ", "c(", ")") {
                // Any other mix is coerced to character through comoTexto.
                if (it == Valor.Nulo) "NA_character_" else texto(it.comoTexto())
            }
        }
    }

    private fun homogenea(v: List<Valor>): Boolean {
        val presentes = v.filter { it != Valor.Nulo }
        // An all-null list is not homogeneous, so escribir emits list(NA, ...) instead of a
        // vector.
        if (presentes.isEmpty()) return false
        if (presentes.any { it is Valor.Lista || it is Valor.Registro || it is Valor.Tabla }) return false
        val texto = presentes.count { it is Valor.Texto }
        val numero = presentes.count { it is Valor.Numero || it is Valor.Entero }
        val logico = presentes.count { it is Valor.Booleano }
        return texto == presentes.size || numero == presentes.size || logico == presentes.size
    }

    private fun numero(d: Double): String = when {
        // Whole finite values below 1e15 lose their decimal part, so 3.0 prints as 3; NaN and
        // infinities become NA_real_.
        !d.isNaN() && !d.isInfinite() && d == floor(d) && abs(d) < 1e15 -> d.toLong().toString()
        d.isNaN() || d.isInfinite() -> "NA_real_"
        else -> d.toString()
    }

    /**
     * Backticks are removed rather than escaped, keeping the name a single quoted R symbol.
     */
    internal fun nombreDeCampo(nombre: String): String = "`" + nombre.replace("`", "") + "`"

    fun texto(s: String): String {
        val out = StringBuilder(s.length + 2)
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c.code in 32..126 -> out.append(c)
                else -> out.append("\\u%04x".format(c.code))
            }
        }
        out.append('"')
        return out.toString()
    }

    internal fun Valor.comoTexto(): String = when (this) {
        is Valor.Texto -> v
        is Valor.Numero -> numero(v)
        is Valor.Entero -> v.toString()
        is Valor.Booleano -> if (v) "TRUE" else "FALSE"
        else -> ""
    }
}
