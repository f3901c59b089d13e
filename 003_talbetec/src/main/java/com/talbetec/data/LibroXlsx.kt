package com.talbetec.data

import java.io.File
import org.dhatim.fastexcel.Workbook

/**
 * Libro de Excel (.xlsx) de varias hojas: cada hoja lleva una fila de títulos en negrita y debajo
 * sus filas, cada una con el papel que le da su color (datos, totales o avisos).
 */
object LibroXlsx {

    /** Lo que hace una fila en la hoja, y con ello su estilo. */
    enum class Papel(val relleno: String?, val negrita: Boolean) {
        DATO(null, false),
        TOTAL("E7E6E6", true),
        AVISO_NOTA("DDEBF7", false),
        AVISO_REVISAR("FFF2CC", false),
        AVISO_GRAVE("F8CBAD", false),
    }

    sealed class Celda {
        object Vacia : Celda()
        data class Texto(val v: String) : Celda()
        data class Entero(val v: Long) : Celda()

        /** Número escrito con [decimales] cifras decimales a la vista; el valor guarda todas. */
        data class Numero(val v: Double, val decimales: Int) : Celda()
    }

    class Hoja(val nombre: String, val titulos: List<String>) {
        internal val filas = mutableListOf<Pair<List<Celda>, Papel>>()

        fun fila(celdas: List<Celda>, papel: Papel = Papel.DATO) {
            filas += celdas to papel
        }
    }

    /** Escribe las hojas en orden; el archivo se reemplaza entero. */
    fun escribir(destino: File, hojas: List<Hoja>) {
        destino.outputStream().buffered().use { salida ->
            val libro = Workbook(salida, "BelleNo", "1.0")
            for (hoja in hojas) {
                val ws = libro.newWorksheet(hoja.nombre)
                hoja.titulos.forEachIndexed { c, titulo ->
                    ws.value(0, c, titulo)
                    ws.style(0, c).bold().fillColor("D9E1F2").set()
                }
                if (hoja.titulos.isNotEmpty()) ws.freezePane(0, 1)
                hoja.filas.forEachIndexed { i, (celdas, papel) ->
                    val r = i + 1
                    celdas.forEachIndexed { c, celda ->
                        when (celda) {
                            Celda.Vacia -> Unit
                            is Celda.Texto -> ws.value(r, c, celda.v)
                            is Celda.Entero -> ws.value(r, c, celda.v)
                            // NaN and infinities have no place in a cell: they stay empty.
                            is Celda.Numero -> if (celda.v.isFinite()) ws.value(r, c, celda.v)
                        }
                        val estilo = ws.style(r, c)
                        if (celda is Celda.Numero) {
                            estilo.format(if (celda.decimales > 0) "0." + "0".repeat(celda.decimales) else "0")
                        }
                        if (celda is Celda.Entero) estilo.format("0")
                        papel.relleno?.let { estilo.fillColor(it) }
                        if (papel.negrita) estilo.bold()
                        estilo.set()
                    }
                }
            }
            libro.finish()
        }
    }
}
