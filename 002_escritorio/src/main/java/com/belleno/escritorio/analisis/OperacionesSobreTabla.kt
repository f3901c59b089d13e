package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.PresentacionDeTablas
import com.belleno.escritorio.automatizacion.Valor

/**
 * Operaciones deterministas sobre una tabla: mayor, menor, total, media,
 * ordenar, filtrar y cuántas filas. Devuelven filas enteras con la celda de
 * la columna citada marcada.
 */
object OperacionesSobreTabla {

    /** Una celda de la fila, con su columna. */
    data class Celda(val columna: String, val valor: Valor) {
        val titulo: String get() = PresentacionDeTablas.titulo(columna)
        val numero: Double? get() = numeroDe(valor)
        fun texto(): String = textoDe(valor)
    }

    /** Una fila de la tabla, entera, con la celda que responde marcada. */
    data class Fila(
        val indice: Int,
        val celdas: List<Celda>,
        /** La celda de la columna citada. */
        val celdaCitada: Celda,
    ) {
        fun celda(columna: String): Celda? = celdas.firstOrNull { it.columna == columna }
        /** El nombre de la fila: su primera celda de texto. */
        fun rotulo(): String = celdas.firstOrNull { it.valor is Valor.Texto }?.texto() ?: "fila ${indice + 1}"
        /** El rótulo tal como se presenta. */
        fun rotuloPresentado(): String {
            // With no text cell, or no presented value, the label is the 1-based row number.
            val rotulado = celdas.firstOrNull { it.valor is Valor.Texto } ?: return "fila ${indice + 1}"
            return PresentacionDeTablas.valorDeCelda(rotulado.columna, rotulado.texto())
                ?: "fila ${indice + 1}"
        }
    }

    /**
     * La fila con el mayor valor de la columna; null si no hay números
     * que comparar.
     */
    fun mayorPor(tabla: Valor.Tabla, columna: String): Fila? = extremo(tabla, columna, mayor = true)

    /** Menor valor de la columna, y quién lo tiene. */
    fun menorPor(tabla: Valor.Tabla, columna: String): Fila? = extremo(tabla, columna, mayor = false)

    private fun extremo(tabla: Valor.Tabla, columna: String, mayor: Boolean): Fila? {
        val c = tabla.columnas.indexOf(columna)
        if (c < 0) return null
        // Rows are read by column position, so every row needs a cell for each column. Non-numeric
        // and non-finite cells are skipped.
        val candidatas = tabla.filas.indices.filter { numeroDe(tabla.filas[it][c]) != null }
        if (candidatas.isEmpty()) return null
        val elegida = candidatas.maxByOrNull {
            // The `!!` cannot fail because only rows with a number are candidates. Negating turns
            // the maximum into the minimum, and on a tie the earliest row wins.
            val n = numeroDe(tabla.filas[it][c])!!
            if (mayor) n else -n
        }!!
        return filaDe(tabla, elegida, columna)
    }

    /**
     * El total de la columna, redondeado a los decimales de sus valores,
     * solo cuando el resumen de la columna para el orden es una suma.
     * Null si la columna no lleva números que sumar.
     */
    fun totalDe(tabla: Valor.Tabla, columna: String, orden: String): Celda? {
        // Unless the column's summary for this order is a sum, there is no total, even when the
        // column holds numbers.
        if (PresentacionDeTablas.resumenDe(orden, columna) != PresentacionDeTablas.Resumen.SUMA) return null
        val c = tabla.columnas.indexOf(columna)
        if (c < 0) return null
        val numeros = tabla.filas.mapNotNull { numeroDe(it[c]) }
        if (numeros.isEmpty()) return null
        // The total is rounded to the most decimals in the column: 1.5 + 2.25 gives 3.75, with 2
        // decimals.
        val decimales = decimalesDe(tabla, c)
        return Celda(columna, Valor.redondo(numeros.sum(), decimales))
    }

    /**
     * La media de la columna, solo si el resumen de la columna para el orden
     * es una media. Null si no lo es o no hay números.
     */
    fun mediaDe(tabla: Valor.Tabla, columna: String, orden: String): Celda? {
        if (PresentacionDeTablas.resumenDe(orden, columna) != PresentacionDeTablas.Resumen.MEDIA) return null
        val c = tabla.columnas.indexOf(columna)
        if (c < 0) return null
        val numeros = tabla.filas.mapNotNull { numeroDe(it[c]) }
        if (numeros.isEmpty()) return null
        return Celda(columna, Valor.redondo(numeros.average(), decimalesDe(tabla, c)))
    }

