/*
 * Validates JSON arguments and renders paged tables capped by size. tabla slices the requested
 * page, then keeps as many rows as fit the budget once TablaCompacta renders them. revision and
 * exigirRevision work as a pair: a reader hashes a summary, and a write must echo that hash.
 * Failed checks throw ArgumentoInvalido with instructions for the caller.
 */
package com.talbetec.data.claude

import java.security.MessageDigest
import org.json.JSONObject

/** Reglas compartidas para que cada módulo entregue tablas compactas y avance por páginas. */
object SalidaParaClaude {

    /**
     * Character cap for the table part of a tabla response; the title and paging line are not
     * counted.
     */
    const val PRESUPUESTO = 12_000

    /** Huella corta de un resumen leído; exigirRevision la compara antes de guardar. */
    fun revision(texto: String): String = MessageDigest.getInstance("SHA-256")
        .digest(texto.toByteArray(Charsets.UTF_8))
        .take(8).joinToString("") { "%02x".format(it) }

    /** Rechaza una escritura si falta revision o si no coincide con la actual. */
    fun exigirRevision(a: JSONObject, actual: String) {
        if (a.optString("revision") != actual)
            throw ArgumentoInvalido("Los datos cambiaron o falta revision. Consulta el resumen del módulo y usa revision=$actual; no se guardó nada.")
    }

    fun tabla(titulo: String, columnas: List<String>, filas: List<List<Any?>>, a: JSONObject): String {
        val (desde, cuantos) = ArgumentosDeClaude.pagina(a, 20, 100)
        val mostradas = mutableListOf<List<Any?>>()
        for (fila in filas.drop(desde).take(cuantos)) {
            // The whole candidate table is re-rendered each time, so the check measures real
            // widths; passing every column as conserved keeps empty columns from dropping out.
            val posible = TablaCompacta.tabla(columnas, mostradas + listOf(fila), columnas.toSet())
            if (posible.length > PRESUPUESTO) {
                // If the first row alone is over budget, this throws instead of returning an empty
                // page.
                if (mostradas.isEmpty())
                    throw ArgumentoInvalido("La fila ${desde} excede el límite de respuesta; consulta un detalle más específico.")
                break
            }
            mostradas += fila
        }
        // Example: desde=20 with 3 of 50 rows kept gives siguiente_desde=23; once the last row is
        // included, fin is printed.
        val siguiente = desde + mostradas.size
        return buildString {
            appendLine(titulo)
            append("total=${filas.size}; desde=$desde; devueltas=${mostradas.size}; ")
            if (siguiente < filas.size) append("siguiente_desde=$siguiente") else append("fin")
            appendLine()
            append(TablaCompacta.tabla(columnas, mostradas, columnas.toSet()))
        }
    }

    fun numero(a: JSONObject, campo: String, minimo: Double, maximo: Double, defecto: Double? = null): Double {
        val valor = ArgumentosDeClaude.numero(a, campo) ?: defecto
            ?: throw ArgumentoInvalido("Falta $campo")
        // The range is inclusive and also applies to a value taken from defecto.
        if (valor !in minimo..maximo) throw ArgumentoInvalido("$campo debe estar entre $minimo y $maximo")
        return valor
    }

    fun texto(a: JSONObject, campo: String, defecto: String? = null): String {
        // An absent field falls back to defecto; a JSON null that is present is not a String and
        // throws below.
        if (!a.has(campo)) return defecto ?: throw ArgumentoInvalido("Falta $campo")
        val valor = a.opt(campo) as? String ?: throw ArgumentoInvalido("$campo debe ser texto")
        // Length is checked before trimming, so surrounding spaces count toward the 500 limit.
        if (valor.length > 500) throw ArgumentoInvalido("$campo admite hasta 500 caracteres; no se truncó el texto")
        val limpio = valor.trim()
        // A blank value returns the empty string when any defecto exists, not defecto itself; with
        // no defecto it counts as missing.
        return limpio.ifEmpty {
            if (defecto != null) limpio else throw ArgumentoInvalido("Falta $campo")
        }
    }

    fun logico(a: JSONObject, campo: String, defecto: Boolean): Boolean {
        if (!a.has(campo)) return defecto
        // Only a JSON boolean passes; text such as "true" throws.
        return a.opt(campo) as? Boolean
            ?: throw ArgumentoInvalido("$campo debe ser true o false")
    }
}