    /** Las primeras [cuantas] filas ordenadas por la columna. */
    fun ordenarPor(tabla: Valor.Tabla, columna: String, descendente: Boolean = true, cuantas: Int = 5): List<Fila> {
        val c = tabla.columnas.indexOf(columna)
        if (c < 0 || cuantas <= 0) return emptyList()
        return tabla.filas.indices
            .filter { numeroDe(tabla.filas[it][c]) != null }
            .sortedBy { val n = numeroDe(tabla.filas[it][c])!!; if (descendente) -n else n }
            .take(cuantas)
            .map { filaDe(tabla, it, columna) }
    }

    /** Las filas cuya columna contiene el texto, comparados en forma plana. */
    fun filtrar(tabla: Valor.Tabla, columna: String, busca: String): List<Fila> {
        val c = tabla.columnas.indexOf(columna)
        // A blank search would match every row, so it returns nothing instead.
        if (c < 0 || busca.isBlank()) return emptyList()
        val aguja = Texto.plano(busca)
        return tabla.filas.indices
            .filter { Texto.plano(textoDe(tabla.filas[it][c])).contains(aguja) }
            .map { filaDe(tabla, it, columna) }
    }

    fun cuantasFilas(tabla: Valor.Tabla): Int = tabla.filas.size

    /** La columna cuyo nombre contiene el concepto, solo si hay una sola candidata. */
    fun columnaDe(tabla: Valor.Tabla, concepto: String): String? = columnaDe(tabla, concepto, null)

    /**
     * Como la anterior; si no hay una sola candidata, busca en COLUMNA_EXACTA
     * la columna para el orden y el concepto, si la tabla la tiene.
     */
    fun columnaDe(tabla: Valor.Tabla, concepto: String, orden: String?): String? {
        val c = Texto.plano(concepto)
        val candidatas = tabla.columnas.filter { Texto.plano(it).contains(c) }
        if (candidatas.size == 1) return candidatas.single()
        // The key uses the plain form of the concept, so map keys must already be plain. This
        // returns null with no order, with no entry, or with zero or several candidates.
        val exacta = orden?.let { COLUMNA_EXACTA[it to c] } ?: return null
        // A mapped column is used only if this table actually has it.
        return exacta.takeIf { it in tabla.columnas }
    }

    private val COLUMNA_EXACTA = mapOf(
        ("cuadrada.precision" to "error") to "error_pct",
        ("circular.precision" to "error") to "error_pct",
        ("calculo.premuestreo" to "error") to "error_pct",
        ("inventario.especies" to "arboles") to "arboles_contados",
    )

    private fun filaDe(tabla: Valor.Tabla, indice: Int, columnaCitada: String): Fila {
        val celdas = tabla.columnas.mapIndexed { c, nombre -> Celda(nombre, tabla.filas[indice][c]) }
        // Throws if the cited column is not in the table. Callers check it with indexOf first.
        return Fila(indice, celdas, celdas.first { it.columna == columnaCitada })
    }

    /** Decimales del valor con más decimales de la columna, entre 0 y 6; 4 si no hay ninguno. */
    private fun decimalesDe(tabla: Valor.Tabla, c: Int): Int =
        tabla.filas.mapNotNull { (it[c] as? Valor.Numero)?.v?.toString()?.substringAfter('.', "")?.length }
            .maxOrNull()?.coerceIn(0, 6) ?: 4

    /**
     * NaN and infinite values count as no number, so max, min, total, mean and sorting all skip
     * them.
     */
    fun numeroDe(v: Valor): Double? = when (v) {
        is Valor.Numero -> v.v.takeIf { it.isFinite() }
        is Valor.Entero -> v.v.toDouble()
        else -> null
    }

    fun textoDe(v: Valor): String = when (v) {
        is Valor.Texto -> v.v
        is Valor.Numero -> Formato.numero(v.v)
        is Valor.Entero -> v.v.toString()
        is Valor.Booleano -> if (v.v) "si" else "no"
        is Valor.Nulo -> "-"
        else -> ""
    }
}
